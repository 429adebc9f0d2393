/*
 * Builds a store screen that loads purchasable categories and paintball packs from the server on
 * each resume, shows each as a row, and sends a purchase request when a row is tapped. Network
 * calls run on background threads that parse the JSON reply and never touch views. Instead they
 * pack flags and values into a Bundle and send it to UIStateHandler, which runs on the main thread
 * and calls the view-building and display methods. Each category row stores its price label in
 * categoryPrices in creation order, and the index captured then travels with the purchase request
 * and back, so the right label can be switched to owned. onDestroy stops the flashing shop button
 * and clears the handler's activity reference, so late callbacks do nothing.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
 * ShopActivity.java: This defines the shop UI.
 *********************************************************************************/
public class ShopActivity extends Activity {

	/**
	 * Log tag for every Log call in this class.
	 */
	private final String TAG = "ShopActivity";
	/**
	 * Endpoint paths appended to CommonUtilities.SERVER_ADDRESS; this one returns the product
	 * lists and balance, and the next two buy a category or a paintball pack named by a product_id
	 * post field.
	 */
	private static final  String app_shop = "/shop";
    private static final  String categories_buy = "/shop/categories/buy";
    private static final  String paintballs_buy = "/shop/paintballs/buy";
    
    /**
     * Bundle keys shared by the background parsers and UIStateHandler; one message may set several
     * of them, and the handler tests each one independently, reading an absent boolean as false.
     */
    private static final String SHOP_BUTTON = "shop_button";
    private static final String SHOP_JSON = "shop_json";
    private static final String SUCCESS_NAME = "success_NAME";
    private static final String SUCCESS_PRODUCT = "success_product";
    private static final String CATEGORY_PRICE_INDEX = "category_price_index";

    /**
     * Keys for one category row message; the handler passes them straight to createCategory.
     */
    private static final String DISPLAY_CATEGORY = "display_category";
    private static final String CATEGORY_PRODUCT = "product_id";
    private static final String CATEGORY_NAME = "category_name";
    private static final String CATEGORY_PRICE = "category_price";
    private static final String CATEGORY_OWNED = "category_owned";

    /**
     * Keys for one paintball pack row message, passed to createPaintball in this order.
     */
    private static final String DISPLAY_PAINTBALL = "display_paintball";
    private static final String PAINTBALL_PRODUCT = "paintball_product";
    private static final String PAINTBALL_NAME = "paintball_name";
    private static final String PAINTBALL_COUNT = "paintball_count";
    private static final String PAINTBALL_PRICE = "paintball_price";
    private static final String PAINTBALL_SAVINGS = "paintball_savings";
    /**
     * Set only by purchase replies; CATEGORY_PRICE_UPDATE is sent together with
     * CATEGORY_PRICE_INDEX for category purchases.
     */
    private static final String DISPLAY_SUCCESS = "display_success";
    private static final String CATEGORY_PRICE_UPDATE = "category_price_update";


    /**
     * The new balance travels under BLUFF_BUCKS, and is applied only when UPDATE_BLUFF_BUCKS is
     * true.
     */
    private static final String UPDATE_BLUFF_BUCKS = "update_bluff_bucks";
    private static final String BLUFF_BUCKS = "bluff_bucks";
    
    /**
     * Views looked up in onCreate and nulled in onDestroy; they are touched only on the main
     * thread, through direct calls or the handler.
     */
    private LinearLayout progressFrame;
    private TextView bucks;
    private Button bbShop;
    private LinearLayout categories;
    private LinearLayout paintballs;
    
    /**
     * Created in onCreate on the main thread, so its messages are handled there; it must exist
     * before onResume or any worker thread sends to it.
     */
    private UIStateHandler mHandler;
    /**
     * Screen density, so dp sizes become pixels: at density 1.5, 20 dp becomes (int)(1.5*20) = 30
     * px; stays 1 until onCreate reads it.
     */
    private float density = 1;
    private Typeface font;
    
    /**
     * Last balance shown; read when the shop button is clicked, so the bucks screen gets the
     * latest value.
     */
    private int bluffBucks = 0;
    
