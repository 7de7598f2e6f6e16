/*
 * Runs one of two jobs, picked by the constructor. Kind 0 prints a Stop's invoices as fixed-width
 * text to APP.printerLink and reports codes through an MDexUiCallback. Kind 1 reads an NDEF tag
 * and joins its text records and Bluetooth OOB media records into KEY$value entries split by
 * semicolons. onSuccess parses that string to save or pair the device through a BluetoothService.
 * Every overridden LoadCallback hook branches on kind and casts callback, so callback must be
 * assigned before the task runs.
 */
package app.bluetooth;

import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import app.ui.ActivityEventHandler;
import com.peltalia.android.VersatileDEX.APP;
import util.AppLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class NdefPrintTask extends LoadCallback {
    public final int kind;
    /**
     * Holds the Stop for kind 0 and, for kind 1, the MIME type bytes that media records must
     * match.
     */
    public final Object payload;
    /**
     * Must be an MDexUiCallback for kind 0 and an ActivityEventHandler whose target is a
     * BluetoothService for kind 1; any other type throws ClassCastException in the casts.
     */
    public Object callback;
    
    @Override
    public final Object doInBackground(Object result)
    {
        switch(kind) {
            case 0: {
                Integer result2 = (Integer)result;
                Stop stop = (Stop) payload;
                // 101 reports success; on success it is posted from here in the background and is
                // also the value returned.
                int ret = 101;
                try {
                    // Configuration lines go out before any report text; an exception from any
                    // write turns the result into 102.
                    APP.printerLink.write("! U1 setvar \"device.languages\" \"line_print\"\n".getBytes());
                    APP.printerLink.write("! U1 LMARGIN 35\n".getBytes());
                    APP.printerLink.write("! U1 JOURNAL\n".getBytes());
                    APP.printerLink.write("! U1 SETLP 7 0 24\n".getBytes());
                    APP.printerLink.write(("----------------------------------------------------------------" + "\r\n").getBytes());
                    // Today's date, printed as the DATE of every invoice.
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
                    // Each %-N.Ns pads or cuts a value to exactly N characters, so a 22-character
                    // name such as Corner Market Downtown prints as Corner Market Down.
                    String stopInfo = String.format(
                            Locale.US,
                            "STORE:   %-18.18s  NUMBER:%-12.12s\r\n",
                            stop.contact.name,
                            stop.contact.number
                    );
                    APP.printerLink.write(stopInfo.getBytes());
                    RouteHeader supi = APP.settingsManager.header;
                    stopInfo = String.format(
                            Locale.US,
                            "SUPPLIER:%-18.18s  DUNS:%-9.9s  LOCATION:%-10.10s\r\n",
                            supi.name,
                            supi.duns,
                            supi.location
                    );
                    APP.printerLink.write(stopInfo.getBytes());
                    APP.printerLink.write("\r\n".getBytes());
                    for (Invoice in: stop.invoices) {
                        // Stops with dexVersion 5010 print each item's gtin in the UPC column; all
                        // others print upc.
                        boolean useGtin = (stop.dexVersion == 5010);
                        stopInfo = "";
                        stopInfo += "----------------------------------------------------------------" + "\r\n";
                        APP.printerLink.write(stopInfo.getBytes());
                        stopInfo = String.format(
                                Locale.US,
                                "INVOICE:%-22.22s  TYPE:%-6.6s  DATE:%-10.10s\r\n",
                                in.name,
                                (in.kind.equals("D") ? "DEBIT" : "CREDIT"),
                                date
                        );
                        APP.printerLink.write(stopInfo.getBytes());
                        stopInfo = "";
                        stopInfo += "----------------------------------------------------------------"  + "\r\n";
                        APP.printerLink.write(stopInfo.getBytes());
                        stopInfo = String.format(
                                Locale.US,
                                "%-7.7s  %-14.14s  %-3.3s  %-20.20s\r\n",
                                "QTY",
                                "UPC",
                                "UOM",
                                "DESC"
                        );
                        APP.printerLink.write(stopInfo.getBytes());
                        for (LineItem it: in.items) {
                            String upc = useGtin ? it.gtin : it.upc;
                            stopInfo = String.format(
                                Locale.US,
                                "%-7.7s  %-14.14s  %-3.3s  %-20.20s\r\n",
                                it.getQuantityText(),
                                upc,
                                it.unitCode,
                                it.shortDescription
                            );
                            APP.printerLink.write(stopInfo.getBytes());
                        }
                    }
                    ((MDexUiCallback)callback).postResult(ret, null);
                }
                catch (Exception e) {
                    ret = 102;
                    String msg = e.getMessage();
                    Log.e("vmsDEXPrint", "exception:" + msg);
                    e.printStackTrace();
                }
                return ret;
            }
            case 1: {
                // Ndef.get returns null for tags without NDEF support, and the task then returns
                // null.
                Ndef ndef = Ndef.get((Tag)result);
                if (ndef == null) {
                    Log.e("vmsNdefReader", "NdefReader.doInBackground.NDEF_NOT_SUPPORTED");
                    return null;
                }
                StringBuilder ret2 = new StringBuilder();
                for (NdefRecord rec: ndef.getCachedNdefMessage().getRecords()) {
                    short rectype = rec.getTnf();
                    if (rec.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT)) {
                        Log.i("vmsNdefReader", "NdefReader.TNF_WELL_KNOWN");
                        try {
                            Log.d("vmsNdefReader", "readNdeText");
                            byte[] payload = rec.getPayload();
                            // Bit 7 of the status byte selects UTF-16, the low six bits give the
                            // language code length, and the text follows it: payload 02 'e' 'n'
                            // 'H' 'i' is read as UTF-8, skips 3 bytes and yields Hi.
                            byte status = payload[0];
                            String charsetName = (status & 0x80) != 0 ? "UTF-16" : "UTF-8";
                            int langLength = status & 0x3F;
                            String textRecord = new String(payload, langLength + 1, payload.length - langLength - 1, charsetName);
                            ret2.append(textRecord);
                        } catch (UnsupportedEncodingException e) {
                            String msg = e.getMessage();
                            Log.e("vmsNdefReader", "NdefReader.Unsupported Encoding:" + msg);
                        }

                    } else if (rec.getTnf() == NdefRecord.TNF_MIME_MEDIA && Arrays.equals(rec.getType(), (byte[])payload)) {
                        Log.i("vmsNdefReader", "NdefReader.TNF_MIME_MEDIA");
                        byte[] mediaType = rec.getType();
                        try {
                            Log.i("vmsNdefReader", "NdefReader.TNF_MIME_MEDIA.type:" + new String(
                                mediaType, "UTF-8"));
                            String record = readBtOobRecord(rec);
                            ret2.append(record);
                        }
                        catch (Exception e2) {
                            AppLog.logException(e2, new StringBuilder("NdefReader.exception:"), "vmsNdefReader");
                        }
                    } else {
                        AppLog.logValue("NdefReader.unmatched.tnf:", rectype, "vmsNdefReader");
                    }
                }
                // Records are appended with no separator, so onSuccess can split them apart only
                // where the record text itself holds semicolons.
                return ret2.toString();
            }
        }
        return null;
    }

    @Override
    public final void onError(Exception e)
    {
        switch(kind) {
            case 0: {
                AppLog.logException(e, new StringBuilder("onBackgroundError:"), "vmsDEXPrint");
                ((MDexUiCallback) callback).postResult(102, e.getMessage());
                break;
            }
        }
    }

    @Override
    public final void onSuccess(Object result)
    {
        switch(kind) {
            case 0: {
                Integer ret = (Integer)result;
                ((MDexUiCallback) callback).postResult(ret, "");
                break;
            }
            case 1: {
                String read_text = (String)result;
                String[] values = read_text.split(";");
                String mac_address = "";
                String device_name = "";
                String device_pin = "";
                for (String it: values) {
                    if (it.startsWith("BDA") && it.length() >= 16) {
                        // BDA$ followed by 12 hex digits, turned into colon form
                        String it2 = it.substring(4);
                        // Hex pairs are taken in reverse order, so 665544332211 becomes
                        // 11:22:33:44:55:66.
                        mac_address = it2.substring(10);
                        mac_address += ":";
                        mac_address += it2.substring(8, 10);
                        mac_address += ":";
                        mac_address += it2.substring(6, 8);
                        mac_address += ":";
                        mac_address += it2.substring(4, 6);
                        mac_address += ":";
                        mac_address += it2.substring(2, 4);
                        mac_address += ":";
                        mac_address += it2.substring(0, 2);
                    }
                    else if (it.startsWith("DEV")) {
                        device_name = it.substring(4);
                    }
                    else if (it.startsWith("PIN")) {
                        // A name starting with DEX limits the PIN to characters 4 to 9; the check
                        // only sees a DEV entry that came earlier in the string.
                        String dev_name = device_name.startsWith("DEX") ? it.substring(4, 10) : it.substring(4);
                        device_pin = dev_name;
                    }
                }
                int retval = -1;
                // Twelve hex digits give 17 characters; a 13-digit BDA value yields 18 and is
                // rejected, and so is a string with no BDA entry.
                if (mac_address.length() == 17) {
                    retval = 0;
                }

                final BluetoothService service = (BluetoothService) ((ActivityEventHandler)callback).target;
                if (retval == 0) {
                    // Transport type 4 saves the device and reports event 12 to the state listener
                    // instead of pairing; other types pair by address.
                    if (service.transportType == 4) {
                        service.saveDevice(device_name, mac_address, device_pin);
                        Log.d("vmsBthService", "handleOnNdefEvent.BTLE.BONDED");
                        service.stateListener.onEvent(12, 0, null);
                    }
                    else {
                        service.pairWithAddress(device_name, mac_address);
                    }
                }
                else {
                    Log.w("vmsBthService", "handleOnNdefEvent.default");
                }

                break;
            }
        }
    } // onSuccess()

    @Override
    public void onPreExecute() {
        // Kind 0 posts 100 before the background work starts.
        switch(kind) {
            case 0:
                ((MDexUiCallback) callback).postResult(100, null);
                break;
        }
    } // onPreExecute()

    /**
     * Builds the tag reader: kind 1, with the OOB MIME type bytes that the media-record check
     * compares against.
     */
    public NdefPrintTask()
    {
        kind = 1;
        Charset charset1 = Charset.forName("UTF-8");
        payload = "application/vnd.bluetooth.ep.oob".getBytes(charset1);
    }

    /**
     * Builds the print job for one stop.
     */
    public NdefPrintTask(Stop stop)
    {
        kind = 0;
        payload = stop;
    }

    private void ignoreError(Exception ex) {
    }

    /**
     * Turns an OOB media payload into BDA$ plus twelve hex digits, then ;DEV$ plus the device
     * name, which may be empty. Two leading bytes are skipped, six address bytes follow, and the
     * rest is read as length, tag and value fields.
     */
    public static String readBtOobRecord(NdefRecord rec)
    {
        Log.d("vmsNdefReader", "readNdeMedia:" + rec);
        ByteBuffer buff = ByteBuffer.wrap(rec.getPayload());
        byte[] bda = new byte[6];
        String name;
        int i = 0;
        byte pair = 0;
        buff.get();
        buff.get();
        buff.get(bda);
        // Reverses the six address bytes in place.
        while (i < 3) {
            pair = bda[i];
            bda[i] = bda[5 - i];
            bda[5 - i] = pair;
            i++;
        }

        Log.d("vmsNdefReader","readNdeMedia.rvs-order-colon");
        // Printing from bda[5] down to bda[0] undoes the swap, so payload bytes 11 22 33 44 55 66
        // give BDA$112233445566, which onSuccess turns into 66:55:44:33:22:11.
        i = 5;
        String ret = "BDA$";
        ret += String.format("%02X", bda[i]);
        while (i-- > 0) {
            ret += String.format("%02X", bda[i]);
        }

        Log.i("vmsNdefReader", "readNdeMedia.MIME_BT_OOB.bda:" + ret);
        ret += ";DEV$";
        Log.d("vmsNdefReader", "readNdeMedia.get-name");
        name = "";
        try {
            // Each field length counts its tag byte, so the value is optlen - 1 bytes, and a skip
            // moves by that much.
            while (buff.remaining() > 0) {
                byte optlen = buff.get();
                switch (buff.get()) {
                    // BLUETOOTH_EIR_COMPLETE_DEVICE_NAME_TAG:
                    case 0x09:
                        // A complete name is taken only while no name is set, and then falls
                        // through to the shortened-name code; a shortened name always replaces
                        // name.
                        if (name.length() > 0) {
                            buff.position(buff.position() + optlen - 1);
                            break;
                        }
                    // BLUETOOTH_EIR_SHORTENED_DEVICE_NAME_TAG:
                    case 0x08:
                        byte[] nb = new byte[optlen - 1];
                        buff.get(nb);
                        name = new String(nb, Charset.forName("UTF-8"));
                        break;
                    // Any other field's value is skipped, so the next length byte is read next.
                    default:
                        buff.position(buff.position() + optlen - 1);
                }
            }
        }
        catch (Exception e) {
            AppLog.logException(e, new StringBuilder("readNdeMedia.exception:"), "vmsNdefReader");
        }

        // DEV$ is already appended, so an empty name leaves that entry with no value.
        if (name.length() > 0)
            ret += name;

        Log.i("vmsNdefReader", "readNdeMedia.MIME_BT_OOB.ret:" + ret);
        return ret;
    }

}
