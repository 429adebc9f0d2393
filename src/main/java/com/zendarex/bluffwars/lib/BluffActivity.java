/*
 * Shows one trivia question so the player can type a fake answer (a "bluff"), sends that answer to
 * the game server, and then moves on to the answer screen or a closing "bridge" overlay. onCreate
 * reads the game, question and category from the launching Intent. It then either parses a
 * built-in tutorial JSON string or starts getQuestion, which POSTs on a worker thread and hands
 * the reply to parseQuestion. parseQuestion packs the fields into a Bundle and sends it to
 * UIStateHandler, which calls displayBluff on the main thread. The submit button checks the answer
 * and calls postBluff; parseBluffResult then opens AnswerActivity or asks the handler for
 * displayBridge2. A "Go Home" flag in SharedPreferences, written by goHome and read in onResume,
 * closes this screen whenever a return home has been requested.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Iterator;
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

/**
 * Fields are written on the main thread, while the worker threads started by getQuestion and
 * postBluff read player_id and mHandler. View changes from those threads go through UIStateHandler
 * messages.
 */
public class BluffActivity extends Activity {

	private final String TAG = "BluffActivity";
	
	/**
	 * Bundle flags that UIStateHandler checks to decide which screen to build. The senders and the
	 * handler must use the same strings.
	 */
	private static final String DISPLAY_BLUFF_SCREEN = "display_bluff_screen";
	private static final String DISPLAY_BRIDGE_2 = "show_bridge_2";

	/**
	 * Bundle keys for the question message built in parseQuestion and unpacked in
	 * UIStateHandler.handleMessage. The values only need to match on both sides, not match the
	 * field names.
	 */
	private static final String QUESTION_NUMBER = "question_number";
	private static final String QUESTION_TITLE = "title";
	private static final String QUESTION = "question";
	private static final String QUESTION_MEDIA = "quesiton_media";
	private static final String BLUFF_BUCKS = "bluff_bucks";
	private static final String OPPONENTS = "opponents";
	private static final String DISPLAY_AVATAR = "display_avatar";
	private static final String AVATAR_ID = "avatar_id";
	private static final String AVATAR_USERNAME = "avatar_username";
	private static final String BLUFF_CATEGORY_NAME = "bluff_category_name";
	private static final String BLUFF_CATEGORY = "bluff_category";
	private static final String CHAT = "chat";
	
	/**
	 * This default is kept only in tutorial mode, because onCreate overwrites it from preferences
	 * when how_to_play is false. parseQuestion compares it with each player's "user_id", and
	 * parseBluffResult uses it as the key into "players".
	 */
	private String player_id = "3";
	/**
	 * Both stay -1 when the Intent omits them, and they are pasted straight into the request
	 * paths.
	 */
	private int game_id = -1;
	private int question_number = -1;
	private boolean saved_sfx = true;
	
	/**
	 * Path pieces joined around game_id and question_number, then appended to
	 * CommonUtilities.SERVER_ADDRESS. For example, game 12 and question 3 give
	 * "/engine/game/12/question/3/fetch" for a fetch and "/engine/game/12/question" for a new
	 * question.
	 */
	private final String app_new_1 = "/engine/game/";
	private final String app_new_2 = "/question";

	private final String app_fetch_1 = "/engine/game/";
	private final String app_fetch_2 = "/question/";
	private final String app_fetch_3 = "/fetch";

	private final String app_bluff_1 = "/engine/game/";
	private final String app_bluff_2 = "/question/";
	private final String app_bluff_3 = "/bluff";
	
	private LinearLayout progressFrame;
	private ImageButton homeButton;
	private ImageButton chatButton;
	/**
	 * mChatFlash keeps changeChatColor rescheduling itself, and mChatInvert picks which image the
	 * next tick shows.
	 */
	private boolean mChatFlash = true;
	private boolean mChatInvert = true;
	private TextView txt_bluffbucks;
	private TextView txt_number;
	private TextView txt_opponents;
	private TextView txt_title;
	private TextView txt_question;
	private TextView category;
	private EditText txt_answer;
	private LinearLayout watermark;
	private ImageView txtbar_image;
	private FrameLayout image_layout;
	private ImageView image_top;
	private ImageView image_top_arrow;
	private ImageView image_bottom_arrow;
	private ImageView image;
	private ImageButton btn_submit;
	private FrameLayout image_frame;
	/**
	 * These work the same way for the image arrow in changeArrowColor.
	 */
	private boolean mArrowFlash = true;
	private boolean mArrowInvert = true;
	private Typeface font;

	/**
	 * Tutorial mode uses no network and no ads, loads the question from a string resource, and
	 * makes submit go straight to AnswerActivity.
	 */
	private boolean how_to_play = false;
	/**
	 * The limit is used only by the counter text and the submit check; it is not an input filter.
	 * Typing 95 characters is therefore allowed, the counter reads -5, and submit is refused.
	 */
	private final int MAX_CHARACTERS = 90;
	
