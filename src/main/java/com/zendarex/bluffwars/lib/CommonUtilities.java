/*
 * Holds the app-wide constants that the screens share: preference keys, intent actions, extra keys
 * and timing values. It also holds static helpers that read shared preferences, map avatar numbers
 * to drawable ids and fix image and background layout. Some objects are created lazily and kept in
 * static fields for the life of the process: the font, the locale, the sound library, and the last
 * image that DownloadImageTask cached. Callers can use any helper in any order, because each one
 * creates what it needs on first use.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.Session;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class CommonUtilities {
	/**
	 * Gates the Flurry analytics sessions that the screens open in onStart and close in onStop;
	 * when it is false, no session is started.
	 */
	static final boolean DEBUG = true;
	
    // Version
    static final String CLIENT_VERSION 			= "2.2.1";
    static final String DEVICE_FREE 			= "android_free";
    static final String DEVICE_PAID 			= "android_paid";
    
    // Markets
    static final boolean HAS_BILLING            = true;
    static final String FREE_VERSION 			= "market://details?id=com.zendarex.bluffwars";				// Google Play
    static final String PAID_VERSION 			= "market://details?id=com.zendarex.bluffwarspaid";			// Google Play

    // Preferences
	static final String PREFS_NAME 				= "Bluff Wars";						// Android Shared Prefs
	
	/**
	 * Keys into the preferences file named by PREFS_NAME. retrievePostData reads the auth, notify
	 * and device-token keys, and the screens read the sound-effects and go-home flags.
	 */
	static final String PREFS_PLAYER_ID 		= "Player ID";
	static final String PREFS_PLAYER_USERNAME 	= "Player Username";
	static final String PREFS_DEVICE_TOKEN	 	= "Device Token";
	static final String PREFS_AUTH_ID			= "Auth ID";
	static final String PREFS_AUTH_TYPE			= "Auth Type";
	static final String PREFS_AUTH_TOKEN		= "Auth Token";
	static final String PREFS_GO_RANKINGS  		= "Go Rankings";
	static final String PREFS_GO_HOME 			= "Go Home";
	static final String PREFS_SAVED_MUSIC 		= "Music";
	static final String PREFS_SAVED_SFX 		= "Sound Effects";
	static final String PREFS_SAVED_NOTIFY 		= "Notify Me";
	static final String PREFS_SAVED_FIRST 		= "First App Open";
	static final String PREFS_SAVED_APP_OPENS	= "App Opens";
	static final String PREFS_SAVED_APP_REVIEWED= "App Reviewed";	
    
	// Server: the system property "server.address" points every screen at another server
    static final String SERVER_ADDRESS 			= System.getProperty("server.address", "http://prod.gameserver.example");
    
    // Push notification sender
    static final String SENDER_ID 				= "YOUR_SENDER_ID";
    
    // Intent Filters
    static final String DISPLAY_ALERT 			= "display_alert";
    static final String DISPLAY_TOAST 			= "display_toast";
    static final String DISPLAY_PROGRESS 		= "display_progress";
    static final String REFRESH_INTENT 			= "refresh_games";
    
    // Item Keys
    static final String ALERT_ICON 				= "alert_icon";
    static final String ALERT_TITLE 			= "alert_title";
    static final String ALERT_MESSAGE 			= "alert_message";
    static final String ALERT_BUTTON 			= "alert_button";
    static final String TOAST_MESSAGE 			= "toast_message";

    // Sound Effects
    static final int SOUND_BUTTON				= 0;
    
    // Time Delays
    static final int BRIDGE_TIME				= 3200;
	
	// Common items
	static Typeface font 						= null;
	/**
	 * Filled by localeFormat on its first call and reused afterwards, so a locale change while the
	 * process is alive does not reach number formatting.
	 */
	static Locale currentLocale 				= null;
	/**
	 * DownloadImageTask writes these only when caching is requested: the URL after a successful
	 * decode, and the displayed bitmap in onPostExecute, where the previously cached bitmap is
	 * recycled first.
	 */
	static String lastImageURL 					= "";
	static Bitmap lastImageBitmap 				= null;
    static SoundLibrary soundLibrary 			= null;
	
	// Player Avatars
	static int getPlayerAvatarButton(long pAvatar){
		// The sign is dropped and the value is cast to int, so -3 and 3 both give button_avatar03,
		// while 0 or anything above 5 leaves the result at 0.
		int pAvatarButton = 0;
		long normalized	  = Math.abs(pAvatar);
		
		switch((int)normalized) {
		    case 1:
		    	pAvatarButton = R.drawable.button_avatar01;
		        break;
		    case 2:
		    	pAvatarButton = R.drawable.button_avatar02;
		    	break;
		    case 3:
		    	pAvatarButton = R.drawable.button_avatar03;
		    	break;
		    case 4:
		    	pAvatarButton = R.drawable.button_avatar04;
		    	break;
		    case 5:
		    	pAvatarButton = R.drawable.button_avatar05;
		    	break;
		}		
		
		return pAvatarButton;
	}
	
	static int getPlayerAvatar(long pAvatar){
		// Uses the same normalising as getPlayerAvatarButton with a wider table: 0 is the random
		// avatar, 1 to 5 the numbered ones, 6 to 9 the named and group avatars, and any other
		// value returns 0.
		int pAvatarButton = 0;
		long normalized	  = Math.abs(pAvatar);
		
		switch((int)normalized) {
			case 0:
				pAvatarButton = R.drawable.avatar_random;
				break;
		    case 1:
		    	pAvatarButton = R.drawable.avatar_01;
		        break;
		    case 2:
		    	pAvatarButton = R.drawable.avatar_02;
		    	break;
		    case 3:
		    	pAvatarButton = R.drawable.avatar_03;
		    	break;
		    case 4:
		    	pAvatarButton = R.drawable.avatar_04;
		    	break;
		    case 5:
		    	pAvatarButton = R.drawable.avatar_05;
		    	break;
		    case 6:
		    	pAvatarButton = R.drawable.avatar_mark;
		    	break;
		    case 7:
		    	pAvatarButton = R.drawable.avatar_kim;
		    	break;
		    case 8:
		    	pAvatarButton = R.drawable.avatar_flubb;
		    	break;
		    case 9:
		    	pAvatarButton = R.drawable.avatar_group;
		    	break;
		}		

		return pAvatarButton;
	}
	
	static boolean isNetworkAvailable(Context c) { 
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo gives null when there is no default network, so null counts as
	    // offline before isConnected is asked.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}	

	static List<NameValuePair> retrievePostData(Context c){
		SharedPreferences savedGame 		= c.getSharedPreferences(CommonUtilities.PREFS_NAME, Context.MODE_PRIVATE);
		// Six pairs are added, so the list grows past its initial capacity of 5; any preference
		// not yet saved is sent as an empty string.
		List<NameValuePair> nameValuePairs 	= new ArrayList<NameValuePair>(5);

		nameValuePairs.add(new BasicNameValuePair("auth_id", savedGame.getString(CommonUtilities.PREFS_AUTH_ID , "")));
		nameValuePairs.add(new BasicNameValuePair("auth_type", savedGame.getString(CommonUtilities.PREFS_AUTH_TYPE, "")));
		nameValuePairs.add(new BasicNameValuePair("auth_token", savedGame.getString(CommonUtilities.PREFS_AUTH_TOKEN, "")));
		// The saved device token is sent only while the notify preference is on (it defaults to
		// true); otherwise the token goes out empty.
		nameValuePairs.add(new BasicNameValuePair("device_token", savedGame.getBoolean(CommonUtilities.PREFS_SAVED_NOTIFY, true) ? savedGame.getString(CommonUtilities.PREFS_DEVICE_TOKEN, "") : ""));
		nameValuePairs.add(new BasicNameValuePair("device_type", c.getString(R.string.device_type)));
		nameValuePairs.add(new BasicNameValuePair("client_ver", CommonUtilities.CLIENT_VERSION));
		
		// Tokens are left out of the log
		Log.v("Auth", "auth_id: " + savedGame.getString(CommonUtilities.PREFS_AUTH_ID , "")
				+ " auth_type: " + savedGame.getString(CommonUtilities.PREFS_AUTH_TYPE, "")
				+ " device_type: " + c.getString(R.string.device_type)
				+ " client_ver: " + CommonUtilities.CLIENT_VERSION);

		return nameValuePairs;
	}

	static void resizeViewToImageRatio(ImageView bgTarget){
		Drawable bgImage 	= bgTarget.getDrawable();
		// The scale factor is view width over the image's intrinsic width, e.g. a 720px wide view
		// showing a 360x200 image gives 2.0 and a height of 400. The view must already be laid
		// out, since a width of 0 yields height 0, which is why callers run this on window focus.
		double percent 		= ((double)bgTarget.getWidth() / (double)bgImage.getIntrinsicWidth());
		int height 			= (int)((double)bgImage.getIntrinsicHeight() * percent);
		
		bgTarget.getLayoutParams().height = height;
		// FIT_XY stretches the image to the new box, and because the height keeps the image's
		// ratio it is not distorted.
		bgTarget.setScaleType(ImageView.ScaleType.FIT_XY);		
	}
	
	static void fixBackgroundRepeat(View view) {
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                // Mirrors horizontally and repeats plainly vertically; a background that is not a
                // BitmapDrawable is left untouched.
                bmp.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.REPEAT);
            }
        }
    }	
	
	static Typeface getCustomFont(AssetManager mngr){
		// The font is created from the asset on the first call only, and the same Typeface object
		// is returned to every screen afterwards.
		if(CommonUtilities.font == null) {
			CommonUtilities.font = Typeface.createFromAsset(mngr, "ComingHome_Bold.ttf");
		}
		
		return CommonUtilities.font;
	}

    static boolean isFacbookAvailable() {
    	// Parses the string SDK field and is true from API level 8 up.
    	return Integer.valueOf(Build.VERSION.SDK).intValue() >= 8 ? true : false;
    }    

    static boolean isAndroidAPI(int SDK) {
    	// Does the same comparison against any level; DownloadImageTask calls it with 4.
    	return Integer.valueOf(Build.VERSION.SDK).intValue() >= SDK ? true : false;
    }    	
	
    // Start Facebook
    static void startFacebook(Activity act, Session.StatusCallback callback) {
        // The active session is reused unless it is absent or closed; a closed one has its token
        // information cleared before a new session replaces it.
        Session session = Session.getActiveSession();
        
        if (session == null) {
            session = new Session(act);
            Session.setActiveSession(session);
        } else if (session.isClosed()) {
            session.closeAndClearTokenInformation();
            session = new Session(act);
            Session.setActiveSession(session);
        }

        // An unopened session starts a read request that asks for the email permission and reports
        // state changes to the callback; an opened one goes through openActiveSession with the
        // login UI allowed.
        if (!session.isOpened()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(act).setPermissions(Arrays.asList("email")).setCallback(callback);
            session.openForRead(openRequest);
        } else {
            Session.openActiveSession(act, true, callback);
        }    	
    }
	
    static String localeFormat(Resources res, int count) {
    	if(CommonUtilities.currentLocale == null) {
    		CommonUtilities.currentLocale = res.getConfiguration().locale;
    	}
    	
    	// Formats with grouping for the cached locale, e.g. 12345 prints as "12,345" under US
    	// English and "12.345" under German.
    	return NumberFormat.getNumberInstance(CommonUtilities.currentLocale).format(count);
    }
    
    // Detach background callbacks and remove child views recursively
    static void unbindDrawables(View view) {
    	if(view != null) {
			// Clearing the callback stops the background drawable from holding a reference back to
			// the view.
			if (view.getBackground() != null) {
			    view.getBackground().setCallback(null);
			}
			
			if(view instanceof ViewGroup) {
				// Children are unbound first and removed afterwards. AdapterView is not emptied,
				// because its removeAllViews throws UnsupportedOperationException.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				    CommonUtilities.unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				
		        if (!(view instanceof AdapterView<?>)) {
		        	((ViewGroup) view).removeAllViews();
		        }
			}
    	}
    }

    static void initSound(Context c) {
    	// Builds the shared SoundLibrary once; playSound does the same, so calling this first is
    	// optional.
    	if(CommonUtilities.soundLibrary == null){
    		CommonUtilities.soundLibrary = new SoundLibrary(c);
    	}
    }
    
    static void playSound(Context c, boolean canPlay, int soundConst) {
    	if(CommonUtilities.soundLibrary == null){
    		CommonUtilities.soundLibrary = new SoundLibrary(c);
    	}
    	
    	// canPlay and the sound constant are passed to SoundLibrary as given; SOUND_BUTTON (0) is
    	// the only sound constant defined in CommonUtilities.
    	soundLibrary.playSound(canPlay, soundConst);
    }    
}
