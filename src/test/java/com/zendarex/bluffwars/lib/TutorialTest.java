package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** How to play runs a whole round offline on the bundled tutorial data. */
public class TutorialTest extends AppTestCase {

	@Test
	public void howToPlayRunsToItsEnd() throws Exception {
		signIn(register(uniqueName()));
		Activity home = launch(new Intent(context(), HomeActivity.class).putExtra("show_splash", false));
		click(home, R.id.howto);
		Activity bluff = next(home);

		overlay(bluff).performClick();
		idle();
		overlay(bluff).performClick();
		idleFor(600);
		assertEquals("Ancient Romans rinsed their teeth with it to whiten them.",
				((TextView) bluff.findViewById(R.id.txt_title)).getText().toString());
		type(bluff, R.id.answer, "Olive oil");
		click(bluff, R.id.submit);

		Activity answer = next(bluff);
		overlay(answer).performClick();
		idleFor(600);
		LinearLayout guess = answer.findViewById(R.id.guess);
		waitFor(() -> guess.getChildCount() == 5);
		assertFalse(find(guess, "Olive oil").isEnabled());
		// Kim's bluff comes after the player's own on screen
		find(guess, "Squid ink").performClick();
		click(answer, R.id.submit);

		Activity right = next(answer);
		assertEquals("Squid ink", right.getIntent().getStringExtra("how_to_play_answer"));
		assertEquals(2, right.getIntent().getIntExtra("how_to_play_selection", 0));
		overlay(right).performClick();
		idleFor(3000);
		// A wrong guess, so the right answer follows it
		assertEquals(right.getString(R.string.correct_answer), ((TextView) right.findViewById(R.id.you_guessed)).getText().toString());
		assertEquals("Urine", ((TextView) right.findViewById(R.id.answer)).getText().toString());
		click(right, R.id.next);

		Activity bluffed = next(right);
		LinearLayout boxes = bluffed.findViewById(R.id.bluffed_out);
		// The player's box first, with Kim fooled by it; Kim's box, with the player fooled
		assertNotNull(find(boxes.getChildAt(0), "Kim"));
		assertNotNull(find(boxes.getChildAt(0), "+500"));
		assertNotNull(find(boxes, "Kim wrote:"));
		click(bluffed, R.id.next);
		overlay(bluffed).performClick();
		assertTrue(bluffed.isFinishing());
		assertTrue(prefs().getBoolean("Go Home", false));
	}
}
