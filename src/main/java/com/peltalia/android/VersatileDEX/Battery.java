/*
 * A horizontal row of four progress bars, inflated from the battery layout, that together show one
 * 0 to 100 percentage, with each bar covering one quarter.
 */
package com.peltalia.android.VersatileDEX;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class Battery extends LinearLayout
{ public Battery (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    // In the layout editor nothing is inflated, and the bar fields stay null.
    if (!isInEditMode())
    {
      setOrientation (HORIZONTAL);
      setGravity (Gravity.CENTER_VERTICAL);
      LayoutInflater li = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
      li.inflate (R.layout.battery, this, true);
      bat1 = findViewById (R.id.progressBat1);
      bat2 = findViewById (R.id.progressBat2);
      bat3 = findViewById (R.id.progressBat3);
      bat4 = findViewById (R.id.progressBat4);
      bat1.setProgress (0);
      bat2.setProgress (0);
      bat3.setProgress (0);
      bat4.setProgress (0);
    }
  } // public Battery (Context context, AttributeSet attrs)

  /**
   * Ignores values outside 0 to 100 and repeats of the current value. It fills the bars from left
   * to right with up to 25 each: 60 gives 25, 25, 10 and 0, and exactly 75 gives 25, 25, 25 and 0.
   */
  public void setPercent (int pctLevel)
  {
    if (pctLevel == percent || pctLevel < 0 || pctLevel > 100)
      return;
    percent = pctLevel;
    if (pctLevel > 25)
    {
      bat1.setProgress (25);
      if (percent > 50)
      {
        bat2.setProgress (25);
        if (percent > 75)
        {
          bat3.setProgress (25);
          bat4.setProgress (percent - 75);
        }
        else
        {
          bat3.setProgress (percent - 50);
          bat4.setProgress (0);
        }
      }
      else
      {
        bat2.setProgress (percent - 25);
        bat3.setProgress (0);
        bat4.setProgress (0);
      }
    }
    else
    {
      bat1.setProgress (pctLevel);
      bat2.setProgress (0);
      bat3.setProgress (0);
      bat4.setProgress (0);
    }
  } // setPercent

  public ProgressBar bat1, bat2, bat3, bat4;
  /**
   * Starts at 0, so a first call with 0 returns early; the constructor has already set every bar
   * to 0.
   */
  public int percent = 0;
}
