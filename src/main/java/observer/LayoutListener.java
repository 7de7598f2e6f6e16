/*
 * Runs one piece of setup per kind when a view's layout pass completes. For kind 4 it waits until
 * the cable image has a width, then removes itself, records the sizes on the InsertCable and
 * starts its slide animation.
 */
package observer;

import android.view.ViewTreeObserver;

import com.peltalia.android.VersatileDEX.InsertCable;

/** Layout listener of the app's screens; kind 4: InsertCable's cable image. */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object owner;

    public LayoutListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 4: {
                InsertCable cable = (InsertCable) owner;
                // Once laid out, the cable's width and the frame it slides across are known.
                if (cable.cableImage.getWidth() > 0) {
                    // The listener is removed first so that later layout passes do not restart the
                    // animation.
                    cable.cableImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cable.cableWidth = cable.cableImage.getWidth();
                    cable.slideDistance = cable.rootLayout.getWidth() - cable.plugImage.getWidth();
                    cable.startSlideAnimation();
                }
                break;
            }
            default:
                break;
        }
    }
}
