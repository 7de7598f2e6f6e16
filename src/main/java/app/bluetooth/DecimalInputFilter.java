/*
 * Edit-text filter that lets through only changes leaving at most four integer digits without a
 * leading zero, and at most four decimal places.
 */
package app.bluetooth;

import android.text.InputFilter;
import android.text.Spanned;

public final class DecimalInputFilter implements InputFilter {

	public DecimalInputFilter() {
        super();
    }

    @Override // android.text.InputFilter
	public final CharSequence filter(final CharSequence source,
			final int sourceStart, final int sourceEnd, final Spanned dest,
			final int destStart, final int destEnd) {
        final StringBuilder sb = new StringBuilder(dest);
        sb.replace(destStart, destEnd, source.subSequence(sourceStart, sourceEnd).toString());

        // For example, "1234.5678", ".5", "5." and empty text all pass, while "12345" and "0.5"
        // fail.
        boolean valid = sb.toString().matches("(([1-9])([0-9]{0,3})?)?(\\.[0-9]{0,4})?");
        if (valid) {
            return null; // accept
        }

        // For a deletion, returning the removed span puts it back. So deleting "1" from "10",
        // which would leave "0", is undone.
        if (source.length() == 0)
            return dest.subSequence(destStart, destEnd);

        return ""; // reject
	}
}
