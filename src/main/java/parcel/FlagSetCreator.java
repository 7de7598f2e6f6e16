/*
 * Rebuilds parcelled objects: kind 26 hands the parcel to FlagSet's own constructor, and any other
 * kind reads a Charge field by field in a fixed order.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.bluetooth.Charge;
import app.bluetooth.FlagSet;

/**
 * One creator for two Parcelable types, selected by kind: 26 FlagSet, 29 Charge.
 */
public final class FlagSetCreator implements Parcelable.Creator {
  public final int kind;

  public FlagSetCreator(int kind) { this.kind = kind; }

  @Override
  public Object createFromParcel(Parcel parcel) {
    if (kind == 26) {
      return new FlagSet(parcel);
    }
    // Reads follow Charge.writeToParcel field for field.
    Charge charge = new Charge(0);
    charge.fixedAmount = (Double) parcel.readValue(Double.class.getClassLoader());
    charge.unitPrice = (Double) parcel.readValue(Double.class.getClassLoader());
    charge.percent = (Double) parcel.readValue(Double.class.getClassLoader());
    charge.basis = (Double) parcel.readValue(Double.class.getClassLoader());
    charge.quantity = parcel.readInt();
    charge.note = parcel.readString();
    charge.lineNumberText = parcel.readString();
    charge.values = parcel.createStringArray();
    // A value of -1 stands for no mode and becomes 0; other values index the stored values 1 to 4,
    // so 0 gives 1 and 3 gives 4.
    int mode = parcel.readInt();
    charge.calcMode = mode == -1 ? 0 : util.StoredEnum.values(4)[mode];
    // Booleans travel as bytes, and any non-zero byte reads as true.
    charge.taxable = parcel.readByte() != 0;
    charge.enabled = parcel.readByte() != 0;
    return charge;
  }

  @Override
  public Object[] newArray(int size) {
    if (kind == 26) {
      return new FlagSet[size];
    }
    return new Charge[size];
  }
}
