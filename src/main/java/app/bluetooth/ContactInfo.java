/*
 * Carries a customer's contact fields as a Parcelable. Every string starts empty and address
 * starts as a new PostalAddress, so a default instance has no null fields. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them: twelve strings, then the
 * address, which reads its own part of the same parcel. Adding or reordering a field means
 * changing both together.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop's customer: the CUST_* route lines. number is sent in G82 as the receiver id.
 */
public final class ContactInfo implements Parcelable {
  public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
    public ContactInfo createFromParcel(Parcel in) { return new ContactInfo(in); }
    public ContactInfo[] newArray(int size) { return new ContactInfo[size]; }
  };

  public String name = "", email = "", mobile = "", company = "", fax = "", website = "", phone = "", reference = "";
  public String location = "", number = "", duns = "", commId = "";
  public PostalAddress address = new PostalAddress();

  public ContactInfo() {}

  /**
   * A string comes back null if null was written for it, so a parcelled instance can hold nulls
   * that a default one never has.
   */
  public ContactInfo(Parcel in) {
    name = in.readString();
    email = in.readString();
    mobile = in.readString();
    company = in.readString();
    fax = in.readString();
    website = in.readString();
    phone = in.readString();
    reference = in.readString();
    location = in.readString();
    number = in.readString();
    duns = in.readString();
    commId = in.readString();
    address = new PostalAddress(in);
  }

  public final void setName(String s) { name = s; }
  public final void setNumber(String s) { number = s; }
  public final void setCommId(String s) { commId = s; }
  public final void setLocation(String s) { location = s; }
  public final void setDuns(String s) { duns = s; }
  /**
   * setContactName writes company and setNotes writes reference; email, mobile, fax and website
   * have no setter here.
   */
  public final void setContactName(String s) { company = s; }
  public final void setPhone(String s) { phone = s; }
  public final void setNotes(String s) { reference = s; }

  @Override
  public final int describeContents() { return 0; }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(email);
    dest.writeString(mobile);
    dest.writeString(company);
    dest.writeString(fax);
    dest.writeString(website);
    dest.writeString(phone);
    dest.writeString(reference);
    dest.writeString(location);
    dest.writeString(number);
    dest.writeString(duns);
    dest.writeString(commId);
    address.writeToParcel(dest, flags);
  }
}
