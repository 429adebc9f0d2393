/*
 * Shows the settings screen. Three toggles, for sound effects, music and notifications, are read
 * from the "Bluff Wars" preferences when the screen is created and written back on every tap.
 * Other buttons open the account and about screens, a question-submission web page and an email
 * chooser for feedback. The three boolean fields hold the current toggle values. saved_sfx is also
 * read by every button's playSound call, so changing it affects the very next tap. Analytics
 * sessions follow onStart and onStop, and views are resized each time the window gains focus.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class SettingsActivity extends Activity {
	
	private final String TAG = "SettingsActivity";
	
	/**
	 * Each of these fields defaults to true when its preference key has never been written.
	 */
	private boolean saved_music;
	private boolean saved_notify;
	private boolean saved_sfx;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        
        // Retrieve saved variables
        final SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
        this.saved_sfx = savedGame.getBoolean("Sound Effects", true);
        this.saved_music = savedGame.getBoolean("Music", true);
        this.saved_notify = savedGame.getBoolean("Notify Me", true);
        
        Typeface font = CommonUtilities.getCustomFont(getAssets());
        
        ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
        btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0)
			{
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				finish();
			}
		});
        
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setTypeface(font);
        
        final Button btnSfx = (Button) findViewById(R.id.sfx);
        btnSfx.setTypeface(font);
        // Only the off state is applied at start; when the value is on, the button keeps whatever
        // background the layout gives it.
        if (!this.saved_sfx) {
        	btnSfx.setBackgroundResource(R.drawable.button_toggle_off);
        }
        btnSfx.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0)
			{
				// The value is flipped before playSound runs, so turning sound effects off is
				// silent and turning them on plays the click. The other toggles play the sound
				// first, using the current saved_sfx.
				saved_sfx = !saved_sfx;
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				if (saved_sfx) {
					btnSfx.setBackgroundResource(R.drawable.button_toggle_on);
				} else {
					btnSfx.setBackgroundResource(R.drawable.button_toggle_off);
				}
				// Save results to phone. 
    	    	SharedPreferences.Editor editor = savedGame.edit();
    	    	editor.putBoolean("Sound Effects", saved_sfx);
    	    	// commit writes synchronously, so the new value is stored before the listener
    	    	// returns.
    	    	editor.commit();
			}
		});
        
        final Button btnMusic = (Button) findViewById(R.id.music);
        btnMusic.setTypeface(font);
        if (!this.saved_music) {
        	btnMusic.setBackgroundResource(R.drawable.button_toggle_off);
        }
        btnMusic.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0)
			{
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				// The sound is played before the flip, so this click uses the current
				// sound-effects setting and not the music value.
				saved_music = !saved_music;
				if (saved_music) {
					btnMusic.setBackgroundResource(R.drawable.button_toggle_on);
				} else {
					btnMusic.setBackgroundResource(R.drawable.button_toggle_off);
				}
				// Save results to phone. 
    	    	SharedPreferences.Editor editor = savedGame.edit();
    	    	editor.putBoolean("Music", saved_music);
    	    	editor.commit();
			}
		});
        
        final Button btnNotify = (Button) findViewById(R.id.notify);
        btnNotify.setTypeface(font);
        if (!this.saved_notify) {
        	btnNotify.setBackgroundResource(R.drawable.button_toggle_off);
        }
        btnNotify.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0)
			{
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				// The new value is written under "Notify Me", the same key read in onCreate.
				saved_notify = !saved_notify;
				if (saved_notify) {
					btnNotify.setBackgroundResource(R.drawable.button_toggle_on);
				} else {
					btnNotify.setBackgroundResource(R.drawable.button_toggle_off);
				}
				// Save results to phone. 
    	    	SharedPreferences.Editor editor = savedGame.edit();
    	    	editor.putBoolean("Notify Me", saved_notify);
    	    	editor.commit();
			}
		});
        
        ImageButton btnAccount = (ImageButton) findViewById(R.id.account);
        btnAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0)
			{
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent accountScreen = new Intent(SettingsActivity.this, AccountActivity.class);
				startActivity(accountScreen);
			}
		});
        
        ImageButton btnAbout = (ImageButton) findViewById(R.id.about);
        btnAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent aboutScreen = new Intent(SettingsActivity.this, AboutActivity.class);
				startActivity(aboutScreen);
			}
		});
        
        ImageButton btnSubmitQuestion = (ImageButton) findViewById(R.id.submit_question);
        btnSubmitQuestion.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				// The URL comes from a string resource and opens in whatever app handles
				// ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.submit_question_url))));
			}
		});
        
        ImageButton btnFeedback = (ImageButton) findViewById(R.id.feedback);
        btnFeedback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				
				// ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The
				// recipient and subject are supplied as extras.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				String[] aEmailList = { "feedback@mail.example" };

				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));

				startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback)));

				// The toast is shown right after the chooser is launched, so it appears over the
				// chooser.
				Toast.makeText(SettingsActivity.this, getString(R.string.contact_us), Toast.LENGTH_LONG).show();
			}
		});
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Resize views and fix background tiling once the window has focus.
    	if (hasFocus) {
    		// Only the about and feedback buttons are resized to their image ratio.
    		CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.about));
    		CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.feedback));
    		CommonUtilities.fixBackgroundRepeat(this.findViewById(R.id.screen));
    		CommonUtilities.fixBackgroundRepeat(this.findViewById(R.id.bg_white));
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unbind drawables from the screen's views.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		
		// Request garbage collection.
		System.gc();
		
		Log.v(TAG, "Destroyed");
	}
}
