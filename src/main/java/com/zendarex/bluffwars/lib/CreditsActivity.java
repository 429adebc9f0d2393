/*
 * Shows the credits screen: every heading and name label gets the shared custom font, and the only
 * control is a back button that plays its click sound and closes the screen. The sound-effects
 * preference is read once in onCreate. Background tiling is fixed once the window has focus, when
 * the views are drawn. Analytics sessions open in onStart and close in onStop, but only when DEBUG
 * is on.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class CreditsActivity extends Activity {	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Keeps the display awake while the credits are shown; the flag is added before the layout
    	// is inflated.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_screen);

        SharedPreferences savedGame = getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE);
        // Read once at creation, so the back button keeps this sound setting even if it is changed
        // elsewhere later.
        boolean saved_sfx = savedGame.getBoolean(CommonUtilities.PREFS_SAVED_SFX, true);
        
        // The cached font from CommonUtilities is applied to every label below. Each id must exist
        // in credits_screen, since a missing view would make setTypeface fail on null.
        Typeface font = CommonUtilities.getCustomFont(getAssets());

        TextView txt_title = (TextView) findViewById(R.id.title);
        txt_title.setTypeface(font);
        
        TextView txt_game_designers_title = (TextView) findViewById(R.id.game_designers_title);
        txt_game_designers_title.setTypeface(font);

        TextView txt_game_designers = (TextView) findViewById(R.id.game_designers);
        txt_game_designers.setTypeface(font);
        
        TextView txt_android_developers_title = (TextView) findViewById(R.id.android_developers_title);
        txt_android_developers_title.setTypeface(font);

        TextView txt_android_developers = (TextView) findViewById(R.id.android_developers);
        txt_android_developers.setTypeface(font);
        
        TextView txt_ios_developers_title = (TextView) findViewById(R.id.ios_developers_title);
        txt_ios_developers_title.setTypeface(font);

        TextView txt_ios_developers = (TextView) findViewById(R.id.ios_developers);
        txt_ios_developers.setTypeface(font);
        
        TextView txt_server_architects_title = (TextView) findViewById(R.id.server_architects_title);
        txt_server_architects_title.setTypeface(font);

        TextView txt_server_architects = (TextView) findViewById(R.id.server_architects);
        txt_server_architects.setTypeface(font);
        
        TextView txt_art_directors_title = (TextView) findViewById(R.id.art_directors_title);
        txt_art_directors_title.setTypeface(font);

        TextView txt_art_directors = (TextView) findViewById(R.id.art_directors);
        txt_art_directors.setTypeface(font);
        
        TextView txt_music_title = (TextView) findViewById(R.id.music_title);
        txt_music_title.setTypeface(font);

        TextView txt_music = (TextView) findViewById(R.id.music);
        txt_music.setTypeface(font);
        
        TextView txt_sound_effects_title = (TextView) findViewById(R.id.sound_effects_title);
        txt_sound_effects_title.setTypeface(font);

        TextView txt_sound_effects = (TextView) findViewById(R.id.sound_effects);
        txt_sound_effects.setTypeface(font);        

        ImageButton btnCancel 					= 	(ImageButton) findViewById(R.id.back);
				    btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
        				public void onClick(View v) {
        					// The base handling runs first, then finish closes the credits screen.
        					super.onClick(v);
					    	finish();
        				}}
        			);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       if(hasFocus){
   	   		// Only the two backgrounds are re-tiled here; unlike the create screen, no image is
   	   		// resized.
   	   		CommonUtilities.fixBackgroundRepeat(findViewById(R.id.credits_screen));
		    CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));
       }
    }	       
    
    @Override
    public void onStart() {
       super.onStart();
       
       // Opens an analytics session with the key from resources when DEBUG is true; onStop closes
       // it under the same check.
       if(CommonUtilities.DEBUG){
	       // Flurry analytics
	       FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));
      }

    }

    @Override
    public void onStop() {
       // Ends the analytics session after the base onStop, matching the start in onStart.
       super.onStop();
       
       if(CommonUtilities.DEBUG){
	       // Flurry analytics
	       FlurryAgent.onEndSession(this);
      }
    }         
}
