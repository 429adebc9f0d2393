/*
 * Shows the category picker for one game, fetches each category's name and unlocked flag from the
 * server, and wires each button to either start the bluff screen or offer the store. onResume
 * starts a background thread that runs an HTTP GET and parses the JSON reply. Every result,
 * whether categories, an error alert or a connection toast, is packed into a Bundle and sent to
 * UIStateHandler. The handler applies it on the main thread through showBluffering and
 * makeCategory. A persisted "Go Home" preference flag, set by goHome and checked in onResume,
 * makes this screen finish when the user heads back home.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity {
	
	final private String TAG = "CategoryActivity";
	
	// For fetching categories
	final private String app_target = "/engine/categories";
	
	// For seeing if categories are unlocked
	final private static String CATEGORIES = "categories";
	/**
	 * Suffixed with the zero-based position in the server's list, giving keys like "category_0"
	 * for the unlocked flag of the first entry.
	 */
	final private static String CATEGORY = "category_";
	/**
	 * Same indexing as CATEGORY, so "category_name_0" holds the first entry's display name, which
	 * becomes the title of its popup.
	 */
	final private static String CATEGORY_NAME = "category_name_";
	
	/**
	 * Created in onCreate before onResume first uses it; the request thread talks to the UI only
	 * through this handler.
	 */
	private UIStateHandler mHandler;
	private LinearLayout progressFrame;
	/**
	 * Stays -1 when the launching intent carries no "game_id" extra; it is forwarded unchanged to
	 * BluffActivity.
	 */
	private int game_id = -1;
	/**
	 * Loaded from preferences in onCreate and captured by every click listener, which decides
	 * whether button sounds play.
	 */
	private boolean saved_sfx = true;
	
	//Buttons
	private Button[] btnCategories = new Button[10];
	
	final private String CATEGORY_PLOTS = "category_plots";
	final private String CATEGORY_RULES = "category_rules";
	final private String CATEGORY_HISTORY = "category_history";
	final private String CATEGORY_ACRONYMS = "category_acronyms";
	final private String CATEGORY_IMAGES = "category_images";
	final private String CATEGORY_QUOTES = "category_quotes";
	final private String CATEGORY_FACES = "category_faces";
	final private String CATEGORY_WISDOM = "category_wisdom";
	final private String CATEGORY_CREATURES = "category_creatures";
	final private String CATEGORY_MUSIC = "category_music";
	
	/**
	 * Called once per server entry by the handler, so index is the entry's position in the reply
	 * and selects the button in the matching btnCategories slot. The listener set here replaces
	 * any earlier one, so a later fetch that reports the category as unlocked rewires the same
	 * button.
	 */
	public void makeCategory(final int index, boolean active, final String category){
		Button button = btnCategories[index];
		
		// Reveal the unlocked fx
		if (active){
			button.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				
				@Override
				public void onClick(View arg0) {
					super.onClick(arg0);

					Intent bluffScreen = new Intent(CategoryActivity.this,BluffActivity.class);
					bluffScreen.putExtra("game_id", game_id);
					// The category id is one-based: the button at index 2 (history) starts the
					// bluff screen with category_id 3.
					bluffScreen.putExtra("category_id", index+1);
					startActivity(bluffScreen);
					// The bluff screen is started before this screen finishes, so it replaces this
					// one in the task rather than sitting on top of it.
					finish();
				}
			});

			// Only five categories have a lock image; for the others, an unlock just wires the
			// click. For example, index 5 becomes case 6 and hides quotes_lock.
			switch(index+1){
				case 3: findViewById(R.id.history_lock).setVisibility(View.INVISIBLE); break;
				case 6: findViewById(R.id.quotes_lock).setVisibility(View.INVISIBLE); break;
				case 7: findViewById(R.id.creatures_lock).setVisibility(View.INVISIBLE); break;
				case 8: findViewById(R.id.faces_lock).setVisibility(View.INVISIBLE); break;
				case 9: findViewById(R.id.music_lock).setVisibility(View.INVISIBLE); break;
			}
		}

		//Show a popup detailing what the category is about
		else {
			// Kept as the message for locked indexes that have no case below, such as 0 or 9.
			String popUpMessage = "Unlock this great new category!";
			
			switch (index+1){
				case 3: popUpMessage = "Unlock the Hysterical History category! Create random events that occurred on specific dates!"; break;
				case 6: popUpMessage = "Unlock the Quirky Quotes category! Make up endings to not-so famous quotes!"; break;
				case 7: popUpMessage = "Unlock the Crazy Creatures category! Make up names to some really mysterious creatures!"; break;
				case 8: popUpMessage = "Unlock the Fascinating Faces category! These people are famous for some ridiculous things... (See their picture too!)"; break;
				case 9: popUpMessage = "COMING SOON! Listen to some funky tunes and come up with song titles!"; break;
			}
			
			final String message = popUpMessage;
			
			button.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				
				@Override
				public void onClick(View arg0) {
					super.onClick(arg0);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(CategoryActivity.this);
					
					// Index 8, the music button, gets a single non-cancelable OK button and no
					// route to the store.
					if (index+1 == 9)
						builder.setTitle(category)
						.setIcon(R.drawable.flubb)
	    				.setMessage(message)
	    				.setCancelable(false)
	    				.setPositiveButton(getString(R.string.cat_okay), new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) {
	    						CommonUtilities.playSound(CategoryActivity.this, saved_sfx, CommonUtilities.SOUND_BUTTON);
	    						dialog.cancel();
	    					}
	    				});
					
					else
						builder.setTitle(category)
								.setIcon(R.drawable.flubb)
								.setMessage(message)
								.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										CommonUtilities.playSound(CategoryActivity.this, saved_sfx, CommonUtilities.SOUND_BUTTON);
										dialog.cancel();
									}
								})
								.setPositiveButton(getString(R.string.cat_unlock), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										CommonUtilities.playSound(CategoryActivity.this, saved_sfx, CommonUtilities.SOUND_BUTTON);
										
										// Visit the store
										Intent shopScreen = new Intent(CategoryActivity.this, ShopActivity.class);
										startActivity(shopScreen);
									}
								});
	    			
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Keeps the display awake for as long as this window is showing.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        
        // If inflating the layout fails, the error is logged and goHome marks the flag and
        // finishes the screen.
        try {
        	setContentView(R.layout.category_screen);
        }
        catch (Exception e){
        	Log.e(TAG, "Failed to Load Screen: " + e.toString());
        	goHome();
        }
        
        mHandler = new UIStateHandler(this);
        game_id = getIntent().getIntExtra("game_id", -1);
        
        //Saved SFX
        SharedPreferences gameData = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
    	// Defaults to sounds on when the preference has never been saved.
    	saved_sfx = gameData.getBoolean("Sound Effects", true);

        Typeface font = CommonUtilities.getCustomFont(getAssets());
        
        TextView txt_bluffering = (TextView)findViewById(R.id.bluffering);
        txt_bluffering.setTypeface(font);
        
        progressFrame = (LinearLayout)findViewById(R.id.progress);
        
        TextView titleCategory = (TextView)findViewById(R.id.title_category);
        titleCategory.setTypeface(font, Typeface.BOLD);
        
        // Slot order fixes the index-to-category mapping used by makeCategory; note that slot 9 is
        // wisdom and slot 8 is music.
        btnCategories[0] = (Button)findViewById(R.id.plots);
        btnCategories[1] = (Button)findViewById(R.id.rules);
        btnCategories[2] = (Button)findViewById(R.id.history);
        btnCategories[3] = (Button)findViewById(R.id.acronyms);
        btnCategories[4] = (Button)findViewById(R.id.images);
        btnCategories[5] = (Button)findViewById(R.id.quotes);
        btnCategories[6] = (Button)findViewById(R.id.creatures);
        btnCategories[7] = (Button)findViewById(R.id.faces);
        btnCategories[8] = (Button)findViewById(R.id.music);
        btnCategories[9] = (Button)findViewById(R.id.wisdom);
        
        // Every slot must be filled before this loop, because each button is dereferenced here.
        for (int i = 0; i < btnCategories.length; i++){
        	btnCategories[i].setTypeface(font, Typeface.BOLD);
        }
	}
    
    /**
     * The network call runs on its own thread to keep it off the main thread; results come back
     * only as handler messages.
     */
    private void getCategories(){
    	Thread sendCategoriesRequest = new Thread() {
    		public void run() {
    			HttpClient httpclient = new DefaultHttpClient();
    			
    			try {
    				// The parameters from retrievePostData are URL-encoded as UTF-8 and sent as
    				// the query string of a GET request.
    				String app_params = URLEncodedUtils.format(CommonUtilities.retrievePostData(CategoryActivity.this),"utf-8");
    				HttpGet request = new HttpGet(CommonUtilities.SERVER_ADDRESS + app_target + "?" + app_params);
    				HttpResponse response = httpclient.execute(request);
    				
    				InputStream in = response.getEntity().getContent();
	
    				StringBuilder stringbuilder = new StringBuilder();
    				
    				BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
    		        String line;
    		        
    		        // Lines are joined without separators, which is harmless for JSON because line
    		        // breaks there are only whitespace.
    		        while((line = bfrd.readLine()) != null)
    		        	stringbuilder.append(line);
    		        
    		        Log.v(TAG, stringbuilder.toString());
    		        // Parsing also runs on this background thread; parseCategories only builds
    		        // Bundles and posts them.
    		        parseCategories(stringbuilder.toString());
    		        
    			} catch (Exception e) {
    				// Any network or read failure lands here and ends in a toast and a hidden
    				// progress frame.
    				Log.v(TAG, "Failed: " + e.toString() );
    				
    				Message msg = mHandler.obtainMessage();
                	Bundle b = new Bundle();
                	b.putBoolean("display_toast", true);
                	b.putString("toast_message", getString(R.string.connection_failed));
                	b.putBoolean("display_progress", false);
                	msg.setData(b);
                	mHandler.sendMessage(msg);
    			}
    		}
    	};
    	
    	sendCategoriesRequest.start();
    }
    
    /**
     * Turns the reply into one handler message. A success reply carries the count and the indexed
     * name and flag pairs; a failure reply carries an alert whose button leads home.
     */
    private void parseCategories(String json){
    	try {
			// A missing or malformed field ends in the catch below, which hides the progress
			// frame with a toast.
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			
			// correct response
			if (success){
				JSONArray jData = jObject.getJSONArray("data");
				Message msg = mHandler.obtainMessage();
            	Bundle b = new Bundle();
            	b.putBoolean("display_progress", false);
            	// The count tells the handler how many indexed pairs to read. A three-entry array
            	// gives keys 0 to 2 for both prefixes.
            	b.putInt(CATEGORIES, jData.length());
            	
            	// iterate through the categories
				for (int i = 0; i < jData.length(); i++){
					JSONObject jCategory = jData.getJSONObject(i);
					b.putString(CATEGORY_NAME + i, jCategory.getString("name"));
					b.putBoolean(CATEGORY + i, jCategory.getBoolean("unlocked"));
				}
				
				msg.setData(b);
            	mHandler.sendMessage(msg);			
            }
			
			//Show an error
			else {
				// The server's own text becomes the alert body, and that alert's OK button calls
				// goHome.
				String errorMsg = jObject.getString("message");
				Message msg = mHandler.obtainMessage();
	    		Bundle b = new Bundle();
	    		b.putBoolean("display_progress", false);
	    		b.putBoolean("display_alert", true);
	    		b.putString("alert_title", getString(R.string.error_title));
	    		b.putString("alert_message", errorMsg);
	    		b.putString("alert_button", getString(R.string.okay));
	    		msg.setData(b);
	    		mHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
    }
    
    /** Called When you want to show/hide the bluffering text */
    public void showBluffering(boolean show){
    	// INVISIBLE rather than GONE keeps the frame's space in the layout, so the buttons do not
    	// shift when it hides.
    	if (show)
    		progressFrame.setVisibility(View.VISIBLE);
    	
    	else
    		progressFrame.setVisibility(View.INVISIBLE);
    }
	
	/** Called to go back to the Home Screen */
    public void goHome(){
    	// The flag is written with commit, which saves it synchronously, so it is stored before
    	// finish runs. Each later onResume of this screen that sees the flag finishes at once.
    	SharedPreferences gameData = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = gameData.edit();
    	editor.putBoolean("Go Home", true);
    	editor.commit();
    	
    	finish();
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		SharedPreferences gameData = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
    	// Defaults to false, so a missing preference lets the screen load normally.
    	boolean goHome = gameData.getBoolean("Go Home", false);
    	
    	if (goHome)
    		finish();
    	
    	else if (!CommonUtilities.isNetworkAvailable(this)){
    		// This message has no display_progress key, so the handler leaves the progress frame
    		// in whatever state the layout gave it.
    		Message msg = mHandler.obtainMessage();
        	Bundle b = new Bundle();
        	b.putBoolean("display_toast", true);
        	b.putString("toast_message", getString(R.string.no_internet));
        	msg.setData(b);
        	mHandler.sendMessage(msg);
    	}
    	
    	else {
    		// Shown before the request starts; every reply that getCategories or parseCategories
    		// sends carries display_progress false, which hides it again.
    		progressFrame.setVisibility(View.VISIBLE);
    		getCategories();
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back sets the home flag, and the event still passes to the superclass, which handles
	    // Back as well.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	goHome();

	    return super.onKeyDown(keyCode, event);
	}
	
	// the screen has touch focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Reapplied each time the window gains focus, not only on first display.
		if (hasFocus)
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Each onStart opens an analytics session and the matching onStop closes it, so sessions
		// follow visibility.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop(){
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Drawables are unbound and view references are released after the superclass call, while
		// the views can still be looked up by id.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		progressFrame = null;
		btnCategories = null;
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		System.gc();
		
		Log.v(TAG, "Destroyed");
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity in memory.
	 */
	static final class UIStateHandler extends Handler {
        private final WeakReference<CategoryActivity> mActivity;

        public UIStateHandler(CategoryActivity activity) {
            mActivity = new WeakReference<CategoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CategoryActivity act = mActivity.get();
            // Messages that arrive after the activity is collected or cleared are dropped here.
            if (act == null) return;
            
            // Each key is checked on its own, so one message can show a toast and also hide the
            // progress frame.
            if (msg.getData().getBoolean("display_toast")){
            	Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
            }
            
            if (msg.getData().getBoolean("display_alert")){
        		AlertDialog.Builder builder = new AlertDialog.Builder(act);
        		
        		builder.setTitle(msg.getData().getString("alert_title")).
        			setMessage(msg.getData().getString("alert_message")).
        			setCancelable(false).
        			setIcon(msg.getData().getInt("alert_icon")).
                    setPositiveButton(msg.getData().getString("alert_button"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int i) {
                        	// Confirming the error alert sends the user home by way of the
                        	// persisted flag.
                        	act.goHome();
                        }
                    });
        		
        		AlertDialog alert = builder.create();
        		alert.show();
        	}
            
            // containsKey separates a message that never set display_progress from one that set it
            // to false, so only messages that carry the key change the progress frame.
            if (msg.getData().containsKey("display_progress")){
            	act.showBluffering(msg.getData().getBoolean("display_progress"));
            }
            
            // getInt returns 0 when the count key is absent, so only a successful category reply
            // wires the buttons.
            for (int i = 0; i < msg.getData().getInt(CATEGORIES); i++){
            	act.makeCategory(i, msg.getData().getBoolean(CATEGORY + i), msg.getData().getString(CATEGORY_NAME + i));
            }
        }
    }
}
