/*
 * A parcelable adjustment record made of strings, two flags, a retry count and an eleven-slot
 * string array. The no-arg constructor sets every string to empty and type to 12. The int
 * constructor leaves every field null or zero for a parcel reader to fill. writeToParcel fixes the
 * field order that any reader must follow, and copy builds a partial duplicate whose lineNumber
 * passes through parseInt and then setLineNumber.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import util.AppLog;

/**
 * Parcelable record. Its CREATOR is ObjectCreator kind 0, which reads the fields in the exact
 * order writeToParcel writes them.
 */
public final class ItemAdjustment implements Parcelable {
  public static final Parcelable.Creator<ItemAdjustment> CREATOR = new ObjectCreator(0);

  public int type; // adjustment type
  public String label, address, code, note, extraInfo, lineNumber;
  public String status;
  public boolean enabled, locked;
  public int retryCount;
  public String[] slots;

  public ItemAdjustment() {
    label = "";
    address = "";
    code = "";
    lineNumber = "";
    note = "";
    extraInfo = "";
    status = "";
    type = 12;
    enabled = locked = false;
    retryCount = 0;
    enabled = false;
    // slots starts as 11 null entries.
    slots = new String[11];
  }

  // leaves all fields unset; used when reading from a parcel
  public ItemAdjustment(int ignored) {}

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Field order here is label, address, code, lineNumber, note, type, extraInfo, status,
    // enabled, locked, retryCount, slots; moving any write shifts every later read on the other
    // side.
    parcel.writeString(label);
    parcel.writeString(address);
    parcel.writeString(code);
    parcel.writeString(lineNumber);
    parcel.writeString(note);
    // Type 0 is written as -1. Other types go through e(), and reading looks the value up in
    // h(12), so the two must stay matched.
    parcel.writeInt(this.type == 0 ? -1 : util.StoredEnum.ordinal(this.type));
    parcel.writeString(extraInfo);
    parcel.writeString(status);
    // Each boolean goes out as one byte, 1 for true and 0 for false.
    parcel.writeByte((byte)(enabled ? 1 : 0));
    parcel.writeByte((byte)(locked ? 1 : 0));
    parcel.writeInt(retryCount);
    // Parcel writes a null array as length -1, so an object from the int constructor can still be
    // written here.
    parcel.writeStringArray(slots);
  }

  /**
   * Copies only lineNumber, type, the two flags, status and extraInfo. label, address, code,
   * note, retryCount and slots keep constructor defaults. lineNumber must hold an integer, or
   * parseInt throws NumberFormatException.
   */
  public ItemAdjustment copy() {
    final ItemAdjustment newInstance = new ItemAdjustment();

    // Example: lineNumber "12" parses to 12 and is stored back through setLineNumber, while " 12"
    // or "x" throws before any field of the copy is set.
    newInstance.setLineNumber(Integer.parseInt(lineNumber));
    newInstance.setType(type);
    newInstance.enabled = enabled;
    newInstance.locked = locked;
    newInstance.status = status;
    newInstance.extraInfo = extraInfo;
    return newInstance;
  }

  public void setCode(String s) { code = s; }
  public void setAddress(String addr) { address = addr; }
  public void setNote(String s) { note = s; }
  public void setType(int type) { this.type = type; }
  public void setLineNumber(int number) {
    lineNumber = AppLog.concat(number, "");
  }
  public String getStatus() { return status; }
  public void setStatus(String entry) { status = entry; }
  public String getExtraInfo() { return extraInfo; }
  public void setExtraInfo(String entry) { extraInfo = entry; }
}
