/*
 * Lets a player ask the server to recover an account by sending a typed username or email, then
 * reports the result. A submit click checks the network and the field on the main thread.
 * postForgot then sends the HTTP POST on a new thread and passes the body to parseForgotResult on
 * that same thread. Every UI change from these paths travels as a Bundle inside a Message to
 * UIStateHandler, which applies it on the thread that created it in onCreate. The handler holds
 * the activity only weakly, and onDestroy clears that reference, so replies that arrive late are
 * dropped.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class ForgotActivity extends Activity{
	
	private final String TAG = "ForgotActivity";
	/**
	 * Appended to CommonUtilities.SERVER_ADDRESS to form the recovery URL.
	 */
	private final String app_forgot = "/accounts/recover";
	
	/**
	 * Overlay shown while a request is in flight; it changes only through showBluffering and is
	 * nulled in onDestroy.
	 */
	private LinearLayout progressFrame;
	
	/**
	 * Called by UIStateHandler for each message holding a display_progress key; INVISIBLE hides
	 * the overlay but keeps its layout space.
	 */
	public void showBluffering(boolean show)
	{
		if(show)
			progressFrame.setVisibility(View.VISIBLE);
		else
			progressFrame.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there even when messages are
	 * sent from the request thread.
	 */
	private UIStateHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake while this window is visible.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.forgot_screen);
		
		mHandler = new UIStateHandler(this);
		
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// Defaults to true when the preference has never been stored, and both button listeners
		// receive it.
		final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
		
		// The same custom font is applied to each label below.
		Typeface font = CommonUtilities.getCustomFont(getAssets());
		
    	TextView loadingTextView = (TextView) findViewById(R.id.bluffering);
    	loadingTextView.setTypeface(font);
    	
    	progressFrame = (LinearLayout) findViewById(R.id.progress);

    	TextView txt_hysterical = (TextView) findViewById(R.id.hysterical_desc);
    	txt_hysterical.setTypeface(font);

    	TextView txt_forgot_password = (TextView) findViewById(R.id.forgot_password);
    	txt_forgot_password.setTypeface(font);
    	
    	TextView txt_enter_email = (TextView) findViewById(R.id.enter_email);
    	txt_enter_email.setTypeface(font);
    	

    	ImageButton btnCancel = (ImageButton) findViewById(R.id.cancel);
    	btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);
    			// Closes the screen without sending any request.
    			finish();
    		}
    	});

    	ImageButton btnSubmit = (ImageButton) findViewById(R.id.submit);
    	btnSubmit.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON){
    		@Override 
    		public void onClick(View view)
    		{
    			super.onClick(view);

        		// Checked before the field is read, so with no connection only the no-internet
        		// toast shows, even when the field is empty.
        		if(!CommonUtilities.isNetworkAvailable(ForgotActivity.this))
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
            		// The text is sent as typed and is not trimmed, so a lone space counts as
            		// non-empty.
            		String query = txt_enter_email.getText().toString();

    				if(query.length() > 0)
    				{
    		    		String query_type = "username";

    		    		// Any query containing '@' is sent with type email; anything else, such as
    		    		// 'abc', is sent as username.
    		    		if(query.contains("@"))
    		    			query_type = "email";
    				
    					// The overlay is shown before the request starts, and each failure or
    					// reply path later sends display_progress false to hide it.
    					Message msg = mHandler.obtainMessage();
    		    		Bundle b = new Bundle();
    		    		b.putBoolean("display_progress", true);
    		    		msg.setData(b);
    		    		mHandler.sendMessage(msg);
    		    		postForgot(query, query_type);
    				}
    				else
    				{
    					// Empty field: only a toast, with no request and no overlay.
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
	 * Each call starts its own thread, so every valid tap sends a separate request.
	 */
	private void postForgot(String query, String query_type)
	{
		// Final copies let the anonymous Thread capture the arguments.
		final String finalQuery = query;
		final String finalQueryType = query_type;
		Thread sendSearch = 
			new Thread() {
					public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + app_forgot);
					try {
						
						// Two form fields, url-encoded as query_type and query.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("query_type", finalQueryType));
						nameValuePairs.add(new BasicNameValuePair("query", finalQuery));
						
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// Blocks this worker thread until the server answers; any I/O or protocol
						// failure jumps to the catch.
						HttpResponse response = httpclient.execute(httppost);
						InputStream in = response.getEntity().getContent();
						StringBuilder stringbuilder = new StringBuilder();

						BufferedReader bfrd = new BufferedReader(
								new InputStreamReader(in),
								1024);

						String line = null;
						// Lines are concatenated into one string, without their line breaks, for
						// the parser.
						while ((line = bfrd.readLine()) != null)
							stringbuilder.append(line);

						Log.v(TAG, stringbuilder.toString());
						
						// Parsing stays on this worker thread; parseForgotResult reaches the UI
						// only through mHandler.
						parseForgotResult(stringbuilder.toString());
					} 
					catch (Exception e) {
						// Any failure while sending or reading lands here; one message both shows
						// the toast and hides the overlay.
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
			sendSearch.start();
	}
	
	/**
	 * Reads the success flag. If it is false, the top-level message appears in an error alert. If
	 * it is true, data.message appears under the sent title. Either alert's button finishes the
	 * activity, and missing keys or non-JSON text end in the connection-failed toast.
	 */
	private void parseForgotResult(String json)
	{
		try{
			JSONObject jObject = new JSONObject(json);
			boolean success = jObject.getBoolean("success");
			
			if(!success)
			{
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
			else
			{
				// On success the text sits under data, not at the top level as it does on failure.
				JSONObject jData = jObject.getJSONObject("data");
				
				Message msg = mHandler.obtainMessage();
	    		Bundle b = new Bundle();
	    		b.putBoolean("display_progress", false);
	    		b.putBoolean("display_alert", true);
	    		b.putString("alert_title",getString(R.string.forgot_sent_title));
	    		b.putString("alert_message", jData.getString("message"));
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
	}
	
	@Override 
	public void onWindowFocusChanged (boolean hasFocus)
    {
		if(hasFocus)
		{
			// Re-applied on each gain of focus, not just the first.
			View screen = (View)findViewById(R.id.screen);
			CommonUtilities.fixBackgroundRepeat(screen);		
		}
    }
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Session opened here and closed in onStop, so each pair brackets one visible period.
	  FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	 
	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	
    	// Runs after super.onDestroy, while the views can still be found by id.
    	View parentView=(View)findViewById(R.id.screen);
	    CommonUtilities.unbindDrawables(parentView);
    	
    	progressFrame = null;
    	// Requests still running post their replies to the handler, which drops them from here on
    	mHandler.mActivity.clear();
    	// Only a request to the collector; the runtime may ignore it.
    	System.gc();
    	Log.v(TAG, "Destroyed");
    }
	
	/**
	 * Turns message bundles into UI: display_toast shows toast_message, display_alert builds a
	 * dialog, and any display_progress key sets the overlay. Because it is static and holds a weak
	 * reference, it does not keep the activity alive.
	 */
	static final class UIStateHandler extends Handler {
			
		private final WeakReference<ForgotActivity> mActivity;
	
		public UIStateHandler(ForgotActivity activity) {
			mActivity = new WeakReference<ForgotActivity>(activity);
	    }
	
	    @Override
	    public void handleMessage(Message msg) {
	    	// Null once onDestroy has cleared the reference or the activity was collected; the
	    	// message is then ignored.
	    	final ForgotActivity act = mActivity.get();
	    	if (act == null)
	    		return;
	        	            
	        // The keys are checked independently, so one message can show a toast and hide the
	        // overlay, as the failure paths do.
	        if(msg.getData().getBoolean("display_toast"))
	        	Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
	        	
	        if(msg.getData().getBoolean("display_alert"))
	        {
	        	// No sender puts alert_icon, so getInt returns its default of 0;
	        	// setCancelable(false) leaves the button as the only way to dismiss the dialog.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
	        	builder.setTitle(msg.getData().getString("alert_title"))
	        	       .setMessage(msg.getData().getString("alert_message"))
	        	       .setCancelable(false)
	        	       .setIcon(msg.getData().getInt("alert_icon"))
	        	       .setPositiveButton(msg.getData().getString("alert_button"), new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        	        	    // Runs for both the error and the sent alert, returning to the
	        	        	    // previous screen.
	        	        	    act.finish();
	        	           }
	        	       });
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
	        
	        // Uses containsKey rather than getBoolean: a message without the key leaves the
	        // overlay alone, while an explicit false hides it.
	        if(msg.getData().containsKey("display_progress"))
	        	act.showBluffering(msg.getData().getBoolean("display_progress"));
	    }
	}

}
