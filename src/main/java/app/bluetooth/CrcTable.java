package app.bluetooth;

/**
 * The DEX CRC-16 table (polynomial 0xA001, reflected, start value 0), the app's day number, and
 * the build-config class that APP hands ACRA.
 */
public final class CrcTable {

    public static final int[] table = new int[256];

    static {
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
        return (int) (System.currentTimeMillis() / 86400000L);
    }
}
