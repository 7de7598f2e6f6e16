/*
 * Parcelable root of a loaded route: a header, a list of stops, the current stop, invoice and
 * item, an options FlagSet and a version number. The no-arg constructor sets name to empty, runs
 * resetDefaults and creates options. resetDefaults replaces header, stops and the three current
 * objects, sets dexVersion to 4010 and loaded to false, and leaves name and options as they are.
 * The int constructor leaves every field null or zero for a parcel reader to fill.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public final class Route implements Parcelable {
    public static final Parcelable.Creator<Route> CREATOR = new ObjectCreator(3);
    public RouteHeader header;
    public Stop currentStop;
    public Invoice currentInvoice;
    public LineItem currentItem;
    public boolean loaded;
    public FlagSet options;
    public int dexVersion;
    public ArrayList stops;
    public String name;

    public Route() {
        this.name = "";
        this.resetDefaults();
        this.options = new FlagSet();
    }

    public final void setDexVersion(int version) {
        this.dexVersion = version;
    }

    public final void clearStopFlags() {
        // stops must be non-null and hold only Stop objects, otherwise this throws.
        Iterator iterator = this.stops.iterator();
        while (iterator.hasNext()) {
            ((Stop) iterator.next()).flagged = false;
        }
    }

    public final void resetDefaults() {
        this.dexVersion = 4010;
        this.loaded = false;
        RouteHeader fresh = new RouteHeader();
        fresh.route = "";
        fresh.name = "";
        fresh.duns = "";
        fresh.commId = "";
        fresh.signature = "";
        fresh.location = "";
        this.header = fresh;
        this.stops = new ArrayList<Stop>();
        this.currentStop = new Stop();
        this.currentInvoice = new Invoice();
        this.currentItem = new LineItem();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Fixed order: name, dexVersion, loaded as a byte, the five parcelables, then stops as a
        // typed list.
        parcel.writeString(this.name);
        parcel.writeInt(this.dexVersion);
        parcel.writeByte(this.loaded ? (byte) 1 : (byte) 0);
        parcel.writeParcelable(this.header, flags);
        parcel.writeParcelable(this.options, flags);
        parcel.writeParcelable(this.currentStop, flags);
        parcel.writeParcelable(this.currentInvoice, flags);
        parcel.writeParcelable(this.currentItem, flags);
        parcel.writeTypedList(this.stops);
    }

    public Route(int ignored) {
    }
}
