/*
 * Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the native share dialog
 * needs the Facebook app, which is never installed here, so building it fails and the callers
 * fall back to the web dialog.
 */
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;

public class FacebookDialog {
	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			throw new FacebookException("The Facebook app is not installed");
		}
	}

	public PendingCall present() {
		return new PendingCall();
	}
}
