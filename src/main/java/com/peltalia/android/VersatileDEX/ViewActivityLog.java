/*
 * Shows the activity log text in a scrolling TextView. onCreate sets up the action bar and the
 * scrolling. onResume then calls loadActivityContent, which reads the log through
 * EdiTools.readActivityLog only while logText is null or empty, so the read is retried on each
 * resume until some text has been loaded. Back and the home button both finish without setting a
 * result.
 */
package com.peltalia.android.VersatileDEX;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.EdiTools;

public class ViewActivityLog extends AppCompatActivity
{
	public String logText = "";
	
	@Override
	public void onBackPressed()
	{
		Log.d("vmsViewActivityLog", "onBackPressed");
    	finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		Log.d("vmsViewActivityLog", "onCreate");
        setTheme(R.style.AppTheme);
        setContentView(R.layout.view_activity_log);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
		{
    		actionBar.setCustomView(R.layout.action_app_bar_title); 
    		actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false); 
            actionBar.setDisplayHomeAsUpEnabled(true); 
            
            TextView actionTitle = findViewById(R.id.action_bar_title);
            actionTitle.setText(R.string.string_title_activity_log);
        }
        
        TextView textView = findViewById(R.id.text_print_preview);
        // Lets the TextView scroll its own content without a surrounding ScrollView.
        textView.setMovementMethod(new ScrollingMovementMethod());
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d("vmsViewActivityLog", "onOptionsItemSelected");
		if(android.R.id.home == item.getItemId())
		{
			Log.d("vmsViewActivityLog", "onOptionsItemSelected.home");
			finish();
			return true;
		} else
		{
			Log.d("vmsViewActivityLog", "onOptionsItemSelected.default");
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.d("vmsViewActivityLog", "onResume");
		
		loadActivityContent();
	}
	
	private void loadActivityContent()
	{
		Log.d("vmsViewActivityLog", "loadActivityContent");
		// Once text has been loaded, later resumes keep it and do not read the log again.
		if(this.logText == null || this.logText.length() < 1)
		{
			Log.d("vmsViewActivityLog", "loadActivityContent.loading");
			logText = EdiTools.readActivityLog(this);
			// A null read leaves the view as it was and logText null, so the next resume tries
			// again.
			if(this.logText == null)
				return;
			
	        TextView textView = findViewById(R.id.text_print_preview);
	        textView.setText(this.logText);
		}
	}
}
