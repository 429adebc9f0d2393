/*
 * Shows and edits the signed-in player's account. On create it reads the stored username from the
 * "Bluff Wars" preferences and, on a background thread, posts a lookup to the server. The JSON
 * reply is parsed on that thread and handed to UIStateHandler as a Bundle. On the main thread, the
 * handler fills the fields through displayAccount, which wires the save button one way for a
 * Facebook-linked account and another way for a plain one. Save and logout each post form data on
 * their own thread: a successful save rewrites the stored auth data, and a successful logout
 * blanks it and returns to the main screen.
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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {

	private final static String TAG = "AccountActivity";
	
	/**
	 * Read in onCreate for the username and sound setting, and nulled in onDestroy, so the worker
	 * threads open the same preferences file afresh instead of using this field.
	 */
	private SharedPreferences savedGame;
	
	/**
	 * Paths appended to CommonUtilities.SERVER_ADDRESS for the three POST requests made here:
	 * account lookup, account update and logout.
	 */
	private final static String app_search = "/player/search/bluffwars";
	private final static String app_update = "/accounts/update";
	private final static String app_logout = "/accounts/logout";
	
	// UI to Handler Message Types
	private static final String DISPLAY_ACCOUNT = "display_account";
	
	// Other variables
	private String player_username = "";
	/**
	 * Read once in onCreate and passed to every SoundOnClickListener made here, including the save
	 * listeners built later in displayAccount.
	 */
	private boolean saved_sfx = true;
	/**
	 * -1 until the account loads or an avatar is tapped; then the avatar to save.
	 */
	private int avatar = -1;
	
	// Variable controls
	private LinearLayout progressFrame;
	/**
	 * Filled by displayAccount after the lookup returns and read by the save listeners when the
	 * player taps save.
	 */
	private EditText txtFacebook, txtUsername, txtEmail, txtOldPassword, txtNewPassword, txtConfirm;
	private TextView titlePassword, titleAvatar;
	private LinearLayout areaPassword, areaAvatar;
	private ImageButton btnSave;
	/**
	 * Index i holds the button for avatar id i + 1, as wired in onCreate and redrawn by
	 * resetAvatar.
	 */
	private ImageButton btnAvatars[] = new ImageButton[5];
	/**
	 * Created before any request starts, so every worker thread has a handler to post to. It holds
	 * the activity only through a weak reference.
	 */
	private UIStateHandler mHandler;
	
	// Player saved data
	private String player_email = "";
	/**
	 * Bundle keys for the account message, written by parseStatsResult and read back in
	 * UIStateHandler.handleMessage.
	 */
	private static final String ACCOUNT_EMAIL = "account_email";
	private static final String ACCOUNT_USERNAME = "account_username";
	private static final String ACCOUNT_FACEBOOK = "account_is_facebook";
	private static final String ACCOUNT_DISPLAY_NAME = "account_display_name";
	private static final String ACCOUNT_AVATAR = "account_avatar";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Keeps the screen on for as long as this activity's window is shown.
	    getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_screen);
		
		// The same file that parseSaveAccount and postLogout rewrite. If no username is stored,
		// the empty default is still sent as the lookup query.
		savedGame = this.getSharedPreferences("Bluff Wars", android.content.Context.MODE_PRIVATE);
		player_username = savedGame.getString("Player Username", "");
		saved_sfx = savedGame.getBoolean("Sound Effects", true);
		
		/** Initialize sound **/
		CommonUtilities.initSound(getApplicationContext());
		
		/** View controls **/
		mHandler = new UIStateHandler(this);
		
		// One custom typeface is applied to the titles and to every text field below.
		Typeface font = CommonUtilities.getCustomFont(getAssets());
		
		TextView top_title = (TextView) findViewById(R.id.accountsets_title);
		top_title.setTypeface(font);
		
		titlePassword = (TextView) findViewById(R.id.passreset_title);
		titlePassword.setTypeface(font);
		
		titleAvatar = (TextView) findViewById(R.id.choose_title);
		titleAvatar.setTypeface(font);
		
		areaPassword = (LinearLayout) findViewById(R.id.passreset_bg_white);
		areaAvatar = (LinearLayout) findViewById(R.id.choose_bg_white);
		
		txtFacebook = (EditText) findViewById(R.id.facebook);
		txtFacebook.setTypeface(font);
		txtUsername = (EditText) findViewById(R.id.username);
		txtUsername.setTypeface(font);
		txtEmail = (EditText) findViewById(R.id.email);
		txtEmail.setTypeface(font);
		txtOldPassword = (EditText) findViewById(R.id.old_password);
		txtOldPassword.setTypeface(font);
		// Each password field gets its own transformation instance, so its typed characters are
		// masked by MyPasswordTransformationMethod.
		txtOldPassword.setTransformationMethod(new MyPasswordTransformationMethod());
		txtNewPassword = (EditText) findViewById(R.id.new_password);
		txtNewPassword.setTypeface(font);
		txtNewPassword.setTransformationMethod(new MyPasswordTransformationMethod());
		txtConfirm = (EditText) findViewById(R.id.confirm);
		txtConfirm.setTypeface(font);
		txtConfirm.setTransformationMethod(new MyPasswordTransformationMethod());

		// Setup avatar handlers
		btnAvatars[0] = (ImageButton) findViewById(R.id.avatar01);
		btnAvatars[1] = (ImageButton) findViewById(R.id.avatar02);
		btnAvatars[2] = (ImageButton) findViewById(R.id.avatar03);
		btnAvatars[3] = (ImageButton) findViewById(R.id.avatar04);
		btnAvatars[4] = (ImageButton) findViewById(R.id.avatar05);
		// The loop copies idx into the final local index because the anonymous listener can only
		// capture final locals. For example, tapping the third button sets avatar to 3 and
		// highlights that button alone.
		for (int idx = 0; idx < 5; idx ++) {
			final int index = idx;
			btnAvatars[idx].setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				public void onClick(View arg0) {
					super.onClick(arg0);
					avatar = index + 1;
					resetAvatar(avatar);
				}
			});
		}
		
		TextView bluffering = (TextView) findViewById(R.id.bluffering);
		bluffering.setTypeface(font);
		// Shown and hidden only through showBluffering, driven by DISPLAY_PROGRESS messages.
		progressFrame = (LinearLayout) findViewById(R.id.progress);
		
		// No listener is attached here. displayAccount adds one once the account has loaded, so
		// tapping save before then does nothing.
		btnSave = (ImageButton) findViewById(R.id.save);
		
		// Log out button
		ImageButton btnLogout = (ImageButton) findViewById(R.id.logout);
		btnLogout.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View arg0) {
				super.onClick(arg0);
				// No progress meter is shown for logout. The worker thread either reports failure
				// with a toast or alert, or finishes this screen on success.
				postLogout();
			}
		});
		
		// Back button
		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View arg0) {
				super.onClick(arg0);
				finish();
			}
		});
		
		// Fetch Account information		
		if (!CommonUtilities.isNetworkAvailable(this)) {
			// Without a network only a toast appears: the fields stay empty and save never gets a
			// listener.
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
			b.putString(UIStateHandler.TOAST_MSG, getString(R.string.no_internet));
			msg.setData(b);
			mHandler.sendMessage(msg);
		} else {
			Log.v(TAG, "Account: " + player_username);
			// Looks the player up by username. The reply is handled by parseStatsResult on the
			// worker thread.
			getPlayerStats(player_username, "username");
		}
	}
	
	private static final String ACCOUNT_AVATAR_ID = "avatar_id";
	/**
	 * Highlights only the button matching avatar_id and draws the other four plain. The sign is
	 * dropped, so 3 and -3 both highlight the third button, while 0 or any value above 5 leaves
	 * all five plain.
	 */
	private void resetAvatar(int avatar_id) {
		int idx = Math.abs(avatar_id);
		if (idx == 1) btnAvatars[0].setImageResource(R.drawable.btn_ava01_h); else btnAvatars[0].setImageResource(R.drawable.btn_ava01);
		if (idx == 2) btnAvatars[1].setImageResource(R.drawable.btn_ava02_h); else btnAvatars[1].setImageResource(R.drawable.btn_ava02);
		if (idx == 3) btnAvatars[2].setImageResource(R.drawable.btn_ava03_h); else btnAvatars[2].setImageResource(R.drawable.btn_ava03);
		if (idx == 4) btnAvatars[3].setImageResource(R.drawable.btn_ava04_h); else btnAvatars[3].setImageResource(R.drawable.btn_ava04);
		if (idx == 5) btnAvatars[4].setImageResource(R.drawable.btn_ava05_h); else btnAvatars[4].setImageResource(R.drawable.btn_ava05);
	}
	
	/**
	 * Starts a thread that posts the query and passes the raw reply text to parseStatsResult. Only
	 * that method and the catch below send messages, so the UI changes only when mHandler handles
	 * them.
	 */
	private void getPlayerStats(final String username, final String query_type) {
		
		Thread sendSearch = new Thread() {

			public void run() {

				// Uses a new client for each request. The body is read line by line and joined
				// without line breaks, which the JSON parser does not need.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						CommonUtilities.SERVER_ADDRESS + app_search);
				HttpResponse response;
				try {
					// retrievePostData supplies the base form fields for this activity, and the
					// two query fields are appended to that list.
					List<NameValuePair> nameValuePairs = CommonUtilities
							.retrievePostData(AccountActivity.this);
					nameValuePairs.add(new BasicNameValuePair(
							"query_type", query_type));
					nameValuePairs.add(new BasicNameValuePair(
							"query", username));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);

					InputStream in = response.getEntity().getContent();

					StringBuilder str = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					String line;

					for (;;) {
						line = bfrd.readLine();

						if (line == null) {
							break;
						}

						str.append(line);
					}

					Log.v(TAG, str.toString());

					parseStatsResult(str.toString());
				} catch (Exception e) {
					// Any failure while building, sending or reading the request, or a non-JSON
					// exception from parseStatsResult, ends here with a connection-failed toast
					// and the meter hidden.
					Log.v(TAG, "Failed: " + e.toString());

					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
					b.putString(UIStateHandler.TOAST_MSG,
							getString(R.string.connection_failed));
					b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendSearch.start();
	}
	
	/**
	 * Runs on the request thread, so it only builds Bundles and posts them. Exactly one message
	 * results: the server's failure text as an alert, a not-found alert, the first record of data
	 * for displayAccount, or the loading-failed toast.
	 */
	private void parseStatsResult(String pData) {
		try {
            JSONObject jObject = new JSONObject(pData);
            boolean success = jObject.getBoolean("success");
            // If the failure reply has no "message", getString throws and the catch below hides
            // the meter with a toast instead of the alert.
            if (!success) {
            	Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
				b.putBoolean(UIStateHandler.DISPLAY_ALERT, true);
				b.putString(UIStateHandler.ALERT_TITLE, getString(R.string.error_title));
				b.putString(UIStateHandler.ALERT_MSG, jObject.getString("message"));
				b.putString(UIStateHandler.ALERT_BTN, getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
            } else {
            	// isNull covers both a missing "data" key and a JSON null. An empty array passes
            	// this test and then throws at getJSONObject(0), which the catch below reports.
            	if (jObject.isNull("data")) {
            		// Alert player
            		Message msg = mHandler.obtainMessage();
        			Bundle b = new Bundle();
        			b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
        			b.putBoolean(UIStateHandler.DISPLAY_ALERT, true);
        			b.putString(UIStateHandler.ALERT_TITLE, getString(R.string.error_title));
        			b.putString(UIStateHandler.ALERT_MSG, getString(R.string.no_player_found));
        			b.putString(UIStateHandler.ALERT_BTN, getString(R.string.okay));
        			msg.setData(b);
        			mHandler.sendMessage(msg);
            	} else {
					JSONArray jStats = jObject.getJSONArray("data");
					JSONObject jData = jStats.getJSONObject(0);
					
            		// Display account
            		Message msg = mHandler.obtainMessage();
        			Bundle b = new Bundle();
        			b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
        			b.putBoolean(DISPLAY_ACCOUNT, true);
        			// A missing avatar_id, username, email, facebook_id or facebook_display_name
        			// throws to the catch below, so the account screen is either filled completely
        			// or not at all.
        			b.putInt(ACCOUNT_AVATAR, jData.getInt(ACCOUNT_AVATAR_ID));
        			b.putString(ACCOUNT_USERNAME, jData.getString("username"));
        			b.putString(ACCOUNT_EMAIL, jData.getString("email"));
        			// The account counts as Facebook-linked when facebook_id is non-empty, so an
        			// empty string gives a plain account.
        			b.putBoolean(ACCOUNT_FACEBOOK, jData.getString("facebook_id").length() > 0);
        			b.putString(ACCOUNT_DISPLAY_NAME, jData.getString("facebook_display_name"));
        			msg.setData(b);
        			mHandler.sendMessage(msg);	
            	}
            }
        } catch (JSONException e) {
        	// Parse errors hide the progress meter and say the account failed to load.
        	Log.e(TAG, "Error parsing json: " + e.toString());
        	Message msg = mHandler.obtainMessage();
        	Bundle b = new Bundle();
        	b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
        	b.putString(UIStateHandler.TOAST_MSG, getString(R.string.loading_failed));
        	b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
        	msg.setData(b);
        	mHandler.sendMessage(msg);
        }
	}
	
	/**
	 * Sends only the fields that change. Passwords go when both old and new are non-empty, the
	 * avatar when it is above zero, and the email when it is non-empty. The Facebook path passes
	 * "" and 0, so it sends only the username with the base fields. The plain path passes "" when
	 * the email is unchanged.
	 */
	private void postSaveAccount(final String username, final String email, final String old_pass, final String new_pass, final int avatar) {
		
		Thread sendSearch = new Thread() {

			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						CommonUtilities.SERVER_ADDRESS + app_update);
				HttpResponse response;
				try {
					List<NameValuePair> nameValuePairs = CommonUtilities
							.retrievePostData(AccountActivity.this);
					nameValuePairs.add(new BasicNameValuePair(
							"new_username", username));
					if (old_pass.length() > 0 && new_pass.length() > 0) {
						nameValuePairs.add(new BasicNameValuePair(
								"old_password", old_pass));
						nameValuePairs.add(new BasicNameValuePair(
								"new_password", new_pass));
					}
					// Zero means no avatar change. The -1 value never reaches here, because the
					// save listener stops on it first.
					if (avatar > 0) {
						nameValuePairs.add(new BasicNameValuePair(
								ACCOUNT_AVATAR_ID, avatar + ""));
					}
					if (email.length() > 0)
						nameValuePairs.add(new BasicNameValuePair(
								"email", email));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);

					InputStream in = response.getEntity().getContent();

					StringBuilder str = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					String line;

					for (;;) {
						line = bfrd.readLine();

						if (line == null) {
							break;
						}

						str.append(line);
					}

					// parseSaveAccount runs on this same thread and posts its own result messages.
					parseSaveAccount(str.toString());
				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());

					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
					b.putString(UIStateHandler.TOAST_MSG,
							getString(R.string.connection_failed));
					b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendSearch.start();
	}

	/**
	 * On success, stores the returned auth fields and username from data, then toasts the name
	 * from data.player. On failure it shows the server's message as an alert, and on a parse error
	 * it shows the connection-failed toast.
	 */
	private void parseSaveAccount(String pData) {
		try {
			JSONObject jObject = new JSONObject(pData);
			boolean success = jObject.getBoolean("success");
			if (!success) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
				b.putBoolean(UIStateHandler.DISPLAY_ALERT, true);
				b.putString(UIStateHandler.ALERT_TITLE,
						getString(R.string.error_title));
				b.putString(UIStateHandler.ALERT_MSG,
						jObject.getString("message"));
				b.putString(UIStateHandler.ALERT_BTN, getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				// Save authentication data to SharedPreferences
				JSONObject jData = jObject
						.getJSONObject("data");
				// Fetched before any preference write, so a reply without player fails before
				// anything is stored.
				JSONObject jPlayer = jData.getJSONObject("player");
				// If any key below is missing, getString throws before commit(), so no partial
				// auth data is written, and the catch below hides the meter with a toast.
				// Read again here: the screen may be gone, and its savedGame with it, by now.
				SharedPreferences.Editor ed = getSharedPreferences("Bluff Wars", android.content.Context.MODE_PRIVATE).edit();
				ed.putString("Auth ID",
						jData.getString("auth_id"));
				ed.putString("Auth Type",
						jData.getString("auth_type"));
				ed.putString("Auth Token",
						jData.getString("auth_token"));
				ed.putString("Player ID", jData.getString("player_id"));
				// Storing the returned username means the next lookup in onCreate queries the
				// account's current name after a rename.
				ed.putString("Player Username", jData.getString("username"));
				ed.commit();

				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
				b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
				// For example, a player name of ace gives "ace " followed by the saved_account
				// string.
				b.putString(UIStateHandler.TOAST_MSG, jPlayer.getString("username") + " " + getString(R.string.saved_account));
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
			b.putString(UIStateHandler.TOAST_MSG, getString(R.string.connection_failed));
			b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the main thread from UIStateHandler. It keeps the loaded email so a save can tell
	 * whether it changed, fills the fields, then attaches one of two save listeners. Calling it
	 * again replaces the earlier listener.
	 */
	public void displayAccount(String email, String username, boolean is_facebook, String display_name, int avatar_id) {
		player_email = email;
		txtEmail.setText(player_email);
		txtUsername.setText(username);
		
		if (is_facebook) {
			// A Facebook-linked account gets a read-only email and display name, and the password
			// and avatar sections are removed, so only the username can be changed.
			txtEmail.setTextColor(getResources().getColor(R.color.clear_white));
			txtEmail.setEnabled(false);
			txtEmail.setInputType(InputType.TYPE_NULL);
			
			txtFacebook.setEnabled(false);
			txtFacebook.setText(display_name);
			
			titlePassword.setVisibility(View.GONE);
			areaPassword.setVisibility(View.GONE);
			titleAvatar.setVisibility(View.GONE);
			areaAvatar.setVisibility(View.GONE);
			
			btnSave.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				public void onClick(View arg0) {
					super.onClick(arg0);
					if (!CommonUtilities.isNetworkAvailable(AccountActivity.this)) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
						b.putString(UIStateHandler.TOAST_MSG, getString(R.string.no_internet));
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						String username = txtUsername.getText().toString();
						if (username.length() <= 0) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
							b.putString(UIStateHandler.TOAST_MSG, getString(R.string.blank_fields));
							msg.setData(b);
							mHandler.sendMessage(msg);
						} else {
							// The meter is shown before the request starts. The reply or error
							// message hides it again.
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, true);
							msg.setData(b);
							mHandler.sendMessage(msg);
							
							// Execute post
							postSaveAccount(username, "", "", "", 0);
						}
					}
				}
			});
		} else {
			// Highlights the server's avatar and keeps it as the one to save.
			avatar = avatar_id;
			resetAvatar(avatar);
			// Plain accounts have no Facebook name, so that field is removed from the layout.
			txtFacebook.setVisibility(View.GONE);
			btnSave.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				public void onClick(View arg0) {
					super.onClick(arg0);
					if (!CommonUtilities.isNetworkAvailable(AccountActivity.this)) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
						b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
						b.putString(UIStateHandler.TOAST_MSG, getString(R.string.no_internet));
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						String username = txtUsername.getText().toString();
						String email = txtEmail.getText().toString();
						String old_password = txtOldPassword.getText().toString();
						String new_password = txtNewPassword.getText().toString();
						String confirm = txtConfirm.getText().toString();
						// The checks run in order and stop at the first one that fails: blank
						// username, blank email, partly filled passwords, new and confirm
						// different, then no avatar chosen. Each failure shows a toast and sends
						// nothing.
						if (username.length() <= 0) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
							b.putString(UIStateHandler.TOAST_MSG, getString(R.string.blank_fields));
							msg.setData(b);
							mHandler.sendMessage(msg);
						} else {
							if (email.length() <= 0) {
								Message msg = mHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
								b.putString(UIStateHandler.TOAST_MSG, getString(R.string.blank_fields));
								msg.setData(b);
								mHandler.sendMessage(msg);
							} else {
								// True when at least one password field is filled but not all
								// three. For example, old and new filled with confirm empty gives
								// blank_password, while all three empty skips any password change.
								if ((old_password.length() > 0 || new_password.length() > 0 || confirm.length() > 0) && (old_password.length() <= 0 || new_password.length() <= 0 || confirm.length() <= 0)) {
									Message msg = mHandler.obtainMessage();
									Bundle b = new Bundle();
									b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
									b.putString(UIStateHandler.TOAST_MSG, getString(R.string.blank_password));
									msg.setData(b);
									mHandler.sendMessage(msg);
								} else {
									// Reached only when the three fields are all empty or all
									// filled. The length checks let the all-empty case pass
									// through to the avatar check.
									if (old_password.length() > 0 && new_password.length() > 0 && confirm.length() > 0 && !new_password.equals(confirm)) {
										Message msg = mHandler.obtainMessage();
										Bundle b = new Bundle();
										b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
										b.putString(UIStateHandler.TOAST_MSG, getString(R.string.passwords_different));
										msg.setData(b);
										mHandler.sendMessage(msg);	
									} else {
										// Set by displayAccount or a tap on an avatar
										// button.
										if (avatar == -1) {
											Message msg = mHandler.obtainMessage();
											Bundle b = new Bundle();
											b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
											b.putString(UIStateHandler.TOAST_MSG, getString(R.string.select_avatar));
											msg.setData(b);
											mHandler.sendMessage(msg);	
										} else {
											// Sends "" for the email when it equals the loaded
											// one, so postSaveAccount leaves email out. The
											// confirm field is checked above but never sent.
											Message msg = mHandler.obtainMessage();
											Bundle b = new Bundle();
											b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, true);
											msg.setData(b);
											mHandler.sendMessage(msg);
											
											// Execute post
											postSaveAccount(username, email.equals(player_email)?"":email, old_password, new_password, avatar);
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Posts only the base form fields. On success it blanks the five stored auth values, starts
	 * BluffWarsActivity with show_splash false and finishes this screen, all from the request
	 * thread.
	 */
	private void postLogout() {
		
		Thread sendSearch = new Thread() {

			public void run() {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						CommonUtilities.SERVER_ADDRESS + app_logout);
				HttpResponse response;
				try {
					List<NameValuePair> nameValuePairs = CommonUtilities
							.retrievePostData(AccountActivity.this);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);

					InputStream in = response.getEntity().getContent();

					StringBuilder str = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					String line;

					for (;;) {
						line = bfrd.readLine();

						if (line == null) {
							break;
						}

						str.append(line);
					}

					Log.v(TAG, str.toString());

					// A separate try, so a reply that fails to parse is only logged and does not
					// reach the connection-failed toast of the outer catch.
					try {
			            JSONObject jObject = new JSONObject(str.toString());
			            boolean success = jObject.getBoolean("success");
			            if (!success) {
			            	Message msg = mHandler.obtainMessage();
			    			Bundle b = new Bundle();
			    			b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
			    			b.putBoolean(UIStateHandler.DISPLAY_ALERT, true);
			    			b.putString(UIStateHandler.ALERT_TITLE, getString(R.string.error_title));
			    			b.putString(UIStateHandler.ALERT_MSG, jObject.getString("message"));
			    			b.putString(UIStateHandler.ALERT_BTN, getString(R.string.okay));
			    			msg.setData(b);
			    			mHandler.sendMessage(msg);
			            } else {
			            	// Erase data from Shared Preferences
							SharedPreferences.Editor ed = getSharedPreferences("Bluff Wars", android.content.Context.MODE_PRIVATE).edit();
							// These keys match those written by parseSaveAccount. They are set to
							// empty strings rather than removed.
							ed.putString("Auth ID","");
							ed.putString("Auth Type","");
							ed.putString("Auth Token","");
							ed.putString("Player ID", "");
							ed.putString("Player Username", "");
							ed.commit();

							// Send back to main screen
							Intent loginScreen = new Intent(AccountActivity.this, com.zendarex.bluffwars.lib.BluffWarsActivity.class);
					    	loginScreen.putExtra("show_splash", false);
					    	startActivity(loginScreen);

							finish();
			            }
			        } catch (JSONException e) {
			            Log.e(TAG, "Error parsing json: " + e.toString());
			        }
				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());

					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(UIStateHandler.DISPLAY_TOAST, true);
					b.putString(UIStateHandler.TOAST_MSG,
							getString(R.string.connection_failed));
					b.putBoolean(UIStateHandler.DISPLAY_PROGRESS, false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendSearch.start();
	}
	
	/** Show bluffering progress meter **/
	public void showBluffering(boolean show_hide) {
		// Hiding uses INVISIBLE, so the frame keeps its place in the layout and the rest of the
		// screen does not shift.
		if (show_hide) {
			progressFrame.setVisibility(View.VISIBLE);
		} else {
			progressFrame.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Runs each time the window gains focus, reapplying the background fix to the root
			// view and three background areas.
			CommonUtilities.fixBackgroundRepeat(this.findViewById(R.id.screen));
			CommonUtilities.fixBackgroundRepeat(this.findViewById(R.id.accountsets_bg_white));
			CommonUtilities.fixBackgroundRepeat(areaPassword);
			CommonUtilities.fixBackgroundRepeat(areaAvatar);
		}
	}
	
    @Override
    public void onStart() {
    	super.onStart();
        // The analytics session opens in onStart and closes in onStop, so it spans the time the
        // screen is visible.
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
    	
    	// Drawables under the root view are unbound before the view fields are dropped.
    	CommonUtilities.unbindDrawables(findViewById(R.id.screen));
    	
    	// Views
    	progressFrame = null;
    	txtFacebook = null;
    	txtUsername = null;
    	txtEmail = null;
    	txtOldPassword = null;
    	txtNewPassword = null;
    	txtConfirm = null;
    	titlePassword = null;
    	titleAvatar = null;
    	areaPassword = null;
    	areaAvatar = null;
    	
    	btnSave = null;
    	btnAvatars = null;
    	
    	// Other objects
    	savedGame = null;
    	// Requests still running post their replies to the handler, which drops them from here on
    	mHandler.mActivity.clear();
    	
    	// Requests a garbage collection after the views and preferences have been released.
    	System.gc();
    	Log.v(TAG, "Destroyed");
    }
	/**
	 * Runs on the main thread, where onCreate created it, and turns each message Bundle into UI
	 * actions. One Bundle may ask for several actions, checked in this order: toast, alert,
	 * progress meter, then account display. It is a static class holding a weak reference, so a
	 * queued message cannot keep a destroyed activity alive.
	 */
	private static final class UIStateHandler extends Handler {

		public UIStateHandler(AccountActivity activity) {
			mActivity = new WeakReference<AccountActivity>(activity);
		}

		/**
		 * Cleared by onDestroy, after which handleMessage drops every message.
		 */
		private final WeakReference<AccountActivity> mActivity;

		// Message Bundles
		/** Show any general alert. **/
		public static final String DISPLAY_ALERT = "display_alert";
		/** Title of the alert to display. **/
		public static final String ALERT_TITLE = "alert_title";
		/** Message of the alert to display. **/
		public static final String ALERT_MSG = "alert_message";
		/** Button Text of the alert to display. **/
		public static final String ALERT_BTN = "alert_button";
		/** Icon of the alert to display. **/
		public static final String ALERT_ICON = "alert_icon";
		/** Display a toast notification **/
		public static final String DISPLAY_TOAST = "display_toast";
		/** What the toast notification should say **/
		public static final String TOAST_MSG = "toast_message";
		/** Toggle the progress meter **/
		public static final String DISPLAY_PROGRESS = "display_progress";
		
		@Override
		public void handleMessage(Message msg) {
			AccountActivity act = mActivity.get();
			if (act == null)
				return;

			if (msg.getData().getBoolean(DISPLAY_TOAST)) {
				Toast.makeText(act, msg.getData().getString(TOAST_MSG),
						Toast.LENGTH_SHORT).show();
			}
			// The dialog cannot be dismissed with back, and its single button has no listener, so
			// it only closes the dialog. No Bundle built here sets ALERT_ICON, so getInt yields 0.
			if (msg.getData().getBoolean(DISPLAY_ALERT)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString(ALERT_TITLE))
						.setMessage(msg.getData().getString(ALERT_MSG))
						.setCancelable(false)
						.setIcon(msg.getData().getInt(ALERT_ICON))
						.setPositiveButton(msg.getData().getString(ALERT_BTN),
								null);
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Uses containsKey rather than getBoolean, because false is a real request to hide the
			// meter, while an absent key must leave the meter as it is.
			if (msg.getData().containsKey(DISPLAY_PROGRESS))
				act.showBluffering(msg.getData().getBoolean(DISPLAY_PROGRESS));
			
			// Game Screens
			if (msg.getData().getBoolean(DISPLAY_ACCOUNT))
				act.displayAccount(msg.getData().getString(ACCOUNT_EMAIL), msg.getData().getString(ACCOUNT_USERNAME), 
						msg.getData().getBoolean(ACCOUNT_FACEBOOK), msg.getData().getString(ACCOUNT_DISPLAY_NAME), msg.getData().getInt(ACCOUNT_AVATAR));
		}
	}
}
