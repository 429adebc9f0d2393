/*
 * Signs a player in with email and password and, on success, stores the returned credentials and
 * opens HomeActivity. A play click checks the network and both fields on the main thread.
 * postLogin then posts the form on a new thread, where parseLogin writes SharedPreferences and
 * decides whether to move on. Failures reach the screen as Bundle messages to UIStateHandler,
 * which owns the toasts, the error alert and the progress overlay. onDestroy clears the handler's
 * weak reference, so replies that arrive afterwards are ignored.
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

public class LoginEmailActivity extends Activity{
	
	private final String TAG = "LoginEmailActivity";
	/**
	 * Appended to CommonUtilities.SERVER_ADDRESS for the login POST.
	 */
	private final String app_target = "/accounts/authenticate";
	
	private LinearLayout progressFrame;
	
	/**
	 * Read once in onCreate, empty when no token was ever stored, and sent unchanged as
	 * device_token by the worker thread.
	 */
	private String device_token;
	
	/**
	 * Built on the main thread in onCreate, so its messages are handled there.
	 */
	private UIStateHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_email_screen);
        
        final SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);

        // Must be read before postLogin can run, because the worker thread uses this field.
        device_token = savedGame.getString("Device Token", "");
        final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
        

		mHandler = new UIStateHandler(this);
		
        Typeface font = CommonUtilities.getCustomFont(getAssets());

    	TextView txt_hysterical = (TextView) findViewById(R.id.hysterical_desc);
    	txt_hysterical.setTypeface(font);

    	TextView txt_already_account = (TextView) findViewById(R.id.already_account);
    	txt_already_account.setTypeface(font);
    	
    	TextView txt_email = (TextView) findViewById(R.id.email);
    	txt_email.setTypeface(font);
    	
    	TextView txt_password = (TextView) findViewById(R.id.password);
    	txt_password.setTypeface(font);
    	txt_password.setTransformationMethod(new MyPasswordTransformationMethod());
    	
    	TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
    	txt_bluffering.setTypeface(font);
    	
    	progressFrame = (LinearLayout) findViewById(R.id.progress);
    	// Hidden from the start; after this only showBluffering changes it.
    	progressFrame.setVisibility(View.INVISIBLE);
        
    	ImageButton btnPlay = (ImageButton) findViewById(R.id.play);
    	btnPlay.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);

        		// The network is checked first: with no connection only a toast appears, whatever
        		// the fields hold.
        		if(!CommonUtilities.isNetworkAvailable(LoginEmailActivity.this))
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
        			String email = txt_email.getText().toString();
        			String password = txt_password.getText().toString();
        			// Both fields must be non-empty and are not trimmed. For example, a filled
        			// email with an empty password gives the blank-fields toast and sends no
        			// request.
        			if((email.length() > 0) && (password.length() > 0))
        			{
        				// The overlay goes up before the thread starts; the failure paths send
        				// display_progress false to lower it.
        				Message msg = mHandler.obtainMessage();
        	    		Bundle b = new Bundle();
        	    		b.putBoolean("display_progress", true);
        	    		msg.setData(b);
        	    		mHandler.sendMessage(msg);
        				postLogin(email, password);
        			}
        			else
        			{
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

    	ImageButton btnForgot = (ImageButton) findViewById(R.id.forgot);
    	btnForgot.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);
    	    	// The forgot screen is stacked above this one, so leaving it returns here.
    	    	Intent forgotScreen = new Intent(getApplicationContext(), ForgotActivity.class);
    			startActivity(forgotScreen);
    		}
    	});

    	ImageButton btnCancel = (ImageButton) findViewById(R.id.cancel);
    	btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);
    			finish();
    		}
    	});
	}
	
	/**
	 * Each call starts its own thread, so every valid tap sends its own request.
	 */
	private void postLogin(String email, String password)
	{
		final String finalEmail = email;
		final String finalPassword = password;
		Thread sendLogin = 
			new Thread() {
					public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_target);
					try {
						// Fixed auth_type value for this email-and-password path.
						String auth_type = "bluffwars";
						
						// Five form fields; device_type comes from a string resource.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
						nameValuePairs.add(new BasicNameValuePair("auth_id", finalEmail));
						nameValuePairs.add(new BasicNameValuePair("auth_type", auth_type));
						nameValuePairs.add(new BasicNameValuePair("device_token", device_token));
						nameValuePairs.add(new BasicNameValuePair("device_type", getString(R.string.device_type)));
						nameValuePairs.add(new BasicNameValuePair("password", finalPassword));

						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// Blocks the worker thread; network or protocol errors go to the catch
						// below.
						HttpResponse response = httpclient.execute(httppost);
						InputStream in = response.getEntity().getContent();
						StringBuilder stringbuilder = new StringBuilder();

						BufferedReader bfrd = new BufferedReader(
								new InputStreamReader(in),
								1024);

						String line = null;
						while ((line = bfrd.readLine()) != null)
							stringbuilder.append(line);

						// The response carries the auth token, so only its size is logged
						Log.v(TAG, "Response received (" + stringbuilder.length() + " chars)");
						
						// Parsing and preference writes happen here, on the worker thread.
						boolean LoggedIn = parseLogin(stringbuilder.toString());
						
						if(LoggedIn)
						{
							// Started from the worker thread with show_splash false; this path
							// sends no handler message, and the activity finishes right after.
							Intent homeScreen = new Intent(LoginEmailActivity.this, HomeActivity.class);
							homeScreen.putExtra("show_splash", false);
							startActivity(homeScreen);
							finish();
						}
					} 
					catch (Exception e) {
						// Any exception from the request, the read, the parse call or the screen
						// switch ends here with a toast and a hidden overlay.
						Log.v(TAG,"Failed: " + e.toString());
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
			sendLogin.start();
	}
	
	/**
	 * Returns true only when success is true and all five data fields are present. A missing field
	 * throws before commit(), so nothing is stored, a toast says so and false is returned.
	 */
	private boolean parseLogin(String json)
	{
		// Stays false on both failure branches and in the catch.
		boolean LoggedIn = false;
		try{
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			
			if(success)
			{
				JSONObject jData = jObject.getJSONObject("data");
				
				// Same preference file that onCreate reads; a later login overwrites these five
				// keys.
				SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
				SharedPreferences.Editor editor = savedGame.edit();
		  		editor.putString("Auth ID", jData.getString("auth_id"));
		  		editor.putString("Auth Type", jData.getString("auth_type"));
		  		editor.putString("Auth Token", jData.getString("auth_token"));
		  		editor.putString("Player ID", jData.getString("player_id"));
		  		editor.putString("Player Username", jData.getString("username"));
		  		// commit() writes synchronously, which is acceptable here because this runs off
		  		// the main thread.
		  		editor.commit();
		  		
		  		LoggedIn = true;
			}
			else
			{
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				// A failure reply without a message key also throws here, so it ends in the toast
				// rather than the alert.
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}catch(JSONException e){
			 Log.e(TAG, "Error parsing json: "+ e.toString());
			 Message msg = mHandler.obtainMessage();
			 Bundle b = new Bundle();
			 b.putBoolean("display_toast", true);
			 b.putString("toast_message", getString(R.string.connection_failed));
			 b.putBoolean("display_progress", false);
			 msg.setData(b);
			 mHandler.sendMessage(msg);
		}
		return LoggedIn;
	}
	
	/**
	 * Called only from UIStateHandler; INVISIBLE keeps the overlay's layout space.
	 */
	public void showBluffering(boolean show)
	{
		if(show)
			progressFrame.setVisibility(View.VISIBLE);
		else
			progressFrame.setVisibility(View.INVISIBLE);
	}
	
	@Override 
	public void onWindowFocusChanged (boolean hasFocus)
    {
		if(hasFocus)
		{
			// Repeated on each gain of focus.
			View screen = (View)findViewById(R.id.bg_white);
			CommonUtilities.fixBackgroundRepeat(screen);		
		}
    }
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with onEndSession in onStop.
	  FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	 
	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
	
	@Override
    public void onDestroy(){
    	// super.onDestroy runs first, then the view tree under screen is passed to
    	// unbindDrawables.
    	super.onDestroy();
    	
    	View parentView=(View)findViewById(R.id.screen);
	    CommonUtilities.unbindDrawables(parentView);
    	
    	progressFrame = null;
    	// Requests still running post their replies to the handler, which drops them from here on
    	mHandler.mActivity.clear();
    	System.gc();
    	Log.v(TAG, "Destroyed");
    }
	
	/**
	 * Uses the same message keys as the handler in ForgotActivity, except that the alert's button
	 * has no listener. It only dismisses the dialog, so the player stays on this screen and can
	 * try again.
	 */
	private static final class UIStateHandler extends Handler {
			
		private final WeakReference<LoginEmailActivity> mActivity;
	
		public UIStateHandler(LoginEmailActivity activity) {
			mActivity = new WeakReference<LoginEmailActivity>(activity);
	    }
	
	    @Override
	    public void handleMessage(Message msg) {
	    	// Null once onDestroy has cleared the reference; the message is then dropped.
	    	final LoginEmailActivity act = mActivity.get();
	    	if (act == null)
	    		return;
	        	            
	        if(msg.getData().getBoolean("display_toast"))
	        	Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
	        	
	        if(msg.getData().getBoolean("display_alert"))
	        {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
	        	// The dialog cannot be cancelled, so its button is the only way out; no sender
	        	// sets alert_icon, so getInt yields 0.
	        	builder.setTitle(msg.getData().getString("alert_title"))
	        	       .setMessage(msg.getData().getString("alert_message"))
	        	       .setCancelable(false)
	        	       .setIcon(msg.getData().getInt("alert_icon"))
	        	       .setPositiveButton(msg.getData().getString("alert_button"), null);
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
	        
	        // Whether the key is present, not its value, decides if the overlay is touched.
	        if(msg.getData().containsKey("display_progress"))
	        	act.showBluffering(msg.getData().getBoolean("display_progress"));
	    }
	}


}
