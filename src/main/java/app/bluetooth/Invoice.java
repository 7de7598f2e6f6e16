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
  public final boolean locked;
  public boolean archived;
  public static final Creator<Invoice> CREATOR = new ObjectCreator(1);
  public String kind;
  public String name;
  public String prefix;
  public String date;
  public String reference;
  public String currency;
  public String terminal;
  public String comment;
  public String cashier;
  public String price;
  public String code;
  public String notes;
  public String tax;
  public String discount;
  public String surcharge;
  public String footer;
  public final FlagSet pricing;
  public List items;
  public final ArrayList extras;
  public int revision;
  public int version;
  public boolean debit;
  public boolean paid;
  public boolean printed;
  public boolean voided;
  public boolean closed;
  public boolean sent;
  public boolean synced;
  public int  sequence;
  public Invoice() {
     this.kind = "";
     this.name = "";
     this.prefix = "";
     this.date = "";
     this.reference = "";
     this.currency = "";
     this.terminal = "";
     this.comment = "";
     this.cashier = "";
     this.price = "";
     this.code = "";
     this.notes = "";
     this.tax = "";
     this.discount = "";
     this.surcharge = "";
     this.footer = "";
     this.pricing = new FlagSet();
     this.items = new ArrayList();
     this.extras = new ArrayList();
     this.revision = 0;
     this.version = 0;
     this.debit = false;
     this.paid = false;
     this.printed = false;
     this.voided = false;
     this.closed = false;
     this.sent = false;
     this.locked = false;
     this.synced = false;
     this.archived = false;
     this.sequence = 0;
  }

  public Invoice(Parcel p) {
     this.kind = "";
     this.name = "";
     this.prefix = "";
     this.date = "";
     this.reference = "";
     this.currency = "";
     this.terminal = "";
     this.comment = "";
     this.cashier = "";
     this.price = "";
     this.code = "";
     this.notes = "";
     this.tax = "";
     this.discount = "";
     this.surcharge = "";
     this.footer = "";
     // Reads must follow writeToParcel field for field. A shifted read misassigns every later
     // field.
     this.kind = p.readString();
     this.name = p.readString();
     this.prefix = p.readString();
     this.date = p.readString();
     this.reference = p.readString();
     this.currency = p.readString();
     this.terminal = p.readString();
     this.comment = p.readString();
     this.cashier = p.readString();
     this.price = p.readString();
     this.code = p.readString();
     this.notes = p.readString();
     this.tax = p.readString();
     this.discount = p.readString();
     this.surcharge = p.readString();
     this.footer = p.readString();

     this.debit = p.readByte() != 0;
     this.paid = p.readByte() != 0;
     this.printed = p.readByte() != 0;
     this.voided = p.readByte() != 0;
     this.closed = p.readByte() != 0;
     this.sent = p.readByte() != 0;
     this.locked = p.readByte() != 0;
     this.synced = p.readByte() != 0;
     this.archived = p.readByte() != 0;
     this.revision = p.readInt();
     this.version = p.readInt();
     this.sequence = p.readInt();
     this.items = p.createTypedArrayList(VmsItem.CREATOR);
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

  public final  String getCode() {
    return this.code;
  }

  public final String getPrice() {
    return this.price;
  }

  /**
   * A "DI" item adds amount × unitPrice. Every other item adds the sum of all extras whose second
   * value is 525, once per such item. For example, two non-DI items and one 525 charge of 3.00
   * give 6.00.
   */
  public final Double computeTotal() {
    Double d = 0.0;
    for (VmsItem item : (List<VmsItem>) this.items) {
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
    for (VmsItem item : (List<VmsItem>) this.items) {
      item.options.clear();
    }
  }

  /**
   * True if any item has ledger entries or options; failing that, true if there are any extras.
   */
  public final boolean hasItems() {
    for (VmsItem item : (List<VmsItem>) this.items) {
      if (!item.ledgerEntries.isEmpty() || !item.options.isEmpty()) {
        return true;
      }
    }

    return !this.extras.isEmpty();
  }

  /**
   * Unlike computeTotal, this adds each item's totalValue and every extra exactly once.
   */
  public final Double total() {
    Double d = 0.0;
    for (VmsItem item : (List<VmsItem>) this.items) {
      d += item.totalValue();
    }

    for (Charge charge : (ArrayList<Charge>) this.extras) {
      d += charge.computeAmount();
    }

    return d;
  }

  public final void applyUpdates() {
    // Options are copied out first, so the setters below run over a fixed list.
    ArrayList list = new ArrayList();
    for (VmsItem item : (List<VmsItem>) this.items) {
      list.addAll(item.options);
    }

    for (DeviceInfo de : (ArrayList<DeviceInfo>) list) {
      // formattedValue is a 1-based item index, e.g. "1" selects items.get(0). "0" or a value
      // above the size throws.
      VmsItem item1 = (VmsItem)this.items.get(Integer.parseInt(de.formattedValue)-1);
      // Enabled entries apply extraInfo; disabled ones apply status.
      String value = de.enabled ? de.extraInfo : de.status;

      // Type codes not listed are ignored.
      switch (androidx.fragment.app.U_2.e(de.type)) {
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
          item1.memo = value;
          // value must be numeric here, or parseInt throws after memo is already set.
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
    dest.writeString(this.prefix);
    dest.writeString(this.date);
    dest.writeString(this.reference);
    dest.writeString(this.currency);
    dest.writeString(this.terminal);
    dest.writeString(this.comment);
    dest.writeString(this.cashier);
    dest.writeString(this.price);
    dest.writeString(this.code);
    dest.writeString(this.notes);
    dest.writeString(this.tax);
    dest.writeString(this.discount);
    dest.writeString(this.surcharge);
    dest.writeString(this.footer);

    // Each boolean takes one byte, and the constructor reads it back as true when it is nonzero.
    dest.writeByte( (byte) (this.debit ? 1 : 0));
    dest.writeByte( (byte) (this.paid ? 1 : 0));
    dest.writeByte( (byte) (this.printed ? 1 : 0));
    dest.writeByte( (byte) (this.voided ? 1 : 0));
    dest.writeByte( (byte) (this.closed ? 1 : 0));
    dest.writeByte( (byte) (this.sent ? 1 : 0));
    dest.writeByte( (byte) (this.locked ? 1 : 0));
    dest.writeByte( (byte) (this.synced ? 1 : 0));
    dest.writeByte( (byte) (this.archived ? 1 : 0));

    dest.writeInt(this.revision);
    dest.writeInt(this.version);
    dest.writeInt(this.sequence);

    dest.writeTypedList(this.items);
    dest.writeTypedList(this.extras);
    dest.writeParcelable(this.pricing,flags);
  }
}
