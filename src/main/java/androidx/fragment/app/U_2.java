package androidx.fragment.app;

/** Small helpers that the code calls in their compiled form. */
public final class U_2 {

    private U_2() {
    }

    /** The ordinal of an enum stored as ordinal + 1. */
    public static int e(int value) {
        return value - 1;
    }

    /** The enum values 1..n, as stored. */
    public static int[] h(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
