/*
 * Turns horizontal flings on the splash screen into page changes: a left swipe moves forward or
 * into activation, and a right swipe moves back.
 */
package app.bluetooth;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.peltalia.android.VersatileDEX.Splash;

public final class SplashGestureListener extends GestureDetector.SimpleOnGestureListener
{
  public final Splash splash;

  public SplashGestureListener(Splash splash)
  {
    this.splash = splash;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    try
    {
      // A fling counts when it travels more than 120 pixels horizontally at a speed above 200;
      // going from x 400 to 250 at velocity -300 is a left swipe.
      if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
      {
        // swipe left: next page, or start activation after the last one
        if (Splash.currentPage < splash.firstSlideIndex)
        {
          splash.gotoPage(Splash.currentPage + 1);
        }
        else
        {
          splash.startActivation();
        }
      }
      else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
      {
        // swipe right: previous page
        if (Splash.currentPage > 0)
        {
          splash.gotoPage(Splash.currentPage - 1);
        }
      }
    }
    catch (Exception e)
    {
    }

    // The fling is reported as handled even when no page moved or an exception was swallowed.
    return true;
  }
}
