/*
 * Undecorated progress dialog showing a title, a detail line and a footer. The footer is shown
 * only when both the title and the detail hold text. The two setters each set their own view's
 * text, then recompute hasContent from both views. Cancel handling is set up through setCancelCode
 * and setCancelListener.
 */
package app.bluetooth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressDialog extends Dialog {
    public CancelCallback cancelListener;
    /**
     * True only when both the title and the detail are non-empty. It drives the footer's
     * visibility.
     */
    public boolean hasContent = false;
    public final TextView titleView;
    public final TextView footerView;
    public final TextView detailView;
    /**
     * Positive values make the dialog cancelable, and zero or below do not.
     */
    public int cancelCode;

    public ProgressDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, so this call has to come first.
        getWindow().requestFeature(1);
        setContentView(2131492963);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ProgressBar bar = (ProgressBar) findViewById(2131296567);
        this.titleView = (TextView) findViewById(2131296681);
        this.footerView = (TextView) findViewById(2131296412);
        this.detailView = (TextView) findViewById(2131296532);
        this.cancelCode = 0;
    }

    public final void setCancelListener(CancelCallback listener) {
        this.cancelListener = listener;
        // The wrapper receives this dialog, so a cancel can be routed to cancelListener.
        setOnCancelListener(new ProgressCancelListener(this));
    }

    public final void setCancelCode(int code) {
        this.cancelCode = code;
        // The code and cancelability are set together. A caller that wants to keep the code but
        // block cancelling must call setCancelable(false) afterwards.
        setCancelable(code > 0);
    }

    public final void setDetailText(String text) {
        TextView detail = this.detailView;
        detail.setText(text);
        // An empty detail line hides the footer even when the title has text.
        this.hasContent = text.length() > 0 && this.titleView.getText().length() > 0;
        // 0 and 8 are View.VISIBLE and View.GONE, so an empty detail line takes up no space.
        detail.setVisibility(text.length() > 0 ? 0 : 8);
        int visibility = !this.hasContent ? 8 : 0;
        this.footerView.setVisibility(visibility);
    }

    public final void setTitleText(String text) {
        TextView title = this.titleView;
        title.setText(text);
        // Mirrors setDetailText, so the call order of the two setters does not change the final
        // footer state.
        this.hasContent = text.length() > 0 && this.detailView.getText().length() > 0;
        title.setVisibility(text.length() > 0 ? 0 : 8);
        int visibility = !this.hasContent ? 8 : 0;
        this.footerView.setVisibility(visibility);
    }
}
