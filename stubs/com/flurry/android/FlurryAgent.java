/*
 * Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt here).
 * Only the static members the app calls; each one does nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
