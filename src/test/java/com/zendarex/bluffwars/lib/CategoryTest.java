/*
 * Drives the category screen in three tests: an unlocked category closes the screen and opens the
 * bluff screen with its id, a locked one shows a dialog that leads to the shop until the category
 * is bought, and leaving the screen mid-load must not crash. Each test registers two fresh
 * accounts, signs in the first and creates a 1v1 game straight on the server, then launches the
 * screen with that game_id.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Unlocked categories start a question; locked ones lead to the shop. */
public class CategoryTest extends AppTestCase {

	/**
	 * Launches the category screen for the game and returns once its progress view is no longer
	 * VISIBLE, so the clicks that follow act on a finished load.
	 */
	private Activity categories(JSONObject me, int game) throws Exception {
		Activity category = launch(new Intent(context(), CategoryActivity.class).putExtra("game_id", game));
		waitFor(() -> category.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return category;
	}

	@Test
	public void unlockedCategoryStartsAQuestion() throws Exception {
		JSONObject me = register(uniqueName());
		signIn(me);
		int game = newGame(me, "1v1_friends", register(uniqueName())).getInt("game_id");
		Activity category = categories(me, game);
		// The click must finish the category screen at once; next then waits for the intent it
		// started, which carries category_id 1 for Plots.
		click(category, R.id.plots);
		assertTrue(category.isFinishing());
		Activity bluff = next(category);
		assertEquals(1, bluff.getIntent().getIntExtra("category_id", -1));
		waitFor(() -> bluff.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		assertEquals("In this 1993 film, dinosaurs are brought back to life in an island theme park.",
				((TextView) bluff.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("Plots", ((TextView) bluff.findViewById(R.id.category)).getText().toString());
	}

	@Test
	public void lockedCategoriesLeadToTheShopUntilBought() throws Exception {
		JSONObject me = register(uniqueName());
		signIn(me);
		int game = newGame(me, "1v1_friends", register(uniqueName())).getInt("game_id");
		Activity category = categories(me, game);
		// A fresh account has History locked, so its lock icon shows before any purchase.
		assertEquals(View.VISIBLE, category.findViewById(R.id.history_lock).getVisibility());

		click(category, R.id.music);
		// Because click idles the main looper, the latest dialog is the one this click opened.
		AlertDialog music = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Music", shadowOf(music).getTitle());
		// Music is coming soon: there is only OK, no way to the shop
		assertEquals(View.GONE, music.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		click(category, R.id.history);
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("History", shadowOf(history).getTitle());
		history.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(next(category) instanceof ShopActivity);

		// The purchase is made on the server directly; a newly launched category screen must then
		// show History unlocked and start a question with category_id 3.
		call(me, "/shop/categories/buy", "product_id", "3");
		Activity again = categories(me, game);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.history_lock).getVisibility());
		click(again, R.id.history);
		assertEquals(3, next(again).getIntent().getIntExtra("category_id", -1));
	}

	@Test
	public void categoriesLeftWhileLoading() throws Exception {
		JSONObject me = register(uniqueName());
		signIn(me);
		// The same intent is used twice: the screen is destroyed once while its requests are still
		// unanswered and once after the replies arrive but before they are handled.
		Intent category = new Intent(context(), CategoryActivity.class)
				.putExtra("game_id", newGame(me, "1v1_friends", register(uniqueName())).getInt("game_id"));
		leaveWhileRequesting(false, () -> launch(category));
		leaveWhileRequesting(true, () -> launch(category));
	}
}
