/*
 * Plays rounds of a 1 vs 1 friends game partly through the app screens and partly through direct
 * server calls made for the other player. gameWithQuestion creates a game and has its creator make
 * the first question; bluffedGame adds both players' bluffs so the answer screen has its options.
 * The tests then open Bluff, Answer, Right, the who-fell-for-what screen and Rankings with game_id
 * and question_number extras, and check text, timers, points and the server's scores. Bridges,
 * timers and transitions run on delays, so the tests move them on with idleFor and waitFor.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bluff, answer, results, who fell for what; and a whole game to its end. */
public class RoundTest extends AppTestCase {
	private JSONObject me;
	private JSONObject opponent;

	@Before
	public void players() throws Exception {
		me = register(uniqueName());
		opponent = register(uniqueName());
		signIn(me);
	}

	/** A game whose first question, of the category, the creator has made. */
	private int gameWithQuestion(JSONObject creator, JSONObject other, int category) throws Exception {
		// The creator starts the game against other, then picks the category, which creates
		// question 0.
		int game = newGame(creator, "1v1_friends", other).getInt("game_id");
		call(creator, "/engine/game/" + game + "/question", "category_id", "" + category);
		return game;
	}

	private Activity screen(Class<? extends Activity> screen, int game) throws Exception {
		// Every screen opens on question 0 unless a test builds its own intent.
		return launch(new Intent(context(), screen).putExtra("game_id", game).putExtra("question_number", 0));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void firstToBluffWaitsAndLastGoesOnToAnswer() throws Exception {
		int first = gameWithQuestion(opponent, me, 2);
		Activity bluff = screen(BluffActivity.class, first);
		waitFor(() -> text(bluff, R.id.txt_title).length() > 0);
		assertEquals("In chess, this is the only piece that can jump over other pieces.", text(bluff, R.id.txt_title));
		assertEquals("Rules", text(bluff, R.id.category));
		type(bluff, R.id.answer, "The queen");
		click(bluff, R.id.submit);
		waitFor(() -> bluff.findViewById(R.id.bridge_2).getVisibility() == View.VISIBLE);
		idleFor(3200);
		assertTrue(bluff.isFinishing());
		assertTrue(prefs().getBoolean("Go Home", false));
		prefs().edit().putBoolean("Go Home", false).commit(); // as Home does on its return

		int last = gameWithQuestion(opponent, me, 4);
		// Here the opponent has bluffed already, so my bluff is the last and the screen moves
		// straight on to Answer for the same game.
		call(opponent, round(last, 0, "bluff"), "bluff", "Nice And Simple Acronym");
		Activity lastBluff = screen(BluffActivity.class, last);
		waitFor(() -> text(lastBluff, R.id.txt_title).length() > 0);
		type(lastBluff, R.id.answer, "Not A Space Agency");
		click(lastBluff, R.id.submit);
		Activity answer = next(lastBluff);
		assertTrue(answer instanceof AnswerActivity);
		assertEquals(last, answer.getIntent().getIntExtra("game_id", -1));
	}

	@Test
	public void blankAndTooLongBluffsAreRefused() throws Exception {
		Activity bluff = screen(BluffActivity.class, gameWithQuestion(me, opponent, 1));
		waitFor(() -> text(bluff, R.id.txt_title).length() > 0);
		click(bluff, R.id.submit);
		assertEquals(bluff.getString(R.string.blank_fields), toast());
		// 91 characters show "-1" left, so 90 is the limit; the too-long bluff is refused and the
		// server still has me at G_BLUFF_QUESTION.
		type(bluff, R.id.answer, "x".repeat(91));
		assertEquals("-1" + bluff.getString(R.string.left), text(bluff, R.id.chars));
		click(bluff, R.id.submit);
		assertEquals(bluff.getString(R.string.answer_too_long), toast());
		// Item 0 is this test's game, since both players were registered just before.
		assertEquals("G_BLUFF_QUESTION", call(me, "/player/games").getJSONObject("data").getJSONArray("active_games")
				.getJSONObject(0).getJSONObject("players").getJSONObject(me.getString("player_id")).getString("current_state"));
	}

	@Test
	public void imageQuestionShowsItsImage() throws Exception {
		Activity bluff = screen(BluffActivity.class, gameWithQuestion(me, opponent, 5));
		// Category 5 gives a question with an image; while the image frame is opened by the top
		// arrow, submit stays disabled until the bottom arrow closes it again.
		waitFor(() -> bluff.findViewById(R.id.image_layout).getVisibility() == View.VISIBLE);
		waitFor(() -> ((ImageView) bluff.findViewById(R.id.image)).getDrawable() != null);
		click(bluff, R.id.image_top_arrow);
		assertEquals(View.VISIBLE, bluff.findViewById(R.id.image_frame).getVisibility());
		assertFalse(bluff.findViewById(R.id.submit).isEnabled());
		click(bluff, R.id.image_bottom_arrow);
		assertTrue(bluff.findViewById(R.id.submit).isEnabled());
	}

	/** The answer screen once its get-ready bridge is tapped away and the options are in. */
	private Activity answerScreen(int game) throws Exception {
		Activity answer = screen(AnswerActivity.class, game);
		// Tapping the overlay clears the get-ready bridge, and the 600 ms idle lets it go before
		// waiting for the four options.
		overlay(answer).performClick();
		idleFor(600);
		waitFor(() -> ((LinearLayout) answer.findViewById(R.id.guess)).getChildCount() == 4);
		return answer;
	}

	private int bluffedGame() throws Exception {
		int game = gameWithQuestion(me, opponent, 1);
		// Both players bluff on question 0, so neither bluff is the real answer.
		call(me, round(game, 0, "bluff"), "bluff", "Raptor Ranch");
		call(opponent, round(game, 0, "bluff"), "bluff", "Lost World");
		return game;
	}

	@Test
	public void answerWithAPaintball() throws Exception {
		int game = bluffedGame();
		answer(opponent, game, 0, -10);
		Activity answer = answerScreen(game);
		LinearLayout guess = answer.findViewById(R.id.guess);
		assertFalse(find(guess, "Raptor Ranch").isEnabled());
		assertEquals("3", text(answer, R.id.paintballs));
		idleFor(1000);
		// After another second the timer reads 44.
		assertEquals("44", text(answer, R.id.timer));

		// A paintball disables one wrong option (Dino Island here) and leaves 2, matching the
		// server's count below.
		click(answer, R.id.paintball);
		assertFalse(find(guess, "Dino Island").isEnabled());
		assertEquals("2", text(answer, R.id.paintballs));
		find(guess, "Jurassic Park").performClick();
		click(answer, R.id.submit);

		Activity right = next(answer);
		assertTrue(right instanceof RightActivity);
		// The score records my 2 paintballs and -10 for my pick of the real answer.
		JSONObject score = call(me, round(game, 0, "score")).getJSONObject("data");
		assertEquals(2, score.getJSONObject("players").getJSONObject(me.getString("player_id")).getInt("paintballs"));
		assertEquals("-10", score.getJSONObject("question").getJSONObject("scores")
				.getJSONObject(me.getString("player_id")).getString("bluffed_out_by_id"));
	}

	@Test
	public void answerTimesOut() throws Exception {
		int game = bluffedGame();
		Activity answer = answerScreen(game);
		// Submitting with nothing chosen gives blank_answer.
		click(answer, R.id.submit);
		assertEquals(answer.getString(R.string.blank_answer), toast());

		// 46 s outlasts the answer timer: a random answer is sent and a time_ran_out dialog is
		// shown, whose OK button closes the screen.
		idleFor(46000);
		assertEquals(answer.getString(R.string.random_submitted), alertMessage());
		AlertDialog timeOut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(answer.getString(R.string.time_ran_out), shadowOf(timeOut).getTitle());
		timeOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(answer::isFinishing);
		// A random answer, but never the player's own bluff
		answer(opponent, game, 0, -10);
		String picked = call(me, round(game, 0, "score")).getJSONObject("data").getJSONObject("question")
				.getJSONObject("scores").getJSONObject(me.getString("player_id")).getString("bluffed_out_by_id");
		assertFalse(picked.equals(me.getString("player_id")));
	}

	@Test
	public void answerAfterComingBackWithMusicOn() throws Exception {
		Activity answer = screen(AnswerActivity.class, bluffedGame());
		// Coming back to the screen before tapping its bridge must still load all four options.
		backTo(answer);
		overlay(answer).performClick();
		idleFor(600);
		waitFor(() -> ((LinearLayout) answer.findViewById(R.id.guess)).getChildCount() == 4);
	}

	@Test
	public void screensLeftDuringTheirRequests() throws Exception {
		int game = bluffedGame();
		int fresh = gameWithQuestion(me, opponent, 2);
		// Bluff is left during its first request with each flag value, Answer once its bridge is
		// tapped, and Right only after both players have answered.
		leaveWhileRequesting(false, () -> screen(BluffActivity.class, fresh));
		leaveWhileRequesting(true, () -> screen(BluffActivity.class, fresh));
		leaveWhileRequesting(false, () -> {
			Activity answer = screen(AnswerActivity.class, game);
			overlay(answer).performClick();
			idleFor(600);
			return answer;
		});
		answer(me, game, 0, -10);
		answer(opponent, game, 0, -10);
		leaveWhileRequesting(true, () -> screen(RightActivity.class, game));
	}

	@Test
	public void resultsThenWhoFellForWhatThenRankings() throws Exception {
		int game = bluffedGame();
		answer(me, game, 0, -10);
		answer(opponent, game, 0, me.getInt("player_id"));

		Activity right = screen(RightActivity.class, game);
		waitFor(() -> right.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		overlay(right).performClick();
		// 5000 ms lets the results reveal finish before reading the answer and points.
		idleFor(5000);
		assertEquals("Jurassic Park", text(right, R.id.answer));
		LinearLayout frames = right.findViewById(R.id.players_line1);
		assertEquals(2, frames.getChildCount());
		assertEquals("+1000", ((TextView) frames.getChildAt(0).findViewById(R.id.points)).getText().toString());
		assertEquals(View.VISIBLE, frames.getChildAt(0).findViewById(R.id.points).getVisibility());
		assertTrue(shown(right.findViewById(R.id.txt_question)));
		assertTrue(shown(frames.getChildAt(0).findViewById(R.id.name)) && shown(frames.getChildAt(0).findViewById(R.id.points)));

		click(right, R.id.next);
		Activity bluffed = next(right);
		LinearLayout boxes = bluffed.findViewById(R.id.bluffed_out);
		// Three boxes: the first is mine with my bluff, its +500 and the opponent who fell for it,
		// and the last shows no_bluffouts.
		assertEquals(3, boxes.getChildCount());
		View mine = boxes.getChildAt(0);
		assertNotNull(find(mine, "Raptor Ranch"));
		assertNotNull(find(mine, "+500"));
		assertNotNull(find(mine, opponent.getString("username")));
		assertNotNull(find(boxes.getChildAt(2), bluffed.getString(R.string.no_bluffouts)));

		click(bluffed, R.id.next);
		assertTrue(bluffed.isFinishing());
		// Going back to results after the bluffs screen finishes opens Rankings and closes the
		// results screen.
		backTo(right);
		Activity rankings = next(right);
		assertTrue(rankings instanceof RankingsActivity);
		assertTrue(right.isFinishing());
		View first = ((LinearLayout) rankings.findViewById(R.id.players)).getChildAt(0);
		assertNotNull(find(first, me.getString("username")));
		assertNotNull(find(first, "1,500"));
	}

	@Test
	public void wholeGameToItsEnd() throws Exception {
		int game = newGame(me, "1v1_friends", opponent).getInt("game_id");
		JSONObject[] creators = { me, opponent, me };
		int[] categories = { 1, 2, 4 };
		for (int q = 0; q < 3; q++) {
			call(creators[q], "/engine/game/" + game + "/question", "category_id", "" + categories[q]);
			call(me, round(game, q, "bluff"), "bluff", "Mine " + q);
			call(opponent, round(game, q, "bluff"), "bluff", "Theirs " + q);
			answer(me, game, q, -10);
			answer(opponent, game, q, me.getInt("player_id"));
			call(opponent, round(game, q, "score"));
			if (q < 2) {
				call(me, round(game, q, "score"));
			}
		}
		// The last results, read in the app, end the game for the player
		Activity right = launch(new Intent(context(), RightActivity.class).putExtra("game_id", game).putExtra("question_number", 2));
		waitFor(() -> right.findViewById(R.id.progress).getVisibility() != View.VISIBLE);

		Activity home = launch(new Intent(context(), HomeActivity.class).putExtra("show_splash", false));
		waitFor(() -> home.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		// The inactive games table holds a row whose view id is the game id.
		View row = ((TableLayout) home.findViewById(R.id.inactive)).findViewById(game);
		assertNotNull(find(row, home.getString(R.string.you_won)));
		row.performClick();
		Activity rankings = next(home);
		assertEquals(home.getString(R.string.you_won), text(rankings, R.id.status));
		View first = ((LinearLayout) rankings.findViewById(R.id.players)).getChildAt(0);
		assertNotNull(find(first, me.getString("username")));
		assertNotNull(find(first, "4,500"));
	}
}
