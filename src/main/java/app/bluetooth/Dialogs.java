/*
 * Builds and shows Android dialogs from inflated layouts and reports button, choice and cancel
 * events to the hosting Context, which is cast to DialogResultListener and tagged with a request
 * code. showDialog, showSimpleDialog and the showCoded helpers all go through showButtonsDialog
 * into showBaseDialog, which does the real layout work. showEditDialog, showSelectDialog and
 * showNumpadDialog each build their own layout and listeners. logResult formats a line and hands
 * it to writeResultsFile; both are static synchronized, so concurrent appends are serialised on
 * the class. decrypt is standalone and uses no dialog state.
 */
package app.bluetooth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltalia.android.VersatileDEX.R;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Declared abstract and holds only static methods, so it cannot be instantiated directly and acts
 * as a namespace.
 */
public abstract class Dialogs {
    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE; a null view or a
            // missing service makes the call a no-op, and flag 0 hides the keyboard
            // unconditionally.
            InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static AlertDialog showDialog(Context context, String caption, String content, String btnPos, String btnNeg, int requestCode, boolean cancel) {
        int lineStyle = 1;
        // Passes id 0 (no icon), color -1 (no message background) and align 1 (keep the layout's
        // default gravity), with no list items, so buttons are shown.
        return showBaseDialog(context, caption, content, null, btnNeg, btnPos, requestCode, 0, -1, cancel, lineStyle);
    }

