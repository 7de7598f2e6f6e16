/*
 * Screen that shows the device model, the device id passed in the starting intent and the app
 * version, with the logo and without a title bar or OK button. Tapping the about area five times
 * opens a dialog with product and licensing text. Pressing back finishes the screen with result
 * code 96.
 */
package com.peltalia.android.VersatileDEX;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.Dialogs;
import app.bluetooth.MultiClickListener;

import util.AppLog;

public class About extends AppCompatActivity {
	/**
	 * Counts taps. The dialog opens only on exactly the fifth, so the sixth and later taps do
	 * nothing.
	 */
	public int		clickCount=0;
	public static final int unusedFlag=0;

	// -----------------------------------------------------------------------------------------------------------
	public void clickAbout(View view) {
		clickCount++;
		if(clickCount==5) {
			// HTML-style text built with AppLog.builder, with the about display label appended at
			// the end.
			String s = AppLog.builder("Thank you for installing Acme DEX for Android, the premier electronic DSD mobile invoice delivery system."+
					"<p>This application requires a valid DEX license from Acme Systems to operate.  " +
					"If you have not yet, or wish to acquire a client license, please visit: acme.example " +
					"(click <a href=https://www.acme.example/solutions/dex-ucs-for-android/>HERE</a> ), " +
					"or call 1-800-555-0100." +
					"</p>" +
					"Tell the operator you need to purchase a Acme DEX license." +
					"<br><br>" +
					"Acme is the leader in mobile DEX applications, providing the first DOS based application in 1995.  " +
					"In 2001, created the first PPC version, and in 2005 creating the first (and only)" +
					" embedded version.  Now supporting Windows, Android, and iOS." +
					"<br>(inspired by Jane Doe)" +
					"<br>" +
					"<br>",
					"screenMode:").append(getString(R.string.display_label_about)).toString();
			// Any open message dialog is closed first. The new one is stored in APP.messageDialog
			// so that killMessage can close it later.
			APP.killMessage();
			APP.messageDialog = Dialogs.showSimpleDialog(this, "About " + APP.appName, s);
		}
	}
	// -----------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		Log.d("vmsAbout", "onBackPressed");
		// Returns result 96 to the starting activity.
		setResult(96);
		Log.d("vmsAbout", "exitActivity");
		finish();

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("vmsAbout", "onCreate");

		// Read from the intent extra under the pref_ser1 key. It is null when the starter supplied
		// none, and the view then shows empty text.
		String deviceId=getIntent().getStringExtra(getString(R.string.pref_ser1));
		// setTheme is called before setContentView, so the layout is inflated with this theme.
		setTheme(R.style.vmsAppActivityTheme_About);
		setContentView(R.layout.activity_about);

		ImageView logoImage = findViewById(R.id.logo);
		Button okButton = findViewById(R.id.btn_ok);

		Log.d("vmsAbout","onCreate.2");
		
		logoImage.setImageResource(R.drawable.vd_logo);

		// =======================================================================================
		// ============================================================= TITLE
		View titleBar = findViewById(R.id.vmsMainBar);
		titleBar.setVisibility(View.GONE);
		// =======================================================================================
		
		TextView textView[] = new TextView[3];
		textView[0] = findViewById(R.id.vmsA);
		textView[1] = findViewById(R.id.vmsB);
		textView[2] = findViewById(R.id.vmsC);

		// The three fields show the model, the device id and APP.appVersion, in that order.
		textView[0].setText(Build.MODEL);
		textView[1].setText(deviceId);
		textView[2].setText(APP.appVersion);
		
		okButton.setOnClickListener(new MultiClickListener(0,this));
		
		// NO OK BUTTON
		okButton.setVisibility(View.GONE);
		
	}

	@Override
	public void onDestroy() {
		Log.d("vmsAbout","onDestroy");
		super.onDestroy();
	}
	
}