    /**
     * bbShopFlash keeps the colour loop running; bbShopInvert picks which colour the next tick
     * paints.
     */
    private boolean bbShopFlash = true;
    private boolean bbShopInvert = false;
    
    /**
     * Price labels in creation order; a row's index is its position here, so a label must be added
     * right after its index is captured.
     */
    private ArrayList<TextView> categoryPrices = new ArrayList<TextView>();
    
    /**
     * Sound preference read in onCreate; passed to every SoundOnClickListener and also gates the
     * purchase sound.
     */
    private boolean saved_sfx = true;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {   	
    	
    	// keeps screen from locking
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_screen);

        // Read before any row is built, because every dp size below multiplies by it.
        density = getResources().getDisplayMetrics().density;

        // Built here so it binds to the main thread's Looper; worker threads send to it rather
        // than touching views.
        mHandler = new UIStateHandler(this);
        
        font = CommonUtilities.getCustomFont(getAssets());
        
    	TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
    	txt_bluffering.setTypeface(font);

    	progressFrame = (LinearLayout) findViewById(R.id.progress);
    	
    	// Sound effects setting
		SharedPreferences pref = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// Defaults to true when the preference has never been saved.
		saved_sfx = pref.getBoolean("Sound Effects", true);
		
		bbShop = (Button) findViewById(R.id.bbshop);
		bbShop.setTypeface(font);
		// Starts the flash loop after one second; the first tick paints red because bbShopInvert
		// starts false.
		bbShop.postDelayed(new Runnable() {

			@Override
			public void run() {
				changeBucksColor();
			}
			
		}, 1000);
		
		bucks = (TextView) findViewById(R.id.bucks);
		bucks.setTypeface(font, Typeface.BOLD);
		
		((TextView) findViewById(R.id.categories_title)).setTypeface(font);
		((TextView) findViewById(R.id.paintballs_title)).setTypeface(font);
		((TextView) findViewById(R.id.unlock_categories)).setTypeface(font);
		((TextView) findViewById(R.id.unlock_paintballs)).setTypeface(font);
		
