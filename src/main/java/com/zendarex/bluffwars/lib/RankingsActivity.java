/*
 * Ranks the players of one game by their points. It reads the game either from GAME_JSON or from
 * the data of SCORE_JSON and gathers each value of its players object into a list. The list is
 * sorted by descending points and one inflated row is added per player, numbered from 1. For an
 * inactive game, the status text compares winner_id with the saved Player ID. On resume, the
 * screen closes itself when the Go Home preference is set.
 */
package com.zendarex.bluffwars.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************
 * RankingsActivity.java: The players of one game ranked by their points. It is
 * opened from a Home row (GAME_JSON and IS_INACTIVE) or after a round's results
 * (SCORE_JSON, the whole score reply).
 *********************************************************************************/
public class RankingsActivity extends Activity {

	private final String TAG = "RankingsActivity";

	private Typeface font;
	/**
	 * Obtained in onCreate and used by createRankRow to inflate each row.
	 */
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rankings_screen);

		SharedPreferences savedGame = getSharedPreferences("Bluff Wars", MODE_PRIVATE);
		// Empty when no player id is saved; it is compared with the game's winner_id below.
		String player_id = savedGame.getString("Player ID", "");
		boolean saved_sfx = savedGame.getBoolean("Sound Effects", true);

		font = CommonUtilities.getCustomFont(getAssets());
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		((TextView) findViewById(R.id.title)).setTypeface(font);
		TextView txt_status = (TextView) findViewById(R.id.status);
		txt_status.setTypeface(font);

		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new SoundOnClickListener(getApplicationContext(), saved_sfx, CommonUtilities.SOUND_BUTTON) {
			public void onClick(View v) {
				super.onClick(v);
				finish();
			}
		});

		Intent intent = getIntent();
		String game_json = intent.getStringExtra("GAME_JSON");
		// When the extra is absent, this is false and the status text is left as the layout
		// defines it.
		boolean is_inactive = intent.getBooleanExtra("IS_INACTIVE", false);

		try {
			// A Home row hands on the game itself, the score screen the whole reply around it
			JSONObject jGame = (game_json != null) ? new JSONObject(game_json)
					: new JSONObject(intent.getStringExtra("SCORE_JSON")).getJSONObject("data");
			JSONObject jPlayers = jGame.getJSONObject("players");

			List<JSONObject> players = new ArrayList<JSONObject>();
			// JSONObject keys come in no fixed order, so only the sort below decides the ranking.
			Iterator<?> keys = jPlayers.keys();
			while (keys.hasNext()) {
				players.add(jPlayers.getJSONObject((String) keys.next()));
			}

			// Most points first
			Collections.sort(players, new Comparator<JSONObject>() {
				public int compare(JSONObject p1, JSONObject p2) {
					// Returns a positive value when p2 has more points, putting p2 first: for 25
					// and 40 points it gives 40 - 25 = 15, so the 40-point player ranks above.
					// Collections.sort is stable, so players with equal points keep their list
					// order and get consecutive ranks.
					return p2.optInt("points") - p1.optInt("points");
				}
			});

			LinearLayout playersLayout = (LinearLayout) findViewById(R.id.players);
			for (int i = 0; i < players.size(); i++) {
				JSONObject jPlayer = players.get(i);
				String name = jPlayer.getString("facebook_display_name");
				// An empty Facebook display name falls back to the username.
				if (name.length() <= 0) {
					name = jPlayer.getString("username");
				}
				String avatarString = jPlayer.getString("avatar_id");
				// An empty avatar_id becomes 0, which takes the built-in avatar branch in
				// createRankRow.
				long avatar_id = avatarString.length() > 0 ? Long.parseLong(avatarString) : 0;

				// Ranks are 1-based, taken from the position after sorting.
				playersLayout.addView(createRankRow(i + 1, name, jPlayer.getInt("points"), avatar_id));
			}

			// A finished game without a winner was resigned
			if (is_inactive) {
				if (!jGame.has("winner_id")) {
					txt_status.setText(R.string.resigned);
				} else if (jGame.getString("winner_id").equals(player_id)) {
					txt_status.setText(R.string.you_won);
				} else {
					txt_status.setText(R.string.you_lost);
				}
				txt_status.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			// A parse error stops the screen from filling in; rows already added stay, and the
			// status is not set.
			Log.e(TAG, "Error parsing json: " + e.toString());
		}
	}

	private LinearLayout createRankRow(int rank, String name, int points, long avatar_id) {
		// Inflated without a parent; the caller adds the row to the players layout.
		LinearLayout rankRow = (LinearLayout) inflater.inflate(R.layout.inflate_rank, null);

		TextView rankText = (TextView) rankRow.findViewById(R.id.rank);
		rankText.setTypeface(font, Typeface.BOLD);
		// Concatenated into a String because setText with an int looks up a string resource.
		rankText.setText("" + rank);

		TextView nameText = (TextView) rankRow.findViewById(R.id.name);
		nameText.setTypeface(font);
		nameText.setText(name);

		TextView pointsText = (TextView) rankRow.findViewById(R.id.points);
		pointsText.setTypeface(font);
		pointsText.setText(CommonUtilities.localeFormat(getResources(), points));

		// Ids up to 5 are built-in avatars, larger ones Facebook profile ids
		if (avatar_id <= 5) {
			((ImageView) rankRow.findViewById(R.id.avatar)).setImageResource(CommonUtilities.getPlayerAvatar(avatar_id));
		} else {
			LinearLayout avatarLayout = (LinearLayout) rankRow.findViewById(R.id.avatar_layout);
			// The built-in image is removed and replaced by a ProfilePictureView that fills the
			// avatar layout.
			avatarLayout.removeAllViews();
			ProfilePictureView profilePic = new ProfilePictureView(this);
			profilePic.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			// The profile id is passed as the avatar_id in decimal.
			profilePic.setProfileId("" + avatar_id);
			avatarLayout.addView(profilePic);
		}

		return rankRow;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Like the other game screens, close on the way home
		if (getSharedPreferences("Bluff Wars", MODE_PRIVATE).getBoolean("Go Home", false)) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes the root view, R.id.screen, to CommonUtilities.unbindDrawables once the activity
		// is destroyed.
		CommonUtilities.unbindDrawables(findViewById(R.id.screen));
	}
}
