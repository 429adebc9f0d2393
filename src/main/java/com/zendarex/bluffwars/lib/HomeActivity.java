/*
 * Shows the signed-in player's home screen: menu buttons that open other screens, and two tables
 * of game rows built from the server's game list. onResume calls retrieveGames, which clears the
 * tables and starts getGames on a worker thread. That thread parses the reply and posts every
 * visible change as a Message carrying a Bundle to UIStateHandler, which calls back into the
 * activity on the main thread. Taps on a row post nudge, resign, remove or rematch requests on
 * their own threads, and the results come back through the same handler. A local "refresh_games"
 * broadcast, registered only between onResume and onPause, triggers a new fetch.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu buttons disable themselves when tapped, and row views drop their click listeners. Both are
 * restored only when retrieveGames re-enables the buttons and rebuilds the rows, which happens on
 * every onResume, so a double tap cannot open two screens while the first is starting.
 */
public class HomeActivity extends Activity {
	// LogCat tag
	private final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * Loading indicator. retrieveGames shows it, showBluffering hides it, and getGames parses a
	 * reply only while it is still visible.
	 */
	private LinearLayout progressFrame;
	/**
	 * Each table holds game rows with a separator row from createLine between neighbours, so its
	 * children alternate row, line, row. removeGame depends on this pattern when it deletes a row
	 * together with one adjacent line.
	 */
	private TableLayout activeGames;
	private TableLayout inactiveGames;
	/**
	 * Titles are shown and hidden together with their tables by showActiveGames and
	 * showInactiveGames.
	 */
	private TextView activeGamesTitle;
	private TextView inactiveGamesTitle;
	/**
	 * Private preferences file "Bluff Wars", holding the player id, open count, review flag, sound
	 * flag and auth fields. It is opened in onCreate and again on each onResume.
	 */
	private SharedPreferences savedGame;
	/**
	 * Pulling runs retrieveGames. showBluffering(false) calls onRefreshComplete, which ends the
	 * pull animation once the server has answered.
	 */
	private PullToRefreshScrollView pullToRefreshView;
	/**
	 * Image shown in place of the active table whenever showActiveGames(false) hides that table.
	 */
	private ImageView flubb;
	/**
	 * Scale factor that turns the fixed sizes in createRow into pixels. For example, at a density
	 * of 2.0 the 105 row height becomes 210 px and the 10 side padding becomes 20 px. It stays 1.0
	 * until onCreate reads the display metrics.
	 */
	private float density = 1.0f;
	/**
	 * Every UI change made from a worker thread goes through this handler. It is built in onCreate
	 * on the main thread, so handleMessage runs there.
	 */
	private UIStateHandler mHandler;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts only refresh the tables
	 * while this screen is in front.
	 */
	private MyBroadcastReceiver mBroadcastReceiver;
	/**
	 * Stays null unless the build is the free one; every lifecycle call on it checks for null
	 * first.
	 */
	private AdView mAdView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keep screen from sleeping
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		
		// Both helpers hold the activity only through a WeakReference, so a late message or
		// broadcast does not keep a destroyed activity reachable.
		mHandler = new UIStateHandler(this);
		mBroadcastReceiver = new MyBroadcastReceiver(this);
		
		// Must come before every findViewById call below. The ad view, buttons, tables and splash
		// image all come from this layout.
		setContentView(R.layout.home_screen);
		
		// Setup AdMob
		if(getString(R.string.device_type).equals("android_free")) {
			// Only builds whose device_type resource equals "android_free" load an ad. All other
			// builds leave mAdView null and log instead.
			mAdView = (AdView)findViewById(R.id.adView);
			
			// Devices added as test devices receive test ads instead of live ones; no other device
			// is affected.
			AdRequest adRequest = new AdRequest.Builder()
									.addTestDevice("E4784AEB1C373BBD2013C8A8B37B2D01")
									.addTestDevice("BA1C2CE99896EF357AF97B0141A47162")
									.build();
			mAdView.loadAd(adRequest);
		} else {
			Log.v(TAG, "No Ads in full version.");
		}
		
		// Retrieve pixel density for multi-resolution support
		density = getResources().getDisplayMetrics().density;
		
		// Setup Font
		font = CommonUtilities.getCustomFont(getAssets());
		
		// Bluffering
		TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
		// font is loaded just above. The same typeface is applied to the table titles, the social
		// button and every text view that createRow builds.
		txt_bluffering.setTypeface(font);
		progressFrame = (LinearLayout) findViewById(R.id.progress);
		
		// Retrieve values passed into Activity
        Intent intent = getIntent();
        // Defaults to true, so a caller that passes no extra gets the splash. The logged-out path
        // in parseGames passes false when it opens the login screen.
        final boolean showSplash = intent.getBooleanExtra("show_splash", true);
        
        // Retrieve authenticated information
       	savedGame = getSharedPreferences("Bluff Wars", Context.MODE_PRIVATE);
       	// Empty when no player is stored. parseGames compares each player's user_id with this
       	// value to tell the local player apart from opponents.
       	player_id = savedGame.getString("Player ID", "");
       	// Defaults to 1 and is incremented and saved at the end of onCreate, so the very first
       	// launch reads 1 and stores 2.
       	int appOpens = savedGame.getInt("App Opens", 1);
       	// Once the first review dialog button has saved true here, the periodic prompt below never
       	// appears again.
       	final boolean appReviewed = savedGame.getBoolean("App Reviewed", false);
       	
       	// Loads sounds before any click handler can call playSound. Each click passes saved_sfx,
       	// which onResume reads from preferences.
       	CommonUtilities.initSound(getApplicationContext());
       	
