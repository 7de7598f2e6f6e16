/*
 * Six parcelable strings for the route header, each defaulting to empty. Setters cover five of
 * them. writeToParcel and the Parcel constructor share one field order, so a round trip restores
 * all six.
 */
package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The route header (supplier): ROUTE, NAME, LOCATION, DUNS, COMM_ID and SIGNATURE lines. Its
 * CREATOR is ObjectCreator's default kind.
 */
public final class RouteHeader implements Parcelable {
  public static final Parcelable.Creator<RouteHeader> CREATOR = new ObjectCreator(5);

  public String route = "", name = "", location = "", duns = "", commId = "", signature = "";

  public RouteHeader() {}

  /**
   * Order is route, name, location, duns, commId, signature; it must match writeToParcel exactly.
   */
  public RouteHeader(Parcel in) {
    route = in.readString();
    name = in.readString();
    location = in.readString();
    duns = in.readString();
    commId = in.readString();
    signature = in.readString();
  }

  public final void setRoute(String s) { route = s; }
  public final void setName(String s) { name = s; }
  public final void setLocation(String s) { location = s; }
  public final void setDuns(String s) { duns = s; }
  /**
   * signature has no setter; it changes only by direct field assignment or a parcel read.
   */
  public final void setCommId(String s) { commId = s; }

  @Override
  public final int describeContents() { return 0; }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeString(route);
    dest.writeString(name);
    dest.writeString(location);
    dest.writeString(duns);
    dest.writeString(commId);
    dest.writeString(signature);
  }
}
