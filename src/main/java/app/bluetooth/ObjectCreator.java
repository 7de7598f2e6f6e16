package app.bluetooth;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;


/**
 * One creator serves several Parcelable types, selected by kind: 0 DeviceInfo, 1 Invoice, 2
 * LineItem, 3 DeviceSettings, 4 Stop, and any other value DeviceInfo2.
 */
public final class ObjectCreator implements Parcelable.Creator {
  public final int kind;

  public ObjectCreator(int type) { this.kind = type; }

  @Override
  public Object createFromParcel(Parcel parcel) {
    switch (kind) {
      case 0:
        DeviceInfo device = new DeviceInfo(0);

        // These reads must follow DeviceInfo.writeToParcel field for field, in the same order. A
        // change on one side must be mirrored on the other.
        device.label = parcel.readString();
        device.address = parcel.readString();
        device.code = parcel.readString();
        device.formattedValue = parcel.readString();
        device.note = parcel.readString();
        int op = parcel.readInt();
        // -1 is what writeToParcel stores for type 0. Any other value is an index into the array
        // returned by h(12).
        device.type = op == -1 ? 0 : util.StoredEnum.values(12)[op];
        device.extraInfo = parcel.readString();
        device.status = parcel.readString();
        device.enabled = parcel.readByte() != 0;
        device.locked = parcel.readByte() != 0;
        device.retryCount = parcel.readInt();
        device.slots = parcel.createStringArray();

        return device;
      case 1:
        return new Invoice(parcel);
      case 2:
        return new LineItem(parcel);
      case 3:
        DeviceSettings config = new DeviceSettings(0);

        config.name = "";
        config.name = parcel.readString();
        config.version = parcel.readInt();
        config.enabled = parcel.readByte() != 0;

        // On API 33 and above, nested objects are read with readParcelable and each type's class
        // loader; older releases call the constructors. Both paths must consume the same bytes in
        // the same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          config.info  = (DeviceInfo2) parcel.readParcelable(DeviceInfo2.class.getClassLoader(), DeviceInfo2.class);
          config.options = (FlagSet) parcel.readParcelable(FlagSet.class.getClassLoader(), FlagSet.class);
          config.state = (Stop) parcel.readParcelable(Stop.class.getClassLoader(), Stop.class);
          config.config = (Invoice) parcel.readParcelable(Invoice.class.getClassLoader(), Invoice.class);
          config.status = (LineItem) parcel.readParcelable(LineItem.class.getClassLoader(), LineItem.class);
        } else {
          config.info = new DeviceInfo2(parcel);
          config.options = new FlagSet(parcel);
          config.state = new Stop(parcel);
          config.config = new Invoice(parcel);
          config.status = LineItem.CREATOR.createFromParcel(parcel);
        }

        // The Stop list is read last, after the five nested objects.
        config.entries = parcel.createTypedArrayList(Stop.CREATOR);

        return config;
      case 4:
        return new Stop(parcel);
    }

    return new DeviceInfo2(parcel);
  }

  @Override
  public Object[] newArray(int size) {
    switch (kind) {
      case 0:
        return new DeviceInfo[size];
      case 1:
        return new Invoice[size];
      case 2:
        return new LineItem[size];
      case 3:
        return new DeviceSettings[size];
      case 4:
        return new Stop[size];
      default:
        return new DeviceInfo2[size];
    }
  }
}
