/*
 * Mutable seven-string address that can cross a Parcel. Fields start empty and setters assign them
 * one by one. writeToParcel and the Parcel constructor walk the same fixed order, so a round trip
 * restores every field. CREATOR calls that constructor.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop's street address, filled by the CUST_ADDR .. CUST_ZIP route lines.
 */
public final class PostalAddress implements Parcelable {
  public static final Parcelable.Creator<PostalAddress> CREATOR = new Parcelable.Creator<PostalAddress>() {
    public PostalAddress createFromParcel(Parcel in) { return new PostalAddress(in); }
    public PostalAddress[] newArray(int size) { return new PostalAddress[size]; }
  };

  public String line1 = "", houseNumber = "", suburb = "", street = "", city = "", state = "", postcode = "";

  public PostalAddress() {}

  /**
   * Reads line1, houseNumber, suburb, street, city, state and postcode in that order; a null
   * written by writeToParcel comes back null, not empty.
   */
  public PostalAddress(Parcel in) {
    line1 = in.readString();
    houseNumber = in.readString();
    suburb = in.readString();
    street = in.readString();
    city = in.readString();
    state = in.readString();
    postcode = in.readString();
  }

  public final void setAddressLine(String s) { line1 = s; }
  public final void setBuildingNumber(String s) { houseNumber = s; }
  /**
   * setSuite writes suburb and setBuildingNumber writes houseNumber; the setter names differ from
   * the field names.
   */
  public final void setSuite(String s) { suburb = s; }
  public final void setStreet(String s) { street = s; }
  public final void setCity(String s) { city = s; }
  public final void setState(String s) { state = s; }
  public final void setZip(String s) { postcode = s; }

  @Override
  public final int describeContents() { return 0; }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeString(line1);
    dest.writeString(houseNumber);
    dest.writeString(suburb);
    dest.writeString(street);
    dest.writeString(city);
    dest.writeString(state);
    dest.writeString(postcode);
  }
}
