/*
 * Tests the settings, about, credits and social screens, mostly by checking the intent each button
 * starts. Before each test a fresh account is registered and signed in and the Facebook session is
 * cleared; after each test the facebook.user property is cleared so one test's Facebook login
 * cannot carry into the next. The settings toggles are checked through stored preferences and the
 * post data sent to the server, and the social screen is reached from the launcher through home.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, about and credits, and the social screen. */
public class MenuTest extends AppTestCase {

	@Before
	public void player() throws Exception {
		signIn(register(uniqueName()));
		// With no active session, the Facebook share in the social test starts logged out.
		Session.setActiveSession(null);
	}

	@After
	public void noFacebookUser() {
		System.clearProperty("facebook.user");
	}

	private static Intent started(Activity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Reads device_token from the fields CommonUtilities.retrievePostData builds for server calls;
	 * null when there is no such field.
	 */
	private static String deviceToken() {
		for (NameValuePair field : CommonUtilities.retrievePostData(context())) {
			if (field.getName().equals("device_token")) {
				return field.getValue();
			}
		}
		return null;
	}

	@Test
	public void settings() throws Exception {
		// While notifications are on, the stored token goes out as device_token.
		prefs().edit().putString("Device Token", "token42").commit();
		assertEquals("token42", deviceToken());
		Activity settings = launch(new Intent(context(), SettingsActivity.class));
		// Each click flips its stored flag from the default true to false.
		click(settings, R.id.sfx);
		click(settings, R.id.music);
		click(settings, R.id.notify);
		assertFalse(prefs().getBoolean("Sound Effects", true));
		assertFalse(prefs().getBoolean("Music", true));
		// Notifications off: the server is sent no device token
		assertEquals("", deviceToken());
		assertEquals(R.drawable.button_toggle_off, shadowOf(settings.findViewById(R.id.notify).getBackground()).getCreatedFromResId());

		click(settings, R.id.feedback);
		// The started intent wraps the SENDTO mail in EXTRA_INTENT, as a chooser does, and a
		// contact_us toast comes with it.
		Intent feedback = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
		assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(settings.getString(R.string.contact_us), toast());
		click(settings, R.id.submit_question);
		assertEquals(Uri.parse(settings.getString(R.string.submit_question_url)), started(settings).getData());
		// started consumes the next started intent, so each click is checked against its own
		// intent.
		click(settings, R.id.account);
		assertEquals(AccountActivity.class.getName(), started(settings).getComponent().getClassName());
		click(settings, R.id.about);
		assertEquals(AboutActivity.class.getName(), started(settings).getComponent().getClassName());
	}

	@Test
	public void problemMailFromTheReviewPrompt() throws Exception {
		// With 10 stored opens the prompt shows on this first launch. Its positive button, unlike
		// the negative one in HomeTest, starts a problem mail and leaves App Reviewed false.
		prefs().edit().putInt("App Opens", 10).commit();
		Activity home = launch(new Intent(context(), HomeActivity.class).putExtra("show_splash", false));
		idleFor(3000);
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = started(home).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(home.getString(R.string.problem_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.tell_us_whats_wrong), toast());
		assertFalse(prefs().getBoolean("App Reviewed", false));
	}

	@Test
	public void aboutAndCredits() throws Exception {
		Activity about = launch(new Intent(context(), AboutActivity.class));
		click(about, R.id.link);
		assertEquals(Uri.parse(about.getString(R.string.about_link)), started(about).getData());
		click(about, R.id.privacy);
		assertEquals(Uri.parse(about.getString(R.string.privacy)), started(about).getData());
		click(about, R.id.terms);
		assertEquals(Uri.parse(about.getString(R.string.terms)), started(about).getData());
		click(about, R.id.credits);
		Activity credits = next(about);
		assertTrue(find(credits.findViewById(R.id.credits_screen), credits.getString(R.string.game_designers_title)) != null);
	}

	/** Social, from the launcher with the saved login, through Home. */
	private static Activity socialFromHome() throws Exception {
		// The launcher screen, with the saved login, starts home, and next opens it.
		Activity home = next(startApp());
		click(home, R.id.social);
		return next(home);
	}

	@Test
	public void social() throws Exception {
		Activity social = socialFromHome();
		// The SMS and email shares must carry the signed-in username.
		String username = prefs().getString("Player Username", "");
		click(social, R.id.follow_us);
		assertEquals(Uri.parse(social.getString(R.string.twitter_account)), started(social).getData());
		click(social, R.id.like_us);
		assertEquals(Uri.parse(social.getString(R.string.facebook_account)), started(social).getData());
		click(social, R.id.rate_us);
		assertEquals(Uri.parse("market://details?id=com.zendarex.bluffwars"), started(social).getData());
		click(social, R.id.sms_social);
		assertTrue(started(social).getStringExtra("sms_body").contains(username));
		click(social, R.id.twitter_social);
		assertTrue(started(social).getData().toString().startsWith("http://www.twitter.com/intent/tweet?text="));
		click(social, R.id.email_social);
		Intent mail = started(social).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(username));

		// Not logged in to Facebook: the share fails
		click(social, R.id.fb_social);
		assertTrue(ShadowToast.showedToast("Error posting story"));
	}

	@Test
	public void facebookShareWithAHeldFacebookLogin() throws Exception {
		// facebook.user names a temporary JSON file holding a user with id 5 and no friends, and
		// it is set before the screens are opened.
		File file = File.createTempFile("facebook", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "{\"me\": {\"id\": \"5\"}, \"friends\": []}");
		System.setProperty("facebook.user", file.getPath());
		Activity social = socialFromHome();
		// Toasts shown while the screens opened are cleared, so the count is only the share's:
		// exactly two, neither an error nor a cancel.
		ShadowToast.reset();
		click(social, R.id.fb_social);
		// The posted story's toast, then the share's own
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(ShadowToast.showedToast("Error posting story") || ShadowToast.showedToast("Publish cancelled"));
	}
}
