package app.bluetooth;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;


/**
 * One creator serves several Parcelable types, selected by kind: 0 ItemAdjustment, 1 Invoice, 2
 * LineItem, 3 Route, 4 Stop, and any other value RouteHeader.
 */
public final class ObjectCreator implements Parcelable.Creator {
  public final int kind;

  public ObjectCreator(int type) { this.kind = type; }

  @Override
  public Object createFromParcel(Parcel parcel) {
    switch (kind) {
      case 0:
        ItemAdjustment adjustment = new ItemAdjustment(0);

        // These reads must follow ItemAdjustment.writeToParcel field for field, in the same order. A
        // change on one side must be mirrored on the other.
        adjustment.label = parcel.readString();
        adjustment.address = parcel.readString();
        adjustment.code = parcel.readString();
        adjustment.lineNumber = parcel.readString();
        adjustment.note = parcel.readString();
        int op = parcel.readInt();
        // -1 is what writeToParcel stores for type 0. Any other value is an index into the array
        // returned by h(12).
        adjustment.type = op == -1 ? 0 : util.StoredEnum.values(12)[op];
        adjustment.extraInfo = parcel.readString();
        adjustment.status = parcel.readString();
        adjustment.enabled = parcel.readByte() != 0;
        adjustment.locked = parcel.readByte() != 0;
        adjustment.retryCount = parcel.readInt();
        adjustment.slots = parcel.createStringArray();

        return adjustment;
      case 1:
        return new Invoice(parcel);
      case 2:
        return new LineItem(parcel);
      case 3:
        Route route = new Route(0);

        route.name = "";
        route.name = parcel.readString();
        route.dexVersion = parcel.readInt();
        route.loaded = parcel.readByte() != 0;

        // On API 33 and above, nested objects are read with readParcelable and each type's class
        // loader; older releases call the constructors. Both paths must consume the same bytes in
        // the same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          route.header  = parcel.readParcelable(RouteHeader.class.getClassLoader(), RouteHeader.class);
          route.options = parcel.readParcelable(FlagSet.class.getClassLoader(), FlagSet.class);
          route.currentStop = parcel.readParcelable(Stop.class.getClassLoader(), Stop.class);
          route.currentInvoice = parcel.readParcelable(Invoice.class.getClassLoader(), Invoice.class);
          route.currentItem = parcel.readParcelable(LineItem.class.getClassLoader(), LineItem.class);
        } else {
          route.header = new RouteHeader(parcel);
          route.options = new FlagSet(parcel);
          route.currentStop = new Stop(parcel);
          route.currentInvoice = new Invoice(parcel);
          route.currentItem = LineItem.CREATOR.createFromParcel(parcel);
        }

        // The Stop list is read last, after the five nested objects.
        route.stops = parcel.createTypedArrayList(Stop.CREATOR);

        return route;
      case 4:
        return new Stop(parcel);
    }

    return new RouteHeader(parcel);
  }

  @Override
  public Object[] newArray(int size) {
    switch (kind) {
      case 0:
        return new ItemAdjustment[size];
      case 1:
        return new Invoice[size];
      case 2:
        return new LineItem[size];
      case 3:
        return new Route[size];
      case 4:
        return new Stop[size];
      default:
        return new RouteHeader[size];
    }
  }
}
