/*
 * Shows a Facebook friends screen with two tabs: friends who have the app installed, to start a
 * game with, and all friends, to invite. Once the session opens, the friends request fills both
 * lists. Tapping a play friend posts a search to the game server on a worker thread. Its result
 * either creates a 1v1 game and opens CategoryActivity, or, for group games, returns the found
 * player to the caller through setResult. Worker threads and async callbacks report back only
 * through UIStateHandler messages whose Bundle keys drive a toast, an alert and the progress
 * frame. Lifecycle calls are forwarded to uiHelper.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {
	private final String TAG = "FacebookActivity";
	private String player_username = "";
	/**
	 * Both paths are appended to CommonUtilities.SERVER_ADDRESS: this one for the player search
	 * POST, the next for the create-game POST.
	 */
	private final String app_search = "/player/search/bluffwars";
	private final String app_create = "/engine/game/";
	private LinearLayout progressFrame;
	/**
	 * Starts at -1, which resetTabs turns into 1 with Math.abs, so the play tab shows first; tab
	 * clicks later set it to 1 (play) or 2 (invite).
	 */
	private int activeTab = -1;
	/**
	 * btn_tabs and tabs are parallel arrays: slot 0 is the play tab and slot 1 is the invite tab.
	 */
	private ImageButton[] btn_tabs = new ImageButton[2];
	private ListView[] tabs = new ListView[2];
	private ListView playList;
	private ListView inviteList;
	private WebDialog dialog;
	private UIStateHandler mHandler;
	private UiLifecycleHelper uiHelper;
	/**
	 * Both defaults are replaced in onCreate by the launching intent's "Search Type" and "Game
	 * Type" extras.
	 */
	private String query_type = "facebook_id";
	private String game_type = "1v1_friends";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for as long as this window is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_screen);

		// Get user options
		SharedPreferences savedGame = getSharedPreferences(
				"Bluff Wars", MODE_PRIVATE);
		// Substituted for "~username~" in the share description, the feed description and the
		// invite message.
		this.player_username = savedGame.getString(
				"Player Username", "");
		// Passed to every SoundOnClickListener below, which presumably decides whether a click
		// sound plays.
		boolean saved_sfx = savedGame.getBoolean(
				"Sound Effects", true);

		// Involve Handler for UI Alert
		this.mHandler = new UIStateHandler(this);

		// Initialize facebook
		uiHelper = new UiLifecycleHelper(this, null);
		// uiHelper must see the same lifecycle as the activity, so onResume, onPause,
		// onSaveInstanceState, onActivityResult and onDestroy all forward to it below.
		uiHelper.onCreate(savedInstanceState);

		// Pull latest intent parameters
		Intent intent = getIntent();
		query_type = intent
				.getStringExtra("Search Type");
		game_type = intent
				.getStringExtra("Game Type");

		// Retrieve Typeface
		Typeface font = CommonUtilities.getCustomFont(getAssets());

		// Retrieve Navigation Buttons
		TextView txt_bluffering = (TextView) findViewById(R.id.bluffering);
		txt_bluffering.setTypeface(font);
		progressFrame = (LinearLayout) findViewById(R.id.progress);
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(font);
		ImageButton btnCancel = (ImageButton) findViewById(R.id.back);
		btnCancel.setOnClickListener(new SoundOnClickListener(
				getApplicationContext(), saved_sfx, 0) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);
				finish();
			}
		});
		ImageButton btnShare = (ImageButton) findViewById(R.id.share);
		btnShare.setOnClickListener(new SoundOnClickListener(
				getApplicationContext(), saved_sfx, 0) {
			@Override
			public void onClick(View arg0) {
				super.onClick(arg0);

				// getPackageInfo throws NameNotFoundException when the native Facebook app is
				// absent, so control drops to the catch and the web feed dialog is used; any other
				// exception while building or presenting also lands there.
				try {
					// check if Facebook app is present. If so, share via the
					// Facebook
					// app's Native Dialog...
					getPackageManager().getPackageInfo(
							"com.facebook.katana", 0);

					// Publish the post using the Android Native Dialog
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
							FacebookActivity.this)
							.setName(
									FacebookActivity.this
											.getString(R.string.facebook_name))
							.setCaption(
									FacebookActivity.this
											.getString(R.string.facebook_caption))
							.setDescription(
									FacebookActivity.this
											.getString(
													R.string.facebook_description)
											.replace(
													"~username~",
													player_username))
							.setLink(
									FacebookActivity.this
											.getString(R.string.facebook_link))
							.setPicture(
									FacebookActivity.this
											.getString(R.string.facebook_picture))
							.build();
					// Tracking the pending call lets uiHelper.onActivityResult match the native
					// dialog's result to the callback in onActivityResult.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				} catch (Exception e) {
					// fallback to Feed Dialog
					publishFeedDialog();
				}
				// The toast shows on both the native and the fallback path.
				Toast.makeText(FacebookActivity.this,
						getString(R.string.share_action), Toast.LENGTH_LONG)
						.show();
			}
		});

		// Retrieve Select Game Tabs
		playList = (ListView) findViewById(R.id.play_list);
		inviteList = (ListView) findViewById(R.id.invite_list);
		btn_tabs[0] = (ImageButton) findViewById(R.id.play);
		btn_tabs[1] = (ImageButton) findViewById(R.id.invite);
		tabs[0] = playList;
		tabs[1] = inviteList;
		// Called with the initial -1, so the play list is visible and the invite list is gone
		// before any tab is tapped.
		resetTabs(activeTab);
		for (int i = 0; i < btn_tabs.length; i++) {
			// A final copy of the loop index is needed for the anonymous listener to capture it.
			final int index = i;
			btn_tabs[i].setOnClickListener(new SoundOnClickListener(
					getApplicationContext(), saved_sfx,
					0) {
				@Override
				public void onClick(View arg0) {
					super.onClick(arg0);
					// Shifted by one because resetTabs expects 1 for play and 2 for invite.
					activeTab = index + 1;
					resetTabs(activeTab);
				}
			});
		}

		// SessionStatusCallback receives the session's state changes and starts the friends
		// request once the session is open.
		CommonUtilities.startFacebook(this, new SessionStatusCallback());
	}

	/**
	 * Class to handle Facebook session state
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * For an open session it builds a friends request limited to the listed fields and runs it
		 * asynchronously. For a closed session it only hides the progress frame. Any other state
		 * is ignored.
		 */
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			Log.v(TAG, "Session State: "
					+ session.getState());
			if (session.isOpened()) {
				Request friendRequest = Request.newMyFriendsRequest(session,
						new Request.GraphUserListCallback() {
							@Override
							public void onCompleted(List<GraphUser> users,
									Response response) {
								// The screen may be gone, with its lists, when the friends come
								if (playList == null)
									return;
								// A failed request, e.g. with no network, brings no list
								if (users == null) {
									Message msg = mHandler.obtainMessage();
									Bundle b = new Bundle();
									b.putBoolean("display_toast", true);
									b.putString("toast_message",
											getString(R.string.connection_failed));
									b.putBoolean("display_progress", false);
									msg.setData(b);
									mHandler.sendMessage(msg);
									return;
								}
								Log.v(TAG, "Friends: "
										+ users.size() + " Response: "
										+ response.toString());
								// installedList holds only friends whose "installed" flag is true,
								// while list holds every friend that parsed. An installed friend
								// becomes two separate Profile objects, one in each.
								ArrayList<Profile> installedList = new ArrayList<Profile>();
								Profile[] list = new Profile[users.size()];
								for (int i = 0; i < users.size(); i++) {
									JSONObject user;
									try {
										// Both Profiles read the same four fields, so a missing
										// field throws before list[i] is set; that friend then
										// leaves a null slot in list and no entry in
										// installedList.
										user = users.get(i).getInnerJSONObject();
										if (user.has("installed")
												&& user.getBoolean("installed"))
											installedList.add(new Profile(user
													.getString("id"), user
													.getString("name"), user
													.getString("first_name"),
													user.getString("last_name")));
										list[i] = new Profile(user
												.getString("id"), user
												.getString("name"), user
												.getString("first_name"), user
												.getString("last_name"));
									} catch (JSONException e) {
										Log.e(TAG, "Error parsing User json: "
												+ e.toString());
									}
								}

								// A friend whose record failed to parse leaves no empty slot
								ArrayList<Profile> parsed = new ArrayList<Profile>(Arrays.asList(list));
								// Nulls must go before sorting, because the comparator calls
								// getName on each element; for example, 5 friends with one bad
								// record leave an array of 4.
								parsed.removeAll(Collections.singleton(null));
								list = parsed.toArray(new Profile[parsed.size()]);

								// Create a comparator to sort by name
								Comparator<Profile> nameCompare = new Comparator<Profile>() {
									@Override
									public int compare(Profile p1, Profile p2) {
										// Uses plain String.compareTo, so the order is
										// case-sensitive: every name starting with an uppercase
										// letter sorts before any starting with a lowercase
										// letter.
										return p1.getName().compareTo(
												p2.getName());
									}
								};

								// Sort the profile names
								Collections.sort(installedList, nameCompare);
								Arrays.sort(list, nameCompare);

								// FacebookArrayAdapter takes an array, so the sorted list is
								// copied into one of exactly its size.
								Profile[] installedArray = new Profile[installedList
										.size()];
								installedList.toArray(installedArray);

								playList.setAdapter(new FacebookArrayAdapter(
										FacebookActivity.this, installedArray,
										R.string.play_new_game));
								playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> l,
											View v, int position, long id) {
										Profile profile = (Profile) l
												.getItemAtPosition(position);

										// Progress is shown before the search thread starts; it is
										// hidden again by the failure paths of the search and
										// create-game steps, but not on a successful game
										// creation.
										Message msg = mHandler.obtainMessage();
										Bundle b = new Bundle();
										b.putBoolean("display_progress", true);
										msg.setData(b);
										mHandler.sendMessage(msg);

										// The friend's Facebook id is the search value,
										// interpreted by the server according to the query_type
										// received from the intent.
										getSearchPlayer(
												profile.getFacebookID(),
												query_type);
									}
								});
								// The invite tab lists all parsed friends, including those who
								// already have the app.
								inviteList.setAdapter(new FacebookArrayAdapter(
										FacebookActivity.this, list,
										R.string.invite_friend));
								inviteList
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> l, View v,
													int position, long id) {
												Profile profile = (Profile) l
														.getItemAtPosition(position);
												// "message" and "to" are the parameters of the
												// "apprequests" web dialog, so the request is
												// addressed to this one friend.
												Bundle params = new Bundle();
												params.putString(
														"message",
														getString(
																R.string.facebook_text)
																.replace(
																		"~username~",
																		player_username));
												params.putString("to",
														profile.getFacebookID());
												showDialogWithoutNotificationBar(
														"apprequests", params);
												Toast.makeText(
														FacebookActivity.this,
														"Invite "
																+ profile.getName()
																+ " to Play!",
														Toast.LENGTH_LONG)
														.show();
											}
										});

								// Hides the progress frame only after both adapters and listeners
								// are set.
								Message msg = mHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean("display_progress", false);
								msg.setData(b);
								mHandler.sendMessage(msg);
							}
						});
				Bundle params = new Bundle();
				// Requesting "installed" is what allows the friends to be split into the play and
				// invite lists above.
				params.putString("fields",
						"id, name, first_name, last_name, installed");
				friendRequest.setParameters(params);
				friendRequest.executeAsync();
			} else if (session.isClosed() && mHandler != null) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Switch between the play and invite tabs
	 */
	private void resetTabs(int index) {
		// Math.abs maps the initial -1 to 1; after it, any value other than 1 or 2, such as 0,
		// leaves the buttons and lists unchanged.
		index = Math.abs(index);
		if (index == 1) {
			// The selected tab's button gets the "_h" image and its list becomes VISIBLE; the
			// other list is set GONE so it takes no space.
			btn_tabs[0].setImageResource(R.drawable.btn_play_fb_h);
			tabs[0].setVisibility(ListView.VISIBLE);
			btn_tabs[1].setImageResource(R.drawable.btn_invite_fb);
			tabs[1].setVisibility(ListView.GONE);
		} else if (index == 2) {
			btn_tabs[0].setImageResource(R.drawable.btn_play_fb);
			tabs[0].setVisibility(ListView.GONE);
			btn_tabs[1].setImageResource(R.drawable.btn_invite_fb_h);
			tabs[1].setVisibility(ListView.VISIBLE);
		}
	}

	/**
	 * A modified FeedDialog
	 */
	private void publishFeedDialog() {
		// Uses the same name, caption, description, link and picture as the native share dialog,
		// so both paths post the same story.
		Bundle params = new Bundle();
		params.putString("name", getString(R.string.facebook_name));
		params.putString("caption", getString(R.string.facebook_caption));
		params.putString(
				"description",
				getString(R.string.facebook_description).replace(
						"~username~", player_username));
		params.putString("link", getString(R.string.facebook_link));
		params.putString("picture", getString(R.string.facebook_picture));

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
				Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// No error and no "post_id" means the dialog closed without posting, which
						// is reported as cancelled.
						if (error == null) {
							// When the story is posted, echo the success
							// and the post ID.
							final String postId = values.getString("post_id");
							if (postId != null) {
								Toast.makeText(FacebookActivity.this,
										"Posted story, id: " + postId,
										Toast.LENGTH_SHORT).show();
							} else {
								// User clicked the Cancel button
								Toast.makeText(FacebookActivity.this,
										"Publish cancelled", Toast.LENGTH_SHORT)
										.show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							// User clicked the "x" button
							Toast.makeText(FacebookActivity.this,
									"Publish cancelled", Toast.LENGTH_SHORT)
									.show();
						} else {
							// Generic, ex: network error
							Toast.makeText(FacebookActivity.this,
									"Error posting story", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).build();

		feedDialog.show();
	}

	/**
	 * Launch a full-screen Facebook web dialog for the given action
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		// Kept in the field so its window can be made fullscreen before show(); the completion
		// listener clears the field.
		dialog = new WebDialog.Builder(this, Session.getActiveSession(),
				action, params).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null) {
							// A user cancel is silent; any other error hides the progress frame
							// and shows the no_internet alert.
							if (!(error instanceof FacebookOperationCanceledException)) {
								Message msg = mHandler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean("display_progress", false);
								b.putBoolean("display_alert", true);
								b.putString("alert_title",
										getString(R.string.error_title));
								b.putString("alert_message",
										getString(R.string.no_internet));
								b.putString("alert_button",
										getString(R.string.okay));
								msg.setData(b);
								mHandler.sendMessage(msg);
							}
						}
						dialog = null;
					}
				}).build();

		// FLAG_FULLSCREEN on the dialog's own window hides the status bar while the dialog is
		// shown.
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}

	/**
	 * Connect to server to Search User With Query Type
	 */
	private void getSearchPlayer(final String query, final String query_type) {
		// The blocking HTTP POST runs on its own thread, so every UI result below has to travel
		// through mHandler.
		final Thread sendSearch = new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						CommonUtilities.SERVER_ADDRESS + app_search);

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = CommonUtilities
							.retrievePostData(FacebookActivity.this);
					nameValuePairs
							.add(new BasicNameValuePair("query_type",
									query_type));
					nameValuePairs.add(new BasicNameValuePair("query", query));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					// Read the contents of an entity and return it as a String.
					InputStream in = response.getEntity().getContent();
					// readLine drops line breaks, so a multi-line reply is joined into one string,
					// which is harmless for JSON.
					StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					String line;
					while ((line = bfrd.readLine()) != null) {
						stringbuilder.append(line);
					}

					// Respond to successful submission
					Log.v(TAG, stringbuilder.toString());
					// Parsing runs on this worker thread.
					parseSearchResult(stringbuilder.toString());
				} catch (Exception e) {
					// Respond to failed submission
					Log.v(TAG, "Failed: " + e.toString());
					// Reached for failures while building, sending or reading the request; JSON
					// errors are handled inside parseSearchResult itself.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",
							getString(R.string.connection_failed));
					b.putBoolean("display_progress", false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendSearch.start();
	}

	/**
	 * Handle the response from server and create request to Creating Game
	 */
	private void parseSearchResult(String json) {
		// Expects {"success": bool, "message": string when it fails, "data": array of players};
		// only the first player is used.
		try {
			// Create the json parser
			JSONObject jObject = new JSONObject(json);

			// Check whether the search succeeded
			boolean success = jObject.getBoolean("success");
			if (!success) {
				// Handle failed request
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message", jObject.getString("message"));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else if (jObject.isNull("data")) {
				// Handle empty query
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("display_progress", false);
				b.putBoolean("display_alert", true);
				b.putString("alert_title", getString(R.string.error_title));
				b.putString("alert_message",
						getString(R.string.no_latest_version));
				b.putString("alert_button", getString(R.string.okay));
				msg.setData(b);
				mHandler.sendMessage(msg);
			} else {
				// Fetch the first player's properties
				JSONObject jPlayer = jObject.getJSONArray(
						"data").getJSONObject(0);

				// Find who you want to play with and create game
				if (game_type.equals("1v1_friends")) {

					// The found player's id is sent to the create-game call as the only opponent.
					int user_id = jPlayer.getInt("user_id");
					postCreateGame(game_type, user_id);
				} else if (game_type.equals("group_friends")) {

					// The caller receives the id as a string under "Search ID" and the whole
					// player object as JSON text under "Search JSON".
					Intent resultIntent = new Intent();
					resultIntent.putExtra("Search ID",
							jPlayer.getString("user_id"));
					resultIntent.putExtra("Search JSON",
							jPlayer.toString());
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message",
					getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Connect to server to Create a Game
	 */
	private void postCreateGame(final String game_type, final int user_id) {
		// Follows the same pattern as getSearchPlayer: form POST, reply read line by line, then
		// parsing on this thread.
		final Thread sendCreateGame = new Thread() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						CommonUtilities.SERVER_ADDRESS + app_create);

				try {
					// Add your data
					List<NameValuePair> nameValuePairs = CommonUtilities
							.retrievePostData(FacebookActivity.this);
					nameValuePairs.add(new BasicNameValuePair("game_type",
							game_type));
					// The opponents field carries a single numeric id, converted to text.
					nameValuePairs.add(new BasicNameValuePair("opponents",
							user_id + ""));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);

					// Read the contents of an entity and return it as a String.
					InputStream in = response.getEntity().getContent();
					StringBuilder stringbuilder = new StringBuilder();
					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(in), 1024);
					String line;
					while ((line = bfrd.readLine()) != null) {
						stringbuilder.append(line);
					}

					// Respond to successful submission
					Log.v(TAG, stringbuilder.toString());
					parseCreateGame(stringbuilder.toString());

				} catch (Exception e) {
					// Respond to failed submission
					Log.v(TAG, "Failed: " + e.toString());
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("display_toast", true);
					b.putString("toast_message",
							getString(R.string.connection_failed));
					b.putBoolean("display_progress", false);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		sendCreateGame.start();
	}

	/**
	 * Handle the response from server to transition into CategoryScreen
	 */
	private void parseCreateGame(String json) {
		// Expects {"success": bool, "message": string when it fails, "data": {"game_id": int}}.
		try {
			// Create the json parser
			JSONObject jObject = new JSONObject(json);

			// Check whether the game was created
			boolean success = jObject.getBoolean("success");
			if (!success) {
				// Handle failed request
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
				// Fetch data from Game
				JSONObject jData = jObject.getJSONObject("data");

				// Go to CategoryScreen for the created game
				Intent categoryScreen = new Intent(FacebookActivity.this,
						CategoryActivity.class);
				categoryScreen.putExtra("game_id", jData.getInt("game_id"));
				// This activity is not finished here, so it stays on the back stack beneath
				// CategoryActivity.
				startActivity(categoryScreen);
			}

		} catch (JSONException e) {
			Log.e(TAG, "Error parsing json: " + e.toString());
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("display_toast", true);
			b.putString("toast_message",
					getString(R.string.connection_failed));
			b.putBoolean("display_progress", false);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Show Progress
	 */
	public void showBluffering(boolean show) {
		// INVISIBLE keeps the frame's space in the layout, unlike GONE.
		if (show)
			progressFrame.setVisibility(LinearLayout.VISIBLE);
		else
			progressFrame.setVisibility(LinearLayout.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPref = getSharedPreferences(
				"Bluff Wars", MODE_PRIVATE);
		// Any time this screen returns to the front while the stored "Go Home" flag is set, it
		// closes itself; uiHelper.onResume still runs after finish().
		boolean go_home = sharedPref.getBoolean("Go Home",
				false);
		if (go_home)
			finish();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();

		// Detaches the drawables under the root view before the view references are dropped.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
		// References are dropped after uiHelper.onDestroy. The handler stays for requests still
		// running, and drops their replies from here on.
		this.progressFrame = null;
		this.btn_tabs = null;
		this.tabs = null;
		this.playList = null;
		this.inviteList = null;
		this.uiHelper = null;
		this.dialog = null;
		this.mHandler.mActivity.clear();
		// System.gc is only a request to the runtime and may do nothing.
		System.gc();
		Log.v(TAG, "Destroyed");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets uiHelper complete the native share dialog call tracked in the
		// share button's listener; the callback only logs the outcome.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e("Activity",
								String.format("Error: %s", error.toString()));
					}

					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i("Activity", "Success!");
					}
				});
	}

	/**
	 * Re-applies the background repeat when the window gains focus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			CommonUtilities.fixBackgroundRepeat(findViewById(R.id.screen));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session starts here and ends in onStop, matching the visible lifetime of
		// the screen.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Class to handle the UI state from outside thread
	 */
	private static final class UIStateHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * onDestroy clears it outright.
		 */
		private final WeakReference<FacebookActivity> mActivity;

		public UIStateHandler(FacebookActivity activity) {
			mActivity = new WeakReference<FacebookActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the activity is gone or onDestroy has cleared the reference, every message is
			// dropped.
			FacebookActivity act = mActivity.get();
			if (act == null)
				return;
			// Handle Toast
			if (msg.getData().getBoolean("display_toast")) {
				Toast.makeText(act, msg.getData().getString("toast_message"),
						Toast.LENGTH_SHORT).show();
			}
			// Handle Alert
			if (msg.getData().getBoolean("display_alert")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// No sender here puts "alert_icon", so getInt returns 0 and setIcon receives no
				// icon resource.
				builder.setTitle(msg.getData().getString("alert_title"))
						.setMessage(msg.getData().getString("alert_message"))
						.setCancelable(false)
						.setIcon(msg.getData().getInt("alert_icon"))
						.setPositiveButton(
								msg.getData().getString("alert_button"), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Handle Progress
			if (msg.getData().containsKey("display_progress")) {
				act.showBluffering(msg.getData()
						.getBoolean("display_progress"));
			}
		}
	}
}
