/*
 * A screen for picking a game type: back closes it, one button opens OneOneActivity and the other
 * opens SelectActivity. Every button plays its click sound through SoundOnClickListener, using the
 * sound-effects preference read once at creation. onResume closes the screen whenever the go-home
 * preference is set. Image sizing and background tiling wait for window focus, when view widths
 * are known. Analytics sessions bracket onStart and onStop when DEBUG is on.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class CreateActivity extends Activity {	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The keep-screen-on flag is added to the window before super.onCreate and lasts for the
    	// activity's life.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_screen);

        SharedPreferences savedGame = getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE);
        // Read once here and handed to every listener, so a later change to the setting only
        // applies after the screen is recreated.
        boolean saved_sfx = savedGame.getBoolean(CommonUtilities.PREFS_SAVED_SFX, true);
        
        Typeface font = CommonUtilities.getCustomFont(getAssets());
        
        TextView txt_play_with_friend = (TextView) findViewById(R.id.play_with_friend);
        txt_play_with_friend.setTypeface(font);

        TextView txt_play_with_six = (TextView) findViewById(R.id.play_with_six);
        txt_play_with_six.setTypeface(font);
        
        ImageButton btnCancel 					= 	(ImageButton) findViewById(R.id.back);
				    btnCancel.setOnClickListener	(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
        				public void onClick(View v) {
        					// The base listener's click handling runs before the screen-specific
        					// action.
        					super.onClick(v);
					    	finish();
        				}}
        			);
        
        ImageButton btnOneVsOne 				 = 	(ImageButton) findViewById(R.id.onevone);
	    			btnOneVsOne.setOnClickListener	(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
	    				public void onClick(View v) {
	    					super.onClick(v);
					    	Intent oneOneScreen = new Intent(CreateActivity.this,OneOneActivity.class);
					    	startActivity(oneOneScreen);
	    				}}
	    			);
        
        ImageButton btnGroupPlay 				 = 	(ImageButton) findViewById(R.id.groupplay);
    				btnGroupPlay.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
	    				public void onClick(View v) {
	    					super.onClick(v);
					    	Intent selectScreen = new Intent(CreateActivity.this,SelectActivity.class);
					    	startActivity(selectScreen);
	    				}}
        			);
    }

    @Override
    public void onResume(){
    	super.onResume();
        SharedPreferences savedGame = getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE);
    	boolean goHome = savedGame.getBoolean(CommonUtilities.PREFS_GO_HOME, false);
    	
    	// This runs on every resume, including returns from the screens opened here, so a set
    	// go-home flag closes this screen too.
    	if(goHome) {
    		this.finish();
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       if(hasFocus){
    	   	// Runs only after layout, when view widths are known. It repeats each time focus
    	   	// returns, which gives the same heights because they depend only on width.
    	   	CommonUtilities.resizeViewToImageRatio((ImageView)findViewById(R.id.title));
   	   		CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.onevone));
   	   		CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.groupplay));

   	   		CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
		    CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));
       }
    }	
    
    @Override
    public void onStart() {
       super.onStart();
       
       // The session opens with the analytics key from resources only while DEBUG is true; onStop
       // ends it under the same check.
       if(CommonUtilities.DEBUG){
	       // Flurry analytics
	       FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));
      }
    }

    @Override
    public void onStop() {
       super.onStop();
       
       if(CommonUtilities.DEBUG){
	       // Flurry analytics
	       FlurryAgent.onEndSession(this);
      }
    }         
}
