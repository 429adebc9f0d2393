/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): as the SDK's helper, it
 * sets an active session when there is none and, on resume, opens a session whose login is held
 * (here: a Facebook user named for the run); results go on to the active session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity activity;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && session.getState() == SessionState.CREATED && Session.user() != null) {
			session.openForRead(new Session.OpenRequest(activity));
		}
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
