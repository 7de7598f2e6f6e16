/*
 * The no-argument constructor sets the contact's text fields and its address parts to empty
 * strings, so later length() checks such as those in StopListAdapter do not meet null there.
 * writeToParcel and Stop(Parcel) must keep the same field order, because Parcel reads are
 * positional. selectInvoice leaves exactly one invoice marked as selected.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A delivery stop: its contact, extra addresses, invoices, counters and the data sent and
 * received over DEX, passed between components as a Parcelable.
 */
public final class Stop implements Parcelable {

    public final ContactInfo contact;
    public final ArrayList<ContactInfo> addresses;
    public final ArrayList<Invoice> invoices;
    public final FlagSet options;
    /**
     * Mutable text buffer, and it is parcelled as a Serializable.
     */
    public StringBuilder sendData;
    public int sortKey;
    public int completedCount, pendingCount, skippedCount, dexVersion;
    public String dexVersionText;
    public boolean flagged;
    /**
     * Null until set. A stop built by the no-argument constructor parcels it as null.
     */
    public byte[] receivedData;

    /**
     * Rebuilds a stop through Stop(Parcel), reading fields in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Stop> CREATOR
            = new Parcelable.Creator<Stop>() {
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    public Stop() {
        super();

        contact = new ContactInfo();
        contact.name = "";
        contact.email = "";
        contact.mobile = "";
        contact.company = "";
        contact.fax = "";
        contact.website = "";
        contact.phone = "";
        contact.reference = "";
        contact.address = new PostalAddress();
        contact.address.line1 = "";
        contact.address.houseNumber = "";
        contact.address.suburb = "";
        contact.address.street = "";
        contact.address.city = "";
        contact.address.state = "";
        contact.address.postcode = "";
        addresses = new ArrayList<>();
        invoices = new ArrayList<>();
        options = new FlagSet();
        sendData = new StringBuilder();
        sortKey = skippedCount = completedCount = pendingCount = 0;
        // dexVersion starts at 4010 and dexVersionText holds the same number as text, "4010".
        dexVersionText = "" + (dexVersion = 4010);
        flagged = false;
    }

    public final void setSortKey(String active) {

        // A non-numeric string such as "" throws NumberFormatException and leaves sortKey
        // unchanged.
        sortKey = Integer.parseInt(active);
    }

    public final boolean hasPendingInvoices() {

        /* true if at least one of the invoices has a status other than 3 */

        for(Invoice i : invoices) {

            // Returns at the first match, and an empty invoice list gives false.
            if(i.status != 3)
                return true;
        }
        return false;
    }

    public final void selectInvoice(int listIndex) {

        // Every flag is cleared first, so a listIndex out of range throws only after all invoices
        // have been deselected.
        for(Invoice i: invoices) {

            i.selected = false;
        }
        invoices.get(listIndex).selected = true;
    }

    /* Parcelable */
    @Override
    public final int describeContents() {

        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        // The contact is written inline, without a class name, so Stop(Parcel) must read it back
        // with new ContactInfo(in) at the same position.
        this.contact.writeToParcel(dest, flags);
        dest.writeTypedList(this.addresses);
        dest.writeTypedList(this.invoices);
        this.options.writeToParcel(dest, flags);
        // The counters go in the order completed, skipped, pending. Swapping any two here or in
        // Stop(Parcel) would silently swap their values.
        dest.writeInt(this.completedCount);
        dest.writeInt(this.skippedCount);
        dest.writeInt(this.pendingCount);
        dest.writeInt(this.sortKey);
        dest.writeInt(this.dexVersion);
        dest.writeString(this.dexVersionText);
        dest.writeByte(this.flagged ? (byte) 1 : (byte) 0);
        // The StringBuilder goes through Java serialization and is cast back on read.
        dest.writeSerializable(this.sendData);
        // A null receivedData is written as null and reads back as null.
        dest.writeByteArray(this.receivedData);
    }

    public Stop(Parcel in) {

        this.contact = new ContactInfo(in);
        this.addresses = in.createTypedArrayList(ContactInfo.CREATOR);
        this.invoices = in.createTypedArrayList(Invoice.CREATOR);
        this.options = new FlagSet(in);
        this.completedCount = in.readInt();
        this.skippedCount = in.readInt();
        this.pendingCount = in.readInt();
        this.sortKey = in.readInt();
        this.dexVersion = in.readInt();
        this.dexVersionText = in.readString();
        this.flagged = in.readByte() != 0;
        this.sendData = (StringBuilder) in.readSerializable();
        // createByteArray is the reading pair of writeByteArray and returns null for a null array.
        this.receivedData = in.createByteArray();
    }
}
