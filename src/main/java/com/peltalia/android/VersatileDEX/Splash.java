/*
 * Walks the user through an intro page, a feature list and one slide per feature. The current page
 * is kept in the "page" preference and mirrored in the static currentPage. onCreate builds the
 * text tables and collects drawable ids until a lookup fails, then wires the list, touch, gesture
 * and button listeners before updateView shows the page. Page 0 is the intro, page 1 is the
 * feature list, and a page n of 2 or more shows titles[n-2], descriptions[n] and, if images were
 * found, imageIds[n-2]. gotoPage stores a target page and redraws. Back steps down one page, and
 * from page 0 it leaves with result 96.
 */
package com.peltalia.android.VersatileDEX;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActivityEventHandler;
import app.bluetooth.SplashGestureListener;
import app.bluetooth.SplashTouchListener;
import app.bluetooth.ItemClickListener;
import app.bluetooth.MultiClickListener;

import java.util.ArrayList;

import util.AppLog;

public class Splash extends AppCompatActivity
{
	public GestureDetector gestureDetector;
	public String titles[];
	public String descriptions[];
    public ListView featureList = null;
    public TextView slideTitle;
    public TextView introTitle;
    public JustifyTextView slideBody;
    public LinearLayout slideLayout;
    public LinearLayout buttonsLayout;
    public LinearLayout introLayout;
    public ArrayList imageIds = null;
    public ImageView slideImage;
    public Button nextButton;
    /**
     * Static, so every instance of this activity shares the same value.
     */
    public static int currentPage;
    public int firstSlideIndex = 0;
    public boolean hasImages = false;

