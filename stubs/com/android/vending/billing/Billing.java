/*
 * Stand-in for the app store's billing service (a billing service, not rebuilt here).
 * Every purchase answers unpaid: no money ever changes hands here. Only a test sets it to paid.
 */
package com.android.vending.billing;

import android.app.Activity;

public final class Billing {
	/** Whether the store reports purchases as paid. */
	public static boolean paid = false;

	/** Asks the store to buy a product; true when it was paid. */
	public static boolean purchase(Activity activity, String productId) {
		return paid;
	}
}
