/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a web dialog that
 * completes as sent when it is shown. A feed post answers a post_id, an app request answers the
 * request id and its recipient; with no open session it completes with an error.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int lastId = 0;

	private final Session session;
	private final String action;
	private final Bundle params;
	private OnCompleteListener listener;

	WebDialog(Context context, Session session, String action, Bundle params) {
		super(context);
		this.session = session;
		this.action = action;
		this.params = params;
	}

	@Override
	public void show() {
		if (listener == null) {
			return;
		}
		if (session == null || !session.isOpened()) {
			listener.onComplete(null, new FacebookException("Attempted to use a Session that was not open."));
			return;
		}
		Bundle values = new Bundle();
		if (action.equals("feed")) {
			values.putString("post_id", "post_" + (++lastId));
		} else {
			values.putString("request", "request_" + (++lastId));
			values.putString("to", params.getString("to"));
		}
		listener.onComplete(values, null);
	}

	public static class Builder {
		private final WebDialog dialog;

		public Builder(Context context, Session session, String action, Bundle params) {
			dialog = new WebDialog(context, session, action, params);
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			dialog.listener = listener;
			return this;
		}

		public WebDialog build() {
			return dialog;
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			super(context, session, "feed", params);
		}
	}
}
