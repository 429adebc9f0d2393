/*
 * Launches the app and checks where it goes, depending on the stored First App Open flag and on
 * whether a login is saved.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

/** The launcher opens the login screen with its splash, How to play on the first open, or Home. */
public class StartTest extends AppTestCase {

	@Test
	public void firstOpenShowsLoginThenHowToPlay() throws Exception {
		Activity login = startApp();
		assertTrue(login instanceof BluffWarsActivity);
		assertEquals(View.VISIBLE, login.findViewById(R.id.splash).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_facebook).getVisibility());

		// 1500 ms outlasts the splash; the first open then goes to the Bluff screen in how-to-play
		// mode and clears the flag.
		idleFor(1500);
		Activity howTo = next(login);
		assertTrue(howTo instanceof BluffActivity);
		assertTrue(howTo.getIntent().getBooleanExtra("how_to_play", false));
		assertFalse(prefs().getBoolean("First App Open", true));
	}

	@Test
	public void laterOpenHidesSplash() throws Exception {
		prefs().edit().putBoolean("First App Open", false).commit();
		Activity login = startApp();
		idleFor(1500);
		assertEquals(View.INVISIBLE, login.findViewById(R.id.splash).getVisibility());
		// On later opens the login screen stays and starts nothing else.
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void savedLoginGoesStraightHome() throws Exception {
		// A saved sign-in closes the login screen at once and opens Home.
		signIn(register(uniqueName()));
		Activity login = startApp();
		assertTrue(login.isFinishing());
		assertTrue(next(login) instanceof HomeActivity);
	}
}
