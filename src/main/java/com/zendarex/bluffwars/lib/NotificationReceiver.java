/*
 * Handles incoming GCM broadcasts. Send-error and deleted messages are only logged. Any other
 * message that carries a "message" extra posts a status-bar notification keyed by its game id,
 * plays a short sound, and passes the game id and text on in a local "refresh_games" broadcast.
 * onReceive stores the context in a field before sendNotification reads it, so that order is
 * required. The result code is set to OK for every message type.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationReceiver extends BroadcastReceiver {
	private final String TAG = "NotificationReceiver";
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// This must be set before sendNotification runs, because that method reads the context
		// from this field rather than taking it as an argument.
		this.context = context;
		
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			Log.v(TAG, "Message Type Send Error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        	Log.v(TAG, "Message Type Deleted: " + intent.getExtras().toString());
        } else {
        	if(intent.hasExtra("message")) {
        		// Integer.parseInt below turns a missing or non-numeric game_id into a
        		// NumberFormatException. That exception leaves onReceive before the sound, the
        		// local broadcast or setResultCode run.
        		String game_id = intent.getStringExtra("game_id");
        		String message = intent.getStringExtra("message");
        		Log.v(TAG, "Notify Game_ID: " + game_id);
        		sendNotification(Integer.parseInt(game_id), message);
        		MediaPlayer mp = MediaPlayer.create(context, R.raw.positive);
        		// Released once played, as the shop's sounds are
        		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        			public void onCompletion(MediaPlayer mp) {
        				mp.release();
        			}
        		});
        		mp.start();
        		
        		// Ask listeners to refresh the game list through a local broadcast
        		Intent refreshIntent = new Intent("refresh_games");
        		refreshIntent.putExtra("game_id", game_id);
        		refreshIntent.putExtra("message", message);
        		LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
        	}
        }
		setResultCode(Activity.RESULT_OK);
	}
	
	private void sendNotification(int game_id, String msg) {
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens BluffWarsActivity, and setAutoCancel removes the
        // notification once it is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, BluffWarsActivity.class), 0);

        mBuilder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
            .setContentText(msg)
            .setContentIntent(contentIntent)
            .setAutoCancel(true);
        // The game id doubles as the notification id, so a newer message for the same game
        // replaces the earlier notification instead of adding a second one.
        mNotificationManager.notify(game_id, mBuilder.build());
	}
}
