/*
 * Input filter for a text field that keeps its contents to a short run of digits only.
 */
package app.bluetooth;

import android.text.InputFilter;
import android.text.Spanned;

public final class NumericInputFilter implements InputFilter {
    // Accepts only edits that leave at most four digits.
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder builder = new StringBuilder(dest);
        builder.replace(dstart, dend, source.subSequence(start, end).toString());
        // Returning null accepts the edit. A rejected insertion returns "", so "1234" plus a typed
        // "5" stays "1234". A rejected deletion, where the source is empty, returns the removed
        // text so it is put back.
        return !builder.toString().matches("([0-9]{0,4})?") ? source.length() == 0 ? dest.subSequence(dstart, dend) : "" : null;
    }
}
