package app.bluetooth;

import android.view.animation.Animation;

import com.peltalia.android.VersatileDEX.InsertCable;

public final class InsertCableAnimationListener implements Animation.AnimationListener {
    public final InsertCable insertCable;

    public InsertCableAnimationListener(InsertCable insertCable) {
        this.insertCable = insertCable;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        InsertCable cable = this.insertCable;
        // Restarts the animation after a 500 ms pause while both flags hold; clearing either ends
        // the loop. The pause is the animation's start offset, so the thread delivering the
        // callback is not blocked.
        if(cable.slideStarted && (cable.animating)) {
            animation.setStartOffset(500);

            animation.reset();
            animation.start();
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