    public static void showEditDialog(Context context, String caption, String value) {
        // The cast runs before any check, so a Context that does not implement
        // DialogResultListener throws ClassCastException here; a null caption throws on length()
        // in the next line.
        DialogResultListener callback = (DialogResultListener) context;
        boolean isTitle = caption.length() > 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_NoActionBar));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        if (inflater == null) {
            Log.e("", "decimal.inflater.null!");
            return;
        }
        View view = inflater.inflate(R.layout.dialog_edit_decimal, null);
        // An empty caption collapses the title view to zero size instead of removing it.
        if (isTitle) {
            ((TextView) view.findViewById(R.id.tvTitle)).setText(caption);
        } else {
            ((TextView) view.findViewById(R.id.tvTitle)).setMaxHeight(0);
            ((TextView) view.findViewById(R.id.tvTitle)).setMaxWidth(0);
        }
        InputFilter[] filter = new InputFilter[]{new DecimalInputFilter()};
        EditText evInput = (EditText) view.findViewById(R.id.evInput);
        evInput.setFilters(filter);
        evInput.setText(value);
        // Puts the cursor after the pre-filled value so typing appends.
        evInput.setSelection(evInput.getText().length());
        evInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
        // If the input service is missing, the method returns without ever showing the dialog.
        if (imm == null) {
            Log.e("", "decimal.imm.null!");
            return;
        }
        // Flag 2 is InputMethodManager.SHOW_FORCED; it is requested before the dialog is shown.
        imm.showSoftInput(view, 2);
        builder.setView(view);
        // SAVE gets the EditText so it can read the entered value, while the CANCEL button and the
        // cancel listener both receive code 0.
        InputClickListener inputClickListener = new InputClickListener(context, view, callback, evInput);
        builder.setPositiveButton("SAVE", inputClickListener);
        EditCancelClickListener editClickListener = new EditCancelClickListener(context, view, callback, 0);
        builder.setNegativeButton("CANCEL", editClickListener);
        EditCancelListener dialogCancelListener = new EditCancelListener(context, view, callback, 0);
        builder.setOnCancelListener(dialogCancelListener);
        Dialog dialog = builder.create();
        // Tapping outside cancels the dialog and so routes to EditCancelListener rather than to a
        // button listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static synchronized void logResult(Context context, CharSequence text, String details, boolean positive, boolean marked, boolean appDir) {
        String time = new SimpleDateFormat("", Locale.US).format(new Date()) + " ";
        // The line starts with the formatted time, a space and a marker chosen by positive, then
        // the text, a space, the details and a newline.
        String prefix = time + (positive ? "895:" : "894:");
        writeResultsFile(context, prefix + (marked ? "" : "") + text + " " + details + "\n", appDir);
    }

    // Appends to dex_results.txt in the app's external files root, or in its Downloads folder.
    public static synchronized void writeResultsFile(Context context, String text, boolean appDir) {
        // appDir picks the app's external files root; otherwise its Downloads subfolder is used.
        File file = appDir ? new File(context.getExternalFilesDir(null), "dex_results.txt")
                : new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "dex_results.txt");
        // Opened in append mode; any failure, including an unavailable storage directory, is only
        // logged, and the caller is not told.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (Exception e) {
            Log.e("vmsLogger", "send_results.Exception: " + e.getMessage());
        }
    }

    /**
     * content is a comma-separated list, e.g. "Low,High" gives two rows; choice is the preselected
     * row index.
     */
    public static void showSelectDialog(Context context, String caption, String content, int choice, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_NoActionBar));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        if (inflater == null) {
            Log.e("", "select.inflater.null!");
            return;
        }
        // The inflated view becomes the custom title, and the choices are rendered by the builder
        // beneath it.
        View view = inflater.inflate(R.layout.dialog_list_content, null);
        if (caption == null || caption.length() <= 0) {
            ((TextView) view.findViewById(R.id.tvTitle)).setMaxHeight(0);
            ((TextView) view.findViewById(R.id.tvTitle)).setMaxWidth(0);
        } else {
            ((TextView) view.findViewById(R.id.tvTitle)).setText(caption);
        }
        builder.setCustomTitle(view);
        DialogResultListener callback = (DialogResultListener) context;
        // String.split drops trailing empty parts, so "a,b," yields two items, while an empty
        // content yields one empty item.
        String[] items = content.split(",");
        // The trailing argument is 0 here, 1 in the numpad dialog and 2 in showBaseDialog, so one
        // listener class serves several dialogs.
        ChoiceClickListener dialogListener = new ChoiceClickListener(requestCode, callback, 0);
        builder.setSingleChoiceItems(items, choice, dialogListener);
        CancelOptionListener dialogCancelListener = new CancelOptionListener(requestCode, callback, 0);
        builder.setOnCancelListener(dialogCancelListener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static AlertDialog showNumpadDialog(Context context, String caption, int maxLength, int requestCode) {
        // caption must be non-null; an empty caption hides the whole title row.
        boolean isTitle = caption.length() > 0;
        AlertDialog.Builder dialogNumpad = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_NoActionBar));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        if (inflater == null) {
            Log.e("", "numpad.inflater.null!");
            return null;
        }
        View viewSuper = inflater.inflate(R.layout.dialog_numkey, null);
        if (isTitle) {
            ((TextView) viewSuper.findViewById(R.id.tvTitle)).setText(caption);
        } else {
            viewSuper.findViewById(R.id.llTitle).setVisibility(View.GONE);
        }
        NumericKeypad NumericKeypad = new NumericKeypad(context);
        NumericKeypad.value = "";
        NumericKeypad.maxLength = 0;
        // The keypad layout is inflated into the keypad view itself, so evInput and the buttons
        // can only be looked up after this line.
        LayoutInflater.from(context).inflate(R.layout.dialog_numpad, NumericKeypad);
        NumericKeypad.input = (EditText) NumericKeypad.findViewById(R.id.evInput);
        ((Button) NumericKeypad.findViewById(R.id.bt1)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt2)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt3)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt4)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt5)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt6)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt7)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt8)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt9)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt_clear)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt0)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt1)).setOnClickListener(NumericKeypad::onClick);
        ((Button) NumericKeypad.findViewById(R.id.bt_back)).setOnClickListener(NumericKeypad::onClick);
        // -2 is WRAP_CONTENT and rule 13 is RelativeLayout.CENTER_IN_PARENT, so the keypad sits
        // centred in fakeRootLayout.
        RelativeLayout.LayoutParams LayoutParam = new RelativeLayout.LayoutParams(-2, -2);
        LayoutParam.addRule(13);
        NumericKeypad.setLayoutParams(LayoutParam);
        // Sets the limit and clears the value through the setters after the direct field writes
        // above, once input exists.
        NumericKeypad.setMaxLength(maxLength);
        NumericKeypad.setValue("");
        ((RelativeLayout) viewSuper.findViewById(R.id.fakeRootLayout)).addView(NumericKeypad);
        DialogResultListener callback = (DialogResultListener) context;
        dialogNumpad.setView(viewSuper);
        // ENTER's listener receives the keypad itself rather than a string array, unlike the list
        // case in showBaseDialog.
        ListItemClickListener numpadClickListener = new ListItemClickListener(requestCode, NumericKeypad, callback);
        dialogNumpad.setPositiveButton("ENTER", numpadClickListener);
        ChoiceClickListener dialogNumpadListener = new ChoiceClickListener(requestCode, callback, 1);
        dialogNumpad.setNegativeButton("CANCEL", dialogNumpadListener);
        dialogNumpad.setOnCancelListener(new CancelOptionListener(requestCode, callback, 1));
        // Dialog.setCanceledOnTouchOutside(true) below sets cancelable back to true, so Back and
        // outside taps still cancel and reach CancelOptionListener.
        dialogNumpad.setCancelable(false);
        AlertDialog m = dialogNumpad.create();
        m.setCanceledOnTouchOutside(true);
        m.show();
        // The shown dialog is returned so the caller can dismiss it; null means the inflater was
        // unavailable.
        return m;
    }

    // Hex-decodes the input, reverses the bytes, swaps each byte's nibbles, then RC4-decrypts with the key.
    public static String decrypt(String key, String byteArrayStr) {
        // Empty input yields an empty string before any key handling.
        if (byteArrayStr.length() <= 0) {
            return "";
        }
        if (byteArrayStr.contains(",")) {
            Log.e("", "decrypt.invalid char detected");
            return "";
        }
        byteArrayStr.getBytes();
        byte bt1 = (byte) 0;
        byte bt2 = (byte) 0;
        int nLenOfArray = byteArrayStr.length();
        // The input must have even length; with an odd length, charAt(nIndex2 + 1) throws
        // StringIndexOutOfBoundsException on the last pair.
        byte[] byteArrayRet = new byte[(nLenOfArray >> 1)];
        int nIndex1 = 0;
        int nIndex2;
        for (nIndex2 = 0; nIndex2 < nLenOfArray; nIndex2 += 2) {
            byte bt3 = (byte) byteArrayStr.charAt(nIndex2);
            // Characters below 'A' lose 48 and the rest lose 55, so '0'-'9' map to 0-9 and 'A'-'F'
            // to 10-15, and lowercase is not handled; e.g. "3F" gives 3<<4 + 15 = 0x3F.
            if (bt3 < (byte) 65) {
                bt1 = (byte) (bt3 - 48);
            } else {
                bt1 = (byte) (bt3 - 55);
            }
            bt1 = (byte) (bt1 << 4);
            bt3 = (byte) byteArrayStr.charAt(nIndex2 + 1);
            if (bt3 < (byte) 65) {
                bt2 = (byte) (bt3 - 48);
            } else {
                bt2 = (byte) (bt3 - 55);
            }
            byteArrayRet[nIndex1] = (byte) (((byte) (bt1 + bt2)) & 255);
            nIndex1++;
        }
        // Reverses byte order, e.g. [0x12, 0x34] becomes [0x34, 0x12].
        byte[] byteArrayRet1 = new byte[byteArrayRet.length];
        nIndex1 = byteArrayRet.length - 1;
        for (nIndex2 = 0; nIndex2 < byteArrayRet.length; nIndex2++) {
            byteArrayRet1[nIndex2] = byteArrayRet[nIndex1];
            nIndex1--;
        }
        for (nIndex2 = 0; nIndex2 < byteArrayRet1.length; nIndex2++) {
            bt1 = byteArrayRet1[nIndex2];
            // Swaps nibbles, e.g. 0x3F becomes 0xF3; masking after >> 4 stops the sign extension
            // of negative bytes from leaking into the high bits.
            byteArrayRet1[nIndex2] = (byte) ((byte) (((byte) ((bt1 & 15) << 4)) | ((byte) ((bt1 >> 4) & 15))));
        }
        // Key bytes use the platform default charset; an empty key throws
        // ArrayIndexOutOfBoundsException at pass[0] in the first scheduling step.
        byte[] pass = key.getBytes();
        int nPassLen = pass.length;
        byte[] tempData = new byte[byteArrayRet.length];
        byte bt = (byte) 0;
        int i = 0;
        int j = 0;
        int counter = 0;
        int[] SBox = new int[256];
        for (nIndex2 = 0; nIndex2 < 256; nIndex2++) {
            SBox[nIndex2] = nIndex2;
        }
        for (nIndex2 = 0; nIndex2 < 256; nIndex2++) {
            int temp = SBox[nIndex2];
            // pass[i] is a signed byte, so key bytes of 0x80 and above add a negative amount; the
            // & 255 keeps j within 0..255, and i wraps around the key.
            j = ((j + temp) + pass[i]) & 255;
            SBox[nIndex2] = SBox[j];
            SBox[j] = temp;
            i++;
            if (i >= nPassLen) {
                i = 0;
            }
        }
        i = 0;
        j = 0;
        // One keystream byte per data byte; the & 255 removes sign extension from bt before the
        // result is narrowed back to a byte.
        for (counter = 0; counter < byteArrayRet.length; counter++) {
            i = (i + 1) & 255;
            j = (j + SBox[i]) & 255;
            int temp = SBox[i];
            SBox[i] = SBox[j];
            SBox[j] = temp;
            bt = byteArrayRet1[counter];
            int t = (bt ^ SBox[(SBox[i] + SBox[j]) & 255]) & 255;
            tempData[counter] = (byte) t;
        }
        // Bytes are decoded with the platform default charset.
        return new String(tempData);
    }

    public static AlertDialog showSimpleDialog(Context context, String caption, String message) {
        // kind 0 shows no buttons, and requestCode 0 means no callback, so the dialog is
        // informational and cancelable.
        return showButtonsDialog(context, caption, message, 0, 0, 0, -1, 1, true);
    }

    public static AlertDialog showCodedDialog(Context context, String caption, String message, int kind, int requestCode) {
        return showButtonsDialog(context, caption, message, kind, requestCode, 0, -1, 1, true);
    }

    public static AlertDialog showCodedDialogWithIcon(Context context, String caption, String message, int kind, int requestCode, int id) {
        return showButtonsDialog(context, caption, message, kind, requestCode, id, -1, 1, true);
    }

    public static AlertDialog showButtonsDialog(Context context, String caption, String content, int kind, int requestCode, int id, int color, int align, boolean cancel) {
        // Kinds map to button sets: 0 none, 5 Cancel/Ok, 6 Yes only (the empty negative is
        // skipped), 7 Cancel/Retry; any other kind shows nothing and returns null.
        switch (kind) {
            case 0:
                return showBaseDialog(context, caption, content, null, null, "", requestCode, id, color, cancel, align);
            case 5:
                return showBaseDialog(context, caption, content, null, "Cancel", "Ok", requestCode, id, color, cancel, align);
            case 6:
                return showBaseDialog(context, caption, content, null, "", "Yes", requestCode, id, color, cancel, align);
            case 7:
                return showBaseDialog(context, caption, content, null, "Cancel", "Retry", requestCode, id, color, cancel, align);
            default:
                return null;
        }
    }

    public static AlertDialog showBaseDialog(Context context, String caption, String content, String items, String btnNeg, String btnPos, int requestCode, int id, int color, boolean cancel, int align) {
        int lineStyle = 1;
        // Despite its name, colorOn means an icon is present; it keeps the title row visible when
        // only an icon is set.
        boolean colorOn = id > 0;
        boolean isTitle = caption != null && !caption.isEmpty();
        boolean isList = items != null && !items.isEmpty();
        boolean isContent = content != null && !content.isEmpty();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        DialogResultListener callback = null;
        if (inflater == null) {
            Log.e("", "showBase.inflater.null!");
            return null;
        }
        View v = inflater.inflate(R.layout.dialog_list, null);
        if (v == null) {
            Log.e("", "showBase.v.null");
            return null;
        }
        if (id > 0) {
            ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(id);
        } else {
            ((ImageView) v.findViewById(R.id.ivIcon)).setMaxHeight(0);
            ((ImageView) v.findViewById(R.id.ivIcon)).setMaxWidth(0);
        }
        if (isTitle) {
            ((TextView) v.findViewById(R.id.tvTitle)).setText(caption);
        } else {
            ((TextView) v.findViewById(R.id.tvTitle)).setMaxHeight(0);
            ((TextView) v.findViewById(R.id.tvTitle)).setMaxWidth(0);
        }
        // The header row is removed only when there is neither icon nor title.
        if (!colorOn && !isTitle) {
            v.findViewById(R.id.llTitle).setVisibility(View.GONE);
        }
        if (isContent) {
            TextView tvMsg = (TextView) v.findViewById(R.id.tvMsg);
            // align 1 keeps the layout default; 0 applies 8388611 (Gravity.START) and anything
            // else 8388613 (Gravity.END).
            if (align != lineStyle) {
                tvMsg.setGravity(align == 0 ? 8388611 : 8388613);
            }
            // Content is parsed as HTML with flag 0 (FROM_HTML_MODE_LEGACY), and
            // LinkMovementMethod makes its links clickable.
            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
            tvMsg.setText(Html.fromHtml(content, 0));
            // -1 means no background, so opaque white, which is also -1 as an ARGB int, cannot be
            // requested.
            if (color > -1) {
                tvMsg.setBackgroundColor(color);
            }
        } else {
            ((TextView) v.findViewById(R.id.tvMsg)).setMaxHeight(0);
            ((TextView) v.findViewById(R.id.tvMsg)).setMaxWidth(0);
        }
        // A callback exists only for positive request codes; otherwise listeners get null and the
        // Context need not implement DialogResultListener.
        if (requestCode > 0) {
            callback = (DialogResultListener) context;
        }
        // In list mode the view becomes the title, rows come from splitting items on commas, and
        // the button texts are ignored.
        if (isList) {
            dialogBuilder.setCustomTitle(v);
            String[] splits = items.split(",");
            ListItemClickListener onClickListener = new ListItemClickListener(requestCode, callback, splits);
            dialogBuilder.setItems(splits, onClickListener);
        } else {
            dialogBuilder.setView(v);
        }
        // The cancel listener is always installed, even when callback is null.
        dialogBuilder.setOnCancelListener(new CancelOptionListener(requestCode, callback, 2));
        AlertDialog dialog = dialogBuilder.create();
        if (isList) {
            ListView lv = dialog.getListView();
            // -1118482 is 0xFFEEEEEE, an opaque light grey two pixels high between rows.
            lv.setDivider(new ColorDrawable(-1118482));
            lv.setDividerHeight(2);
        } else {
            // The negative text goes on the view with id btDialogPos with a cancel listener; a
            // null or empty text leaves that button unchanged.
            if (btnNeg != null) {
                if (!btnNeg.isEmpty()) {
                    Button btDialogPos = (Button) v.findViewById(R.id.btDialogPos);
                    btDialogPos.setText(btnNeg);
                    btDialogPos.setOnClickListener(new CancelButtonListener(requestCode, callback, dialog));
                    btDialogPos.setVisibility(View.VISIBLE);
                }
            }
            // The positive text goes on btDialogNeg with OkButtonListener, which also receives the
            // dialog.
            if (btnPos != null) {
                if (!btnPos.isEmpty()) {
                    Button btDialogNeg = (Button) v.findViewById(R.id.btDialogNeg);
                    btDialogNeg.setText(btnPos);
                    btDialogNeg.setOnClickListener(new OkButtonListener(requestCode, callback, dialog));
                    btDialogNeg.setVisibility(View.VISIBLE);
                }
            }
        }
        // lineStyle is reused as a flag: it drops to 0 only for non-list dialogs with cancel
        // false, so list dialogs always cancel on outside taps.
        if (!cancel) {
            if (!isList) {
                lineStyle = 0;
            }
        }
        dialog.setCanceledOnTouchOutside(lineStyle != 0);
        if (!isList) {
            // Non-list dialogs clear the window's default background, leaving only the inflated
            // view drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        if (isList) {
            // The platform title divider exists only after show(); if no matching view is found,
            // nothing is hidden.
            int divierId = context.getResources().getIdentifier("titleDivider", "", "android");
            View divider = dialog.findViewById(divierId);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }
        return dialog;
    }
}