		categories = (LinearLayout) findViewById(R.id.categories);
		paintballs = (LinearLayout) findViewById(R.id.paintballs);
		
		ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
		// super.onClick plays the button sound, if enabled, before the screen closes.
		btnCancel.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				finish();
			}
    	});
		
		Button btnUnlock = (Button) findViewById(R.id.unlock_button);
		// The paid build hides the unlock button and adds 20 dp of bottom padding in its place;
		// other builds wire it to open the paid app's store page.
		if (getString(R.string.device_type).equals("android_paid")) {
			btnUnlock.setVisibility(ViewGroup.GONE);
			findViewById(R.id.unlock_layout).setPadding(0, 0, 0, (int) (density*20));
		} else {
			btnUnlock.setTypeface(font);
			btnUnlock.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
				public void onClick(View v) {
					super.onClick(v);
		            // Opened through an ACTION_VIEW intent on a market: URI, so whichever app
		            // handles that scheme shows the listing.
		            Uri marketUri = Uri.parse("market://details?id=com.zendarex.bluffwarspaid");
		            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		            startActivity(marketIntent);
				}
	    	});
		}
     }
    
    /**
     * Flash loop: red is shown for 1000 ms, then blue for 500 ms, and so on; once bbShopFlash is
     * false a tick paints nothing and schedules nothing, which ends the loop.
     */
    private void changeBucksColor () {
		if (bbShopFlash) {
			if (bbShopInvert) {
				bbShop.setBackgroundResource(R.drawable.button_blue);
				bbShop.postDelayed(new Runnable() {

					@Override
					public void run() {
						changeBucksColor();
					}
					
				}, 500);
			} else {
				bbShop.setBackgroundResource(R.drawable.button_red);
				bbShop.postDelayed(new Runnable() {

					@Override
					public void run() {
						changeBucksColor();
					}
					
				}, 1000);
			}
			// Flipped after scheduling; the posted runnable runs later on the main thread, so it
			// sees the new value.
			bbShopInvert = !bbShopInvert;
		}
    }
    
    /**
     * Adds one category row to the categories list, with a 65% name button and a 35% price label.
     * It is called only from the handler, so it runs on the main thread.
     */
    private void createCategory(int productID, String name, int price, boolean owned) {
    	LinearLayout categoryLayout = new LinearLayout(ShopActivity.this);
		categoryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		categoryLayout.setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 100 and zero widths, the weights 65 and 35 act as percentages of
		// the row width.
		categoryLayout.setWeightSum(100);
			
		Button categoryButton = new Button(ShopActivity.this);
		categoryButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 65));
		categoryButton.setGravity(Gravity.CENTER);
		categoryButton.setTextColor(getResources().getColor(R.color.white));
		categoryButton.setShadowLayer(3, 1, 1, getResources().getColor(R.color.black));
		categoryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		categoryButton.setTypeface(font, Typeface.BOLD);
		categoryButton.setText(name);
		
		// Background per category product id
		switch (productID) {
			case 3: categoryButton.setBackgroundResource(R.drawable.button_history); break;
			case 6: categoryButton.setBackgroundResource(R.drawable.button_quotes); break;
			case 7: categoryButton.setBackgroundResource(R.drawable.button_creatures); break;
			case 8: categoryButton.setBackgroundResource(R.drawable.button_faces); break;
			case 9: categoryButton.setBackgroundResource(R.drawable.button_music); break;
		}
		categoryLayout.addView(categoryButton);	
		
		// Captured before the label is added, so it equals the label's position: the third
		// category built gets index 2.
		final int index = categoryPrices.size();
		categoryButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				// owned is fixed when the row is built; a purchase in this session changes only
				// the label, and the flag is read again when onResume rebuilds the rows.
				if (owned) {
	    			Message msg = mHandler.obtainMessage();
	    			Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message", getString(R.string.you_own_this));
					msg.setData(b);
					mHandler.sendMessage(msg);
				} else {
					// Type 0 sends the reply to parsePurchaseCategory, with index carried along;
					// the int id is sent as text.
					postPurchase(index, 0, categories_buy, ""+productID, name);
				}
			}
    	});
		
		TextView categoryPrice = new TextView(ShopActivity.this);
		categoryPrice.setId(1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 35);
		lp.setMargins(0, 0, 0, (int) (density*5));
        categoryPrice.setLayoutParams(lp);
		categoryPrice.setGravity(Gravity.CENTER);
		categoryPrice.setTextColor(getResources().getColor(R.color.white));
		categoryPrice.setTypeface(font, Typeface.BOLD);
		categoryPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// Unowned rows show the locale-formatted price, and owned rows show the owned text
		// instead.
		if (!owned) {
			categoryPrice.setText(CommonUtilities.localeFormat(getResources(), price));
		} else {
			categoryPrice.setText(getString(R.string.owned));
		}
		categoryPrice.setPadding((int) (density*5), (int) (density*3), 0, 0);
		categoryPrice.setBackgroundResource(R.drawable.field_price);
		categoryLayout.addView(categoryPrice);
		// The add must come after the index capture above so the two stay in step.
		categoryPrices.add(categoryPrice);
		
		categories.addView(categoryLayout);
    	
    }
    
    /**
     * Adds one paintball pack row, 50 dp high, with an image button and a price area; the look of
     * both depends on productID and savings.
     */
    private void createPaintball(String productID, String name, int paintballCount, int price, int savings) {
    	LinearLayout paintballLayout = new LinearLayout(ShopActivity.this);
    	paintballLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (density*50)));
    	paintballLayout.setOrientation(LinearLayout.HORIZONTAL);
    	paintballLayout.setWeightSum(100);
			
		ImageButton paintballButton = new ImageButton(ShopActivity.this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 65);
		lp.setMargins(0, (int) (density*2), 0, 0);
		lp.gravity = Gravity.CENTER;
		paintballButton.setLayoutParams(lp);
		// Clears the default button background; ids not matched below keep no background.
		paintballButton.setBackgroundResource(0);
		paintballButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		paintballButton.setAdjustViewBounds(true);
		
		if (productID.equals("pack5")) {
			paintballButton.setBackgroundResource(R.drawable.button_pack5);
		} else if (productID.equals("pack10")) {
	        paintballButton.setBackgroundResource(R.drawable.button_pack10);
	    } else if (productID.equals("pack20")) {
			paintballButton.setBackgroundResource(R.drawable.button_pack20);
		} else if (productID.equals("pack40")) {
	        paintballButton.setBackgroundResource(R.drawable.button_pack40);
	    } else if (productID.equals("pack100")) {
			paintballButton.setBackgroundResource(R.drawable.button_pack100);
		} else if (productID.equals("pack250")) {
	        paintballButton.setBackgroundResource(R.drawable.button_pack250);
	    }
		paintballLayout.addView(paintballButton);	
		
		paintballButton.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				// Type 1 sends the reply to parsePurchasePaintball, which takes no index, so 0 is
				// passed.
				postPurchase(0, 1, paintballs_buy, productID, name);
			}
    	});
		
		// No savings gives a single price label; a positive value stacks the price over a yellow
		// note, so savings 15 shows "(Save 15%)".
		if (savings <= 0) {
			TextView priceText = new TextView(ShopActivity.this);
			LinearLayout.LayoutParams ptlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 35);
			ptlp.setMargins(0, 0, 0, (int) (density*5));
			priceText.setLayoutParams(ptlp);
			priceText.setGravity(Gravity.CENTER);
			priceText.setPadding(0, (int) (density*3), 0, 0);
			priceText.setBackgroundResource(R.drawable.field_price);
			priceText.setTextColor(getResources().getColor(R.color.white));
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			priceText.setTypeface(font, Typeface.BOLD);
			priceText.setText(CommonUtilities.localeFormat(getResources(), price));
			paintballLayout.addView(priceText);
		} else {
			LinearLayout priceLayout = new LinearLayout(ShopActivity.this);
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 35);
			plp.setMargins(0, 0, 0, (int) (density*5));
			priceLayout.setLayoutParams(plp);
			priceLayout.setOrientation(LinearLayout.VERTICAL);
			priceLayout.setBackgroundResource(R.drawable.field_price);
			priceLayout.setGravity(Gravity.CENTER);
			priceLayout.setPadding(0, (int) (density*3), 0, 0);
			paintballLayout.addView(priceLayout);
			
			TextView priceText = new TextView(ShopActivity.this);
			LinearLayout.LayoutParams ptlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// A negative bottom margin of 5 dp pulls the savings line up against the price.
			ptlp.setMargins(0, 0, 0, (int) (density*-5));
			priceText.setLayoutParams(ptlp);
			priceText.setGravity(Gravity.CENTER);
			priceText.setTextColor(getResources().getColor(R.color.white));
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			priceText.setTypeface(font, Typeface.BOLD);
			priceText.setText(CommonUtilities.localeFormat(getResources(), price));
			priceLayout.addView(priceText);
			
			TextView savingsText = new TextView(ShopActivity.this);
			savingsText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			savingsText.setGravity(Gravity.CENTER);
			savingsText.setTextColor(getResources().getColor(R.color.yellow));
			savingsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			savingsText.setTypeface(font);
			savingsText.setText("(Save "+savings+"%)");
			priceLayout.addView(savingsText);
		}
		
		paintballs.addView(paintballLayout);	
    }
    
    /** Gets the products this user can buy */
    private void getShopProducts() {

		// Run in a separate thread so we don't block the UI thread.
		Thread sendShopBucks = new Thread() {
			@Override
			public void run() {
				// A new client is made for each request, and this thread makes it.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS+app_shop);

				try {
					// Get the base post data
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(ShopActivity.this);
					// Only the shared base fields are posted; the product list needs no product
					// id.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					InputStream in = response.getEntity().getContent();
				    StringBuilder stringbuilder = new StringBuilder ();
				    BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
				    String line;
				    // readLine drops line breaks, so the lines are joined with no separator; that
				    // does not change how the JSON parses.
				    while((line = bfrd.readLine()) != null)
				    	stringbuilder.append(line);
				    
				    Log.v(TAG, stringbuilder.toString());
				    // Parsing runs on this worker thread; it only sends messages, so no views are
				    // touched here.
				    parseShopProducts(stringbuilder.toString());
				    
				} catch (Exception e) {
					// parseShopProducts handles its own JSONException, so this catch gets network,
					// IO and runtime failures; it hides the progress frame and shows the
					// connection-failed toast.
					Log.v(TAG, "Failed: "+e.toString());
	    			Message msg = mHandler.obtainMessage();
	    			Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putBoolean("display_progress", false);
					b.putString("toast_message", getString(R.string.connection_failed));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendShopBucks.start();
    }
    
    /**
     * Expects success plus a data object holding player.bluffbucks and the categories and
     * paintballs arrays, or a message when success is false. Each piece becomes a separate handler
     * message.
     */
    private void parseShopProducts(String json) {
    	JSONObject jData;
    	JSONArray jCategories;
    	JSONArray jPaintballs;
    	JSONObject jCategory;
    	JSONObject jPaintball;
    	JSONObject jPlayer;
	    JSONObject jObject;
	    
        try {
        	jObject = new JSONObject(json);
        	boolean success = jObject.getBoolean("success");
        	if (success) {
        		
        		// Get the data object
        		jData = jObject.getJSONObject("data");
        		
        		// Get player bluffbucks object
        		jPlayer = jData.getJSONObject("player");
        		
        		// Get categories array
        		jCategories = jData.getJSONArray("categories");
        		
        		// Get paintballs array
        		jPaintballs = jData.getJSONArray("paintballs");
        		
        		// One message per category; messages from this thread are handled in send order,
        		// so rows appear in array order. If a later entry fails to parse, the rows already
        		// sent stay on screen.
        		for (int i=0; i<jCategories.length(); i++) {
        			jCategory = jCategories.getJSONObject(i);
        			Log.v(TAG, "Category: "+jCategory);
        			
        			Message msg = mHandler.obtainMessage();
    				Bundle b = new Bundle();
    				b.putBoolean(DISPLAY_CATEGORY, true);
    				b.putInt(CATEGORY_PRODUCT, jCategory.getInt("product_id"));
    				b.putString(CATEGORY_NAME, jCategory.getString("category_name"));
    				b.putInt(CATEGORY_PRICE, jCategory.getInt("bluffbucks"));
    				b.putBoolean(CATEGORY_OWNED, jCategory.getBoolean("user_owns"));
    				msg.setData(b);
    				mHandler.sendMessage(msg);
        		}
        		
			    for (int i=0; i<jPaintballs.length(); i++) {
					jPaintball = jPaintballs.getJSONObject(i);
					Log.v(TAG, "Paintball: "+jPaintball);
					
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean(DISPLAY_PAINTBALL, true);
					b.putString(PAINTBALL_PRODUCT, jPaintball.getString("product_id"));
					b.putString(PAINTBALL_NAME, jPaintball.getString("name"));
					b.putInt(PAINTBALL_COUNT, jPaintball.getInt("paintballs"));
					b.putInt(PAINTBALL_PRICE, jPaintball.getInt("bluffbucks"));
					b.putInt(PAINTBALL_SAVINGS, jPaintball.getInt("savings"));
					msg.setData(b);
					mHandler.sendMessage(msg);
			    }
			    
			    // Sent after all row messages, so the progress frame hides, the balance shows and
			    // the shop button gets its click handler only once every row is queued.
			    Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean(UPDATE_BLUFF_BUCKS, true);
				b.putInt(BLUFF_BUCKS, jPlayer.getInt("bluffbucks"));
				b.putBoolean(SHOP_BUTTON, true);
				// The raw reply is kept for the bucks screen, which receives it as an intent
				// extra.
				b.putString(SHOP_JSON, json);
				msg.setData(b);
				mHandler.sendMessage(msg);

			    
        	} else {
        		// The server refused, so its own message is shown in an alert and the progress
        		// frame is hidden.
        		Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
        	}
        } catch (JSONException e) {
        	// Malformed or incomplete JSON shows the loading-failed toast and hides the progress
        	// frame.
        	Log.e(TAG, "Error parsing json: "+e.toString());
        	Message msg = mHandler.obtainMessage();
        	Bundle b = new Bundle();
        	b.putBoolean("display_toast", true);
        	b.putBoolean("display_progress", false);
        	b.putString("toast_message", getString(R.string.loading_failed));
        	msg.setData(b);
        	mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Posts a purchase on a worker thread and passes the reply to the parser chosen by type: 0 for
     * categories, 1 for paintballs. index is used only by the category path.
     */
    private void postPurchase(final int index, final int type, final String app_target, final String product_id, final String product_name) {
    	 
		// Run in a separate thread so we don't block the UI thread.
		Thread sendPurchase = new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.SERVER_ADDRESS+app_target);
		
				try {
					// Get the base post data
					List<NameValuePair> nameValuePairs = CommonUtilities.retrievePostData(ShopActivity.this);
					// Added after the base fields so the endpoint knows which product is being
					// bought.
					nameValuePairs.add(new BasicNameValuePair("product_id", product_id));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					InputStream in = response.getEntity().getContent();
				    StringBuilder stringbuilder = new StringBuilder ();
				    BufferedReader bfrd = new BufferedReader(new InputStreamReader(in), 1024);
				    String line;
				    while((line = bfrd.readLine()) != null)
				    	stringbuilder.append(line);
				    
				    Log.v(TAG, stringbuilder.toString());
				    // Any other type value logs the reply and shows nothing.
				    switch (type) {
				    	case 0:	parsePurchaseCategory(index, product_name, stringbuilder.toString()); break;
				    	case 1: parsePurchasePaintball(product_name, stringbuilder.toString()); break;
				    }
				    
				} catch (Exception e) {
					// Unlike the product load, this failure message has no display_progress key,
					// so the progress frame is left as it is.
					Log.v(TAG, "Failed: "+e.toString());
	    			Message msg = mHandler.obtainMessage();
	    			Bundle b = new Bundle();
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
     * Turns a category purchase reply into one message carrying the new balance, the success toast
     * and the label update. The handler applies them in its fixed order.
     */
    private void parsePurchaseCategory(int index, String name, String json) {
    	
    	JSONObject jData;
	    JSONObject jObject;
	    
        try {
        	jObject = new JSONObject(json);
        	boolean success = jObject.getBoolean("success");
        	if (!success) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
        	} else {
        		
        		// Get the data object
        		jData = jObject.getJSONObject("data");

        		Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean(UPDATE_BLUFF_BUCKS, true);
				// The balance comes from bluffbucks_after in the reply, not from subtracting the
				// price locally.
				b.putInt(BLUFF_BUCKS, jData.getInt("bluffbucks_after"));
				b.putBoolean(DISPLAY_SUCCESS, true);
				// Appended after the name in the toast: a category named History reads as the
				// success text, then History, then Category.
				b.putString(SUCCESS_PRODUCT, "Category");
				b.putString(SUCCESS_NAME, name);
				b.putBoolean(CATEGORY_PRICE_UPDATE, true);
				// The index given to createCategory, so updatePrice changes the label of the row
				// that was tapped.
				b.putInt(CATEGORY_PRICE_INDEX, index);
				msg.setData(b);
				mHandler.sendMessage(msg);
				
        	}
        } catch (JSONException e) {
        	// Parse errors here show the connection-failed text, not the loading-failed text used
        	// for the product list.
        	Log.e(TAG, "Error parsing json: "+e.toString());
        	Message msg = mHandler.obtainMessage();
        	Bundle b = new Bundle();
        	b.putBoolean("display_toast", true);
        	b.putString("toast_message", getString(R.string.connection_failed));
        	msg.setData(b);
        	mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Same flow as parsePurchaseCategory but with no label update, since pack rows have no owned
     * state.
     */
    private void parsePurchasePaintball(String name, String json) {
    	
    	JSONObject jData;
	    JSONObject jObject;
	    
        try {
        	jObject = new JSONObject(json);
        	boolean success = jObject.getBoolean("success");
        	if (!success) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
        	} else {
        		
        		// Get the data object
        		jData = jObject.getJSONObject("data");

        		Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean(UPDATE_BLUFF_BUCKS, true);
				b.putInt(BLUFF_BUCKS, jData.getInt("bluffbucks_after"));
				b.putBoolean(DISPLAY_SUCCESS, true);
				b.putString(SUCCESS_PRODUCT, "Paintballs");
				b.putString(SUCCESS_NAME, name);
				msg.setData(b);
				mHandler.sendMessage(msg);
				
        	}
        } catch (JSONException e) {
        	Log.e(TAG, "Error parsing json: "+e.toString());
        	Message msg = mHandler.obtainMessage();
        	Bundle b = new Bundle();
        	b.putBoolean("display_toast", true);
        	b.putString("toast_message", getString(R.string.connection_failed));
        	msg.setData(b);
        	mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Marks a row as owned by its creation index; it runs on the main thread through the handler,
     * and an index outside the list makes get throw.
     */
    public void updatePrice(int index) {
    	TextView categoryPrice = categoryPrices.get(index);
    	categoryPrice.setText(getString(R.string.owned));
    }
    
    /**
     * Plays the purchase sound only when sound effects are on, then shows a toast built from the
     * success text, the product name and its kind.
     */
    public void displaySuccess(String name, String product) {
    	if (saved_sfx) {
	    	// A new player is made for each purchase and released in its completion callback.
	    	final MediaPlayer mp = MediaPlayer.create(ShopActivity.this, R.raw.cash_register);
	    	mp.setOnCompletionListener(new OnCompletionListener() {
		
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();	
				}
				
			});
	    	mp.start();
    	}
    	Toast.makeText(ShopActivity.this, getString(R.string.success_purchase)+" "+name+" "+product, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Wires the flashing shop button; it has no click handler until the product list has loaded.
     */
    public void displayShopButton(final String shop_json) {
    	bbShop.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				// Only when CommonUtilities.isAndroidAPI(5) holds does the bucks screen open;
				// otherwise an alert says in-app purchases are not supported.
				if(CommonUtilities.isAndroidAPI(5)) {
					Intent bucksScreen = new Intent(ShopActivity.this, BucksActivity.class);
					bucksScreen.putExtra("SHOP_JSON", shop_json);
					// bluffBucks is read at click time, so it reflects any purchase made since the
					// list loaded.
					bucksScreen.putExtra("BLUFF_BUCKS", bluffBucks);
					startActivity(bucksScreen);
				} else {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_progress", false);
					b.putBoolean("display_alert", true);
					b.putString("alert_title", getString(R.string.error_title));
					b.putString("alert_message", getString(R.string.in_app_purchases_not_supported));
					b.putString("alert_button", getString(R.string.okay));
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
    	});
    }
    
    /**
     * Stores the balance and shows it in the local number format.
     */
    public void displayBluffBucks(int amount) {
    	
    	bluffBucks = amount;
    	bucks.setText(CommonUtilities.localeFormat(getResources(), bluffBucks));
		Log.v(TAG, "Bluff Bucks: "+bluffBucks);
    }
    
    /**
     * INVISIBLE keeps the frame's layout space, so the screen does not shift when loading ends.
     */
    public void showBluffering(boolean show) {
		if (show) {
			progressFrame.setVisibility(ViewGroup.VISIBLE);
		} else {
			progressFrame.setVisibility(ViewGroup.INVISIBLE);
		}
	}
    
    @Override
    public void onResume() {
    	// Every resume clears the rows and reloads them, so returning from another screen
    	// refreshes the balance and ownership.
    	super.onResume();
    	
    	// Verify network connection (This program won't work without it)
        if (!CommonUtilities.isNetworkAvailable(ShopActivity.this)) {
   			// With no network nothing is loaded and the progress frame keeps its current
   			// visibility.
   			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message", getString(R.string.no_internet));
			msg.setData(b);
			mHandler.sendMessage(msg);
		} else {
			// Shown before the request starts; the reply or failure handler hides it again.
			progressFrame.setVisibility(ViewGroup.VISIBLE);
			categories.removeAllViews();
			paintballs.removeAllViews();
			getShopProducts();
		}
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	if (hasFocus) {
    		// Reapplied each time the window gains focus, once the views have been laid out.
    		CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
    		CommonUtilities.fixBackgroundRepeat(findViewById(R.id.categories_bg_white));
    		CommonUtilities.fixBackgroundRepeat(findViewById(R.id.paintballs_bg_white));
    	}
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session; onStop ends it, so the two calls stay paired.
		FlurryAgent.onStartSession(ShopActivity.this, getString(R.string.flurry_key));
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(ShopActivity.this);
	}
    
  	@Override
    public void onDestroy() {
    	super.onDestroy();
    	CommonUtilities.unbindDrawables(findViewById(R.id.screen));
    	// Stops the flash loop; a tick already posted finds this false and returns before touching
    	// bbShop, which is nulled next.
    	bbShopFlash = false;
    	progressFrame = null;
    	bucks = null;
    	bbShop = null;
    	categories = null;
    	paintballs = null;
    	categoryPrices = null;
    	// Requests still running post their replies to the handler, which drops them from here on
    	mHandler.mActivity.clear();
		// Asks for a garbage collection after the views and references are dropped.
		System.gc();
		Log.v(TAG, "Destroyed");
    }
    
    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a destroyed
     * screen alive. It turns each message's flags into calls on the main thread.
     */
    private static final class UIStateHandler extends Handler {
    	  
    	private final WeakReference<ShopActivity> mActivity;
    	  
    	public UIStateHandler(ShopActivity activity){
    		mActivity = new WeakReference<ShopActivity>(activity);
    	}
    	  
    	@Override
    	public void handleMessage(Message msg) {
    		
    		// Null after onDestroy clears the reference or after the activity is collected; the
    		// message is then dropped.
    		ShopActivity act = mActivity.get();
    		if (act == null)
    			return;
    		
    		if (msg.getData().getBoolean("display_toast")) {
    			Toast.makeText(act, msg.getData().getString("toast_message"), Toast.LENGTH_SHORT).show();
    	    }
    		
    		if (msg.getData().getBoolean("display_alert")) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(act);
    			builder.setTitle(msg.getData().getString("alert_title"))
    					.setMessage(msg.getData().getString("alert_message"))
    			 		.setCancelable(false)
    			 		.setIcon(msg.getData().getInt("alert_icon"))
    			 		.setPositiveButton(msg.getData().getString("alert_button"), null);
    			AlertDialog alert = builder.create();
    			alert.show();
    	    }
    		
    		// Tested with containsKey because false means hide the frame, while a missing key
    		// means leave it alone.
    		if (msg.getData().containsKey("display_progress")) {
    			act.showBluffering(msg.getData().getBoolean("display_progress"));
    		}
    		
    		// Comes before the success and label checks, so one purchase message updates the
    		// balance first, then the toast, then the price label.
    		if (msg.getData().getBoolean(UPDATE_BLUFF_BUCKS)) {
    			act.displayBluffBucks(msg.getData().getInt(BLUFF_BUCKS));
    		}
    		
    		if (msg.getData().getBoolean(DISPLAY_CATEGORY)) {
    			act.createCategory(msg.getData().getInt(CATEGORY_PRODUCT), msg.getData().getString(CATEGORY_NAME),
    					msg.getData().getInt(CATEGORY_PRICE), msg.getData().getBoolean(CATEGORY_OWNED));
    		}
    		
    		if (msg.getData().getBoolean(DISPLAY_PAINTBALL)) {
    			act.createPaintball(msg.getData().getString(PAINTBALL_PRODUCT), msg.getData().getString(PAINTBALL_NAME),
    					msg.getData().getInt(PAINTBALL_COUNT), msg.getData().getInt(PAINTBALL_PRICE), msg.getData().getInt(PAINTBALL_SAVINGS));
    		}
    		
    		if (msg.getData().getBoolean(SHOP_BUTTON)) {
    			act.displayShopButton(msg.getData().getString(SHOP_JSON));
    		}
    		
    		if (msg.getData().getBoolean(DISPLAY_SUCCESS)) {
    			act.displaySuccess(msg.getData().getString(SUCCESS_NAME), msg.getData().getString(SUCCESS_PRODUCT));
    		}
    		
    		if (msg.getData().getBoolean(CATEGORY_PRICE_UPDATE)) {
    			act.updatePrice(msg.getData().getInt(CATEGORY_PRICE_INDEX));
    		}
    	}
    }
}
