/*
 * Tests the home screen against games built by direct server calls: which table each game's row
 * lands in and the labels it shows, which screen Play opens for each stage of a round, nudge,
 * resign, remove and rematch from a row, the review prompt, rankings reached from a group game's
 * row, and push messages that notify and refresh the list. Before each test two fresh accounts are
 * registered and the first is signed in. Rows are looked up by a view id equal to the game id, and
 * two find overloads search either views by text or raw JSON by game id.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home list, its rows' actions, a game's rankings, and push messages. */
public class HomeTest extends AppTestCase {
	private JSONObject me;
	private JSONObject opponent;

	@Before
	public void players() throws Exception {
		me = register(uniqueName());
		opponent = register(uniqueName());
		signIn(me);
	}

	/**
	 * Opens home without the splash and waits until its progress view stops being VISIBLE, meaning
	 * the games list has loaded or failed.
	 */
	private Activity home() throws Exception {
		Activity home = launch(new Intent(context(), HomeActivity.class).putExtra("show_splash", false));
		waitFor(() -> home.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return home;
	}

	/**
	 * Looks inside one table only, so null means the game is not listed in that table.
	 */
	private static View row(Activity home, int table, int gameId) {
		return ((TableLayout) home.findViewById(table)).findViewById(gameId);
	}

	@Test
	public void listsActiveAndInactiveGames() throws Exception {
		int create = newGame(me, "1v1_friends", opponent).getInt("game_id");
		int waiting = newGame(opponent, "1v1_friends", me).getInt("game_id");
		call(opponent, "/engine/game/" + waiting + "/chat/send", "msg", "Hi", "include_msgs", "0");
		int resigned = newGame(me, "1v1_friends", opponent).getInt("game_id");
		call(opponent, "/engine/game/" + resigned + "/resign");

		Activity home = home();
		View playRow = row(home, R.id.active, create);
		assertNotNull(find(playRow, "Play"));
		assertNotNull(find(playRow, "Round 1"));
		assertNotNull(find(playRow, opponent.getString("username")));
		assertNull(find(playRow, "Chat"));
		View nudgeRow = row(home, R.id.active, waiting);
		assertNotNull(find(nudgeRow, "Nudge"));
		assertNotNull(find(nudgeRow, "Chat"));
		assertNotNull(find(nudgeRow, "0 secs ago"));
		View resignedRow = row(home, R.id.inactive, resigned);
		assertNotNull(find(resignedRow, "Resigned"));
		assertNotNull(find(resignedRow, "Rematch"));

		// Pull to refresh reloads the list
		int later = newGame(opponent, "1v1_friends", me).getInt("game_id");
		// A game created after the list loaded appears only once the pull reloads it.
		pull(home.findViewById(R.id.pull_to_refresh));
		waitFor(() -> row(home, R.id.active, later) != null);
	}

	/** A finger pulling the list down from its top. */
	private static void pull(View list) {
		// Every event shares one timestamp; the finger goes down at y 10, moves to y 30, 60 and so
		// on up to 450, which is 15 moves, and lifts at 450.
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 450; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 450, 0));
	}

	@Test
	public void reviewPromptOnTheTenthOpen() throws Exception {
		// With 9 stored opens this launch shows no prompt and the next launch does; MenuTest
		// stores 10 and gets the prompt on its first launch. The looper is run 3 seconds ahead so
		// a delayed prompt has time to show.
		prefs().edit().putInt("App Opens", 9).commit();
		home();
		idleFor(3000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Activity tenth = home();
		idleFor(3000);
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tenth.getString(R.string.do_you_like_the_game), shadowOf(review).getTitle());
		// The negative button here opens the market page and records App Reviewed.
		review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("market://details?id=com.zendarex.bluffwars",
				shadowOf(tenth).getNextStartedActivity().getData().toString());
		assertTrue(prefs().getBoolean("App Reviewed", false));
	}

	@Test
	public void rowButtonsOpenWhatTheirStateAsks() throws Exception {
		// One game for each stage of a round: no question yet, a question awaiting bluffs, both
		// bluffs in, and both answers in. Play must open the category, bluff, answer and right
		// screens in that order, each with its game's id.
		int create = newGame(me, "1v1_friends", opponent).getInt("game_id");
		int bluff = newGame(opponent, "1v1_friends", me).getInt("game_id");
		call(opponent, "/engine/game/" + bluff + "/question", "category_id", "1");
		int answer = newGame(me, "1v1_friends", opponent).getInt("game_id");
		call(me, "/engine/game/" + answer + "/question", "category_id", "2");
		call(me, round(answer, 0, "bluff"), "bluff", "A");
		call(opponent, round(answer, 0, "bluff"), "bluff", "B");
		int score = newGame(me, "1v1_friends", opponent).getInt("game_id");
		call(me, "/engine/game/" + score + "/question", "category_id", "4");
		call(me, round(score, 0, "bluff"), "bluff", "A");
		call(opponent, round(score, 0, "bluff"), "bluff", "B");
		answer(me, score, 0, -10);
		answer(opponent, score, 0, me.getInt("player_id"));

		Activity home = home();
		Class<?>[] screens = { CategoryActivity.class, BluffActivity.class, AnswerActivity.class, RightActivity.class };
		int[] games = { create, bluff, answer, score };
		for (int i = 0; i < games.length; i++) {
			// Each click starts one intent, and getNextStartedActivity consumes it, so the loop
			// reads them in order.
			find(row(home, R.id.active, games[i]), "Play").performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(games[i], started.getIntExtra("game_id", -1));
		}
	}

	@Test
	public void nudgeResignRemoveAndRematch() throws Exception {
		int waiting = newGame(opponent, "1v1_friends", me).getInt("game_id");
		int active = newGame(me, "1v1_friends", opponent).getInt("game_id");
		int over = newGame(me, "1v1_friends", opponent).getInt("game_id");
		call(me, "/engine/game/" + over + "/resign");
		Activity home = home();

		find(row(home, R.id.active, waiting), "Nudge").performClick();
		// The nudge is confirmed only by a toast.
		waitFor(() -> home.getString(R.string.nudge_sent).equals(toast()));

		// A long press on an active row asks to resign; once confirmed, the row leaves the active
		// table and the server lists the game among my inactive games.
		row(home, R.id.active, active).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> row(home, R.id.active, active) == null);
		assertTrue(find(call(me, "/player/games").getJSONObject("data").getJSONArray("inactive_games")
				.toString(), active));

		// Rematch makes a new game with a higher id, lists it among the opponent's active games
		// and opens its category screen.
		find(row(home, R.id.inactive, over), "Rematch").performClick();
		Activity category = next(home);
		assertTrue(category instanceof CategoryActivity);
		int rematch = category.getIntent().getIntExtra("game_id", -1);
		assertTrue(rematch > over);
		assertTrue(find(call(opponent, "/player/games").getJSONObject("data").getJSONArray("active_games")
				.toString(), rematch));

		// A long press on an inactive row removes the game, after which the server lists it in
		// neither of my game lists.
		row(home, R.id.inactive, over).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> row(home, R.id.inactive, over) == null);
		assertFalse(find(call(me, "/player/games").getJSONObject("data").toString(), over));
	}

	@Test
	public void homeOnALostConnectionOrLeftWhileLoading() throws Exception {
		Intent homeScreen = new Intent(context(), HomeActivity.class).putExtra("show_splash", false);
		// A dropped /player/games call must end in the connection_failed toast with progress
		// hidden; the set is cleared before the leaving checks, which need real replies.
		DROPPED.add("/player/games");
		Activity home = launch(homeScreen);
		waitFor(() -> home.getString(R.string.connection_failed).equals(toast()));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.progress).getVisibility());

		DROPPED.clear();
		leaveWhileRequesting(false, () -> launch(homeScreen));
		leaveWhileRequesting(true, () -> launch(homeScreen));
	}

	/**
	 * The comma after the id prevents a longer id with the same digits from matching: game 12
	 * matches "game_id":12, but not "game_id":123,.
	 */
	private static boolean find(String json, int gameId) {
		return json.contains("\"game_id\":" + gameId + ",");
	}

	@Test
	public void rowOpensRankingsByPoints() throws Exception {
		// In this three-player group game, the other two pick the opponent's option and the
		// opponent picks pid -10, so the opponent tops the rankings with 2,000 points and the last
		// player has 0.
		JSONObject third = register(uniqueName());
		int game = newGame(me, "group_friends", opponent, third).getInt("game_id");
		call(me, "/engine/game/" + game + "/question", "category_id", "1");
		for (JSONObject player : new JSONObject[] { me, opponent, third }) {
			call(player, round(game, 0, "bluff"), "bluff", "Bluff of " + player.getString("username"));
		}
		answer(me, game, 0, opponent.getInt("player_id"));
		answer(opponent, game, 0, -10);
		answer(third, game, 0, opponent.getInt("player_id"));

		Activity home = home();
		// Clicking the row itself, not its Play button, opens the rankings.
		row(home, R.id.active, game).performClick();
		Activity rankings = next(home);
		assertTrue(rankings instanceof RankingsActivity);
		LinearLayout players = rankings.findViewById(R.id.players);
		assertEquals(3, players.getChildCount());
		View first = players.getChildAt(0);
		assertNotNull(find(first, opponent.getString("username")));
		assertEquals("2,000", ((TextView) first.findViewById(R.id.points)).getText().toString());
		assertEquals("0", ((TextView) players.getChildAt(2).findViewById(R.id.points)).getText().toString());
		assertEquals(View.GONE, rankings.findViewById(R.id.status).getVisibility());
	}

	private static void push(String message, int game) {
		// Broadcasts a cloud-messaging RECEIVE intent to the app's package, with the game id
		// passed as a string extra.
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zendarex.bluffwars")
				.putExtra("message", message).putExtra("game_id", "" + game));
	}

	@Test
	public void pushMessageNotifiesAndRefreshesHome() throws Exception {
		// With home closed, the push posts a notification whose id is the game id. With home open,
		// home toasts the message, reloads until the new row shows and cancels that notification.
		NotificationManager notifications = context().getSystemService(NotificationManager.class);
		int first = newGame(opponent, "1v1_friends", me).getInt("game_id");
		push("Your turn!", first);
		idle();
		android.app.Notification posted = shadowOf(notifications).getNotification(first);
		assertEquals("Your turn!", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

		Activity home = home();
		int second = newGame(opponent, "1v1_friends", me).getInt("game_id");
		push("A new game!", second);
		waitFor(() -> row(home, R.id.active, second) != null);
		assertEquals("A new game!", toast());
		// Home shows the message itself, so it takes the notification away
		assertNull(shadowOf(notifications).getNotification(second));
	}
}