	/**
	 * This becomes true only for the free build outside the tutorial. Both ad checks also require
	 * interstitial to be non-null.
	 */
	private boolean hasAds = false;
	private FrameLayout bridge;
	private InterstitialAd interstitial;
	private UIStateHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The keep-screen-on flag is added to the window before super.onCreate and setContentView
		// run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.bluff_screen);
		} catch (Exception e) {
			//Failed to load view, go home.
			Log.e(TAG,"Failed to Load Screen: " + e.toString());
			// goHome writes the flag and finishes. The return skips all the findViewById calls,
			// which would fail with no layout set.
			goHome();
			return;
		}
		
		// The handler is created on the main thread, so it delivers messages there. It must exist
		// before getQuestion or the offline branch can send anything.
		mHandler = new UIStateHandler(this);
		CommonUtilities.initSound(getApplicationContext());
		
		Intent intent = getIntent();
		how_to_play = intent.getBooleanExtra("how_to_play", false);
		game_id = intent.getIntExtra("game_id", -1);
		question_number = intent.getIntExtra("question_number",-1);
		// A category above -1 means "start a new question in this category"; -1 means "fetch the
		// existing question_number".
		int category_id = intent.getIntExtra("category_id", -1);
		
		Log.v(TAG,"Category selected: "+category_id);
		
		if (!how_to_play) {

    		// Ads are set up only when the device_type resource equals "android_free".
    		if (getString(R.string.device_type).equals("android_free")) {
    			
	    		interstitial = new InterstitialAd(this);
	    		interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
	    		// Closing the interstitial leads home, so the ad is the last thing shown after a
	    		// bluff.
	    		interstitial.setAdListener(new AdListener() {
    	            @Override
    	            public void onAdClosed() {
    	            	goHome();
    	            	Log.v(TAG,"Closed Ad: Go Home");
    	            }
    	        });
	    		
	    		hasAds = true;
    		} else {
    			Log.v(TAG,"No Ads in full version.");
    			hasAds = false;
    		}
		}
		
    	
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		
		if ( !how_to_play ) {
			player_id = savedGame.getString("Player ID", "");
		}
		// The sound-effects setting is passed to every SoundOnClickListener below.
		saved_sfx = savedGame.getBoolean("Sound Effects", true);
		
		font = CommonUtilities.getCustomFont(getAssets());
		txt_bluffbucks = (TextView) findViewById(R.id.bb_top);
		txt_number = (TextView) findViewById(R.id.number);
		txt_opponents = (TextView) findViewById(R.id.opponents);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_question = (TextView) findViewById(R.id.txt_question);
		txt_answer = (EditText) findViewById(R.id.answer);
		watermark = (LinearLayout) findViewById(R.id.watermark);
		category = (TextView) findViewById(R.id.category);
		
		//Set fonts to custom
		category.setTypeface(font,Typeface.BOLD);
		txt_bluffbucks.setTypeface(font);
		txt_number.setTypeface(font);
		txt_opponents.setTypeface(font);
		txt_title.setTypeface(font,Typeface.BOLD);
		txt_question.setTypeface(font);
		txt_answer.setTypeface(font);
		TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
		txt_bluffering.setTypeface(font);
		
		//In-app Notification
		progressFrame = (LinearLayout) findViewById(R.id.progress);		
		homeButton = (ImageButton) findViewById(R.id.home);
		chatButton = (ImageButton) findViewById(R.id.chat);
		
		// The chat button is only dimmed in the tutorial; displayBluff never gives it a click
		// listener in that mode.
		if ( how_to_play ) {
			chatButton.getDrawable().mutate().setAlpha(150);
		}
		
		txtbar_image = (ImageView) findViewById(R.id.txtbar_image);
		image_layout = (FrameLayout) findViewById(R.id.image_layout);
		image_top = (ImageView) findViewById(R.id.image_top);
		image_top_arrow = (ImageView) findViewById(R.id.image_top_arrow);
		image_frame = (FrameLayout) findViewById(R.id.image_frame);
		
		image = (ImageView) findViewById(R.id.image);
		image_bottom_arrow = (ImageView) findViewById(R.id.image_bottom_arrow);
		
		TextView txt_loading = (TextView) findViewById(R.id.loading_image_text);
		txt_loading.setTypeface(font);
		
		//Animate character count
		final TextView charCount = (TextView) findViewById(R.id.chars);
		// The counter starts at the full limit, for example "90" followed by the "left" string.
		charCount.setText(MAX_CHARACTERS+getString(R.string.left));
		charCount.setTypeface(font);
		
		txt_answer.setLines(3);
		txt_answer.setHorizontallyScrolling(false);
		txt_answer.setVerticalScrollBarEnabled(true);
		txt_answer.setMovementMethod(new ScrollingMovementMethod());
		
		txt_answer.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// The counter is recalculated from the whole text length on every change, so
				// pasting and deleting keep it correct.
				charCount.setText( (MAX_CHARACTERS - s.length()) + getString(R.string.left));

			}
		});
		
		// The key action is not checked, so both the down and the up event of Enter are consumed.
		// A hardware Enter hides the keyboard and never adds a newline.
		txt_answer.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				// If the event is on the "enter" button
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Close keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txt_answer.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		if ( how_to_play ) {
			
			// The tutorial string goes through the same parser as a server reply, so it must have
			// the same JSON shape. Even here the screen is built later through the handler
			// message.
			parseQuestion(getString(R.string.tutorial_bluff));
			progressFrame.setVisibility(View.INVISIBLE);
			
		} else {
			
			//Verify connectivity
			if ( !CommonUtilities.isNetworkAvailable(this) ) {
				
				//Let them know why nothing happened.
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_toast", true);
				b.putString("toast_message",getString(R.string.no_internet));
				msg.setData(b);
				mHandler.sendMessage(msg);
				
			} else {
				
				// For example, game 12 with category 4 posts to "/engine/game/12/question" with
				// category_id=4 added to the form fields.
				if ( category_id > -1 ) {
					
					//Get a new question with user selected category
					getQuestion(app_new_1+game_id+app_new_2, category_id);
				} else {
					
					//Get question data.
					getQuestion(app_fetch_1+game_id+app_fetch_2+question_number+app_fetch_3, category_id);
				}
			}			
		}
		
		// This is assigned after the question request starts, but displayBluff can only run from a
		// handler message on the main thread after onCreate returns, so btn_submit is set by then.
		btn_submit = (ImageButton) findViewById(R.id.submit);

		if ( how_to_play ) {
			
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The tutorial's first overlay starts disabled. onWindowFocusChanged enables it, so
			// taps that arrive before the window has focus are ignored.
			bridge = (FrameLayout) inflater.inflate(R.layout.bridge_1, null);
			
			bridge.setEnabled(false);
			
			TextView txt_bubble = (TextView) bridge.findViewById(R.id.txt_bubble);
			txt_bubble.setTypeface(font);

			bridge.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
				public void onClick(View view) {
					super.onClick(view);
					
					// Removing the listener makes this tap a one-time step. The overlay is hidden
					// a few lines below anyway.
					bridge.setClickable(true);
					bridge.setOnClickListener(null);
					
					// The second overlay reuses the bridge layout with left-facing images. Its top
					// and bottom parts slide away when it is tapped.
					final FrameLayout bridge_slide = (FrameLayout) inflater.inflate(R.layout.bridge_slide, null);
							
					//Change the Flubb image
					final LinearLayout bridgeTop = (LinearLayout) bridge_slide.findViewById(R.id.top);		
					final TextView txtBubble = (TextView) bridge_slide.findViewById(R.id.txt_bubble);		
					txtBubble.setTypeface(font);
					ImageView bridgeFlubb = (ImageView) bridge_slide.findViewById(R.id.flubb);
					bridgeFlubb.setImageResource(R.drawable.flubb_bridge_left);
					ImageView bridgeBubble = (ImageView) bridge_slide.findViewById(R.id.bubble);
					bridgeBubble.setImageResource(R.drawable.bubble_large_left);
					final TextView bridgeBottom = (TextView) bridge_slide.findViewById(R.id.bottom);
					bridgeBottom.setTypeface(font);
					
					final Animation slideTop = AnimationUtils.loadAnimation(BluffActivity.this, R.anim.slide_top);
			    	final Animation slideBottom = AnimationUtils.loadAnimation(BluffActivity.this, R.anim.slide_bottom);
					
					// This tap is also one-time. It starts both slide animations, and the listener
					// on slideTop hides the whole overlay when the top animation ends.
					bridge_slide.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
						public void onClick(View view) {
							super.onClick(view);
							
							bridge_slide.setClickable(true);
							bridge_slide.setOnClickListener(null);
							
							bridgeTop.startAnimation(slideTop);
							bridgeBottom.startAnimation(slideBottom);
							
							// The listener is attached right after startAnimation, before any
							// frame is drawn, so the end callback is not missed.
							slideTop.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationEnd(Animation animation) {
									bridge_slide.setVisibility(FrameLayout.GONE);
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
									
								}

								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
							});
							
						}
					});

					// The slide overlay is added to the same parent as the first bridge, the
					// screen layout, so it covers the question in the same place.
					FrameLayout layout = (FrameLayout) bridge.getParent();
					layout.addView(bridge_slide);
					bridge.setVisibility(FrameLayout.GONE);
					
				}
			});
			
			FrameLayout layout = (FrameLayout) findViewById(R.id.screen);
			layout.addView(bridge);
		}

	}
    
    /**
     * Runs a form POST on a new thread and feeds the whole reply text to parseQuestion on that
     * same thread. Any exception, including network errors or an unreadable reply, ends in a
     * connection_failed toast.
     */
    private void getQuestion(final String app_target, final int category_id) {

    	Thread sendCategory = new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_target);
				
				try {
					
					// The shared post fields come from CommonUtilities. category_id is added only
					// for new-question requests.
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(BluffActivity.this);
					
					if ( category_id > -1 ) {
						nameValuePairs.add(new BasicNameValuePair("category_id", ""+category_id));
					}
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();
					// Lines are joined with no separator. The JSON is still valid because JSON
					// needs no newlines between tokens.
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
					String line;
					while(( line = bfrd.readLine()) != null){
						stringbuilder.append(line);
					}
					
					Log.v(TAG,stringbuilder.toString());
					// parseQuestion touches no views; it only sends handler messages, so it is
					// fine to call it from this worker thread.
					parseQuestion(stringbuilder.toString());
					
				} catch (Exception e) {

					// print error message
					Log.v(TAG,"Failed: " + e.toString());
					
					//Let them know we couldn't connect to servers
					// Build and send message
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);

				}	
			}
    	};
    	
    	sendCategory.start();
    }
    
    
    /**
     * Expects {"success", "data": {"new_question", "players", "new_messages"}} on success and
     * {"success": false, "message"} otherwise. It reports either case, or a parse failure, as
     * exactly one handler message.
     */
    private void parseQuestion(String json) {
	    
		try {
			
			JSONObject jObject = new JSONObject(json);
			
			// Success, parse the JSON
			boolean success = jObject.getBoolean("success");
			
			if (success) {
				
				JSONObject jData = jObject.getJSONObject("data");
				JSONObject jQuestion = jData.getJSONObject("new_question");
				JSONObject jPlayer = null;
				JSONObject jMyPlayer = null;
				
				JSONObject jPlayers = jData.getJSONObject("players");
				// JSONObject key order is not fixed, so "first opponent" below means whichever key
				// the iterator yields first.
				Iterator<?> keys = jPlayers.keys();
				String players = "";
				String facebook_name;
				String avatarString;
				boolean displayAvatar = true;
				long avatar_id = 0;
				String avatar_username = "";
				
				while( keys.hasNext() ){
					String key = (String)keys.next();

		            jPlayer = jPlayers.getJSONObject(key);

		            //Check to see if it's my user_id
		            if ( player_id.compareTo(jPlayer.getString("user_id")) != 0) {
		            	
		            	facebook_name = jPlayer.getString("facebook_display_name");
			            
			            // The display name is used when it is not empty; otherwise the username
			            // is.
			            if ( facebook_name.length() > 0 ) {
			            	facebook_name = facebook_name;
			            } else {
			            	facebook_name = jPlayer.getString("username");
			            }
			            
			            // Only the first opponent's avatar data is recorded. A second opponent
			            // turns the avatar off; for example, opponents "X" and "Y" give "X, Y"
			            // with displayAvatar false.
			            if ( players.length() > 0 )
				            displayAvatar = false;
			            else {
			            	//Make note of who is opponent to create avatar button
			            	avatarString = jPlayer.getString("avatar_id");
			            	// An empty avatar_id leaves 0, which displayBluff treats as a built-in
			            	// avatar because it is at most 5.
			            	if ( avatarString.length() > 0 ) {
			            		avatar_id = Long.parseLong(avatarString);
			            	}
			            	avatar_username = jPlayer.getString("username");
			            }
			            players = players+(players.length() > 0 ? ", " : "") + facebook_name;
			            
		            } else
		            	jMyPlayer = jPlayer;
		        }
				
				//Display GUI on Main Thread
				// Build and send message
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_bluff_screen", true);
				
				// If no entry matched player_id, the key is absent and the handler's getInt falls
				// back to 0 bluff bucks.
				if (jMyPlayer != null)
					b.putInt(BLUFF_BUCKS, jMyPlayer.getInt("bluffbucks"));
				
				b.putInt(QUESTION_NUMBER, jQuestion.getInt("question_number"));
				b.putString(QUESTION_TITLE, jQuestion.getString("lead_in"));
				b.putString(QUESTION, jQuestion.getString("body"));
				b.putString(QUESTION_MEDIA, jQuestion.getString("media_url"));
				b.putString(OPPONENTS, players);
				b.putBoolean(CHAT, jData.getBoolean("new_messages"));
				b.putInt(BLUFF_CATEGORY, jQuestion.getInt("category_id"));
				b.putString(BLUFF_CATEGORY_NAME, jQuestion.getString("category_name"));
				b.putBoolean(DISPLAY_AVATAR,displayAvatar);
				
				b.putLong(AVATAR_ID,avatar_id);
				b.putString(AVATAR_USERNAME,avatar_username);
				msg.setData(b);
				mHandler.sendMessage(msg);
				
			} else {
				
				//Report error to user.
				String errorMsg = jObject.getString("message");
				
				// Build and send message
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title",getString(R.string.error_title));
				b.putString("alert_message",errorMsg);
				b.putString("alert_button",getString(R.string.okay));
				msg.setData(b);				
				mHandler.sendMessage(msg);
				
			}
		} catch (JSONException e) {
			//Failed to load or parse json.
			Log.e(TAG,"Error parsing json: "+e.toString());
			
			// Build and send message
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_alert", true);
			b.putString("alert_title",getString(R.string.error_title));
			b.putString("alert_message",getString(R.string.loading_failed));
			b.putString("alert_button",getString(R.string.okay));
			msg.setData(b);
			mHandler.sendMessage(msg);

			
		}
    }
    
    /**
     * This mirrors getQuestion but adds the typed answer and passes the reply to parseBluffResult.
     */
    private void postBluff(final String app_target, final String answer) {

    	Thread sendBluff = new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_target);

				try {
					
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(BluffActivity.this);
					
					nameValuePairs.add(new BasicNameValuePair("bluff",answer));
							
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
					String line;
					while(( line = bfrd.readLine()) != null){
						stringbuilder.append(line);
					}
					
					Log.v(TAG,stringbuilder.toString());
					parseBluffResult(stringbuilder.toString());
					
					
				} catch (Exception e) {

					// print error message
					Log.v(TAG,"Failed: " + e.toString());
					
					//Let them know we couldn't connect to servers
					// Build and send message
					Message msg = mHandler.obtainMessage();
					// The toast reports no_internet for any failure and hides the progress frame.
					// The submit listener stays in place, so the player can tap again.
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",getString(R.string.no_internet));
					b.putBoolean("display_progress", false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}	
			}
    	};
    	sendBluff.start();
    }
    
    /**
     * Runs on the postBluff worker thread. The reply's players object must be keyed by user id,
     * because the player's own entry is looked up directly with player_id.
     */
    private void parseBluffResult(String json) {
    	
    	try {
			
			JSONObject jObject = new JSONObject(json);
			
			// Success, parse the JSON
			boolean success = jObject.getBoolean("success");
			
			if (!success) {
				
				//Report error to user.
				String errorMsg = jObject.getString("message");
				
				// Build and send message
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title",getString(R.string.error_title));
				b.putString("alert_message",errorMsg);
				b.putString("alert_button",getString(R.string.okay));
				msg.setData(b);				
				mHandler.sendMessage(msg);

			} else {
				
				JSONObject jData = jObject.getJSONObject("data");
				JSONObject jPlayers = jData.getJSONObject("players");
				JSONObject jMyPlayer = jPlayers.getJSONObject(player_id);
				String currentState = jMyPlayer.getString("current_state");
				
				// These two states mean the round has moved on to answering, so AnswerActivity
				// opens with the game and current question number taken from the reply. Any other
				// state shows the thank-you bridge.
				if (currentState.equals("G_FETCH_QUESTION_ANSWERS") || currentState.equals("G_ANSWER_QUESTION")) {
	
					Intent answerScreen = new Intent(this,AnswerActivity.class);
					answerScreen.putExtra("game_id",jData.getInt("game_id"));
					answerScreen.putExtra("question_number",jData.getInt("current_question_number"));
					startActivity(answerScreen);
					finish();
					
				} else {
					
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_progress", false);
					b.putBoolean(DISPLAY_BRIDGE_2, true);
					msg.setData(b);
					mHandler.sendMessage(msg);
					
				}
			}
		} catch (JSONException e) {
			//Failed to load or parse json.
			Log.e(TAG,"Error parsing json: "+e.toString());
			
			// Build and send message
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_alert", true);
			b.putString("alert_title",getString(R.string.error_title));
			b.putString("alert_message",getString(R.string.loading_failed));
			b.putString("alert_button",getString(R.string.okay));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
    }
    
    /**
     * Shows the thank-you overlay from the layout. A tap, or the BRIDGE_TIME timer, then shows the
     * interstitial if it has finished loading and otherwise goes home. Closing the ad also goes
     * home through the listener set in onCreate.
     */
    public void displayBridge2() {
    	
    	if (hasAds && interstitial != null) {
	    	// The interstitial starts loading here, so it has the bridge's display time to become
	    	// ready. The request is built with two fixed test-device ids.
	    	AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("E4784AEB1C373BBD2013C8A8B37B2D01")
			.addTestDevice("BA1C2CE99896EF357AF97B0141A47162")
			.build();
	    	interstitial.loadAd(adRequest);
    	}
    	
    	FrameLayout bridge = (FrameLayout) findViewById(R.id.bridge_2);
		
		TextView txt_bubble_thanks = (TextView) bridge.findViewById(R.id.txt_bubble_thanks);
		txt_bubble_thanks.setTypeface(font,Typeface.BOLD);
		
		TextView txt_bubble = (TextView) bridge.findViewById(R.id.txt_bubble);
		txt_bubble.setTypeface(font);
		
		bridge.setVisibility(FrameLayout.VISIBLE);
		
		bridge.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View view) {
				super.onClick(view);

				//See if we did get an interstitial
				if (hasAds && interstitial != null) {
					//Interstitial should be cached
					if (interstitial.isLoaded()) {
						interstitial.show();
					} else {
				
						goHome();
					}
				} else {
					
					goHome();
				}
				
			}
		});
		
		// The timer makes the same decision as a tap, so the screen leaves even if the player
		// never taps.
		bridge.postDelayed(new Runnable() {
			public void run() {
				
				if (hasAds && interstitial != null) {
					//Interstitial should be cached
					if (interstitial.isLoaded()) {
						interstitial.show();
					} else {
						
						goHome();
						Log.v(TAG,"Interstitial not loaded.");
					}
				} else {
					
					
					goHome();
				}

			}
		}, CommonUtilities.BRIDGE_TIME);
    }
    
	/**
	 * Fills in the whole question screen and attaches every click listener. It is called only from
	 * UIStateHandler, so it always runs on the main thread after onCreate.
	 */
	public void displayBluff(int question_number, String media_url, String question_title, String question, int bluff_bucks, String opponents, boolean display_avatar, long avatar_id, final String avatar_username, String category_name, int category_id, boolean chat) {
		
		// Any non-empty media URL picks the image layout (case 1); an empty one picks the plain
		// text bar (case 0).
		switch (media_url.length() > 0 ? 1:0) {
			case 1:
				//Hide background, show image
				txtbar_image.setImageResource(R.drawable.txtbar_img);
				image_layout.setVisibility(LinearLayout.VISIBLE);
				
				// Opening the image disables the answer and submit controls so the image can be
				// read, and stops the arrow flashing for good.
				image_top_arrow.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
					 @Override
					 public void onClick(View view) {
					  super.onClick(view);
					  
					  image_top.setVisibility(ImageView.INVISIBLE);
					  image_top_arrow.setVisibility(ImageView.GONE);
					  image_frame.setVisibility(FrameLayout.VISIBLE);
					  
					  //Disable submit button and answer to read image
					  btn_submit.setEnabled(false);
					  txt_answer.setEnabled(false);
					  
					  image_top_arrow.setImageResource(R.drawable.button_arrow_down);
					  mArrowFlash = false;
				   }
				});
				
				//Keep the image frame hidden until the arrow is tapped
				image_frame.setVisibility(FrameLayout.GONE);

					
				// A single URL/bitmap pair is cached in CommonUtilities. A new URL is downloaded
				// and scaled to the width of the image's grandparent view, while a repeat URL
				// reuses the stored bitmap and hides the loading text at once.
				if ( !media_url.equals(CommonUtilities.lastImageURL) ) {
			        final View parent = (View) ((View)image.getParent()).getParent();  //The second parent with id set.
					new DownloadImageTask(image,true,parent.getWidth(),parent.findViewById(R.id.loading_image))
			        .execute(media_url);
				} else {
					Log.v(TAG,"Use Cached Image: "+media_url);
					image.setImageBitmap(CommonUtilities.lastImageBitmap);
					image_layout.findViewById(R.id.loading_image).setVisibility(LinearLayout.GONE);
				}
				
				// Closing the image restores the controls. The arrow does not flash again, because
				// mArrowFlash stays false.
				image_bottom_arrow.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
					 @Override
					 public void onClick(View view) {
					  super.onClick(view);
					  
					  image_top.setVisibility(ImageView.VISIBLE);
					  image_top_arrow.setVisibility(ImageView.VISIBLE);
					  image_frame.setVisibility(FrameLayout.GONE);
					  
					  //Re-enable submit button and answer
					  btn_submit.setEnabled(true);
					  txt_answer.setEnabled(true);
				   }
				});
				// Starts the blink loop, which keeps running until the top arrow is first tapped
				// or the activity is destroyed.
				changeArrowColor();
				break;
			case 0:
				//Show background, hide image
				txtbar_image.setImageResource(R.drawable.txtbar);
				image_layout.setVisibility(LinearLayout.GONE);
				((LinearLayout)findViewById(R.id.answer_layout)).setPadding(0, 0, 0, 0);
				break;

		}
		
		// Question numbers arrive zero-based, so 0 is shown as "1".
		txt_number.setText(""+(question_number+1));
		txt_title.setText(question_title);
		
		// An empty body leaves only the title, which is centred and stretched to fill the banner.
		if ( question.length() > 0)
			txt_question.setText(question);
		else {
			txt_title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			txt_question.setVisibility(TextView.GONE);
			
			//Make top banner occupy entire vertical space
			((LinearLayout)txt_title.getParent()).getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		
		txt_bluffbucks.setText(CommonUtilities.localeFormat(getResources(),bluff_bucks));
		txt_opponents.setText(opponents);
		
		//Set avatar or hide view
		if ( display_avatar ) {
			
			//Ids up to 5 are built-in avatars, otherwise show profile picture
			if ( avatar_id <= 5) {
			
				final ImageButton avatar = (ImageButton) findViewById(R.id.avatar_top);
				avatar.setImageResource(CommonUtilities.getPlayerAvatarButton(avatar_id));
	
				//Add on click listener to view stats of user
				avatar.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
				 @Override
				 public void onClick(View view) {
				  super.onClick(view);
				  
				  Intent statsScreen = new Intent(BluffActivity.this,StatsActivity.class);
				  statsScreen.putExtra("username", avatar_username);
				  startActivity(statsScreen);
				 }
				});
				
			} else {

				// Ids above 5 are used as a Facebook profile id: a ProfilePictureView replaces
				// whatever the holder contained and opens the same stats screen when tapped.
				LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.avatar_holder);
				avatarLayout.removeAllViews();
				ProfilePictureView profilePic = new ProfilePictureView(this);
				profilePic.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
				profilePic.setProfileId(""+avatar_id);
				avatarLayout.addView(profilePic);
				
				profilePic.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
				 @Override
				 public void onClick(View view) {
				  super.onClick(view);
				  
				  Intent statsScreen = new Intent(BluffActivity.this,StatsActivity.class);
				  statsScreen.putExtra("username", avatar_username);
				  startActivity(statsScreen);
				 }
				});
				
			}
			
			
		
		} else {
			//Hide the avatar
			txt_opponents.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 40));
			LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.avatar_holder);
			avatarLayout.removeAllViews();
		}
		
		
		//Set watermark
		category.setText(category_name);
		// Categories 1 to 10 each get their own watermark and highlighted label; any other id
		// keeps the layout's defaults.
		switch(category_id) {
			case 1:
				watermark.setBackgroundResource(R.drawable.wtrmark_plots);
				category.setBackgroundResource(R.drawable.btn_plots_h);
				break;
			case 2:
				watermark.setBackgroundResource(R.drawable.wtrmark_rules);
				category.setBackgroundResource(R.drawable.btn_rules_h);
				break;
			case 3:
				watermark.setBackgroundResource(R.drawable.wtrmark_history);
				category.setBackgroundResource(R.drawable.btn_history_h);
				break;
			case 4:
				watermark.setBackgroundResource(R.drawable.wtrmark_acros);
				category.setBackgroundResource(R.drawable.btn_acros_h);
				break;
			case 5:
				watermark.setBackgroundResource(R.drawable.wtrmark_images);
				category.setBackgroundResource(R.drawable.btn_images_h);
				break;
			case 6:
				watermark.setBackgroundResource(R.drawable.wtrmark_quotes);
				category.setBackgroundResource(R.drawable.btn_quotes_h);
				break;
			case 7:
				watermark.setBackgroundResource(R.drawable.wtrmark_creatures);
				category.setBackgroundResource(R.drawable.btn_creatures_h);
				break;
			case 8:
				watermark.setBackgroundResource(R.drawable.wtrmark_faces);
				category.setBackgroundResource(R.drawable.btn_faces_h);
				break;
			case 9:
				watermark.setBackgroundResource(R.drawable.wtrmark_music);
				category.setBackgroundResource(R.drawable.btn_music_h);
				break;
			case 10:
				watermark.setBackgroundResource(R.drawable.wtrmark_wisdom);
				category.setBackgroundResource(R.drawable.btn_wisdom_h);
				break;
		}
		
		//Submit question to server
		btn_submit.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View view) {
				super.onClick(view);
				
				String answer = txt_answer.getText().toString();
								
				//Check for blank fields and empty fields
				if ( answer.length() <= 0 ) {
					
					//Build and send message to toast views on main thread
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",getString(R.string.blank_fields));
					msg.setData(b);
					mHandler.sendMessage(msg);
					
				} else if ( answer.length() > MAX_CHARACTERS) {//Check that they're within the character limit
					
					//Build and send message to toast views on main thread
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",getString(R.string.answer_too_long));
					msg.setData(b);
					mHandler.sendMessage(msg);
					
				} else if ( how_to_play ) {
					
					// The tutorial passes its answer to AnswerActivity itself, with game and
					// question ids set to 0.
					Intent answerScreen = new Intent(BluffActivity.this,AnswerActivity.class);
					answerScreen.putExtra("how_to_play", true);
					answerScreen.putExtra("how_to_play_bluff", txt_answer.getText().toString());
					answerScreen.putExtra("game_id",0);
					answerScreen.putExtra("question_number",0);
					startActivity(answerScreen);
					finish();
					
				} else if ( !CommonUtilities.isNetworkAvailable(BluffActivity.this) ) {
					
					//Let them know why nothing happened.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",getString(R.string.no_internet));
					msg.setData(b);
					mHandler.sendMessage(msg);
					
				} else { 							
					
					// Build and send message
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					// The progress frame is shown before sending. Every reply path from postBluff
					// or parseBluffResult hides it again, except a parse failure or a move to
					// AnswerActivity.
					b.putBoolean("display_progress", true);
					msg.setData(b);				
					mHandler.sendMessage(msg);

					//Send message
					postBluff(app_bluff_1+game_id+app_bluff_2+question_number+app_bluff_3,answer);						
										
				}
			}
		});
		
		//Go back home
		homeButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View view) {
				super.onClick(view);
				goHome();
			}
		});
		
		//Chat with opponents
		if ( !how_to_play ) {
			
			// chat is the server's "new_messages" flag. The button starts blinking one second
			// after the screen is built.
			if ( chat ) {
				
				chatButton.postDelayed(new Runnable() {
					public void run() {
						changeChatColor();
					}
				}, 1000);
				
			}
			
			chatButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(),saved_sfx, CommonUtilities.SOUND_BUTTON) {
			   @Override
			   public void onClick(View view) {
					super.onClick(view);
				  
					// Opening chat stops the blink loop at its next tick and resets the button to
					// its normal image.
					mChatFlash = false;
				  
					chatButton.setImageResource(R.drawable.button_chat);
					
					Intent chatScreen = new Intent(BluffActivity.this,ChatActivity.class);
					chatScreen.putExtra("game_id",game_id);
					startActivity(chatScreen);
			   }
			});
		
		}
		
	}
	
	/**
	 * This blink loop reschedules itself: the flash image stays for 500 ms and the normal image
	 * for 1000 ms, giving a 1.5 s cycle. It stops at the first tick that finds mArrowFlash false.
	 */
	private void changeArrowColor() {
		if (mArrowFlash) {
			if (mArrowInvert) {
				image_top_arrow.setImageResource(R.drawable.button_arrow_down_flash);
				image_top_arrow.postDelayed(new Runnable() {
					public void run() {
						changeArrowColor();
					}
				}, 500);
			} else {
				image_top_arrow.setImageResource(R.drawable.button_arrow_down);
				image_top_arrow.postDelayed(new Runnable() {
					public void run() {
						changeArrowColor();
					}
				}, 1000);
			}
			mArrowInvert = !mArrowInvert;
		}
	}
	
	/**
	 * Same loop as changeArrowColor, but for the chat button and driven by mChatFlash and
	 * mChatInvert.
	 */
	private void changeChatColor() {
		if (mChatFlash) {
			if (mChatInvert) {
				chatButton.setImageResource(R.drawable.button_chat_flash);
				chatButton.postDelayed(new Runnable() {
					public void run() {
						changeChatColor();
					}
				}, 500);
			} else {
				chatButton.setImageResource(R.drawable.button_chat);
				chatButton.postDelayed(new Runnable() {
					public void run() {
						changeChatColor();
					}
				}, 1000);
			}
			mChatInvert = !mChatInvert;
		}
	}
	
	/**
	 * The progress frame is made invisible rather than gone, so the layout keeps its place.
	 */
	public void showBluffering(boolean show) {
		
		if (show) {
			progressFrame.setVisibility(LinearLayout.VISIBLE);
		} else {
			progressFrame.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	
	/**
	 * Static, with only a weak reference to the activity, so queued messages don't keep a finished
	 * screen in memory. One message can carry several flags, and they are handled in this order:
	 * toast, alert, progress, question screen, bridge.
	 */
	static final class UIStateHandler extends Handler {
		private final WeakReference<BluffActivity> mActivity;
		
		public UIStateHandler(BluffActivity activity) {
			mActivity = new WeakReference<BluffActivity>(activity);
		}
		
        @Override
		public void handleMessage(Message msg) {   
        	final BluffActivity act = mActivity.get();
        	// Messages that arrive after the activity is collected, or after onDestroy clears the
        	// reference, are dropped.
        	if (act == null) return;
        	
        	if(msg.getData().getBoolean("display_toast")) {
    			//Make toast to let user know
    			Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
    		}
    		
    		if(msg.getData().getBoolean("display_alert")) {
    			//Build UI alert with ok button
    			AlertDialog.Builder builder = new AlertDialog.Builder(act);
    			// None of the senders here set "alert_icon", so getInt gives 0 and the dialog
    			// shows no icon.
    			builder.setTitle(msg.getData().getString("alert_title"))
    			       .setMessage(msg.getData().getString("alert_message"))
    			       .setCancelable(false)
    			       .setIcon(msg.getData().getInt("alert_icon"))
    			       .setPositiveButton(
    			    		   msg.getData().getString("alert_button"),
    			    		   new DialogInterface.OnClickListener() {
    			    					public void onClick(DialogInterface dialog, int which) {
    			    						
    			    						// The alert can't be cancelled, so its only button
    			    						// always leads home.
    			    						act.goHome();
    			    					}
    			    		   });
    			AlertDialog alert = builder.create();
    			
    			//Show alert
    			alert.show();
    		}
    		
    		// containsKey is used because an explicit false must hide the frame, while a missing
    		// key must leave it as it is.
    		if(msg.getData().containsKey("display_progress"))
    			act.showBluffering(msg.getData().getBoolean("display_progress"));
    		
    		if(msg.getData().getBoolean(DISPLAY_BLUFF_SCREEN))
    			act.displayBluff(
    					msg.getData().getInt(QUESTION_NUMBER),
    					msg.getData().getString(QUESTION_MEDIA),
    					msg.getData().getString(QUESTION_TITLE),
    					msg.getData().getString(QUESTION),
    					msg.getData().getInt(BLUFF_BUCKS),
    					msg.getData().getString(OPPONENTS),
    					msg.getData().getBoolean(DISPLAY_AVATAR),
    					msg.getData().getLong(AVATAR_ID),
    					msg.getData().getString(AVATAR_USERNAME),
    					msg.getData().getString(BLUFF_CATEGORY_NAME),
    					msg.getData().getInt(BLUFF_CATEGORY),
    					msg.getData().getBoolean(CHAT));
    		
    		if(msg.getData().getBoolean(DISPLAY_BRIDGE_2))
    			act.displayBridge2();

        }
    }
	
	/**
	 * commit writes the flag synchronously before finish, so any screen that resumes after this
	 * one can read it in onResume.
	 */
	public void goHome() {
		
		//Flag that the app should return to the home screen.
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		SharedPreferences.Editor editor = savedGame.edit();
		editor.putBoolean("Go Home", true);
		editor.commit();
		
		finish();		
	}
	
	@Override
    public void onResume() {
    	super.onResume();    	
    	
    	//Finish if a return home was requested.
    	SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
    	// This screen itself also closes on resume once the flag is set.
    	if (savedGame.getBoolean("Go Home", false))
    		finish();    	
    	
    }
	
	@Override
	public void onPause() {

		super.onPause();	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back still reaches the default handling after goHome, which also finishes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK)   {
	    	//Return to Main Menu
	    	goHome();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The tutorial bridge is enabled only here, the first time the window gains focus.
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
			
			if (how_to_play) {
				bridge.setEnabled(true);
			}
			
		}
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Start the analytics session
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop()
	{
	    super.onStop();

	    // End the analytics session
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
		// Drawables are released while the view tree is still reachable, before the view fields
		// are cleared.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
	    
	    // Clearing these flags ends both blink loops at their next tick; each loop checks its flag
	    // before touching a view, so the nulled fields below are never used by them.
	    mArrowFlash = false;
	    mChatFlash = false;
	    
    	progressFrame = null;
    	homeButton = null;
    	chatButton = null;
    	txt_bluffbucks = null;
    	txt_number = null;
    	txt_opponents = null;
    	txt_title = null;
    	txt_question = null;
    	category = null;
    	txt_answer = null;
    	watermark = null;
    	txtbar_image = null;
    	image_top = null;
    	image_top_arrow = null;
    	image_bottom_arrow = null;
    	image = null;
    	btn_submit = null;
    	image_layout = null;
    	image_frame = null;
    	bridge = null;
    	interstitial = null;
    	
    	// Requests still running post their replies to the handler, which drops them from here on
    	if (mHandler != null) mHandler.mActivity.clear();
	    
	    // This only asks the runtime for a collection after all the references above have been
	    // dropped.
	    System.gc();
		
		Log.v(TAG,"Destroyed" );
	}
}
