/*
 * Shows a social screen with buttons to follow, like, rate and share the game, and opens an
 * external app or page for each. Every button uses a SoundOnClickListener subclass whose onClick
 * calls super first, so the click sound plays before the intent starts and a toast explains the
 * action. The player's username is read from shared preferences in onCreate and put into the share
 * texts. Facebook sharing goes through a UiLifecycleHelper that must be given each lifecycle
 * callback and onActivityResult so that pending share dialogs get their results. When Facebook is
 * unavailable, an alert is posted through UIStateHandler.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

public class SocialActivity extends Activity {
	/**
	 * Used only by the log call in onDestroy.
	 */
	private final String TAG = "SocialActivity";
	/**
	 * Loaded once in onCreate and used to replace every "~username~" in the SMS, tweet, email and
	 * Facebook texts; when no name is saved, the placeholder is removed.
	 */
	private String player_username = "";
	
	/**
	 * Created with a null status callback, so session changes are not reported here; it must be
	 * fed onCreate, onResume, onPause, onSaveInstanceState, onDestroy and onActivityResult.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Set to null in onDestroy, after which no alert can be posted.
	 */
	private UIStateHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_screen);
		
		// Must exist before the listeners below, because the Facebook button posts its alert
		// through it.
		mHandler = new UIStateHandler(this);
		
		//get data from shared preferences
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		player_username = savedGame.getString("Player Username", "");
		// Read once and captured by every listener, so changing the sound setting elsewhere has no
		// effect until this screen is created again.
		final boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);
		
		uiHelper = new UiLifecycleHelper(this, null);
		// Receives the saved state so that a share call started before the activity was recreated
		// can still be matched to its result.
		uiHelper.onCreate(savedInstanceState);
		
		Typeface font = CommonUtilities.getCustomFont(getAssets());
		
		//Immediately set the font for various UI elements;
		((TextView) findViewById(R.id.stay_updated_title)).setTypeface(font);
		((TextView) findViewById(R.id.rate_us_title)).setTypeface(font);
		((TextView) findViewById(R.id.earn_bucks_title)).setTypeface(font);
		
		/*
		 * Top Bar Buttons onClick Listeners
		 */
		
		ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
		// Sound index 0 is the only clip loaded by SoundLibrary; super.onClick plays it before
		// finish closes the screen.
		btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				finish();
			}
		});
		
		/*
		 * Stay Updated onClick Listeners;
		 */
		
		//Follow us on Twitter option
		ImageButton btnFollowUs = (ImageButton) findViewById(R.id.follow_us);
		btnFollowUs.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				// The account address comes from a string resource; ACTION_VIEW lets the system
				// pick a browser or app for it.
				startActivity(new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse(getString(R.string.twitter_account))));
				Toast.makeText(SocialActivity.this,
					getString(R.string.twitter_action),
					Toast.LENGTH_LONG).show();
			}
		});
		
		//Like us on Facebook option
		ImageButton btnLikeUs = (ImageButton) findViewById(R.id.like_us);
		btnLikeUs.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				startActivity(getOpenFacebookIntent());
				Toast.makeText(SocialActivity.this,
					getString(R.string.likeus_action),
					Toast.LENGTH_LONG).show();
			}
		});
		
		/*
		 * Rate US onClick Listeners;
		 */
		
		//Rate us on the app store option
		ImageButton btnRateUs = (ImageButton) findViewById(R.id.rate_us);
		btnRateUs.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				// Picks the store listing from the device_type resource: "android_free" opens the
				// free package's page, and any other value opens the paid one.
				Uri marketUri = Uri.parse(getString(R.string.device_type).equals("android_free") ?
					"market://details?id=com.zendarex.bluffwars" :
					"market://details?id=com.zendarex.bluffwarspaid");
				
				Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
				startActivity(marketIntent);
				
				Toast.makeText(SocialActivity.this,
					getString(R.string.rateus_action),
					Toast.LENGTH_LONG).show();
			}
		});
		
		/*
		 * Earn Free Bucks onClick Listeners;
		 */
		
		//Text a friend for free bucks option
		ImageButton btnSms = (ImageButton) findViewById(R.id.sms_social);
		btnSms.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				String sms_text = getString(R.string.sms_text).replace("~username~", player_username);
				
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// "sms:" with no number lets the user choose the recipient, and the text goes in
				// the sms_body extra.
				sendIntent.setData(Uri.parse("sms:"));
				sendIntent.putExtra("sms_body", sms_text);
				startActivity(sendIntent);
				
				Toast.makeText(SocialActivity.this,
					getString(R.string.sms_action),
					Toast.LENGTH_LONG).show();
			}
		});
		
		//Share via Facebook for free bucks option
		ImageButton btnFacebook = (ImageButton) findViewById(R.id.fb_social);
		btnFacebook.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				//if facebook is available try to share through the facebook app
				if (CommonUtilities.isFacbookAvailable()) {
					try {
						// Throws if the package is not installed, which skips the native share
						// dialog and falls back to publishFeedDialog; any exception from building
						// or presenting the dialog takes the same path.
						getPackageManager().getPackageInfo("com.facebook.katana", 0);
						
						FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(SocialActivity.this)
						.setName(getString(R.string.facebook_name))
						.setCaption(getString(R.string.facebook_caption))
						.setDescription(getString(R.string.facebook_description).replace("~username~", player_username))
						.setLink(getString(R.string.facebook_link))
						.setPicture(getString(R.string.facebook_picture))
						.build();
						
						// Registers the pending call so that the result reaching onActivityResult
						// is matched to this dialog.
						uiHelper.trackPendingDialogCall(shareDialog.present());
					} //if you can't switch to the facebook app then use WebDialog to share
					catch (Exception e) {
						publishFeedDialog();
					}
					
					// Shown after either share path, including the web dialog fallback.
					Toast.makeText(SocialActivity.this, 
						getString(R.string.share_action),
						Toast.LENGTH_LONG).show();
				} //facebook is unavailable, show an alert instead
				else {
					// The bundle keys are the ones UIStateHandler.handleMessage reads, and
					// display_alert must be true or the message is ignored.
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
		
		//Share via Twitter for free bucks option
		ImageButton btnTwitter = (ImageButton) findViewById(R.id.twitter_social);
		btnTwitter.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				String tweet_text = getString(R.string.tweet_text).replace("~username~", player_username);
		    	
		    	// Uri.encode escapes both query values, so spaces or "&" in the text cannot split
		    	// the query; for example "a b&c" becomes "a%20b%26c".
		    	String url = "http://www.twitter.com/intent/tweet?text=" + Uri.encode(tweet_text) + "&url=" + Uri.encode(getString(R.string.tweet_url));
		    	Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
				startActivity(i);
				
				Toast.makeText(SocialActivity.this, 
					getString(R.string.tweet_action),
					Toast.LENGTH_LONG).show();
			}
		});
		
		//Share via Email for free bucks option
		ImageButton btnEmail = (ImageButton) findViewById(R.id.email_social);
		btnEmail.setOnClickListener(new SoundOnClickListener(getApplicationContext(),
				saved_sfx, 0)
		{
			@Override
			public void onClick(View view)
			{
				super.onClick(view);
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
				String email_text = getString(R.string.email_text).replace("~username~", player_username);
		        emailIntent.putExtra(Intent.EXTRA_TEXT, email_text);
		        emailIntent.setType("text/plain");
		        // createChooser shows the app picker every time instead of using a default mail
		        // app.
		        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_title)));
		        
				Toast.makeText(SocialActivity.this, 
					getString(R.string.email_action),
					Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Lets the helper save any pending share call along with the activity state.
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the helper; the screen's root view is then passed to
		// CommonUtilities.unbindDrawables and the handler reference is dropped.
		uiHelper.onDestroy();
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		mHandler = null;
		System.gc();
		
		Log.v(TAG,"Destroyed");
	}
	
	/*
	 * First checks to see if the facebook app is installed, if it
	 * is installed then move to the facebook app, otherwise just
	 * use the site instead via the web browser
	 */
	private Intent getOpenFacebookIntent() {
		try {
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getString(R.string.facebook_account_id)));
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_account)));
		}
	}
	
	/**
	 * Builds a web feed dialog with the same name, caption, description, link and picture as the
	 * native share dialog, using the active session, and reports the outcome with a short toast.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();
	    params.putString("name", getString(R.string.facebook_name));
	    params.putString("caption", getString(R.string.facebook_caption));
	    params.putString("description", getString(R.string.facebook_description).replace("~username~", player_username));
	    params.putString("link", getString(R.string.facebook_link));
	    params.putString("picture", getString(R.string.facebook_picture));

	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values,
	            FacebookException error) {
	            // There are four outcomes: no error with a post id means success, no error without
	            // an id or a cancel exception means cancelled, and any other error is a failure.
	            if (error == null) {
	                // When the story is posted, echo the success
	                // and the post Id.
	                final String postId = values.getString("post_id");
	                if (postId != null) {
	                    Toast.makeText(SocialActivity.this,
	                        "Posted story, id: "+postId,
	                        Toast.LENGTH_SHORT).show();
	                } else {
	                    // User clicked the Cancel button
	                    Toast.makeText(SocialActivity.this, 
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	                }
	            } else if (error instanceof FacebookOperationCanceledException) {
	                // User clicked the "x" button
	                Toast.makeText(SocialActivity.this, 
	                    "Publish cancelled", 
	                    Toast.LENGTH_SHORT).show();
	            } else {
	                // Generic, ex: network error
	                Toast.makeText(SocialActivity.this, 
	                    "Error posting story", 
	                    Toast.LENGTH_SHORT).show();
	            }
	        }

	    })
	    .build();
	    feedDialog.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//leave this screen if the player asked to go home
		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// A true "Go Home" flag closes this screen as soon as it resumes; uiHelper.onResume still
		// runs afterwards.
		if (savedGame.getBoolean("Go Home", false))
			finish();
		uiHelper.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Runs only when focus is gained, after the views have been laid out, and applies the
		// background fix to the screen and its three section panels.
		if (hasFocus) {
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.social_screen));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.stay_updated_bg_white));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.rate_us_bg_white));
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.earn_bucks_bg_white));
		}
	}
	
	/*
	 * Flurry Analytics
	 */
	
	@Override
    public void onStart() {
        super.onStart();
        // Each Flurry session started here is ended in onStop, so the two calls stay paired with
        // the visible lifetime.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        
    }
	
	@Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
	/*
	 * Passes results of the facebook share dialog to the lifecycle helper
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // The callback only logs success or error; no reward or UI change happens here.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });
	}
	
	//private class for handling the creation of message dialogs
	private static final class UIStateHandler extends Handler {
		
		/**
		 * A weak reference keeps a queued message from holding the activity in memory after it is
		 * destroyed.
		 */
		private final WeakReference<SocialActivity> mActivity;

		public UIStateHandler(final SocialActivity activity) {
			mActivity = new WeakReference<SocialActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SocialActivity act = mActivity.get();
			// Builds a dialog that cannot be cancelled and is closed only by its single button,
			// which has no listener; alert_icon is never put in the bundle, so getInt returns 0.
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
		}
	}
}
