/*
 * Models one charge line as a Parcelable. The typed amount fields drive computeAmount and
 * formatAmount, and each setter also stores a text copy in the values array at a fixed slot: label
 * 1, quantity 6, fixed amount 8, percent 9 and basis 10, with slot 7 starting as "EA".
 * writeToParcel emits the fields in a fixed order that any reader has to follow.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;

import parcel.FlagSetCreator;

public final class Charge implements Parcelable {

    public String[] values;
    public Double fixedAmount, basis;
    public Double unitPrice, percent;
    public int calcMode, quantity;
    public String note, lineNumberText;
    public boolean enabled, taxable;

    public static final Parcelable.Creator<Charge> CREATOR
            = new FlagSetCreator(29);

    public Charge() {

        super();
        // All four Double fields start at 0.0, so computeAmount never unboxes a null on a charge
        // made with this constructor.
        calcMode = 1;
        quantity = 1;
        enabled = taxable = false;
        fixedAmount = basis = unitPrice = percent
                = 0.0;
        note = "";
        lineNumberText = "1";
        // Fifteen slots, all null except slot 7 until the setters fill slots 1, 6, 8, 9 and 10.
        values = new String[15];
        values[7] = "EA";

    }

    public final void setLabel(String f_str) {

        values[1] = f_str;
    }

    public final void setLineNumber(int f_val) {

        lineNumberText = f_val + "";
    }

    public final void setPercent(Double f_val) {

        percent = f_val;
        // f_val must be non-null, because toString is called on it after the field is set.
        values[9] = f_val.toString();
    }

    public final void setBasis(Double f_val) {

        basis = f_val;
        values[10] = basis.toString();
    }

    @Override
    public final int describeContents() {

        return 0;
    }

    public final void setQuantity(String f_numStr) {

        String f_txt;
        // An empty string leaves both quantity and values[6] unchanged, and a null argument throws
        // on length().
        if((f_txt = f_numStr).length() > 0) {

            try {

                // The text is stored before parsing, so "abc" stays in values[6] while quantity
                // falls back to 0.
                values[6] = f_txt;
                quantity = Integer.parseInt(f_txt);
            }
            catch(Exception e) {

                quantity = 0;
                Log.e("vmsG72", "Qty.exception:" + e.getMessage());
            }
        }
    }

    public final String formatAmount() {

        // Locale.ENGLISH keeps '.' as the decimal separator on any device, so 30.0 becomes
        // "30.00".
        return String.format(Locale.ENGLISH, "%.2f", computeAmount());
    }

    /**
     * Case 1 takes percent of basis, so basis 200.0 at 15.0 percent gives 30.0. Case 2 multiplies
     * quantity by unitPrice, and case 0 returns fixedAmount. A zero percent, a non-positive
     * quantity, or any other case, gives 0.0.
     */
    public final Double computeAmount() {

        Double f_amt = 0.0;
        switch(util.StoredEnum.ordinal(calcMode)) {

            case 1:
                // Unboxes percent for the test, so a null percent throws here.
                if(percent != 0)
                    f_amt = basis * (percent / 100);
                break;

            case 2:
                if(quantity > 0)
                    f_amt = quantity * unitPrice;
                break;

            case 0:
                f_amt = fixedAmount;
        }
        return f_amt;
    }

    public final void setFixedAmount(Double f_val) {

        fixedAmount = f_val;
        values[8] = fixedAmount + "";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(fixedAmount);
        dest.writeValue(unitPrice);
        dest.writeValue(percent);
        dest.writeValue(basis);
        dest.writeInt(quantity);
        dest.writeString(note);
        dest.writeString(lineNumberText);
        dest.writeStringArray(values);
        // A calcMode of 0 is written as -1, and any other mode is written as its ordinal.
        dest.writeInt(calcMode == 0 ? -1 : util.StoredEnum.ordinal(calcMode));
        // Each boolean takes one byte, 1 for true and 0 for false.
        dest.writeByte(taxable ? (byte) 1 : (byte) 0);
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
    }

    // Leaves all fields at their defaults.
    public Charge(int i) {}
}
