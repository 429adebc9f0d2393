/*
 * Drives the account screens under Robolectric through the AppTestCase helpers. Each test checks
 * toasts, alert texts, saved preferences and what the server returns to post. Each test starts as
 * a returning user with no Facebook session and waits for the login screen's progress to hide
 * before acting. Facebook login reads a user from the JSON file named by the facebook.user system
 * property. Failure cases add server paths to ERROR_PAGES and expect a connection_failed toast
 * with the progress hidden, and leaveWhileRequesting repeats a request while the screen is left.
 */
package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in by email or Facebook, recover a password, the account screen. */
public class AccountTest extends AppTestCase {

	@Before
	public void returningUser() {
		// With First App Open false, the start goes straight to login rather than first through
		// How to play.
		prefs().edit().putBoolean("First App Open", false).commit();
		// Clears any Facebook session an earlier test left, so each login starts without one.
		com.facebook.Session.setActiveSession(null);
	}

	@After
	public void noFacebookUser() {
		// Cleared after each test, so a later test runs with no Facebook user unless it sets one.
		System.clearProperty("facebook.user");
	}

	private Activity loginScreen() throws Exception {
		Activity login = startApp();
		// Waits until the login screen's progress is no longer shown before the test acts on it.
		waitFor(() -> login.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return login;
	}

	private Activity registerScreen(String username, String password, String confirm) throws Exception {
		Activity login = loginScreen();
		click(login, R.id.register);
		Activity register = next(login);
		type(register, R.id.username, username);
		type(register, R.id.email, username + "@mail.example");
		type(register, R.id.password, password);
		type(register, R.id.confirm, confirm);
		return register;
	}

	@Test
	public void registerWithEmail() throws Exception {
		String username = uniqueName();
		Activity register = registerScreen(username, "secret", "secret");
		TextView password = register.findViewById(R.id.password);
		// "secret" must be shown as six stars, the last character included.
		assertEquals("******", password.getTransformationMethod().getTransformation("secret", password).toString());
		// Five avatars in a row, none cut
		assertTrue(shown(register.findViewById(R.id.avatar05)));
		// The first and fifth avatars must have the same width, within 1 px.
		assertEquals(register.findViewById(R.id.avatar01).getWidth(), register.findViewById(R.id.avatar05).getWidth(), 1);
		click(register, R.id.avatar03);
		click(register, R.id.play);

		assertTrue(next(register) instanceof HomeActivity);
		assertEquals(username, prefs().getString("Player Username", ""));
		JSONObject found = post("/player/search/bluffwars", "query_type", "username", "query", username);
		// Clicking avatar03 must be saved on the server as avatar_id 3.
		assertEquals(3, found.getJSONArray("data").getJSONObject(0).getInt("avatar_id"));
	}

	@Test
	public void registerRefusesBlankFieldsNoAvatarAndWhatTheServerRefuses() throws Exception {
		// The checks come in this order: blank fields, then the avatar, then the password
		// mismatch, then the username, then a taken name. Each step fixes the previous problem, so
		// the next check is reached.
		Activity register = registerScreen(uniqueName(), "secret", "");
		click(register, R.id.play);
		assertEquals(register.getString(R.string.blank_fields), toast());

		type(register, R.id.confirm, "other");
		click(register, R.id.play);
		assertEquals(register.getString(R.string.select_avatar), toast());

		click(register, R.id.avatar01);
		click(register, R.id.play);
		assertEquals("The passwords are different.", alertMessage());

		type(register, R.id.confirm, "secret");
		type(register, R.id.username, "not alnum!");
		// Reset so that alertMessage reads the dialog opened by this click and not the earlier
		// one.
		ShadowAlertDialog.reset();
		click(register, R.id.play);
		assertEquals("Usernames may only have letters and digits.", alertMessage());

		String taken = uniqueName();
		register(taken);
		type(register, R.id.username, taken);
		ShadowAlertDialog.reset();
		click(register, R.id.play);
		assertEquals("The username " + taken + " is taken.", alertMessage());
		// After the refusal the progress is hidden again and no new screen was started.
		assertEquals(View.INVISIBLE, register.findViewById(R.id.progress).getVisibility());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void logInWithEmail() throws Exception {
		String username = uniqueName();
		register(username);
		Activity login = loginScreen();
		click(login, R.id.login_email);
		Activity email = next(login);

		click(email, R.id.play);
		assertEquals(email.getString(R.string.blank_fields), toast());

		type(email, R.id.email, username + "@mail.example");
		type(email, R.id.password, "wrong");
		click(email, R.id.play);
		assertEquals("Wrong email, username or password.", alertMessage());

		type(email, R.id.password, "secret");
		click(email, R.id.play);
		assertTrue(next(email) instanceof HomeActivity);
		assertEquals(username, prefs().getString("Player Username", ""));
	}

	private void facebookUser(String id) throws Exception {
		// The file is removed when the JVM exits.
		File file = File.createTempFile("facebook", ".json");
		file.deleteOnExit();
		// The fake user has an id, an email built from that id, first and last names, and no
		// friends.
		Files.writeString(file.toPath(), "{\"me\": {\"id\": \"" + id + "\", \"email\": \"" + id
				+ "@mail.example\", \"first_name\": \"Fay\", \"last_name\": \"Book\"}, \"friends\": []}");
		System.setProperty("facebook.user", file.getPath());
	}

	private void answerUsernameDialog(String username) throws Exception {
		// Waits for a dialog that is showing. The reset comes before the click, so a later wait
		// sees only a dialog opened after this answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(username);
		ShadowAlertDialog.reset();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void logInWithFacebook() throws Exception {
		// The id is 100000000 plus nanoTime mod 100000000, e.g. 112345678, so each run uses a
		// fresh nine-digit Facebook id.
		String facebookId = "" + (100000000L + System.nanoTime() % 100000000L);
		facebookUser(facebookId);
		String taken = uniqueName();
		register(taken);
		String username = uniqueName();

		Activity login = loginScreen();
		click(login, R.id.login_facebook);
		// A taken username is answered first, so the username_taken dialog is expected before the
		// name that succeeds.
		answerUsernameDialog(taken);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.username_taken), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answerUsernameDialog(username);
		assertTrue(next(login) instanceof HomeActivity);
		assertEquals("facebook_id", prefs().getString("Auth Type", ""));

		// The same Facebook user is known now, and is logged in
		prefs().edit().clear().putBoolean("First App Open", false).commit();
		Activity again = loginScreen();
		click(again, R.id.login_facebook);
		assertTrue(next(again) instanceof HomeActivity);
		assertEquals(username, prefs().getString("Player Username", ""));
	}

	/** The screen, once the server's error page came back, says so and is ready for another try. */
	private void readyAfterErrorPage(Activity screen) throws Exception {
		waitFor(() -> screen.getString(R.string.connection_failed).equals(toast()));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress).getVisibility());
		// Clears the error paths and toasts, so the next step starts with a working server and no
		// old toast.
		ERROR_PAGES.clear();
		ShadowToast.reset();
	}

