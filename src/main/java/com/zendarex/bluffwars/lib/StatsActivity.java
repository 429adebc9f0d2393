/*
 * Shows one player's statistics screen. onCreate binds the views and takes the username from the
 * launching intent, or from saved preferences if the intent has none. If the network is up, it
 * starts getPlayerStats on a background thread. That thread posts a form to the search endpoint,
 * reads the reply as text and passes it to parseStatsResult, which packs the outcome into a Bundle
 * message for UIStateHandler. The handler runs on the main thread and, depending on the keys
 * present, shows a toast, shows an alert whose button calls goHome, hides the progress frame or
 * calls displayStats to fill the views; onDestroy nulls the view fields and clears the handler's
 * activity reference.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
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

public class StatsActivity extends Activity {
	
	/**
	 * Tag for every Log call in this class.
	 */
	private final String TAG = "StatsActivity";
	
	private Typeface font;
	private UIStateHandler mHandler;
	private LinearLayout progressFrame;
	private LinearLayout statsMid;
	private LinearLayout statsBot;
	private LinearLayout avatarLayout;
	private ImageView avatar;
	private TextView txtUsername;
	private TextView txtDisplayName;
	private TextView txtLevel;
	private TextView txtLevelName;
	private TextView txtLevelDescription;
	
	/**
	 * Appended to CommonUtilities.SERVER_ADDRESS to form the POST URL used by getPlayerStats.
	 */
	private final String app_search = "/player/search/bluffwars";

	/**
	 * Bundle keys written by parseStatsResult and read by UIStateHandler.handleMessage; if a key
	 * differs between the two sides, getString returns null and getLong returns 0 for it.
	 */
	private static final String DISPLAY_STATS = "display_stats";
	private static final String STATS_AVATAR = "stats_avatar";
	private static final String STATS_USERNAME = "stats_username";
	private static final String STATS_DISPLAY_NAME = "stats_display_name";
	private static final String STATS_LEVEL = "stats_level";
    private static final String STATS_LEVEL_NAME = "stats_level_name";
    private static final String STATS_LEVEL_DESCRIPTION = "stats_level_description";
    private static final String STATS_ALL_TIME = "stats_all_time";
    private static final String STATS_TOTAL_QUESTIONS = "stats_total_questions";
    private static final String STATS_GOT_RIGHT = "stats_got_right";
    private static final String STATS_BLUFF_OUTS = "stats_bluff_outs";
    private static final String STATS_BLUFFED_OUT = "stats_bluffed_out";
    private static final String STATS_BLUFFING_RATE = "stats_bluffing_rate";
    private static final String STATS_TOTAL_WINS = "stats_total_wins";
   
	/**
	 * Must run on the main thread because it touches views, so in this class it is reached only
	 * through UIStateHandler. Each call appends six new rows to statsMid and may add another
	 * profile picture, so a second call would duplicate them.
	 */
	public void displayStats (long avatar_id, String username, String display_name, 
			String level, String level_name, String level_description, String all_time_points, 
			String total_questions, String got_right, String bluff_outs, String bluffed_out, 
			String bluffing_rate, String total_wins) {
		
		// Ids up to 5 pick a bundled image through CommonUtilities.getPlayerAvatar; any larger id
		// is passed as a profile id to a ProfilePictureView, which is added to avatarLayout while
		// the ImageView is hidden.
		if (avatar_id <= 5) {
			avatar.setImageResource(CommonUtilities.getPlayerAvatar(avatar_id));
		} else {
			ProfilePictureView profilePic = new ProfilePictureView(this);
			profilePic.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
					LayoutParams.FILL_PARENT));
			profilePic.setProfileId(""+avatar_id);
			
			avatar.setVisibility(View.GONE);
			avatarLayout.addView(profilePic);
		}

        txtUsername.setText(username);
        // An empty display name hides the view instead of showing "()".
        if (display_name.length() > 0) {
        	txtDisplayName.setText("("+display_name+")");
        } else {
        	txtDisplayName.setVisibility(View.GONE);
        }
        
        txtLevel.setText(level);
        txtLevelName.setText(level_name);
        txtLevelDescription.setText(level_description);

        // Rows appear in this fixed order; labels come from string resources and values are shown
        // exactly as received, e.g. total_wins as "7/20".
        statsMid.addView(createRow(getString(R.string.all_time_points), all_time_points));
        statsMid.addView(createRow(getString(R.string.total_questions_played), total_questions));
        statsMid.addView(createRow(getString(R.string.got_it_right), got_right));
        statsMid.addView(createRow(getString(R.string.bluffed_out_others), bluff_outs));
        statsMid.addView(createRow(getString(R.string.bluffed_out_by_others), bluffed_out));
        statsMid.addView(createRow(getString(R.string.total_wins), total_wins));
        
        ((TextView) findViewById(R.id.bluffing_rate_title)).setTypeface(font);
        
        TextView bluffingRate = (TextView) findViewById(R.id.bluffing_rate);
        bluffingRate.setTypeface(font);
        // The rate arrives as a fraction and is scaled then truncated by the int cast: "0.375"
        // gives 37.5, then 37, shown as "37%". A non-numeric string throws NumberFormatException
        // here on the main thread.
        bluffingRate.setText((int)(Double.parseDouble(bluffing_rate)*100)+"%");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_screen);
		
	    mHandler = new UIStateHandler(this);
	    
	    Intent intent = getIntent();
	    String username = intent.getStringExtra("username");
	    
	    // The same preferences file that goHome writes its flag to.
	    SharedPreferences savedGame = getSharedPreferences("Bluff Wars", Context.MODE_PRIVATE);
	    // With no username, or an empty one, in the intent, the saved player's own username is
	    // used; if that is also missing, an empty query is sent.
	    if (username == null || username.length() <= 0) {
	    	username = savedGame.getString("Player Username", "");
	    }
	    
		// Defaults to true, so button sounds play when no setting has been saved.
		final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
	    	
		font = CommonUtilities.getCustomFont(getAssets());
	    
	    TextView txtTitle = (TextView) findViewById(R.id.title);
	    txtTitle.setTypeface(font);
	    
	    TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
	    txt_bluffering.setTypeface(font);
	    
	    progressFrame = (LinearLayout) findViewById(R.id.progress);
	    
	    ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
        // The listener's own onClick runs first so its sound handling happens before the activity
        // closes.
        btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
             @Override
             public void onClick(View v) {
            	 super.onClick(v);
	        	 StatsActivity.this.finish();
             }
        });
	    
	    TextView txtLevelTitle = (TextView) findViewById(R.id.level);
        txtLevelTitle.setTypeface(font);
               
        txtUsername = (TextView) findViewById(R.id.username);
        txtUsername.setTypeface(font);
        
        txtDisplayName = (TextView) findViewById(R.id.display_name);
        txtDisplayName.setTypeface(font);
        
        txtLevel = (TextView) findViewById(R.id.level_id);
        txtLevel.setTypeface(font);
        
        txtLevelName = (TextView) findViewById(R.id.level_name);
        txtLevelName.setTypeface(font, Typeface.BOLD);
        
        txtLevelDescription = (TextView) findViewById(R.id.level_description);
        txtLevelDescription.setTypeface(font);
        
        TextView txtUnseenQuestions = (TextView) findViewById(R.id.unseen_questions);
        txtUnseenQuestions.setTypeface(font);
        
        avatar = (ImageView) findViewById(R.id.avatar);
        avatarLayout = (LinearLayout) findViewById(R.id.avatar_layout);
        
        statsMid = (LinearLayout) findViewById(R.id.stats_mid);
        statsBot = (LinearLayout) findViewById(R.id.stats_bot);
       
        // Without a network, only a toast is queued; no request starts and the progress frame
        // keeps whatever visibility the layout gives it.
        if (!CommonUtilities.isNetworkAvailable(this)) {
        	Message msg = mHandler.obtainMessage();
	        Bundle b = new Bundle();
	        b.putBoolean("display_toast", true);
	        b.putString("toast_message", getString(R.string.no_internet));
	        msg.setData(b);
	        mHandler.sendMessage(msg);
        }
        else {
        	// Sends query_type "username" with the username as the query value.
        	getPlayerStats(username, "username");
        }	
    }
	
	/**
	 * Builds one row in a LinearLayout with the default horizontal orientation: a wrap-width
	 * label, then a fill-width value with right gravity. Both use white text and the custom font;
	 * the caller adds the row to statsMid.
	 */
	private LinearLayout createRow(String name, String data) {
		LinearLayout rowLayout = new LinearLayout(this);
		rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView txtName = new TextView(this);
		txtName.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		
		txtName.setTextColor(getResources().getColor(R.color.white));
		txtName.setTypeface(font);
		txtName.setText(name);
		
		rowLayout.addView(txtName);
		
		TextView txtData = new TextView(this);
		txtData.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		txtData.setGravity(Gravity.RIGHT);
		
		txtData.setTextColor(getResources().getColor(R.color.white));
		txtData.setTypeface(font);
		txtData.setText(data);
		
		rowLayout.addView(txtData);
		
		return rowLayout;
	}

	/**
	 * The request runs on a new thread so the main thread never blocks on network I/O. Any
	 * exception while building the form, connecting or reading ends in the catch, which queues a
	 * connection_failed toast and hides the progress frame. The thread touches no views; results
	 * reach the UI only through mHandler messages.
	 */
	private void getPlayerStats(final String username, final String query_type) {		
		
	    Thread sendSearch = new Thread() { 
			@Override
			public void run() { 
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS+app_search);
			    
				try {
					// Base form fields come from CommonUtilities.retrievePostData; the query pair
					// is appended to that list.
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(StatsActivity.this);
				    nameValuePairs.add(new BasicNameValuePair("query_type", query_type));
				    nameValuePairs.add(new BasicNameValuePair("query", username));
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    
				    HttpResponse response = httpclient.execute(httppost);
				    
				    InputStream in = response.getEntity().getContent();
				    
					StringBuilder stringbuilder = new StringBuilder(); 
					BufferedReader bfrd = new BufferedReader( new InputStreamReader( in ), 1024 ); 
					String line; 
					// readLine drops line breaks, so the reply is joined into one string; JSON
					// tolerates this because line breaks between tokens are only whitespace.
					while((line = bfrd.readLine()) != null) { 
						stringbuilder.append(line); 
					}
					
					Log.v(TAG, stringbuilder.toString());
					
					// Runs on this background thread as well; parseStatsResult only builds and
					// sends messages.
					parseStatsResult(stringbuilder.toString());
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
		sendSearch.start();
	}
	
	/**
	 * Turns the reply into exactly one message. If success is false, an alert shows the server's
	 * "message". If "data" is null or absent (isNull covers both), a no-player alert is shown.
	 * Otherwise, stats are read from the first element of "data". Both alerts' buttons call
	 * goHome. A missing field, a wrong type or an empty data array raises JSONException, which the
	 * catch turns into a loading_failed toast.
	 */
	private void parseStatsResult(final String json) {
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
				if (jObject.isNull("data")) {
					Message msg = mHandler.obtainMessage();
			        Bundle b = new Bundle();
			        b.putBoolean("display_progress", false);
			        b.putBoolean("display_alert", true);
			        b.putString("alert_title", getString(R.string.error_title));
			        b.putString("alert_message", getString(R.string.no_player_found));
			        b.putString("alert_button", getString(R.string.okay));
			        msg.setData(b);
			        mHandler.sendMessage(msg);
				} else {
					JSONArray data = jObject.getJSONArray("data");
		        	// When the search returns several players, only the first is shown.
		        	JSONObject jData = data.getJSONObject(0);
		        	
		            Message msg = mHandler.obtainMessage();
			        Bundle b = new Bundle();
			        b.putBoolean("display_progress", false);
			        b.putBoolean(DISPLAY_STATS, true);
			        b.putLong(STATS_AVATAR, 
			        			jData.getLong("avatar_id"));
			        b.putString(STATS_USERNAME,
			        			jData.getString("username"));
			        b.putString(STATS_DISPLAY_NAME, 
			        			jData.getString("facebook_display_name"));
			        b.putString(STATS_LEVEL,
			        			" "+jData.getString("level_id")+" ");
			        b.putString(STATS_LEVEL_NAME, 
			        			jData.getString("level_name"));
			        b.putString(STATS_LEVEL_DESCRIPTION, 
			        			jData.getString("level_description"));
			        b.putString(STATS_ALL_TIME, 
			        			jData.getString("total_points"));
			        b.putString(STATS_TOTAL_QUESTIONS, 
			        			jData.getString("num_questions_played"));
			        b.putString(STATS_GOT_RIGHT,
			        			jData.getString("num_correct_answers"));
			        b.putString(STATS_BLUFF_OUTS, 
			        			jData.getString("num_bluff_outs"));
			        b.putString(STATS_BLUFFED_OUT, 
			        			jData.getString("num_bluffed_out"));
			        b.putString(STATS_BLUFFING_RATE, 
			        			jData.getString("bluffing_rate"));
			        b.putString(STATS_TOTAL_WINS, 
			        			jData.getString("num_games_won")+"/"+jData.getString("num_games_played"));
			        msg.setData(b);
			        mHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
            // JSON error
		    Log.e(TAG, "Error parsing json: " + e.toString());
		    Message msg = mHandler.obtainMessage();
		    Bundle b = new Bundle();
		    b.putBoolean("display_toast", true);
		    b.putString("toast_message", getString(R.string.loading_failed));
		    b.putBoolean("display_progress", false);
		    msg.setData(b);
		    mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the frame's space, so the surrounding layout does not shift
	 * when it hides.
	 */
	public void showBluffering(boolean show) {
		if (show) {
			progressFrame.setVisibility(View.VISIBLE);
		} else {
			progressFrame.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Stores the "Go Home" flag before finishing; commit writes synchronously, so the flag is
	 * saved before finish is called.
	 */
	public void goHome() {
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedGame.edit();
		editor.putBoolean("Go Home", true);
		editor.commit();
		
		finish();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus){    
	   // Runs each time the window regains focus and reapplies the background fix to both
	   // background views.
	   if (hasFocus) {
		   CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
		   CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));          
	   }
	}
	
	@Override  
    public void onStart()  
    {  
           super.onStart();  
           // Starts the analytics session here and ends it in onStop, so the two stay paired with
           // the activity's visible lifetime.
           FlurryAgent.onStartSession(this, getString(R.string.flurry_key));  
    }  
 
    @Override  
    public void onStop()  
    {  
           super.onStop();  
           FlurryAgent.onEndSession(this);  
    }  
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drawables are unbound from the root view first; the view fields are then nulled so that
		// this activity no longer references the views.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		 
		progressFrame = null;
		avatarLayout = null;
		statsMid = null;
		statsBot = null;
		avatar = null;
		txtUsername = null;
		txtDisplayName = null;
		txtLevel = null;
		txtLevelName = null;
		txtLevelDescription = null;
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		
		System.gc();
		Log.v(TAG, "Destroyed");
	}
	
	 /**
	  * Handle UI states
	  */
	 static final class UIStateHandler extends Handler {
	     /**
	      * A weak reference, so messages still queued do not keep a destroyed activity reachable;
	      * onDestroy clears it outright.
	      */
	     private final WeakReference<StatsActivity> mActivity;
	 
	     public UIStateHandler(StatsActivity activity) {
	         mActivity = new WeakReference<StatsActivity>(activity);
	     }
	 
	     
	     @Override
	     public void handleMessage(Message msg) {
	         // The reference is read once and kept in act, so every branch below, and the dialog's
	         // click listener, use the same instance.
	         final StatsActivity act = mActivity.get();
	         // Drops the message once the reference has been cleared or the activity collected.
	         if (act == null) return;
	         
	         // Each key is checked separately, so one message can trigger several actions, always
	         // in this order: toast, alert, progress, stats.
	         if (msg.getData().getBoolean("display_toast")) {
	        	 Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
	         }
	         
	         if (msg.getData().getBoolean("display_alert")) {
	        	 AlertDialog.Builder builder = new AlertDialog.Builder(act);
	        	 // None of this class's senders put alert_icon, so getInt returns 0, and
	        	 // setIcon(0) shows no icon. The dialog is not cancelable, so its button, which
	        	 // calls goHome, is the only way to close it.
	        	 builder.setTitle(msg.getData().getString("alert_title"))
	        	        .setMessage(msg.getData().getString("alert_message"))
	        	        .setCancelable(false)
	        	        .setIcon(msg.getData().getInt("alert_icon"))
	        	        .setPositiveButton(msg.getData().getString("alert_button"), new DialogInterface.OnClickListener() {
	        	               @Override
	        	               public void onClick(DialogInterface dialog, int id) {	       
	        	            	   act.goHome();
	        	               }
	        	        });
	
	        	 AlertDialog alert = builder.create();
	        	 alert.show();
	         }
	         
	         // Uses containsKey rather than getBoolean because false is a meaningful value;
	         // messages without the key, such as the no-network toast, leave the progress frame
	         // unchanged.
	         if (msg.getData().containsKey("display_progress")) {
	        	 act.showBluffering(msg.getData().getBoolean("display_progress"));
	         }

	         // Only the success branch of parseStatsResult sets this key, so displayStats runs at
	         // most once per request.
	         if (msg.getData().getBoolean(DISPLAY_STATS)) {
	        	 act.displayStats(msg.getData().getLong(STATS_AVATAR), 
	        			 msg.getData().getString(STATS_USERNAME),
	        			 msg.getData().getString(STATS_DISPLAY_NAME),
	        			 msg.getData().getString(STATS_LEVEL),
	        			 msg.getData().getString(STATS_LEVEL_NAME),
	        			 msg.getData().getString(STATS_LEVEL_DESCRIPTION),
	        			 msg.getData().getString(STATS_ALL_TIME),
	        			 msg.getData().getString(STATS_TOTAL_QUESTIONS),
	        			 msg.getData().getString(STATS_GOT_RIGHT),
	        			 msg.getData().getString(STATS_BLUFF_OUTS),
	        			 msg.getData().getString(STATS_BLUFFED_OUT),
	        			 msg.getData().getString(STATS_BLUFFING_RATE),
	        			 msg.getData().getString(STATS_TOTAL_WINS));
	         }
	     }
	 }
}
