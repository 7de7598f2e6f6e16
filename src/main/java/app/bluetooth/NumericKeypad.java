/*
 * A keypad view that builds an entry string from digit, clear and back buttons and mirrors it into
 * an EditText. onClick edits value and then rewrites the field, so after any click the field shows
 * value. input and value must be assigned before use, because the constructor sets neither.
 */
package app.bluetooth;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.peltalia.android.VersatileDEX.R;

/** Custom keypad for PIN/ENTRY. **/
public final class NumericKeypad extends FrameLayout {

    /**
     * Assigned from outside. onClick, setHint and setValue all write to it, so it must be non-null
     * first.
     */
    public EditText input;

    /* Maximum number of characters you want your pin view to contain. */
    public int maxLength;

    /**
     * Current string the user has entered so far (but yet to submit).
     */
    public String value;


    public String getValue() {
        return this.value;
    }

    public NumericKeypad(Context context)
    {super(context); }

    /* Click handler for every button on the numeric keypad. */
    public void onClick(View view) {
        // value must be non-null here. A digit is appended only while the length is below
        // maxLength: with maxLength 4 and value "123", pressing 5 gives "1235", and the next digit
        // is ignored.
        int viewId=view.getId();
        if(viewId==R.id.bt0) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"0"; }
        }
        else if(viewId==R.id.bt1) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"1"; }
        }
        else if(viewId==R.id.bt2) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"2"; }
        }
        else if(viewId==R.id.bt3) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"3"; }
        }
        else if(viewId==R.id.bt4) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"4"; }
        }
        else if(viewId==R.id.bt5) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"5"; }
        }
        else if(viewId==R.id.bt6) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"6"; }
        }
        else if(viewId==R.id.bt7) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"7"; }
        }
        else if(viewId==R.id.bt8) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"8"; }
        }
        else if(viewId==R.id.bt9) {
            if(this.value.length()<this.maxLength)
            { this.value=this.value+"9"; }
        }
        else if(viewId==R.id.bt_clear)
        { this.value=""; }
        else if(viewId==R.id.bt_back) {
            // Back on an empty value does nothing, while clear always empties the value.
            if(this.value.length()>0)
            { this.value=this.value.substring(0,this.value.length()-1); }
        }
        // This runs for every view id, including ones not matched above, so the field is rewritten
        // even when nothing changed.
        this.input.setText(this.value);
    }

    public void setHint(String hint) { this.input.setHint(hint); }

    /**
     * Until this is called maxLength is 0, so every digit press is ignored. The current value is
     * not trimmed to the new limit.
     */
    public void setMaxLength(int maxLength) { this.maxLength=maxLength; }

    /**
     * This skips the maxLength check, so a longer string can be set. Digit presses are then
     * refused until back trims the value below the limit.
     */
    public void setValue(String value)
    { this.value=value; this.input.setText(value); }

}
