/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here).
 * A session opens only when the run supplies a Facebook user: the system property
 * "facebook.user" names a JSON file {"me": {id, email, first_name, last_name},
 * "friends": [{id, name, first_name, last_name, installed}]}. Without it the session closes.
 * The status callback is called on the main thread, as the SDK does.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;

public class Session {
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = activeSession;
		if (session == null) {
			session = new Session(activity);
			setActiveSession(session);
		}
		if (!session.isOpened()) {
			session.state = user() != null ? SessionState.OPENED : SessionState.CLOSED;
		}
		session.report(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		state = user() != null ? SessionState.OPENED : SessionState.CLOSED;
		report(request.callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public SessionState getState() {
		return state;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void report(final StatusCallback callback) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	/** The user this run supplies, or null. */
	static JSONObject user() {
		String file = System.getProperty("facebook.user");
		if (file == null || file.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
