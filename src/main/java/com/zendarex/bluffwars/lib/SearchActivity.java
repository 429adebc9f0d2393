/*
 * Lets the player look up another player by username or email, then either starts a one-on-one
 * game against the first match or hands that match back to the screen that opened this one. The
 * submit listener checks the input on the UI thread, and then getSearchPlayer posts the query on a
 * worker thread. On that thread parseSearchResult reads the reply; for "1v1_friends" it chains
 * postCreateGame, whose reply parseCreateGame turns into a launch of CategoryActivity. Toasts,
 * alerts and the progress frame are driven only through UIStateHandler, using Bundle flags that it
 * applies on the main thread. The handler holds the activity weakly, and onDestroy clears that
 * reference, so replies that arrive late are ignored.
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

public class SearchActivity extends Activity {
	
	private final String TAG = "SearchActivity";
	/**
	 * Both paths are appended to CommonUtilities.SERVER_ADDRESS to build the POST URLs for the
	 * search request and the create-game request.
	 */
	private final String app_search = "/player/search/bluffwars";
	private final String app_create = "/engine/game/";
	
	/**
	 * Set from the intent in onCreate. After a successful lookup, parseSearchResult uses it to
	 * choose between creating a game ("1v1_friends") and returning the player ("group_friends");
	 * with any other value nothing further happens.
	 */
	private String game_type = "";
	
	private LinearLayout progressFrame;
	private ImageButton btnSearch;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there even when worker threads
	 * send the messages.
	 */
	private UIStateHandler mHandler;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen);
        
        // Grab the type of search from the parent activity.
        Intent intent = getIntent();
        // The caller must supply this extra, because search_type.equals below and in the submit
        // listener would throw on null. It should be "username" or "email"; any other value keeps
        // the layout's default hint and input type.
        final String search_type = intent.getStringExtra("Search Type");
        // Also required, since parseSearchResult calls game_type.equals on it.
        game_type = intent.getStringExtra("Game Type");
        
        // Grab the saved_sfx variable.
        SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
        // Passed to every SoundOnClickListener on this screen, so the value in effect when the
        // screen opened applies for its whole life.
        final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
        
        mHandler = new UIStateHandler(this);
        
        Typeface font = CommonUtilities.getCustomFont(getAssets());
        
        TextView txt_title = (TextView) findViewById(R.id.title);
        txt_title.setTypeface(font);
        
        final TextView txt_search = (TextView) findViewById(R.id.search);
        txt_search.setTypeface(font);
        if (search_type.equals("username")) {
        	txt_search.setHint(R.string.enter_username);
        } else if (search_type.equals("email")) {
        	txt_search.setHint(R.string.enter_email);
        	txt_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        
        ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
        btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View arg0)
			{
				super.onClick(arg0);
				finish();
			}
		});
        
        TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
        txt_bluffering.setTypeface(font);
        progressFrame = (LinearLayout) findViewById(R.id.progress);
        progressFrame.setVisibility(View.INVISIBLE);
        
        btnSearch = (ImageButton) findViewById(R.id.submit);
        btnSearch.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View arg0)
			{
				super.onClick(arg0);
				// When offline, only a toast is shown, the progress frame stays hidden and no
				// request is sent.
				if (!CommonUtilities.isNetworkAvailable(SearchActivity.this))
				{
					Message msg = mHandler.obtainMessage();
	            	Bundle b = new Bundle();
	            	b.putBoolean("display_toast", true);
	            	b.putString("toast_message", getString(R.string.no_internet));
	            	msg.setData(b);
	        		mHandler.sendMessage(msg);
	        		
				} else {
					String text = txt_search.getText().toString();
					if (text.length() > 0)
		    		{
						// Only username queries are pattern checked, and only ASCII letters and
						// digits pass. For example "bob42" is sent but "bob_42" gets the
						// not_alphanumeric toast. An empty string would match "*", but the length
						// check above has already rejected it.
						if ((search_type.equals("username")) && (!text.matches("^[a-zA-Z0-9]*$"))) {
						
							Message msg = mHandler.obtainMessage();
			            	Bundle b = new Bundle();
			            	b.putBoolean("display_toast", true);
			            	b.putString("toast_message", getString(R.string.not_alphanumeric));
			            	msg.setData(b);
			        		mHandler.sendMessage(msg);
			        		
						} else {
							
							// Progress is shown before the request starts. Each error path later
							// sends display_progress false to hide it again.
							Message msg = mHandler.obtainMessage();
		        			Bundle b = new Bundle();
		        			b.putBoolean("display_progress", true);
		        			msg.setData(b);
		        			mHandler.sendMessage(msg);
		        			
		                	// Returns at once; the network work runs on a new thread.
		                	getSearchPlayer(text, search_type);
						}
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
    
    private void getSearchPlayer(final String username, final String query_type) {
    	
    	// A fresh thread is used for each request because Android forbids network I/O on the main
    	// thread.
    	Thread sendSearch = new Thread() {
    	    public void run() {
    	    	
    	    	HttpClient httpclient = new DefaultHttpClient();
    	    	HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_search);
    	    	
    	    	try {
    	    		
    	    		// The shared post fields from CommonUtilities are extended with query_type
    	    		// ("username" or "email") and the query text.
    	    		List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(SearchActivity.this);
    	    		nameValuePairs.add(new BasicNameValuePair("query_type", query_type));
    	    		nameValuePairs.add(new BasicNameValuePair("query", username));
    	    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	    		
    	    		HttpResponse response = httpclient.execute(httppost);
    	    		InputStream in = response.getEntity().getContent();
    	    		
    	    		StringBuilder stringbuilder = new StringBuilder();
    	    		// The body is read line by line and joined with the line breaks dropped, which
    	    		// makes no difference to the JSON parsed next.
    	    		BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
    	    		String line;
    	    		while((line = bfrd.readLine()) != null)
    	    			stringbuilder.append(line);
    	    	
    	    		Log.v(TAG, stringbuilder.toString());
    	    		
    	    		// Runs on this worker thread, which is why parseSearchResult reports its
    	    		// results through mHandler.
    	    		parseSearchResult(stringbuilder.toString());
    	    		
    			} catch(Exception e) {
    				// Any exception lands here, whether from the connection, from reading the body
    				// or a runtime error inside parseSearchResult. It produces the
    				// connection_failed toast and hides the progress frame.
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
    	sendSearch.start();
    }
    
    /**
     * success false shows the server's "message". A null "data" shows the no-player alert.
     * Otherwise only the first array entry is used. An empty array throws at getJSONObject(0),
     * which the catch reports with a toast.
     */
    private void parseSearchResult(String json) {
    	
    	try {
			JSONObject jObject = new JSONObject(json);
			// A missing or non-boolean "success" throws JSONException and so reaches the catch
			// below.
			boolean success = jObject.getBoolean("success");
			if (!success) {
				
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
				
			} else {
				
				// isNull is true both when "data" is absent and when it is JSON null.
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
					
					JSONArray jPlayers = jObject.getJSONArray("data");
					JSONObject jPlayer = jPlayers.getJSONObject(0);
					
					// The one-on-one path needs a second request to create the game. The group
					// path just returns the player to the caller.
					if (game_type.equals("1v1_friends")) {
						int user_id = jPlayer.getInt("user_id");
						postCreateGame(game_type, user_id);
					} else if (game_type.equals("group_friends")) {
						Intent resultIntent = new Intent();
						// getString turns a numeric id into text, so {"user_id":42} gives "42".
						resultIntent.putExtra("Search ID", jPlayer.getString("user_id"));
						resultIntent.putExtra("Search JSON", jPlayer.toString());
						// setResult must come before finish so that the caller's onActivityResult
						// receives RESULT_OK and these extras.
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
			}
			
		} catch (JSONException e) {
			// A body that is not JSON at all, such as an HTML error page, also ends up here.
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
     * The game_type parameter hides the field of the same name. The only caller passes the field's
     * value.
     */
    private void postCreateGame(final String game_type, final int user_id) {
    	
    	Thread sendCreateGame = new Thread() {
    	    public void run() {
    	    	
    	    	HttpClient httpclient = new DefaultHttpClient();
    	    	HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_create);
    	    	
    	    	try {
    	    		
    	    		List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(SearchActivity.this);
    	    		nameValuePairs.add(new BasicNameValuePair("game_type", game_type));
    	    		// The single opponent id is sent as decimal text, so 42 is sent as "42".
    	    		nameValuePairs.add(new BasicNameValuePair("opponents", user_id + ""));
    	    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	    		
    	    		HttpResponse response = httpclient.execute(httppost);
    	    		InputStream in = response.getEntity().getContent();
    	    		
    	    		StringBuilder stringbuilder = new StringBuilder();
    	    		BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
    	    		String line;
    	    		while((line = bfrd.readLine()) != null)
    	    			stringbuilder.append(line);
    	    	
    	    		Log.v(TAG, stringbuilder.toString());
    	    		
    	    		parseCreateGame(stringbuilder.toString());
    	    		
    			} catch(Exception e) {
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
    	sendCreateGame.start();
    }
    
    /**
     * Returns true only when the reply reports success and holds a data object with an int
     * game_id; CategoryActivity is then started with that id. Any failure reports through mHandler
     * and returns false.
     */
    private boolean parseCreateGame(String json) {
    	
    	boolean result = false;
		
    	try {
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			if (!success) {
				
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
				
			} else {
				
				// A "data" that is missing or not an object, or that has no int game_id, throws
				// JSONException and goes to the toast below.
				JSONObject jData = jObject.getJSONObject("data");
				
				Intent categoryScreen = new Intent(this, CategoryActivity.class);
		    	categoryScreen.putExtra("game_id", jData.getInt("game_id"));
		    	startActivity(categoryScreen);
		    	result = true;
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
    	
		return result;
    }
    
    /**
     * Uses INVISIBLE rather than GONE, so the frame keeps its space in the layout and nothing
     * shifts when it appears.
     */
    public void showBluffering(boolean show) {
    	if (show) {
    		progressFrame.setVisibility(View.VISIBLE);
    	} else {
    		progressFrame.setVisibility(View.INVISIBLE);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Like the other new game screens, this one closes while "Go Home" is set.
    	if (getSharedPreferences("Bluff Wars", MODE_PRIVATE).getBoolean("Go Home", false)) {
    		finish();
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Resize views and fix background tiling once the window has focus.
    	if (hasFocus) {
    		// View sizes are only known after layout, so this runs on every focus gain and not in
    		// onCreate.
    		CommonUtilities.resizeViewToImageRatio(btnSearch);
    		CommonUtilities.fixBackgroundRepeat(this.findViewById(R.id.screen));
    		CommonUtilities.fixBackgroundRepeat(this.findViewById(R.id.bg_white));
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        // Each onStart opens an analytics session, and the matching onStop ends it.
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
		
		// Unbind drawables from the screen's views.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		
		// Drop references and request garbage collection.
		progressFrame = null;
		// References are dropped so the destroyed screen's views can be collected.
		btnSearch = null;
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		System.gc();
		
		Log.v(TAG, "Destroyed");
	}
    
    /**
     * Being static, the class holds no implicit reference to the activity; it reaches the activity
     * only through the WeakReference below.
     */
    private static final class UIStateHandler extends Handler {
    	
    	private final WeakReference<SearchActivity> mActivity; 

    	public UIStateHandler(SearchActivity activity) {
    		mActivity = new WeakReference<SearchActivity>(activity);
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		// Null once the activity has been collected or onDestroy has cleared the reference;
    		// the message is then dropped.
    		SearchActivity act = mActivity.get();
    		if (act == null)
    			return;
    		
    		// The flags are checked independently, so one message can act on several. A connection
    		// failure, for example, shows a toast and hides the progress frame.
    		if (msg.getData().getBoolean("display_toast")) {
    			Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
    		}
    		
    		if (msg.getData().getBoolean("display_alert")) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString("alert_title"))
					   .setMessage(msg.getData().getString("alert_message"))
					   .setCancelable(false)
					   .setIcon(msg.getData().getInt("alert_icon"))
					   .setPositiveButton(msg.getData().getString("alert_button"), null);
				AlertDialog alert = builder.create();
				alert.show();
    		}
    		
    		// containsKey is used because getBoolean would default to false and hide the progress
    		// frame for messages that only show a toast.
    		if (msg.getData().containsKey("display_progress")) {
    			
    			act.showBluffering(msg.getData().getBoolean("display_progress"));
    		}
    	}
    }
}
