/*
 * Shows the player's Bluff Bucks and one row per pack in the intent's shop reply, and buys a pack
 * when it is tapped. When Billing.purchase returns true, the progress frame is shown and a
 * background thread posts the product id to the server. parsePurchase turns the reply into a
 * Bundle of flags and sends it to UIStateHandler. On the UI thread, the handler hides the progress
 * and then shows a toast or alert, or updates the count and plays the success sound. All view
 * changes after a request go through that handler, because Android views may only be touched from
 * the UI thread.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Billing;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************
 * BucksActivity.java: Buying Bluff Bucks through the store's billing. It shows
 * the packs of the shop reply (SHOP_JSON) and the player's bucks (BLUFF_BUCKS);
 * a paid purchase is credited by the game server.
 *********************************************************************************/
public class BucksActivity extends Activity {

	private final String TAG = "BucksActivity";
	/**
	 * Path appended to CommonUtilities.SERVER_ADDRESS for the purchase request.
	 */
	private static final String bluffbucks_buy = "/shop/bluffbucks/buy";

	/**
	 * Bundle keys written by parsePurchase and read by handleMessage; a key that differs between
	 * the two reads as false or 0 in the handler.
	 */
	private static final String UPDATE_BLUFF_BUCKS = "update_bluff_bucks";
	private static final String BLUFF_BUCKS = "bluff_bucks";
	private static final String DISPLAY_SUCCESS = "display_success";
	private static final String SUCCESS_NAME = "success_name";

	private LinearLayout progressFrame;
	private TextView bucks;
	private LinearLayout packs;

	private UIStateHandler mHandler;
	/**
	 * Stays 1 until onCreate reads the screen density; createPack multiplies dp sizes by it, so at
	 * density 2 a pack row is 100 px high.
	 */
	private float density = 1;
	private Typeface font;
	/**
	 * Read once in onCreate; it decides whether button clicks and the cash register sound play.
	 */
	private boolean saved_sfx = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The keep-screen-on flag is added to the window before super.onCreate and setContentView
		// run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bucks_screen);

		density = getResources().getDisplayMetrics().density;
		// Created on the UI thread, so the messages the request thread sends it are handled on the
		// UI thread.
		mHandler = new UIStateHandler(this);
		font = CommonUtilities.getCustomFont(getAssets());
		saved_sfx = getSharedPreferences("Bluff Wars", MODE_PRIVATE).getBoolean("Sound Effects", true);

		((TextView) findViewById(R.id.bluffering)).setTypeface(font);
		((TextView) findViewById(R.id.title)).setTypeface(font);
		progressFrame = (LinearLayout) findViewById(R.id.progress);
		packs = (LinearLayout) findViewById(R.id.packs);

