/*
 * Checks that JustifyTextView's own drawing keeps all the text across wrapped lines. NATIVE
 * graphics mode measures text for real, so the fixed 200-pixel width forces the paragraph onto
 * several lines. A Canvas subclass then records every drawText string instead of painting it.
 */
package com.peltalia.android.VersatileDEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JustifyTextViewTest {

    @Test
    public void aParagraphLineKeepsEveryLetter() {
        JustifyTextView view = new JustifyTextView(RuntimeEnvironment.getApplication(), null);
        // The two leading spaces are part of the text and must be drawn too, because the drawn
        // pieces are compared with the full text.
        view.setText("  Hello world, this is a justified paragraph that wraps over more than one line.");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 200, view.getMeasuredHeight());
        StringBuilder drawn = new StringBuilder();
        // onDraw is called directly and the pieces are appended in draw order. The joined string
        // equals the text only if nothing is dropped, repeated or reordered.
        view.onDraw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        });
        assertTrue(view.getLayout().getLineCount() > 1);
        assertEquals(view.getText().toString(), drawn.toString());
    }
}
