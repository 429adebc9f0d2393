/*
 * Runs the sign-up screen: the player fills in username, email, password, confirmation and picks
 * one of five avatars, then the entries are posted as a form to the server's register endpoint on
 * a background thread. The JSON reply is parsed, and on success the returned credentials are saved
 * to the "Bluff Wars" preferences and the home screen is opened. Every UI change (toasts, error
 * alerts, the progress frame) goes through a Handler as a Bundle of flags. The click listeners,
 * the worker thread and the parser all use that Handler.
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

public class RegisterActivity extends Activity { 
	private final String TAG = "RegisterActivity";
	/**
	 * Appended to CommonUtilities.SERVER_ADDRESS in postRegistration to form the POST target.
	 */
	private final String app_target = "/accounts/register";
	
	/**
	 * Read once in onCreate and sent with the registration as "device_token".
	 */
	private String device_token;
	private LinearLayout progressFrame;
	private UIStateHandler mHandler;
	
	/**
	 * -1 means no avatar is chosen yet, and the play button refuses to submit then. A tap sets it
	 * to 1..5, and that value is sent as "avatar_id".
	 */
	private int avatar = -1;
	/**
	 * Slot i holds the button for avatar number i+1.
	 */
	private ImageButton[] btn_avatars = new ImageButton[5];

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		//Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.register_screen);

		//Grab shared preferences from disk/memory
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);		
		device_token  = savedGame.getString("Device Token", "");
		// Passed to every SoundOnClickListener below, so all of this screen's buttons share one
		// sound setting.
		boolean saved_sfx  = savedGame.getBoolean("Sound Effects", true);
		
	 	//Handle messages from async inside here.
		mHandler = new UIStateHandler(this);
		
		//Setup fonts
		Typeface font = CommonUtilities.getCustomFont(getAssets());
		TextView txt_register_title = (TextView)findViewById(R.id.register_title);
		txt_register_title.setTypeface(font);
		
		TextView txt_choose_title = (TextView)findViewById(R.id.choose_title);
		txt_choose_title.setTypeface(font);
		
		final TextView txt_username = (TextView)findViewById(R.id.username);
		txt_username.setTypeface(font);
		
		final TextView txt_email = (TextView)findViewById(R.id.email);
		txt_email.setTypeface(font);
		
		final TextView txt_password = (TextView)findViewById(R.id.password);
		txt_password.setTypeface(font);
		txt_password.setTransformationMethod(new MyPasswordTransformationMethod());
		
		final TextView txt_confirm = (TextView)findViewById(R.id.confirm);
		txt_confirm.setTypeface(font);
		txt_confirm.setTransformationMethod(new MyPasswordTransformationMethod());
		
		//Avatar buttons
		btn_avatars[0] = (ImageButton)findViewById(R.id.avatar01);
		btn_avatars[1] = (ImageButton)findViewById(R.id.avatar02);
		btn_avatars[2] = (ImageButton)findViewById(R.id.avatar03);
		btn_avatars[3] = (ImageButton)findViewById(R.id.avatar04);
		btn_avatars[4] = (ImageButton)findViewById(R.id.avatar05);

		// The loop needs a final copy of i, because each anonymous listener captures it.
		for (int i=0; i<5; i++){
			final int index = i;
			btn_avatars[index].setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){			
				@Override
				public void onClick(View arg0){
					//Call inherited onClick first
					super.onClick(arg0);
					// Turns the 0-based slot into the 1-based avatar id. For example, tapping the
					// third button (index 2) gives avatar 3, and resetAvatar(3) then highlights
					// btn_avatars[2].
					avatar = (index+1);
					resetAvatar(avatar);
				}			
			});
		}
		
		TextView txt_bluffering = (TextView)findViewById(R.id.bluffering);
		txt_bluffering.setTypeface(font);
		progressFrame = (LinearLayout)findViewById(R.id.progress);
		// Hidden until a submission starts.
		progressFrame.setVisibility(View.INVISIBLE);
		
		ImageButton btnPlay = (ImageButton)findViewById(R.id.play);
		btnPlay.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){			
			@Override
			public void onClick(View arg0){
				//Call inherited onClick first
				super.onClick(arg0);
				
				//Check to see if we have an Internet connections available. If not, post a toast message and bail.
				if (!CommonUtilities.isNetworkAvailable(RegisterActivity.this)){
		    		 Message msg = mHandler.obtainMessage();    		 
		   			 Bundle b = new Bundle();   			
		   			 b.putBoolean("display_toast", true);
		   			 b.putString("toast_message", getString(R.string.no_internet));
		   			 msg.setData(b);
		   			 mHandler.sendMessage(msg);
			   	}				
				else {					
					//Get data from form to push
					String username = txt_username.getText().toString();
					String email = txt_email.getText().toString();
					String password = txt_password.getText().toString();
					String confirm = txt_confirm.getText().toString();
					
					//Verify we have data here.
					if (username.length() > 0 && email.length() > 0 && password.length() > 0 && confirm.length() > 0){
						// No avatar has been tapped yet.
						if (avatar == -1){
				    		 Message msg = mHandler.obtainMessage();    		 
				   			 Bundle b = new Bundle();   			
				   			 b.putBoolean("display_toast", true);
				   			 b.putString("toast_message", getString(R.string.select_avatar));
				   			 msg.setData(b);
				   			 mHandler.sendMessage(msg);
						}
						else {
							//Start display Bluffering... message
				    		 Message msg = mHandler.obtainMessage();    		 
				   			 Bundle b = new Bundle();   			
				   			 b.putBoolean("display_progress", true);
				   			 msg.setData(b);
				   			 mHandler.sendMessage(msg);
				   			 
							//Make call to server
							postRegistration(username, email, password, confirm, avatar);
						}
					}
					else {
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
		
		ImageButton btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){			
			@Override
			public void onClick(View arg0){
				//Call inherited onClick first
				super.onClick(arg0);
				// Leaves without sending anything.
				finish();
			}			
		});		
    }
	
	/**
	 * Gives the selected avatar its highlighted drawable and resets the other four to their normal
	 * images, so at most one appears selected.
	 */
	private void resetAvatar(int index){
		// A negative argument counts as its positive value, so -2 would highlight the second
		// button. A value outside 1..5 after this leaves all five unhighlighted.
		index = Math.abs(index);
		if (index == 1) btn_avatars[0].setImageResource(R.drawable.btn_ava01_h);
			else btn_avatars[0].setImageResource(R.drawable.btn_ava01);
		if (index == 2) btn_avatars[1].setImageResource(R.drawable.btn_ava02_h);
			else btn_avatars[1].setImageResource(R.drawable.btn_ava02);
		if (index == 3) btn_avatars[2].setImageResource(R.drawable.btn_ava03_h);
			else btn_avatars[2].setImageResource(R.drawable.btn_ava03);
		if (index == 4) btn_avatars[3].setImageResource(R.drawable.btn_ava04_h);
			else btn_avatars[3].setImageResource(R.drawable.btn_ava04);
		if (index == 5) btn_avatars[4].setImageResource(R.drawable.btn_ava05_h);
			else btn_avatars[4].setImageResource(R.drawable.btn_ava05);
	}
	
	/**
	 * Sends the registration off the UI thread. The network call blocks, and the reply is handed
	 * to parseRegistration on this same worker thread.
	 */
	private void postRegistration(final String username, final String email, final String password, final String confirm, final int avatar_id){
    	Thread sendRegistration = new Thread(){
    		@Override
    		public void run(){
    			// Create a new HttpClient and Post Header
    			HttpClient httpclient = new DefaultHttpClient();
    			HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_target);
    			
    			try {
    				String auth_type = "bluffwars";	//This value will always be "bluffwars"
    				
    		        // Add your data
    		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
    		        nameValuePairs.add(new BasicNameValuePair("username", username));
    		        nameValuePairs.add(new BasicNameValuePair("email", email));
    		        nameValuePairs.add(new BasicNameValuePair("password", password));
    		        nameValuePairs.add(new BasicNameValuePair("password_again", confirm));
    		        nameValuePairs.add(new BasicNameValuePair("auth_type", auth_type));
    		        // Concatenating with "" turns the int into its decimal string, for example 3
    		        // becomes "3".
    		        nameValuePairs.add(new BasicNameValuePair("avatar_id", "" + avatar_id));
    		        nameValuePairs.add(new BasicNameValuePair("device_token", device_token));
    		        nameValuePairs.add(new BasicNameValuePair("device_type", getString(R.string.device_type)));     
    		        // The fields go in the body, URL-encoded as an HTML form.
    		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

    		        //Execute HTTP Post Request
    		        HttpResponse response = httpclient.execute(httppost);
    		        InputStream in    = response.getEntity().getContent();
    				StringBuilder stringbuilder = new StringBuilder();
    		    	
    		    	// readLine drops line breaks, so a multi-line JSON reply is joined into one
    		    	// string. That is still valid JSON, because newlines there are only
    		    	// whitespace.
    		    	BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
    		    	String line;
    		    	while((line = bfrd.readLine()) != null){
    		    		stringbuilder.append(line);
    		    	}
    		    	Log.v(TAG, "Registration response received");
    	    	    
    	    	    //Parse the registration response
    	    	    if (parseRegistration(stringbuilder.toString())){
    					Intent homeScreen = new Intent(RegisterActivity.this, HomeActivity.class);
    					// Tells HomeActivity to skip its splash screen.
    					homeScreen.putExtra("show_splash", false);
    					startActivity(homeScreen);
    					finish();
    	    	    }
    		    }
    			catch (Exception e) {
    				Log.v(TAG, "Failed: " + e.toString());
    				
				    Message msg = mHandler.obtainMessage();   		 
		   			Bundle b = new Bundle();
		   			
		   			b.putBoolean("display_toast", true);
		   			b.putString("toast_message", getString(R.string.connection_failed));
		   			// The progress frame is hidden along with the toast, so the form can be used
		   			// again.
		   			b.putBoolean("display_progress", false);
		   			msg.setData(b);
		   			mHandler.sendMessage(msg);
    			}    			
    		}
    	};
    	sendRegistration.start();
	}
	
	/**
	 * Expects either {"success":true,"data":{auth_id, auth_type, auth_token, player_id, username}}
	 * or {"success":false,"message":...}. It returns true only after all five data fields have
	 * been stored.
	 */
	private boolean parseRegistration(String json){
		try {
			JSONObject jObject = new JSONObject(json);
			// A missing "success", "data" or field key throws a JSONException. That is logged and
			// told with a toast, and the method returns false with nothing saved.
			boolean success = jObject.getBoolean("success");
			if (success){
				JSONObject jData = jObject.getJSONObject("data");

				//Place login data into preferences
				SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
				SharedPreferences.Editor editor = savedGame.edit();
				
				editor.putString("Auth ID", jData.getString("auth_id"));
				editor.putString("Auth Type", jData.getString("auth_type"));
				editor.putString("Auth Token", jData.getString("auth_token"));
				editor.putString("Player ID", jData.getString("player_id"));
				editor.putString("Player Username", jData.getString("username"));
				// commit writes to disk synchronously, which is acceptable here because this runs
				// on the worker thread.
				editor.commit();
				return true;
			}
			else {
				//Display what error was. Nothing else to do here.
				String errorMsg = jObject.getString("message");

				//Display Message on UI Thread
	   		    Message msg = mHandler.obtainMessage();   		 
	   			Bundle b = new Bundle();
	   			
	   			// One message both hides the progress frame and opens the server's error text in a
	   			// dialog that can only be closed with its button.
	   			b.putBoolean("display_progress", false);
	   			b.putBoolean("display_alert", true);
	   			b.putString("alert_title", getString(R.string.error_title));
	   			b.putString("alert_message", errorMsg);
	   			b.putString("alert_button", getString(R.string.okay));
	   			msg.setData(b);
	   			mHandler.sendMessage(msg);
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
	 // Reached after the server-error path and after the JSON-error path.
	 return false;
	}
	
	/**
	 * INVISIBLE keeps the frame's space in the layout, so the form doesn't shift when progress
	 * shows or hides.
	 */
	public void showBluffering(boolean show){
		if (show) progressFrame.setVisibility(View.VISIBLE);
		else progressFrame.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * The class is static and holds the activity through a WeakReference, so queued messages don't
	 * keep a finished activity reachable.
	 */
	private static final class UIStateHandler extends Handler {	 	
	 	private final WeakReference<RegisterActivity> mActivity; 	

	 	public UIStateHandler(RegisterActivity activity) { 	 		
	 		mActivity = new WeakReference<RegisterActivity>(activity); 	
	 	}

		@Override 	
		public void handleMessage(Message msg){  	
			RegisterActivity act = mActivity.get(); 		
			// The activity has been collected or the reference was cleared in onDestroy, so the
			// message is dropped.
			if (act == null)
				return;
			// A message can set several flags. They are handled in order: toast, then alert, then
			// progress.
			if (msg.getData().getBoolean("display_toast")){
				Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			}
			if (msg.getData().getBoolean("display_alert")){
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString("alert_title"))
				    .setMessage(msg.getData().getString("alert_message"))
					.setCancelable(false)
				    .setIcon(msg.getData().getInt("alert_icon"))
				    .setPositiveButton(msg.getData().getString("alert_button"), null);
				AlertDialog alert = builder.create();
				alert.show();	
			}
			// containsKey is used so that a message without this key leaves the progress frame as
			// it is, while false hides it.
			if (msg.getData().containsKey("display_progress")){
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			}
		} 	
	}
	
	@Override 	
	public void onWindowFocusChanged(boolean hasFocus){ 	
		if (hasFocus){	
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.register_bg_white));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.choose_bg_white));
		} 	
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Paired with onEndSession in onStop, so a session covers only the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	
	@Override
	public void onStop(){
		super.onStop();		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Called on the root view after super.onDestroy so the screen's drawables are released.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		// These references are cleared so the destroyed activity's views are not kept reachable.
		progressFrame = null;
		btn_avatars = null;
		// Requests still running post their replies to the handler, which drops them from here on
		mHandler.mActivity.clear();
		// This only asks the VM to collect. The call returns whether or not a collection happens.
		System.gc();
		Log.v(TAG,"Destroyed");
	}
}
