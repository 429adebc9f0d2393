/*
 * Shows the chat for one game and lets the player send messages to it. onCreate reads the game id
 * from the launching intent and the player id from shared preferences, then getChat fetches the
 * game's messages on a background thread and parseChat turns each one into a Bundle sent to
 * UIStateHandler, which adds the bubbles on the main thread. Sending goes through postMessage and
 * parseMessage the same way, while the player's own text is shown at once by addMessage. The
 * worker threads never touch views; toasts, alerts, bubbles and the progress overlay are all
 * driven by flags in handler messages. While the screen is resumed, a local broadcast naming this
 * game reloads the whole chat.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

public class ChatActivity extends Activity {
		
	// UI references.
	private LinearLayout progressFrame;
	private ImageButton btn_submit;
	private TextView input;
	private ScrollView scroll;
	private LinearLayout content;
	private LayoutInflater inflater;
	private SharedPreferences savedGame;
	/**
	 * Holds the activity only weakly; it is registered in onResume and unregistered in onPause.
	 */
	private MyBroadcastReceiver mBroadcastReceiver;
	/**
	 * Created in onCreate on the main thread, so its messages are handled on the main looper and
	 * may change views.
	 */
	private UIStateHandler mHandler;
	
	private final String TAG = "ChatActivity";
	/**
	 * Screen density used to turn dp margins into pixels; 1 until onCreate reads the real value.
	 */
	private float density = 1;
	
	/**
	 * Joined with the game id to build the fetch URL, e.g. game 42 gives SERVER_ADDRESS +
	 * "/engine/game/42/chat/msgs".
	 */
	final private String app_chat_1="/engine/game/";
    final private String app_chat_2="/chat/msgs";
    
    /**
     * Joined the same way as the fetch path, but ending in "/chat/send" for posting a message.
     */
    final private String app_msg_1="/engine/game/";
    final private String app_msg_2="/chat/send";
    
    /**
     * Bundle keys read by UIStateHandler; parseChat writes the same keys as string literals, so
     * the two spellings must stay equal.
     */
    private static final String DISPLAY_MESSAGE = "display_message";
	private static final String MESSAGE_BODY = "message_body";
	private static final String MESSAGE_PLAYER_ID	= "message_player_id";
	private static final String MESSAGE_PLAYER_NAME	= "message_player_name";
	private static final String MESSAGE_PLAYER_AVATAR	= "message_player_avatar";
    
    /**
     * Kept as a string from preferences but compared as an int in addChatBubble to tell the
     * player's own messages apart.
     */
    private String player_id = "";
    /**
     * Stays -1 when the launching intent carries no "game_id" extra.
     */
    private int game_id = -1;
    private Typeface font;
    
    /**
     * Called from the handler with the "display_progress" flag; INVISIBLE hides the overlay but
     * keeps its layout space.
     */
    public void showBluffering(boolean show){
    	if(show){
        	progressFrame.setVisibility(View.VISIBLE);
        } else {
        	progressFrame.setVisibility(View.INVISIBLE);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		mBroadcastReceiver = new MyBroadcastReceiver(this);
		setContentView(R.layout.chat_screen);
		
		// Must exist before the network check and getChat below, since both send messages to it.
		mHandler = new UIStateHandler(this);
		game_id = getIntent().getIntExtra("game_id", -1);
		
		savedGame = 
        		getSharedPreferences("Bluff Wars", MODE_PRIVATE);
        // Accounts
        player_id = savedGame.getString("Player ID", "");
        boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
        
        // Setup UI Common Objects
		density = getResources().getDisplayMetrics().density;
		font = CommonUtilities.getCustomFont(getAssets());
		TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
		txt_bluffering.setTypeface(font);
		
		// Progress overlay shown while waiting on the server
		progressFrame = (LinearLayout) findViewById(R.id.progress);
	
		// Set up the back button
		ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
        // Passes the button sound setting to the listener, which plays the sound in super.onClick
        // before the screen closes.
        btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON)
        {
            @Override
            public void onClick(View arg0) {
            	super.onClick(arg0);
            	finish();
            }
        });
        
		// Setup the List Items
		input = (TextView) findViewById(R.id.input);
		input.setTypeface(font);
		
		scroll = (ScrollView) findViewById(R.id.scroll);
		content = (LinearLayout) findViewById(R.id.content);
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Views, inflater and font are all set by now, because the fetch thread's replies go
		// straight to addChatBubble through the handler.
		if(!CommonUtilities.isNetworkAvailable(this))
		{
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.no_internet));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
		else
			getChat(game_id);
		
		btn_submit = (ImageButton) findViewById(R.id.submit);
		// Each tap checks the network again, since it may have dropped after the screen opened.
		btn_submit.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON)
        {
			public void onClick(View v) {
				super.onClick(v);
				if(!CommonUtilities.isNetworkAvailable(ChatActivity.this))
				{
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.no_internet));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
				else
				{
					String message = input.getText().toString();
					
					// Only a non-empty message is sent; an empty field gets a toast and no
					// request.
					if(message.length() > 0)
					{
						// Shows the overlay first; parseMessage or the failure branch in
						// postMessage hides it when the reply is handled.
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_progress", true);
						msg.setData(b);
						mHandler.sendMessage(msg);
						
						postMessage(game_id, message);
						// The own message is drawn at once instead of waiting for a reload, which
						// is why the send request asks for no messages back.
						addMessage(message);
						input.setText("");
					} else {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("display_toast", true);
						b.putString("toast_message", getString(R.string.blank_fields));
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
	}
	
	/**
	 * Clears every bubble before fetching, because getChat asks from index 0 and would otherwise
	 * add the whole history a second time.
	 */
	private void retrieveChat()
	{
		content.removeAllViews();
		getChat(game_id);
	}
	
	/**
	 * Draws the player's own message as a yellow bubble without name or avatar, and is also used
	 * by addChatBubble for messages from this player.
	 */
	private void addMessage(String message)
	{
		TextView bubbleTxt = new TextView(this);
		
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	// Bottom margin of 10 dp in pixels, e.g. 15 px at density 1.5, to space out bubbles.
    	lp.setMargins(0, 0, 0, (int)(density*10));
    	bubbleTxt.setLayoutParams(lp);
		
		bubbleTxt.setTextColor(getResources().getColor(R.color.blue));
		bubbleTxt.setTypeface(font, Typeface.BOLD);
		bubbleTxt.setText(message);
		bubbleTxt.setGravity(Gravity.CENTER_VERTICAL);
		bubbleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		bubbleTxt.setBackgroundResource(R.drawable.chat_bubble_yellow);
		
		content.addView(bubbleTxt);
		
		// Posted so the scroll runs after the new bubble is laid out; scrolling straight away
		// would stop above it.
		scroll.post(new Runnable() { 
	        public void run() { 
	           scroll.fullScroll(View.FOCUS_DOWN);
	        } 
	    });
	}
	
	/**
	 * Runs on the main thread for each message the handler receives, in the order parseChat sent
	 * them.
	 */
	private void addChatBubble(int pID, int avatar_id, String name, String message)
	{
		// Own messages take the plain yellow bubble; others get the inflated row with sender name
		// and avatar.
		if(Integer.parseInt(player_id) == pID) {
			addMessage(message);
		} else {
			FrameLayout chat = (FrameLayout)inflater.inflate( R.layout.inflate_row_chat, null);
	    	TextView bubbleTxt = (TextView)chat.findViewById(R.id.txt_bubble);
	    	bubbleTxt.setTypeface(font, Typeface.BOLD);
	    	bubbleTxt.setText(message);
	    	TextView nameTxt = (TextView)chat.findViewById(R.id.txt_name);
	    	nameTxt.setTypeface(font, Typeface.BOLD);
	    	nameTxt.setText(name);
	    	ImageView avatar = (ImageView)chat.findViewById(R.id.avatar);
	    	// Ids up to 5 pick a built-in avatar image; any larger id is passed to the profile
	    	// picture view as a profile id.
	    	if(avatar_id <= 5){
	    		avatar.setImageResource(CommonUtilities.getPlayerAvatar(avatar_id));
	    	} else {
	    		// Larger ids are Facebook profile ids
	    		ProfilePictureView profilePic;
	    		profilePic = new ProfilePictureView(this);
	    		profilePic.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				profilePic.setPresetSize(-2);
				profilePic.setProfileId(avatar_id+"");
				// The stock avatar is hidden and the profile picture is inserted at index 0 of the
				// same parent, so it sits under any later children of that frame.
				avatar.setVisibility(View.GONE);
		    	((FrameLayout)avatar.getParent()).addView(profilePic,
		    			0);
	    	}
	    	
	    	content.addView(chat);
	    	
	    	scroll.post(new Runnable() { 
		        public void run() { 
		           scroll.fullScroll(View.FOCUS_DOWN);
		        } 
		    });
		}
	}
	
	/**
	 * Runs the request on a new thread so the network call never blocks the main thread; results
	 * reach the UI only through mHandler.
	 */
	private void getChat(final int game_id)
	{        
        Thread sendBluff = new Thread()
        {
            @Override
            public void run() {
            		
            	HttpClient httpclient = new DefaultHttpClient();
            	HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS+app_chat_1+game_id+app_chat_2);
        	    
            	// Add your data
            	try {
	    	        // Starts from the shared post fields built by CommonUtilities, then adds the
	    	        // chat-specific ones.
	    	        List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(ChatActivity.this);
	    	        // Index 0 asks for messages from the start, so every fetch returns the full
	    	        // chat.
	    	        nameValuePairs.add(new BasicNameValuePair("from_idx", 0+""));
	    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	        HttpResponse response = httpclient.execute(httppost);
	    	        InputStream in = response.getEntity().getContent();
		    	        
	    	        StringBuilder stringbuilder = new StringBuilder();
	
	    	        // Reads the body line by line and joins the lines without separators, which is
	    	        // enough for a JSON reply.
	    	        BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
	    	        String line;
	    	        while((line = bfrd.readLine()) != null)
	            	{
	    	        	stringbuilder.append(line);
	    	        }
	    	        Log.v(TAG, stringbuilder.toString());
	    	        parseChat(stringbuilder.toString());
            	} catch (Exception e) {
            		Log.v(TAG,"Failed: "+e.toString());
    	        	Message msg = mHandler.obtainMessage();
    	        	Bundle b = new Bundle();
    	        	b.putBoolean("display_toast", true);
    	        	b.putString("toast_message", getString(R.string.no_internet));
    	        	b.putBoolean("display_progress", false);
    		        msg.setData(b);
    		        mHandler.sendMessage(msg);
            	}
            }
        };
        sendBluff.start();
    }
	
	/**
	 * Called on the worker thread, so it only builds messages for the handler. On a JSONException
	 * the overlay is hidden with a toast.
	 */
	private void parseChat(String json)
	{
        try{
        	
            JSONObject jObject = new JSONObject(json);
            // A reply without a boolean "success" key throws JSONException and takes the
            // loading-failed path below.
            boolean success = jObject.getBoolean("success");
            if(!success) {
            	Message msg = mHandler.obtainMessage();
            	Bundle b = new Bundle();
            	b.putBoolean("display_progress", false);
	        	b.putBoolean("display_alert", true);
	        	b.putString("alert_title", getString(R.string.error_title));
	        	// The server's own "message" text becomes the alert body, with the overlay hidden
	        	// in the same handler message.
	        	b.putString("alert_message", jObject.getString("message"));
	        	b.putString("alert_button", getString(R.string.okay));
	        	msg.setData(b);
	        	mHandler.sendMessage(msg);
            } else {
            	JSONObject jData = jObject.getJSONObject("data");
            	// A null or missing "msgs" list is treated as an empty chat: no bubbles, only the
            	// overlay is hidden.
            	if(!jData.isNull("msgs")){
	            	JSONArray jMessages = jData.getJSONArray("msgs");
	            	// One handler message per chat entry; the handler's queue keeps them in array
	            	// order, so bubbles appear oldest first as the server lists them.
	            	for(int i=0;i<jMessages.length();i++){
	        			JSONObject jMessage = jMessages.getJSONObject(i);
	
		            	Message msg = mHandler.obtainMessage();
	            	    Bundle b = new Bundle();
		            	b.putBoolean("display_message", true);
		            	// Any entry missing one of these four fields throws and aborts the loop,
		            	// leaving earlier entries already queued.
		            	b.putInt("message_player_id", jMessage.getInt("from_id"));
		            	b.putInt("message_player_avatar", jMessage.getInt("avatar_id"));
		            	b.putString("message_player_name", jMessage.getString("from_username"));
		            	b.putString("message_body",jMessage.getString("body"));
		            	msg.setData(b);
		            	mHandler.sendMessage(msg);
	        		}
            	}
            	// Sent after all bubble messages, so the overlay stays up until every bubble is
            	// queued.
            	Message msg = mHandler.obtainMessage();
            	Bundle b = new Bundle();
	        	b.putBoolean("display_progress", false);
		        msg.setData(b);
		        mHandler.sendMessage(msg);
            }
        }catch(JSONException e){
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
	 * Same thread pattern as getChat, but for sending; it does not reload the chat afterwards.
	 */
	private void postMessage(final int game_id, final String message)
	{        
        Thread sendSearch = new Thread()
        {
            @Override
            public void run() {
            	HttpClient httpclient = new DefaultHttpClient();
            	HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS+app_msg_1+game_id+app_msg_2);
        	    // Add your data
            	try {
	    	        List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(ChatActivity.this);
	    	        // The text goes in the "msg" field, URL-encoded by UrlEncodedFormEntity.
	    	        nameValuePairs.add(new BasicNameValuePair("msg", message));
	    	        // Asks the server not to return the chat, since the sent text is already drawn
	    	        // locally.
	    	        nameValuePairs.add(new BasicNameValuePair("include_msgs", 0+""));
	    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	        HttpResponse response = httpclient.execute(httppost);
	    	        InputStream in = response.getEntity().getContent();
		    	        
	    	        StringBuilder stringbuilder = new StringBuilder();
	
	    	        BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
	    	        String line;
	    	        while((line = bfrd.readLine()) != null)
	            	{
	    	        	stringbuilder.append(line);
	    	        }
	    	        Log.v(TAG, stringbuilder.toString());
	    	        parseMessage(stringbuilder.toString());
            	} catch (Exception e) {
            		Log.v(TAG,"Failed: "+e.toString());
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
	 * Only reports the outcome: success hides the overlay, a failure reply shows the server's
	 * message in an alert.
	 */
	private void parseMessage(String json)
	{
        try{
        	
            JSONObject jObject = new JSONObject(json);
            boolean success = jObject.getBoolean("success");
            if(!success) {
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
	        	b.putBoolean("display_progress", false);
		        msg.setData(b);
		        mHandler.sendMessage(msg);
            }
        }catch(JSONException e){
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
	
	/**
	 * Read by the broadcast receiver to check whether a refresh is for this game.
	 */
	public int getGameID()
	{
		return game_id;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    // Runs each time the window gains focus, reapplying the background fix to the white
	    // backdrop.
	    if (hasFocus)
	    {
	    	CommonUtilities.fixBackgroundRepeat(findViewById(R.id.bg_white));
	    }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Listens only while resumed, so refreshes sent while the screen is paused do not rebuild
		// it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
		        new IntentFilter("refresh_games"));
	}
	
	@Override
	public void onPause(){
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Paired with onEndSession in onStop so each visible period is one analytics session.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    // Releases drawables under the root view before the field references are dropped.
	    CommonUtilities.unbindDrawables(findViewById(R.id.screen));
	    progressFrame = null;
	    scroll = null;
	    content = null;
	    inflater = null;
	    btn_submit = null;
	    input = null;
	    savedGame = null;
	    mBroadcastReceiver = null;
	    // Requests still running post their replies to the handler, which drops them from here on
	    mHandler.mActivity.clear();
		System.gc();
		Log.v(TAG, "Destroyed");
	}
	
	/**
	 * Static with a weak reference so the receiver does not keep a destroyed activity alive.
	 */
	private static final class MyBroadcastReceiver extends BroadcastReceiver {
	    private final WeakReference<ChatActivity> mActivity;
	    
	    public MyBroadcastReceiver(ChatActivity activity) {       
	        mActivity = new WeakReference<ChatActivity>(activity);
	    }
	    
	    @Override 
	    public void onReceive(Context context, Intent intent) {
	    	ChatActivity act = mActivity.get();
	    	// The game id arrives as a string and is parsed to compare with the int id of this
	    	// screen.
	    	String game_id = intent.getStringExtra("game_id");
            String message = intent.getStringExtra("message");
        	Log.v("ChatActivityReceiver","Local Receiver Got message: "+message+" Game_ID: "+game_id);
        	// Reload the chat and clear its notification when it is for this game
        	if(act.getGameID() == Integer.parseInt(game_id))
        	{
        		act.retrieveChat();
        		
        		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        		// The notification id is the game id, so this cancels the alert for exactly this
        		// game's chat.
        		mNotificationManager.cancel(Integer.parseInt(game_id));
        	}
	    	
	    }
	}
	
	/**
	 * Static with a weak reference so queued messages do not hold the activity; once cleared in
	 * onDestroy, messages are ignored.
	 */
	private static final class UIStateHandler extends Handler {
	    private final WeakReference<ChatActivity> mActivity;
	    
	    public UIStateHandler(ChatActivity activity) {       
	        mActivity = new WeakReference<ChatActivity>(activity);
	    }
	    
	    @Override 
	    public void handleMessage(Message msg)
	    {
	    	ChatActivity act = mActivity.get();
	    	if (act == null)
	    		return;
	    	// Each flag is checked on its own, so one message can show a toast, an alert, change
	    	// the overlay and add a bubble together.
	    	if(msg.getData().getBoolean("display_toast"))
	    	{
	    		Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			}
	    	
			if(msg.getData().getBoolean("display_alert"))
	    	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString("alert_title"))
				.setMessage(msg.getData().getString("alert_message")).setCancelable(false)
				.setIcon(msg.getData().getInt("alert_icon"))
				.setPositiveButton(msg.getData().getString("alert_button"), null);
				
				AlertDialog alert = builder.create();
	            alert.show();
	    	}
			
			// Checked with containsKey, so messages without the key leave the overlay as it is,
			// while false explicitly hides it.
			if(msg.getData().containsKey("display_progress"))
	        {
	        	act.showBluffering(msg.getData().getBoolean("display_progress"));
	        }
			
			// Presence of the key alone triggers a bubble; missing int fields read as 0 from the
			// Bundle.
			if(msg.getData().containsKey(DISPLAY_MESSAGE))
			{
				act.addChatBubble(msg.getData().getInt(MESSAGE_PLAYER_ID),
						msg.getData().getInt(MESSAGE_PLAYER_AVATAR), 
						msg.getData().getString(MESSAGE_PLAYER_NAME),
						msg.getData().getString(MESSAGE_BODY));
			}
	    }
	}
}
