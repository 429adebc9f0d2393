/*
 * Exercises the chat and stats screens against a game built by direct server calls. Before each
 * test two fresh accounts are registered, the first is signed in, a 1v1 game is created and a
 * category 1 question is requested, so screens for question 0 can load. The tests check chat in
 * both directions together with the new_messages flag, stats counted from one answered round, that
 * leaving these screens mid-load crashes nothing, and that stats report a failed load on an error
 * page.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** A game's chat, and the stats of a player, counted from the games. */
public class ChatAndStatsTest extends AppTestCase {
	/**
	 * Set anew by gameWithAQuestion before each test; me is the signed-in player.
	 */
	private JSONObject me;
	private JSONObject opponent;
	private int game;

	@Before
	public void gameWithAQuestion() throws Exception {
		me = register(uniqueName());
		opponent = register(uniqueName());
		signIn(me);
		game = newGame(me, "1v1_friends", opponent).getInt("game_id");
		// Requesting a question opens round 0, which the bluff and right screens load through
		// question_number 0.
		call(me, "/engine/game/" + game + "/question", "category_id", "1");
	}

	private Activity bluffScreen() throws Exception {
		Activity bluff = launch(new Intent(context(), BluffActivity.class).putExtra("game_id", game).putExtra("question_number", 0));
		waitFor(() -> bluff.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return bluff;
	}

	/**
	 * The opponent has only this test's game, so the first active game is that one.
	 */
	private boolean opponentHasNewMessages() throws Exception {
		return call(opponent, "/player/games").getJSONObject("data").getJSONArray("active_games").getJSONObject(0)
				.getBoolean("new_messages");
	}

	@Test
	public void chatFromAGameScreen() throws Exception {
		// The opponent posts first with include_msgs 0, so the chat screen has to show a message
		// it did not send.
		call(opponent, "/engine/game/" + game + "/chat/send", "msg", "Good luck!", "include_msgs", "0");
		Activity bluff = bluffScreen();
		click(bluff, R.id.chat);
		Activity chat = next(bluff);
		LinearLayout content = chat.findViewById(R.id.content);
		// The opening row holds both the message text and its sender's name.
		waitFor(() -> content.getChildCount() == 1);
		assertNotNull(find(content, "Good luck!"));
		assertNotNull(find(content, opponent.getString("username")));

		type(chat, R.id.input, "You too");
		click(chat, R.id.submit);
		// Progress shows until the send is answered; once it hides, the new row is in the list.
		waitFor(() -> chat.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		assertNotNull(find(content, "You too"));
		// After the app's send the opponent's game is flagged; fetching messages from index 0
		// returns both, the reply at index 1, and the flag is false afterwards.
		assertTrue(opponentHasNewMessages());
		assertEquals("You too", call(opponent, "/engine/game/" + game + "/chat/msgs", "from_idx", "0").getJSONObject("data")
				.getJSONArray("msgs").getJSONObject(1).getString("body"));
		assertFalse(opponentHasNewMessages());
	}

	/**
	 * Finds the label text under stats_mid and returns the text of the second child in that
	 * label's row, the value; a missing label ends in a NullPointerException.
	 */
	private static String stat(Activity stats, int label) {
		LinearLayout row = (LinearLayout) find(stats.findViewById(R.id.stats_mid), stats.getString(label)).getParent();
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	@Test
	public void statsOfYourselfAndOfAnOpponent() throws Exception {
		call(me, round(game, 0, "bluff"), "bluff", "Raptor Ranch");
		call(opponent, round(game, 0, "bluff"), "bluff", "Lost World");
		answer(me, game, 0, -10);
		answer(opponent, game, 0, me.getInt("player_id"));

		Activity home = launch(new Intent(context(), HomeActivity.class).putExtra("show_splash", false));
		click(home, R.id.stats);
		Activity mine = next(home);
		// Stats load asynchronously; six rows under stats_mid mark a finished load.
		waitFor(() -> ((LinearLayout) mine.findViewById(R.id.stats_mid)).getChildCount() == 6);
		assertEquals(me.getString("username"), ((TextView) mine.findViewById(R.id.username)).getText().toString());
		assertEquals("1500", stat(mine, R.string.all_time_points));
		assertEquals("1", stat(mine, R.string.got_it_right));
		assertEquals("1", stat(mine, R.string.bluffed_out_others));
		// The bluffing rate is a view of its own, outside the stats_mid rows.
		assertEquals("100%", ((TextView) mine.findViewById(R.id.bluffing_rate)).getText().toString());

		// An opponent's, from the avatar in a game screen's header
		Activity right = launch(new Intent(context(), RightActivity.class).putExtra("game_id", game).putExtra("question_number", 0));
		waitFor(() -> right.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		// The avatar in the right screen's header opens the opponent's stats rather than mine.
		click(right, R.id.avatar_top);
		Activity theirs = next(right);
		waitFor(() -> ((LinearLayout) theirs.findViewById(R.id.stats_mid)).getChildCount() == 6);
		assertEquals(opponent.getString("username"), ((TextView) theirs.findViewById(R.id.username)).getText().toString());
		assertEquals("0", stat(theirs, R.string.all_time_points));
		assertEquals("1", stat(theirs, R.string.total_questions_played));
		assertEquals("1", stat(theirs, R.string.bluffed_out_by_others));
		assertEquals("0/0", stat(theirs, R.string.total_wins));
	}

	@Test
	public void chatAndStatsLeftWhileLoading() throws Exception {
		// Chat is left both before and after its replies arrive; stats only before.
		Intent chat = new Intent(context(), ChatActivity.class).putExtra("game_id", game);
		leaveWhileRequesting(false, () -> launch(chat));
		leaveWhileRequesting(true, () -> launch(chat));
		leaveWhileRequesting(false, () -> launch(new Intent(context(), StatsActivity.class)));
	}

	@Test
	public void statsOnAnErrorPage() throws Exception {
		// The stats screen asks /player/search/bluffwars; a 502 HTML page there must end in the
		// loading_failed toast with progress hidden.
		ERROR_PAGES.add("/player/search/bluffwars");
		Activity stats = launch(new Intent(context(), StatsActivity.class));
		waitFor(() -> stats.getString(R.string.loading_failed).equals(toast()));
		assertEquals(View.INVISIBLE, stats.findViewById(R.id.progress).getVisibility());
	}
}
