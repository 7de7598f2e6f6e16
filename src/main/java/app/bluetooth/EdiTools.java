/*
 * Builds and parses the starred segments of an invoice exchange, and holds small Android helpers
 * used around that work. createSt894 and createSt895 append an ST-to-SE set of segments to the
 * shared transcript through updateCrc. updateCrc also folds each segment into a running CRC, whose
 * hex value becomes the G85 check. The static controlNumber, segmentCount, transcript and
 * debugEnabled are shared by every call. The parseG methods split an incoming segment with
 * splitFields, apply it to an Invoice, log each change through Dialogs.logResult, and return codes
 * that errorMessage turns into text. The rest covers permissions, Bluetooth and network lookups, a
 * log dump, file deletion, formatting and toasts.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.peltalia.android.VersatileDEX.APP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Has only static members; being abstract keeps it from being instantiated directly.
 */
public abstract class EdiTools
{
  /**
   * Set from the stop options at the start of each create call; the parse methods read whatever
   * value the last create call left here.
   */
  public static boolean debugEnabled;
  /**
   * Written as four zero-padded digits into both ST and SE. It advances only after a create call
   * finishes without an exception, so a failed build reuses the number.
   */
  public static int controlNumber;
  /**
   * Counts segments appended by updateCrc since the last reset. Each create call resets it to 0,
   * and the SE segment reports it plus one so that SE counts itself.
   */
  public static int segmentCount;
  /**
   * Receives every segment with a CRLF ending. Nothing here creates or clears it, so it must be
   * set before any create call, and segments from successive calls pile up in it.
   */
  public static StringBuilder transcript;

  // Appends a segment to the transcript and folds its bytes into the running CRC
  public static int updateCrc( int crcIn, String line )
  {
    // The CRLF is part of the checked bytes, so the checksum covers exactly the text stored in the
    // transcript.
    line += "\r\n";
    // getBytes() uses the default charset, so a non-ASCII character may feed more than one byte
    // into the CRC.
    for( byte aByte : line.getBytes() )
    {
      // Java bytes are signed, so the XOR can be negative; masking with 255 keeps the table index
      // in 0..255. The unsigned shift brings in zeros from the top, giving a right-shifting table
      // CRC fed one byte at a time.
      int tblIndex = ( crcIn ^ aByte ) & 255;
      crcIn = ( crcIn >>> 8 ) ^ CrcTable.table[tblIndex];
    }
    // Appending and counting happen even when the caller discards the returned CRC, as the G85 and
    // SE steps do.
    transcript.append( line );
    segmentCount++;
    return crcIn;
  }