		bucks = (TextView) findViewById(R.id.bucks);
		bucks.setTypeface(font, Typeface.BOLD);
		// The starting count comes from the BLUFF_BUCKS extra, or 0 when the extra is absent.
		displayBluffBucks(getIntent().getIntExtra("BLUFF_BUCKS", 0));

		ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
		btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				finish();
			}
		});

		// Expects data.bluffbucks to be an array whose entries have product_id, name, bluffbucks
		// and price; a JSONException ends the loop, so packs added before it stay and the rest are
		// not shown.
		try {
			JSONArray jPacks = new JSONObject(getIntent().getStringExtra("SHOP_JSON")).getJSONObject("data")
					.getJSONArray("bluffbucks");
			for (int i = 0; i < jPacks.length(); i++) {
				JSONObject jPack = jPacks.getJSONObject(i);
				createPack(jPack.getString("product_id"), jPack.getString("name"), jPack.getInt("bluffbucks"),
						jPack.getString("price"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
		}
	}

	/**
	 * Each row is 50 dp high with a weight sum of 100, split 65 for the buy button and 35 for the
	 * price.
	 */
	private void createPack(final String productID, final String name, int amount, String price) {
		LinearLayout packLayout = new LinearLayout(this);
		packLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (density * 50)));
		packLayout.setOrientation(LinearLayout.HORIZONTAL);
		packLayout.setWeightSum(100);

		Button packButton = new Button(this);
		// Width 0 with a weight lets the weights alone set the width inside the row.
		packButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 65));
		packButton.setBackgroundResource(R.drawable.button_blue);
		packButton.setTextColor(getResources().getColor(R.color.white));
		packButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		packButton.setTypeface(font, Typeface.BOLD);
		// The label is the pack name followed by its bucks amount, formatted by localeFormat, in
		// parentheses.
		packButton.setText(name + " (" + CommonUtilities.localeFormat(getResources(), amount) + ")");
		packButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				// Only a purchase the store reports as paid is credited
				if (Billing.purchase(BucksActivity.this, productID)) {
					// Progress is shown before the request starts; every reply path in
					// postPurchase and parsePurchase sends display_progress false to hide it
					// again.
					showBluffering(true);
					postPurchase(productID, name);
				} else {
					// No request is sent when the purchase is not reported as paid.
					Toast.makeText(BucksActivity.this, getString(R.string.purchase_not_paid), Toast.LENGTH_LONG).show();
				}
			}
		});
		packLayout.addView(packButton);

		TextView priceText = new TextView(this);
		priceText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 35));
		priceText.setGravity(Gravity.CENTER);
		priceText.setBackgroundResource(R.drawable.field_price);
		priceText.setTextColor(getResources().getColor(R.color.white));
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		priceText.setTypeface(font, Typeface.BOLD);
		// The price string from the shop reply is shown exactly as received.
		priceText.setText(price);
		packLayout.addView(priceText);

		// Rows are appended in the order of the JSON array.
		packs.addView(packLayout);
	}

	/**
	 * Posts the base post data plus product_id to the buy path on a new thread, then passes the
	 * reply body to parsePurchase.
	 */
	private void postPurchase(final String product_id, final String product_name) {

		// Run in a separate thread so we don't block the UI thread.
		Thread sendPurchase = new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS + bluffbucks_buy);

				try {
					// Get the base post data
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(BucksActivity.this);
					// product_id is added after the base pairs from retrievePostData.
					nameValuePairs.add(new BasicNameValuePair("product_id", product_id));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					// Reads the whole body line by line into one string, dropping the line breaks,
					// through a 1024-char buffer.
					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
					String line;
					while ((line = bfrd.readLine()) != null)
						stringbuilder.append(line);

					Log.v(TAG, stringbuilder.toString());
					// parsePurchase runs on this background thread too; it only builds and sends a
					// message, so no view is touched here.
					parsePurchase(product_name, stringbuilder.toString());

				} catch (Exception e) {
					Log.v(TAG, "Failed: " + e.toString());
					// Any exception from building or running the request hides the progress and
					// shows the connection_failed toast.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_progress", false);
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendPurchase.start();
	}

	/**
	 * Both reply branches and the JSONException catch send one message with display_progress
	 * false. A reply whose success is false shows an alert with the server's message. Otherwise
	 * the count is replaced by data.bluffbucks_after:
	 * {"success":true,"data":{"bluffbucks_after":1500}} sets the count to 1500 and toasts the
	 * success text with the pack name.
	 */
	private void parsePurchase(String name, String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_progress", false);
			if (!jObject.getBoolean("success")) {
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
			} else {
				b.putBoolean(UPDATE_BLUFF_BUCKS, true);
				b.putInt(BLUFF_BUCKS, jObject.getJSONObject("data").getInt("bluffbucks_after"));
				b.putBoolean(DISPLAY_SUCCESS, true);
				b.putString(SUCCESS_NAME, name);
			}
			msg.setData(b);
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			// A reply that is not JSON or lacks a field is reported to the player as a failed
			// connection.
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_progress", false);
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.connection_failed));
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * The sound plays only when sound effects are on; each MediaPlayer releases itself when its
	 * playback completes.
	 */
	public void displaySuccess(String name) {
		if (saved_sfx) {
			final MediaPlayer mp = MediaPlayer.create(BucksActivity.this, R.raw.cash_register);
			mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		}
		Toast.makeText(BucksActivity.this, getString(R.string.success_purchase) + " " + name, Toast.LENGTH_SHORT).show();
	}

	public void displayBluffBucks(int amount) {
		// Called with the intent's amount in onCreate and with the server's new total from the
		// handler.
		bucks.setText(CommonUtilities.localeFormat(getResources(), amount));
	}

	public void showBluffering(boolean show) {
		// INVISIBLE rather than GONE, so the frame keeps its place in the layout while hidden.
		progressFrame.setVisibility(show ? ViewGroup.VISIBLE : ViewGroup.INVISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens the Flurry session that onStop ends.
		FlurryAgent.onStartSession(BucksActivity.this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(BucksActivity.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the root view, R.id.screen, to CommonUtilities.unbindDrawables once the activity
		// is destroyed.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
	}

	/**
	 * Static, so it holds no implicit reference to the activity. The WeakReference lets the
	 * activity be collected while a request thread still holds the handler.
	 */
	private static final class UIStateHandler extends Handler {

		private final WeakReference<BucksActivity> mActivity;

		public UIStateHandler(BucksActivity activity) {
			mActivity = new WeakReference<BucksActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			BucksActivity act = mActivity.get();

			// Each flag is checked on its own, so one message can do several things, in this
			// order: toast, alert, progress, count, success. A successful purchase hides the
			// progress, sets the count, then plays the sound and toasts.
			if (msg.getData().getBoolean("display_toast")) {
				Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
			}

			if (msg.getData().getBoolean("display_alert")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(msg.getData().getString("alert_title"))
						.setMessage(msg.getData().getString("alert_message"))
						.setCancelable(false)
						.setPositiveButton(msg.getData().getString("alert_button"), null);
				builder.create().show();
			}

			// containsKey is used so that a message without this key leaves the progress as it is,
			// instead of reading it as false.
			if (msg.getData().containsKey("display_progress")) {
				act.showBluffering(msg.getData().getBoolean("display_progress"));
			}

			if (msg.getData().getBoolean(UPDATE_BLUFF_BUCKS)) {
				act.displayBluffBucks(msg.getData().getInt(BLUFF_BUCKS));
			}

			if (msg.getData().getBoolean(DISPLAY_SUCCESS)) {
				act.displaySuccess(msg.getData().getString(SUCCESS_NAME));
			}
		}
	}
}
