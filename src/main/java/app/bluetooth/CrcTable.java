/*
 * Groups static helpers: a CRC-16 lookup table built once when the class loads, a day counter, and
 * builders for the parts of a licence request and the activation query string. The class cannot be
 * instantiated.
 */
package app.bluetooth;

import android.content.Context;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.R;

import java.net.URLEncoder;

/**
 * The DEX CRC-16 table (polynomial 0xA001, reflected, start value 0), the app's day number, and
 * the build-config class that APP hands ACRA.
 */
public final class CrcTable {

    public static final int[] table = new int[256];

    static {
        // Each entry is the CRC of one byte value after eight shift-and-xor steps, so a
        // table-driven CRC handles a byte with one lookup; table[0] stays 0 because shifting zero
        // never sets the low bit.
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
            table[i] = crc;
        }
    }

    private CrcTable() {
    }

    /** Today as days since 1970-01-01 (UTC), the unit of the licence dates. */
    public static int currentDay() {
        // Integer division drops the fraction, so a time 1.5 days after the epoch gives day 1.
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /**
     * The account the device was activated with (the first field of the activation entry, saved by
     * Activation and by the silent activation), or null when none is stored. The stored licence
     * itself is the server's "0,key" reply and holds no account.
     */
    public static String accountPart(Context context, String deviceId, String extra) {
        String account = APP.prefs.getString(context.getString(R.string.vls_stage), "");
        return account.length() > 0 ? account : null;
    }

    /** The device part of a licence request. */
    public static String devicePart(String deviceId, String extra) {
        return deviceId;
    }

    /** The activation query: reg=1,account,device,key,checksum,stage[,prior serial], URL-encoded. */
    public static String buildActivationRequest(String deviceId, String account, String key, String checksum,
                                                boolean stageOnly, String priorSerial) {
        // Example: account A, device D, key K, checksum C, stageOnly true and no prior serial give
        // "1,A,D,K,C,Y", returned as "reg=1%2CA%2CD%2CK%2CC%2CY" because URLEncoder encodes
        // commas.
        String reg = "1," + account + "," + deviceId + "," + key + "," + checksum + "," + (stageOnly ? "Y" : "N");
        if (priorSerial != null && priorSerial.length() > 0) {
            reg = reg + "," + priorSerial;
        }
        try {
            return "reg=" + URLEncoder.encode(reg, "UTF-8");
        } catch (Exception e) {
            // Callers get null when encoding throws, so they must check the result.
            return null;
        }
    }
}
