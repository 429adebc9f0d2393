/*
 * Drives the new-game screens under Robolectric against the test server, with two freshly
 * registered players of which only me is signed in to the app. Each 1 vs 1 test opens Create,
 * picks one-on-one play and follows the screens that start: a random pairing, a search by username
 * or email, or a Facebook friend. Group games are built on the select screen by filling slots
 * through the search screen and handing its result back. Outcomes are checked on the server
 * through playersOf, which reads my active games. Failures are staged through the shared
 * ERROR_PAGES and DROPPED path lists and the facebook.user system property, which @After clears.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** New 1 vs 1 games (random, by username or email, a Facebook friend) and group games. */
public class NewGameTest extends AppTestCase {
	/**
	 * Signed in to the app for every test; opponent only acts through direct server calls.
	 */
	private JSONObject me;
	private JSONObject opponent;

	@Before
	public void players() throws Exception {
		me = register(uniqueName());
		opponent = register(uniqueName());
		signIn(me);
		// Clearing the active Facebook session keeps one left by an earlier test from changing
		// what the screens do here.
		com.facebook.Session.setActiveSession(null);
	}

	@After
	public void noFacebookUser() {
		// Set by the Facebook tests to point at their temp JSON file; clearing it keeps that file
		// from reaching later tests.
		System.clearProperty("facebook.user");
	}

	/**
	 * Launches Create, taps the one-vs-one button and returns whatever screen that tap started.
	 */
	private Activity oneOne() throws Exception {
		Activity create = launch(new Intent(context(), CreateActivity.class));
		click(create, R.id.onevone);
		return next(create);
	}

	/**
	 * Looks up the game's players among my active games by game_id; an unknown id gives an empty
	 * object, so a has() check fails instead of throwing.
	 */
	private JSONObject playersOf(int game) throws Exception {
		org.json.JSONArray games = call(me, "/player/games").getJSONObject("data").getJSONArray("active_games");
		for (int i = 0; i < games.length(); i++) {
			if (games.getJSONObject(i).getInt("game_id") == game) {
				return games.getJSONObject(i).getJSONObject("players");
			}
		}
		return new JSONObject();
	}

	@Test
	public void randomOpponentsArePaired() throws Exception {
		Activity oneOne = oneOne();
		click(oneOne, R.id.random);
		Activity category = next(oneOne);
		assertTrue(category instanceof CategoryActivity);
		// Falls back to -1 when the extra is missing, which matches no game in playersOf.
		int game = category.getIntent().getIntExtra("game_id", -1);
		// Making the first question (category 1) puts my waiting game at the bluff stage before
		// anyone joins it.
		call(me, "/engine/game/" + game + "/question", "category_id", "1");

		// The opponent's own random request is paired into my open game, so it gets my game_id and
		// the question's G_BLUFF_QUESTION state.
		JSONObject paired = newGame(opponent, "1v1_random");
		assertEquals(game, paired.getInt("game_id"));
		assertEquals("G_BLUFF_QUESTION", paired.getString("current_state"));
		assertTrue(playersOf(game).has(opponent.getString("player_id")));
	}

	@Test
	public void newGameOnAnErrorPageOrLeftWhileRequesting() throws Exception {
		Activity oneOne = oneOne();
		// While /engine/game/ is on the error list, the random start fails: the test expects the
		// connection_failed toast and the progress spinner hidden again.
		ERROR_PAGES.add("/engine/game/");
		click(oneOne, R.id.random);
		waitFor(() -> oneOne.getString(R.string.connection_failed).equals(toast()));
		assertEquals(View.INVISIBLE, oneOne.findViewById(R.id.progress).getVisibility());
		// Cleared so the following requests reach the server normally.
		ERROR_PAGES.clear();

		click(oneOne, R.id.username);
		Activity search = next(oneOne);
		type(search, R.id.search, "nobody");
		// The search for an unknown name and then a second random start are each left while their
		// request is still running.
		leaveWhileRequesting(false, () -> {
			click(search, R.id.submit);
			return search;
		});
		leaveWhileRequesting(false, () -> {
			click(oneOne, R.id.random);
			return oneOne;
		});

		// A group game whose creation fails once its screen is gone
		Activity select = launch(new Intent(context(), SelectActivity.class));
		// Two slots are filled so that start has enough players to send the create request.
		addPlayer(select, 0, R.id.username, opponent.getString("username"));
		addPlayer(select, 1, R.id.username, register(uniqueName()).getString("username"));
		// With /engine/game/ on the dropped list, the create request gets no normal reply while
		// the screen goes away.
		DROPPED.add("/engine/game/");
		leaveWhileRequesting(false, () -> {
			click(select, R.id.start);
			return select;
		});
	}

