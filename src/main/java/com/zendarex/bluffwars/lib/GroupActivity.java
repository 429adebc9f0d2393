/*
 * Shows the group setup screen with back, select-friends and random-group buttons; select-friends
 * opens SelectActivity on top of this screen. On each resume, the screen closes itself if the
 * stored Go Home flag is set. On each focus gain, the two image buttons are resized and the
 * background fixed.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class GroupActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag is set before super.onCreate and keeps the display on while the screen is
		// visible.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_screen);
		
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// The sound preference defaults to true when unset, and all three listeners share it.
		final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);

		Typeface font = CommonUtilities.getCustomFont(getAssets());
    	TextView txt_title = (TextView) findViewById(R.id.title);
    	txt_title.setTypeface(font);

    	TextView txt_invite_friend = (TextView) findViewById(R.id.invite_friends);
    	txt_invite_friend.setTypeface(font);

    	TextView txt_random_group = (TextView) findViewById(R.id.invite_random_group);
    	txt_random_group.setTypeface(font);
    	

    	ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
    	btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);
    			// Back only finishes the activity; nothing is saved.
    			finish();
    		}
    	});
        
    	ImageButton btnSelectFriends = (ImageButton) findViewById(R.id.select_friends);
    	btnSelectFriends.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);
    	        // SelectActivity is stacked above this screen, so this one resumes when it
    	        // finishes, and onResume then rechecks Go Home.
    	        Intent selectScreen = new Intent(GroupActivity.this, SelectActivity.class);
    			startActivity(selectScreen);
    		}
    	});
        
    	ImageButton btnRandomGroup = (ImageButton) findViewById(R.id.random_group);
    	btnRandomGroup.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);
    		}
    	});
        
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();
		

		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// Read on every resume, so a flag written while another screen was on top closes this one
		// as soon as it returns; this code only reads the flag and never clears it.
		boolean go_home = savedGame.getBoolean("Go Home", false);
		
		if(go_home)
			finish();
	}
	
	@Override 
	public void onStart()
	{
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
	
	@Override 
	public void onWindowFocusChanged (boolean hasFocus)
    {
		if(hasFocus)
		{
			// Runs on every gain of focus; both buttons are resized before the background is
			// fixed.
			CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.select_friends));
			CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.random_group));
			View screen = findViewById(R.id.bg_white);
			CommonUtilities.fixBackgroundRepeat(screen);
		}
    }
	
}