		//----------------------------------------------------------------------------------
        // Menu Buttons
		//----------------------------------------------------------------------------------
		final ImageButton btnHowTo = (ImageButton) findViewById(R.id.howto);
		// The button disables itself before starting the screen. resetButtons re-enables it when
		// retrieveGames runs after the user comes back, and the other menu buttons below follow
		// the same pattern.
		btnHowTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent bluffScreen = new Intent(HomeActivity.this, BluffActivity.class);
				// BluffActivity serves as the how-to-play screen here. It is selected by this
				// extra rather than by a game id and question number as in the row buttons.
				bluffScreen.putExtra("how_to_play", true);
				startActivity(bluffScreen);
			}
		});

		final ImageButton btnStats = (ImageButton) findViewById(R.id.stats);
		btnStats.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent statsScreen = new Intent(HomeActivity.this, StatsActivity.class);
				startActivity(statsScreen);
			}
		});
		
		final ImageButton btn_settings = (ImageButton) findViewById(R.id.settings);
		btn_settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent settingsScreen = new Intent(HomeActivity.this, SettingsActivity.class);
				startActivity(settingsScreen);
			}
		});
		
		final ImageButton btnShop = (ImageButton) findViewById(R.id.shop);
		btnShop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent shopScreen = new Intent(HomeActivity.this, ShopActivity.class);
				startActivity(shopScreen);
			}
		});
		
		// btnCreate is also the view used to post the delayed review prompt below.
		final ImageButton btnCreate = (ImageButton) findViewById(R.id.create);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent createGameScreen = new Intent(HomeActivity.this, CreateActivity.class);
				startActivity(createGameScreen);
			}
		});
		
		//----------------------------------------------------------------------------------------
		// Game UI
		//----------------------------------------------------------------------------------------
		flubb = (ImageView) findViewById(R.id.flubb);
		
		// The tables start empty; rows are added only through handler messages sent by parseGames.
		activeGames = (TableLayout) findViewById(R.id.active);
		inactiveGames = (TableLayout) findViewById(R.id.inactive);
		
		activeGamesTitle = (TextView) findViewById(R.id.active_title);
		activeGamesTitle.setTypeface(font);
		inactiveGamesTitle = (TextView) findViewById(R.id.inactive_title);
		inactiveGamesTitle.setTypeface(font);
		
		// Retrieve and attach the Pull to Refresh Scroll View
		pullToRefreshView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh);
		// Setup the OnRefresh event to refresh the games
		pullToRefreshView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull always runs a full retrieveGames, which clears and rebuilds both tables.
				// The spinner stops when the handler receives display_progress false.
				retrieveGames();
			}
		});
		
		// Setup Social button
		Button social = (Button) findViewById(R.id.social);
		social.setTypeface(font);
		social.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				Intent socialScreen = new Intent(HomeActivity.this, SocialActivity.class);
				startActivity(socialScreen);
			}
		});

		// Setup and hide the splash screen
		final ImageView splash = (ImageView) findViewById(R.id.splash);
		// With the splash requested it stays for 1500 ms; otherwise it is hidden at once.
		if(showSplash) {
			splash.postDelayed(new Runnable() {
				public void run() {
					splash.setVisibility(View.INVISIBLE);
				}
			}, 1500);
		} else {
			splash.setVisibility(View.INVISIBLE);
		}
		
		// Display App Review Dialog every 10 opens if not reviewed already
		if(!appReviewed && (appOpens % 10) == 0) {
			// Example: if "App Opens" reads 10, 20 or 30 and no review is recorded, the prompt is
			// queued. It is sent to mHandler 3000 ms later, after a requested splash (1500 ms) has
			// already been hidden.
			btnCreate.postDelayed(new Runnable() {
				public void run() {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(DISPLAY_APP_REVIEW, true);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}, 3000);
		}
		// The count is incremented after the check, so the check uses the value stored by the
		// previous launch.
		appOpens++;
		// Save number of App Opens
		SharedPreferences.Editor editor = savedGame.edit();
		editor.putInt("App Opens", appOpens);
		// commit writes to storage before returning, so the new count is saved even if the
		// activity is destroyed soon after.
		editor.commit();
	}

	// Resets all buttons to enabled
	private void resetButtons() {
		((ImageButton) findViewById(R.id.howto)).setEnabled(true);
		((ImageButton) findViewById(R.id.stats)).setEnabled(true);
		((ImageButton) findViewById(R.id.settings)).setEnabled(true);
		((ImageButton) findViewById(R.id.shop)).setEnabled(true);
		((ImageButton) findViewById(R.id.create)).setEnabled(true);
		((Button) findViewById(R.id.social)).setEnabled(true);
	}
	
	// Removes the game table rows
	private void removeGames() {
		// Each table's drawables are unbound first. removeAllViews then drops every row and line,
		// so the next rebuild starts with no children and createLine's "first row" check works
		// again.
		CommonUtilities.unbindDrawables(activeGames);
		CommonUtilities.unbindDrawables(inactiveGames);
		
		activeGames.removeAllViews();
		inactiveGames.removeAllViews();
	}
	
	// Check inet connection and retrieve Games
	private void retrieveGames() {
		// Enable all buttons
		resetButtons();
		
		// The tables are cleared before the network check. With no connection the user sees empty
		// tables and a toast, and the progress frame is not shown.
		removeGames();
		
		// Check if a internet connection is available
		if(!CommonUtilities.isNetworkAvailable(this)) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.no_internet));
			msg.setData(b);
			mHandler.sendMessage(msg);
		} else {
			// Made visible before getGames starts, because the worker thread parses the reply only
			// if this frame is still visible.
			progressFrame.setVisibility(View.VISIBLE);
			getGames();
		}
	}
	
	// Creates a line to be put inbetween each game
	private TableRow createLine() {
		// create a table row
		TableRow line = new TableRow(this);
		// A separator row holding one image, which alternates with game rows in the tables.
		line.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Create the line image
		ImageView lineImage = new ImageView(this);
		lineImage.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Math.random()*2 lies in [0, 2), so the cast gives 0 or 1 and each line drawable is
		// picked about half the time.
		if((int)(Math.random()*2)==0) {
			lineImage.setImageResource(R.drawable.line_01);
		} else {
			lineImage.setImageResource(R.drawable.line_02);
		}
		lineImage.setAdjustViewBounds(true);
		line.addView(lineImage);
		
		return line;
	}
	
	// Generic Row items
	private TableRow createRow(final int gameIndex, final int gameID, final String gameType, final int questionNum, final long avatar_id, 
			final String opponents, final String opponentIDs, final int actionType, final int seconds, final String currentState, final String username, final int gameWinner, final String gameStatus, final boolean gameChat) {
		// create a table row
		TableRow tr = new TableRow(this);
		// The row id is the game id, so findViewById(gameID) on the table finds this row later,
		// both in the row's click handler and in removeGame. If two rows shared an id,
		// findViewById would return the first match.
		tr.setId(gameID);
		// Fixed row height of 105 scaled by density, for example 105 px at 1.0 and 157 px at 1.5
		// after the int cast truncates 157.5.
		tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, (int) (105*density)));
		tr.setGravity(Gravity.CENTER_VERTICAL);
		// A long press asks for confirmation. Active rows (any action but REMATCH) offer resign
		// and inactive rows offer remove, and the dialog text appends the opponents string.
		tr.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				
				builder.setMessage(getString(actionType!=REMATCH ? R.string.resign_game_sure : R.string.remove_game_sure) + " " + opponents)
				.setTitle(actionType!=REMATCH ? R.string.resign_game_title : R.string.remove_game_title)
				.setIcon(R.drawable.flubb_rotate)
				.setPositiveButton(getString(R.string.delete_game_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// On success, resign removes the row from the active table and remove
						// removes it from the inactive table, through the REMOVE_GAME message.
						if(actionType!=REMATCH)
							postResign(gameID);
						else
							postRemove(gameID);
					}
				})
				.setNegativeButton(getString(R.string.delete_game_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
		}); 
		// The row removes its own listener on the first tap. The listener comes back only when
		// retrieveGames rebuilds the rows on the next onResume.
		tr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Prevent multiple button presses from spawning multiple activities
				v.setOnClickListener(null);
				CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
				// Change the color
				TableRow row = (TableRow) (actionType!=REMATCH ? activeGames : inactiveGames).findViewById(gameID);
				row.setBackgroundColor(getResources().getColor(R.color.clear_blue));
				
				// Display game rankings
				Intent rankingsScreen = new Intent(HomeActivity.this, RankingsActivity.class);
				// The whole game object, as the JSON text that parseGames stored in GAME_STATUS,
				// is handed to the rankings screen.
				rankingsScreen.putExtra("GAME_JSON", gameStatus);
				rankingsScreen.putExtra("IS_INACTIVE", actionType==REMATCH);
				startActivity(rankingsScreen);
			}
		});
		
		// Create outer linear layout
		LinearLayout linLayout = new LinearLayout(this);
		// The outer row layout is horizontal, with padding of 10 on the sides and 5 on top and
		// bottom, scaled by density.
		linLayout.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		linLayout.setOrientation(LinearLayout.HORIZONTAL);
		linLayout.setPadding((int)(10*density), (int)(5*density), (int)(10*density), (int)(5*density));
		linLayout.setBaselineAligned(false);
		tr.addView(linLayout);
		
		// Create player avatar frame
		FrameLayout avatarFrame = new FrameLayout(this);
		// Zero width with weights 25, 2 and 73 (avatar, spacer, text) splits the row width by
		// weight. These weights add up to 100, so the avatar column gets a quarter.
		avatarFrame.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 25));
		linLayout.addView(avatarFrame);
		
			// Create player avatar base
			ImageView avatarBase = new ImageView(this);
			avatarBase.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			avatarBase.setImageResource(R.drawable.avatar_base);
			avatarBase.setAdjustViewBounds(true);
			avatarBase.setScaleType(ImageView.ScaleType.FIT_XY);
			avatarFrame.addView(avatarBase);
			
			// Create avatar layout
			LinearLayout avatarLayout = new LinearLayout(this);
			avatarLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			avatarLayout.setOrientation(LinearLayout.VERTICAL);
			// A weightSum of 100 with children weighted 7 (dark top) and 85 (body) leaves 8
			// percent of the avatar height unused at the bottom.
			avatarLayout.setWeightSum(100);
			avatarLayout.setBaselineAligned(false);
			avatarFrame.addView(avatarLayout);
			
				// Create dark space at top of avatar
				LinearLayout avataToprLayout = new LinearLayout(this);
				avataToprLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 7));
				avatarLayout.addView(avataToprLayout);
				
				// Create avatar body layout
				LinearLayout avatarBodyLayout = new LinearLayout(this);
				avatarBodyLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 85));
				avatarBodyLayout.setOrientation(LinearLayout.HORIZONTAL);
				// In the body the left spacer takes 7 and the avatar 87 of a weightSum of 100,
				// leaving 6 percent empty on the right.
				avatarBodyLayout.setWeightSum(100);
				avatarBodyLayout.setBaselineAligned(false);
				avatarLayout.addView(avatarBodyLayout);
				
				// Create left layout 1
				LinearLayout avatarLeftLayout = new LinearLayout(this);
				avatarLeftLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 7));
				avatarBodyLayout.addView(avatarLeftLayout);
				
				// Retrieve appropriate player avatar
				if(avatar_id <= 5) {
					
					// Create player avatar
					ImageView avatar = new ImageView(this);
					// Avatar ids up to 5, including 0 and negative values such as -9 from
					// parseGames, use a bundled image from getPlayerAvatar. Larger ids are treated
					// as profile ids for ProfilePictureView in the else branch.
					avatar.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 87));
					avatar.setImageResource(CommonUtilities.getPlayerAvatar(avatar_id));
					avatar.setAdjustViewBounds(true);
					avatarBodyLayout.addView(avatar);
					// Only the two 1v1 game types make the avatar open StatsActivity. username
					// holds the last opponent read by parseGames, which in a 1v1 game is the only
					// one.
					if(gameType.equals("1v1_friends") || gameType.equals("1v1_random")) {
						avatar.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Pressing dims the drawable to alpha 150 of 255. Lifting or
								// moving restores full opacity, so a drag away from the image does
								// not leave it dimmed.
								switch(event.getAction()) {
									case MotionEvent.ACTION_DOWN: {
										((ImageView)v).getDrawable().setAlpha(150);
										break;
									}
								
									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_MOVE:
										((ImageView)v).getDrawable().setAlpha(255);
								}
								// Returning false leaves the event unconsumed, so the click
								// listener below still receives the tap.
								return false;
							}
						});
						avatar.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Prevent multiple button presses from spawning multiple activities
								v.setOnClickListener(null);
								CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
								// Display player stats
								Intent statsScreen = new Intent(HomeActivity.this, StatsActivity.class);
								statsScreen.putExtra("username", username);
								startActivity(statsScreen);
							}
						});
					}
				} else {
					ProfilePictureView profilePic = new ProfilePictureView(this);
					profilePic.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 87));
					// ProfilePictureView takes the id as a string; the empty-string concatenation
					// converts the long, for example 1234 becomes "1234".
					profilePic.setProfileId(""+avatar_id);
					avatarBodyLayout.addView(profilePic);
					
					if(gameType.equals("1v1_friends") || gameType.equals("1v1_random")) {
						profilePic.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Prevent multiple button presses from spawning multiple activities
								v.setOnClickListener(null);
								CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
								// Display player stats
								Intent statsScreen = new Intent(HomeActivity.this, StatsActivity.class);
								statsScreen.putExtra("username", username);
								startActivity(statsScreen);
							}
						});
					}
				}
		
		// Create a layout for the space between the avatar and text 
		LinearLayout spaceLayout = new LinearLayout(this);
		spaceLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
		linLayout.addView(spaceLayout);
		
		// Create vertical layout for text information
		LinearLayout rightLayout = new LinearLayout(this);
		// The text column is vertical: a top line with the opponents ticker and arrow, and a
		// bottom line with round, chat, time and the action button.
		rightLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 73));
		rightLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.addView(rightLayout);
		
			// Create top layout
			LinearLayout topLayout = new LinearLayout(this);
			topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			topLayout.setOrientation(LinearLayout.HORIZONTAL);
			rightLayout.addView(topLayout);
			
				// Create ticker frame
				FrameLayout tickerFrame = new FrameLayout(this);
				// The ticker takes 70 and the arrow 30 of the top line's width. The arrow has a 3
				// left margin scaled by density.
				tickerFrame.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 70));
				tickerFrame.setPadding(0, (int)(2*density), 0, 0);
				topLayout.addView(tickerFrame);
				
					// Create ticker
					ImageView tickerImage = new ImageView(this);
					tickerImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					tickerImage.setImageResource(R.drawable.ticker);
					tickerImage.setScaleType(ImageView.ScaleType.FIT_XY);
					tickerImage.setAdjustViewBounds(true);
					tickerFrame.addView(tickerImage);
					
					// Create ticker text
					TextView tickerText = new TextView(this);
					tickerText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					tickerText.setPadding((int)(5*density), 0, 0, 0);
					tickerText.setSingleLine();
					tickerText.setTypeface(font, Typeface.BOLD);
					tickerText.setTextColor(getResources().getColor(R.color.white));
					tickerText.setGravity(Gravity.CENTER_VERTICAL);
					// An empty opponents string means no other player is in the game yet. The
					// placeholder then appears at 12sp instead of the 16sp used for names.
					tickerText.setText(opponents.length() > 0 ? opponents : getString(R.string.awaiting_players));
					if(opponents.length() > 0)
						tickerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					else
						tickerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					
					tickerFrame.addView(tickerText);
				
				// Create arrow
				ImageView arrowImage = new ImageView(this);
				LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 30);
				ilp.setMargins((int)(3*density), 0, 0, 0);
				arrowImage.setLayoutParams(ilp);
				arrowImage.setAdjustViewBounds(true);
				arrowImage.setPadding(0, (int)(5*density), 0, 0);
				topLayout.addView(arrowImage);
				
			// Create bottom layout
			LinearLayout bottomLayout = new LinearLayout(this);
			bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
			rightLayout.addView(bottomLayout);
			
				// Create question/round chat and time layout
				LinearLayout roundChatTimeLayout = new LinearLayout(this);
				roundChatTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 50));
				roundChatTimeLayout.setOrientation(LinearLayout.VERTICAL);
				bottomLayout.addView(roundChatTimeLayout);
				
					// Create Round and Chat Layout
					LinearLayout roundChatLayout = new LinearLayout(this);
					roundChatLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 50));
					roundChatLayout.setOrientation(LinearLayout.HORIZONTAL);
					roundChatTimeLayout.addView(roundChatLayout);
				
						// Create Question/Round Text
						TextView gameText = new TextView(this);
						gameText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
						gameText.setPadding(0, 0, (int)(4*density), 0);
						gameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
						gameText.setTextColor(getResources().getColor(R.color.black));
						gameText.setTypeface(font, Typeface.BOLD);
						String phrase = "";
						// Inactive rows get 1 (won), 2 (lost) or 3 (resigned) from parseGames, and
						// active rows always pass 0. For 0 the round number is questionNum+1, so
						// question 0 shows as round 1. Any other value leaves the label empty.
						switch(gameWinner) {
							case 0:		phrase = getString(R.string.round) + (questionNum+1);
							break;
							
							case 1: 	phrase = getString(R.string.you_won);
							break;
							
							case 2: 	phrase = getString(R.string.you_lost);
							break;
							
							case 3: 	phrase = getString(R.string.resigned);
							break;
						}
						gameText.setText(phrase);
						roundChatLayout.addView(gameText);
						
						// Shown only when the server flags new messages. Inactive rows are always
						// built with gameChat false.
						if(gameChat) {
							// create chat
							TextView chatText = new TextView(this);
							LinearLayout.LayoutParams chatLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
							chatLP.gravity = Gravity.RIGHT;
							chatText.setLayoutParams(chatLP);
							chatText.setPadding((int)(5*density), 0, 0, 0);
							chatText.setSingleLine();
							chatText.setTypeface(font, Typeface.BOLD);
							chatText.setTextColor(getResources().getColor(R.color.red));
							chatText.setGravity(Gravity.CENTER_VERTICAL);
							chatText.setText("Chat");
							chatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							roundChatLayout.addView(chatText);
						}
						
					// Create Time
					TextView timeText = new TextView(this);
					timeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 50));
					timeText.setPadding(0, 0, (int)(4*density), 0);
					timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					timeText.setTextColor(getResources().getColor(R.color.black));
					timeText.setTypeface(font, Typeface.BOLD);
					// Converts the seconds since the last move into the largest whole unit, for
					// example 7200 becomes "2 hours ago".
					timeText.setText(secondsToTime(seconds));
					roundChatTimeLayout.addView(timeText);
					
				// Create Button
				Button actionButton = new Button(this);
				actionButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50));
				actionButton.setGravity(Gravity.CENTER);
				actionButton.setShadowLayer(3, 1, 1, getResources().getColor(R.color.black));
				actionButton.setTextColor(getResources().getColor(R.color.white));
				actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				actionButton.setTypeface(font, Typeface.BOLD);
				bottomLayout.addView(actionButton);
				
		// Set the colors of the action button and arrow
		switch(actionType) {
			case NUDGE:
				arrowImage.setImageResource(R.drawable.arrow_orange);
				actionButton.setBackgroundResource(R.drawable.button_orange);
				actionButton.setText("Nudge");
				break;
			
			case PLAY:
				arrowImage.setImageResource(R.drawable.arrow_green);
				actionButton.setBackgroundResource(R.drawable.button_green);
				actionButton.setText("Play");
				break;
				
			case RESIGN: 
				arrowImage.setImageResource(R.drawable.arrow_orange);
				actionButton.setBackgroundResource(R.drawable.button_red);
				actionButton.setText("Resign");
				break;
			
			case REMATCH: 
				arrowImage.setImageResource(R.drawable.arrow_orange);
				actionButton.setBackgroundResource(R.drawable.button_orange);
				actionButton.setText("Rematch");
				break;
				
			// A waiting player who may not nudge gets the arrow but no button; this action also
			// matches no listener branch below.
			case NUDGE_HIDDEN:
				arrowImage.setImageResource(R.drawable.arrow_orange);
				actionButton.setVisibility(View.GONE);
			break;
		}
		
		// Setup the Rematch button click listener
		if(actionType == REMATCH) {
			// REMATCH is tested first, so inactive rows never reach the state-based branches
			// whatever their current_state is.
			OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					// Prevent multiple button presses from spawning multiple activities
					actionButton.setOnClickListener(null);
					arrowImage.setOnClickListener(null);
					CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
					
					Log.v(TAG, "Rematch - game_id: "+gameID+" game_type: "+gameType+" Opponents: "+opponentIDs.toString());
					// A rematch of a random 1v1 game is requested as game type "1v1_friends" with
					// the same opponent ids. Other game types are sent unchanged.
					postRematch(gameType.equals("1v1_random")?"1v1_friends":gameType, opponentIDs);
				}
			};
			actionButton.setOnClickListener(clickListener);
			arrowImage.setOnClickListener(clickListener);
		} else if(currentState.equals("G_WAITING") && actionType == NUDGE) {
			// Setup the Nudge button click listener
			OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					// Prevent multiple button presses from spawning multiple activities
					actionButton.setOnClickListener(null);
					arrowImage.setOnClickListener(null);
					CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
					
					Log.v(TAG, "Nudge - game_id: "+gameID);
					// The nudge request runs on its own thread. The tapped view (button or arrow,
					// whichever was hit) is hidden right away, without waiting for the server.
					postNudgeGame(gameID);
					v.setVisibility(View.GONE);
				}
			};
			actionButton.setOnClickListener(clickListener);
			arrowImage.setOnClickListener(clickListener);
		} else if(currentState.equals("G_CREATE_QUESTION")) {
			// Setup the Create Question button click listener
			OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					// Prevent multiple button presses from spawning multiple activities
					actionButton.setOnClickListener(null);
					arrowImage.setOnClickListener(null);
					CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
					
					// The create-question screen receives the game id under the GAME_ID key, whose
					// value is "game_id", the same key the other screens receive.
					Intent categoryScreen = new Intent(HomeActivity.this, CategoryActivity.class);
					categoryScreen.putExtra(GAME_ID, gameID);
					startActivity(categoryScreen);
				}
			};
			actionButton.setOnClickListener(clickListener);
			arrowImage.setOnClickListener(clickListener);
		} else if(currentState.equals("G_FETCH_BLUFF_LEADIN") ||
				currentState.equals("G_BLUFF_QUESTION")) {
			// Setup the Bluff button click listener
			OnClickListener clickListener = new View.OnClickListener() {
				// Both fetch and bluff states open the bluff screen, passing game id and question
				// number as extras.
				public void onClick(View v) {
					// Prevent multiple button presses from spawning multiple activities
					actionButton.setOnClickListener(null);
					arrowImage.setOnClickListener(null);
					CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
					
					Intent bluffScreen = new Intent(HomeActivity.this, BluffActivity.class);
					bluffScreen.putExtra("game_id", gameID);
					bluffScreen.putExtra("question_number", questionNum);
					startActivity(bluffScreen);
				}
			};
			actionButton.setOnClickListener(clickListener);
			arrowImage.setOnClickListener(clickListener);
		} else if(currentState.equals("G_FETCH_QUESTION_ANSWERS") ||
				currentState.equals("G_ANSWER_QUESTION")) {
			// Setup the Answer button click listener
			OnClickListener clickListener = new View.OnClickListener() {
				// Both fetch and answer states open the answer screen with the same two extras.
				public void onClick(View v) {
					// Prevent multiple button presses from spawning multiple activities
					actionButton.setOnClickListener(null);
					arrowImage.setOnClickListener(null);
					CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
					
					Intent answerScreen = new Intent(HomeActivity.this, AnswerActivity.class);
					answerScreen.putExtra("game_id", gameID);
					answerScreen.putExtra("question_number", questionNum);
					startActivity(answerScreen);
				}
			};
			actionButton.setOnClickListener(clickListener);
			arrowImage.setOnClickListener(clickListener);
		} else if(currentState.equals("G_SHOW_SCORE") ||
				currentState.equals("G_GAME_OVER")) {
			// Setup the Right button click listener
			OnClickListener clickListener = new View.OnClickListener() {
				// Score and game-over states open the results screen. A PLAY row whose state
				// matches none of these branches gets a button with no listener.
				public void onClick(View v) {
					// Prevent multiple button presses from spawning multiple activities
					actionButton.setOnClickListener(null);
					arrowImage.setOnClickListener(null);
					CommonUtilities.playSound(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON);
					
					Intent rightScreen = new Intent(HomeActivity.this, RightActivity.class);
					rightScreen.putExtra("game_id", gameID);
					rightScreen.putExtra("question_number", questionNum);
					startActivity(rightScreen);
				}
			};
			actionButton.setOnClickListener(clickListener);
			arrowImage.setOnClickListener(clickListener);
		}
		
		// The returned row is added by addActiveGame or addInactiveGame, which put a separator
		// line in front of it when needed.
		return tr;
	}
	
	// Retrieves game information
	private void getGames() {
		// Executes the request on a background thread
		Thread sendActiveGames = new Thread()
		{
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        // Posts the player's form data to the games endpoint. The reply is expected to be
		        // JSON with success, data.active_games and data.inactive_games, or a message on
		        // failure.
		        HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + "/player/games");
		        
		        try {
		        	// Every request in this class starts from the form fields that
		        	// retrievePostData builds for this activity.
		        	List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(HomeActivity.this);
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
		        	
			        // Read from HTTP Post Response
			        InputStream in = response.getEntity().getContent();
			        
			        StringBuilder stringbuilder = new StringBuilder();
					// Lines are joined without their line breaks, so the body becomes one string.
					// This does not change valid JSON, because whitespace between tokens does not
					// matter.
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in),1024);
					String line="";
					while ((line = bfrd.readLine()) != null) 
					    stringbuilder.append(line);
					
					Log.v(TAG, "" + stringbuilder.toString());
					// The hide-progress message is queued before parsing starts, and messages to
					// one handler run in send order. The spinner and pull animation therefore stop
					// before any row is added.
					if(progressFrame.getVisibility() == View.VISIBLE) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_progress", false);
						msg.setData(b);
						mHandler.sendMessage(msg);
			        	parseGames(stringbuilder.toString());
					}
					
		        } catch (Exception e) {
		        	// Network and I/O errors end here, and so do runtime errors escaping
		        	// parseGames, such as a NumberFormatException from a non-numeric avatar_id.
		        	// The user sees a toast and the progress frame is hidden.
		        	Log.v(TAG, "Failed: "+e.toString());
		        	
		        	// Display post error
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
		sendActiveGames.start();
	}
	
	private void parseGames(String gameResult) {
		try {
			// Runs on the getGames worker thread. Every view change it causes is sent as a
			// message, apart from the logged-out branch, which starts the login screen directly.
			JSONObject jObject = new JSONObject(gameResult);
			
			// Check if the request succeeded
			boolean success = jObject.getBoolean("success");
			if( success ) {
				// Grab data JSON Object
				JSONObject jData = jObject.getJSONObject("data");
		        
				// Retrieve Active Games
		     	if(!jData.isNull("active_games")) {
		     		// A null or missing "active_games" takes the else branch and hides the table.
		     		// An empty array reaches this point and hides it through the length check.
		     		JSONArray jGames = jData.getJSONArray("active_games");
		     		
		     		Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					// Sent before any row so the handler shows or hides the table first. With an
					// empty array the table is hidden and the loop adds nothing.
					b.putBoolean(SHOW_ACTIVE_GAMES, jGames.length() > 0);
					msg.setData(b);
					mHandler.sendMessage(msg);
		     		
		     		for(int i = 0; i < jGames.length(); i++) {
		     			JSONObject jGame = jGames.getJSONObject(i);
		     			JSONObject jPlayers = jGame.getJSONObject("players");
		     			JSONObject jMyPlayer = null;
		     			Iterator<?> keys = jPlayers.keys();
		     			String players = "";
		     			String username = "";
		     			long avatar = 0;
		     			
		     			// Retrieve all opponents
		     			while( keys.hasNext() ) {
		     				String key = (String)keys.next();
		     				JSONObject jPlayer = jPlayers.getJSONObject(key);
		     				// A player whose user_id differs from the stored player_id is an
		     				// opponent; a match becomes jMyPlayer. If nothing matches, for example
		     				// when player_id is empty, the game is parsed but gets no row.
		     				if(player_id.compareTo(jPlayer.getString("user_id")) != 0) {
		     					String name = jPlayer.getString("facebook_display_name");
		     					// An empty display name falls back to the username.
		     					if(name.length() <= 0) { name = jPlayer.getString("username"); }
		     					// Names are joined with ", " in the order keys() returns them, for
		     					// example "Ann" then "Bo" gives "Ann, Bo".
		     					players = players + (players.length()>0?", "+name:name);
		     					
		     					String avatarString = jPlayer.getString("avatar_id");
		     					// The first non-empty avatar_id is kept. Any opponent read after
		     					// that sets -9, for example ids "3" and "8" give 3 and then -9,
		     					// which createRow draws through the bundled-avatar branch.
		     					if(avatar != 0) {
		     						avatar = -9;
		     					} else if(avatarString.length() > 0) {
		     						avatar = Long.parseLong(avatarString);
		     					}
		     					username = jPlayer.getString("username");
		     				} else {
		     					jMyPlayer = jPlayer;
		     				}
		     			}
		     			
		     			// Adjust action based on current game state
		     			int action = NUDGE;
		     			if(jMyPlayer != null) {
		     				String curState = jMyPlayer.getString("current_state");
		     				if(curState.equals("G_WAITING")) {
		     					// G_WAITING with can_nudge true gives NUDGE, and with false gives
		     					// NUDGE_HIDDEN. Every other state of the local player gives PLAY.
		     					action = (jGame.getBoolean("can_nudge") ? NUDGE : NUDGE_HIDDEN);
		     				} else {
		     					action = PLAY;
		     				}
		     			}
		     			
		     			// Create Game UI
		     			if(jMyPlayer != null) {
		     				msg = mHandler.obtainMessage();
							b = new Bundle();
							b.putBoolean(ADD_GAME_ROW, true);
							// One Bundle carries all of a game's fields. The handler unpacks them
							// into addActiveGame, and GAME_INDEX is the game's position in the
							// server array.
							b.putInt(GAME_INDEX, i);
							b.putInt(GAME_ID, jGame.getInt("game_id"));
							b.putString(GAME_TYPE, jGame.getString("game_type"));
							b.putInt(GAME_SECONDS, jGame.getInt("seconds_since_last_move"));
							b.putLong(GAME_AVATAR, avatar);
							b.putString(GAME_OPPONENTS, players);
							b.putInt(GAME_ACTION, action);
							b.putString(GAME_STATE, jMyPlayer.getString("current_state"));
							b.putInt(GAME_QUESTION, jMyPlayer.getInt("current_question"));
							b.putString(GAME_USERNAME, username);
							// The full game JSON travels as text, so the rankings screen can read
							// the game itself without another request.
							b.putString(GAME_STATUS, jGame.toString());
							// new_messages must be present in every active game; a missing key
							// throws and falls into the JSONException alert.
							b.putBoolean(GAME_CHAT, jGame.getBoolean("new_messages"));
							msg.setData(b);
							mHandler.sendMessage(msg);
		     			}
		     		}
		     	} else {
		     		// No active games, hide the table
		     		Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(SHOW_ACTIVE_GAMES, false);
					msg.setData(b);
					mHandler.sendMessage(msg);
		     	}
		     	
		     	// Retrieve Inactive Games
		     	if(!jData.isNull("inactive_games")) {
		     		// Handled the same way as active games, but every row gets REMATCH and a
		     		// winner code, and the opponent ids are collected for a rematch.
		     		JSONArray jGames = jData.getJSONArray("inactive_games");
		     		
		     		Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(SHOW_INACTIVE_GAMES, jGames.length() > 0);
					msg.setData(b);
					mHandler.sendMessage(msg);
		     		
		     		for(int i = 0; i < jGames.length(); i++) {
		     			JSONObject jGame = jGames.getJSONObject(i);
		     			Log.v("HomeActivity", jGame.toString());
		     			
		     			JSONObject jPlayers = jGame.getJSONObject("players");
		     			JSONObject jMyPlayer = null;
		     			Iterator<?> keys = jPlayers.keys();
		     			String players = "";
		     			String player_ids = "";
		     			String username = "";
		     			long avatar = 0;
		     			
		     			// Retrieve all opponents
		     			while( keys.hasNext() ) {
		     				String key = (String)keys.next();

		     				JSONObject jPlayer = jPlayers.getJSONObject(key);
		     				if(player_id.compareTo(jPlayer.getString("user_id")) != 0) {
		     					String name = jPlayer.getString("facebook_display_name");
		     					if(name.length() <= 0) { name = jPlayer.getString("username"); }
		     					players = players + (players.length()>0?", "+name:name);
		     					// Ids are joined with a trailing space, for example "12 34 ".
		     					// postRematch splits this on spaces, and String.split drops the
		     					// trailing empty string, giving ["12", "34"].
		     					player_ids = player_ids + jPlayer.getString("user_id") + " ";
		     					
		     					String avatarString = jPlayer.getString("avatar_id");
		     					if(avatar != 0) {
		     						avatar = -9;
		     					} else if(avatarString.length() > 0) {
		     						avatar = Long.parseLong(avatarString);
		     					}
		     					username = jPlayer.getString("username");
		     				} else {
		     					jMyPlayer = jPlayer;
		     				}
		     			}
		     			
		     			// Adjust action based on current game state
		     			int action = REMATCH;
		     			
		     			if(jMyPlayer != null) {
		     				// Create Game UI
		     				msg = mHandler.obtainMessage();
							b = new Bundle();
							b.putBoolean(ADD_INACTIVE_ROW, true);
							b.putInt(GAME_INDEX, i);
							b.putInt(GAME_ID, jGame.getInt("game_id"));
							b.putString(GAME_TYPE, jGame.getString("game_type"));
							b.putInt(GAME_SECONDS, jGame.getInt("seconds_since_last_move"));
							// Example: with player_id "7", a winner_id of "7" gives 1 (won) and
							// "9" gives 2 (lost). A game with no winner_id key gives 3, which
							// createRow labels as resigned.
							b.putInt(GAME_WINNER, (jGame.has("winner_id")?(player_id.equals(jGame.getString("winner_id"))?1:2):3));
							b.putLong(GAME_AVATAR, avatar);
							b.putString(GAME_OPPONENTS, players);
							b.putString(GAME_OPPONENT_IDS, player_ids);
							b.putInt(GAME_ACTION, action);
							b.putString(GAME_STATE, jMyPlayer.getString("current_state"));
							b.putInt(GAME_QUESTION, jMyPlayer.getInt("current_question"));
							b.putString(GAME_USERNAME, username);
							b.putString(GAME_STATUS, jGame.toString());
							msg.setData(b);
							mHandler.sendMessage(msg);
		     			}
		     		}
		     	} else {
		     		// No inactive games, hide the table
		     		Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(SHOW_INACTIVE_GAMES, false);
					msg.setData(b);
					mHandler.sendMessage(msg);
		     	}
			} else {
				// Reached when success is false; the server's message decides between logging out
				// and showing an alert.
				String message = jObject.getString("message");
				// Only this exact server text is treated as a logged-out session. Any other
				// failure text goes to the alert branch.
				if(message.equals("auth token does not match. You might have been logged out, please login.")) {
					// Reset locally store authentication information 
					SharedPreferences.Editor editor = savedGame.edit();
					editor.putString("Auth ID", "");
					editor.putString("Auth Type", "");
					editor.putString("Auth Token", "");
					editor.putString("Player ID", "");
					editor.putString("Player Username", "");
					editor.commit();
					
					// Starts the login screen without the splash and finishes this activity, which
					// removes it from the back stack.
					Intent loginScreen = new Intent(this, BluffWarsActivity.class);
		        	loginScreen.putExtra("show_splash", false);
		        	startActivity(loginScreen);
		        	finish();
				} else {
					// Hides progress again and shows the server's failure text in a non-cancelable
					// alert.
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
			}
			
		} catch (JSONException e) {
			// A missing key or malformed JSON stops parsing at that point. Rows already sent stay
			// in the tables, and getGames has already hidden the progress frame.
			Log.e(TAG, "Error parsing json: " + e.toString());
			
			// Display loading error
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
	
	// Deletes a game on the server and removes its row
	private void postDeleteGame(final int game_id, final boolean game_active) {
		// Executes the request on a background thread
		Thread sendActiveGames = new Thread()
		{
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        // The path puts "delete" before the id, for example game 42 gives
		        // "/engine/game/delete/42". Resign and remove put the id first, as in
		        // "/engine/game/42/resign".
		        HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + "/engine/game/"+"delete" + "/" + game_id);
		        
		        try {
		        	List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(HomeActivity.this);
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
		        	
			        // Read from HTTP Post Response
			        InputStream in = response.getEntity().getContent();
			        
			        StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in),1024);
					String line="";
					while ((line = bfrd.readLine()) != null) 
					    stringbuilder.append(line);
					
					Log.v(TAG, "" + stringbuilder.toString());
					
					// A JSON parse failure is reported with the same connection-failed toast as a
					// network error, not with an alert.
					try {
						JSONObject jObject = new JSONObject(stringbuilder.toString());
						
						// Check if the request succeeded
						boolean success = jObject.getBoolean("success");
						if( !success ) {
							
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean("display_alert", true);
							b.putString("alert_title", getString(R.string.error_title));
							b.putString("alert_message", jObject.getString("message"));
							b.putString("alert_button", getString(R.string.okay));
							msg.setData(b);
							mHandler.sendMessage(msg);
						} else {
							
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean(REMOVE_GAME, true);
							b.putInt(REMOVE_GAME_ID, game_id);
							// game_active picks the table that removeGame edits, so it must match
							// the table the row was added to.
							b.putBoolean(REMOVE_GAME_ACTIVE, game_active);
							msg.setData(b);
							mHandler.sendMessage(msg);
				     	}
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing json: " + e.toString());
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_toast", true);
						b.putString("toast_message", getString(R.string.connection_failed));
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
					
		        } catch (Exception e) {
		        	Log.v(TAG, "Failed: "+e.toString());
		        	
		        	// Display post error
		        	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
		        }
			}
		};
		sendActiveGames.start();
	}
	
	private void postResign(final int game_id) {
		// Executes the request on a background thread
		Thread sendRematch = new Thread()
		{
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        // Resigning works only from the long-press dialog on active rows.
		        HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + "/engine/game/"+game_id+"/resign");
		        
		        try {
		        	List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(HomeActivity.this);
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
		        	
			        // Read from HTTP Post Response
			        InputStream in = response.getEntity().getContent();
			        
			        StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in),1024);
					String line="";
					while ((line = bfrd.readLine()) != null) 
					    stringbuilder.append(line);
					
					Log.v(TAG, "" + stringbuilder.toString());
					
					try {
						JSONObject jObject = new JSONObject(stringbuilder.toString());
						
						// Check if the request succeeded
						boolean success = jObject.getBoolean("success");
						if( !success ) {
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
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean(REMOVE_GAME, true);
							b.putInt(REMOVE_GAME_ID, game_id);
							// On success the row goes from the active table; on failure the
							// server's text is shown in an alert.
							b.putBoolean(REMOVE_GAME_ACTIVE, true);
							msg.setData(b);
							mHandler.sendMessage(msg);
				     	}
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing json: " + e.toString());
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_toast", true);
						b.putString("toast_message", getString(R.string.connection_failed));
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
					
		        } catch (Exception e) {
		        	Log.v(TAG, "Failed: "+e.toString());
		        	
		        	// Display post error
		        	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
		        }
			}
		};
		sendRematch.start();
	}
	
	private void postRemove(final int game_id) {
		// Executes the request on a background thread
		Thread sendRematch = new Thread()
		{
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        // Removal comes from the long-press dialog on inactive rows. A success message
		        // targets the inactive table through REMOVE_GAME_ACTIVE false.
		        HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + "/engine/game/"+game_id+"/remove");
		        
		        try {
		        	List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(HomeActivity.this);
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
		        	
			        // Read from HTTP Post Response
			        InputStream in = response.getEntity().getContent();
			        
			        StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in),1024);
					String line="";
					while ((line = bfrd.readLine()) != null) 
					    stringbuilder.append(line);
					
					Log.v(TAG, "" + stringbuilder.toString());
					
					try {
						JSONObject jObject = new JSONObject(stringbuilder.toString());
						
						// Check if the request succeeded
						boolean success = jObject.getBoolean("success");
						if( !success ) {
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
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putBoolean(REMOVE_GAME, true);
							b.putInt(REMOVE_GAME_ID, game_id);
							b.putBoolean(REMOVE_GAME_ACTIVE, false);
							msg.setData(b);
							mHandler.sendMessage(msg);
				     	}
					} catch (JSONException e) {
						Log.e(TAG, "Error parsing json: " + e.toString());
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_toast", true);
						b.putString("toast_message", getString(R.string.connection_failed));
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
					
		        } catch (Exception e) {
		        	Log.v(TAG, "Failed: "+e.toString());
		        	
		        	// Display post error
		        	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
		        }
			}
		};
		sendRematch.start();
	}
	
	private void postRematch(final String game_type, final String opponents) {
		// Executes the request on a background thread
		Thread sendRematch = new Thread()
		{
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        // Posting to the bare game path with a game_type and opponents asks the server for
		        // a new game; parseRematch reads the new game's id.
		        HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + "/engine/game/");
		        
		        try {
		        	List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(HomeActivity.this);
		        	// Entries are appended to the list from retrievePostData, so that list must
		        	// accept additions.
		        	nameValuePairs.add(new BasicNameValuePair("game_type", game_type));
		        	
		        	String[] opponent_ids = opponents.split(" ");
		        	for(int i = 0; i < opponent_ids.length; i++) {
		        		// Each id becomes its own "opponents" field, so the form repeats that key
		        		// once per opponent.
		        		nameValuePairs.add(new BasicNameValuePair("opponents", opponent_ids[i]));
		        	}
		        	
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
		        	
			        // Read from HTTP Post Response
			        InputStream in = response.getEntity().getContent();
			        
			        StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in),1024);
					String line="";
					while ((line = bfrd.readLine()) != null) 
					    stringbuilder.append(line);
					
					Log.v(TAG, "" + stringbuilder.toString());
					// Runs on the worker thread. On success parseRematch starts the category
					// screen straight from there.
					parseRematch(stringbuilder.toString());
					
		        } catch (Exception e) {
		        	Log.v(TAG, "Failed: "+e.toString());
		        	
		        	// Display post error
		        	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
		        }
			}
		};
		sendRematch.start();
	}
	
	private void parseRematch(String gameResult) {
		try {
			JSONObject jObject = new JSONObject(gameResult);
			
			// Check if the request succeeded
			boolean success = jObject.getBoolean("success");
			if( !success ) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				// Grab data JSON Object
				JSONObject jData = jObject.getJSONObject("data");
				// Display chooseCategories
				Intent categoryScreen = new Intent(HomeActivity.this, CategoryActivity.class);
				// The new game id goes to CategoryActivity under the same key that the
				// create-question button uses.
				categoryScreen.putExtra(GAME_ID, jData.getInt("game_id"));
				startActivity(categoryScreen);
	     	}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.connection_failed));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	private void postNudgeGame(final int game_id) {
		// Executes the request on a background thread
		Thread sendNudge = new Thread()
		{
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + "/engine/game/"+game_id+"/nudge");
		        
		        try {
		        	List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(HomeActivity.this);
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
		        	
			        // Read from HTTP Post Response
			        InputStream in = response.getEntity().getContent();
			        
			        StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in),1024);
					String line="";
					while ((line = bfrd.readLine()) != null) 
					    stringbuilder.append(line);
					
					Log.v(TAG, "" + stringbuilder.toString());
					// A reply that is not valid JSON, or has no success or message key, throws and
					// ends in the connection-failed toast below.
					JSONObject jObject = new JSONObject(stringbuilder.toString());
					
			     	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					// A refused nudge shows the server's reason instead
					b.putString("toast_message", jObject.getBoolean("success") ? getString(R.string.nudge_sent) : jObject.getString("message"));
					msg.setData(b);
					mHandler.sendMessage(msg);
					
		        } catch (Exception e) {
		        	Log.v(TAG, "Failed: "+e.toString());
		        	
		        	// Display post error
		        	Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
		        }
			}
		};
		sendNudge.start();
	}
	
	public void removeGame(boolean game_active, int game_id) {
		// game_active selects the table; rows are found by the game id that createRow gave them.
		TableLayout games = game_active ? activeGames : inactiveGames;
		// Find the row 
		TableRow row = (TableRow) games.findViewById(game_id);
		
		// Determine the index
		int rowIndex = games.indexOfChild(row);
		
		// Remove the line after it if not last row
		if(games.getChildCount() > (rowIndex+1)) {
			// Example with children row0, line1, row2, line3, row4. Removing row2 first drops
			// line3 at index 3, leaving row0, line1, row4. Removing the first row of row0, line1,
			// row2 drops line1 the same way.
			games.removeViewAt(rowIndex+1);
		}
		// Remove the line before it if it is the last row
		if(games.getChildCount() > 1 && games.getChildCount() == (rowIndex+1)) {
			// Example: for the last row, row4 at index 4 of 5 children, nothing follows it, so
			// line3 before it is removed instead. A lone row (1 child) has no line on either side
			// and is removed alone.
			games.removeViewAt(rowIndex-1);
		}
		
		// Remove the row
		games.removeView(row);
		
		// If empty, hide the table
		if(games.getChildCount() <= 0) {
			// Once the table has no children it is hidden. For the active table this also shows
			// the flubb image.
			if(game_active)
				showActiveGames(false);
			else
				showInactiveGames(false);
		}
	}
	
	/**
	 * Rows are added in the order their messages arrive. A separator goes in before every row
	 * except the first, which keeps the row/line pattern that removeGame relies on.
	 */
	public void addInactiveGame(int index, int game_id, String game_type, int question_number, long avatar_id, String opponents, String opponent_ids, int game_action, int seconds, String game_state, String username, int winner, String game_status) {
		// If not at root element, add line 
		if(inactiveGames.getChildCount() > 0)
			inactiveGames.addView(createLine());
		
		// Inactive rows never show the chat label, so false is passed for it.
		inactiveGames.addView(createRow(index, game_id, game_type, question_number, avatar_id, opponents, opponent_ids, game_action, seconds, game_state, username, winner, game_status, false));
	}
	
	/**
	 * Called only from the handler on the main thread, one call per ADD_GAME_ROW message.
	 */
	public void addActiveGame(int index, int game_id, String game_type, int question_number, long avatar_id, String opponents, String opponent_ids, int game_action, int seconds, String game_state, String username, String game_status, boolean game_chat) {
		// If not at root element, add line 
		if(activeGames.getChildCount() > 0)
			activeGames.addView(createLine());
		
		// Active rows pass winner code 0, so createRow shows the round number instead of a result.
		activeGames.addView(createRow(index, game_id, game_type, question_number, avatar_id, opponents, opponent_ids, game_action, seconds, game_state, username, 0, game_status, game_chat));
	}
	
	public void showInactiveGames(boolean show) {
		if(show) {
			inactiveGamesTitle.setVisibility(View.VISIBLE);
			inactiveGames.setVisibility(View.VISIBLE);
		} else {
			inactiveGamesTitle.setVisibility(View.GONE);
			inactiveGames.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The flubb image and the active table are mutually exclusive: each is GONE while the other is
	 * VISIBLE.
	 */
	public void showActiveGames(boolean show) {
		if(show) {
			activeGamesTitle.setVisibility(View.VISIBLE);
			activeGames.setVisibility(View.VISIBLE);
			flubb.setVisibility(View.GONE);
		} else {
			flubb.setVisibility(View.VISIBLE);
			activeGamesTitle.setVisibility(View.GONE);
			activeGames.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hiding uses INVISIBLE, not GONE, so the frame keeps its space in the layout. Only the hide
	 * path ends the pull-to-refresh animation.
	 */
	public void showBluffering(boolean show) {
		if(show) {
			progressFrame.setVisibility(View.VISIBLE);
		} else {
			progressFrame.setVisibility(View.INVISIBLE);
			pullToRefreshView.onRefreshComplete();
		}
	}
	
	/**
	 * Parallel arrays holding seconds per unit and unit names, from largest (one week, 604800)
	 * down to one second.
	 */
	final int[] times = {604800, 86400, 3600, 60, 1};
	final String[] names = {"week", "day", "hour", "min", "sec"};
	/**
	 * Returns a relative time using only the largest unit with a non-zero count; the remainder is
	 * discarded.
	 */
	private String secondsToTime(int seconds) {
		String s="0 secs ago";
	    for (int i = 0; i < times.length; i++) {
		    // Integer division already truncates, so Math.floor receives a whole number. For
		    // example 90000 / 604800 gives 0, then 90000 / 86400 gives 1.
		    int num = (int) Math.floor(seconds / times[i]);
		    seconds -= (times[i] * num);
		    if (num > 0) {
		        // The loop stops at the first non-zero unit, so 90000 gives "1 day ago" and 120
		        // gives "2 mins ago". An input of 0 or any negative value never makes num positive
		        // and returns "0 secs ago".
		        s = num + " " + names[i] + (num != 1 ? "s" : "") + " ago";
		        break;
		    }
	    }
	    return s;
	}
	
	/**
	 * Handles the local "refresh_games" broadcast: it shows the broadcast's message, cancels the
	 * matching notification and refetches the games.
	 */
	private static final class MyBroadcastReceiver extends BroadcastReceiver {
	    private final WeakReference<HomeActivity> mActivity;

	    public MyBroadcastReceiver(HomeActivity activity) {
	        mActivity = new WeakReference<HomeActivity>(activity);
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        HomeActivity act = mActivity.get();
	        
	        // Both extras are read as strings. game_id must hold a decimal integer, because it is
	        // parsed into a notification id below.
	        String game_id = intent.getStringExtra("game_id");
	        String message = intent.getStringExtra("message");
			
			Log.v("HomeAcivity", "Local Receiver Got message: " + message + " Game_ID: " + game_id);
			
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the game id, for example "42" cancels notification 42. A
			// missing or non-numeric game_id makes parseInt throw before the refresh runs.
			mNotificationManager.cancel(Integer.parseInt(game_id));
	        
			// Triggers a full refetch, which clears and rebuilds both tables.
			act.retrieveGames();
	    }
	}
	
	/**
	 * Dispatches on keys in the message's Bundle rather than on msg.what. One message can carry
	 * several keys, handled in this order: toast, alert, progress, review, table visibility, add
	 * active row, add inactive row, remove row. Absent boolean keys read as false.
	 */
	static final class UIStateHandler extends Handler {
	    private final WeakReference<HomeActivity> mActivity;

	    public UIStateHandler(HomeActivity activity) {
	        mActivity = new WeakReference<HomeActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        // Returns without acting once onDestroy has cleared the weak reference or the activity
	        // has been collected.
	        final HomeActivity act = mActivity.get();
	        if (act == null)
	        	return;
	        
			// Toast Displayer
			if(msg.getData().getBoolean("display_toast")) {
				Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			}
			
			// Alert Dialog Displayer
			if(msg.getData().getBoolean("display_alert")) {
				// No sender in this class sets alert_icon, so getInt returns 0 and setIcon(0)
				// shows no icon. The dialog cannot be cancelled, and its one button only dismisses
				// it.
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				
				builder.setTitle(msg.getData().getString("alert_title"))
						.setMessage(msg.getData().getString("alert_message"))
						.setCancelable(false)
						.setIcon(msg.getData().getInt("alert_icon"))
						.setPositiveButton(msg.getData().getString("alert_button"), null);
				builder.create().show();
			}
			
			// Bluffering display/hidden
			if(msg.getData().containsKey("display_progress"))
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			
			// App Review
			if(msg.getData().getBoolean(DISPLAY_APP_REVIEW)) {
				// Two-button prompt opened by the delayed message posted in onCreate. Only the
				// "like" button records that a review happened.
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(R.string.do_you_like_the_game)
					   .setIcon(R.drawable.flubb)
					   .setNegativeButton(R.string.i_like_game, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   // The store page is chosen with the same device_type resource that
							   // controls ads, so each build opens its own listing.
							   Uri marketUri = Uri.parse(act.getString(R.string.device_type).equals("android_free") ? "market://details?id=com.zendarex.bluffwars" : "market://details?id=com.zendarex.bluffwarspaid");
						       Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
						       act.startActivity(marketIntent);
								
								Toast.makeText(act, act.getString(R.string.rate_game_review), Toast.LENGTH_LONG).show();
								
								// Save app reviewed. Don't show again.
								SharedPreferences savedGame = act.getSharedPreferences("Bluff Wars", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = savedGame.edit();
								
								// Saving this flag stops the periodic prompt for good. The other
								// button saves nothing, so the prompt returns at the next multiple
								// of ten opens.
								editor.putBoolean("App Reviewed", true);
								editor.commit();
						   }
					   })
					   .setPositiveButton(R.string.no_theres_problem, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   // Opens a mail app through a chooser with the recipient and subject
							   // filled in.
							   Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
						       String aEmailList[] = { "developer@studio.example" };
						        emailIntent.setData(Uri.parse("mailto:"));
						        emailIntent.putExtra(Intent.EXTRA_EMAIL,  aEmailList);
						        emailIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.problem_subject));
						        act.startActivity(Intent.createChooser(emailIntent,act.getString(R.string.send_us_an_email)));
							    
								Toast.makeText(act, act.getString(R.string.tell_us_whats_wrong), Toast.LENGTH_LONG).show();
						   }
					   });
				builder.create().show();
			}
			
			// Active Games
			if(msg.getData().containsKey(SHOW_ACTIVE_GAMES))
				act.showActiveGames(msg.getData().getBoolean(SHOW_ACTIVE_GAMES));
			
			// Inactive Games
			if(msg.getData().containsKey(SHOW_INACTIVE_GAMES))
				act.showInactiveGames(msg.getData().getBoolean(SHOW_INACTIVE_GAMES));
			
			// Each field is read back under the key parseGames used. GAME_OPPONENT_IDS is never
			// set for active rows, so getString returns null there.
			if(msg.getData().getBoolean(ADD_GAME_ROW)) {
				act.addActiveGame(msg.getData().getInt(GAME_INDEX), msg.getData().getInt(GAME_ID), msg.getData().getString(GAME_TYPE), 
						msg.getData().getInt(GAME_QUESTION), msg.getData().getLong(GAME_AVATAR), msg.getData().getString(GAME_OPPONENTS), 
						msg.getData().getString(GAME_OPPONENT_IDS), msg.getData().getInt(GAME_ACTION), msg.getData().getInt(GAME_SECONDS), 
						msg.getData().getString(GAME_STATE), msg.getData().getString(GAME_USERNAME), msg.getData().getString(GAME_STATUS),
						msg.getData().getBoolean(GAME_CHAT));
			}
			
			// Inactive rows carry GAME_WINNER in place of the chat flag; the argument order
			// matches addInactiveGame.
			if(msg.getData().getBoolean(ADD_INACTIVE_ROW)) {
				act.addInactiveGame(msg.getData().getInt(GAME_INDEX), msg.getData().getInt(GAME_ID), msg.getData().getString(GAME_TYPE), 
						msg.getData().getInt(GAME_QUESTION), msg.getData().getLong(GAME_AVATAR), msg.getData().getString(GAME_OPPONENTS), 
						msg.getData().getString(GAME_OPPONENT_IDS), msg.getData().getInt(GAME_ACTION), msg.getData().getInt(GAME_SECONDS), 
						msg.getData().getString(GAME_STATE), msg.getData().getString(GAME_USERNAME), msg.getData().getInt(GAME_WINNER),
						msg.getData().getString(GAME_STATUS));
			}
			
			// Sent by the resign, remove and delete requests after the server reports success.
			if(msg.getData().getBoolean(REMOVE_GAME))
				act.removeGame(msg.getData().getBoolean(REMOVE_GAME_ACTIVE), msg.getData().getInt(REMOVE_GAME_ID));
			
	    }
	};
	
	/**
	 * Set in onCreate from CommonUtilities; every text view in this screen that gets a typeface
	 * uses it.
	 */
	private Typeface font;
	
	// Game Page Types
	final private int NUDGE = 0;
	/**
	 * Action codes carried under GAME_ACTION, with NUDGE = 0. parseGames produces NUDGE,
	 * NUDGE_HIDDEN and PLAY for active games and REMATCH for inactive ones, and createRow switches
	 * on them.
	 */
	final private int PLAY = 1;
	final private int RESIGN = 2;
	final private int REMATCH = 3;
	final private int NUDGE_HIDDEN = 4;
	
	// Message data keys for removing a game
	final private static String REMOVE_GAME_ID = "remove_game_id";
	/**
	 * The handler reads REMOVE_GAME_ACTIVE to choose the table and REMOVE_GAME_ID to find the row.
	 */
	final private static String REMOVE_GAME_ACTIVE = "remove_game_active";
	final private static String REMOVE_GAME = "remove_game";
	
	/**
	 * Boolean keys: SHOW_* values turn a table on or off, and ADD_GAME_ROW marks a message as an
	 * active-row payload.
	 */
	final private static String ADD_GAME_ROW = "add_game_row";
	final private static String SHOW_ACTIVE_GAMES = "show_active_games";
	final private static String SHOW_INACTIVE_GAMES = "show_inactive_games";
	
	// Message data keys for adding a game row
	final private static String GAME_INDEX = "game_index";
	/**
	 * GAME_ID also serves as the intent extra key for CategoryActivity. Its value, "game_id", is
	 * the key the other game screens receive.
	 */
	final private static String GAME_ID = "game_id";
	final private static String GAME_TYPE = "game_type";
	final private static String GAME_SECONDS = "game_seconds";
	final private static String GAME_AVATAR = "game_avatar";
	final private static String GAME_OPPONENTS = "game_opponents";
	final private static String GAME_OPPONENT_IDS = "game_opponent_idss";
	final private static String GAME_ACTION = "game_action";
	final private static String GAME_STATE = "game_state";
	final private static String GAME_QUESTION = "game_question";
	final private static String GAME_USERNAME = "game_username";
	final private static String GAME_STATUS = "game_status";
	final private static String GAME_WINNER = "game_winner";
	final private static String GAME_CHAT = "game_chat";
	
	/**
	 * ADD_INACTIVE_ROW marks an inactive-row payload, and DISPLAY_APP_REVIEW triggers the review
	 * prompt.
	 */
	final private static String ADD_INACTIVE_ROW = "add_inactive_row";
	final private static String DISPLAY_APP_REVIEW = "display_app_review";
	
	
	/**
	 * Filled in onCreate from the "Player ID" preference; stays empty when none is saved.
	 */
	private String player_id = "";
	
	// Server
	final private String app_target = "/player/games";
	final private String app_create = "/engine/game/";
	final private String app_nudge_1 = "/engine/game/";
	final private String app_nudge_2 = "/nudge";
	final private String app_resign_1 = "/engine/game/";
	final private String app_resign_2 = "/resign";
	final private String app_remove_1 = "/engine/game/";
	final private String app_remove_2 = "/remove";
	
	/**
	 * Re-read from "Sound Effects" on every resume and passed to each playSound call.
	 */
	private boolean saved_sfx = true;

	@Override
	public void onResume() {
	    super.onResume();
	    
	    if(mAdView != null)
		    mAdView.resume();
		
	    // Retrieve saved preferences
       	savedGame = getSharedPreferences("Bluff Wars", Context.MODE_PRIVATE);
       	SharedPreferences.Editor editor = savedGame.edit();
		// Clears the "Go Home" flag each time this screen comes to the front.
		editor.putBoolean("Go Home", false);
		editor.commit();
       	
       	// Read on each resume, so a sound setting changed on another screen applies once the user
       	// returns here.
       	saved_sfx = savedGame.getBoolean("Sound Effects", true);
		
		// Every resume refetches. Together with removeGames in onStop, this rebuilds the rows and
		// re-enables the buttons and listeners that the last tap disabled.
		retrieveGames();
		
        // Registered after the fetch starts and unregistered in onPause, so a broadcast received
        // while the screen is in front triggers a second, full refresh.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("refresh_games"));
	}

	@Override
	public void onPause() {
		if(mAdView != null)
			mAdView.pause();
		
		super.onPause();
		
        // Unregistering here pairs with the register call in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onDestroy() {
		if(mAdView != null)
			mAdView.destroy();
		
		super.onDestroy();
		
		// Drops the view and preference references once super.onDestroy has run.
		progressFrame = null;
		activeGamesTitle = null;
		inactiveGamesTitle = null;
		activeGames = null;
		inactiveGames = null;
		flubb = null;
		savedGame = null;
		pullToRefreshView = null;
		mBroadcastReceiver = null;
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		
		// Only asks the runtime to collect garbage; the runtime may ignore the request.
		System.gc();
        Log.v(TAG, "Destroyed");
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// Runs each time the window gains focus, including after a dialog closes. It applies the
		// background-repeat helper to the main frame and both tables.
		if(hasFocus) {
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.main_frame));
			CommonUtilities.fixBackgroundRepeat(activeGames);
			CommonUtilities.fixBackgroundRepeat(inactiveGames);
		}
	}
	
	@Override
    public void onStart() {
       super.onStart();
       // Starts an analytics session for this screen with the key resource; onStop ends it.
       FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }
 
    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
       
       // Clears both tables while the screen is not visible; onResume rebuilds them from the
       // server.
       removeGames();
    }
}