	/**
	 * Taps the chosen search button on the one-vs-one screen, types the query and submits; the
	 * returned search screen may still be waiting on its request.
	 */
	private Activity search(Activity oneOne, int button, String query) throws Exception {
		click(oneOne, button);
		Activity search = next(oneOne);
		type(search, R.id.search, query);
		click(search, R.id.submit);
		return search;
	}

	@Test
	public void byUsernameOrEmail() throws Exception {
		Activity oneOne = oneOne();
		Activity search = search(oneOne, R.id.username, opponent.getString("username"));
		Activity category = next(search);
		// The new game found by username must already list the opponent among its players.
		assertTrue(playersOf(category.getIntent().getIntExtra("game_id", -1)).has(opponent.getString("player_id")));
		// On the way home from the new game, the search closes too
		prefs().edit().putBoolean("Go Home", true).commit();
		backTo(search);
		assertTrue(search.isFinishing());
		// Reset so later screens in this test aren't sent home.
		prefs().edit().putBoolean("Go Home", false).commit();

		search = search(oneOne, R.id.email, opponent.getString("username") + "@mail.example");
		TextView field = search.findViewById(R.id.search);
		// Only the class bits of the input type are compared, so the email field must be plain
		// text rather than, say, a number or phone field.
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
		assertTrue(next(search) instanceof CategoryActivity);
	}

	@Test
	public void searchRefusals() throws Exception {
		Activity oneOne = oneOne();
		// An empty query gives blank_fields, "no body" fails on its space, "nobody" finds no
		// player, and my own name is refused.
		Activity search = search(oneOne, R.id.username, "");
		assertEquals(search.getString(R.string.blank_fields), toast());
		type(search, R.id.search, "no body");
		click(search, R.id.submit);
		assertEquals(search.getString(R.string.not_alphanumeric), toast());
		type(search, R.id.search, "nobody");
		click(search, R.id.submit);
		assertEquals(search.getString(R.string.no_player_found), alertMessage());
		// Resetting the dialogs before the self-search lets alertMessage read the new dialog
		// instead of the no-player one.
		ShadowAlertDialog.reset();
		type(search, R.id.search, me.getString("username"));
		click(search, R.id.submit);
		assertEquals("You cannot play against yourself.", alertMessage());
	}

	@Test
	public void withAFacebookFriend() throws Exception {
		// The friend account is registered with Facebook auth and the same facebook_id as the
		// installed friend written to the file below, so choosing that friend starts a game with
		// this account.
		JSONObject friend = post("/accounts/register", "facebook_id", "4242", "facebook_display_name", "Fred F.",
				"username", uniqueName(), "email", "", "password", "4242", "password_again", "4242", "auth_type",
				"facebook_id", "avatar_id", "4242", "device_token", "", "device_type", "android_free").getJSONObject("data");
		File file = File.createTempFile("facebook", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "{\"me\": {\"id\": \"77\", \"email\": \"me@mail.example\", \"first_name\": \"Me\","
				+ " \"last_name\": \"Myself\"}, \"friends\": [{\"id\": \"4242\", \"name\": \"Fred Friend\", \"first_name\": \"Fred\","
				+ " \"last_name\": \"Friend\", \"installed\": true}, {\"id\": \"99\", \"name\": \"Nina New\", \"first_name\": \"Nina\","
				+ " \"last_name\": \"New\"}]}");
		// The screens read the user and friends from this file; @After clears the property.
		System.setProperty("facebook.user", file.getPath());

		Activity oneOne = oneOne();
		click(oneOne, R.id.facebook);
		Activity facebook = next(oneOne);
		ListView play = facebook.findViewById(R.id.play_list);
		waitFor(() -> play.getAdapter() != null);
		// One friend can be played; the invite list holds two entries.
		assertEquals(1, play.getAdapter().getCount());
		ListView invite = facebook.findViewById(R.id.invite_list);
		assertEquals(2, invite.getAdapter().getCount());

		click(facebook, R.id.invite);
		// Row 1 of the invite list is the friend without the app, and the toast names them.
		shadowOf(invite).performItemClick(1);
		assertEquals("Invite Nina New to Play!", toast());

		// Reset so the toast count below covers only the share step.
		ShadowToast.reset();
		click(facebook, R.id.share);
		// The story is posted: neither the error nor the cancel toast shows beside the share one
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(facebook.getString(R.string.share_action)));
		assertFalse(ShadowToast.showedToast("Error posting story") || ShadowToast.showedToast("Publish cancelled"));

