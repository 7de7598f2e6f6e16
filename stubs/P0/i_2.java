// Stand-in for the camera barcode view library (not served by any registry): the view finder drawn
// over the preview (dimmed mask, square border, laser line).
package P0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class i_2 extends View {
    private final Paint border = new Paint();
    private final Paint laser = new Paint();
    private final Paint mask = new Paint();
    private boolean laserEnabled;
    private int lineLength;
    private boolean square;
    private int offset;

    public i_2(Context context) {
        super(context);
        border.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int c) { border.setColor(c); }
    public void setLaserColor(int c) { laser.setColor(c); }
    public void setLaserEnabled(boolean b) { laserEnabled = b; }
    public void setBorderStrokeWidth(int w) { border.setStrokeWidth(w); }
    public void setBorderLineLength(int l) { lineLength = l; }
    public void setMaskColor(int c) { mask.setColor(c); }
    public void setBorderCornerRounded(boolean b) { }
    public void setBorderCornerRadius(int r) { }
    public void setSquareViewFinder(boolean b) { square = b; }
    public void setViewFinderOffset(int o) { offset = o; }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int size = Math.min(w, h) * 5 / 8;
        int fw = square ? size : w * 3 / 4;
        Rect f = new Rect((w - fw) / 2 + offset, (h - size) / 2 + offset, (w + fw) / 2 - offset, (h + size) / 2 - offset);
        canvas.drawRect(0, 0, w, f.top, mask);
        canvas.drawRect(0, f.bottom, w, h, mask);
        canvas.drawRect(0, f.top, f.left, f.bottom, mask);
        canvas.drawRect(f.right, f.top, w, f.bottom, mask);
        canvas.drawRect(f, border);
        if (laserEnabled) canvas.drawLine(f.left, f.centerY(), f.right, f.centerY(), laser);
    }
}
