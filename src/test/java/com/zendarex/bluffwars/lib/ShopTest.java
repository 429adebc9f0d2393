/*
 * Checks the shop against the test server for a freshly registered, signed-in player, who starts
 * with 1,500 Bluff Bucks. Category and paintball purchases are made by tapping rows and confirmed
 * on screen, through /shop and /engine/categories, and through the paintball count a new game
 * reports. Bluff Buck packs go through the Billing class, whose static paid flag decides whether a
 * pack is credited. @After sets the flag back to false so a paid test doesn't carry into the next
 * one.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.Billing;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shop's categories and paintballs, and Bluff Bucks through the store's billing. */
public class ShopTest extends AppTestCase {
	private JSONObject me;

	@Before
	public void player() throws Exception {
		me = register(uniqueName());
		signIn(me);
	}

	@After
	public void unpaid() {
		Billing.paid = false;
	}

	private Activity shop() throws Exception {
		Activity shop = launch(new Intent(context(), ShopActivity.class));
		// The shop is only read once its progress spinner is gone.
		waitFor(() -> shop.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return shop;
	}

	private static String bucks(Activity screen) {
		return ((TextView) screen.findViewById(R.id.bucks)).getText().toString();
	}

	private int serverBucks() throws Exception {
		return call(me, "/shop").getJSONObject("data").getJSONObject("player").getInt("bluffbucks");
	}

	/** The player's paintballs, as a new question of a game reports them. */
	private int paintballs() throws Exception {
		// A new game against a new player gives a question whose reply carries my current
		// paintball count.
		int game = newGame(me, "1v1_friends", register(uniqueName())).getInt("game_id");
		return call(me, "/engine/game/" + game + "/question", "category_id", "1").getJSONObject("data")
				.getJSONObject("players").getJSONObject(me.getString("player_id")).getInt("paintballs");
	}

	@Test
	public void buyCategoriesAndPaintballs() throws Exception {
		Activity shop = shop();
		assertEquals("1,500", bucks(shop));
		LinearLayout categories = shop.findViewById(R.id.categories);
		assertEquals(5, categories.getChildCount());
		assertEquals(6, ((LinearLayout) shop.findViewById(R.id.paintballs)).getChildCount());

		View history = find(categories, "History");
		history.performClick();
		// History costs 1,000 of the 1,500, leaving 500, and its row then shows owned.
		waitFor(() -> bucks(shop).equals("500"));
		assertEquals(shop.getString(R.string.owned), ((TextView) ((LinearLayout) history.getParent()).getChildAt(1)).getText());
		assertTrue(call(me, "/engine/categories").getJSONArray("data").toString().contains("{\"name\":\"History\",\"unlocked\":true}"));

		find(categories, "Quotes").performClick();
		// Quotes can't be bought with the 500 left.
		assertEquals("You don't have enough Bluff Bucks.", alertMessage());

		((LinearLayout) ((LinearLayout) shop.findViewById(R.id.paintballs)).getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> bucks(shop).equals("50"));
		assertEquals(shop.getString(R.string.success_purchase) + " 10 Paintballs", toast());
		assertEquals(3 + 10, paintballs());

		Activity again = shop();
		find(again.findViewById(R.id.categories), "History").performClick();
		idle();
		// A freshly loaded shop knows History is owned and answers the tap with you_own_this
		// instead of buying again.
		assertEquals(again.getString(R.string.you_own_this), toast());

		click(again, R.id.unlock_button);
		// The unlock button opens the paid package's market link.
		assertEquals("market://details?id=com.zendarex.bluffwarspaid", shadowOf(again).getNextStartedActivity().getData().toString());
	}

	private Activity bucksScreen() throws Exception {
		Activity shop = shop();
		click(shop, R.id.bbshop);
		Activity bucks = next(shop);
		assertEquals("1,500", bucks(bucks));
		return bucks;
	}

	@Test
	public void unpaidBucksAreNotCredited() throws Exception {
		Activity bucks = bucksScreen();
		LinearLayout packs = bucks.findViewById(R.id.packs);
		assertEquals(3, packs.getChildCount());
		assertNotNull(find(packs, "$0.99"));
		// With Billing.paid false, the 1,000 pack is refused with purchase_not_paid and the server
		// keeps 1,500.
		find(packs, "1000 Bluff Bucks (1,000)").performClick();
		assertEquals(bucks.getString(R.string.purchase_not_paid), toast());
		assertEquals(1500, serverBucks());
	}

	@Test
	public void paidBucksAreCredited() throws Exception {
		Billing.paid = true;
		Activity bucks = bucksScreen();
		find(bucks.findViewById(R.id.packs), "1000 Bluff Bucks (1,000)").performClick();
		// A paid 1,000 pack raises 1,500 to 2,500, both on screen and on the server.
		waitFor(() -> bucks(bucks).equals("2,500"));
		assertEquals(2500, serverBucks());
	}

	@Test
	public void shopLeftWhileLoading() throws Exception {
		Intent shop = new Intent(context(), ShopActivity.class);
		// The shop is left while loading, once with each flag value.
		leaveWhileRequesting(false, () -> launch(shop));
		leaveWhileRequesting(true, () -> launch(shop));
	}
}
