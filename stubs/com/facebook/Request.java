/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): "me" and "my friends"
 * answer from the user file that opened the session (see Session), on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final GraphUserCallback meCallback;
	private final GraphUserListCallback friendsCallback;

	private Request(Session session, GraphUserCallback meCallback, GraphUserListCallback friendsCallback) {
		this.session = session;
		this.meCallback = meCallback;
		this.friendsCallback = friendsCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	/**
	 * Ignores the parameters, unlike the SDK, which sends them with the Graph API call.
	 */
	public void setParameters(Bundle parameters) {
	}

	/**
	 * Returns nothing, unlike the SDK's executeAsync, which returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject user = session != null && session.isOpened() ? Session.user() : null;
				if (meCallback != null) {
					JSONObject me = user == null ? null : user.optJSONObject("me");
					meCallback.onCompleted(me == null ? null : new GraphUser(me), new Response(String.valueOf(me)));
				} else {
					JSONArray friends = user == null ? null : user.optJSONArray("friends");
					List<GraphUser> users = null;
					if (friends != null) {
						users = new ArrayList<GraphUser>();
						for (int i = 0; i < friends.length(); i++) {
							users.add(new GraphUser(friends.optJSONObject(i)));
						}
					}
					friendsCallback.onCompleted(users, new Response(String.valueOf(friends)));
				}
			}
		});
	}
}
