/*
 * Shows the result of one question: whether the local player's answer was right, what the correct
 * answer was and which players scored, then leads on to BluffedActivity. onCreate binds the views
 * and either fills a tutorial JSON template from resources or posts to the score endpoint on a
 * worker thread. parseShowScore turns the reply into handler messages, one per player followed by
 * one for the whole screen. UIStateHandler runs these on the UI thread in order, so addPlayer has
 * filled the player lists before displayRight builds the views and schedules the reveal. The
 * reveal is a chain of animation listeners passed between nextAnimation, playerScaleUp and
 * checkScaleUp, each step guarded by mEnd once the activity is destroyed.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RightActivity extends Activity {
	private final String TAG = "RightActivity";
	
	// Bundle keys
	private static final String SCORE_JSON = "Score JSON";
	/**
	 * Each key is written into a message Bundle by parseShowScore and read back by
	 * UIStateHandler.handleMessage; both sides use the constant, so only its value ties them
	 * together.
	 */
	private static final String PLAYER_ID = "player_id";
	private static final String PLAYER_POINTS = "player_points";
	private static final String PLAYER_NAME = "player_name";
	private static final String PLAYER_ADD = "player_add";
	private static final String PLAYER_ANSWER = "player_answer";
	private static final String PLAYER_AVATAR = "player_avatar";
	private static final String OPPONENTS = "opponents";
	private static final String QUESTION_NUMBER = "question_number";
	private static final String QUESTION_MEDIA = "quesiton_media";
	private static final String QUESTION = "question";
	private static final String QUESTION_TITLE = "title";
	private static final String BLUFF_BUCKS = "bluff_bucks";
	private static final String DISPLAY_AVATAR = "display_avatar";
	private static final String DISPLAY_RIGHT_SCREEN = "display_right_screen";
	private static final String AVATAR_ID = "avatar_id";
	private static final String AVATAR_USERNAME = "avatar_username";
	private static final String YOUR_ANSWER = "your_answer";
	private static final String CORRECT_ANSWER = "correct_answer";
	private static final String CHAT = "chat";
	
	// Variables
	private String player_id = "3";
	/**
	 * The three pieces wrap the game id and question number into the score path. For example, game
	 * 12 and question 3 give /engine/game/12/question/3/score, which postShowScore appends to
	 * CommonUtilities.SERVER_ADDRESS.
	 */
	private final String app_score_1 = "/engine/game/";
	private final String app_score_2 = "/question/";
	private final String app_score_3 = "/score";
	/**
	 * The raw reply, kept by displayRight and passed on under the "SCORE_JSON" extra to
	 * BluffedActivity or RankingsActivity.
	 */
	private String score_json;
	private Typeface font;
	/**
	 * Created only after the layout loads, so it is still null if onCreate returned early;
	 * postShowScore checks for that before posting an error.
	 */
	private UIStateHandler mHandler;
	private LayoutInflater inflater;
	private SharedPreferences savedGame;
	/**
	 * While true, changeChatColor keeps rescheduling itself. It is cleared when chat is opened or
	 * the activity is destroyed.
	 */
	private boolean mChatFlash = true;
	/**
	 * Chooses the image the next changeChatColor call shows: true shows the flash image, false the
	 * normal one.
	 */
	private boolean mChatInvert = true;
	private String your_answer;
	private String correct_answer;
	
	// All players
	private ArrayList<String> playerIds = new ArrayList<String> ( 2 );
	/**
	 * These lists run in parallel: index i of each belongs to the same player, with the local
	 * player at index 0 (see addPlayer). The view lists are appended in the same order by
	 * createPlayerFrame, because addPlayerViews walks playerIds from 0 upward.
	 */
	private ArrayList<String> playerNames = new ArrayList<String> ( 2 );
	private ArrayList<Long> playerAvatars = new ArrayList<Long> ( 2 );
	private ArrayList<String> playerPoints = new ArrayList<String> ( 2 );
	private ArrayList<LinearLayout> playerAreas = new ArrayList<LinearLayout> ( 2 );
	private ArrayList<ImageView> playerFrames = new ArrayList<ImageView> ( 2 );
	private ArrayList<TextView> playerPointsTexts = new ArrayList<TextView> ( 2 );
	private ArrayList<ImageView> playerChecks = new ArrayList<ImageView> ( 2 );
	/**
	 * Set when the local player's score entry has correct_answer 1. It picks the green or red box,
	 * skips the correct-answer slide, and decides whether the first frame is delayed.
	 */
	private boolean youAreCorrect = false;
	
	// Animations
	private int currentAnimation = 0;
	/**
	 * Index used first by playerScaleUp and then by checkScaleUp. Each full pass wraps it to 0 and
	 * bumps currentAnimation, so after both passes currentAnimation is 2 and nextAnimation takes
	 * its default branch.
	 */
	private int currentPlayer = 0;
	/**
	 * Set in onDestroy. Every queued animation callback checks it, so a chain still in flight
	 * stops touching views that are being torn down.
	 */
	private boolean mEnd = false;
	private boolean saved_sfx = true;
	/**
	 * Together with blufferingDone this forms a two-party meeting point: whichever of bridge
	 * dismissal or data display finishes second calls nextAnimation, and the first only sets its
	 * own flag.
	 */
	private boolean bridgeDone = false;
	private boolean blufferingDone = false;
	private Animation slideInLeft;
	private Animation slideInRight;
	private Animation scaleUp;
	private Animation slideOutLeft;
	private Animation slideOutRight;
	/**
	 * Separate instances of slide_in_left and slide_in_right. Reusing slideInLeft would fire its
	 * listener again, which restarts the your-answer slide instead of the correct-answer step.
	 */
	private Animation slideInLeft2;
	private Animation slideInRight2;
	/**
	 * Built only in tutorial mode; it replaces the timed bridge with one that slides away on tap.
	 */
	private FrameLayout bridge_slide;
	
	// Game Info
	private int game_id = -1;
	
	// Elements
	private LinearLayout playersLine1;
	private LinearLayout playersLine2;
	private LinearLayout progressFrame;
	private ImageButton homeButton;
	private ImageButton chatButton;
	private TextView txt_bluffbucks;
	private TextView txt_number;
	private TextView txt_opponents;
	private TextView txt_title;
	private TextView txt_question;
	private TextView txt_you_guessed;
	private TextView txt_answer;
	private ImageView box_bg;
	private ImageView box_icon;
	private ImageView txtbar_image;
	private ImageView image_top;
	private ImageView image_top_arrow;
	private ImageView image_bottom_arrow;
	private ImageView image;
	private FrameLayout image_layout;
	private FrameLayout image_frame;
	private ImageButton btn_next;
	
	// How To Play
	private boolean how_to_play = false;
	/**
	 * Filled from intent extras in tutorial mode and substituted into the tutorial JSON template.
	 */
	private String how_to_play_bluff = "";
	private String how_to_play_answer = "";
	private int how_to_play_selection = 0;
	
	/**
	 * Runs setup in order: layout, handler, intent extras, preferences, views, animations, bridge
	 * overlay, and finally the data source. The handler exists before any message can be sent, and
	 * the animation fields are loaded before displayRight can trigger nextAnimation.
	 */
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
        // Keeps the display awake while this screen is shown, because the reveal runs without user
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		super.onCreate ( savedInstanceState );
		
	    // If the layout cannot be inflated, goHome marks the home flag and finishes. The early
	    // return leaves mHandler and every view field null.
	    try {
	    	setContentView ( R.layout.right_screen );
	    } catch ( Exception e ) {
	    	Log.e ( TAG, "Failed to Load Screen: " + e.toString() );
	    	goHome();
	    	return;
	    }
	    
	    // setVolumeControlStream makes the hardware volume keys adjust music volume, the stream
	    // that MediaPlayer.create uses for the result sounds.
	    mHandler = new UIStateHandler ( this );
	    setVolumeControlStream ( AudioManager.STREAM_MUSIC );
	    
	    Intent intent = getIntent();
		// Tutorial mode is driven entirely by these extras; the numbered and string extras only
		// matter when how_to_play is true.
		how_to_play = intent.getBooleanExtra( "how_to_play", false );
		how_to_play_bluff = intent.getStringExtra( "how_to_play_bluff" );
		how_to_play_answer = intent.getStringExtra( "how_to_play_answer" );
		how_to_play_selection = intent.getIntExtra( "how_to_play_selection", 0 );
	    // A game_id or question_number of -1 means the extra was absent; it is still put into the
	    // request path unchanged.
	    game_id = intent.getIntExtra( "game_id", -1 );
	    int question_number = intent.getIntExtra ( "question_number", -1 );
	    
		savedGame = getSharedPreferences ( "Bluff Wars", MODE_PRIVATE );
		// In tutorial mode player_id keeps its initial value instead of the saved "Player ID", so
		// the tutorial JSON is matched against that fixed id.
		if ( !how_to_play ) {
		    player_id = savedGame.getString ( "Player ID", "" );
		}
		saved_sfx = savedGame.getBoolean ( "Sound Effects", true );
		
		// Get Elements
		font = CommonUtilities.getCustomFont ( getAssets() );
		((TextView) findViewById ( R.id.title )).setTypeface ( font, Typeface.BOLD );
		txt_bluffbucks = ((TextView) findViewById ( R.id.bb_top ));
		txt_number = ((TextView) findViewById ( R.id.number ));
		txt_opponents = ((TextView) findViewById ( R.id.opponents ));
		txt_title = ((TextView) findViewById ( R.id.txt_title ));
		txt_question = ((TextView) findViewById ( R.id.txt_question ));
		txt_you_guessed = ((TextView) findViewById ( R.id.you_guessed ));
		txt_answer = ((TextView) findViewById ( R.id.answer ));
		box_bg = ((ImageView) findViewById ( R.id.box_bg ));
		box_icon = ((ImageView) findViewById ( R.id.box_icon ));
		playersLine1 = ((LinearLayout) findViewById ( R.id.players_line1 ));
		playersLine2 = ((LinearLayout) findViewById ( R.id.players_line2 ));
		
		// Set Fonts
		txt_bluffbucks.setTypeface ( font );
		txt_number.setTypeface ( font );
		txt_opponents.setTypeface ( font );
		txt_title.setTypeface ( font, Typeface.BOLD );
		txt_question.setTypeface ( font );
		txt_you_guessed.setTypeface ( font );
		txt_answer.setTypeface ( font );
		TextView txt_bluffering = ((TextView) findViewById ( R.id.bluffering ));
		txt_bluffering.setTypeface ( font );
		
		// Get Elements
		progressFrame = ((LinearLayout) findViewById ( R.id.progress ));
		homeButton = (ImageButton) findViewById ( R.id.home );
		chatButton = (ImageButton) findViewById ( R.id.chat );
		if ( how_to_play ) {
			// In tutorial mode the chat button is only dimmed; displayRight also never gives it a
			// click listener there.
			chatButton.getDrawable().setAlpha ( 150 );
		}
		txtbar_image = (ImageView) findViewById ( R.id.txtbar_image );
		
		image_layout = (FrameLayout) findViewById ( R.id.image_layout );
		image_top = (ImageView) findViewById ( R.id.image_top );
		image_top_arrow = (ImageView) findViewById ( R.id.image_top_arrow );
		image_frame = (FrameLayout) findViewById ( R.id.image_frame );
		image = (ImageView) findViewById ( R.id.image );
		image_bottom_arrow = (ImageView) findViewById ( R.id.image_bottom_arrow );
		((TextView) findViewById ( R.id.loading_image_text )).setTypeface ( font );
		
		// Load Animations
		slideInLeft = AnimationUtils.loadAnimation ( this, R.anim.slide_in_left );
		slideInRight = AnimationUtils.loadAnimation ( this, R.anim.slide_in_right );
		scaleUp = AnimationUtils.loadAnimation ( this, R.anim.scale_up );
		slideOutLeft = AnimationUtils.loadAnimation ( this, R.anim.slide_out_left );
		slideOutRight = AnimationUtils.loadAnimation ( this, R.anim.slide_out_right );
		slideInLeft2 = AnimationUtils.loadAnimation ( this, R.anim.slide_in_left );
		slideInRight2 = AnimationUtils.loadAnimation ( this, R.anim.slide_in_right );
		
		
		btn_next = (ImageButton) findViewById ( R.id.next );
		// Add Bridge Slide
		final FrameLayout bridge = ((FrameLayout) findViewById ( R.id.bridge_4 ));
		// Outside tutorial mode the bridge is dismissed either by a tap or by the BRIDGE_TIME
		// timer, whichever comes first. Each path checks or sets the same flags.
		if ( !how_to_play ) {
			((TextView) bridge.findViewById ( R.id.txt_bubble )).setTypeface ( font );
		    bridge.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
				public void onClick ( View arg0 ) {
					super.onClick ( arg0 );
					bridge.setVisibility ( View.GONE );
					if ( blufferingDone ) {
						nextAnimation();
					} else {
						bridgeDone = true;
					}
				}
		    });
	        // The visibility check keeps the timer from acting twice: a tap has already set the
	        // bridge to GONE, so a later timer does nothing.
	        bridge.postDelayed ( new Runnable() {
				public void run() {
					if ( bridge.getVisibility() == View.VISIBLE ) {
						bridge.setVisibility ( View.GONE );
						if ( blufferingDone ) {
							nextAnimation();
						} else {
							bridgeDone = true;
						}
					}
				}
	    	}, CommonUtilities.BRIDGE_TIME);
		} else {
			// The static bridge is hidden and an inflated bridge_slide is added to the same parent
			// in its place.
			bridge.setVisibility ( View.GONE );
			LayoutInflater inflater = (LayoutInflater) getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
			bridge_slide = (FrameLayout) inflater.inflate( R.layout.bridge_slide, null );
			// Disabled until onWindowFocusChanged enables it, so a tap cannot land before the
			// window has focus.
			bridge_slide.setEnabled ( false );
			final LinearLayout bridgeTop = (LinearLayout) bridge_slide.findViewById ( R.id.top );
			TextView txtBubble = (TextView) bridge_slide.findViewById ( R.id.txt_bubble );
			txtBubble.setTypeface ( font );
			txtBubble.setText ( getString( R.string.now_its_time ) );
			((ImageView) bridge_slide.findViewById ( R.id.flubb )).setImageResource ( R.drawable.flubb_bridge_left );
			((ImageView) bridge_slide.findViewById ( R.id.bubble )).setImageResource ( R.drawable.bubble_large_left );
			final TextView bridgeBottom = (TextView) bridge_slide.findViewById ( R.id.bottom );
			bridgeBottom.setTypeface ( font );
			
			final Animation slideTop = AnimationUtils.loadAnimation ( this, R.anim.slide_top );
			final Animation slideBottom = AnimationUtils.loadAnimation ( this, R.anim.slide_bottom );
			bridge_slide.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
				public void onClick ( View arg0 ) {
					super.onClick ( arg0 );
					// Dropping the listener after the first tap stops a second tap from starting
					// the slide animations again.
					bridge_slide.setClickable ( true );
					bridge_slide.setOnClickListener ( null );
					bridgeTop.startAnimation ( slideTop );
					bridgeBottom.startAnimation ( slideBottom );
					
					slideTop.setAnimationListener ( new AnimationListener() {
						public void onAnimationStart ( Animation arg0 ) {}
						public void onAnimationRepeat ( Animation arg0 ) {}
						// In tutorial mode this calls nextAnimation directly, without the
						// bridgeDone/blufferingDone meeting point.
						public void onAnimationEnd ( Animation arg0 ) {
							nextAnimation();
							bridge_slide.setVisibility ( View.GONE );
						}
					});
				}
		    });
			
			((FrameLayout) bridge.getParent()).addView ( bridge_slide );
		}
		
		this.inflater = (LayoutInflater) getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
		if ( how_to_play ) {
			// The tutorial reply comes from a string resource with placeholders filled from the
			// extras. It is parsed on the UI thread, and its messages are handled only after
			// onCreate returns.
			String json = getString ( R.string.tutorial_right );
			json = json.replace ( "~bluff~", how_to_play_bluff );
			json = json.replace ( "~bluffed_out_id~", how_to_play_selection + "" );
			json = json.replace ( "~answer~", how_to_play_answer );
			// -10 is the pid of the real answer, so picking it makes the template report the
			// answer as correct ("1").
			json = json.replace ( "~correct~", (how_to_play_selection == -10 ? "1" : "0") + "" );
			
			parseShowScore ( json );
		} else if ( CommonUtilities.isNetworkAvailable( this )) {
			// The request runs on a worker thread; the screen is filled only when the reply's
			// messages reach mHandler.
			postShowScore ( app_score_1 + game_id + app_score_2 + question_number  + app_score_3);
		} else {
			// Without a network only a toast is shown, and no data or animations follow.
			Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean( "display_toast", true );
            b.putString( "toast_message", getString( R.string.no_internet ) );
            msg.setData( b );
            mHandler.sendMessage( msg );
		}
	}
	
	/**
	 * Called 500 ms after displayRight. It starts the reveal only if the bridge is already gone;
	 * otherwise it leaves it to the bridge handlers via blufferingDone.
	 */
	private void startAnimation () {
		if ( bridgeDone ) {
			nextAnimation();
		} else {
			blufferingDone = true;
		}
	}
	
	// Scale up each player frame in turn, then show the results
	private void playerScaleUp () {
		// Shows and scales up one player frame per call. Each animation end calls this again for
		// the next index, and the last one hands over to checkScaleUp.
		if ( !mEnd ) {
			if ( currentPlayer < playerIds.size() ) {
				LinearLayout playerFrame = playerAreas.get ( currentPlayer );
				playerFrame.setVisibility ( View.VISIBLE );
				((LinearLayout) playerFrame.getParent()).invalidate();
				
				// A fresh Animation is loaded for each frame so that each one has its own listener
				// and start offset. This local hides the scaleUp field.
				Animation scaleUp = AnimationUtils.loadAnimation ( this, R.anim.scale_up );
				
				// When the local player was wrong, the first frame waits 500 ms, which leaves time
				// after the correct-answer slide.
				if ( currentPlayer == 0 && !youAreCorrect ) {
					scaleUp.setStartOffset ( 500 );
				} else {
					scaleUp.setStartOffset ( 0 );
				}
				
				// Captured before currentPlayer is incremented below, because the listener runs
				// later, when the index has already moved on.
				final boolean notLast = ( currentPlayer + 1 < playerIds.size() );
				scaleUp.setAnimationListener ( new AnimationListener() {
					public void onAnimationStart ( Animation arg0 ) {}
					public void onAnimationRepeat ( Animation arg0 ) {}
					public void onAnimationEnd ( Animation arg0 ) {
						if ( notLast ) {
							playerScaleUp();
						} else {
							checkScaleUp();
						}
					}
				});
				
				playerFrame.startAnimation ( scaleUp );
			}
			// Incremented as soon as the animation starts, so by the time the listener calls back,
			// currentPlayer already points at the next frame. After the last frame it wraps to 0
			// and currentAnimation becomes 1.
			currentPlayer++;
			if ( currentPlayer >= playerIds.size() ) {
				currentPlayer = 0;
				currentAnimation ++;
			}
		}
	}
	
	private void checkScaleUp () {
		// Second pass over the players. It reveals points for those with a non-empty points
		// string, then bounces each check or cross icon in turn.
		if ( currentPlayer < playerIds.size() && playerPoints.get ( currentPlayer ).length() > 0 ) {
			Animation scaleUp = AnimationUtils.loadAnimation ( this, R.anim.scale_up );
			// Show Points
			if ( currentPlayer == 0 ) {
				scaleUp.setStartOffset ( 250 );
				playerFrames.get ( 0 ).postDelayed ( new Runnable() { public void run() {
					playerFrames.get (0).setImageResource ( R.drawable.avtr_frm_wpts );
					playerPointsTexts.get (0).setVisibility ( View.VISIBLE );
				}}, 250 );
			} else {
				playerFrames.get ( currentPlayer ).setImageResource ( R.drawable.avtr_frm_wpts );
				playerPointsTexts.get ( currentPlayer ).setVisibility ( View.VISIBLE );
			}
			playerPointsTexts.get ( currentPlayer ).startAnimation ( scaleUp );
		}
		// Show Check
		playerChecks.get ( currentPlayer ).setVisibility ( View.VISIBLE );
		
		Animation scaleUp = AnimationUtils.loadAnimation ( this, R.anim.scale_up_bounce );
		if ( currentPlayer == 0 ) { scaleUp.setStartOffset ( 250 ); }
		else { scaleUp.setStartOffset ( 0 ); }
		// Only frames that are not last get a listener, so the chain ends after the final icon and
		// nothing calls nextAnimation from here.
		if ( currentPlayer + 1 < playerIds.size() ) {
			scaleUp.setAnimationListener ( new AnimationListener() {
				public void onAnimationStart ( Animation arg0 ) {}
				public void onAnimationRepeat ( Animation arg0 ) {}
				public void onAnimationEnd ( Animation arg0 ) {
					checkScaleUp();
				}
			});
		}
		playerChecks.get ( currentPlayer ).startAnimation ( scaleUp );
		
		// Wraps after the last player exactly as playerScaleUp does, leaving currentAnimation at 2
		// once both passes are done.
		currentPlayer++;
		if ( currentPlayer >= playerIds.size() ) {
			currentPlayer = 0;
			currentAnimation ++;
		}
	}
	
	/**
	 * Case 0 wires one listener per animation and starts the first. From then on each end event
	 * starts the next step: your answer, the coloured box and sound, a 1 s pause, the optional
	 * correct-answer slide, then the player frames.
	 */
	private void nextAnimation () {
		if ( !mEnd ) {
			switch ( currentAnimation ) {
			case 0:
				txt_you_guessed.setText ( R.string.you_guessed );
				// Listeners are set just after startAnimation; the animation only begins on the
				// next drawn frame, so its end event still reaches them.
				txt_you_guessed.startAnimation ( slideInLeft );
				slideInLeft.setAnimationListener ( new AnimationListener() {
					public void onAnimationStart ( Animation arg0 ) {}
					public void onAnimationRepeat ( Animation arg0 ) {}
					public void onAnimationEnd ( Animation arg0 ) {
						if ( !mEnd ) {
							txt_answer.setText ( your_answer );
							txt_answer.startAnimation ( slideInRight );
						}
					}
				});
				slideInRight.setAnimationListener ( new AnimationListener() {
					public void onAnimationStart ( Animation arg0 ) {}
					public void onAnimationRepeat ( Animation arg0 ) {}
					public void onAnimationEnd ( Animation arg0 ) {
						if ( !mEnd ) {
							// Green box, check icon and positive sound for a correct answer; red
							// box, cross icon and negative sound otherwise. Sounds play only when
							// the "Sound Effects" preference is on.
							if ( youAreCorrect ) {
								box_bg.setImageResource ( R.drawable.box_green );
								box_icon.setImageResource ( R.drawable.ico_check );
								if ( saved_sfx ) {
									// Each MediaPlayer releases itself when playback completes, so
									// one player per reveal is created and freed.
									MediaPlayer mp = MediaPlayer.create ( RightActivity.this, R.raw.positive );
							    	mp.setOnCompletionListener ( new OnCompletionListener() {
			    						public void onCompletion ( MediaPlayer mp ) {
			    							mp.release();
			    				    	}
			    			    	});
				    		    	mp.start();
								}
							} else {
								box_bg.setImageResource ( R.drawable.box_red );
								box_icon.setImageResource ( R.drawable.ico_x );
								
								if ( saved_sfx ) {
									MediaPlayer mp = MediaPlayer.create ( RightActivity.this, R.raw.negative );
									mp.setOnCompletionListener ( new OnCompletionListener() {
			    						public void onCompletion ( MediaPlayer mp ) {
			    							mp.release();
			    				    	}
			    			    	});
				    		    	mp.start();
								}
							}
							box_icon.startAnimation ( scaleUp );
						}
					}
				});
				scaleUp.setAnimationListener ( new AnimationListener() {
					public void onAnimationStart ( Animation arg0 ) {}
					public void onAnimationRepeat ( Animation arg0 ) {}
					public void onAnimationEnd ( Animation arg0 ) {
						if ( !mEnd ) {
							// Holds the result box on screen for 1000 ms before the next step.
							txt_answer.postDelayed ( new Runnable() { public void run() {
								if ( !mEnd ) {
									if ( youAreCorrect ) {
										playerScaleUp();
									} else {
										// A wrong answer slides both texts out first;
										// slideOutLeft's listener then replaces them with the
										// correct answer. slideOutRight has no listener, so only
										// the left one drives the chain.
										txt_you_guessed.startAnimation ( slideOutLeft );
										txt_answer.startAnimation ( slideOutRight );
									}
								}
							}}, 1000 );
						}
					}
				});
				slideOutLeft.setAnimationListener ( new AnimationListener() {
					public void onAnimationStart ( Animation arg0 ) {}
					public void onAnimationRepeat ( Animation arg0 ) {}
					public void onAnimationEnd ( Animation arg0 ) {
						if ( !mEnd ) {
							txt_you_guessed.setText ( R.string.correct_answer );
							// slideInLeft2 rather than slideInLeft, so this slide ends in
							// playerScaleUp instead of repeating the your-answer step.
							txt_you_guessed.startAnimation ( slideInLeft2 );
							txt_answer.setText ( correct_answer );
							txt_answer.startAnimation ( slideInRight2 );
						}
					}
				});
				slideInLeft2.setAnimationListener ( new AnimationListener() {
					public void onAnimationStart ( Animation arg0 ) {}
					public void onAnimationRepeat ( Animation arg0 ) {}
					public void onAnimationEnd ( Animation arg0 ) {
						playerScaleUp();
					}
				});
				break;
			// Any call made after the player passes have advanced currentAnimation opens the next
			// screen.
			default:
				nextScreen();
				break;
			}
		}
		
	}
	
	/**
	 * Passes the stored reply and the tutorial flag on. This activity is not finished here, so
	 * onResume handles the return path.
	 */
	private void nextScreen () {
		Intent bluffedScreen = new Intent ( this, BluffedActivity.class );
		bluffedScreen.putExtra ( "SCORE_JSON", score_json );
		bluffedScreen.putExtra ( "how_to_play", how_to_play );
		startActivity ( bluffedScreen );
	}
	
	/**
	 * Inflates one player tile and appends its frame, points text and check icon to the view
	 * lists. The order of calls therefore fixes the index each view gets.
	 */
	private LinearLayout createPlayerFrame ( String name, String points, long avatar_id ) {
		LinearLayout playerFrame = (LinearLayout) inflater.inflate( R.layout.inflate_player, null);
		playerAreas.add ( playerFrame );
		playerFrames.add ( ( (ImageView) playerFrame.findViewById ( R.id.frame ) ) );
		TextView nameText = (TextView) playerFrame.findViewById ( R.id.name );
		nameText.setTypeface ( font );
		nameText.setText ( name );
		TextView pointsText = (TextView) playerFrame.findViewById ( R.id.points );
		pointsText.setTypeface ( font );
		pointsText.setText ( points );
		playerPointsTexts.add ( pointsText );
		ImageView avatarCheck = (ImageView) playerFrame.findViewById ( R.id.icon );
		// An empty points string means no correct answer, so the icon is a cross. For example,
		// "+50" gives a check.
		if ( points.length() > 0 ) {
			avatarCheck.setImageResource ( R.drawable.ico_check );
		} else {
			avatarCheck.setImageResource ( R.drawable.ico_x );
		}
		playerChecks.add ( avatarCheck );
		// Display Avatar
		if ( avatar_id <= 5 ) {
			// Avatar ids up to 5 map to bundled images through CommonUtilities.getPlayerAvatar.
			// Larger ids replace the avatar layout with a ProfilePictureView that uses the id as
			// the profile id.
			ImageView avatar = ( ( (ImageView) playerFrame.findViewById ( R.id.avatar ) ) );
			avatar.setImageResource ( CommonUtilities.getPlayerAvatar( avatar_id ) );
		} else {
			LinearLayout avatarLayout = ( ( (LinearLayout) playerFrame.findViewById ( R.id.avatar_layout ) ) );
			avatarLayout.removeAllViews();
			ProfilePictureView profilePic = new ProfilePictureView ( this );
			profilePic.setLayoutParams ( new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
			profilePic.setProfileId ( avatar_id + "" );
			avatarLayout.addView ( profilePic );
		}
		
		return playerFrame;
	}
	
	// Send the Show Score
	private void postShowScore ( final String app_target ) {
		// Builds the form body from CommonUtilities.retrievePostData, posts it, reads the whole
		// reply and parses it, all on this thread. UI changes happen only through mHandler
		// messages.
		Thread sendShowScore = new Thread() {
		    public void run() {
		    	
		    	HttpClient httpclient = new DefaultHttpClient();
		    	HttpPost httppost = new HttpPost ( CommonUtilities.SERVER_ADDRESS + app_target );
		    	Log.v ( TAG, app_target );
		    	
		    	try {
		    		List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData ( RightActivity.this );
		    		httppost.setEntity ( new UrlEncodedFormEntity ( nameValuePairs ) );
		    		HttpResponse response = httpclient.execute ( httppost );
		    		
		    		InputStream in = response.getEntity().getContent(); 
		    		StringBuilder stringbuilder = new StringBuilder();
		    		
		    		BufferedReader bfrd = new BufferedReader ( new InputStreamReader ( in ), 1024 );
		    		String line;
		    		// readLine drops line breaks, so the lines are joined without separators; JSON
		    		// parsing does not depend on them.
		    		while ( ( line = bfrd.readLine() ) != null) {
		    			stringbuilder.append ( line );
		    		}
		    		Log.v ( TAG, "" + stringbuilder.toString() );
		    		parseShowScore ( "" + stringbuilder.toString() );
		    		
		    	} catch ( Exception e ) {
		    		// Any failure, whether network, stream or a runtime error from parsing, ends
		    		// in one connection-failed toast.
		    		Log.v ( TAG, "Failed: " + e.toString() );
		    		if ( mHandler != null ) {
		    			Message msg = mHandler.obtainMessage();
		                Bundle b = new Bundle();
		                b.putBoolean( "display_toast", true );
		                b.putString( "toast_message", getString( R.string.connection_failed ) );
		                msg.setData( b );
		                mHandler.sendMessage( msg );
		    		}
		    	}
		    }
		};
		sendShowScore.start(); 
	}
	
	// Parses the results of the Show Score
	private void parseShowScore ( String json ) {
		// Runs on whichever thread supplies the JSON and touches no views. Every result leaves as
		// a message for UIStateHandler: one PLAYER_ADD per player, then one DISPLAY_RIGHT_SCREEN,
		// or a single alert on failure.
		Bundle b;
		Message msg;
		try {
			JSONObject jObject = new JSONObject ( json );
			// A reply with success false shows its "message" field in an alert instead of the
			// results.
			if ( jObject.getBoolean ( "success" ) ) {
				JSONObject jData = jObject.getJSONObject ( "data" );
				JSONObject jMyPlayer = null;
				JSONObject jQuestion = jData.getJSONObject ( "question" );
				JSONObject jPlayers = jData.getJSONObject ( "players" );
				JSONObject jScores = jQuestion.getJSONObject ( "scores" );
				JSONObject jSubmissions = jQuestion.getJSONObject ( "submitted_answers" );
				// Kept as a string so it can be shown with a "+" in front, for example "50"
				// becomes "+50".
				String correctAnswerPoints = jData.getString ( "points_for_correct_answer" );
				String name, facebook_name;
				String players = "";
				boolean displayAvatar = true;
				long avatar_id = 0;
				String avatar_username = "";
				// Walks every player key once, both to build the opponent line and to queue that
				// player for addPlayer.
				for ( @SuppressWarnings("unchecked")
				Iterator<String> i = jPlayers.keys(); i.hasNext(); ) {
					String key = (String) i.next();
					JSONObject jPlayer = jPlayers.getJSONObject ( key );
					facebook_name = jPlayer.getString ( "facebook_display_name" );
					// The display name wins when it is non-empty; otherwise the username is used.
					if ( facebook_name.length() > 0 ) {
						name = facebook_name;
					} else {
						name = jPlayer.getString ( "username" );
					}
					String player_id = RightActivity.this.player_id;
					String playerId = jPlayer.getString ( "user_id" );
					
					// Only the first opponent found supplies the header avatar and username. A
					// second opponent turns displayAvatar off. For example, opponents Ann then Bo
					// give players "Ann, Bo" and no header avatar.
					if ( player_id.compareTo ( playerId ) != 0 ) {
						if ( players.length() > 0 ) {
							displayAvatar = false;
						} else {
							String avatarString = jPlayer.getString ( "avatar_id" );
							if ( avatarString.length() > 0 ) {
								avatar_id = Long.parseLong ( avatarString );
							}
							avatar_username = jPlayer.getString ( "username" );
						}
						
						players += ( players.length() > 0 ? ", " + name: name );
					} else {
						jMyPlayer = jPlayer;
					}
					// Add Player
					msg = mHandler.obtainMessage();
                    // Each player becomes its own message. Handler messages are processed in the
                    // order sent, so every addPlayer runs before the final displayRight message
                    // below.
                    b = new Bundle();
                    b.putBoolean( PLAYER_ADD, true );
                    b.putString( PLAYER_ID, playerId );
                    b.putString( PLAYER_NAME,  name );
                    // An empty avatar_id reads as 0, as for the opponent's avatar above
                    b.putLong( PLAYER_AVATAR, jPlayer.optLong ( "avatar_id" ) );
                    // A player with no submission gets an empty answer string.
                    b.putString( PLAYER_ANSWER, ( jSubmissions.has ( playerId ) ? jSubmissions.getJSONObject ( playerId ).getString ( "answer" ) : "" ) );
                    // Assumes every player id also has an entry in scores; a missing one throws
                    // and ends in the parsing-error alert.
                    if ( this.player_id.equals ( playerId ) && jScores.getJSONObject ( playerId ).getInt( CORRECT_ANSWER ) == 1 ) {
                    	youAreCorrect = true;
                    }
                    // An empty points string marks a wrong answer downstream, both for the icon in
                    // createPlayerFrame and the points reveal in checkScaleUp.
                    b.putString( PLAYER_POINTS, ( jScores.getJSONObject ( playerId ).getInt( CORRECT_ANSWER ) == 1 ? "+" + correctAnswerPoints : "" ) );
                    msg.setData( b );
                    mHandler.sendMessage( msg );
				}
				
				// The final message hides the progress frame and carries everything displayRight
				// needs.
				msg = mHandler.obtainMessage();
                b = new Bundle();
                b.putBoolean( "display_progress", false );
                b.putBoolean( DISPLAY_RIGHT_SCREEN, true );
                // If the local player is not in the reply, BLUFF_BUCKS is never put, and
                // handleMessage's getInt then reads 0.
                if ( jMyPlayer != null ) {
                	b.putInt( BLUFF_BUCKS, jMyPlayer.getInt( "bluffbucks" ) );
                }
                b.putInt( QUESTION_NUMBER, jQuestion.getInt( "question_number" ) );
                b.putString( QUESTION_TITLE, jQuestion.getString( "lead_in" ) );
                b.putString( QUESTION, jQuestion.getString( "body" ) );
                b.putString( QUESTION_MEDIA, jQuestion.getString( "media_url" ) );
                b.putString( OPPONENTS, players );
                b.putString( SCORE_JSON, json );
                b.putBoolean( CHAT, jData.getBoolean ( "new_messages" ) );
                String answerForResult = jQuestion.getString( "answer_for_result" );
                // answer_for_result, when non-empty, is the correct answer. Otherwise the option
                // whose pid is -10 supplies it.
                if ( answerForResult.length() > 0 ) {
                	b.putString( CORRECT_ANSWER, answerForResult );
                } else {
                    b.putString( QUESTION_MEDIA, jQuestion.getString( "media_url" ) );
                    JSONArray jAnswers = jQuestion.getJSONArray( "answer_options" );
                	for ( int i = 0; i < jAnswers.length(); i++ ) {
                		JSONObject jAnswer = jAnswers.getJSONObject( i );
                		int pid = jAnswer.getInt ( "pid" );
                		// The real answer is marked with pid -10
                		if ( pid == -10 ) {
                			b.putString( CORRECT_ANSWER, jAnswer.getString( "bluff" ) );
                		}
                	}
                }
                // Your answer is the submitted one, except that a correct player with a non-empty
                // answer_for_result is shown that text. With no submission the fixed text "None
                // Selected" is used.
                if ( jSubmissions.has ( RightActivity.this.player_id ) ) {
                	if ( youAreCorrect ) {
                		if ( answerForResult.length() > 0 ) {
                			b.putString( YOUR_ANSWER, answerForResult );
                		} else {
                			b.putString( YOUR_ANSWER, jSubmissions.getJSONObject ( RightActivity.this.player_id ).getString( "answer" ) );
                		}
                	} else {
               			b.putString( YOUR_ANSWER, jSubmissions.getJSONObject ( RightActivity.this.player_id ).getString( "answer" ) );
                	}
                } else {
                	b.putString( YOUR_ANSWER, "None Selected" );
                }
                b.putBoolean( DISPLAY_AVATAR, displayAvatar );
                b.putLong( AVATAR_ID, avatar_id );
                b.putString( AVATAR_USERNAME, avatar_username );
                msg.setData( b );
                mHandler.sendMessage( msg );
			} else {
				// The alert also hides the progress frame, so the screen does not stay on the
				// loading state.
				String errorMsg = jObject.getString ( "message" );
				msg = mHandler.obtainMessage();
                b = new Bundle();
                b.putBoolean( "display_progress", false );
                b.putBoolean( "display_alert", true );
                b.putString( "alert_title", getString( R.string.error_title ) );
                b.putString( "alert_message", errorMsg );
                b.putString( "alert_button", getString( R.string.okay ) );
                msg.setData( b );
                mHandler.sendMessage( msg );
			}
		} catch ( JSONException e ) {
			// A JSON error shows a generic loading-failed alert; it does not hide the progress
			// frame.
			Log.e ( TAG, "Error parsing json: " + e.toString() );
			msg = mHandler.obtainMessage();
            b = new Bundle();
            b.putBoolean( "display_alert", true );
            b.putString( "alert_title", getString( R.string.error_title ) );
            b.putString( "alert_message", getString( R.string.loading_failed ) );
            b.putString( "alert_button", getString( R.string.okay ) );
            msg.setData( b );
            mHandler.sendMessage( msg );
		}
	}
	
	// Add a player to the player lists, own player first
	public void addPlayer ( String pId, String pName, long pAvatar, String pPoints ) {
		// Inserts the local player at index 0 and appends everyone else in arrival order. For
		// example, with own id "7" and arrivals "12", "7", "30", playerIds becomes ["7", "12",
		// "30"].
		boolean myPlayer = player_id.equals ( pId );
		if ( myPlayer && pPoints.length() > 0 ) {
			youAreCorrect = true;
		}
		if ( myPlayer ) {
			playerIds.add ( 0, pId );
			playerNames.add ( 0, pName );
			playerAvatars.add ( 0, pAvatar );
			playerPoints.add ( 0, pPoints );
		} else {
			playerIds.add ( pId );
			playerNames.add ( pName );
			playerAvatars.add ( pAvatar );
			playerPoints.add ( pPoints );
		}
	}
	
	// Add players that are playing to the display
	public void addPlayerViews () {
		// The first three players go on the first line and the rest on the second. With four
		// players, index 3 goes to line two. Views are built in list order, keeping the view lists
		// aligned with playerIds.
		for ( int i = 0; i < playerIds.size(); i++ ) {
			if ( i < 3 ) {
				playersLine1.addView ( createPlayerFrame ( playerNames.get ( i ), playerPoints.get ( i ), playerAvatars.get ( i ) ) );
			} else {
				playersLine2.addView ( createPlayerFrame ( playerNames.get ( i ), playerPoints.get ( i ), playerAvatars.get ( i ) ) );
			}
		}
    }
	
	// Set initial data for the RightActivity screen if the network transaction was successful
	public void displayRight ( int question_number, final String media_url, String question_title, String question, int bluff_bucks, String opponents,
			long avatar_id, final String avatar_username, boolean display_avatar, String your_answer, String correct_answer, String score_json, boolean chat ) {
		// Fills the whole screen once the reply is parsed: answers and reply JSON for later steps,
		// the question image and text, bluff bucks, opponents, header avatar, player tiles and
		// button listeners. It then schedules startAnimation. addPlayer must already have run for
		// every player.
		this.your_answer = your_answer;
		this.correct_answer = correct_answer;
		this.score_json = score_json;
		
		// Set Image Data
		switch ( ( media_url.length() > 0 ? 1 : 0 ) ) {
		// No media URL: plain text bar, image area hidden and the right layout's padding removed.
		case 0:
			txtbar_image.setImageResource ( R.drawable.txtbar );
			image_layout.setVisibility ( View.GONE );
			((LinearLayout) findViewById( R.id.right_layout )).setPadding ( 0, 0, 0, 0 );
			break;
		// With a URL the image starts collapsed behind image_top. The top arrow expands it and the
		// bottom arrow collapses it again.
		case 1:
			txtbar_image.setImageResource ( R.drawable.txtbar_img );
			image_layout.setVisibility ( View.VISIBLE );
			image_top_arrow.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
				public void onClick ( View arg0 ) {
					super.onClick ( arg0 );
					image_top.setVisibility ( View.INVISIBLE );
					image_top_arrow.setVisibility ( View.GONE );
					image_frame.setVisibility ( View.VISIBLE );
				}
			});
			image_frame.setVisibility ( View.GONE );
			// The bitmap is downloaded only when the URL differs from
			// CommonUtilities.lastImageURL; the same URL reuses lastImageBitmap and hides the
			// loading indicator.
			if ( !media_url.equals ( CommonUtilities.lastImageURL ) ) {
				View parent = (View) ((View) image.getParent()).getParent();
		        new DownloadImageTask ( image, true, parent.getWidth(), parent.findViewById ( R.id.loading_image ) ).execute ( media_url );
			} else {
				Log.v ( TAG, "Use Cached Image: " + media_url );
		    	image.setImageBitmap ( CommonUtilities.lastImageBitmap );
		    	image_layout.findViewById ( R.id.loading_image ).setVisibility ( View.GONE );
			}
			image_bottom_arrow.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
				public void onClick ( View arg0 ) {
					super.onClick ( arg0 );
					image_top.setVisibility ( View.VISIBLE );
					image_top_arrow.setVisibility ( View.VISIBLE );
					image_frame.setVisibility ( View.GONE );
				}
			});
			break;
		}
		
		// question_number is shown one higher, so 0 displays as "1".
		txt_number.setText ( ( question_number + 1 ) + "" );
		txt_title.setText ( question_title );
		// An empty body hides the question text, centres the title and lets its container fill the
		// height.
		if ( question.length() > 0 ) {
			txt_question.setText ( question );
		} else {
			txt_title.setGravity( Gravity.CENTER );
			txt_question.setVisibility( View.GONE );
			((LinearLayout) txt_title.getParent()).getLayoutParams().height = LayoutParams.FILL_PARENT;
		}
		txt_bluffbucks.setText ( CommonUtilities.localeFormat( getResources(), bluff_bucks ) );
		txt_opponents.setText ( opponents );
		
		// Display Avatar
		if ( display_avatar ) {
			// The header avatar follows the same rule as the tiles: ids up to 5 use a bundled
			// button image, larger ids a ProfilePictureView. Both open StatsActivity for the
			// opponent's username.
			if ( avatar_id <= 5 ) {
				ImageButton avatar = ( ( ImageButton ) findViewById ( R.id.avatar_top ) );
				avatar.setImageResource ( CommonUtilities.getPlayerAvatarButton( avatar_id ) );
				avatar.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
					public void onClick ( View arg0 ) {
						super.onClick ( arg0 );
						Intent statsScreen = new Intent( RightActivity.this, StatsActivity.class );
						statsScreen.putExtra( "username", avatar_username );
						startActivity ( statsScreen );
					}
				});
			} else {
				LinearLayout avatarLayout = ( ( LinearLayout ) findViewById ( R.id.avatar_holder ) );
				avatarLayout.removeAllViews();
				ProfilePictureView profilePic = new ProfilePictureView ( this );
				profilePic.setLayoutParams ( new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
				profilePic.setProfileId ( avatar_id + "" );
				avatarLayout.addView ( profilePic );
				profilePic.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
					public void onClick ( View arg0 ) {
						super.onClick ( arg0 );
						Intent statsScreen = new Intent( RightActivity.this, StatsActivity.class );
						statsScreen.putExtra( "username", avatar_username );
						startActivity ( statsScreen );
					}
				});
			}
		}  else{
			// Without a header avatar, the opponents text takes a weighted height of 40 and the
			// avatar holder is emptied.
			txt_opponents.setLayoutParams ( new LinearLayout.LayoutParams ( LayoutParams.FILL_PARENT, 0, 40 ) );
			LinearLayout avatarLayout = ( ( LinearLayout ) findViewById ( R.id.avatar_holder ) );
			avatarLayout.removeAllViews();
		}
		
		// Must run after every addPlayer call, because it builds tiles only from what the lists
		// hold now.
		addPlayerViews();
		
		btn_next.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
			public void onClick ( View arg0 ) {
				super.onClick ( arg0 );
				nextScreen();
			}
		});
		
		// Home
		homeButton.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
			public void onClick ( View arg0 ) {
				super.onClick ( arg0 );
				goHome();
			}
		});
		
		// Chat
		if ( !how_to_play ) {
			// New messages start the chat button flashing after 1 s. Opening chat stops it and
			// restores the normal image.
			if ( chat ) {
				chatButton.postDelayed ( new Runnable() { public void run() {
					changeChatColor();
				}}, 1000 );
			}
			chatButton.setOnClickListener ( new SoundOnClickListener ( getApplicationContext(), saved_sfx, 0 ) {
				public void onClick ( View arg0 ) {
					super.onClick ( arg0 );
					mChatFlash = false;
					chatButton.setImageResource ( R.drawable.button_chat );
					Intent chatScreen = new Intent( RightActivity.this, ChatActivity.class );
			        chatScreen.putExtra ( "game_id", game_id );
			        startActivity ( chatScreen );
				}
			});
		}
		
		// The 500 ms delay gives the new views a moment before the reveal may begin.
		btn_next.postDelayed ( new Runnable() { public void run() {
			startAnimation();
		}}, 500 );
		
		// With more than two tiles, each is set to a third of right_layout's width, for example
		// 900 px gives 300. At width 0, before layout, nothing changes; onWindowFocusChanged
		// repeats the step.
		if ( playerFrames.size() > 2 ) {
			int frameWidth = (int) ( ( (LinearLayout) findViewById ( R.id.right_layout ) ).getWidth() / 3 );
			if ( frameWidth > 0 ) {
				for ( int i = 0; i < playerFrames.size(); i++ ) {
					playerAreas.get ( i ).getLayoutParams().width = frameWidth;
				}
			}
		}
	}
	
	// Flash Chat Button
	private void changeChatColor () {
		// Alternates the flash image for 500 ms and the normal image for 1000 ms. It stops
		// rescheduling once mChatFlash is false.
		if ( mChatFlash ) {
			if ( mChatInvert ) {
				chatButton.setImageResource ( R.drawable.button_chat_flash );
				chatButton.postDelayed ( new Runnable() { public void run() {
					changeChatColor();
				}}, 500 );
			} else {
				chatButton.setImageResource ( R.drawable.button_chat );
				chatButton.postDelayed ( new Runnable() { public void run() {
					changeChatColor();
				}}, 1000 );
			}
			mChatInvert = !mChatInvert;
		}
	}
	
	// Show the Bluffering Image
	public void showBluffering ( boolean show ) {
		// Hidden uses INVISIBLE, so the progress frame keeps its space in the layout.
		if ( show ) {
			progressFrame.setVisibility ( View.VISIBLE );
		} else {
			progressFrame.setVisibility ( View.INVISIBLE );
		}
	}
	
	// Go back to the Home screen
	public void goHome () {
		// Read here, as savedGame is not set yet when the layout fails to load.
		SharedPreferences.Editor editor = getSharedPreferences ( "Bluff Wars", MODE_PRIVATE ).edit();
		// The "Go Home" flag makes this screen finish here, and onResume makes it finish if it is
		// set when the screen comes back.
		editor.putBoolean ( "Go Home", true );
		editor.commit();
        finish();
	}
	
    @Override
    public void onResume () {
        super.onResume();
        // Go Rankings
    	if ( savedGame.getBoolean ( "Go Rankings", false ) ) {
    		// The "Go Rankings" flag is consumed, reset to false, before RankingsActivity opens
    		// with the stored reply, so it fires only once.
    		savedGame = getSharedPreferences ( "Bluff Wars", Context.MODE_PRIVATE );
    		SharedPreferences.Editor editor = savedGame.edit();
    		editor.putBoolean ( "Go Rankings", false );
    		editor.commit();
    		Intent rankingsScreen = new Intent(this, RankingsActivity.class);
    		rankingsScreen.putExtra( "SCORE_JSON", score_json );
			startActivity ( rankingsScreen );
			finish();
    	}
        // Go Home
    	SharedPreferences savedGame = getSharedPreferences( "Bluff Wars", Context.MODE_PRIVATE );
    	// Finishes this screen whenever the home flag is set, including after returning from later
    	// screens that set it.
    	if ( savedGame.getBoolean( "Go Home", false ) ) {
    		finish();
    	}
    }
    
    // Handler for key events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the home flag and finishes. The default handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	goHome();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Layout widths are known once the window has focus, so the tile widths are applied here
        // as well as in displayRight.
        if (hasFocus) {
			// Fix background being repeated
        	CommonUtilities.fixBackgroundRepeat( findViewById ( R.id.screen ) );
        	if ( playerFrames.size() > 2 ) {
    			int frameWidth = (int) ( ( (LinearLayout) findViewById ( R.id.right_layout ) ).getWidth() / 3 );
    			if ( frameWidth > 0 ) {
    				for ( int i = 0; i < playerFrames.size(); i++ ) {
    					playerAreas.get ( i ).getLayoutParams().width = frameWidth;
    				}
    			}
    		}
        	// Enables the tutorial bridge only now, so taps before focus are ignored.
        	if ( how_to_play ) {
        		bridge_slide.setEnabled ( true );
        	}
        }
    }
    
    // Flurry
    @Override
 	public void onStart() {
     	super.onStart();
     	// Starts the analytics session for this screen; onStop ends it.
     	FlurryAgent.onStartSession ( this, getString ( R.string.flurry_key ) );
    }
 		 
    @Override
    public void onStop() {		   
    	super.onStop();
     	FlurryAgent.onEndSession ( this );
    }
    
    // Destroy the RightActivity screen
    @Override
    protected void onDestroy () {
    	super.onDestroy();
    	// Set first, so animation callbacks and delayed runnables still queued stop at their mEnd
    	// checks.
    	mEnd = true;
    	
    	// Drawables are released, and fields below are dropped or cleared, before the references
    	// are let go.
    	CommonUtilities.unbindDrawables ( findViewById ( R.id.screen ) );
     	mChatFlash = false;
 		progressFrame = null;
      	homeButton = null;
      	chatButton = null;
      	txt_bluffbucks = null;
      	txt_number = null;
      	txt_opponents = null;
      	txt_title = null;
      	txt_question = null;
      	txt_you_guessed = null;
      	txt_answer = null;
      	box_bg = null;
      	box_icon = null;
      	btn_next = null;
		playersLine1 = null;
		playersLine2 = null;
		playerIds = null;
		playerNames = null;
		playerAvatars = null;
		playerPoints = null;
		playerAreas = null;
		playerFrames = null;
		playerPointsTexts = null;
		playerChecks = null;
		txtbar_image = null;
		image_top = null;
		image_top_arrow = null;
		image_bottom_arrow = null;
		image = null;
	    image_layout = null;
	    image_frame = null;
		// Each listener is cleared before the field is dropped, so an animation still running
		// cannot call back into this activity.
		if ( slideInLeft != null ) {
			slideInLeft.setAnimationListener ( null );
		}
		slideInLeft = null;
		if ( slideInRight != null ) {
			slideInRight.setAnimationListener ( null );
		}
		slideInRight = null;
		if ( scaleUp != null ) {
			scaleUp.setAnimationListener ( null );
		}
		scaleUp = null;
		if ( slideOutLeft != null ) {
			slideOutLeft.setAnimationListener ( null );
		}
		slideOutLeft = null;
		if ( slideOutRight != null ) {
			slideOutRight.setAnimationListener ( null );
		}
		slideOutRight = null;
		if ( slideInLeft2 != null ) {
			slideInLeft2.setAnimationListener ( null );
		}
		slideInLeft2 = null;
		if ( slideInRight2 != null ) {
			slideInRight2.setAnimationListener ( null );
		}
		slideInRight2 = null;
		bridge_slide = null;
		
    	inflater = null;
    	savedGame = null;
    	// Requests still running post their replies to the handler, which drops them from here on
    	if ( mHandler != null ) mHandler.mActivity.clear();
    	
    	// Only requests a collection; the runtime may ignore it.
    	System.gc();
    	
    	Log.v ( TAG, "Destroyed" );
    }
    
    /**
     * Static, with only a weak reference to the activity, so queued messages and the worker
     * thread's handler do not keep a destroyed activity alive.
     */
    static final class UIStateHandler extends Handler {
        /**
         * Cleared in onDestroy, after which handleMessage returns at once.
         */
        private final WeakReference<RightActivity> mActivity;

        public UIStateHandler ( RightActivity activity ) {
            mActivity = new WeakReference<RightActivity> ( activity );
        }

        @Override
        public void handleMessage ( Message msg ) {
        	// A null reference means the activity is gone or was cleared in onDestroy, and the
        	// message is dropped.
        	RightActivity act = mActivity.get();
        	if ( act == null ) return;
        	// One message may carry several flags. They are checked in a fixed order: toast,
        	// alert, progress, screen data, then player add.
        	if ( msg.getData().getBoolean ( "display_toast" ) ) {
        		Toast.makeText ( act, msg.getData().getString ( "toast_message" ), Toast.LENGTH_SHORT ).show();
        	}
        	if ( msg.getData().getBoolean ( "display_alert" ) ) {
        		AlertDialog.Builder builder = new AlertDialog.Builder( act );
        		// alert_icon is never put by this code, so getInt reads 0 and the dialog has no
        		// icon. The button only dismisses the dialog.
        		builder.setTitle ( msg.getData().getString ( "alert_title" ) )
               	       .setMessage ( msg.getData().getString ( "alert_message" ) )
               	       .setCancelable ( false )
               	       .setIcon ( msg.getData().getInt ( "alert_icon" ) )
               	       .setPositiveButton ( msg.getData().getString ( "alert_button" ), new DialogInterface.OnClickListener() {
               	           public void onClick(DialogInterface di, int i) {}
               	       });
        		builder.create().show();
        	}
        	// Checked with containsKey because false is a meaningful value here: it hides the
        	// progress frame.
        	if ( msg.getData().containsKey ( "display_progress" ) ) {
        		act.showBluffering ( msg.getData().getBoolean ( "display_progress" ) );
        	}
        	// Calls displayRight with everything from parseShowScore's final message. Missing
        	// values read as 0, false or null from the Bundle.
        	if ( msg.getData().getBoolean ( DISPLAY_RIGHT_SCREEN ) ) {
        		act.displayRight ( msg.getData().getInt ( QUESTION_NUMBER ), msg.getData().getString ( QUESTION_MEDIA ), msg.getData().getString ( QUESTION_TITLE ),
        				msg.getData().getString ( QUESTION ), msg.getData().getInt ( BLUFF_BUCKS ), msg.getData().getString ( OPPONENTS ),
        				msg.getData().getLong ( AVATAR_ID ), msg.getData().getString ( AVATAR_USERNAME ), msg.getData().getBoolean ( DISPLAY_AVATAR ),
        				msg.getData().getString ( YOUR_ANSWER ), msg.getData().getString ( CORRECT_ANSWER ), msg.getData().getString ( SCORE_JSON ),
        				msg.getData().getBoolean ( CHAT ) );
        	}
        	// One call per player message, in arrival order, which fixes the order of the tiles.
        	if ( msg.getData().getBoolean ( PLAYER_ADD ) ) {
        		act.addPlayer( msg.getData().getString ( PLAYER_ID ), msg.getData().getString ( PLAYER_NAME ), 
        				msg.getData().getLong ( PLAYER_AVATAR ), msg.getData().getString( PLAYER_POINTS ) );
        	}
        }
    }
	
}