	@Test
	public void facebookLoginOnErrorPages() throws Exception {
		// Ids from 200000000 upward keep clear of logInWithFacebook's 100000000 to 199999999
		// range.
		String facebookId = "" + (200000000L + System.nanoTime() % 100000000L);
		facebookUser(facebookId);
		Activity login = loginScreen();
		// Fails the search first, then registration, then authentication, covering each request of
		// the Facebook login.
		ERROR_PAGES.add("/player/search/bluffwars");
		click(login, R.id.login_facebook);
		readyAfterErrorPage(login);
		assertTrue(login.findViewById(R.id.login_email).isEnabled());

		ERROR_PAGES.add("/accounts/register");
		click(login, R.id.login_facebook);
		answerUsernameDialog(uniqueName());
		readyAfterErrorPage(login);
		assertTrue(login.findViewById(R.id.login_email).isEnabled());

		// Registers this Facebook id directly, so the next click finds the user and goes on to
		// authenticate.
		post("/accounts/register", "facebook_id", facebookId, "facebook_display_name", "Fay B.", "username", uniqueName(),
				"email", facebookId + "@mail.example", "password", facebookId, "password_again", facebookId, "auth_type",
				"facebook_id", "avatar_id", facebookId, "device_token", "", "device_type", "android_free");
		ERROR_PAGES.add("/accounts/authenticate");
		click(login, R.id.login_facebook);
		readyAfterErrorPage(login);
		assertTrue(login.findViewById(R.id.login_email).isEnabled());
	}

