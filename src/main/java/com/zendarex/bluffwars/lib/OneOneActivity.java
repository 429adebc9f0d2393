/*
 * Screen for starting a one-versus-one game. Three buttons open the Facebook, username or email
 * search screens. The fourth posts a create-game request for a random opponent from a worker
 * thread. The worker never touches views; it sends Bundles to UIStateHandler, whose keys
 * display_toast, display_alert and display_progress decide what the UI thread shows.
 * parseCreateGame reads the server reply and opens the category or bluff screen. The handler holds
 * the activity weakly and onDestroy clears that reference, so replies arriving after the screen is
 * gone are dropped.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOneActivity extends Activity {
	private final String TAG = "OneOneActivity";
	/**
	 * This is appended to CommonUtilities.SERVER_ADDRESS to form the create-game URL.
	 */
	private final String app_create = "/engine/game/";
	private UIStateHandler mHandler;
	private LinearLayout progressFrame;
	
	/**
	 * The class is static and holds only a weak reference, so queued messages and running workers
	 * do not keep a destroyed activity reachable. One message can ask for several effects, which
	 * are applied in the order toast, alert, then progress.
	 */
	private static final class UIStateHandler extends Handler {
		private final WeakReference<OneOneActivity> mActivity;
		public UIStateHandler(OneOneActivity activity) {
			mActivity = new WeakReference<OneOneActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			OneOneActivity act = mActivity.get();
			// When the activity has been collected, or cleared in onDestroy, the message is
			// ignored.
			if(act == null) return;
			if(msg.getData().getBoolean("display_toast")) {
				Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			}
			if(msg.getData().getBoolean("display_alert")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString("alert_title"))
						.setMessage(msg.getData().getString("alert_message"))
						.setCancelable(false)
						.setIcon(msg.getData().getInt("alert_icon"))
						.setPositiveButton(msg.getData().getString("alert_button"), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
			// This uses containsKey rather than getBoolean, because a missing key would read as
			// false and hide the frame. Messages that only ask for a toast or an alert therefore
			// leave the progress frame as it is.
			if(msg.getData().containsKey("display_progress")) {
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			}
		}
	}
	
	/**
	 * INVISIBLE keeps the frame's layout space, so hiding it does not shift the other views.
	 */
	public void showBluffering(boolean show) {
		if(show) {
			progressFrame.setVisibility(View.VISIBLE);
		} else {
			progressFrame.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onevone_screen);
		mHandler = new UIStateHandler(this);
	
		//get our stored preferences
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// This value is passed to every SoundOnClickListener together with
		// CommonUtilities.SOUND_BUTTON. It is read once here, so a later change to the setting is
		// not seen by these listeners.
		final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
		
		//Initialize views and fonts
		Typeface font = CommonUtilities.getCustomFont(getAssets());
		((TextView)findViewById(R.id.bluffering)).setTypeface(font);
		progressFrame = (LinearLayout)findViewById(R.id.progress);
		// The frame stays hidden until a random-game request starts.
		progressFrame.setVisibility(View.INVISIBLE);
		
		TextView txt_title = (TextView)findViewById(R.id.title);
		txt_title.setTypeface(font);
		
		TextView txt_invite_facebook = (TextView)findViewById(R.id.invite_facebook);
		txt_invite_facebook.setTypeface(font);
		
		TextView txt_invite_username = (TextView)findViewById(R.id.invite_username);
		txt_invite_username.setTypeface(font);
		
		TextView txt_invite_email = (TextView)findViewById(R.id.invite_email);
		txt_invite_email.setTypeface(font);
		
		TextView txt_invite_random = (TextView)findViewById(R.id.invite_random);
		txt_invite_random.setTypeface(font);
				
		//Back
		ImageButton btnCancel = (ImageButton)findViewById(R.id.back);
		// Each listener calls super.onClick first, so the base listener's click handling runs
		// before the button's own action.
		btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);
				finish();
			}
		});
		
		//Facebook Friends
		ImageButton btnFacebook = (ImageButton)findViewById(R.id.facebook);
		btnFacebook.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);
				// When Facebook is unavailable, an error alert is shown through the handler
				// instead of opening FacebookActivity.
				if(CommonUtilities.isFacbookAvailable()) {
					Intent facebookScreen = new Intent(OneOneActivity.this, FacebookActivity.class);
					facebookScreen.putExtra("Search Type", "facebook_id");
					facebookScreen.putExtra("Game Type", "1v1_friends");
					OneOneActivity.this.startActivity(facebookScreen);
				} else {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_alert", true);
					b.putString("alert_title", getString(R.string.error_title));
					b.putString("alert_message", getString(R.string.facebook_unavailable));
					b.putString("alert_button", getString(R.string.okay));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		});
		
		//Username
		ImageButton btnUsername = (ImageButton)findViewById(R.id.username);
		btnUsername.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);
				// The username and email buttons both open SearchActivity and differ only in the
				// "Search Type" extra.
				Intent searchScreen = new Intent(OneOneActivity.this, SearchActivity.class);
				searchScreen.putExtra("Search Type", "username");
				searchScreen.putExtra("Game Type", "1v1_friends");
				OneOneActivity.this.startActivity(searchScreen);
			}
		});
		
		//Email
		ImageButton btnEmail = (ImageButton)findViewById(R.id.email);
		btnEmail.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);
				Intent searchScreen = new Intent(OneOneActivity.this, SearchActivity.class);
				searchScreen.putExtra("Search Type", "email");
				searchScreen.putExtra("Game Type", "1v1_friends");
				OneOneActivity.this.startActivity(searchScreen);
			}
		});
		
		//Random
		ImageButton btnRandom = (ImageButton)findViewById(R.id.random);
		btnRandom.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);
				// Without a network there is only a toast: the progress frame is not shown and no
				// request is sent.
				if(!CommonUtilities.isNetworkAvailable(OneOneActivity.this)) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.no_internet));
					msg.setData(b);
					mHandler.sendMessage(msg);
				} else {
					// The progress frame is shown before the thread starts. Every exit from the
					// thread, including the catch below and each outcome of parseCreateGame, sends
					// display_progress false to hide it again.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_progress", true);
					msg.setData(b);
					mHandler.sendMessage(msg);
					
					Thread sendCreateRandom = new Thread() {
						@Override
						public void run() {
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_create);
				    		try {
				    			// The shared POST fields from CommonUtilities are sent with
				    			// game_type set to 1v1_random added.
				    			List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(OneOneActivity.this);
				    			nameValuePairs.add(new BasicNameValuePair("game_type", "1v1_random"));
				    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    			HttpResponse response = httpclient.execute(httppost);
				    			InputStream in = response.getEntity().getContent();
	
				    			StringBuilder stringbuilder = new StringBuilder();
				    			// Lines are joined without separators. This does not change the
				    			// parsed JSON, because line breaks outside strings are only
				    			// whitespace.
				    			BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
				    			String line;
				    			while ((line = bfrd.readLine()) != null) {
				    				stringbuilder.append(line);
				    			}
				    			Log.v(TAG, stringbuilder.toString());
	        					// parse JSON
				    			parseCreateGame(stringbuilder.toString());
				    			// Returning here skips the catch block's toast, because
				    			// parseCreateGame reports its own failures.
				    			return;
				    		} catch (Exception e) {
				    			Log.v(TAG, "Failed: " + e.toString());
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
					sendCreateRandom.start();
				}
			}
		});
	}

	/**
	 * Runs on the worker thread. Returns true whenever "success" is true, even for a state it does
	 * not route, and then hides the progress frame. Returns false for a server error or
	 * unparsable JSON, with an alert or a toast.
	 */
	private boolean parseCreateGame(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			// getBoolean throws JSONException when "success" is missing, which takes the toast
			// path below.
			boolean success = jObject.getBoolean("success");
			if(success) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				msg.setData(b);
				mHandler.sendMessage(msg);
				// Progress is hidden before "data" is read. A JSON error after this point still
				// sends a second hide, along with its toast.
				JSONObject jData = jObject.getJSONObject("data");
				String currentState = jData.getString("current_state");
				// For example,
				// {"success":true,"data":{"current_state":"G_BLUFF_QUESTION","game_id":7,"current_question_number":2}}
				// skips this branch and starts BluffActivity with game_id 7 and question_number 2.
				// G_CREATE_QUESTION opens CategoryActivity with only the game id.
				if(currentState.equals("G_CREATE_QUESTION")) {
					Intent categoryScreen = new Intent(this, CategoryActivity.class);
					categoryScreen.putExtra("game_id", jData.getInt("game_id"));
	       			this.startActivity(categoryScreen); 
					return true;
				} else if(currentState.equals("G_FETCH_BLUFF_LEADIN") || currentState.equals("G_BLUFF_QUESTION")) {
					Intent bluffScreen = new Intent(this, BluffActivity.class);
					bluffScreen.putExtra("game_id", jData.getInt("game_id"));
					bluffScreen.putExtra("question_number", jData.getInt("current_question_number"));
	       			this.startActivity(bluffScreen); 
					return true;
				}
				return true;
			} else {
				// The server's message text is shown unchanged in the alert, and the progress
				// frame is hidden in the same handler message.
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
			// Log exception
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		// This is reached only after a server-reported failure or a JSON error.
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// When "Go Home" has been stored as true, this screen finishes as soon as it resumes, so
		// returning to it passes straight through.
		boolean saved_gohome = savedGame.getBoolean("Go Home", false);
		if(saved_gohome) {
			finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Resizing runs when focus is gained, because by then layout has given the views their
		// measured sizes.
		if (hasFocus) {
			CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.facebook));
			CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.username));
			CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.email));
			CommonUtilities.resizeViewToImageRatio((ImageButton)findViewById(R.id.random));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));
		}
	}
	
	@Override
	public void onStart() {
       	super.onStart();  
       	// The analytics session opened here is closed in onStop, which keeps start and end calls
       	// paired per visible period.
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
		// Unbinding drawables and dropping the progress frame lets the destroyed view tree be
		// released.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		progressFrame = null;
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		System.gc();
		Log.v(TAG, "Destroyed");
	}
}