	public final ActivityResultLauncher<Intent> activationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityEventHandler(this));

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
	{
    	// The gesture detector sees every event first; the views (button, list) then get it too.
    	boolean swiped = gestureDetector.onTouchEvent(event);
    	// The event counts as handled if either the views or the gesture detector used it.
    	return super.dispatchTouchEvent(event) || swiped;
    }
    
    @Override
    public void onBackPressed()
	{
    	if(currentPage > 0)
    	{
    		if (currentPage > 0) gotoPage(currentPage - 1);
    	} else
    	{
    		// 96 tells the caller that the user backed out of the first page.
    		setResult(96);
        	finish();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent();
    	
    	boolean okToStart = intent.getBooleanExtra("ok_to_start", false);
    	if(!okToStart)
    	{
			Log.e("vmsSplash","onCreate.abort");
			finish();
    	}
    	
    	int page = intent.getIntExtra("page", -1);
    	
        // An explicit page 0 extra resets the stored page; any other value, including the -1
        // default, resumes from the stored page.
        if(page == 0) APP.prefs.edit().putInt("page", page).apply();
    	currentPage = APP.prefs.getInt("page", 0);
    	
		setTheme(R.style.SplashAppTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        
        gestureDetector = new GestureDetector(this, new SplashGestureListener(this));
        // where 'this' refers to Splash Activity
        
        SplashTouchListener touchListener = new SplashTouchListener(this);
        
		// text based marketing features
        titles = new String[] { "Easily Add DEX To Your App", "G89 Dueling Supported", "DEX UCS 5030 Compliant", 
        		"No Certification Headaches", "Bluetooth Communications", "Zebra Tech Support" };
        // Indexed by page number, not by title: entries 0 and 1 belong to the intro and the list,
        // and page 2 pairs titles[0] with descriptions[2].
        descriptions = new String[] { "Electronic Invoice Delivery for Grocery Distributors", "", 
        		"Adding DEX capabilities to your truck sales or direct store delivery app is as easy as inserting 4 lines of code into your software.", 
        		"Accept or reject adjustments made by the retailer's receiving clerk.  Include reason codes for each adjustment.", 
        		"SmartDEX complies with the latest 5030 protocols, and is backward compatible to 4010 and 5010 protocols.  Meaning you can DEX to all major retailer's DEX servers.", 
        		"Our DEX engine is certified by most major national and regional grocery chains.  Start using SmartDEX right away!", 
        		"SmartDEX offers the freedom to cut the cord on DEX sessions.  Simply plug in the DX30 Bluetooth Key Fob and DEX from up to 30 feet away.", 
        		"Your SmartDEX solution is backed by our world class Technical Support systems.  From our cloud-based Zebra Analytics Platform to our online support forums, we respond quickly to your issues, and keep your people working." };
        
        // image based marketing features
        if(imageIds != null) imageIds.clear();
        imageIds = new ArrayList();
        // getIdentifier returns 0 for a missing resource, so the loop stops at the first name that
        // is not found; imageIds[k] holds the id found at counter 3 + k.
        int cnt = 3;
        while(true)
        {
        	String name = AppLog.concat(cnt, "marketing_slide_0");
        	int drawableId = getResources().getIdentifier(name, "drawable", "com.peltalia.android.VersatileDEX");
        	if(drawableId == 0) break;
        	else imageIds.add(drawableId);
        	cnt++;
        }
        // If three images are found (counters 3 to 5), the loop ends at 6, giving firstSlideIndex
        // 4 and hasImages true; with no images cnt stays 3, giving 1 and false.
        firstSlideIndex = cnt - 2;
        this.hasImages = (cnt > 3);
        
        // The feature list rows show the titles array.
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.layout_splash_feature, R.id.text_feature, titles);

		featureList = findViewById(R.id.list_features);
		featureList.setOnItemClickListener(new ItemClickListener(this, 1));
        featureList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        introTitle = findViewById(R.id.introTitle);
        introLayout = findViewById(R.id.introLayout);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        slideLayout =  findViewById(R.id.slideLayout);
        slideTitle = findViewById(R.id.slideTitle);
        slideBody  = findViewById(R.id.slideBody);
        slideImage = findViewById(R.id.slideImage);
        
        slideBody.setOnTouchListener(touchListener);
        slideImage.setOnTouchListener(touchListener);
        // One specific device model centres the slide image; all other models align it to the end.
        slideImage.setScaleType(Build.MODEL.equalsIgnoreCase("MC67NA") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_END);
        ImageView introImage = findViewById(R.id.introImage);
        introImage.setScaleType(Build.MODEL.equalsIgnoreCase("MC67NA") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_END);
        
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new MultiClickListener(8, this));
        
        updateView();
    }
    
	public void updateView()
	{
        // The page is read from preferences, not from the field, so a page just stored by gotoPage
        // takes effect here.
        int page = APP.prefs.getInt("page", 0);
        currentPage = page;
        try
		{
        	if(page == 0)
        	{
                introTitle.setVisibility(View.GONE);
        		introLayout.setVisibility(View.VISIBLE);
        		buttonsLayout.setVisibility(View.GONE);
        		nextButton.setText(R.string.button_get_started);
            } else if(page == 1)
        	{
        		// begin marketing screen
                introTitle.setVisibility(View.VISIBLE);
        		introLayout.setVisibility(View.GONE);
        		buttonsLayout.setVisibility(View.VISIBLE);
                slideLayout.setVisibility(View.GONE);
                featureList.setVisibility(View.VISIBLE);
            	nextButton.setText(R.string.button_cancel);
            } else
        	{
                introTitle.setVisibility(View.GONE);
        		introLayout.setVisibility(View.GONE);
        		buttonsLayout.setVisibility(View.VISIBLE);
                slideLayout.setVisibility(View.VISIBLE);
                featureList.setVisibility(View.GONE);
                // A page past the last title throws ArrayIndexOutOfBoundsException, which the
                // catch below logs; the views already changed above stay as set.
                slideTitle.setText(titles[currentPage - 2]);
                slideBody.setText(descriptions[currentPage]);
                if(hasImages)
                {
                	int slideIndex = currentPage - 2;
                    // Page 2 shows imageIds[0], so slides and images line up only while enough
                    // images exist.
                    slideImage.setImageResource((Integer)imageIds.get(slideIndex));
                }
            	nextButton.setText(R.string.button_cancel);
            }
        } catch(Exception e)
		{
        	AppLog.logException(e, new StringBuilder("updateView.exception: "), "vmsSplash");
        }
    }

	public void startActivation()
	{
		// Empty when no activation code has been stored.
		String oldcode = APP.prefs.getString(getString(R.string.pref_key_activation_code), "");

		Intent intent = new Intent(this, Activation.class);
		intent.putExtra("ok_to_start", true);
		intent.putExtra("smartDex", true);
		intent.putExtra(getString(R.string.pref_key_activation_code), oldcode);
		
		activationLauncher.launch(intent);
	}

	public void gotoPage(int tpage)
	{
		// -1 means the page preference has never been written, for example when no page 0 launch
		// has happened; then nothing moves.
		int page = APP.prefs.getInt("page", -1);
		if(page == -1)
		{
			Log.e("vmsSplash", "gotoScreen INVALID PAGE!!");
			return;
		}
		// Asking for the current page skips the preference write and the redraw.
		if(page == tpage) return;
        try
		{
        	APP.prefs.edit().putInt("page", tpage).apply();
            updateView();
        } catch (Exception e) 
        {
        	AppLog.logException(e, new StringBuilder("gotoScreen.err:"), "vmsSplash");
        }
    }
}
