/*
 * Converts between stored values and ordinals: values(4) gives {1, 2, 3, 4}, and ordinal(3) gives
 * 2.
 */
package util;

/** An enum kept as an int: its ordinal + 1, so 0 can stand for none. */
public final class StoredEnum {

    private StoredEnum() {
    }

    /** The ordinal of an enum stored as ordinal + 1. */
    public static int ordinal(int value) {
        return value - 1;
    }

    /** The enum values 1..n, as stored. */
    public static int[] values(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
