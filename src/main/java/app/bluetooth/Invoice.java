package app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The parcel layout is fixed: 16 strings, 9 flag bytes, 3 ints, items, extras, then pricing. The
 * constructor and writeToParcel must keep the same order.
 */
public final class Invoice implements Parcelable {
  public boolean canAdjustQty;
  public boolean canAdjustUom;
  public static final Creator<Invoice> CREATOR = new ObjectCreator(1);
  public String kind;
  public String name;
  public String orderSuffix;
  public String date;
  public String orderNumber;
  public String location;
  public String time;
  public String refA;
  public String refB;
  public String supplierLocation;
  public String supplierDuns;
  public String refC;
  public String receiveLocation;
  public String vendorCode;
  public String checksum;
  public String checksumText;
  public final FlagSet pricing;
  public List<LineItem> items;
  public final ArrayList extras;
  public int status;
  public int statusDetail;
  public boolean debit;
  public boolean selected;
  public boolean modified;
  public boolean adjustmentsApplied;
  public boolean closed;
  public boolean itemsChanged;
  public boolean canAdjustCost;
  public int  sequence;
  public int dexVersion; public boolean populated;
  public Invoice() {
     this.kind = "";
     this.name = "";
     this.orderSuffix = "";
     this.date = "";
     this.orderNumber = "";
     this.location = "";
     this.time = "";
     this.refA = "";
     this.refB = "";
     this.supplierLocation = "";
     this.supplierDuns = "";
     this.refC = "";
     this.receiveLocation = "";
     this.vendorCode = "";
     this.checksum = "";
     this.checksumText = "";
     this.pricing = new FlagSet();
     this.items = new ArrayList<>();
     this.extras = new ArrayList();
     this.status = 0;
     this.statusDetail = 0;
     this.debit = false;
     this.selected = false;
     this.modified = false;
     this.adjustmentsApplied = false;
     this.closed = false;
     this.itemsChanged = false;
     this.canAdjustQty = false;
     this.canAdjustCost = false;
     this.canAdjustUom = false;
     this.sequence = 0;
  }

  public Invoice(Parcel p) {
     this.kind = "";
     this.name = "";
     this.orderSuffix = "";
     this.date = "";
     this.orderNumber = "";
     this.location = "";
     this.time = "";
     this.refA = "";
     this.refB = "";
     this.supplierLocation = "";
     this.supplierDuns = "";
     this.refC = "";
     this.receiveLocation = "";
     this.vendorCode = "";
     this.checksum = "";
     this.checksumText = "";
     // Reads must follow writeToParcel field for field. A shifted read misassigns every later
     // field.
     this.kind = p.readString();
     this.name = p.readString();
     this.orderSuffix = p.readString();
     this.date = p.readString();
     this.orderNumber = p.readString();
     this.location = p.readString();
     this.time = p.readString();
     this.refA = p.readString();
     this.refB = p.readString();
     this.supplierLocation = p.readString();
     this.supplierDuns = p.readString();
     this.refC = p.readString();
     this.receiveLocation = p.readString();
     this.vendorCode = p.readString();
     this.checksum = p.readString();
     this.checksumText = p.readString();

     this.debit = p.readByte() != 0;
     this.selected = p.readByte() != 0;
     this.modified = p.readByte() != 0;
     this.adjustmentsApplied = p.readByte() != 0;
     this.closed = p.readByte() != 0;
     this.itemsChanged = p.readByte() != 0;
     this.canAdjustQty = p.readByte() != 0;
     this.canAdjustCost = p.readByte() != 0;
     this.canAdjustUom = p.readByte() != 0;
     this.status = p.readInt();
     this.statusDetail = p.readInt();
     this.sequence = p.readInt();
     this.items = p.createTypedArrayList(LineItem.CREATOR);
     this.extras = p.createTypedArrayList(Charge.CREATOR);
     this.pricing = new FlagSet(p);
  }

  public final String getName() {
    return this.name;
  }

  public final void setName(String s) {
    this.name = s;
  }

  public final void setKind(String s) {
    // Only the first character is kept, e.g. "Debit" becomes "D". An empty string throws. debit is
    // only ever set here, never cleared.
    this.kind = s.substring(0,1);

    if (this.kind.equals("D"))
      this.debit = true;
  }

  public final  String getSupplierDuns() {
    return this.supplierDuns;
  }

  public final String getSupplierLocation() {
    return this.supplierLocation;
  }