		// Tapping the one playable friend opens the category screen for a game whose players
		// include the registered friend.
		shadowOf(play).performItemClick(0);
		Activity category = next(facebook);
		assertTrue(playersOf(category.getIntent().getIntExtra("game_id", -1)).has(friend.getString("player_id")));
	}

	@Test
	public void facebookFriendsFailingIncompleteOrLate() throws Exception {
		// Opened directly with the search and game type extras, without going through Create.
		Intent facebook = new Intent(context(), FacebookActivity.class).putExtra("Search Type", "facebook_id")
				.putExtra("Game Type", "1v1_friends");
		File file = File.createTempFile("facebook", ".json");
		file.deleteOnExit();
		System.setProperty("facebook.user", file.getPath());
		// No friends list comes: the request failed
		Files.writeString(file.toPath(), "{\"me\": {\"id\": \"77\"}}");
		Activity failed = launch(facebook);
		waitFor(() -> failed.getString(R.string.connection_failed).equals(toast()));
		assertEquals(View.INVISIBLE, failed.findViewById(R.id.progress).getVisibility());

		// Two friends, one with no last name and one marked installed; the invite list then holds
		// one entry.
		Files.writeString(file.toPath(), "{\"me\": {\"id\": \"77\"}, \"friends\": [{\"id\": \"5\", \"name\": \"Nell\","
				+ " \"first_name\": \"Nell\"}, {\"id\": \"6\", \"name\": \"Al All\", \"first_name\": \"Al\", \"last_name\": \"All\","
				+ " \"installed\": true}]}");
		Activity partial = launch(facebook);
		ListView invite = partial.findViewById(R.id.invite_list);
		waitFor(() -> invite.getAdapter() != null);
		assertEquals(1, invite.getAdapter().getCount());

		// The friends come once the screen is gone
		org.robolectric.Robolectric.buildActivity(FacebookActivity.class, facebook).create().destroy();
		idle();
		Activity searching = launch(facebook);
		ListView play = searching.findViewById(R.id.play_list);
		waitFor(() -> play.getAdapter() != null);
		// A friend is tapped and the screen is left while the game request runs.
		leaveWhileRequesting(false, () -> {
			shadowOf(play).performItemClick(0);
			return searching;
		});
	}

	/** Adds a player in the group screen's first free slot, found by the search screen. */
	private void addPlayer(Activity select, int slot, int button, String query) throws Exception {
		LinearLayout slots = select.findViewById(R.id.players);
		// Slot n's "+" button sits under child 2n of the players layout, so slot 1 is child 2.
		find(slots.getChildAt(2 * slot), "+").performClick();
		idle();
		click(select, button);
		// The search is launched from the intent the select screen started, and once it finishes
		// its result code and intent are handed back through receiveResult; idle() then lets the
		// select screen show the new player.
		Intent started = shadowOf(select).getNextStartedActivity();
		Activity search = launch(started);
		type(search, R.id.search, query);
		click(search, R.id.submit);
		waitFor(search::isFinishing);
		shadowOf(select).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();
	}

	@Test
	public void groupGame() throws Exception {
		JSONObject third = register(uniqueName());
		Activity home = next(startApp());
		assertTrue(shown(home.findViewById(R.id.create)));
		// The Create button must match How to play's width to within 1 pixel.
		assertEquals(home.findViewById(R.id.howto).getWidth(), home.findViewById(R.id.create).getWidth(), 1);
		click(home, R.id.create);
		Activity create = next(home);
		click(create, R.id.groupplay);
		Activity select = next(create);

		click(select, R.id.start);
		// Starting with no players added gives the more_players alert.
		assertEquals(select.getString(R.string.more_players), alertMessage());

		addPlayer(select, 0, R.id.username, opponent.getString("username"));
		assertNotNull(find(select.findViewById(R.id.players), opponent.getString("username")));
		ShadowAlertDialog.reset();
		// Adding the same opponent again is refused with opponent_already_added, which leaves slot
		// 1 free for the third player by email.
		addPlayer(select, 1, R.id.username, opponent.getString("username"));
		assertEquals(select.getString(R.string.opponent_already_added), alertMessage());
		addPlayer(select, 1, R.id.email, third.getString("username") + "@mail.example");
		LinearLayout slots = select.findViewById(R.id.players);
		for (int i = 0; i < slots.getChildCount(); i++) {
			// Every visible slot must also be shown on screen.
			assertTrue(slots.getChildAt(i).getVisibility() != View.VISIBLE || shown(slots.getChildAt(i)));
		}
		assertTrue(shown(select.findViewById(R.id.start)));

		// The free version locks the later slots behind an upgrade
		ShadowAlertDialog.reset();
		((android.widget.FrameLayout) slots.getChildAt(4)).getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.zendarex.bluffwarspaid",
				shadowOf(select).getNextStartedActivity().getData().toString());

		click(select, R.id.start);
		Activity category = next(select);
		JSONObject players = playersOf(category.getIntent().getIntExtra("game_id", -1));
		// 3 players: me, the opponent and the third player.
		assertEquals(3, players.length());
		assertTrue(players.has(third.getString("player_id")));
	}

	@Test
	public void groupScreenSelectsFriends() throws Exception {
		// The group screen's select-friends button leads to the slot selection screen.
		Activity group = launch(new Intent(context(), GroupActivity.class));
		click(group, R.id.select_friends);
		assertTrue(next(group) instanceof SelectActivity);
	}
}
