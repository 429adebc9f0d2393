/*
 * Builds the about screen: it reads the sound-effects setting once, loads sounds and a custom
 * font, and wires five buttons whose listeners each run SoundOnClickListener's own onClick before
 * acting. Three open addresses through ACTION_VIEW intents, credits starts CreditsActivity, and
 * back finishes the screen. When the window gains focus, image buttons and backgrounds are
 * adjusted, and onStart and onStop open and close an analytics session around the visible
 * lifetime.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AboutActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen stays on while this window shows, and the flag is set before the content view
		// is inflated.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Called when the activity is first created.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen);
		
		// Get shared preferences
		SharedPreferences settings = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// Defaults to true when nothing is stored; it is read once and captured by every listener,
		// so a change made elsewhere while this screen is open is not seen here.
		final boolean saved_sfx = settings.getBoolean("Sound Effects", true);
		
		// Called before the listeners below are created, each of which is built with a
		// CommonUtilities sound constant.
		CommonUtilities.initSound(getApplicationContext());
		
		// Use custom font
		Typeface font = CommonUtilities.getCustomFont(getAssets());
		((TextView) findViewById(R.id.title)).setTypeface(font);
		((TextView) findViewById(R.id.about_us)).setTypeface(font);
		
		// Back button
		ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
		btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
		    	super.onClick(arg0);
		    	finish();
			}
		});
		
		// Website link
		final TextView link = (TextView) findViewById(R.id.link);
		link.setTypeface(font);
		link.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
		    	super.onClick(arg0);
		    	// The address is the link's displayed text, so editing that text changes where it
		    	// opens; link is final so this inner class can read it.
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getText().toString())));
			}
		});
		
		// View privacy policy link
		ImageButton btnPrivacy = (ImageButton) findViewById(R.id.privacy);
		btnPrivacy.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
		    	super.onClick(arg0);
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy))));
			}
		});
		
		// View terms and conditions link
		ImageButton btnTerms = (ImageButton) findViewById(R.id.terms);
		btnTerms.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
		    	super.onClick(arg0);
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms))));
			}
		});
		
		// View credits
		ImageButton btnCredits = (ImageButton) findViewById(R.id.credits);
		btnCredits.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
		    	super.onClick(arg0);
		    	Intent creditsScreen = new Intent(AboutActivity.this, CreditsActivity.class);
				startActivity(creditsScreen);
			}
		});
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	    // Runs on each focus gain, after layout, so the views' measured sizes are available for
	    // resizing.
	    if (hasFocus) {
	    	CommonUtilities.resizeViewToImageRatio((ImageButton) findViewById(R.id.privacy));
	    	CommonUtilities.resizeViewToImageRatio((ImageButton) findViewById(R.id.terms));
	    	CommonUtilities.resizeViewToImageRatio((ImageButton) findViewById(R.id.credits));
	    	
	    	CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
	    	CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));
	    }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Every session started here is ended in onStop, keeping the two calls paired for each
	    // visible period.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
}
