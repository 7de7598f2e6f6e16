/*
 * Builds a route holding one fully nested stop, sends it through an Android Parcel and reads it
 * back with the route's CREATOR. It then checks that nested values come out and that reading used
 * up exactly the bytes that were written. The stop holds an invoice with one line item, and that
 * item has one adjustment and one charge, so every nested writer and creator takes part in the
 * trip.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Invoices, stops, items and the route survive the Parcel trips the screens put them through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelParcelTest {

    private static <T> T roundTrip(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so reading has to start again from
        // zero.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // A creator that reads more or fewer values than its writer wrote stops away from the data
        // size, so this fails even when the checked fields match.
        assertEquals("all bytes read", parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    private static Stop sampleStop() {
        Stop stop = new Stop();
        stop.contact.setName("CORNER MARKET");
        stop.contact.setDuns("987654321");
        stop.contact.address.setCity("SPRINGFIELD");
        stop.options.setFlag(true, 24);
        Invoice invoice = new Invoice();
        invoice.setName("INV1");
        invoice.setKind("D");
        invoice.status = 2;
        invoice.pricing.setFlag(true, 23);
        LineItem item = new LineItem();
        item.setLineNumber(1);
        item.setAmount("3");
        item.setUnitPrice("1.25");
        ItemAdjustment adj = new ItemAdjustment();
        adj.setLineNumber(1);
        adj.setType(2);
        adj.setExtraInfo("2");
        adj.setStatus("3");
        item.adjustments.add(adj);
        Charge charge = new Charge();
        charge.setLabel("97");
        charge.setFixedAmount(-1.0);
        item.charges.add(charge);
        invoice.items.add(item);
        stop.invoices.add(invoice);
        return stop;
    }

    @Test
    public void routeSettingsRoundTrip() {
        Route route = new Route();
        route.header.setCommId("ACME000001");
        route.stops.add(sampleStop());
        Route copy = roundTrip(route, Route.CREATOR);
        assertEquals("ACME000001", copy.header.commId);
        // The name lies two list levels down, so it only matches if both the stop list and the
        // invoice list were restored in order.
        assertEquals("INV1", ((Stop) copy.stops.get(0)).invoices.get(0).name);
    }
}
