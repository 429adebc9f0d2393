/*
 * Runs one guessing round of the game: it shows a question, lists every player's bluff as a
 * choice, counts down the time and sends the chosen answer to the game server. onCreate builds the
 * screen and a tap-to-open bridge panel; opening it either fetches the round from the server on a
 * worker thread (getAnswers) or, in the tutorial, parses a JSON string resource on the spot
 * (parseAnswers). Results never touch views directly: worker code packs flags into a Bundle and
 * UIStateHandler applies them on the main thread through displayAnswer/addAnswer, dialogs, toasts
 * and navigation. After a submit, parseSubmitAnswer reads the game state and moves on to the score
 * screen, the next-question bridge, an interstitial ad or home. Fields such as selectedAnswer,
 * answers, texts and paintballsUsed are shared by the click listeners, the timer and the submit
 * code.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * Bundle keys carrying parsed round data and UI commands from worker threads to UIStateHandler;
 * the two *_ANSWER_* keys get the answer index appended, so answer 2 travels as
 * "question_answer_2" and "question_answer_pid_2".
 */
public class AnswerActivity extends Activity {
	private static final String QUESTION_NUMBER = "question_number";
	private static final String QUESTION = "question";
	private static final String QUESTION_TITLE = "title";
	private static final String QUESTION_MEDIA = "question_media";
	private static final String QUESTION_SECONDS = "question_seconds";
	private static final String QUESTION_TIME = "question_time";
	private static final String QUESTION_ANSWERS = "question_answers";
	private static final String QUESTION_ANSWER_PID = "question_answer_pid_";
	private static final String QUESTION_ANSWER = "question_answer_";
	private static final String OPPONENTS = "opponents";
	private static final String BLUFF_BUCKS = "bluff_bucks";
	private static final String DISPLAY_SUBMITTED = "display_submitted";
	private static final String SUBMITTED_TITLE = "submitted_title";
	private static final String SUBMITTED_MESSAGE = "submitted_message";
	private static final String DISPLAY_AVATAR = "display_avatar";
	private static final String AVATAR_ID = "avatar_id";
	private static final String AVATAR_USERNAME = "avatar_username";
	private static final String PAINTBALLS = "paintballs";
	private static final String DISPLAY_BRIDGE_3 = "show_bridge_3";
	private static final String BRIDGE_GAME_ID = "bridge_game_id";
	private static final String DISPLAY_AD = "show_ad";
	private static final String DISPLAY_ANSWER_SCREEN = "display_answers";
	
	private final String TAG = "AnswerActivity";
	private UIStateHandler mHandler;
	private LinearLayout progressFrame;
	private TextView txt_bluffbucks;
	private TextView txt_number;
	private TextView txt_opponents;
	private TextView txt_title;
	private TextView txt_question;
	private TextView txt_paintballs;
	private TextView txt_timer;
	private RelativeLayout footer;
	private LinearLayout guessLayout;
	private ImageButton btn_submit;
	private ImageButton btn_paintball;
	private ImageView splatImage;
	private ImageView paintballFly;
	private ImageView txtbar_image;
	private ImageView image_top;
	private ImageView image_top_arrow;
	private FrameLayout image_frame;
	private ImageView image_bottom_arrow;
	private ImageView image;
	private FrameLayout image_layout;
	private TextView[] texts;
	private FrameLayout bridge_slide;
	private Typeface font;
	private float density = 1;
	/**
	 * Only replaced by the stored player ID outside the tutorial, so tutorial rounds keep this
	 * default when matching players and answers.
	 */
	private String player_id = "3";
	private int game_id = -1;
	private int question_number = -1;
	/**
	 * Path pieces joined around game_id and question_number; for game 12, question 2 the fetch
	 * path is "/engine/game/12/question/2/answer" and the submit path appends "/" plus player_id
	 * to that.
	 */
	private final String app_fetch_1 = "/engine/game/";
	private final String app_fetch_2 = "/question/";
	private final String app_fetch_3 = "/answer";
	private final String app_answer_1 = "/engine/game/";
	private final String app_answer_2 = "/question/";
	private final String app_answer_3 = "/answer/";
	/**
	 * Screen index of the chosen answer, or -1 for none; submit refuses -1, while a timeout or the
	 * submitted dialog turns -1 into a random pick in postAnswer.
	 */
	private int selectedAnswer = -1;
	/**
	 * paintballsUsed is capped at 1 per round by the paintball button; paintballsTotal is the
	 * player's count shown in the footer and is only lowered locally.
	 */
	private int paintballsUsed = 0;
	private int paintballsTotal = 0;
	private String selectedText = "";
	/**
	 * Screen index of the answer with pid -20, which gets the splat overlay; stays -1 if no such
	 * answer was added.
	 */
	private int splatAnswer = -1;
	/**
	 * Picks 0, 1 or 2 once per activity, choosing the red, green or yellow splat and flying
	 * paintball images in createAnswer.
	 */
	private final int paintballColor = (int) (Math.random()*3);
	/**
	 * Choices a random submit may fall on: every answer except the player's own, minus the pid -20
	 * answer once a paintball is fired outside the tutorial.
	 */
	private ArrayList<Answer> answers = new ArrayList<Answer>();
	/**
	 * Footer blink state: blinkCount counts blue phases, blinkTime is the delay before the next
	 * colour change.
	 */
	private int blinkCount = 0;
	private int blinkTime = 1000;
	
	private MediaPlayer mp;
	private SharedPreferences savedGame;
	private boolean saved_sfx = true;
	private boolean saved_music = true;
	/**
	 * closedBridge makes the next-question bridge start CategoryActivity just once whether tapped
	 * or timed out; submitted stops the timeout dialog after a successful submit.
	 */
	private boolean closedBridge = false;
	private boolean submitted = false;
	private boolean how_to_play = false;
	private String how_to_play_bluff = "";
	private InterstitialAd interstitial;
	private boolean hasAds = false;
	/**
	 * Set when an interstitial is shown so onResume finishes the activity once the ad is out of
	 * the way.
	 */
	private boolean goHome = false;
	