	@Test
	public void facebookWithoutUserJustCloses() throws Exception {
		Activity login = loginScreen();
		click(login, R.id.login_facebook);
		// With no facebook.user set, login returns to idle, keeps its buttons enabled and opens
		// nothing.
		waitFor(() -> login.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
		assertTrue(login.findViewById(R.id.login_email).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPassword() throws Exception {
		String username = uniqueName();
		register(username);
		Activity login = loginScreen();
		click(login, R.id.login_email);
		Activity email = next(login);
		click(email, R.id.forgot);
		Activity forgot = next(email);

		// The lookup is by username; the alert names the email registered for it.
		type(forgot, R.id.enter_email, username);
		click(forgot, R.id.submit);
		assertEquals("A link to reset your password was sent to " + username + "@mail.example.", alertMessage());
		assertEquals(forgot.getString(R.string.forgot_sent_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		ShadowAlertDialog.reset();
		type(forgot, R.id.enter_email, "nobody@mail.example");
		click(forgot, R.id.submit);
		assertEquals("No player has the email nobody@mail.example.", alertMessage());
	}

	@Test
	public void emailScreensOnAnErrorPageOrLeftWhileWaiting() throws Exception {
		Activity login = loginScreen();
		click(login, R.id.login_email);
		Activity email = next(login);
		type(email, R.id.email, "nobody@mail.example");
		type(email, R.id.password, "secret");
		ERROR_PAGES.add("/accounts/authenticate");
		click(email, R.id.play);
		readyAfterErrorPage(email);

		click(email, R.id.forgot);
		Activity forgot = next(email);
		type(forgot, R.id.enter_email, "nobody");
		ERROR_PAGES.add("/accounts/recover");
		click(forgot, R.id.submit);
		readyAfterErrorPage(forgot);
		// The requests are repeated with the screen left while they are out.
		leaveWhileRequesting(false, () -> {
			click(forgot, R.id.submit);
			return forgot;
		});
		leaveWhileRequesting(false, () -> {
			click(email, R.id.play);
			return email;
		});

		// The confirmation differs from the password, yet with /accounts/register failing the test
		// expects only the connection_failed toast.
		Activity register = registerScreen(uniqueName(), "secret", "other");
		click(register, R.id.avatar01);
		ERROR_PAGES.add("/accounts/register");
		click(register, R.id.play);
		readyAfterErrorPage(register);
		leaveWhileRequesting(false, () -> {
			click(register, R.id.play);
			return register;
		});
	}

	@Test
	public void accountChangesAndLogsOut() throws Exception {
		String username = uniqueName();
		signIn(register(username));
		Activity home = next(startApp());
		click(home, R.id.settings);
		Activity settings = next(home);
		click(settings, R.id.account);
		Activity account = next(settings);
		waitFor(() -> ((TextView) account.findViewById(R.id.username)).getText().toString().equals(username));
		assertEquals(username + "@mail.example", ((TextView) account.findViewById(R.id.email)).getText().toString());

		// Only the email changed: saved with the avatar shown
		type(account, R.id.email, username + "@new.example");
		click(account, R.id.save);
		// The toast is the username, a space, then saved_account.
		waitFor(() -> (username + " " + account.getString(R.string.saved_account)).equals(toast()));
		assertEquals(username + "@new.example", post("/player/search/bluffwars", "query_type", "username", "query", username)
				.getJSONArray("data").getJSONObject(0).getString("email"));

		String renamed = uniqueName();
		type(account, R.id.username, renamed);
		type(account, R.id.email, renamed + "@mail.example");
		type(account, R.id.old_password, "secret");
		type(account, R.id.new_password, "newsecret");
		type(account, R.id.confirm, "newsecret");
		click(account, R.id.avatar05);
		click(account, R.id.save);
		waitFor(() -> (renamed + " " + account.getString(R.string.saved_account)).equals(toast()));
		assertEquals(renamed, prefs().getString("Player Username", ""));
		// Logging in with the new email and password shows that both were saved on the server.
		JSONObject login = post("/accounts/authenticate", "auth_id", renamed + "@mail.example", "auth_type", "bluffwars",
				"password", "newsecret", "device_token", "", "device_type", "android_free");
		assertTrue(login.getBoolean("success"));
		// Signs in with the new login data, since this login handed out a new token.
		signIn(login.getJSONObject("data"));
		assertEquals(5, post("/player/search/bluffwars", "query_type", "username", "query", renamed)
				.getJSONArray("data").getJSONObject(0).getInt("avatar_id"));

		click(account, R.id.logout);
		Activity loggedOut = next(account);
		assertTrue(loggedOut instanceof BluffWarsActivity);
		// Logging out leaves the saved Auth Token empty.
		assertEquals("", prefs().getString("Auth Token", ""));
		assertTrue(startApp() instanceof BluffWarsActivity);
		// A fresh start lands on the login screen and stays there.
		assertFalse(startApp().isFinishing());
	}

	@Test
	public void accountSavedWhileLeavingIsKept() throws Exception {
		String username = uniqueName();
		signIn(register(username));
		// Opens the account screen directly instead of going through Home and Settings.
		Activity account = launch(new android.content.Intent(context(), AccountActivity.class));
		waitFor(() -> ((TextView) account.findViewById(R.id.username)).getText().toString().equals(username));
		String renamed = uniqueName();
		type(account, R.id.username, renamed);
		leaveWhileRequesting(false, () -> {
			click(account, R.id.save);
			return account;
		});
		// The new username was saved even though the screen was left while the request was out.
		assertEquals(renamed, prefs().getString("Player Username", ""));
	}

	@Test
	public void homeLogsOutWhenTheTokenNoLongerMatches() throws Exception {
		String username = uniqueName();
		signIn(register(username));
		// A login elsewhere hands out a new token
		post("/accounts/authenticate", "auth_id", username, "auth_type", "bluffwars", "password", "secret",
				"device_token", "", "device_type", "android_free");
		Activity home = launch(new android.content.Intent(context(), HomeActivity.class));
		// Home, holding a token that no longer matches, opens the login screen and clears the
		// saved Auth ID.
		assertTrue(next(home) instanceof BluffWarsActivity);
		assertEquals("", prefs().getString("Auth ID", ""));
	}
}
