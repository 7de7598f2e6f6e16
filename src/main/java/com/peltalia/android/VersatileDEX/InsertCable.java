/*
 * Shows a help screen whose cable image slides across the screen, and closes with result 96 on
 * back or up. onCreate reads the comms mode, wires the OK button and registers a layout listener
 * on the cable image. startSlideAnimation does nothing until cableWidth and screenWidth are both
 * positive, and it runs again after configuration changes. Pause and destroy cancel the slide, and
 * resume starts the kept animation again.
 */
package com.peltalia.android.VersatileDEX;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import observer.LayoutListener;

import app.bluetooth.MultiClickListener;
import app.bluetooth.InsertCableAnimationListener;

/**
 * INSERT CABLE class manages the display and dismiss of EDEX cable interface help picture and animations.
 */
public class InsertCable extends AppCompatActivity{

	public RelativeLayout rootLayout;
	public TranslateAnimation slideAnimation = null;
	public ImageView cableImage, plugImage;
	/**
	 * startSlideAnimation does nothing while cableWidth or screenWidth is 0.
	 */
	public int screenWidth = 0;
	public int cableWidth = 0;
	public int slideDistance = 0;
	public int resultCode = 0;
	/**
	 * Both flags are set when a slide starts (animating also on resume) and cleared by
	 * resetAnimation.
	 */
	public boolean animating = false;
	public boolean slideStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		if (!i.getBooleanExtra("ok_to_start", false))
    	{ 
    		Log.e("vmsInsertCable", "onCreate.abort");
    		finish();
    	}
		// Comms modes 3 and above also show the insert-cable instruction text.
		int commMode = i.getIntExtra("comms_mode", 0);
		
		setTheme(R.style.ThemeHoloLight);
		setContentView(R.layout.activity_insert_cable_alt);
		ActionBar ab = getSupportActionBar();
		if(ab!= null) 
		{
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			ab.setCustomView(R.layout.vms_actionbar_ctrl);
		    ab.setDisplayHomeAsUpEnabled(true);
			TextView tv = findViewById(R.id.txtTitle);
			tv.setText(APP.appName);
			ImageView img = findViewById(R.id.logoICO);
			img.setImageResource(R.drawable.v_glyph_32x32);
		}
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) Log.e("vmsInsertCable", "onCreate.winManager.null!");
        
        Button helpOKButton = findViewById(R.id.helpOKButton);
        MultiClickListener scl = new MultiClickListener(6, this);
        helpOKButton.setOnClickListener(scl);
		
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Divides the pixel width by density plus 0.5 and truncates: 1080 px at density 3.0 gives
		// 1080 / 3.5 = 308.
		screenWidth = (int)(metrics.widthPixels/(metrics.density+0.5));
		
		rootLayout = findViewById(R.id.cableFrame);
		cableImage = findViewById(R.id.cableICO);
		plugImage = findViewById(R.id.plugICO);
		
		LayoutListener l = new LayoutListener(4, this);
		cableImage.getViewTreeObserver().addOnGlobalLayoutListener(l);

		if(commMode >= 3) 
		{
			TextView instructionText = findViewById(R.id.txtInsertCable);
			instructionText.setVisibility(View.VISIBLE);	
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("vmsInsertCable", "onStart");
	}
	
	/** Restarts the slide animation after a configuration change. */
		@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			Log.d("vmsInsertCable", "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
			// Passes through the same width checks, so a change before the widths are known starts
			// nothing.
			startSlideAnimation();
		}
		
	/** Starts the cable slide animation once the cable and screen widths are known. */
	public void startSlideAnimation()
	{
		if(cableWidth > 0)
		{		
			if(screenWidth > 0)
			{
				// The slide covers slideDistance minus the image's current width: with
				// slideDistance 300 and a 120 px image, it moves 180 px over 1.5 s.
				int distance = slideDistance - cableImage.getWidth();
				animating = true;
				if(slideAnimation != null)
				{
					// Cancels and rewinds any previous slide before a new animation replaces it.
					slideAnimation.cancel(); 
					slideAnimation.reset();
				}
				slideAnimation = new TranslateAnimation(0, distance, 0, 0);
				slideAnimation.setDuration(1500);
				// Keeps the image at its end position after the slide finishes.
				slideAnimation.setFillAfter(true);
				slideAnimation.setAnimationListener(new InsertCableAnimationListener(this));
				cableImage.startAnimation(slideAnimation);
				slideAnimation.start();
				slideStarted = true;
			}
			else Log.e("vmsInsertCable", "initAnimation.sw=0");
		}
	}
	
	@Override
	public void onPause() { 
		// Stops the slide while paused; onResume starts it again.
		resetAnimation();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// resetAnimation keeps the animation object, so resume can restart the last slide.
		if(slideAnimation != null) {
			animating = true;
			slideAnimation.start();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d("vmsInsertCable", "onDestroy()");
		resetAnimation();
		super.onDestroy();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
        // Up and back both report 96 and stop the slide before finishing.
        resultCode = 96;
        resetAnimation();
        setResult(resultCode);
			finish();
        return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
        resultCode = 96;
        resetAnimation();
        setResult(resultCode);
		finish();
	}

	/**
	 * Cancels and rewinds the animation without discarding it, then clears both flags.
	 */
	public void resetAnimation()
	{
		if(slideAnimation != null) {
			slideAnimation.cancel(); 
			slideAnimation.reset();
		}
		animating = false; 
		slideStarted = false;
	}
}