	/**
	 * Countdown that holds the activity weakly and forwards each tick and the finish to it on the
	 * main thread.
	 */
	private static final class MyCountDownTimer extends CountDownTimer {
			private final WeakReference<AnswerActivity> mActivity;

			public MyCountDownTimer(AnswerActivity activity, long startTime, long interval) {
				super(startTime, interval);
				mActivity = new WeakReference<AnswerActivity>(activity);
			}

			@Override
			public void onFinish() {
				mActivity.get().setTimerFinished();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds left, truncated: 19999 ms shows as 19.
				mActivity.get().setTimerText((int) (millisUntilFinished / 1000));
			}
		}
	
	private MyCountDownTimer countDownTimer;
	
	/**
	 * Called when the countdown reaches zero; if nothing was submitted yet and this is not the
	 * tutorial, it asks the handler to show a dialog whose OK button submits the current pick, or
	 * a random one if none was made.
	 */
	public void setTimerFinished() {
		Log.v(TAG, "Timer Finished");
		txt_timer.setText("0");
		if (!submitted && !how_to_play) {
			if (!CommonUtilities.isNetworkAvailable(this)) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_toast", true);
				b.putString("toast_message", getString(R.string.no_internet));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean(DISPLAY_SUBMITTED, true);
				b.putString(SUBMITTED_TITLE, getString(R.string.time_ran_out));
				if (selectedAnswer == -1) {
					b.putString(SUBMITTED_MESSAGE, getString(R.string.random_submitted));
				} else {
					// Builds the message as the quoted answer text followed by the
					// submitted-for-you string.
					b.putString(SUBMITTED_MESSAGE, new StringBuilder(""+'"').append(selectedText).append('"').append(getString(R.string.submitted_for_you)).toString());
				}
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	public void setTimerText(int time) {
		txt_timer.setText(""+time);		
		Log.v(TAG, ""+time);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for the whole timed round.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		
		// If the layout cannot be inflated the activity marks the app to go home and closes before
		// any view lookups run.
		try {
			setContentView(R.layout.answer_screen);
		} catch (Exception e) {
			Log.e(TAG,"Failed to Load Screen: "+ e.toString());
			goHome();
			return;
		}
		
		mHandler = new UIStateHandler(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Intent intent = getIntent();
		// Tutorial mode comes from the caller; it skips ads, the stored player ID and all network
		// calls, and carries the player's own bluff text to splice into the sample answers.
		how_to_play = intent.getBooleanExtra("how_to_play", false);
		how_to_play_bluff = intent.getStringExtra("how_to_play_bluff");
		game_id = intent.getIntExtra("game_id", -1);
		question_number = intent.getIntExtra("question_number", -1);
		
		if (!how_to_play) {
			// Interstitials exist only when the device_type string marks the free build; closing
			// the ad sends the player home.
			if (getString(R.string.device_type).equals("android_free")) {
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
				interstitial.setAdListener(new AdListener() {
						
					@Override
					public void onAdClosed() {
						goHome();
						Log.v(TAG, "Closed Ad: Go Home");
					}
				});
				hasAds = true;
			
			} else {
				Log.v(TAG, "No Ads in full version.");
				hasAds = false;
			}
		}
		
		savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		
		// The stored player ID is compared with user_id and pid values in the parsed round to find
		// the player's own entry and bluff.
		if (!how_to_play) {
			player_id = savedGame.getString("Player ID", "");
		}
		saved_sfx = savedGame.getBoolean("Sound Effects", true);
		saved_music = savedGame.getBoolean("Music", true);
		
		density = getResources().getDisplayMetrics().density;
		font = CommonUtilities.getCustomFont(getAssets());
		
		TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
		txt_bluffering.setTypeface(font);
		
		progressFrame = (LinearLayout) findViewById(R.id.progress);
		
		ImageButton homeButton = (ImageButton) findViewById(R.id.home);
		homeButton.getDrawable().setAlpha(150);
		
		ImageButton chatButton = (ImageButton) findViewById(R.id.chat);
		chatButton.getDrawable().setAlpha(150);
		
		guessLayout = (LinearLayout) findViewById(R.id.guess);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(font, Typeface.BOLD);
		
		txt_bluffbucks = (TextView) findViewById(R.id.bb_top);
		txt_number = (TextView) findViewById(R.id.number);
		txt_opponents = (TextView) findViewById(R.id.opponents);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_question = (TextView) findViewById(R.id.txt_question);
		txt_paintballs = (TextView) findViewById(R.id.paintballs);
		txt_timer = (TextView) findViewById(R.id.timer);
		footer = (RelativeLayout) findViewById(R.id.footer);
		
		txt_bluffbucks.setTypeface(font);
		txt_number.setTypeface(font);
		txt_opponents.setTypeface(font);
		txt_title.setTypeface(font,Typeface.BOLD);
		txt_question.setTypeface(font);
		txt_paintballs.setTypeface(font);
		txt_timer.setTypeface(font);
		
		
		txtbar_image = (ImageView) findViewById(R.id.txtbar_image);
		image_layout = (FrameLayout) findViewById(R.id.image_layout);
		image_top = (ImageView) findViewById(R.id.image_top);
		image_top_arrow = (ImageView) findViewById(R.id.image_top_arrow);
		image_frame = (FrameLayout) findViewById(R.id.image_frame);
		image = (ImageView) findViewById(R.id.image);
		image_bottom_arrow = (ImageView) findViewById(R.id.image_bottom_arrow);
		
		TextView loading_image_text = (TextView) findViewById(R.id.loading_image_text);
		loading_image_text.setTypeface(font);
		
		btn_submit = (ImageButton) findViewById(R.id.submit);
		btn_paintball = (ImageButton) findViewById(R.id.paintball);
		
		paintballFly = (ImageView) findViewById(R.id.paintball_fly);
		
		// Music is created here but only positioned and started in displayAnswer once the
		// remaining time is known.
		if (saved_music) {
			mp = MediaPlayer.create(this, R.raw.guess_90);
		}
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// In a real game the bridge shows the round number (question_number is zero-based, so
		// question 0 shows "Round 1") and opening it triggers the server fetch.
		if (!how_to_play) {
			bridge_slide = (FrameLayout) inflater.inflate(R.layout.bridge_getready,
					(ViewGroup) findViewById(R.id.screen), false);
			// Disabled until onWindowFocusChanged enables it, so the panel cannot be opened before
			// the window has focus.
			bridge_slide.setEnabled(false);
			
			TextView round = (TextView) bridge_slide.findViewById(R.id.round);
			round.setTypeface(font, Typeface.BOLD);
			round.setText("Round\n"+(question_number+1));
			round.setShadowLayer(3, -1, 1, Color.BLACK);
			
			final LinearLayout bridgeTop = (LinearLayout) bridge_slide.findViewById(R.id.top);
			final TextView bridgeBottom = (TextView) bridge_slide.findViewById(R.id.bottom);
			bridgeBottom.setTypeface(font);
			
			final Animation slideTop = AnimationUtils.loadAnimation(this, R.anim.slide_top);
			final Animation slideBottom = AnimationUtils.loadAnimation(this, R.anim.slide_bottom);
			
			TextView txtBubble = (TextView) bridge_slide.findViewById(R.id.txt_bubble);
			txtBubble.setTypeface(font);
			
			bridge_slide.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					// The listener is removed straight away so a second tap during the slide
					// animation cannot start another fetch.
					bridge_slide.setClickable(true);
					bridge_slide.setOnClickListener(null);
					bridgeTop.startAnimation(slideTop);
					bridgeBottom.startAnimation(slideBottom);
					// The fetch waits for the top half to finish sliding away, then hides the
					// whole panel.
					slideTop.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							bridge_slide.setVisibility(View.GONE);
							if (!CommonUtilities.isNetworkAvailable(AnswerActivity.this)) {
								Message msg = mHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean("display_toast", true);
								b.putString("toast_message", AnswerActivity.this.getString(R.string.no_internet));
								msg.setData(b);
								mHandler.sendMessage(msg);
							} else {
								getAnswers(app_fetch_1 + game_id + app_fetch_2 + question_number + app_fetch_3);
							}
						}
						
						public void onAnimationRepeat(Animation animation) {}

						public void onAnimationStart(Animation animation) {}
					});
				}
			});
			
		} else {
			// Tutorial bridge: a mirrored character and speech bubble telling the player to guess,
			// with no round number.
			bridge_slide = (FrameLayout) inflater.inflate(R.layout.bridge_slide, (ViewGroup) findViewById(R.id.screen), false);
			bridge_slide.setEnabled(false);
			
			final LinearLayout bridgeTop = (LinearLayout) bridge_slide.findViewById(R.id.top);
			TextView txtBubble = (TextView) bridge_slide.findViewById(R.id.txt_bubble);
			txtBubble.setTypeface(font);
			txtBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			txtBubble.setText(getString(R.string.time_to_guess));
			
			LinearLayout flubb_level = (LinearLayout) bridge_slide.findViewById(R.id.flubb_level);
			flubb_level.setGravity(Gravity.LEFT);
			
			ImageView flubb = (ImageView)bridge_slide.findViewById(R.id.flubb);
			flubb.setImageResource(R.drawable.flubb_bridge_right);
			
			ImageView bubble = (ImageView)bridge_slide.findViewById(R.id.bubble);
			bubble.setImageResource(R.drawable.bubble_large_right);
			
			final TextView bridgeBottom = (TextView) bridge_slide.findViewById(R.id.bottom);
			bridgeBottom.setTypeface(font);
	
			final Animation slideTop = AnimationUtils.loadAnimation(this, R.anim.slide_top);
			final Animation slideBottom = AnimationUtils.loadAnimation(this, R.anim.slide_bottom);
			
			bridge_slide.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					bridge_slide.setClickable(true);
					bridge_slide.setOnClickListener(null);
					bridgeTop.startAnimation(slideTop);
					bridgeBottom.startAnimation(slideBottom);
					slideTop.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							// Sample round data comes from a string resource; every "~bluff~"
							// marker is replaced by the player's own tutorial bluff before it is
							// parsed on the main thread.
							String json = AnswerActivity.this.getString(R.string.tutorial_answer);
							json = json.replace("~bluff~", how_to_play_bluff);
							parseAnswers(json);
							bridge_slide.setVisibility(View.GONE);
						}
						
						public void onAnimationRepeat(Animation animation) {}
	
						public void onAnimationStart(Animation animation) {}
					});
				}
			});
			
		}
		// The bridge panel is added last so it sits on top of the screen.
		FrameLayout screen = (FrameLayout) findViewById(R.id.screen);
		screen.addView(bridge_slide);
	}

	/**
	 * One half of the footer blink: shows red, then after blinkTime switches to blue, which
	 * schedules the next red.
	 */
	private void turnFooterRed() {
		if (footer != null) {
			footer.setBackgroundResource(R.drawable.footer_red);
			footer.postDelayed(new Runnable() {
				public void run() {
					turnFooterBlue();
				}
			}, blinkTime);
		}
	}

	/**
	 * Counts each blue phase: the first two red phases last 1000 ms, blinkTime then drops to 250
	 * ms for quicker flashes up to the 12th blue phase, and on the 13th the footer stays red for
	 * good.
	 */
	private void turnFooterBlue() {
		if (footer != null) {
			blinkCount++;
			footer.setBackgroundResource(R.drawable.footer_blue);
			if (blinkCount < 3) {
				blinkTime = 1000;
				footer.postDelayed(new Runnable() {
					public void run() {
						turnFooterRed();
					}
				}, blinkTime);
			} else if (blinkCount < 13) {
				blinkTime = 250;
				footer.postDelayed(new Runnable() {
					public void run() {
						turnFooterRed();
					}
				}, blinkTime);
			} else {
				footer.setBackgroundResource(R.drawable.footer_red);
			}
		}
	}

	/**
	 * Builds one answer row sized by density (30 dp side padding is 60 px at density 2) and adds
	 * it to guessLayout; the pid -20 answer is wrapped in a frame with a hidden splat image and
	 * its index is stored in splatAnswer.
	 */
	private TextView createAnswer(int index, String answer, boolean enabled, boolean flubb) {
		TextView text = new TextView(this);
		text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setTypeface(font);
		text.setTextColor(getResources().getColor(R.color.white));
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setBackgroundResource(R.drawable.button_answer);
		text.setPadding((int)(30*density), (int)(21*density), (int)(30*density), (int)(29*density));
		text.setEnabled(enabled);
		text.setText(answer);
		
		// Ordinary answers go straight into the list; only the pid -20 answer needs the overlay
		// frame.
		if (!flubb) {
			 guessLayout.addView(text);
		} else {
			FrameLayout answerFrame = new FrameLayout(this);
			answerFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			
			splatImage = new ImageView(this);
			splatImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			splatImage.setScaleType(ImageView.ScaleType.FIT_XY);
			splatImage.setVisibility(View.INVISIBLE);
			
			switch (paintballColor) {
				case 0: splatImage.setImageResource(R.drawable.splat_red);
						paintballFly.setImageResource(R.drawable.pntball_red);
						break;
				case 1: splatImage.setImageResource(R.drawable.splat_green);
						paintballFly.setImageResource(R.drawable.pntball_green);
						break;
				case 2: splatImage.setImageResource(R.drawable.splat_yellow);
						paintballFly.setImageResource(R.drawable.pntball_yellow);
						break;
			}
			answerFrame.addView(text);
			answerFrame.addView(splatImage);
			
			guessLayout.addView(answerFrame);
			splatAnswer = index;
		}
		return text;
	}

	/**
	 * Fetches the round on a new thread with the shared POST data; any failure, including network
	 * and read errors, becomes a connection-failed toast, and a body that arrives is handed to
	 * parseAnswers on the same thread.
	 */
	private void getAnswers(final String app_target) {
		Thread sendAnswersRequest = new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_target);
				Log.v(TAG, app_target);
				try {
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(AnswerActivity.this);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);
					InputStream in = response.getEntity().getContent();
					final StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
					String line;
					// Lines are joined without separators, which JSON parsing does not need.
					while ((line = bfrd.readLine()) != null)
						stringbuilder.append(line);
					
					Log.v(TAG, stringbuilder.toString());
					parseAnswers(stringbuilder.toString());	
				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendAnswersRequest.start();
	}

	/**
	 * Turns the round JSON into one handler message, so all view work happens on the main thread;
	 * it runs on the worker thread for server data and on the main thread in the tutorial.
	 */
	private void parseAnswers(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			if (success) {
				JSONObject jData = jObject.getJSONObject("data");
				JSONObject jQuestion = jData.getJSONObject("question");
				JSONObject jPlayers = jData.getJSONObject("players");
				JSONObject jMyPlayer = null;
				JSONObject jPlayer;
				
				// Every player whose user_id differs from player_id is an opponent; the matching
				// entry is kept as jMyPlayer for bluff bucks, question number and paintballs.
				Iterator<?> keys = jPlayers.keys();
				String players = "";
				boolean displayAvatar = true;
				long avatar_id = 0;
				String avatar_username = "";
				
				while (keys.hasNext()) {
					String key = (String) keys.next();
					jPlayer = jPlayers.getJSONObject(key);
					if (player_id.compareTo(jPlayer.getString("user_id"))!= 0) {
						String facebook_name = jPlayer.getString("facebook_display_name");
						String name;
						// An empty Facebook display name falls back to the username.
						if (facebook_name.length() > 0) {
							name = facebook_name; 
						} else {
							name = jPlayer.getString("username");
						}
						// Only the first opponent's avatar and username are kept; a second
						// opponent turns the avatar off, so the avatar shows only in two-player
						// games.
						if (players.length()>0) {
							displayAvatar = false;
						} else {
							String avatarString = jPlayer.getString("avatar_id");
							if (avatarString.length() > 0) {
								// An empty avatar_id leaves 0.
								avatar_id = Long.parseLong(avatarString);
							}
							avatar_username = jPlayer.getString("username");
						}
						// Builds a comma list, e.g. "Ann" then "Ann, Bo".
						players = players + ((players.length()<=0) ? name : ", " + name);
					} else {
						jMyPlayer = jPlayer;
					}
				}
				
				JSONArray jAnswers = jQuestion.getJSONArray("answer_options");
	
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				// The same message hides the progress overlay and asks for the answer screen; the
				// handler reads the flags in a fixed order, so progress is handled before answers
				// are drawn.
				b.putBoolean("display_progress", false);
				b.putBoolean(DISPLAY_ANSWER_SCREEN, true);
				b.putInt(BLUFF_BUCKS, jMyPlayer.getInt("bluffbucks"));
				b.putInt(QUESTION_NUMBER, jMyPlayer.getInt("current_question"));
				b.putString(QUESTION_TITLE, jQuestion.getString("lead_in"));
				b.putString(QUESTION, jQuestion.getString("body"));
				b.putString(OPPONENTS, players);
				b.putString(QUESTION_MEDIA, jQuestion.getString("media_url"));
				b.putInt(QUESTION_SECONDS, jQuestion.getInt("seconds_left_to_answer"));
				b.putInt(QUESTION_TIME, jQuestion.getInt("answer_seconds"));
				b.putInt(QUESTION_ANSWERS, jAnswers.length());
				b.putInt(PAINTBALLS, jMyPlayer.getInt("paintballs"));
				
				// Each answer's text and author pid are stored under keys suffixed with its array
				// position, which becomes its screen index.
				for (int i = 0; i < jAnswers.length(); i++) {
					JSONObject jAnswer = jAnswers.getJSONObject(i);
					b.putString(QUESTION_ANSWER+i, jAnswer.getString("bluff"));
					b.putInt(QUESTION_ANSWER_PID+i, jAnswer.getInt("pid"));
				}
				b.putBoolean(DISPLAY_AVATAR, displayAvatar);
				b.putLong(AVATAR_ID, avatar_id);
				b.putString(AVATAR_USERNAME, avatar_username);
				msg.setData(b);
				mHandler.sendMessage(msg);
				
			} else {
				// A server-side failure shows its message in an alert whose button sends the
				// player home.
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		
		} catch(JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_alert", true);
			b.putString("alert_title", getString(R.string.error_title));
			b.putString("alert_message", getString(R.string.loading_failed));
			b.putString("alert_button", getString(R.string.okay));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends the answer on a new thread; with selected -1 it first picks a random entry of answers
	 * and submits that entry's screen index, e.g. answers at indexes 0, 2 and 3 give each a
	 * one-in-three chance.
	 */
	private void postAnswer(final String app_target, int selected, final int shots) {
		final int answerChoice = ((selected == -1) ? answers.get((int)(Math.random()*answers.size())).getIndex() : selected);
		
		Thread sendAnswer = new Thread() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_target);
				Log.v(TAG, app_target + " Choice:"+answerChoice+" PaintballsUsed:"+shots);
				try {
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(AnswerActivity.this);
					// Answer number and paintball count go with the shared POST data.
					nameValuePairs.add(new BasicNameValuePair("answer_number", ""+answerChoice));
					nameValuePairs.add(new BasicNameValuePair("paintballs_used", ""+shots));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);
					InputStream in = response.getEntity().getContent();
					final StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
					String line;
					while ((line = bfrd.readLine()) != null)
						stringbuilder.append(line);
					
					Log.v(TAG, stringbuilder.toString());
					parseSubmitAnswer(stringbuilder.toString());	
				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendAnswer.start();
	}

	/**
	 * Reads the submit reply on the worker thread; on success it marks the round submitted, stops
	 * the music and routes by current_state.
	 */
	private void parseSubmitAnswer(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			if (!success) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				submitted = true;
				JSONObject jData = jObject.getJSONObject("data");
				JSONObject jQuestion = jData.getJSONObject("question");
				
				if (mp != null) mp.stop();
				
				String currentState = jData.getString("current_state");
				// If every answer is in, the score screen takes over for this game and question.
				if (currentState.equals("G_SHOW_SCORE") || currentState.equals("G_GAME_OVER")) {
					Intent rightScreen = new Intent(this, RightActivity.class);
					rightScreen.putExtra("game_id", jData.getInt("game_id"));
					rightScreen.putExtra("question_number", jQuestion.getInt("question_number"));
					startActivity(rightScreen);
					finish();
					
				} else if (currentState.equals("G_CREATE_QUESTION")) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(DISPLAY_BRIDGE_3, true);
					b.putInt(BRIDGE_GAME_ID, jData.getInt("game_id"));
					msg.setData(b);
					mHandler.sendMessage(msg);
				} else {
					if (hasAds) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean(DISPLAY_AD, true);
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						goHome();
					}
				}
			}
		} catch(JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_alert", true);
			b.putString("alert_title", getString(R.string.error_title));
			b.putString("alert_message", getString(R.string.loading_failed));
			b.putString("alert_button", getString(R.string.okay));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Opens the category screen for the next question of the given game and closes this one.
	 */
	private void startNewQuestion(int game_id) {
		Intent categoryScreen = new Intent(this, CategoryActivity.class);
		categoryScreen.putExtra("game_id",game_id);
		startActivity(categoryScreen);
		finish();
	}
	
	/**
	 * Dialog that cannot be dismissed; OK shows progress and submits the current pick with the
	 * paintball count, the path used when time runs out.
	 */
	public void displaySubmitted(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.okay),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								progressFrame.setVisibility(View.VISIBLE);
								postAnswer(app_answer_1 + game_id + app_answer_2 + question_number + app_answer_3 + player_id, selectedAnswer, paintballsUsed);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the layout's bridge view and starts a new question on tap or after BRIDGE_TIME,
	 * whichever comes first; closedBridge ensures only the first one acts.
	 */
	public void displayBridge3(final int game_id) {
		final FrameLayout bridge = (FrameLayout)findViewById(R.id.bridge_3);
		TextView txtBubble = (TextView) bridge.findViewById(R.id.txt_bubble);
		txtBubble.setTypeface(font);
		
		bridge.setVisibility(View.VISIBLE);
		bridge.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						if (!closedBridge) {
							closedBridge = true;
							startNewQuestion(game_id);
						}
					}
		});
		bridge.postDelayed(new Runnable() {
			public void run() {
				if (!closedBridge) {
					closedBridge = true;
					startNewQuestion(game_id);
				}
			}
		}, CommonUtilities.BRIDGE_TIME);
	}	

	/**
	 * Registers one answer: the player's own bluff is disabled and kept out of answers, and the
	 * row goes into texts[index] for the selection loop.
	 */
	public void addAnswer(final int index, final int answersCount, int answerPID, String answer) {
		boolean isMyAnswer = (player_id.equals(""+answerPID));
		// pid -20 marks the answer that receives the splat overlay and that the paintball button
		// disables.
		boolean isFlubbAnswer = (answerPID == -20);
		
		if (!isMyAnswer) {
			answers.add(new Answer(index, answerPID, answer));
		} 
		
		TextView text = createAnswer(index, answer, (!isMyAnswer) , isFlubbAnswer);
		texts[index] = text;
		
		text.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// Tapping selects this row and clears every other enabled row; disabled rows (own
				// bluff, splatted answer) are never touched, and texts must be fully filled, which
				// the handler does in one message.
				for (int i=0; i<answersCount; i++) {
					if (texts[i].isEnabled()) {
						if (i == index) {
							selectedAnswer = i;
							selectedText = texts[i].getText().toString();
							texts[i].setSelected(true);
						} else {
							texts[i].setSelected(false);
						}
					}
				}
			}
		});
	}

	/**
	 * Fills the answer screen from parsed data and wires its buttons, countdown and footer blink;
	 * addAnswer is called right after for each answer.
	 */
	public void displayAnswer(int totalTime, int timeLeft, final int question_number, String media_url, String question_title, String question, String opponents, int bluff_bucks, boolean display_avatar,
			long avatar_id, String avatar_username, int paintballs, final int answers_count) {
		// Music is started part way in so it lines up with the time left: with a 90000 ms track,
		// 20 seconds left and a 30-second round it seeks to 90000 - 20000 - 1700 = 68300 ms.
		if (saved_music && timeLeft > 0) {
			int offset = 0;
			//Below offset is used to adjust the sound to play in sync with the screen
			switch(totalTime) {
				case 30: offset = 1700; break;
				case 45: offset = -300; break;
			}
			
			Log.v(TAG, "Duration :" + mp.getDuration() + " Seek to :" + (mp.getDuration() - (timeLeft * 1000) - offset));
			mp.seekTo(mp.getDuration() - (timeLeft * 1000) - offset);
			mp.start();
		}
		
		// An empty media_url means text only; anything else shows the image panel.
		switch (media_url.length() > 0 ? 1 : 0) {
			case 0:
				//No media
				txtbar_image.setImageResource(R.drawable.txtbar);
				image_layout.setVisibility(View.GONE);
				guessLayout.setPadding(0,0,0,0);
				break;
			case 1:
				//Image
				txtbar_image.setImageResource(R.drawable.txtbar_img);
				image_layout.setVisibility(View.VISIBLE);
				// The top arrow expands the image and disables submit until the bottom arrow
				// collapses it again.
				image_top_arrow.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						image_top.setVisibility(View.INVISIBLE);
						image_top_arrow.setVisibility(View.GONE);
						image_frame.setVisibility(View.VISIBLE);
						btn_submit.setEnabled(false);
					}
				});
				image_frame.setVisibility(View.GONE);
				// A URL equal to the last one downloaded reuses its cached bitmap; otherwise the
				// image is fetched at the width of the image's grandparent view.
				if (!media_url.equals(CommonUtilities.lastImageURL)) {
					View page = (View)image.getParent();
					page = (View)page.getParent();
					new DownloadImageTask(image, true, page.getWidth(), page.findViewById(R.id.loading_image)).execute(media_url);
					
				} else {
					Log.v(TAG, "Use Cached Image: " + media_url);
					image.setImageBitmap(CommonUtilities.lastImageBitmap);
					View loadingImage = image_layout.findViewById(R.id.loading_image); 
					loadingImage.setVisibility(View.GONE);
				}
				image_bottom_arrow.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						image_top.setVisibility(View.VISIBLE);
						image_top_arrow.setVisibility(View.VISIBLE);
						image_frame.setVisibility(View.GONE);
						btn_submit.setEnabled(true);
					}
				});
				break;
		} 
		
		txt_number.setText(""+(question_number+1));
		txt_title.setText(question_title);
		// With no question body the title is centred and its frame stretched to fill the space.
		if (question.length() > 0) {
			txt_question.setText(question);
		} else {
			txt_title.setGravity(Gravity.CENTER);
			txt_question.setVisibility(View.GONE);

			LinearLayout txtFrame = (LinearLayout) txt_title.getParent();
			txtFrame.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		
		txt_bluffbucks.setText(CommonUtilities.localeFormat(getResources(),bluff_bucks));
		txt_opponents.setText(opponents);
		
		if (display_avatar) {
			// IDs up to 5 select a built-in avatar; larger values are treated as a Facebook
			// profile ID for ProfilePictureView.
			if (avatar_id <= 5) {
				ImageButton avatar = (ImageButton) findViewById(R.id.avatar_top);				
				avatar.setImageResource(CommonUtilities.getPlayerAvatarButton(avatar_id));
			} else {
				LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.avatar_holder);
				avatarLayout.removeAllViews();
				ProfilePictureView profilePic = new ProfilePictureView(this);
		        profilePic.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			
		        profilePic.setProfileId(""+avatar_id);
		        
		        avatarLayout.addView(profilePic);
			}
		} else {
			// With several opponents the avatar space is emptied and the opponents text takes a
			// weight of 40.
			txt_opponents.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 40));
			
			LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.avatar_holder);
			avatarLayout.removeAllViews();
		}
		paintballsTotal = paintballs;
		txt_paintballs.setText(""+paintballsTotal);
		
		// Sized to the answer count so addAnswer can place each row at its index.
		texts = new TextView[answers_count];
		
		
		btn_submit.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						
						// A manual submit needs a pick; only the timeout path submits at random.
						if (selectedAnswer == -1) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean("display_toast", true);
							b.putString("toast_message", AnswerActivity.this.getString(R.string.blank_answer));
							msg.setData(b);
							mHandler.sendMessage(msg);
						} else {
							// The tutorial finishes locally, passing the picked bluff and its
							// author pid to the results screen instead of contacting the server.
							if (how_to_play) {
								btn_submit.setOnClickListener(null);
								Intent rightScreen = new Intent(AnswerActivity.this, RightActivity.class);
								rightScreen.putExtra("how_to_play", true);
								rightScreen.putExtra("how_to_play_bluff", how_to_play_bluff);
								// answers leaves out the player's own bluff, so the pick is found by its screen index
								Answer picked = null;
								for (Answer answer : answers) {
									if (answer.getIndex() == selectedAnswer)
										picked = answer;
								}
								rightScreen.putExtra("how_to_play_answer", picked.getAnswer());
								rightScreen.putExtra("how_to_play_selection", picked.getPID());
								rightScreen.putExtra("game_id", game_id);
								rightScreen.putExtra("question_number", 0);
								startActivity(rightScreen);
								finish();
							} else if (!CommonUtilities.isNetworkAvailable(AnswerActivity.this)) {
								Message msg = mHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean("display_toast", true);
								b.putString("toast_message", AnswerActivity.this.getString(R.string.no_internet));
								msg.setData(b);
								mHandler.sendMessage(msg);
							} else {
								// The listener is removed before posting so repeated taps cannot
								// send the answer twice.
								btn_submit.setOnClickListener(null);
								Message msg = mHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean("display_progress", true);
								msg.setData(b);
								mHandler.sendMessage(msg);
								postAnswer(app_answer_1 + game_id + app_answer_2 + question_number + app_answer_3 + player_id, selectedAnswer, paintballsUsed);
							}
						}
					}
		});

		btn_paintball.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						
						// With no paintballs left it only shows a notice.
						if (paintballsTotal <= 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(AnswerActivity.this);
							builder.setTitle(AnswerActivity.this.getString(R.string.out_of_paintballs))
									.setMessage(AnswerActivity.this.getString(R.string.buy_more_paintballs))
									.setCancelable(false)
									.setPositiveButton(AnswerActivity.this.getString(R.string.okay), null);
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							// One paintball per round: it reveals the splat, disables the pid -20
							// row, clears the pick if that row was chosen, lowers the count and
							// dims the button.
							if (paintballsUsed == 0) {
								splatImage.setVisibility(View.VISIBLE);
								// Uses splatAnswer as an index into texts, so this depends on a
								// pid -20 answer having been added.
								if (selectedAnswer == splatAnswer) selectedAnswer = -1;
								texts[splatAnswer].setEnabled(false);
								paintballsUsed = 1;
								paintballsTotal--;
								txt_paintballs.setText(""+paintballsTotal);
								((ImageView)v).getDrawable().setAlpha(150);
								paintballFly.setVisibility(View.VISIBLE);
								paintballFly.postDelayed(new Runnable() {
									public void run() {
										paintballFly.setVisibility(View.INVISIBLE);
									}
								}, 100);
								if (saved_sfx) {
									// Each shot plays on its own player, released when playback
									// completes.
									MediaPlayer mp = MediaPlayer.create(AnswerActivity.this, R.raw.paintball);
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
											mp.release();
										}
									});
									mp.start();
								}
								//Remove Flubb's Answer from List if it isn't how_to_play
								if (!how_to_play) {
									for (int i=0; i<answers.size();i++) {
										if (answers.get(i).getPID() == -20) {
											answers.remove(i);
											// Setting i past the end stops the loop after the
											// first match.
											i = answers.size();
										}
									}
								}
							}
						}
					}
		});
		
		// Counts down the seconds the server reports as left, ticking once a second.
		countDownTimer = new MyCountDownTimer(this, timeLeft * 1000, 1000);
		countDownTimer.start();
		
		// Blinking starts with ten seconds left: for 25 seconds left the delay is (20 - (30 - 25))
		// * 1000 = 15000 ms; at exactly 10 it starts at once, and below that it begins in the blue
		// phase, which also advances blinkCount.
		if (timeLeft > 10) {
			footer.postDelayed(new Runnable() {
				public void run() {
					turnFooterRed();
				}
			}, (20-(30-timeLeft))*1000);
		} else if (timeLeft > 9) {
			turnFooterRed();
		} else {
			turnFooterBlue();
		}
	}
	
	/**
	 * Requests an interstitial and shows it only if it is already loaded at this check; otherwise
	 * the player goes home at once. When shown, the goHome flag makes onResume close the activity.
	 */
	public void showAd(boolean showAd) {
		if (showAd) {
			if (interstitial != null) {
				AdRequest adRequest = new AdRequest.Builder() 
					.addTestDevice("E4784AEB1C373BBD2013C8A8B37B2D01")
					.addTestDevice("BA1C2CE99896EF357AF97B0141A47162")
					.build(); 
				interstitial.loadAd(adRequest);
			}
			if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
				goHome = true;
			} else {
				goHome();
				Log.v(TAG, "Interstitial not loaded.");
			}
		}
	}

	/**
	 * Shows or hides the progress overlay.
	 */
	public void showBluffering(boolean isBluffering) {
		if (isBluffering) progressFrame.setVisibility(View.VISIBLE);
		else progressFrame.setVisibility(View.INVISIBLE);
	}

	/**
	 * Leaves a "Go Home" flag in preferences and closes; onResume finishes whenever that flag is
	 * set.
	 */
	public void goHome() {
		// Read here, as savedGame is not set yet when the layout fails to load.
		SharedPreferences.Editor editor = getSharedPreferences("Bluff Wars", MODE_PRIVATE).edit();
		editor.putBoolean("Go Home", true);
		editor.commit();
		
		finish();
	}
	
	/**
	 * Stops and frees the music and cancels the countdown whenever the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause(){
		super.onPause();
		
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		if (countDownTimer != null) countDownTimer.cancel();
		if (footer != null) footer.removeCallbacks(null);
		
	}

	@Override
	public void onResume(){
		super.onResume();
		// Returning after an interstitial closes the activity.
		if (goHome) finish();
		// onPause released the music; the question starts it again when it shows
		if (saved_music && mp == null) mp = MediaPlayer.create(this, R.raw.guess_90);
		
		// Finishes if the "Go Home" flag has been set in preferences.
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		Boolean goHome = savedGame.getBoolean("Go Home", false);
		if (goHome) {
			finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the go-home flag before the default back handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	goHome();
        }

        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Once the window has focus the background repeat is fixed and the bridge panel becomes
		// tappable.
		if (hasFocus) {
			View questionView = findViewById(R.id.screen);
			CommonUtilities.fixBackgroundRepeat(questionView);
			bridge_slide.setEnabled(true);
		}
	}
	
	/**
	 * Analytics session spans onStart to onStop.
	 */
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
	
	/**
	 * Frees drawables under the screen and drops view and data references.
	 */
	@Override
    protected void onDestroy() {
 		super.onDestroy();
 		
 		View answerScreen = findViewById(R.id.screen);
 		CommonUtilities.unbindDrawables(answerScreen);
 		
 		progressFrame = null;
 		txt_bluffbucks = null;
 		txt_number = null;
 		txt_opponents = null;
 		txt_title = null;
 		txt_question = null;
 		txt_paintballs = null;
 		txt_timer = null;
		guessLayout = null;
 		btn_submit = null;
 		btn_paintball = null;
 		splatImage = null;
 		paintballFly = null;
 		txtbar_image = null;
 		image_top = null;
 		image_top_arrow = null;
 		image_bottom_arrow = null;
 		image = null;
 		image_layout = null;
 		image_frame = null;
 		footer = null;
 		bridge_slide = null;
 		
 		texts = null;
 		answers = null;
 		
 		mp = null;
 		savedGame = null;
 		interstitial = null;
 		countDownTimer = null;
 		// Requests still running post their replies to the handler, which drops them from here on
 		if (mHandler != null) mHandler.mActivity.clear();
 		
 		System.gc();
 		 
        Log.v(TAG, "Destroyed");
	}
	
	/**
	 * Runs on the main thread and applies every flag set in a message in this order: toast, alert,
	 * progress, answer screen, ad, next-question bridge, submitted dialog.
	 */
	static final class UIStateHandler extends Handler { 
		private final WeakReference<AnswerActivity> mActivity; 

		public UIStateHandler(AnswerActivity activity) { 
			mActivity = new WeakReference<AnswerActivity>(activity); 
		}
		
		@Override 
		public void handleMessage(Message msg) { 
			final AnswerActivity act = mActivity.get(); 
			// Messages arriving after onDestroy cleared the reference are ignored.
			if (act == null) return;
			if (msg.getData().getBoolean("display_toast")) {
				Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			}
			if (msg.getData().getBoolean("display_alert")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString("alert_title"))
						.setMessage(msg.getData().getString("alert_message"))
						.setCancelable(false)
						.setIcon(msg.getData().getInt("alert_icon"))
						.setPositiveButton(msg.getData().getString("alert_button"), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												act.goHome();
											}
										});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Checks for the key rather than its value, since false is a real command to hide the
			// overlay.
			if (msg.getData().containsKey("display_progress")) {
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			}
			if (msg.getData().getBoolean(DISPLAY_ANSWER_SCREEN)) {
				int total_answers = msg.getData().getInt(QUESTION_ANSWERS);
				act.displayAnswer(msg.getData().getInt(QUESTION_TIME),msg.getData().getInt(QUESTION_SECONDS),msg.getData().getInt(QUESTION_NUMBER), msg.getData().getString(QUESTION_MEDIA), msg.getData().getString(QUESTION_TITLE), msg.getData().getString(QUESTION), msg.getData().getString(OPPONENTS), msg.getData().getInt(BLUFF_BUCKS), msg.getData().getBoolean(DISPLAY_AVATAR), msg.getData().getLong(AVATAR_ID), msg.getData().getString(AVATAR_USERNAME), msg.getData().getInt(PAINTBALLS), total_answers);
				// Adds answers right after displayAnswer has sized texts, in one pass on the main
				// thread before any row can be tapped.
				for (int i = 0; i < total_answers; i++) {
					act.addAnswer(i, total_answers, msg.getData().getInt(QUESTION_ANSWER_PID+i), msg.getData().getString(QUESTION_ANSWER+i));
				}
			}
			if (msg.getData().getBoolean(DISPLAY_AD)) {
				act.showAd(true);
			}
			if (msg.getData().getBoolean(DISPLAY_BRIDGE_3)) {
				act.displayBridge3(msg.getData().getInt(BRIDGE_GAME_ID));
			}
			if (msg.getData().getBoolean(DISPLAY_SUBMITTED)) {
				act.displaySubmitted(msg.getData().getString(SUBMITTED_TITLE), msg.getData().getString(SUBMITTED_MESSAGE));
			}
		} 
	}

	/**
	 * One answer that a random submit or the tutorial lookup can pick: its screen index, the pid
	 * of the player who wrote it and its text.
	 */
	private static final class Answer {
		private int index = -1;
		private int pid = -1;
		private String answer = "";
		
		public Answer(int index, int pid, String answer) {
			this.index = index;
			this.pid = pid; 
			this.answer = answer;
		}
		
		public int getIndex() {
			return index;
		}
		
		public int getPID() {
			return pid;
		}
		
		public String getAnswer() {
			return answer;
		}
	}
}