  /**
   * A "DI" item adds amount × unitPrice. Every other item adds the sum of all extras whose second
   * value is 525, once per such item. For example, two non-DI items and one 525 charge of 3.00
   * give 6.00.
   */
  public final Double computeTotal() {
    Double d = 0.0;
    for (LineItem item : (List<LineItem>) this.items) {
      if (item.primaryCode.equals("DI")) {
        d += item.amount * item.unitPrice;
      } else {
        for (Charge charge : (ArrayList<Charge>) this.extras) {
          // parseInt throws if values[1] is not numeric.
          if (Integer.parseInt(charge.values[1]) == 525) {
            d += charge.computeAmount();
          }
        }
      }
    }
    return d;
  }

  public final void clearItems() {
    for (LineItem item : (List<LineItem>) this.items) {
      item.adjustments.clear();
    }
  }

  /**
   * True if any item has charges or adjustments; failing that, true if there are any extras.
   */
  public final boolean hasItems() {
    for (LineItem item : (List<LineItem>) this.items) {
      if (!item.charges.isEmpty() || !item.adjustments.isEmpty()) {
        return true;
      }
    }

    return !this.extras.isEmpty();
  }

  /**
   * Unlike computeTotal, this adds each item's getTotal() and every extra exactly once.
   */
  public final Double total() {
    Double d = 0.0;
    for (LineItem item : (List<LineItem>) this.items) {
      d += item.getTotal();
    }

    for (Charge charge : (ArrayList<Charge>) this.extras) {
      d += charge.computeAmount();
    }

    return d;
  }

  public final void applyUpdates() {
    // Adjustments are copied out first, so the setters below run over a fixed list.
    ArrayList list = new ArrayList();
    for (LineItem item : (List<LineItem>) this.items) {
      list.addAll(item.adjustments);
    }

    for (ItemAdjustment de : (ArrayList<ItemAdjustment>) list) {
      // lineNumber is a 1-based item index, e.g. "1" selects items.get(0). "0" or a value
      // above the size throws.
      LineItem item1 = (LineItem)this.items.get(Integer.parseInt(de.lineNumber)-1);
      // Enabled entries apply extraInfo; disabled ones apply status.
      String value = de.enabled ? de.extraInfo : de.status;

      // Type codes not listed are ignored.
      switch (util.StoredEnum.ordinal(de.type)) {
        case 0:
          item1.setUnitCode(value);
          break;
        case 1:
          item1.setAmount(value);
          break;
        case 2:
          item1.setUnitPrice(value);
          break;
        case 7:
          item1.setPackSizeText(value);
          break;
        case 8:
          item1.packCountText = value;
          // value must be numeric here, or parseInt throws after packCountText is already set.
          item1.packCount = Integer.parseInt(value);
          break;
        case 10:
          Log.w("vmsInvoice","ApplyRxG89s.REMOVE.Qty:"+ value);
          item1.setAmount(value);
          break;
      }
    }

  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.kind);
    dest.writeString(this.name);
    dest.writeString(this.orderSuffix);
    dest.writeString(this.date);
    dest.writeString(this.orderNumber);
    dest.writeString(this.location);
    dest.writeString(this.time);
    dest.writeString(this.refA);
    dest.writeString(this.refB);
    dest.writeString(this.supplierLocation);
    dest.writeString(this.supplierDuns);
    dest.writeString(this.refC);
    dest.writeString(this.receiveLocation);
    dest.writeString(this.vendorCode);
    dest.writeString(this.checksum);
    dest.writeString(this.checksumText);

    // Each boolean takes one byte, and the constructor reads it back as true when it is nonzero.
    dest.writeByte( (byte) (this.debit ? 1 : 0));
    dest.writeByte( (byte) (this.selected ? 1 : 0));
    dest.writeByte( (byte) (this.modified ? 1 : 0));
    dest.writeByte( (byte) (this.adjustmentsApplied ? 1 : 0));
    dest.writeByte( (byte) (this.closed ? 1 : 0));
    dest.writeByte( (byte) (this.itemsChanged ? 1 : 0));
    dest.writeByte( (byte) (this.canAdjustQty ? 1 : 0));
    dest.writeByte( (byte) (this.canAdjustCost ? 1 : 0));
    dest.writeByte( (byte) (this.canAdjustUom ? 1 : 0));

    dest.writeInt(this.status);
    dest.writeInt(this.statusDetail);
    dest.writeInt(this.sequence);

    dest.writeTypedList(this.items);
    dest.writeTypedList(this.extras);
    this.pricing.writeToParcel(dest, flags);
  }
}
