/*
 * Holds one product line: counts, prices, several product codes and three lists (charges,
 * adjustments and extras), and moves all of it through Android Parcels. Setters that take strings
 * parse their input and keep a numeric field and its text in step: setAmount fills amount and
 * quantity, setUnitPrice fills unitPrice and formattedPrice, and setUnitCode fills unitCode and
 * unitMeasureIndex. getTotal combines price, amount and charges, and getQuantityText picks its
 * format from the unit index. writeToParcel and the Parcel constructor must list the same fields
 * in the same order and with the same types.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class LineItem implements Parcelable {

    /**
     * Android uses this creator to rebuild a LineItem from a Parcel.
     */
    public static final Parcelable.Creator<LineItem> CREATOR = new ObjectCreator(2);

    public int lineNumber;
    /**
     * quantity is the integer part of amount; setAmount sets both together.
     */
    public int quantity;
    /**
     * When the unit index is 1, ItemListAdapter multiplies packSize and packCount into the
     * displayed line total.
     */
    public int packSize;
    public int packCount;

    public double unitPrice;
    public double amount;

    public String lineNumberText;
    public String quantityText;
    /**
     * setUnitCode sets this from unitCode; display code treats indices 8 and 1 specially.
     */
    public int unitMeasureIndex;
    public String upc;
    public String gtinQualifier;
    public String gtin;
    public String caseUpc;
    public String formattedPrice;
    public String packSizeText;
    public String shortDescription;
    public String caseQualifier;
    public String caseCode;

    /**
     * These lists are final, so each object creates them once, here or in the Parcel constructor,
     * and only their contents change afterwards.
     */
    public final ArrayList adjustments;
    public final ArrayList extras;
    public final ArrayList charges;

    public String packCountText;
    public String comment;
    public String productId;
    public boolean isSelected;
    public boolean rejectPriceReduction;
    public boolean preserveCost;

    public String unitCode;

    /**
     * Base is unitPrice * amount. For example, 2.5 * 4 = 10.0. Each charge's computeAmount
     * is added only when amount is above zero, so a zero or negative amount returns the bare
     * product.
     */
    public final double getTotal() {
        double total = unitPrice * amount;
        if (charges.size() > 0 && amount > 0) {
            Iterator it = charges.iterator();
            while (it.hasNext()) {
                total += ((Charge)it.next()).computeAmount();
            }
        }
        return total;
    }

    public final String getCaseUpc() {
        return caseUpc;
    }
    public final void setCaseUpc(String str) {
        caseUpc = str;
    }
    public final String getShortDescription() {
        return shortDescription;
    }
    public final void setShortDescription(String str) {
        // str must be non-null. For example, "AB*C~D\r\n" becomes "ABCD", and a result of 25
        // characters is cut to its first 20.
        shortDescription = str.replace("*", "")
                .replace("~", "")
                .replace("\r", "")
                .replace("\n", "");
        if (shortDescription.length() > 20) {
            shortDescription = shortDescription.substring(0, 20);
        }
    }
    public final String getGtinQualifier() {
        return gtinQualifier;
    }
    public final String getGtin() {
        return gtin;
    }
    public final String getQuantityText() {
        // unit index 8 keeps a fractional quantity
        if (unitMeasureIndex == 8)
            quantityText = String.format(Locale.US, "%.3f", amount);
        else
            quantityText = quantity + "";
        return quantityText;
    }

    public final void setCaseQualifier(String str) {
        caseQualifier = str;
    }
    public final void setCaseCode(String str) {
        caseCode = str;
    }
    public final void setUnitPrice(String str) {
        // parseDouble runs before any assignment, so text that is not a number throws and leaves
        // both fields unchanged. For example, "3" gives unitPrice 3.0 and formattedPrice "3.0000".
        unitPrice = Double.parseDouble(str);
        this.formattedPrice = String.format(Locale.US, "%.4f", this.unitPrice);
    }
    public final void setLineNumber(int i) {
        lineNumber = i;
        // The line number text is rebuilt on every set.
        this.lineNumberText = AppLog.concat(this.lineNumber, "");
    }
    public final void setPackSizeText(String str) {
        packSizeText = str;
        // packSizeText is assigned before parsing, so if parseInt throws, the text changes while
        // packSize keeps its old value.
        packSize = Integer.parseInt(str);
    }
    public LineItem() {

        lineNumber = 0;
        quantity = 0;
        packSize = 0;
        packCount = 0;
        unitMeasureIndex = 0;

        unitPrice = 0.0;
        amount = 0.0;

        lineNumberText = "";
        quantityText = "";
        upc = "";
        gtinQualifier = "";
        gtin = "";
        caseUpc = "";
        formattedPrice = "";
        packSizeText = "";
        shortDescription = "";
        caseQualifier = "";
        caseCode = "";
        packCountText = "";
        unitCode = "EA";
        comment = "";
        isSelected = false;

        preserveCost = false;
        rejectPriceReduction = false;
        isSelected = false;

        this.adjustments = new ArrayList();
        this.extras = new ArrayList();
        this.charges = new ArrayList();
    }
    public final void setAmount(String str) {
        // The cast truncates toward zero: "2.75" gives quantity 2 and "-1.5" gives -1.
        amount = Double.parseDouble(str);
        quantity = (int)amount;
    }
    public final String getProductId() {
        return productId;
    }
    public final void setProductId(String str) {
        productId = str;
    }
    public final String getPackCountText() {
        return packCountText;
    }
    public final String getUpc() {
        return upc;
    }
    public final String getUnitCode() {
        return unitCode;
    }
    public final void setUnitCode(String code) {
        if (code != null) {
            // Only the first two characters are kept, so "CASE" becomes "CA". A null code leaves
            // both fields unchanged.
            unitCode = code.substring(0, 2);
            try {
                unitMeasureIndex = UnitOfMeasure.indexOfCode(unitCode);
            } catch (Exception e) {
                Log.e("appItem", "UnitMeasureCode.invalid_index_for:" + unitCode);
                unitCode = "EA";
                unitMeasureIndex = UnitOfMeasure.indexOfCode(unitCode);
                Log.e("appItem", "UnitMeasureCode.setting_to_default:" + unitCode + "("
                        + unitMeasureIndex + ")");
            }
        }
    }

    /**
     * Returns the first adjustment with a matching type, or null if there is none.
     */
    public final ItemAdjustment findAdjustment(int typeCode) {
        Iterator it = adjustments.iterator();
        while (it.hasNext()) {
            ItemAdjustment adjustment = (ItemAdjustment)it.next();
            if (adjustment.type == typeCode)
                return adjustment;
        }
        return null;
    }

    public final boolean hasAdjustment(int typeCode, boolean remove) {
        boolean found = false;
        int count = adjustments.size();
        if (count > 0) {
            // Walking from the end lets remove(i) delete every match without shifting entries not
            // yet visited. For example, types [4, 7, 4] with typeCode 4 and remove true leave [7]
            // and return true; with remove false the list is left unchanged.
            for (int i = count - 1; i >= 0; i--) {
                if (((ItemAdjustment)adjustments.get(i)).type == typeCode) {
                    found = true;
                    if (remove)
                        adjustments.remove(i);
                }
            }
        }
        return found;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // LineItem(Parcel) must read every value back in exactly this order and type; booleans are
        // written as the bytes 1 or 0.
        out.writeInt(lineNumber);
        out.writeInt(quantity);
        out.writeInt(packSize);
        out.writeInt(packCount);
        out.writeInt(unitMeasureIndex);

        out.writeDouble(unitPrice);
        out.writeDouble(amount);

        out.writeString(productId);
        out.writeString(lineNumberText);
        out.writeString(quantityText);
        out.writeString(unitCode);
        out.writeString(upc);
        out.writeString(gtinQualifier);
        out.writeString(gtin);
        out.writeString(caseUpc);
        out.writeString(formattedPrice);
        out.writeString(packSizeText);
        out.writeString(shortDescription);
        out.writeString(caseQualifier);
        out.writeString(caseCode);
        out.writeString(packCountText);
        out.writeString(comment);
        // Each list element is written with its own writeToParcel, and the matching creators
        // rebuild them on the read side.
        out.writeTypedList(adjustments);
        out.writeTypedList(extras);
        out.writeTypedList(charges);
        out.writeByte((byte) (isSelected ? 1 : 0));
        out.writeByte((byte) (rejectPriceReduction ? 1 : 0));
        out.writeByte((byte) (preserveCost ? 1 : 0));
    }

    public LineItem(Parcel in) {
        // Defaults are assigned first and then overwritten by the reads below.
        lineNumber = 0;
        quantity = 0;
        packSize = 0;
        packCount = 0;

        unitPrice = 0.0;
        amount = 0.0;

        lineNumberText = "";
        quantityText = "";
        upc = "";
        gtinQualifier = "";
        gtin = "";
        caseUpc = "";
        formattedPrice = "";
        packSizeText = "";
        shortDescription = "";
        caseQualifier = "";
        caseCode = "";
        comment = "";
        isSelected = false;

        lineNumber = in.readInt();
        quantity = in.readInt();
        packSize = in.readInt();
        packCount = in.readInt();
        unitMeasureIndex = in.readInt();

        unitPrice = in.readDouble();
        amount = in.readDouble();

        productId = in.readString();
        lineNumberText = in.readString();
        quantityText = in.readString();
        unitCode = in.readString();
        upc = in.readString();
        gtinQualifier = in.readString();
        gtin = in.readString();
        caseUpc = in.readString();
        formattedPrice = in.readString();
        packSizeText = in.readString();
        shortDescription = in.readString();
        caseQualifier = in.readString();
        caseCode = in.readString();
        packCountText = in.readString();
        comment = in.readString();

        // The final lists get their only assignment here, each a new ArrayList built from the
        // Parcel.
        adjustments = in.createTypedArrayList(ItemAdjustment.CREATOR);
        extras = in.createTypedArrayList(ItemAdjustment.CREATOR);
        charges = in.createTypedArrayList(Charge.CREATOR);
        // A nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
        isSelected = in.readByte() != 0;
        rejectPriceReduction = in.readByte() != 0;
        preserveCost = in.readByte() != 0;
    }
}
