/*
 * Shows the login screen, or skips straight to the home screen when a complete set of credentials
 * is already saved. For Facebook login, the button posts a message that shows progress and starts
 * a session. SessionStatusCallback then fetches the user and stores id, email and name in fields.
 * getSearchPlayer asks the server whether that player exists, and parseSearchResult chooses
 * between asking for a username, registering or logging in. postRegistration and postLogin save
 * the returned credentials and open HomeActivity. Worker threads never touch views directly; they
 * send Bundle flags to UIStateHandler, which applies them on the main thread. On window focus, a
 * Google Cloud Messaging device token is registered when none is stored.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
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

public class BluffWarsActivity extends Activity {

	private final String TAG = "BluffWarsActivity";
	/**
	 * Endpoint paths are appended to CommonUtilities.SERVER_ADDRESS when each POST is built.
	 */
	private final String app_search = "/player/search/bluffwars";
	private final String app_register = "/accounts/register";
	private final String app_login = "/accounts/authenticate";
	/**
	 * These two values serve twice: they are sent as the search "query_type", and
	 * parseSearchResult compares against them to choose its branch.
	 */
	private final String search_facebook_id = "facebook_id";
	private final String search_username = "username";

	/**
	 * Bundle keys read by UIStateHandler, alongside the literal keys "display_toast",
	 * "display_alert" and "display_progress".
	 */
	private static final String START_FACEBOOK = "start_facebook";
	private static final String DISPLAY_REQUEST_USERNAME = "request_username";
	private static final String DISPLAY_REQUEST_USERNAME_MESSAGE = "request_username_message";

	/**
	 * The "Bluff Wars" preferences hold the auth keys, the first-open flag and the device token.
	 * They are opened in onCreate and dropped in onDestroy.
	 */
	private SharedPreferences savedGame;
	private UIStateHandler mHandler;
	
	private LinearLayout progressFrame;
	
	private ImageButton btnLoginFacebook;
	private ImageButton btnLoginEmail;
	private ImageButton btnRegister;
	
	/**
	 * Each message carries a Bundle, and every key is tested independently in a fixed order:
	 * toast, alert, progress, Facebook start, then username dialog. One message can therefore do
	 * several things. The activity is held through a WeakReference so queued messages do not keep
	 * it alive. The handler is built in onCreate on the main thread, so handleMessage runs there.
	 */
	private static final class UIStateHandler extends Handler {
		private final WeakReference<BluffWarsActivity> mActivity;
		public UIStateHandler(BluffWarsActivity activity) {
			mActivity = new WeakReference<BluffWarsActivity>(activity);
		}

		public void handleMessage(Message msg) {
			
			BluffWarsActivity act = mActivity.get();

			// getBoolean returns false for an absent key, so every action is opt-in per message.
			if (msg.getData().getBoolean("display_toast")) {
				Toast.makeText(act, msg.getData().getString("toast_message"),
						Toast.LENGTH_SHORT).show();
			}

			// The alert cannot be cancelled and has one button with no listener, so pressing it
			// only dismisses the dialog. No sender in this class sets "alert_icon", so getInt
			// yields 0.
			if (msg.getData().getBoolean("display_alert")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				
				builder.setTitle(msg.getData().getString("alert_title"))
				.setMessage(msg.getData().getString("alert_message"))
				.setCancelable(false)
				.setIcon(msg.getData().getInt("alert_icon"))
				.setPositiveButton(msg.getData().getString("alert_button"),
						null);
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			// containsKey is used instead of getBoolean because false is meaningful here (hide
			// progress); an absent key leaves the progress state untouched.
			if(msg.getData().containsKey("display_progress")){
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			}
			
			// The Facebook button sends display_progress=true and START_FACEBOOK=true together.
			// Since the progress check comes first, the buttons are disabled before the session
			// starts.
			if(msg.getData().getBoolean(START_FACEBOOK)){
				act.startFacebook();
			}
			
			// The message string is absent on the first prompt, so getString returns null and the
			// dialog shows no warning icon.
			if(msg.getData().getBoolean(DISPLAY_REQUEST_USERNAME)){
				act.displayRequestUsername(msg.getData().getString(DISPLAY_REQUEST_USERNAME_MESSAGE));
			}
		}
	}

	/**
	 * The note becomes the dialog title; a non-null note (username taken) also adds a warning
	 * icon. OK searches for the typed name, and parseSearchResult then registers it if free or
	 * reopens this dialog with the taken message. Cancel only hides progress, which re-enables the
	 * login buttons.
	 */
	public void displayRequestUsername(String note) {
		AlertDialog.Builder alert = new AlertDialog.Builder(BluffWarsActivity.this);

		alert.setMessage("Create a New Username");
		alert.setTitle(note);
		
		if (note != null) {
			alert.setIcon(android.R.drawable.ic_dialog_alert);
		}

		final EditText input = new EditText(BluffWarsActivity.this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stored in the field because parseSearchResult later reads it on the search
				// thread when calling postRegistration.
				username = input.getText().toString();

				Log.v(TAG, "Search username: " + username);

				getSearchPlayer(username, search_username);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// hide progress
						Message msg = BluffWarsActivity.this.mHandler
								.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_progress", false);
						msg.setData(b);
						BluffWarsActivity.this.mHandler.sendMessage(msg);
					}

				});

		alert.show();
	}

	/**
	 * The login outcome arrives in SessionStatusCallback; onActivityResult forwards the Facebook
	 * login activity result to the active session.
	 */
	public void startFacebook(){
		CommonUtilities.startFacebook(BluffWarsActivity.this, new SessionStatusCallback());
	}
	
	/**
	 * The overlay and all three buttons switch together, so no second login can start while a
	 * request is in flight. The mEnd guard matters because onDestroy nulls these views, and worker
	 * threads may still post progress messages afterwards.
	 */
	public void showBluffering(boolean bluff){
		if(!mEnd){
			if(bluff){
				progressFrame.setVisibility(View.VISIBLE);
				btnLoginFacebook.setEnabled(false);
				btnLoginEmail.setEnabled(false);
				btnRegister.setEnabled(false);
				
			}else{
				progressFrame.setVisibility(View.INVISIBLE);
				btnLoginFacebook.setEnabled(true);
				btnLoginEmail.setEnabled(true);
				btnRegister.setEnabled(true);
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Always Keep Screen On
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// The keep-screen-on flag is added before super.onCreate.
    	super.onCreate(savedInstanceState);
		
	    FlurryAgent.setLogEnabled(false);
	    FlurryAgent.init(this, getString(R.string.flurry_key));

        mHandler = new UIStateHandler(BluffWarsActivity.this);
        
        savedGame = getSharedPreferences("Bluff Wars", Activity.MODE_PRIVATE);
        
        // The default is true, so a fresh install counts as a first open. The flag is cleared only
        // once the how-to-play screen has been started.
        final boolean first_open = savedGame
				.getBoolean("First App Open", true);
        
        String auth_id = savedGame.getString("Auth ID", "");
		String auth_type = savedGame.getString("Auth Type", "");
		String auth_token = savedGame.getString("Auth Token", "");
        
		// All three values must be non-empty; if any one is missing, the login UI is built
		// instead. finish removes this screen so Back from home does not return to it. In this
		// branch no layout is inflated.
		if (auth_id.length() > 0 && auth_type.length() > 0
				&& auth_token.length() > 0) {
			
			Intent homeScreen = new Intent(BluffWarsActivity.this,
					HomeActivity.class);
			startActivity(homeScreen);
			BluffWarsActivity.this.finish();
			
		}else{
		
	        // Defaults to true; a caller can pass show_splash=false to skip the 1500 ms splash.
	        boolean showSplash = getIntent().getBooleanExtra("show_splash", true);
			
			setContentView(R.layout.login_screen);
			
			Typeface font = CommonUtilities.getCustomFont(getAssets());
			
			TextView txt_title = (TextView) findViewById(R.id.bluffering);
			txt_title.setTypeface(font);
			
			progressFrame = (LinearLayout) findViewById(R.id.progress);
			
			TextView txt_names = (TextView) findViewById(R.id.hysterical_desc);
			txt_names.setTypeface(font);
			
			btnLoginFacebook = (ImageButton) findViewById(R.id.login_facebook);
			btnLoginFacebook.setOnClickListener(new SoundOnClickListener(
					getApplicationContext(), true, 0) {
	
				public void onClick(View v) {
					super.onClick(v);
	
					// When Facebook is available, a single message both shows progress and starts
					// the session. Otherwise only an alert is shown and the progress state is
					// unchanged.
					if (CommonUtilities.isFacbookAvailable()) {
		
						// display progress
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_progress", true);
						b.putBoolean(START_FACEBOOK, true);
						msg.setData(b);
						mHandler.sendMessage(msg);
						
					} else {
						// display alert
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_alert", true);
						b.putString("alert_title",
								getString(R.string.error_title));
						b.putString(
								"alert_message",
								getString(R.string.facebook_unavailable));
						b.putString("alert_button", getString(R.string.okay));
						msg.setData(b);
						mHandler.sendMessage(msg);
	
					}
				}
	
			});
			
			btnLoginEmail = (ImageButton) findViewById(R.id.login_email);
			btnLoginEmail.setOnClickListener(new SoundOnClickListener(
					getApplicationContext(), true, 0) {
	
				public void onClick(View v) {
					super.onClick(v);
	
					Intent loginEmailScreen = new Intent(BluffWarsActivity.this,
							LoginEmailActivity.class);
					startActivity(loginEmailScreen);
	
				}
			});
			
			btnRegister = (ImageButton) findViewById(R.id.register);
			btnRegister.setOnClickListener(new SoundOnClickListener(
					getApplicationContext(), true, 0) {
	
				public void onClick(View v) {
					super.onClick(v);
	
					Intent registerScreen = new Intent(BluffWarsActivity.this,
							RegisterActivity.class);
					startActivity(registerScreen);
	
				}
			});
			
			// After 1500 ms, a first open starts BluffActivity with how_to_play=true and leaves
			// the splash visible underneath; onRestart hides it on return. Any later open just
			// hides the splash.
			final ImageView splash = (ImageView) findViewById(R.id.splash);
			if(showSplash){
				splash.postDelayed(new Runnable() {
					public void run() {
						if(first_open){
							Intent bluffScreen = new Intent(BluffWarsActivity.this, BluffActivity.class);
							bluffScreen.putExtra("how_to_play", true);
							startActivity(bluffScreen);
							
							SharedPreferences.Editor editor = savedGame.edit();
							editor.putBoolean("First App Open", false);
							// commit writes synchronously, so the flag is already false on disk if
							// the app is killed during the how-to-play screen.
							editor.commit();
						}else{
							splash.setVisibility(View.INVISIBLE);
						}
				     }
				}, 1500L);
			}else{
				splash.setVisibility(View.INVISIBLE);
			}

		}

    }

	/**
	 * Called on every session state change. An opened session triggers a "me" request, a closed
	 * one hides progress, and any other state, such as opening, leaves progress shown.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state,
				Exception exception) {

			Log.v(TAG, "Session State: " + session.getState());

			if (session.isOpened()) { // We've logged in
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							Log.v(TAG, new StringBuilder(String.valueOf(user.getId())).append(" - ").append(user.getProperty("email")).append(" - ").append(user.getProperty("first_name")).append(" - ").append(user.getProperty("last_name")).toString());
							
							// These fields feed the later registration call. The name is the first
							// name plus the last name's initial and a dot; for example "Sam" and
							// "Lee" give "Sam L.".
							facebook_id = user.getId();
							email = user.getProperty("email").toString();

							name = (user.getProperty("first_name")) + " "
									+ ((String) user.getProperty("last_name"))
											.charAt(0) + '.';

							Log.v(TAG, "Search facebook_id: " + facebook_id);

							// Searching by Facebook id first tells parseSearchResult whether this
							// user already has an account.
							getSearchPlayer(facebook_id, search_facebook_id);
						}

					}
				}).executeAsync();
			} else if (session.isClosed()) {
				// hide progress
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				msg.setData(b);
				mHandler.sendMessage(msg);

			}
		}
	}
	
	/**
	 * device_token is loaded or registered in onWindowFocusChanged and sent with register and
	 * login posts. It is whatever value the field holds when the post thread runs.
	 */
	private GoogleCloudMessaging gcm;
	private String device_token;
	
	/**
	 * The parameter named facebook_id is the search value: a Facebook id or a typed username,
	 * depending on query_type. The request runs on its own thread. Any exception, including
	 * network errors and a ClassCastException thrown inside parseSearchResult, ends in a
	 * "connection failed" toast and hides progress.
	 */
	private void getSearchPlayer(final String facebook_id, final String query_type) {

		Thread sendSearch = new Thread() {
			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS
						+ app_search);

				// Add your data
				try {
					// 5 is only the initial capacity; two pairs are added.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							5);
					nameValuePairs.add(new BasicNameValuePair("query_type",
							query_type));
					nameValuePairs.add(new BasicNameValuePair("query",
							facebook_id));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();

					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					// buffering the server response line by line
					String line = "";
					// readLine drops line breaks, so lines are concatenated with no separator;
					// JSON parsing is unaffected.
					while ((line = bfrd.readLine()) != null)
						stringbuilder.append(line);

					Log.v(TAG, stringbuilder.toString());

					// This runs on the worker thread, which is why parseSearchResult reaches the
					// UI only through mHandler.
					parseSearchResult(stringbuilder.toString(), query_type);

				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());
					// display toast
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",
							getString(R.string.connection_failed));
					b.putBoolean("display_progress", false);
					msg.setData(b);
					mHandler.sendMessage(msg);

				}
			}
		};
		sendSearch.start();

	}

	/**
	 * Shared between the Facebook callback, the username dialog and the worker threads; each login
	 * step overwrites only its own field.
	 */
	private String facebook_id = "";
	private String username = "";
	private String email = "";
	private String name = "";
	
	/**
	 * Decision table: on success with null data, an id search asks for a username, while a
	 * username search means the name is free, so registration follows. On success with data, an id
	 * search logs in, or asks for a username if the stored email is empty; a username search
	 * reopens the dialog with the "taken" note. On failure, the server message is shown and
	 * progress hidden. While the username dialog is open, progress stays shown.
	 */
	private void parseSearchResult(String result, String query_type) {

		try {

			JSONObject jObject = new JSONObject(result);
			boolean success = jObject.getBoolean("success");
			Message msg;
			Bundle b;

			if (success) {
				if(jObject.isNull("data")){
					if(query_type.equals(search_facebook_id)){
						Log.v(TAG, search_facebook_id + " Not Found: " + facebook_id);
						msg = mHandler.obtainMessage();
						b = new Bundle();
						b.putBoolean(DISPLAY_REQUEST_USERNAME, true);
						msg.setData(b);
						mHandler.sendMessage(msg);
						
					}else if(query_type.equals(search_username)){
						// The Facebook id fills the Facebook id, password, confirmation and avatar
						// id arguments, while the name, username and email come from the fields.
						postRegistration(facebook_id, name, username, email, facebook_id, facebook_id, facebook_id);
					}
				}else{
					if(query_type.equals(search_facebook_id)){
						// Only the first element of "data" is used. A non-object element throws
						// ClassCastException, which escapes this method's JSONException catch and
						// reaches getSearchPlayer's catch instead.
						JSONObject jPlayer = (JSONObject) jObject.getJSONArray("data").get(0);
						Log.v(TAG, "Found: " + search_facebook_id + " = " + facebook_id);
						
						// getString throws JSONException if "email" is absent, which lands in the
						// catch below as a toast.
						if(jPlayer.getString("email").length() <= 0){
							msg = mHandler.obtainMessage();
							b = new Bundle();
							b.putBoolean(DISPLAY_REQUEST_USERNAME, true);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}else{
							postLogin(facebook_id, search_facebook_id, facebook_id);
						}
						
					}else if(query_type.equals(search_username)){
						Log.v(TAG, "Found: Username Taken");

						msg = mHandler.obtainMessage();
						b = new Bundle();
						b.putBoolean(DISPLAY_REQUEST_USERNAME, true);
						b.putString(DISPLAY_REQUEST_USERNAME_MESSAGE, getString(R.string.username_taken));
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				}
			} else {
				msg = mHandler.obtainMessage();
				b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				// A reply with success=false but no "message" throws here and is reported as the
				// connection-failed toast instead.
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);

			}

		} catch (JSONException je) {
			// Also reached when the reply is not JSON or lacks "success".
			Log.e(TAG, "Error parsing json: " + je.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message",
					getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the registration form with auth_type fixed to "facebook_id". When parseRegistration
	 * reports success, it has already saved the credentials, and this worker thread opens
	 * HomeActivity with show_splash=false and finishes this screen. On failure, parseRegistration
	 * has already posted an alert.
	 */
	private void postRegistration(final String facebook_id, final String facebook_display_name, final String username, final String email, 
			final String password, final String confirm, final String avatar_id) {

		Thread sendRegistration = new Thread() {
			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS
						+ app_register);

				// Add your data
				try {
					final String auth_type = "facebook_id";
					// Ten pairs are added, so the list grows past this initial capacity of 8.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
					nameValuePairs.add(new BasicNameValuePair("facebook_id",facebook_id));
										
					nameValuePairs.add(new BasicNameValuePair("facebook_display_name",facebook_display_name));
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("email", email));
					nameValuePairs.add(new BasicNameValuePair("password", password ));
					nameValuePairs.add(new BasicNameValuePair("password_again", confirm));
					nameValuePairs.add(new BasicNameValuePair("auth_type", auth_type ));
					nameValuePairs.add(new BasicNameValuePair("avatar_id", avatar_id));
					nameValuePairs.add(new BasicNameValuePair("device_token", device_token ));
					nameValuePairs.add(new BasicNameValuePair("device_type", getString( R.string.device_type ))); 

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();

					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					// buffering the server response line by line
					String line = "";
					while ((line = bfrd.readLine()) != null)
						stringbuilder.append(line);

					if(parseRegistration(stringbuilder.toString())){
						
						Intent homeScreen = new Intent(BluffWarsActivity.this,
								HomeActivity.class);
						homeScreen.putExtra("show_splash", false);
						BluffWarsActivity.this.startActivity(homeScreen);
						BluffWarsActivity.this.finish();
						
					}

				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());
					// display toast
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",
							getString(R.string.connection_failed));
					b.putBoolean("display_progress", false);
					msg.setData(b);
					mHandler.sendMessage(msg);

				}
			}
		};
		sendRegistration.start();

	}

	/**
	 * Returns true only when success is set and all five data fields were read. commit runs after
	 * every getString, so if a field is missing, the exception skips commit and nothing is saved.
	 * commit is synchronous, so the keys are stored before the home screen is started.
	 */
	private boolean parseRegistration(String result) {

		try {

			boolean returnResult = true;
			
			JSONObject jObject = new JSONObject(result);
			boolean success = jObject.getBoolean("success");
			Message msg;
			Bundle b;

			if (success) {
				
				JSONObject jData = jObject.getJSONObject("data");
				
				SharedPreferences.Editor editor = savedGame.edit();
				editor.putString("Auth ID", jData.getString("auth_id"));
				editor.putString("Auth Type", jData.getString("auth_type"));
				editor.putString("Auth Token", jData.getString("auth_token"));
				editor.putString("Player ID", jData.getString("player_id"));
				editor.putString("Player Username", jData.getString("username"));
				editor.commit();
				
			} else {
				returnResult = false;
				msg = mHandler.obtainMessage();
				b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);

			}
			
			// The success path returns true, and a false "success" returns false after posting the
			// alert.
			return returnResult;

		} catch (JSONException je) {
			Log.e(TAG, "Error parsing json: " + je.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message",
					getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		// Reached only after a JSONException, whose toast has already been sent.
		return false;
	}
	
	/**
	 * From parseSearchResult the Facebook id arrives as both auth_id and password, with auth_type
	 * "facebook_id". Success handling matches postRegistration.
	 */
	private void postLogin(final String auth_id, final String auth_type, final String password) {

		Thread sendLogin = new Thread() {
			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_login);

				// Add your data
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
					nameValuePairs.add(new BasicNameValuePair("auth_id",auth_id));
					nameValuePairs.add(new BasicNameValuePair("auth_type", auth_type));
					nameValuePairs.add(new BasicNameValuePair("device_token", device_token ));
					nameValuePairs.add(new BasicNameValuePair("device_type", getString( R.string.device_type ))); 
					nameValuePairs.add(new BasicNameValuePair("password", password));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();

					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					// buffering the server response line by line
					String line = "";
					while ((line = bfrd.readLine()) != null)
						stringbuilder.append(line);

					if(parseLogin(stringbuilder.toString())){
						
						Intent homeScreen = new Intent(BluffWarsActivity.this,
								HomeActivity.class);
						homeScreen.putExtra("show_splash", false);
						BluffWarsActivity.this.startActivity(homeScreen);
						BluffWarsActivity.this.finish();
						
					}

				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());
					// display toast
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",
							getString(R.string.connection_failed));
					b.putBoolean("display_progress", false);
					msg.setData(b);
					mHandler.sendMessage(msg);

				}
			}
		};
		sendLogin.start();

	}

	/**
	 * Saves the same five keys as parseRegistration, so both paths leave identical stored state.
	 * onCreate checks three of these keys on the next launch.
	 */
	private boolean parseLogin(String result) {

		try {

			boolean returnResult = true;
			
			JSONObject jObject = new JSONObject(result);
			boolean success = jObject.getBoolean("success");
			Message msg;
			Bundle b;

			if (success) {
				
				JSONObject jData = jObject.getJSONObject("data");
				
				SharedPreferences.Editor editor = savedGame.edit();
				editor.putString("Auth ID", jData.getString("auth_id"));
				editor.putString("Auth Type", jData.getString("auth_type"));
				editor.putString("Auth Token", jData.getString("auth_token"));
				editor.putString("Player ID", jData.getString("player_id"));
				editor.putString("Player Username", jData.getString("username"));
				editor.commit();
				
			} else {
				returnResult = false;
				msg = mHandler.obtainMessage();
				b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);

			}
			
			return returnResult;

		} catch (JSONException je) {
			Log.e(TAG, "Error parsing json: " + je.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message",
					getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		
		return false;
	}
	
    @Override
    public void onRestart() {
        super.onRestart();

        // Unlike onCreate, only "Auth ID" is checked here; a non-empty value means a login
        // finished elsewhere, so this screen closes.
        String auth_id = savedGame.getString("Auth ID", "");

		if (auth_id.length() > 0) {
			BluffWarsActivity.this.finish();
		}
    	
    	((ImageView) findViewById(R.id.splash)).setVisibility(View.INVISIBLE);
    	
    }

	/**
	 * Forwarding lets the Facebook SDK complete the login it started, which then drives
	 * SessionStatusCallback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(BluffWarsActivity.this,
				requestCode, resultCode, data);
	}
	
	/**
	 * Set false after a failed registration so later focus gains in this activity do not retry it.
	 */
	private boolean hasNotifyService = true;
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		// Focus can return many times, for example after dialogs close, so registration is
		// attempted only while no token is stored and no attempt has failed.
		if( hasFocus ) {
			CommonUtilities.resizeViewToImageRatio( btnLoginFacebook );
			CommonUtilities.resizeViewToImageRatio( btnLoginEmail );
			CommonUtilities.resizeViewToImageRatio( btnRegister );
			CommonUtilities.fixBackgroundRepeat( findViewById(R.id.bg_white) );

			device_token = savedGame.getString("Device Token", "");

			Log.v(TAG, "GCM Device Token: " + device_token);
			
			// Progress disables the login buttons until registration finishes or fails, so login
			// posts normally carry the new token.
			if(device_token.length() ==0 && hasNotifyService){
				// display progress
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", true);
				msg.setData(b);
				mHandler.sendMessage(msg);
				
				Thread sendGCMRegister= new Thread() {
					public void run() {
			            try {
			                gcm = GoogleCloudMessaging.getInstance(BluffWarsActivity.this);
			                // register blocks on the network, which is why it runs on its own
			                // thread.
			                device_token = gcm.register("YOUR_GCM_SENDER_ID");
			                
			                Log.v(TAG, "Registered GCM Device Token: " + device_token);
			                
			                SharedPreferences.Editor editor = savedGame.edit();
							editor.putString("Device Token", device_token);
							editor.commit();
							
							// hide progress
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean("display_progress", false);
							msg.setData(b);
							mHandler.sendMessage(msg);
			            } catch (IOException ex) {
			                // device_token keeps the empty value loaded above, so later posts send
			                // an empty token.
			                hasNotifyService = false;
			            	Log.v(TAG, "Error: " + ex.getMessage());
			            	
			            	// hide progress
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean("display_progress", false);
							msg.setData(b);
							mHandler.sendMessage(msg);
			            }
					}
				};
				sendGCMRegister.start();
				
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop to bound one analytics session per visible period.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	/**
	 * Set in onDestroy and read by showBluffering to ignore progress messages that arrive late.
	 */
	private boolean mEnd = false;
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the views are cleared, so a progress message handled afterwards finds mEnd
        // true and skips the nulled buttons.
        mEnd = true;
        progressFrame = null;
        btnLoginFacebook = null;
        btnLoginEmail = null;
        btnRegister = null;
        savedGame = null;
        gcm = null;
	}

}
