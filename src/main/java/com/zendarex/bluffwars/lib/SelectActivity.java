/*
 * Lets the user pick up to five opponents and then asks the server to create a group game with
 * them. The screen shows five rows. Each row is either a + button or a card for an opponent
 * already chosen. Tapping + animates the rows away and reveals three search buttons, each of which
 * opens a search screen for a result. A returned opponent is appended to the parallel players and
 * playersJSON lists, and resetPlayers redraws every row from them, while tapping a card removes
 * that opponent. The start button posts the opponents from a worker thread, and its error replies
 * reach the views through Bundle-keyed messages that UIStateHandler acts on.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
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

public class SelectActivity extends Activity {
	private final String TAG = "SelectActivity";
	/**
	 * Bundle keys for messages to UIStateHandler: DISPLAY_SEARCH together with DISPLAY_ADD_INDEX
	 * runs hideAddPlayers for that row, and DISPLAY_PLAYERS runs resetPlayers.
	 */
	private static final String DISPLAY_SEARCH = "display_search";
	private static final String DISPLAY_ADD_INDEX = "display_add_index";
	private static final String DISPLAY_PLAYERS = "display_players";
	/**
	 * Set in onCreate before any listener can post to it; the background request also posts its
	 * failures here.
	 */
	private UIStateHandler mHandler;
	private LinearLayout progressFrame;	// Frame to display progress/ signalling while waiting for Internet calls
	
	/**
	 * Scale factor from the display metrics, used to turn dp values into pixels; for example 5 dp
	 * at density 1.5 gives (int) 7.5 = 7 px. It stays 1 until onCreate reads it.
	 */
	private float density = 1;
	
	/**
	 * Appended to CommonUtilities.SERVER_ADDRESS to form the URL that postCreateGame posts to.
	 */
	private final String app_create = "/engine/game/";
	/**
	 * This user's id from the shared preferences, or empty when none is stored; onActivityResult
	 * compares returned ids against it so the user cannot add themselves.
	 */
	private String player_id = "";
	private Typeface font;
	/**
	 * Sound setting read in onCreate and passed to every SoundOnClickListener and playSound call
	 * in this screen.
	 */
	private boolean saved_sfx = true;
	/**
	 * Extra keys that a search screen's result must carry: the chosen opponent's id, and a JSON
	 * string that resetPlayers reads for facebook_display_name, username, avatar_id and
	 * facebook_id.
	 */
	public static final String SEARCH_ID = "Search ID";
	public static final String SEARCH_JSON = "Search JSON";
	
	/**
	 * One request code shared by all three search screens, checked in onActivityResult.
	 */
	private final int SEARCH_REQUEST = 201;
	
	/**
	 * Number of rows createButtons builds and the bound of every row loop; it is also the starting
	 * capacity of the lists below.
	 */
	private final int MAX_PLAYERS = 5;
	/**
	 * Opponent ids in the order they were added, parallel to playersJSON: index i in both lists is
	 * the same opponent and is drawn in row i. removePlayer removes from both lists at once to
	 * keep them aligned.
	 */
	private ArrayList<String> players = new ArrayList<String>(MAX_PLAYERS);
	private ArrayList<String> playersJSON = new ArrayList<String>(MAX_PLAYERS);
	
	/**
	 * One entry per row, filled once by createButtons. Row i shows addedFrames.get(i) when i <
	 * playersJSON.size() and addFrames.get(i) otherwise, so chosen opponents always fill the top
	 * rows in the order they were added.
	 */
	private ArrayList<FrameLayout> addFrames = new ArrayList<FrameLayout>(MAX_PLAYERS);
	private LinearLayout playersLayout;
	private LinearLayout searchLayout;
	
	// People added
	private ArrayList<FrameLayout> addedFrames = new ArrayList<FrameLayout>(MAX_PLAYERS);
	/**
	 * Per-row parts of each card: the built-in avatar image, the spacer above the avatar whose
	 * padding resetPlayers adjusts, the Facebook picture and the name label.
	 */
	private ArrayList<ImageView> addedImages = new ArrayList<ImageView>(MAX_PLAYERS);
	private ArrayList<LinearLayout> addedAvatarTop = new ArrayList<LinearLayout>(MAX_PLAYERS);
	private ArrayList<ProfilePictureView> addedPictures = new ArrayList<ProfilePictureView>(MAX_PLAYERS);
	private ArrayList<TextView> addedTexts = new ArrayList<TextView>(MAX_PLAYERS);
	
	/**
	 * Layout button that sends DISPLAY_PLAYERS, bringing back the rows from the search view;
	 * createButtons declares a local add that hides this field inside that method.
	 */
	private Button add;
	private ImageButton facebook;
	private ImageButton username;
	private ImageButton email;

	private Animation slideTop;
	
	/**
	 * Setup order matters here. density, font, saved_sfx and playersLayout must be set before
	 * createButtons, which uses them for every row. resetPlayers runs last because it needs the
	 * row lists that createButtons fills.
	 */
	public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_screen);
        
        mHandler = new UIStateHandler(this);
        
        // Determine Screen DPI
        density = getResources().getDisplayMetrics().density;
        
       	font = CommonUtilities.getCustomFont(getAssets());
       	
       	/****** TITLE *****/
        TextView title = ((TextView) findViewById(R.id.title));
        title.setTypeface(font);
        
        TextView txt_bluffering = ((TextView) findViewById(R.id.bluffering));
        txt_bluffering.setTypeface(font);
        
        progressFrame = (LinearLayout) findViewById(R.id.progress);
        progressFrame.setVisibility(View.INVISIBLE);
        
        // Both values fall back when unset: an empty player id and sound on.
        SharedPreferences appInfo = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		player_id = appInfo.getString("Player ID", "");
		saved_sfx = appInfo.getBoolean("Sound Effects", true);
	   	
		playersLayout = (LinearLayout) findViewById(R.id.players);
		searchLayout = (LinearLayout) findViewById(R.id.search);
		
		createButtons();
		
        final ImageButton btnBack = ((ImageButton) findViewById(R.id.back));
        btnBack.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				finish();
			}
        });
        
        add = (Button) findViewById(R.id.add);
        add.setTypeface(font);
        add.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				
				// Goes through the handler rather than calling resetPlayers directly; the handler
				// then redraws the rows and hides the search view.
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean(DISPLAY_PLAYERS, true);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
        });
        
        /****** SEARCH *****/
        facebook = (ImageButton) findViewById(R.id.facebook);
        facebook.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				
				if (CommonUtilities.isFacbookAvailable()) { // If facebook isn't available, display an alert, otherwise open the FacebookScreen
					Intent facebookScreen = new Intent(SelectActivity.this, FacebookActivity.class);
					facebookScreen.putExtra("Search Type", "facebook_id");
					facebookScreen.putExtra("Game Type", "group_friends");
					startActivityForResult(facebookScreen, SEARCH_REQUEST);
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
        // The username and email buttons both open SearchActivity and differ only in the Search
        // Type extra; each result comes back through onActivityResult under SEARCH_REQUEST.
        username = (ImageButton) findViewById(R.id.username);
        username.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				
				Intent searchScreen = new Intent(SelectActivity.this, SearchActivity.class);
				searchScreen.putExtra("Search Type", "username");
				searchScreen.putExtra("Game Type", "group_friends");
				startActivityForResult(searchScreen, SEARCH_REQUEST);
			}
        });
        email = (ImageButton) findViewById(R.id.email);
        email.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				
				Intent searchScreen = new Intent(SelectActivity.this, SearchActivity.class);
				searchScreen.putExtra("Search Type", "email");
				searchScreen.putExtra("Game Type", "group_friends");
				startActivityForResult(searchScreen, SEARCH_REQUEST);
			}
        });
        
        ImageButton btnStart = ((ImageButton) findViewById(R.id.start));
        btnStart.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				// Check for internet connection, if not, display toast
				if (!CommonUtilities.isNetworkAvailable(SelectActivity.this)) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.no_internet));
					msg.setData(b);
					mHandler.sendMessage(msg);
				} else if (players.size() <= 1) {	// Not enough players selected yet
					// players holds only opponents, so at least two must be chosen. With zero or
					// one, this alert asks for more, and display_progress false also hides the
					// progress frame.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_progress", false);
					b.putBoolean("display_alert", true);
					b.putString("alert_title", getString(R.string.error_title));
					b.putString("alert_message", getString(R.string.more_players));
					b.putString("alert_button", getString(R.string.okay));
					msg.setData(b);
					mHandler.sendMessage(msg);					
				} else {
					// The network and count checks have passed; the request itself runs on a
					// worker thread.
					postCreateGame();
				}
			}
        });
        
        slideTop = AnimationUtils.loadAnimation(this, R.anim.slide_top);
        
        // Draws the starting state: with both lists empty, every row shows its + button.
        resetPlayers();
    }
	
	/*
	 * Hide all the Add players, and display the search bars
	 */
	private void hideAddPlayers(final int index) {
		// Runs on the main thread from UIStateHandler. Every other row scales down in a stagger of
		// i*100 ms. After 850 ms the chosen row slides up to row 0's screen position, and when
		// that slide ends the rows are swapped for the search view. Example: for index 3 with two
		// opponents added, cards 0 and 1 start hiding at 0 and 100 ms, and + rows 2 and 4 at 200
		// and 400 ms.
		final FrameLayout addButton = addFrames.get(index);
		final FrameLayout firstButton = addFrames.get(0);
		
		Log.v(TAG, "Fails at:"+index);
		
		addButton.postDelayed(new Runnable() {
			
			public void run() {
				int[] top_loc = new int[2];
				int[] curr_loc = new int[2];
				
				firstButton.getLocationOnScreen(top_loc);
				addButton.getLocationOnScreen(curr_loc);
				
				// Vertical distance in screen pixels from the chosen row to the first row; it is
				// zero for index 0. Positions are read inside the delayed run, after the row has
				// been laid out.
				TranslateAnimation trans = new TranslateAnimation(0f, 0f, 0f, (top_loc[1]-curr_loc[1]));
				// Row 0 is already at the top, so it keeps the default duration of zero and the
				// search view appears at once.
				if (index != 0)
					trans.setDuration(500);
				
				addButton.startAnimation(trans);
				trans.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {}

					public void onAnimationRepeat(Animation animation) {}

					public void onAnimationEnd(Animation animation) {
						playersLayout.setVisibility(View.GONE);
			    		searchLayout.setVisibility(View.VISIBLE);
			    		
			    		// Each search button grows from zero to full size around its centre over
			    		// 250 ms; the three start at offsets of 0, 100 and 200 ms.
			    		Animation scaleUp1 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			    		scaleUp1.setStartOffset(0);
			    		scaleUp1.setDuration(250);
			    		facebook.startAnimation(scaleUp1);
			    		
			    		Animation scaleUp2 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			    		scaleUp2.setStartOffset(100);
			    		scaleUp2.setDuration(250);
			    		username.startAnimation(scaleUp2);
			    		
			    		Animation scaleUp3 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			    		scaleUp3.setStartOffset(200);
			    		scaleUp3.setDuration(250);
			    		email.startAnimation(scaleUp3);
					}
				});
			}
		}, 850);
		
		// Need to hide add and fade the next search frame
		
		slideTop.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) { }
			
			public void onAnimationRepeat(Animation animation) { }
			
			public void onAnimationEnd(Animation animation) {
				playersLayout.setVisibility(View.GONE);
	    		searchLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Hides every row except the chosen one and disables every + frame, the chosen one
		// included; resetPlayers enables them again.
		for (int i = 0; i < MAX_PLAYERS; i++) {
			if (i != index) {
				final int curButton = i;
				
				Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.scale_down);
				hideAnim.setStartOffset(i*100);
				hideAnim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) { }
					
					public void onAnimationRepeat(Animation animation) { }
					
					public void onAnimationEnd(Animation animation) {						
						// Picks, when the animation ends, which of the row's two frames to hide,
						// using the same rule as when starting it: rows below playersJSON.size()
						// show a card.
						if (curButton < playersJSON.size())
							addedFrames.get(curButton).setVisibility(View.INVISIBLE);
						else
							addFrames.get(curButton).setVisibility(View.INVISIBLE);
					}
				});
				
				if (i < playersJSON.size())	// Button had an Added button hide it
					addedFrames.get(i).startAnimation(hideAnim);
				else
					addFrames.get(i).startAnimation(hideAnim);
			}
			
			addFrames.get(i).setEnabled(false);
		}
	}
	
	/**
	 * Builds MAX_PLAYERS rows once and appends each to playersLayout as a + frame followed by a
	 * card frame, both GONE until resetPlayers picks one. Each view the later code needs is stored
	 * in the row lists at the row's index, and each listener captures that row index in index.
	 */
	private void createButtons() {
		for (int i = 0; i < MAX_PLAYERS; i++) {
			final int index = i;
			
			// Setup the Add buttons
			final FrameLayout addFrameLayout = new FrameLayout(this);
			addFrameLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addFrameLayout.setVisibility(View.GONE);
			
			addFrames.add(addFrameLayout);
			playersLayout.addView(addFrameLayout);
			
			final Button add = new Button(this);
			add.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			add.setBackgroundResource(R.drawable.button_blue);
			add.setTypeface(font);
			add.setTextColor(getResources().getColor(R.color.white));
			add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
			add.setShadowLayer(3, 1, 1, getResources().getColor(R.color.black));
			add.setGravity(Gravity.CENTER);
			addFrameLayout.addView(add);
			
			// From the third row on (i = 2, 3, 4), builds whose device_type is not android_paid
			// get a locked button: no text, a lock icon, and a tap that offers the upgrade instead
			// of a search. Rows 0 and 1 are + buttons in every build.
			if (i >= 2 && !getString(R.string.device_type).equals("android_paid")) {
				add.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					public void onClick(View v) {
						super.onClick(v);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SelectActivity.this);
						builder.setTitle(getString(R.string.upgrade_to_unlock))
							.setIcon(R.drawable.flubb)
							.setMessage(getString(R.string.upgrade_to_unlock_message))
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									CommonUtilities.playSound(SelectActivity.this, saved_sfx, CommonUtilities.SOUND_BUTTON);
									dialog.cancel();
								}
							}).setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									CommonUtilities.playSound(SelectActivity.this, saved_sfx, CommonUtilities.SOUND_BUTTON);
									
									// Opens the paid app's store listing through an ACTION_VIEW
									// intent.
									Uri marketUri = Uri.parse("market://details?id=com.zendarex.bluffwarspaid");
									Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
									
									startActivity(marketIntent);
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
		        });
				
				ImageView lock = new ImageView(this);
				android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				lock.setLayoutParams(lp);
				lock.setImageResource(R.drawable.lock);
				// Bottom padding of 5 dp in pixels, which lifts the lock slightly above the exact
				// centre.
				lock.setPadding(0, 0, 0, (int) (density * 5));
				addFrameLayout.addView(lock);
				
			} else {			
				add.setText("+");
				
				add.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
					public void onClick(View v) {
						super.onClick(v);
						
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean(DISPLAY_SEARCH, true);
						// The row index travels in the message so that hideAddPlayers knows which
						// row to keep and slide up.
						b.putInt(DISPLAY_ADD_INDEX, index);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				});
			}
			
			// Added Button
			final FrameLayout frameLayout = new FrameLayout(this);
			frameLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			frameLayout.setVisibility(View.GONE);
			
			addedFrames.add(frameLayout);
			playersLayout.addView(frameLayout);
			
			final LinearLayout avatarLayout = new LinearLayout(this);
			avatarLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			avatarLayout.setOrientation(LinearLayout.VERTICAL);
			// Vertical weights out of 100: 10 for the top spacer and 76 for the avatar body, which
			// leaves 14 empty.
			avatarLayout.setWeightSum(100);
			frameLayout.addView(avatarLayout);
			
			final LinearLayout avatarTopLayout = new LinearLayout(this);
			avatarTopLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0, 10));
			avatarTopLayout.setPadding(0, (int) (5 * density), 0, 0);
			avatarLayout.addView(avatarTopLayout);
			addedAvatarTop.add(avatarTopLayout);
			
			final LinearLayout avatarBodyLayout = new LinearLayout(this);
			avatarBodyLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0, 76));
			avatarBodyLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Horizontal weights out of 100: a spacer of 3, then 16.5 each for the built-in image
			// and the Facebook picture. resetPlayers hides one of the two, so the avatar shown
			// takes 16.5 of the row width.
			avatarBodyLayout.setWeightSum(100);
			avatarBodyLayout.setBaselineAligned(false);
			avatarLayout.addView(avatarBodyLayout);
			
			final LinearLayout avatarLeftLayout = new LinearLayout(this);
			avatarLeftLayout.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 3));
			avatarBodyLayout.addView(avatarLeftLayout);
			
			final ImageView avatarImage = new ImageView(this);
			avatarImage.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 16.5f));
			avatarImage.setScaleType(ScaleType.FIT_XY);
			avatarImage.setImageResource(R.drawable.avatar_01);
			avatarBodyLayout.addView(avatarImage);
			addedImages.add(avatarImage);
			
			final ProfilePictureView avatarPicture = new ProfilePictureView(this);
			avatarPicture.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 16.5f));
			avatarBodyLayout.addView(avatarPicture);
			addedPictures.add(avatarPicture);
			
			final ImageButton added = new ImageButton(this);
			added.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			added.setPadding(0, 0, 0, 0);
			added.setBackgroundResource(0);
			added.setAdjustViewBounds(true);
			added.setScaleType(ScaleType.FIT_CENTER);
			added.setImageResource(R.drawable.button_added);
			// Down and move widen the left spacer, pushing the avatar right, and switch to the
			// highlighted image. Up restores both and removes whichever opponent is now at this
			// row's index. Any other action, such as cancel, only restores them. Returning false
			// lets the button's own touch handling run as well.
			added.setOnTouchListener(new View.OnTouchListener() { // Know when user clicks button to remove player
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case android.view.MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE: {
							increaseSize(avatarLeftLayout, added);
							break;
						}
						case android.view.MotionEvent.ACTION_UP: {
							resetSize(avatarLeftLayout, added);
							removePlayer(index);
							break;
						}
						default: {
							resetSize(avatarLeftLayout, added);
							break;
						}
					}
					return false;
				}
			});
			frameLayout.addView(added);					
			
			final LinearLayout nameLayout = new LinearLayout(this);
			nameLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			nameLayout.setOrientation(LinearLayout.VERTICAL);
			// Name overlay weights out of 100: a top spacer of 22 and a body of 48. Inside the
			// body, a spacer of 16 is followed by 70 for the single-line name.
			nameLayout.setWeightSum(100);
			frameLayout.addView(nameLayout);
			
			final LinearLayout nameTopLayout = new LinearLayout(this);
			nameTopLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0, 22));
			nameTopLayout.setPadding(0, (int) (10 * density), 0, 0);
			nameLayout.addView(nameTopLayout);
			
			final LinearLayout nameBodyLayout = new LinearLayout(this);
			nameBodyLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0, 48));
			nameBodyLayout.setGravity(Gravity.CENTER);
			nameBodyLayout.setOrientation(LinearLayout.HORIZONTAL);
			nameBodyLayout.setWeightSum(100);
			nameBodyLayout.setBaselineAligned(false);
			nameLayout.addView(nameBodyLayout);
			
			final LinearLayout nameLeftLayout = new LinearLayout(this);
			nameLeftLayout.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 16));
			nameBodyLayout.addView(nameLeftLayout);
			
			final TextView nameText = new TextView(this);
			nameText.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 70));
			nameText.setGravity(Gravity.CENTER);
			nameText.setSingleLine();
			nameText.setTypeface(font);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
			nameText.setTextColor(getResources().getColor(R.color.white));
			// Placeholder; resetPlayers sets the real name before the card is shown.
			nameText.setText("Alex");
			addedTexts.add(nameText);
			nameBodyLayout.addView(nameText);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only SEARCH_REQUEST with RESULT_OK changes anything, so a cancelled search leaves the
		// search view on screen. The user's own id, or any id already in players, gets an alert.
		// Otherwise the id and its JSON are appended and the rows redrawn, which puts the new
		// opponent in the first free row whichever + was tapped.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case SEARCH_REQUEST: {
				if (resultCode == RESULT_OK) {
					String opponent_id = data.getStringExtra(SEARCH_ID);
					
					if (player_id.equals(opponent_id)) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_progress", false);
						b.putBoolean("display_alert", true);
						b.putString("alert_title", getString(R.string.error_title));
						b.putString("alert_message", getString(R.string.cannot_play_yourself));
						b.putString("alert_button", getString(R.string.okay));
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else if (players.contains(opponent_id)) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_progress", false);
						b.putBoolean("display_alert", true);
						b.putString("alert_title", getString(R.string.error_title));
						b.putString("alert_message", getString(R.string.opponent_already_added));
						b.putString("alert_button", getString(R.string.okay));
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						players.add(opponent_id);
						playersJSON.add(data.getStringExtra(SEARCH_JSON));
						
						searchLayout.setVisibility(View.GONE);
						resetPlayers();
						playersLayout.setVisibility(View.VISIBLE);
					}
				}
				break;	
			}
		}
	}
	
	/**
	 * A weight of 4.8 instead of 3 widens the spacer, so the avatar shifts right while the card is
	 * pressed.
	 */
	private void increaseSize(LinearLayout left, ImageButton btn) {
		left.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 4.8f));
		btn.setImageResource(R.drawable.btn_added_h);
	}
	
	/**
	 * Restores the spacer weight of 3 and the normal image.
	 */
	private void resetSize(LinearLayout left, ImageButton btn) {
		left.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 3));
		btn.setImageResource(R.drawable.btn_added);
	}
	
	/**
	 * Redraws every row from playersJSON, then shows the rows instead of the search view. Row i
	 * gets a card when i < playersJSON.size() and an enabled + button otherwise; with two
	 * opponents, rows 0 and 1 are cards and rows 2 to 4 are + buttons.
	 */
	private void resetPlayers() {
		for (int i = 0; i < MAX_PLAYERS; i++) {
			if (i < playersJSON.size()) {
				try {
					JSONObject jPlayer = new JSONObject(playersJSON.get(i));
					// A non-empty facebook_display_name takes priority over username. Every key
					// read in this block must exist, or a JSONException leaves the row's
					// visibility as it was and only logs.
					String facebook_name = jPlayer.getString("facebook_display_name");
					String name = "";
					
					if (facebook_name.length() > 0)
						name = facebook_name;
					else
						name = jPlayer.getString("username");
					
					addedTexts.get(i).setText(name);
					
					// avatar_id selects a built-in avatar when it is non-empty and at most 5; for
					// example 3 shows avatar_03. An empty value, or one above 5, shows the
					// Facebook picture for facebook_id instead. A non-numeric value makes getInt
					// throw into the catch below.
					if (jPlayer.getString("avatar_id").length() > 0 && jPlayer.getInt("avatar_id") <= 5) {
						switch (Math.abs(jPlayer.getInt("avatar_id"))) {
							case 1: {
								addedImages.get(i).setImageResource(R.drawable.avatar_01);
								break;
							}
							case 2: {
								addedImages.get(i).setImageResource(R.drawable.avatar_02);
								break;
							}
							case 3: {
								addedImages.get(i).setImageResource(R.drawable.avatar_03);
								break;
							}
							case 4: {
								addedImages.get(i).setImageResource(R.drawable.avatar_04);
								break;
							}
							case 5: {
								addedImages.get(i).setImageResource(R.drawable.avatar_05);
								break;
							}
						}
						
						// Display avatar image;
						addedImages.get(i).setVisibility(View.VISIBLE);
						addedPictures.get(i).setVisibility(View.GONE);
						// The spacer above the avatar has no padding for the built-in image and 5
						// dp for the Facebook picture.
						addedAvatarTop.get(i).setPadding(0, 0, 0, 0);
					} else { // Display Facebook Picture;
						addedPictures.get(i).setProfileId(jPlayer.getString("facebook_id"));
						addedAvatarTop.get(i).setPadding(0, (int) (5 * density), 0, 0);
						addedPictures.get(i).setVisibility(View.VISIBLE);
						addedImages.get(i).setVisibility(View.GONE);
					}
					
					addedFrames.get(i).setVisibility(View.VISIBLE);
					addFrames.get(i).setVisibility(View.GONE);
				} catch (JSONException e) {
					Log.e(TAG, "Error parsing json: "+e.toString());
				}
			} else {
				addedFrames.get(i).setVisibility(View.GONE);
				addFrames.get(i).setVisibility(View.VISIBLE);
				addFrames.get(i).setEnabled(true);
			}
		}
		playersLayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Removing by index shifts every later opponent up one place in both lists, so after
	 * resetPlayers each moves up one row and the last card becomes a + button. Example: with
	 * opponents A, B, C, removing index 1 leaves A and C in rows 0 and 1.
	 */
	private void removePlayer(int index) {
		players.remove(index);
		playersJSON.remove(index);
		
		resetPlayers();
	}
	
	private void postCreateGame() {
		// Runs the request on a new thread so the network call stays off the main thread. The form
		// holds the fields from CommonUtilities.retrievePostData, game_type group_friends, and one
		// opponents pair per entry, so opponents a and b are sent as opponents=a&opponents=b. Any
		// Exception from sending or reading ends in a connection failed toast that also hides the
		// progress frame.
		Thread sendCreateGame = new Thread() {
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS+app_create);

					try {
						List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(SelectActivity.this);
						nameValuePairs.add(new BasicNameValuePair("game_type", "group_friends"));
						for (int i = 0; i < players.size(); i++)
							nameValuePairs.add(new BasicNameValuePair("opponents", players.get(i)));
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						HttpResponse response = httpclient.execute(httppost);
						
						InputStream in = response.getEntity().getContent();
						
						StringBuilder stringbuilder = new StringBuilder();
						
						BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
						String line;
						// Lines are joined with no separator, which the JSON parse that follows
						// does not need.
						while(( line = bfrd.readLine()) != null)
							stringbuilder.append(line);
							
						Log.v(TAG, stringbuilder.toString());
						
	    				parseCreateGame(stringbuilder.toString());

					} catch (Exception e) {
						Log.v(TAG, "Failed: "+e.toString());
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
	    sendCreateGame.start();
	}
	
	/**
	 * Runs on the request thread. A success reply opens CategoryActivity with data.game_id and
	 * closes this screen. A failure reply shows the server's message in an alert. JSON that cannot
	 * be parsed hides the progress frame with a toast.
	 */
	private void parseCreateGame(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			if (!success) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				// The failure reply must carry message, or the JSONException path shows the
				// fallback toast instead.
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				// The success reply needs data.game_id; if either is missing, the fallback toast
				// appears and this screen stays open.
				JSONObject jData = jObject.getJSONObject("data");
				
				Intent categoryScreen = new Intent(SelectActivity.this, CategoryActivity.class);
				categoryScreen.putExtra("game_id", jData.getInt("game_id"));
				startActivity(categoryScreen);
				
				finish();
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: "+e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Handles the Bundle-keyed messages on the main thread's looper, since onCreate creates it. It
	 * holds the activity weakly and drops messages once that reference is empty. Each key is
	 * checked on its own, so one message can both hide the progress frame and show an alert.
	 */
	private static final class UIStateHandler extends Handler {
		
		private final WeakReference<SelectActivity> mActivity;

		public UIStateHandler(SelectActivity activity) {
			mActivity = new WeakReference<SelectActivity>(activity);
		}
		
		public void handleMessage(Message msg) {
			SelectActivity act = mActivity.get();
			if (act == null)
				return;
			
			if (msg.getData().getBoolean("display_toast"))
				Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			if (msg.getData().getBoolean("display_alert")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// No message in this class puts alert_icon, so getInt yields 0. The dialog cannot
				// be cancelled and closes only through its button, whose null listener just
				// dismisses it.
				builder.setTitle(msg.getData().getString("alert_title"))
					.setMessage(msg.getData().getString("alert_message"))
					.setCancelable(false)
					.setIcon(msg.getData().getInt("alert_icon"))
					.setPositiveButton(msg.getData().getString("alert_button"), null);

				AlertDialog alert = builder.create();
				alert.show();
			}
			// Uses containsKey rather than getBoolean, so messages without the key leave the
			// progress frame alone while an explicit false hides it.
			if (msg.getData().containsKey("display_progress"))
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			if (msg.getData().getBoolean(DISPLAY_SEARCH))
				act.hideAddPlayers(msg.getData().getInt(DISPLAY_ADD_INDEX));
			if (msg.getData().getBoolean(DISPLAY_PLAYERS))
				act.resetPlayers();
		}	
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so the frame keeps its space in the layout.
	 */
	public void showBluffering(boolean value) {
		if (value)
			progressFrame.setVisibility(View.VISIBLE);
		else
			progressFrame.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Finishes this screen on any resume while the Go Home flag in the shared preferences is true;
	 * the flag defaults to false.
	 */
	public void onResume() {
		super.onResume();
		SharedPreferences savedInfo = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		if (savedInfo.getBoolean("Go Home", false))
			finish();
	}
	
	public void onWindowFocusChanged (boolean hasFocus) {
		// Runs only when the window gains focus; both background views go through
		// CommonUtilities.fixBackgroundRepeat.
		if (hasFocus) {
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // The session opened here is closed in onStop, which keeps the two calls paired for each
	    // time the screen is visible.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	  
	@Override
	public void onStop() {
	    super.onStop();
	    
	    FlurryAgent.onEndSession(this);
	}
	
	public void onDestroy() {
		// Unbinds the drawables of the whole screen, then drops the references to the views, the
		// row lists and the opponent lists.
		super.onDestroy();
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		
		progressFrame = null;
		
		players = null;
		playersJSON = null;
		playersLayout = null;
		searchLayout = null;
		addFrames = null;
		addedFrames = null;
		addedImages = null;
		addedAvatarTop = null;
		addedPictures = null;
		addedTexts = null;
		
		add = null;
		facebook = null;
		username = null;
		email = null;
		
		slideTop = null;
		
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		
		System.gc();
		Log.v(TAG, "Destroyed");
	}

}