  /**
   * Builds one ST 894 transaction for the invoice, stamps the invoice date and time, and writes
   * the checksum back to the invoice. Returns 0 on success and 999 on any exception; in that case
   * the stored error names the step held in section.
   */
  public static int createSt894( Invoice invoice, Stop stop )
  {
    debugEnabled = stop.options.isDebugTrace();
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "CreateST_894.DBG_ENABLED:" + debugEnabled );
    }
    // section is updated before each step so that the catch block can report where an exception
    // arose.
    String section = "start";
    // Only the segment count is reset; the transcript keeps whatever it already held.
    segmentCount = 0;
    try
    {
      String tempString;
      // Seeding with 0 starts a fresh CRC; controlNumber 7 gives ST*894*0007.
      int crc = updateCrc( 0, String.format( Locale.US, "ST*894*%04d", controlNumber ) );
      invoice.date = new SimpleDateFormat( "yyyyMMdd", Locale.US ).format( new Date() );
      // "HH" is the 24-hour field (00 to 23), so afternoon times stay apart from morning ones.
      invoice.time = new SimpleDateFormat( "HHmmss", Locale.US ).format( new Date() );
      // %-9.9s pads or cuts a value to exactly nine characters, so a DUNS of 12345 is written as
      // 12345 followed by four spaces. D or C comes from the debit flag.
      tempString = String.format( Locale.US, "G82*%c*%s*%-9.9s*%s*%-9.9s*%s*%s",
              invoice.debit ? 'D' : 'C', invoice.getName(), stop.contact.duns, invoice.location, invoice.getSupplierDuns(), invoice.getSupplierLocation(), invoice.date );
      // refA and refB always add a separator, even when empty, so that later fields keep their
      // positions. refC adds one only when present, so no trailing empty field is left. An empty
      // refA with refB 77 appends **77.
      if( !invoice.refA.isEmpty() )
      {
        tempString += "*" + invoice.refA;
      }
      else
      {
        tempString += "*";
      }
      if( !invoice.refB.isEmpty() )
      {
        tempString += "*" + invoice.refB;
      }
      else
      {
        tempString += "*";
      }
      if( !invoice.refC.isEmpty() )
      {
        tempString += "*" + invoice.refC;
      }
      crc = updateCrc( crc, tempString );
      crc = updateCrc( crc, "LS*0100" );

      // ITEMLIST
      section = "G83";
      // Sums the quantities of the items actually written; the sum becomes the first G84 value.
      int qty = 0;
      int itemNumber = 0;
      for( LineItem item : invoice.items )
      {
        itemNumber++;
        section = "item." + itemNumber;
        // The line number is set from the position before the skip test, so skipped items get it
        // too. itemNumber counts every item, not only the ones written.
        item.setLineNumber( itemNumber );
        // Zero-quantity items are skipped only when statusDetail is 0. In other states they are
        // still written.
        if( item.amount == 0.00 && invoice.statusDetail == 0 )
        {
          continue;
        }
        section = "desc";
        boolean hasShortDesc = !item.getShortDescription().isEmpty();
        boolean hasPackSize = !item.packSizeText.isEmpty();
        boolean hasPackCount = !item.getPackCountText().isEmpty();
        String quantityText = "";
        // Unit measure index 8 writes the decimal amount with three places, so 2.5 becomes 2.500.
        // Any other unit writes the integer quantity.
        if( item.unitMeasureIndex == 8 )
        {
          quantityText = String.format( Locale.US, "%.3f", item.amount );
        }
        else
        {
          quantityText += item.quantity;
        }
        // The same dexVersion threshold picks the 5010 layout in parseG892, so both directions must
        // agree.
        if( stop.dexVersion >= 5010 )
        {
          section = "5010";
          // The 5010 line leaves one empty field after the unit code and one after the GTIN. The
          // price always has four decimals, so 1.5 becomes 1.5000.
          tempString = String.format( Locale.US, "G83*%d*%s*%s**%s*%s**%.4f",
                  item.lineNumber, quantityText,
                  item.getUnitCode(), item.getGtinQualifier(), item.getGtin(), item.unitPrice );
          String optionalFields;
          try
          {
            // The pack, description and alternate fields after the price are built only when both
            // caseQualifier and caseCode are present. Otherwise only a description can follow, after an
            // empty pack field.
            if( !item.caseQualifier.isEmpty() && !item.caseCode.isEmpty() )
            {
              boolean hasCaseQualifier = !item.caseQualifier.isEmpty();
              boolean hasCaseCode = !item.caseCode.isEmpty();
              if( hasPackSize || hasShortDesc || hasCaseQualifier || hasCaseCode || hasPackCount )
              {
                // Each part adds a separator only if something follows it. Pack 12, description
                // COLA, qualifier UK, code 123 and no pack count give *12*COLA*UK*123. With no
                // pack size the same data gives **COLA*UK*123.
                if( hasPackSize )
                {
                  optionalFields = "*" + item.packSizeText;
                  if( hasShortDesc || hasCaseQualifier || hasCaseCode || hasPackCount )
                  {
                    optionalFields += "*";
                  }
                }
                else
                {
                  optionalFields = "*" + "*";
                }
                if( hasShortDesc )
                {
                  // %.20s cuts the description to at most 20 characters.
                  optionalFields += String.format( Locale.US, "%.20s", item.getShortDescription() );
                  if( hasCaseQualifier || hasCaseCode || hasPackCount )
                  {
                    optionalFields += "*";
                  }
                }
                else if( hasCaseQualifier || hasCaseCode || hasPackCount )
                {
                  optionalFields += "*";
                }
                if( hasCaseQualifier || hasCaseCode || hasPackCount )
                {
                  if( hasCaseQualifier && hasCaseCode )
                  {
                    optionalFields += item.caseQualifier + "*" + item.caseCode;
                    if( hasPackCount )
                    {
                      optionalFields += "*" + item.getPackCountText();
                    }
                  }
                  else
                  {
                    optionalFields += "**" + item.getPackCountText();
                  }
                }
              }
              else
              {
                optionalFields = "";
              }
            }
            else if( hasShortDesc )
            {
              // With no case data the description sits in the second field after the price, for
              // example **COLA.
              optionalFields = "**" + String.format( Locale.US, "%.20s", item.getShortDescription() );
            }
            else
            {
              optionalFields = "";
            }
            if( !optionalFields.isEmpty() )
            {
              tempString += optionalFields;
            }
            if( debugEnabled )
            {
              Log.d( "vmsEDI", "CreateST_894.5010: " + tempString );
            }
          }
          catch( Exception ex )
          {
            // The exception is rethrown after section is set, so the outer catch reports this
            // label.
            section = "5010 G8311..";
            throw ex;
          }
          section = "5010 G8311..";
        }
        else
        {
          section = "4010";
          // The 4010 line carries the UPC, two empty fields, the case UPC, and then the price with
          // four decimals.
          tempString = String.format( Locale.US, "G83*%d*%s*%s*%s***%s*%.4f",
                  item.lineNumber, quantityText, item.getUnitCode(),
                  item.getUpc(), item.getCaseUpc(), item.unitPrice );
          section = "4010 case_upc - " + tempString;
          // Pack and count fields follow only when a case UPC is present or the unit is CA.
          // Otherwise only an optional description can be added.
          if( !item.getCaseUpc().isEmpty() || item.getUnitCode().equals( "CA" ) )
          {
            section = "4010 pack count";
            if( hasPackSize )
            {
              tempString += "*" + item.packSizeText;
              if( hasShortDesc || hasPackCount )
              {
                tempString += "*";
              }
            }
            else if( hasShortDesc || hasPackCount )
            {
              tempString += "" + "**";
            }
            // Pack 24, description COLA and count 6 give *24*COLA***6. Without a description, ***
            // and the count text are appended even when the count is empty, so pack 24 alone
            // yields *24***.
            if( hasShortDesc )
            {
              tempString += String.format( Locale.US, "%.20s", item.getShortDescription() );
              if( hasPackCount )
              {
                tempString += "***" + item.getPackCountText();
              }
            }
            else
            {
              tempString += "***" + item.getPackCountText();
            }
            section = "4010 pack count";
          }
          else
          {
            section = "4010 else";
            if( hasShortDesc )
            {
              tempString += "**" + String.format( Locale.US, "%.20s", item.getShortDescription() );
            }
          }
        }
        crc = updateCrc( crc, tempString );
        // The quantity is added only after the G83 is written, so skipped zero-amount items add
        // nothing to the G84 quantity.
        qty += item.quantity;
        section = "G72";
        List<Charge> itemCharges = item.charges;
        int chgs = itemCharges.size();
        if( chgs > 0 )
        {
          if( debugEnabled )
          {
            Log.d( "vmsEDI", "CreateST_894.G72s" );
          }
          // Charges are walked from last to first. The first one met with calcMode 4 ends the
          // walk, so charges listed before it are not written.
          while( chgs > 0 )
          {
            Charge charge = itemCharges.get( --chgs );
            if( charge.calcMode == 4 )
            {
              break;
            }
            section = "G72";
            // values 1 to 3 fill the first three G72 fields, and the double separator leaves the
            // next field empty.
            tempString = String.format( Locale.US, "G72*%s*%s*%s**", charge.values[1], charge.values[2], charge.values[3] );
            // The case taken depends on what util.StoredEnum.ordinal returns for calcMode. A value
            // matching no case leaves the segment with only its leading fields.
            switch( util.StoredEnum.ordinal( charge.calcMode ) )
            {
              case 0: // amount
                // The amount is written with implied decimals: formatting to two places and then
                // removing the point turns 12.50 into 1250.
                tempString += String.format( Locale.US, "***%.2f", charge.fixedAmount ).replace( ".", "" );
                break;
              case 1: // percent
                // Item-level percent and basis use two decimals; the invoice-level ones below use
                // three.
                tempString += String.format( Locale.US, "****%.2f*%.2f", charge.percent, charge.basis );
                break;
              case 2: // rate
                // When the charge quantity equals the item quantity, only the price is written,
                // with four decimals. Otherwise the price, the quantity and, if set, values[7]
                // follow in plain toString form.
                if( charge.quantity == item.quantity )
                {
                  tempString += String.format( Locale.US, "%.4f", charge.unitPrice );
                }
                else
                {
                  tempString += charge.unitPrice + "*" + charge.quantity;
                  if( !charge.values[7].isEmpty() )
                  {
                    tempString += "*" + charge.values[7];
                  }
                }
                break;
            }
            crc = updateCrc( crc, tempString );
            section = "G72";
          }
        }
        section = "G72";
      }
      crc = updateCrc( crc, "LE*0100" );
      // invoice level allowances/charges
      List<Charge> invoiceCharges = invoice.extras;
      // Invoice-level extras are walked the same way, last to first, stopping at calcMode 4. This
      // switch has no rate case, so a rate charge gets only its leading fields.
      for( int chgs = invoiceCharges.size(); chgs > 0; chgs-- )
      {
        Charge charge = invoiceCharges.get( chgs - 1 );
        if( charge.calcMode == 4 )
        {
          break;
        }
        tempString = String.format( Locale.US, "G72*%s*%s*%s**", charge.values[1], charge.values[2], charge.values[3] );
        switch( util.StoredEnum.ordinal( charge.calcMode ) )
        {
          case 0: // amount
            tempString += String.format( Locale.US, "***%.2f", charge.fixedAmount ).replace( ".", "" );
            break;
          case 1: // percent
            tempString += String.format( Locale.US, "****%.3f*%.3f", charge.percent, charge.basis );
            break;
        }
        crc = updateCrc( crc, tempString );
      }
      section = "test";
      // INVOICETOTAL
      section = "G84";
      // A total of 123.45 becomes 12345. When computeTotal is positive, a second amount follows
      // after two separators, for example G84*10*12345**12000.
      tempString = "G84*" + qty + "*";
      tempString += String.format( Locale.US, "%.2f", invoice.total() ).replace( ".", "" );
      if( invoice.computeTotal() > 0.0d )
      {
        tempString += "*" + String.format( Locale.US, "*%.2f", invoice.computeTotal() ).replace( ".", "" );
      }
      crc = updateCrc( crc, tempString );
      // modified is set as soon as G84 is written, so a failure in a later step still leaves it
      // set.
      invoice.modified = true;
      // PRODUCED BY
      section = "G86";
      // An empty vendorCode is replaced and kept on the invoice, so later builds see the stored
      // value.
      if( invoice.vendorCode.isEmpty() )
      {
        invoice.vendorCode = "1910536A2012";
      }
      tempString = "G86*" + invoice.vendorCode;
      // Flag 23 adds a second field taken from the signature if present, otherwise from the header
      // name, otherwise from a fixed code.
      if( invoice.pricing.hasFlag( 23 ) )
      {
        if( !APP.settingsManager.header.signature.isEmpty() )
        {
          tempString += "*" + APP.settingsManager.header.signature;
        }
        else if( !APP.settingsManager.header.name.isEmpty() )
        {
          tempString += "*" + APP.settingsManager.header.name;
        }
        else
        {
          tempString += "*1910536A2012";
        }
      }
      crc = updateCrc( crc, tempString );
      // Checksum
      section = "G85";
      // The running CRC over ST to G86 is printed as at least four upper-case hex digits.
      // checksumText keeps a copy that the G87 of a later 895 quotes.
      invoice.checksum = String.format( Locale.US, "%04X", crc );
      invoice.checksumText = invoice.checksum;
      // G85 and SE start from a fresh seed and their CRC is dropped, so they are counted and
      // stored but are not part of the checksum.
      updateCrc( 0, "G85*" + invoice.checksum );
      // TRAILER
      section = "SE";
      tempString = String.format( Locale.US, "%04d", controlNumber );
      // Example: ST, G82, LS, two G83, LE, G84, G86 and G85 make segmentCount 9, so the trailer
      // reads SE*10.
      updateCrc( 0, "SE*" + ( segmentCount + 1 ) + "*" + tempString );
      controlNumber++;
      return 0;
    }
    catch( Exception ex )
    {
      // The failure is stored through logError, and 999 maps to EXCEPTION in errorMessage.
      // Segments already appended stay in the transcript, and controlNumber is not advanced.
      logError( "createST_894.Exception at " + section + ", " + ex.getMessage() );
      return 999;
    }
  } // end of createST894

  /**
   * Builds an ST 895 transaction that echoes the item changes as G89 lines, with the same CRC, G85
   * and SE handling as createSt894. Returns 0, or 999 on an exception.
   */
  public static int createSt895( Invoice invoice, Stop stop )
  {
    debugEnabled = stop.options.isDebugTrace();
    String section = "start";
    segmentCount = 0;
    invoice.date = new SimpleDateFormat( "yyyyMMdd", Locale.US ).format( new Date() );
    FlagSet flags = invoice.pricing;
    invoice.time = new SimpleDateFormat( "HHmmss", Locale.US ).format( new Date() );
    try
    {
      String tempString;
      int crc = updateCrc( 0, String.format( Locale.US, "ST*895*%04d", controlNumber ) );
      // G87 carries S, the debit or credit mark, the invoice name, the first four characters of
      // checksumText and the next sequence number, so sequence 0 is written as 1.
      tempString = String.format( Locale.US, "G87*S*%c*%s*%.4s*%d",
              invoice.debit ? 'D' : 'C', invoice.name, invoice.checksumText, invoice.sequence + 1 );
      if( !flags.title.isEmpty() )
      {
        tempString += "*" + flags.title;
      }
      crc = updateCrc( crc, tempString );
      section = "CreateST_895.G89(user)";
      boolean bHasLS = false;
      boolean bHasAdjustment = false;
      // Items with no adjustments are skipped. For the rest, any adjustment that is enabled or
      // locked sets bHasAdjustment.
      for( LineItem item : invoice.items )
      {
        int itemAdjCount = item.adjustments.size();
        if( itemAdjCount <= 0 )
        {
          section = "CreateST_895.G89(user)";
          continue;
        }
        List<ItemAdjustment> adjustments = item.adjustments;
        for( ItemAdjustment adjustment : adjustments )
        {
          if( adjustment.enabled || adjustment.locked )
          {
            bHasAdjustment = true;
            break;
          }
          section = "CreateST_895.G89(user)";
        }
        if( bHasAdjustment )
        {
          // LS is written once, before the first G89 block entered; LE below is written only if LS
          // was.
          if( !bHasLS )
          {
            crc = updateCrc( crc, "LS*0100" );
            bHasLS = true;
          }
          // Slots are indexed by G89 field number: 1 is the line number, 2 the quantity, 3 the
          // unit code and 8 the price. Unfilled slots stay null and print empty.
          String[] fields = new String[11];
          fields[0] = "G89";
          fields[1] = item.lineNumberText;
          boolean hasField = false;
          int lastField = 1;
          boolean hasQuantity = false;
          boolean hasUnit = false;
          boolean hasPrice = false;
          // Adjustments are read newest first, and the values come from the item's current state,
          // not from the adjustment. Each kind fills its slot at most once, and lastField tracks
          // the highest slot filled so that no trailing empty fields are written.
          for( int idx = itemAdjCount - 1; idx >= 0; idx-- )
          {
            switch( util.StoredEnum.ordinal( adjustments.get( idx ).type ) )
            {
              case 0:
                if( !hasUnit )
                {
                  fields[3] = item.unitCode;
                  if( 3 > lastField )
                  {
                    lastField = 3;
                  }
                  hasField = true;
                  hasUnit = true;
                }
                break;
              case 1:
                if( !hasQuantity )
                {
                  fields[2] = item.getQuantityText();
                  if( 2 > lastField )
                  {
                    lastField = 2;
                  }
                  hasField = true;
                  hasQuantity = true;
                }
                break;
              case 2:
                if( !hasPrice )
                {
                  // A price always brings the unit code into slot 3 as well.
                  fields[8] = item.formattedPrice;
                  if( 8 > lastField )
                  {
                    lastField = 8;
                  }
                  if( !hasUnit )
                  {
                    fields[3] = item.unitCode;
                    lastField = 3 > lastField ? 3 : lastField;
                  }
                  hasField = true;
                  hasPrice = true;
                }
                break;
            }
          }
          if( hasField )
          {
            tempString = fields[0];
            for( int idx = 1; idx < lastField + 1; idx++ )
            {
              tempString += "*" + ( fields[idx] != null && fields[idx].length() > 0 ? fields[idx] : "" );
            }
            crc = updateCrc( crc, tempString );
            // Nothing in this method clears adjustmentsApplied, so a true value left by an earlier
            // call also passes the flag 25 test below.
            invoice.adjustmentsApplied = true;
          }
        }
        section = "CreateST_895.G89(user)";
      }
      if( bHasLS )
      {
        crc = updateCrc( crc, "LE*0100" );
      }
      section = "CreateST_895.G84";
      // Flag 24 enables a G84; flag 25 further limits it to invoices where a G89 was written.
      if( flags.hasFlag( 24 ) )
      {
        boolean bApplyG84 = true;
        if( flags.hasFlag( 25 ) )
        {
          Log.d( "vmsEDI", "CreateST_895.HAS_ADJ.Enable895_G84_ADJ_ONLY" );
          bApplyG84 = invoice.adjustmentsApplied;
        }
        if( bApplyG84 )
        {
          tempString = "G84*";
          int qty = 0;
          for( LineItem itm : invoice.items )
          {
            // Items with unit measure index 8 are left out of this quantity sum, unlike
            // createSt894, which adds every written item.
            if( itm.unitMeasureIndex != 8 )
            {
              qty += itm.quantity;
            }
          }
          tempString += qty + "*";
          tempString += String.format( Locale.US, "%.2f", invoice.total() ).replace( ".", "" );
          // Here the computed total needs flag 27 and follows a single separator, for example
          // G84*10*12345*12000.
          if( flags.hasFlag( 27 ) && invoice.computeTotal() > 0.00 )
          {
            tempString += "*" + String.format( Locale.US, "%.2f", invoice.computeTotal() ).replace( ".", "" );
          }
          crc = updateCrc( crc, tempString );
          invoice.modified = true;
        }
      }
      section = "CreateST_895.G86";
      if( invoice.vendorCode.isEmpty() )
      {
        invoice.vendorCode = "1910536A2012";
      }
      tempString = "G86*" + invoice.vendorCode;
      if( flags.hasFlag( 23 ) )
      {
        if( !APP.settingsManager.header.signature.isEmpty() )
        {
          tempString += "*" + APP.settingsManager.header.signature;
        }
        else if( !APP.settingsManager.header.name.isEmpty() )
        {
          tempString += "*" + APP.settingsManager.header.name;
        }
        else
        {
          // The last fallback here is a different fixed text from the one createSt894 uses.
          tempString += "*VERSATILEDEX";
        }
      }
      crc = updateCrc( crc, tempString );
      section = "CreateST_895.G85";
      // checksumText is not updated here, so a following 895 still quotes the checksum from the
      // last 894.
      invoice.checksum = String.format( Locale.US, "%04X", crc );
      tempString = "G85*" + invoice.checksum;
      updateCrc( 0, tempString );
      tempString = "SE*" + ( segmentCount + 1 ) + "*";
      tempString += String.format( Locale.US, "%04d", controlNumber );
      updateCrc( 0, tempString );
      controlNumber++;
      return 0;
    }
    catch( Exception ex )
    {
      // section is reused to hold the full message, which goes both to the log and to logError.
      section = "createST_895.exception: at " + section + ", " + ex.getMessage();
      Log.e( "vmsEDI", section );
      logError( section );
      return 999;
    }
  }

  /**
   * Splits data at the given character code (42 is '*') and returns the fields in order. A
   * delimiter at the very end leaves no empty last field, so A*B* gives [A, B]. A**B gives [A, ,
   * B] unless filterStart is set, which drops the empty fields made by leading or repeated
   * delimiters.
   */
  public static String[] splitFields( String data, int delimiter, boolean filterStart )
  {
    ArrayList<String> altStr = new ArrayList<>();
    char[] rxData = data.toString().toCharArray();
    String temp = "";
    boolean bPurge = false;
    boolean bFound = true;
    int fc = 0;
    for( char ch : rxData )
    {
      if( bPurge )
      {
        temp += ch;
        continue;
      }
      // A quote that opens the second field turns on raw mode. Every following character,
      // delimiters included, joins that field, so X*"A*B" gives [X, A*B]. Quotes anywhere else are
      // kept as ordinary characters.
      if( ch == '"' )
      {
        if( fc == 1 && bFound )
        {
          bPurge = true;
          bFound = false;
          continue;
        }
        temp += ch;
        bFound = false;
      }
      else if( ch == delimiter )
      {
        if( filterStart )
        {
          // eat multiple separators
          if( bFound )
          {
            continue;
          }
          altStr.add( temp );
        }
        else
        {
          altStr.add( temp );
        }
        fc++;
        bFound = true;
        temp = "";
      }
      else
      {
        temp += ch;
        bFound = false;
      }
    }
    // Only a non-empty remainder is added, which is why a trailing empty field disappears. A
    // trailing quote is stripped from the remainder in any mode.
    if( !temp.isEmpty() )
    {
      if( temp.endsWith( "\"" ) )
      {
        temp = temp.substring( 0, temp.length() - 1 );
      }
      altStr.add( temp );
    }
    return altStr.toArray( new String[altStr.size()] );
  }

  /**
   * Deletes a file, or a directory after all its contents depth-first, and returns true only if
   * the final delete succeeds. It stops at the first child that cannot be removed, leaving the
   * rest in place. A null path, or one that is neither a file nor a directory, returns false.
   */
  public static boolean deleteDir( File file )
  {
    if( file != null )
    {
      if( file.isDirectory() )
      {
        for( String str : file.list() )
        {
          if( !deleteDir( new File( file, str ) ) )
          {
            Log.e( "vmsTools", "deleteDir.failed to delete file" );
            return false;
          }
        }
        return file.delete();
      }
      if( file.isFile() )
      {
        return file.delete();
      }
    }
    else
    {
      Log.e( "vmsTools", "deleteDir.null" );
    }
    return false;
  }

  /**
   * Renders the low 32 bits of data, most significant first, in groups of four separated by
   * spaces; higher bits are ignored. For 5 the result is six 0000 groups followed by 0000 0101.
   */
  public static String toBinaryString( long data )
  {
    int bitCount = 32;
    String result = "";
    for( long i = 0; i < bitCount; i++ )
    {
      long bit = data & ( 1L << i );
      // The space goes in before bit i is added whenever i is a multiple of 4, so it falls between
      // bit i and bit i-1.
      if( i > 0 && ( i % 4 == 0 ) )
      {
        result = " " + result;
      }
      result = ( bit != 0 ? "1" : "0" ) + result;
    }
    return result;
  }

  /**
   * Returns null when the Bluetooth system service is unavailable. getAdapter can itself return
   * null on hardware without Bluetooth, so callers must check the result in both cases.
   */
  public static BluetoothAdapter getBluetoothAdapter( Context context )
  {
    // Get the Bluetooth service from the system, then get the Bluetooth adapter
    BluetoothAdapter bta;
    BluetoothManager btm = (BluetoothManager)context.getSystemService( Context.BLUETOOTH_SERVICE );
    if( btm == null )
    {
      Log.e( "vmsTools", "Unable to initialize BluetoothManager." );
      bta = null;
    }
    else
    {
      bta = btm.getAdapter();
    }
    return bta;
  }

  /**
   * Checks a runtime permission; a denial is logged as a warning and returned as false.
   */
  public static boolean hasPermission( Context appCtx, String permission )
  {
    Log.d( "vmsTools", "hasPermission?".concat( permission ) );
    boolean granted = ContextCompat.checkSelfPermission( appCtx, permission ) == PackageManager.PERMISSION_GRANTED;
    if( !granted )
    {
      Log.w( "vmsTools", "hasPermission[" + permission + "] NOT GRANTED" );
    }
    return granted;
  }

  /**
   * Only starts the request; the outcome arrives later in the activity's permission callback,
   * tagged with reqCode.
   */
  public static void requestPermission( Activity act, String permission, int reqCode )
  {
    Log.d( "vmsTools", "requestPermission:".concat( permission ) );
    ActivityCompat.requestPermissions( act, new String[] { permission }, reqCode );
  }

  /**
   * Returns true when the active network has a cellular or Wi-Fi transport. Other transports, such
   * as Ethernet, give false. No check is made that the network actually reaches the internet.
   */
  public static boolean hasNetworkConnection( Context appCtx )
  {
    ConnectivityManager cm;
    NetworkCapabilities nc;
    Network network;
    boolean isConnected;
    cm = (ConnectivityManager)appCtx.getSystemService( Context.CONNECTIVITY_SERVICE );
    if( cm == null )
    {
      Log.e( "vmsTools", "Connectivity manager not found!" );
      return false;
    }
    network = cm.getActiveNetwork();
    if( network == null )
    {
      Log.e( "vmsTools", "Active network not found for API >= 23" );
      return false;
    }
    nc = cm.getNetworkCapabilities( network );
    if( nc == null )
    {
      Log.e( "vmsTools", "Network capabilities not found for API >= 23" );
      return false;
    }
    isConnected = nc.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) || nc.hasTransport( NetworkCapabilities.TRANSPORT_WIFI );
    return isConnected;
  }

  /**
   * Scans the installed applications for one fixed package name. On recent platform versions the
   * list holds only packages visible to this app, so the answer also depends on its declared
   * package visibility.
   */
  public static boolean isEmdkServiceInstalled( Context appCtx )
  {
    List<ApplicationInfo> pkgs = appCtx.getPackageManager().getInstalledApplications( 0 );
    for( ApplicationInfo pkg : pkgs )
    {
      if( pkg.packageName.equals( "com.symbol.emdk.emdkservice" ) )
      {
        return true;
      }
    }
    return false;
  }

  // Invoice data parsers
  public static int parseG722( Context context, String rxData, Invoice invoice, IntHolder lineItem, boolean headerData, boolean archive )
  {
    Charge charge;
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG72:" + rxData );
    }
    String[] fields = splitFields( rxData, 42, false );
    int totalFields = fields.length;
    if( totalFields < 2 )
    {
      Log.e( "vmsEDI", "parseG72 MISSING PARAMS" );
      return 22;
    }
    // Codes above 499 are charges and are marked taxable; lower codes are allowances. A
    // non-numeric code throws NumberFormatException out of this method.
    boolean isCharge = Integer.parseInt( fields[1] ) > 499;
    if( isCharge )
    {
      Log.d( "vmsEDI", "parseG72.isCharge" );
    }
    int itemIdx = 0;
    LineItem lineItm = null;
    if( !headerData )
    {
      itemIdx = lineItem.value;
      if( itemIdx < 1 )
      {
        Log.e( "vmsEDI", "parseG72 BAD FORMAT (lineitem < 1)" );
        return 13;
      }
      lineItm = invoice.items.get( itemIdx - 1 );
    }
    // Exactly the four fields 96, 12 and REMOVE clear all earlier charges for the target instead
    // of adding one.
    if( totalFields == 4 && fields[1].equals( "96" ) && fields[2].equals( "12" ) && fields[3].equals( "REMOVE" ) )
    {
      String logMsg;
      if( headerData )
      {
        invoice.extras.clear();
        logMsg = "ADJ_INVC_KILL_PREVIOUS_ALLOW_CHG";
      }
      else
      {
        lineItm.charges.clear();
        logMsg = "ADJ_KILL_PREVIOUS_ALLOW_CHG " + itemIdx;
      }
      Dialogs.logResult( context, invoice.name, logMsg, true, true, archive );
      return 0;
    }
    // Fewer than three fields is ignored with only a warning and reported as success.
    if( totalFields < 3 )
    {
      Log.w( "vmsEDI", "parseG72.params:" + totalFields );
      return 0;
    }
    charge = new Charge();
    charge.enabled = true;
    charge.taxable = isCharge;
    charge.setLabel( fields[1] );
    if( !headerData )
    {
      charge.setLineNumber( itemIdx );
    }
    charge.values[2] = fields[2];
    if( debugEnabled )
    {
      Log.w( "vmsEDI", "parseG72.handling code:" + fields[2] );
    }
    if( totalFields > 3 && !fields[3].isEmpty() )
    {
      charge.values[3] = fields[3];
      if( debugEnabled )
      {
        Log.w( "vmsEDI", "parseG72.number:" + charge.values[3] );
      }
    }
    if( totalFields > 4 && !fields[4].isEmpty() )
    {
      charge.values[4] = fields[4];
      if( debugEnabled )
      {
        Log.w( "vmsEDI", "parseG72.exception_number:" + charge.values[4] );
      }
    }
    String temp;
    if( totalFields > 5 && !fields[5].isEmpty() )
    {
      // For a line item, the rate takes its quantity from that item; for invoice-level data the
      // quantity is not set here.
      charge.values[5] = fields[5];
      charge.unitPrice = Double.valueOf( fields[5] );
      if( !headerData )
      {
        charge.quantity = lineItm.quantity;
        charge.values[6] = charge.quantity + "";
      }
      charge.calcMode = 3;
      if( debugEnabled )
      {
        Log.d( "vmsEDI", "parseG72.g72.Rate:" + charge.unitPrice + ",qty:" + charge.quantity );
      }
    }
    // A quantity in field 6 requires a unit in field 7; without one, 22 is returned.
    if( totalFields > 6 && !fields[6].isEmpty() )
    {
      charge.setQuantity( fields[6] );
      if( !headerData )
      {
        charge.values[7] = lineItm.unitCode;
      }
      if( totalFields > 7 && !fields[7].isEmpty() )
      {
        charge.values[7] = fields[7];
        // If no rate came in field 5, the line item's unit price fills it.
        if( charge.unitPrice == null && !headerData )
        {
          charge.unitPrice = lineItm.unitPrice;
          charge.values[5] = charge.unitPrice.toString();
        }
        if( debugEnabled )
        {
          Log.w( "vmsEDI", "parseG72.rate:" + charge.unitPrice );
        }
        if( debugEnabled )
        {
          Log.w( "vmsEDI", "parseG72.qty:" + charge.quantity );
        }
        if( debugEnabled )
        {
          Log.w( "vmsEDI", "parseG72.uom:" + charge.values[7] );
        }
      }
      else
      {
        Log.e( "vmsEDI", "parseG72 MISSING PARAM, G7206 requires G7207" );
        return 22;
      }
    }
    if( totalFields > 8 && !fields[8].isEmpty() )
    {
      // Digits are rebuilt from the right with a point before the last two: 1250 goes 0, 50, 2.50,
      // 12.50, giving a fixedAmount of 12.5.
      int decimalPos = 0;
      temp = fields[8];
      String value = "";
      for( int i = temp.length() - 1; i >= 0; i-- )
      {
        if( decimalPos == 2 )
        {
          value = "." + value;
        }
        value = temp.charAt( i ) + value;
        decimalPos++;
      }
      // A one- or two-digit value has no digit before the point and is read as a fraction. "50"
      // becomes ".50", which is 0.5, and "5" becomes ".05".
      if( value.length() <= 2 )
      {
        value = ( value.length() == 1 ? ".0" : "." ) + value;
      }
      charge.values[8] = value;
      charge.fixedAmount = Double.valueOf( value );
      charge.calcMode = 1;
      if( debugEnabled )
      {
        Log.d( "vmsEDI", "parseG72.total_amount = " + charge.fixedAmount );
      }
    }
    // Percent and basis must arrive together. Fields 5, 8 and 9 each set calcMode (3, 1 and 2 in
    // turn), so the last one present decides it.
    if( totalFields > 9 && !fields[9].isEmpty() )
    {
      if( totalFields > 10 && !fields[10].isEmpty() )
      {
        charge.values[9] = fields[9];
        charge.percent = Double.valueOf( fields[9] );
        charge.values[10] = fields[10];
        charge.basis = Double.valueOf( fields[10] );
        charge.calcMode = 2;
        if( debugEnabled )
        {
          Log.w( "vmsEDI", "parseG72.pct:" + charge.percent );
        }
        if( debugEnabled )
        {
          Log.w( "vmsEDI", "parseG72.pct_amount:" + charge.basis );
        }
      }
      else
      {
        Log.e( "vmsEDI", "parseG72 MISSING PARAM, G7209 requires G7210" );
        return 22;
      }
    }
    if( totalFields > 11 && !fields[11].isEmpty() )
    {
      if( charge.values[3] == null || charge.values[3].isEmpty() )
      {
        Log.e( "vmsEDI", "parseG72 MISSING PARAM, G7211 requires G7203" );
        return 22;
      }
      charge.values[11] = fields[11];
      if( debugEnabled )
      {
        Log.w( "vmsEDI", "parseG72.option_number:" + charge.values[11] );
      }
    }
    // A line that preserves cost rejects every adjustment, and one that rejects price reductions
    // rejects allowances only. A rejected one is logged but not stored, and invoice.status is left
    // unchanged.
    if( !headerData )
    {
      temp = isCharge ? "ADJ_CHARGE" : "ADJ_ALLOWANCE";
      if( lineItm.preserveCost )
      {
        temp += "_REJECTED " + itemIdx + " PRESERVE_COST";
        Dialogs.logResult( context, invoice.name, temp, true, true, archive );
        return 0;
      }
      if( lineItm.rejectPriceReduction && !isCharge )
      {
        temp += "_REJECTED " + itemIdx + " REJECT_PRICE_REDUCTION";
        Dialogs.logResult( context, invoice.name, temp, true, true, archive );
        return 0;
      }
      charge.setLineNumber( itemIdx );
      lineItm.charges.add( charge );
      temp = temp + " " + itemIdx + " " + charge.formatAmount() + " " + charge.values[1];
    }
    else // invoice_level allowance/charges
    {
      temp = isCharge ? "ADJ_INVC_CHARGE " : "ADJ_INVC_ALLOWANCE ";
      invoice.extras.add( charge );
      temp = temp.concat( charge.formatAmount() ) + " " + charge.values[1];
    }
    // status becomes 2 only after a charge has been stored.
    invoice.status = 2;
    Dialogs.logResult( context, invoice.name, temp, true, true, archive );
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG72(exit)" );
    }
    return 0;
  } // end of parseG72

  /**
   * Matches a G87 to the invoice by name in field 3, ignoring case, and returns whether it
   * matched. A checksum in field 4 that differs from the stored one is only logged. Sequence and
   * title are read only when the fields before them are present.
   */
  public static boolean parseG872( String rxData, Invoice invoice )
  {
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG87(" + rxData + ")" );
    }
    boolean invoiceFound = false;
    String[] fields = splitFields( rxData, 42, false );
    int totalFields = fields.length;
    if( totalFields > 3 && !fields[3].isEmpty() )
    {
      if( debugEnabled )
      {
        Log.d( "vmsEDI", "parseG87 RX[" + fields[3] + "] == [" + invoice.name + "]?" );
      }
      if( fields[3].equalsIgnoreCase( invoice.name ) )
      {
        if( debugEnabled )
        {
          Log.d( "vmsEDI", "parseG87.found invc:" + invoice.name );
        }
        // statusDetail 2 keeps zero-amount items in a later createSt894.
        invoice.statusDetail = 2;
        invoice.status = 0;
        invoice.modified = false;
        if( totalFields > 4 && !fields[4].isEmpty() )
        {
          if( !invoice.checksum.isEmpty() && !fields[4].equalsIgnoreCase( invoice.checksum ) )
          {
            Log.e( "vmsEDI", "parseG87 ICV MISMATCH[" + fields[4] + "<>" + invoice.checksum + "]" );
          }
          if( totalFields > 5 && !fields[5].isEmpty() )
          {
            // A non-numeric sequence throws NumberFormatException to the caller after the status
            // fields have already been changed.
            invoice.sequence = Integer.parseInt( fields[5] );
            if( totalFields > 6 && !fields[6].isEmpty() )
            {
              invoice.pricing.title = fields[6];
            }
          }
        }
        invoiceFound = true;
      }
    }
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG87(exit)" );
    }
    return invoiceFound;
  }

  /**
   * Applies G88 fields 1 to 5 to the invoice: the date, three references and the receiving
   * location. Each value that differs is replaced, and its old and new values are logged. Empty or
   * absent fields leave the value as it was.
   */
  public static void parseG882( Context context, String rxData, Invoice invoice, boolean archive )
  {
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG88()" );
    }
    String[] fields = splitFields( rxData, 42, false );
    int totalFields = fields.length;
    if( totalFields > 1 && !fields[1].isEmpty() && !invoice.date.equals( fields[1] ) )
    {
      String temp = "ADJ_D_R_DATE " + invoice.date + " " + fields[1];
      Dialogs.logResult( context, invoice.name, temp, true, true, archive );
      invoice.date = fields[1];
    }
    if( totalFields > 2 && !fields[2].isEmpty() )
    {
      // An empty refA counts as 0, so an incoming 0 sets refA to 0 without any adjustment being
      // logged.
      if( invoice.refA.isEmpty() )
      {
        invoice.refA = "0";
      }
      if( !invoice.refA.equals( fields[2] ) )
      {
        String temp = "ADJ_POTD " + invoice.refA + " " + fields[2];
        Dialogs.logResult( context, invoice.name, temp, true, true, archive );
        invoice.refA = fields[2];
      }
    }
    if( totalFields > 3 && !fields[3].isEmpty() )
    {
      if( !invoice.refB.equals( fields[3] ) )
      {
        String temp = "ADJ_PONUM " + invoice.refB + " " + fields[3];
        Dialogs.logResult( context, invoice.name, temp, true, true, archive );
        invoice.refB = fields[3];
      }
    }
    if( totalFields > 4 && !fields[4].isEmpty() )
    {
      if( !invoice.refC.equals( fields[4] ) )
      {
        String temp = "ADJ_PODATE " + invoice.refC + " " + fields[4];
        Dialogs.logResult( context, invoice.name, temp, true, true, archive );
        invoice.refC = fields[4];
      }
    }
    if( totalFields > 5 && !fields[5].isEmpty() )
    {
      if( !invoice.receiveLocation.equals( fields[5] ) )
      {
        String temp = "ADJ_RECV_LOCATION_NUM " + invoice.receiveLocation + " " + fields[5];
        Dialogs.logResult( context, invoice.name, temp, true, true, archive );
        invoice.receiveLocation = fields[5];
      }
    }
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG88(exit)" );
    }
  }

  /**
   * Parses a G89 line. A line number beyond the current items adds a new item; otherwise each
   * differing field is recorded on the existing item. lineItem keeps the parsed number for the G72
   * segments that parseG722 reads next. Returns 0, 13 for a line below 1, 22 for a new item
   * without a unit field, 29 when only the line number is given, or 999 on an exception.
   */
  public static int parseG892( Context context, int dexVersion, String rxData, Invoice invoice, IntHolder lineItem, boolean archive )
  {
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG89()" );
    }
    String temp;
    String[] fields = splitFields( rxData, 42, false );
    int totalFields = fields.length;
    if( totalFields < 2 )
    {
      Log.e( "vmsEDI", "parseG89 MISSING PARAMS" );
      return 22;
    }
    // The same 5010 threshold as createSt894 chooses GTIN fields 5 and 6 over UPC field 4.
    boolean is5010 = dexVersion >= 5010;
    lineItem.setValue( fields[1] );
    int itemIdx = lineItem.value;
    if( itemIdx < 1 )
    {
      Log.e( "vmsEDI", "parseG89 INVALID LINEITEM<ZERO>" );
      return 13;
    }
    // status and itemsChanged are set before the two-field check, so even a 29 result leaves
    // status at 2.
    invoice.status = 2;
    LineItem lineItm = null;
    invoice.itemsChanged = false;
    if( totalFields == 2 )
    {
      return 29;
    }
    int result;
    try
    {
      int itemCount = invoice.items.size();
      FlagSet flags = invoice.pricing;
      // The new item is appended at the end of the list but keeps the incoming line number.
      if( itemIdx > itemCount )
      {
        Log.d( "vmsEDI", "parseG89.new item" );
        if( totalFields < 4 )
        {
          Log.e( "vmsEDI", "parseG89 MISSING PARAM(4)" );
          return 22;
        }
        // Flag 21 refuses new items; the refusal is logged and reported as success.
        if( flags.hasFlag( 21 ) )
        {
          Log.d( "vmsEDI", "parseG89.ADJ_NEW_ITEM_REJECTED" );
          Dialogs.logResult( context, invoice.getName(), "ADJ_NEW_ITEM_REJECTED", true, true, archive );
          return 0;
        }
        LineItem itm = new LineItem();
        itm.setLineNumber( itemIdx );
        if( !fields[2].isEmpty() )
        {
          itm.setAmount( fields[2] );
        }
        boolean isCase = false;
        if( !fields[3].isEmpty() )
        {
          itm.setUnitCode( fields[3] );
          isCase = fields[3].equalsIgnoreCase( "CA" );
        }
        if( is5010 )
        {
          itm.gtinQualifier = "UK";
          if( totalFields > 5 && !fields[5].isEmpty() )
          {
            itm.gtinQualifier = fields[5];
          }
          if( totalFields > 6 && !fields[6].isEmpty() )
          {
            itm.gtin = fields[6];
            itm.upc = itm.gtin;
            if( isCase )
            {
              itm.setCaseUpc( itm.gtin );
              itm.setCaseQualifier( itm.getGtinQualifier() );
              itm.setCaseCode( itm.getGtin() );
            }
          }
          // Versions from 5030 read a case qualifier (field 11) and case code (field 12).
          if( dexVersion >= 5030 )
          {
            itm.setCaseQualifier( "UK" );
            if( totalFields > 11 && !fields[11].isEmpty() )
            {
              itm.setCaseQualifier( fields[11] );
            }
            if( totalFields > 12 && !fields[12].isEmpty() )
            {
              itm.setCaseCode( fields[12] );
            }
          }
        }
        else
        {
          itm.gtinQualifier = "UP";
          if( totalFields > 4 && !fields[4].isEmpty() )
          {
            itm.upc = fields[4];
            itm.gtin = itm.upc;
            if( isCase )
            {
              itm.setCaseUpc( itm.gtin );
              itm.setCaseQualifier( "UP" );
              itm.setCaseCode( fields[4] );
            }
          }
          // A case UPC in field 7 replaces one taken from field 4 for a CA item.
          if( totalFields > 7 && !fields[7].isEmpty() )
          {
            itm.setCaseUpc( fields[7] );
            itm.setCaseQualifier( "UP" );
            itm.setCaseCode( fields[7] );
          }
        }
        if( totalFields > 8 && !fields[8].isEmpty() )
        {
          itm.setUnitPrice( fields[8] );
        }
        // Pack fields are read only when unitMeasureIndex is 1 after the unit code was set. A
        // non-numeric pack count throws before the item is added, so nothing is stored and the
        // result is 999.
        if( itm.unitMeasureIndex == 1 )
        {
          if( totalFields > 9 && !fields[9].isEmpty() )
          {
            String itemData = fields[9];
            itm.setPackSizeText( itemData );
          }
          if( totalFields > 10 && !fields[10].isEmpty() )
          {
            itm.packCountText = fields[10];
            itm.packCount = Integer.parseInt( itm.packCountText );
          }
        }
        ItemAdjustment sti = new ItemAdjustment();
        sti.setLineNumber( itemIdx );
        // Type 10 records the item as new. Its label is the GTIN when field 6 was given, otherwise
        // the UPC.
        sti.setType( 10 );
        sti.setCode( itm.getProductId() );
        sti.setNote( itm.getShortDescription() );
        if( totalFields > 6 && !fields[6].isEmpty() )
          sti.label = itm.getGtin();
        else
          sti.label = itm.getUpc();

        itm.adjustments.add( sti );
        invoice.items.add( itm );
        Log.d( "vmsEDI", "parseG89 - NEW ITEM added" );
        temp = "ADJ_NEW_ITEM " + itemIdx + "  0";
        if( is5010 )
          temp += " " + itm.getGtinQualifier() + " " + itm.getGtin();
        else
          temp += " " + itm.getUpc();
        temp += " " + itm.quantity + " " + itm.getUnitCode() + " " + itm.formattedPrice;
        if( itm.unitMeasureIndex == 1 )
        {
          temp += " " + itm.packSize + " " + itm.packCount;
        }
        if( isCase )
        {
          if( is5010 )
          {
            temp += " " + itm.caseQualifier + " " + itm.caseCode;
          }
          else
          {
            temp += " " + itm.getCaseUpc();
          }
        }
        Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
        Log.d( "vmsEDI", "parseG89 - NEW ITEM logged" );
      } // end of new item
      else // adjustment for existing
      {
        // Only a quantity change is applied to the item. Every other difference is stored as an
        // adjustment, with the old value in extraInfo and the new one in status, and the item
        // field itself stays as it was.
        lineItm = invoice.items.get( itemIdx - 1 );
        String itemLabel = "";
        if( is5010 )
        {
          itemLabel = lineItm.getGtin();
        }
        else
        {
          itemLabel = lineItm.getUpc();
        }
        if( !fields[2].isEmpty() )
        {
          double qty = Double.parseDouble( fields[2] );
          if( qty != lineItm.amount )
          {
            ItemAdjustment sti = new ItemAdjustment();
            sti.setLineNumber( itemIdx );
            sti.setExtraInfo( lineItm.getQuantityText() );
            sti.setStatus( fields[2] );
            // Quantity 0 with no further fields, as in G89*3*0, is a delete: type 11, with the
            // amount left unchanged. G89*3*0*CA instead records type 2 and sets the amount to 0.
            if( qty == 0 && totalFields == 3 )
            {
              sti.setType( 11 );
              temp = "ADJ_DEL_ITEM" + " " + itemIdx;
              if( debugEnabled )
              {
                Log.d( "vmsEDI", "parseG89.QTY.REMOVE" );
              }
            }
            else
            {
              sti.setType( 2 );
              temp = "ADJ_QTY" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
              if( debugEnabled )
              {
                Log.d( "vmsEDI", "parseG89.QTY." + temp );
              }
              lineItm.setAmount( fields[2] );
            }
            sti.setCode( lineItm.getProductId() );
            sti.setNote( lineItm.getShortDescription() );
            sti.label = itemLabel;
            lineItm.adjustments.add( sti );
            Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
          }
        }
        if( totalFields > 3 && !fields[3].isEmpty() )
        {
          if( !lineItm.getUnitCode().equals( fields[3] ) )
          {
            ItemAdjustment sti = new ItemAdjustment();
            sti.setLineNumber( itemIdx );
            sti.setType( 1 );
            sti.setExtraInfo( lineItm.getUnitCode() );
            sti.setStatus( fields[3] );
            sti.setCode( lineItm.getProductId() );
            sti.setNote( lineItm.getShortDescription() );
            sti.label = itemLabel;
            temp = "ADJ_PACKTYPE" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
            lineItm.adjustments.add( sti );
            Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
          }
        }
        if( is5010 )
        {
          if( totalFields > 5 && !fields[5].isEmpty() )
          {
            if( !lineItm.getGtinQualifier().equals( fields[5] ) )
            {
              ItemAdjustment sti = new ItemAdjustment();
              sti.setLineNumber( itemIdx );
              sti.setType( 5 );
              sti.setExtraInfo( lineItm.getGtinQualifier() );
              sti.setStatus( fields[5] );
              sti.setCode( lineItm.getProductId() );
              sti.setNote( lineItm.getShortDescription() );
              sti.label = itemLabel;
              temp = "ADJ_PROD_QUALIFIER" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
              lineItm.adjustments.add( sti );
              Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
            }
          }
          if( totalFields > 6 && !fields[6].isEmpty() )
          {
            if( !lineItm.getGtin().equals( fields[6] ) )
            {
              ItemAdjustment sti = new ItemAdjustment();
              sti.setLineNumber( itemIdx );
              sti.setType( 6 );
              sti.setExtraInfo( lineItm.getGtin() );
              sti.setStatus( fields[6] );
              sti.setCode( lineItm.getProductId() );
              sti.setNote( lineItm.getShortDescription() );
              sti.label = itemLabel;
              temp = "ADJ_PROD_ID" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
              lineItm.adjustments.add( sti );
              Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
            }
          }
        }
        else
        {
          if( totalFields > 4 && !fields[4].isEmpty() )
          {
            if( !lineItm.getUpc().equals( fields[4] ) )
            {
              ItemAdjustment sti = new ItemAdjustment();
              sti.setLineNumber( itemIdx );
              sti.setType( 4 );
              sti.setExtraInfo( lineItm.getUpc() );
              sti.setStatus( fields[4] );
              sti.setCode( lineItm.getProductId() );
              sti.setNote( lineItm.getShortDescription() );
              sti.label = itemLabel;
              temp = "ADJ_UPC" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
              lineItm.adjustments.add( sti );
              Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
            }
          }
        }
        if( totalFields > 7 && !fields[7].isEmpty() )
        {
          if( !lineItm.getCaseUpc().equals( fields[7] ) )
          {
            ItemAdjustment sti = new ItemAdjustment();
            sti.setLineNumber( itemIdx );
            sti.setType( 7 );
            sti.setExtraInfo( lineItm.getCaseUpc() );
            sti.setStatus( fields[7] );
            sti.setCode( lineItm.getProductId() );
            sti.setNote( lineItm.getShortDescription() );
            sti.label = itemLabel;
            temp = "ADJ_CASEUPC" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
            lineItm.adjustments.add( sti );
            Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
          }
        }
        if( totalFields > 8 && !fields[8].isEmpty() )
        {
          double itemAmount = Double.parseDouble( fields[8] );
          if( itemAmount != lineItm.unitPrice )
          {
            boolean rejection = false;
            // A lower price is refused when flag 22 is set, and any price change is refused when
            // the item preserves cost. A refused change is still recorded, with enabled set, and
            // createSt895 treats enabled adjustments as ones to report.
            if( itemAmount < lineItm.unitPrice )
            {
              rejection = flags.hasFlag( 22 );
              Log.d( "vmsEDI", "parseG89.ITEM_LIST_COST.bDenyReduction:" + rejection );
            }
            ItemAdjustment sti = new ItemAdjustment();
            sti.setLineNumber( itemIdx );
            sti.setType( 3 );
            sti.setExtraInfo( lineItm.formattedPrice );
            sti.setStatus( fields[8] );
            sti.setCode( lineItm.getProductId() );
            sti.setNote( lineItm.getShortDescription() );
            sti.label = itemLabel;
            if( lineItm.preserveCost || rejection )
            {
              sti.enabled = true;
              temp = "ADJ_PRICE_REJECTED" + " " + itemIdx + " " + lineItm.formattedPrice + " " + fields[8];
            }
            else
            {
              temp = "ADJ_PRICE" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
            }
            lineItm.adjustments.add( sti );
            Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
          }
        }
        if( totalFields > 9 && !fields[9].isEmpty() )
        {
          // Pack size and inner pack count are compared as integers, so a non-numeric field ends
          // the parse with 999. Adjustments already added for earlier fields stay on the item.
          int qty = Integer.parseInt( fields[9] );
          if( qty != lineItm.packSize )
          {
            ItemAdjustment sti = new ItemAdjustment();
            sti.setLineNumber( itemIdx );
            sti.setType( 8 );
            sti.setExtraInfo( lineItm.packSizeText );
            sti.setStatus( fields[9] );
            sti.setCode( lineItm.getProductId() );
            sti.setNote( lineItm.getShortDescription() );
            sti.label = itemLabel;
            temp = "ADJ_PACK" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
            lineItm.adjustments.add( sti );
            Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
          }
        }
        if( totalFields > 10 && !fields[10].isEmpty() )
        {
          int qty = Integer.parseInt( fields[10] );
          if( qty != lineItm.packCount )
          {
            ItemAdjustment sti = new ItemAdjustment();
            sti.setLineNumber( itemIdx );
            sti.setType( 9 );
            sti.setExtraInfo( lineItm.getPackCountText() );
            sti.setStatus( fields[10] );
            sti.setCode( lineItm.getProductId() );
            sti.setNote( lineItm.getShortDescription() );
            sti.label = itemLabel;
            temp = "ADJ_INNERPACK" + " " + itemIdx + " " + sti.getExtraInfo() + " " + sti.getStatus();
            lineItm.adjustments.add( sti );
            Dialogs.logResult( context, invoice.getName(), temp, true, true, archive );
          }
        }
      }
      result = 0;
    }
    catch( Exception ex )
    {
      // Any exception inside the try, including number parsing and item lookups, becomes 999, with
      // its message stored through logError.
      String errMsg = "parseG89.EXCEPTION:" + ex.getMessage();
      logError( errMsg );
      result = 999;
    }
    if( debugEnabled )
    {
      Log.d( "vmsEDI", "parseG89.exit" );
    }
    return result;
  } // end of parseG89

  /**
   * Dumps selected log tags to APP.logFilePath with logcat. It then reads activity_log.txt from
   * the app's external files directory and returns the text from the last line containing DEX
   * CLIENT STARTUP onwards. Returns null if that file does not exist, and whatever was read so far
   * if reading fails.
   */
  public static String readActivityLog( Context appCtx )
  {
    Log.d( "vmsTools", "readActivityLog" );
    // -d dumps the log and exits, -s silences every tag except the listed ones at debug level, and
    // *:E adds errors from all tags.
    String[] cmds = new String[] { "logcat", "-d", "-f", APP.logFilePath, "-v", "time", "-r", "128", "-n", "2", "-s",
            "vmsAPP:D", "vmsMDex:D", "vmsUsbSerialService:D", "vmsBthService:D",
            "vmsDexCommSettings:D", "vmsDXComm:D", "vmsDSD:D", "vmsActivation:D", "*:E"
    };
    // Any earlier logcat process is stopped first, and stopped again after the dump.
    APP.destroyProcess();
    try
    {
      APP.logcatProcess = Runtime.getRuntime().exec( cmds );
      int rc = APP.logcatProcess.waitFor();
      if( rc != 0 )
      {
        Log.e( "vmsAPP", "initLogging.process1.exitValue:" + rc );
      }
    }
    catch( Exception ex )
    {
      Log.e( "vmsAPP", "logcat_dump.exception1:" + ex.getMessage() );
    }
    try
    {
      Thread.sleep( 100 );
    }
    catch( Exception ex )
    {
      Log.e( "vmsAPP", "logcat_dump.exception2:" + ex.getMessage() );
    }
    APP.destroyProcess();
    File activityFile = new File( appCtx.getExternalFilesDir( null ), "activity_log.txt" );
    if( !activityFile.exists() )
    {
      Log.e( "vmsTools", "readActivityLog.file!exist" );
      return null;
    }
    StringBuilder log = new StringBuilder();
    try
    {
      FileInputStream fis = new FileInputStream( activityFile );
      BufferedReader br = new BufferedReader( new InputStreamReader( fis, StandardCharsets.UTF_8 ) );
      String line;
      while( ( line = br.readLine() ) != null )
      {
        // Clearing the builder at each startup marker leaves only the latest session.
        if( line.contains( "DEX CLIENT STARTUP" ) )
        {
          log.setLength( 0 );
        }
        log.append( line );
        log.append( '\n' );
      }
      // The stream is closed only when reading finishes without an exception.
      fis.close();
    }
    catch( Exception ex )
    {
      Log.e( "vmsTools", "readActivityLog EXCEPTION<" + ex.getMessage() + ">" );
    }
    return log.toString();
  }

  /**
   * Right-aligns cs in a field of length characters and turns every space into 0, including spaces
   * inside cs, so padLeft("42", 5) gives 00042. A longer input comes back unpadded.
   */
  public static String padLeft( CharSequence cs, int length )
  {
    if( cs == null )
    {
      return null;
    }
    return String.format( "%1$" + length + "s", cs ).replace( ' ', '0' );
  }

  /**
   * Waits roughly tmo_ms milliseconds. An interruption is swallowed, and since sleep clears the
   * thread's interrupt flag when it throws, the interrupt is lost.
   */
  public static void sleepMs( int tmo_ms )
  {
    try
    {
      Thread.sleep( tmo_ms );
    }
    catch( Exception ex )
    {
    }
  }

  /**
   * Keeps only the latest error under one preference key; apply writes it in the background.
   */
  public static void logError( String error )
  {
    APP.prefs.edit().putString( "dxs_last_error", error ).apply();
    if( debugEnabled )
    {
      Log.e( "vmsEDI", "setLastError" + error );
    }
  }

  public static void showToast( Context context, String text, boolean longMsgTimeout )
  {
    // A space is added at each end of the text, and the toast is centered horizontally with no
    // offset.
    text = " " + text + " ";
    Toast tm = Toast.makeText( context, text, longMsgTimeout ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
    tm.setGravity( Gravity.CENTER_HORIZONTAL, 0, 0 );
    tm.show();
  }

  /**
   * Maps result codes from this class and elsewhere to short texts. Codes from 31000 up are server
   * statuses, and an unknown code gives [code]UNDEFINED. Some texts repeat, for example 13 and 43
   * both give BAD FORMAT and 0 and 77 both give OK, so the text alone does not identify the code.
   */
  public static String errorMessage( int code )
  {
    switch( code )
    {
      case 0:
        return "OK";
      case 1:
        return "BAD COMM ID";
      case 2:
        return "BAD REVISION";
      case 3:
        return "BAD OPERATION";
      case 4:
        return "NO MESSAGES";
      case 6:
        return "WACK - SVR ACK WITH BUSY";
      case 7:
        return "TMO WAITING FOR SVR INPUT";
      case 8:
        return "NAK - SVR RQS RESEND";
      case 9:
        return "BAD CRC";
      case 10:
        return "BUFFER SIZE TOO SMALL";
      case 11:
        return "BUFFER IS FULL";
      case 12:
        return "BAD STATE";
      case 13:
        return "BAD FORMAT";
      case 14:
        return "WRITE FAILED";
      case 15:
        return "NOT CONNECTED";
      case 16:
        return "FILE NOT FOUND";
      case 17:
        return "NULL OBJECT";
      case 18:
        return "DXS ERROR";
      case 19:
        return "NULL OBJECT";
      case 20:
        return "NO ROUTE FILE";
      case 21:
        return "BAD FILE FORMAT";
      case 22:
        return "MISSING PARAM";
      case 23:
        return "MISSING VENDOR INFO";
      case 24:
        return "MISSING CUSTOMER INFO";
      case 25:
        return "MISSING INVOICE INFO";
      case 26:
        return "MISSING STOP";
      case 27:
        return "NO INVOICE DATA";
      case 28:
        return "MISSING G72";
      case 29:
        return "EXPECTED G72";
      case 30:
        return "INVOICE NOT FOUND";
      case 31:
        return "SIGNATURE ONLY";
      case 32:
        return "HAS ADJUSTMENT";
      case 33:
        return "HAS G88 ONLY";
      case 34:
        return "INVALID PARAM";
      case 40:
        return "ID MISMATCH";
      case 41:
        return "NO CLIENT LICENSE";
      case 42:
        return "MISSING OR INVALID SN";
      case 43:
        return "BAD FORMAT";
      case 44:
        return "INVALID DATE RANGE";
      case 45:
        return "LICENSE EXPIRED";
      case 46:
        return "LICENSE TERMINATED";
      case 47:
        return "REGISTRATION TEMPORARILY SHUTOUT";
      case 48:
        return "UNDETERMINED";
      case 49:
        return "LICENSE IS GOOD";
      case 50:
        return "NO HTTP ACCESS";
      case 51:
        return "HTTP UNEXPECTED RESULT";
      case 55:
        return "IGNORE";
      case 56:
        return "NULL STOP";
      case 60:
        return "BTH DX30 CTRL MODE";
      case 61:
        return "BTH DX30 LOW BATTERY";
      case 70:
        return "INVALID INPUT";
      case 71:
        return "DEX CANCELLED";
      case 72:
        return "DEX COMMS DLE MISMATCH";
      case 77:
        return "OK";
      case 79:
        return "DEX COMMS UNEXPECTED BYTE";
      case 80:
        return "BTH NOT AVAILABLE";
      case 81:
        return "BTH NO DEVICE";
      case 82:
        return "BTH DVC NOT CONNECTED";
      case 83:
        return "DEVICE CONNECTION FAILED";
      case 84:
        return "BT PERMISSION DENIED";
      case 85:
        return "BT IOWRITE FAILED";
      case 86:
        return "USB IOWRITE FAILED";
      case 87:
        return "SER IOWRITE FAILED";
      case 88:
        return "NO COMMS SOCKET";
      case 89:
        return "NO SCANNER API AVAILABLE";
      case 90:
        return "DEVICE FAILED TO PAIR";
      case 91:
        return "DEX SESSION FAILED";
      case 92:
        return "LICENSE NOT ACTIVE";
      case 93:
        return "INVALID OP MODE";
      case 94:
        return "PARSE ERROR";
      case 95:
        return "1 OR MORE INVOICES NOT CLOSED";
      case 96:
        return "USER CANCELLED";
      case 99:
        return "EMDK API";
      case 100:
        return "LICENSE REFRESH FAILED";
      case 101:
        return "INVALID DEX COMMS MODE";
      case 102:
        return "ACTIVATION FAILED";
      case 200:
        return "DEVICE NOT CERTIFIED";
      case 999:
        return "EXCEPTION";
      // server status codes
      case 31000:
        return "MISSING ARG";
      case 31001:
        return "INVALID ARG";
      case 31005:
        return "SVR BUSY TMO";
      case 31006:
        return "ACCOUNT NOT FOUND";
      case 31010:
        return "NO AVAILABLE ENTITLEMENT";
      case 31011:
        return "EXPIRED";
      case 31013:
        return "VLS-SYS-ERR-4D";
      case 31014:
        return "COMMIT FAILED";
      case 31015:
        return "APP VERSION NOT SUPPORTED";
      case 31016:
        return "INVALID APP VERSION";
      case 31017:
        return "VLS_SYS-ERR";
      case 31018:
        return "INVALID DEVICE";
      case 31019:
        return "DEVICE DISABLED";
      case 31020:
        return "VLS-DBG";
      case 31021:
        return "ACCOUNT NOT ACTIVE";
      case 31022:
        return "ACCOUNT EXPIRED";
      case 31023:
        return "ROUTE NOT FOUND";
      case 31024:
        return "FILE NOT FOUND";
      case 31025:
        return "VLS-ADD-VMUSR";
      case 31026:
        return "VLS-DEL-VMUSR";
      case 31027:
        return "TEMP LOCKOUT";
      case 31028:
        return "INVALID ACCOUNT TYPE";
      case 31030:
        return "TRANSFER NOT ALLOWED";
    }
    return "[" + code + "]UNDEFINED";
  }
}
