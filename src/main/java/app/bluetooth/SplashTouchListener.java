/*
 * Passes every touch on the view to the Splash's gesture detector and returns true, so the view
 * consumes all touches.
 */
package app.bluetooth;

import android.view.MotionEvent;
import android.view.View;

import com.peltalia.android.VersatileDEX.Splash;

public final class SplashTouchListener implements View.OnTouchListener
{
  public final Splash splash;

  public SplashTouchListener(Splash splash)
  {
    this.splash = splash;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent)
  {
    splash.gestureDetector.onTouchEvent(motionEvent);
    return true;
  }
}
