/*
 * Thirteen unit codes, each with a fixed index from 0 to 12 and a code string equal to its name. A
 * static block fills codeMap from code to index once, when the class loads. indexOfCode looks a
 * string up there and returns -1 for anything missing.
 */
package app.bluetooth;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

public enum UnitOfMeasure {
  EA(0, "EA"), CA(1, "CA"), BX(2, "BX"), CT(3, "CT"),
  DZ(4, "DZ"), GA(5, "GA"), KE(6, "KE"), KG(7, "KG"),
  LB(8, "LB"), PK(9, "PK"), PL(10, "PL"), TK(11, "TK"),
  UN(12, "UN");

  /**
   * Maps each code string to its Integer index. It is filled once, when the enum class loads.
   */
  public static final HashMap codeMap = new HashMap();

  public final String code;
  public final int index;

  // Map each code to its index
  static {
    // Static initializers run in textual order after the constants are built, so codeMap already
    // exists here.
    final Iterator iterator = EnumSet.allOf(UnitOfMeasure.class).iterator();
    while (iterator.hasNext()) {
      final UnitOfMeasure element = (UnitOfMeasure)iterator.next();
      codeMap.put(element.code, Integer.valueOf(element.index));
    }
  }

  UnitOfMeasure(int ndx, String str) {
    code = str;
    index = ndx;
  }

  /**
   * Returns -1 for an unknown or null symbol, because unboxing the missing entry throws and the
   * exception is caught.
   */
  public static int indexOfCode(String symbol) {
    int retVal = -1;
    try {
      // The lookup is exact and case-sensitive: "KG" gives 7, while "kg" finds no entry and yields
      // -1.
      retVal = ((Integer)codeMap.get(symbol)).intValue();
    } catch (Exception e) {}
    return retVal;
  }
}
