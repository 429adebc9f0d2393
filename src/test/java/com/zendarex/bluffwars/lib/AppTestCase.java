package com.zendarex.bluffwars.lib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** Runs the app under Robolectric against one stand-in game server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final GameServer SERVER;
	private static int accounts = 0;

	/** Paths the server answers with an error page, as a proxy in trouble does. */
	static final Set<String> ERROR_PAGES = new HashSet<>();
	/** Paths whose calls the server drops unanswered, as a lost connection does. */
	static final Set<String> DROPPED = new HashSet<>();

	static {
		try {
			SERVER = new GameServer(0) {
				@Override
				public synchronized void handle(HttpExchange exchange) throws IOException {
					String path = exchange.getRequestURI().getPath();
					if (DROPPED.contains(path)) {
						exchange.close();
						return;
					}
					if (!ERROR_PAGES.contains(path)) {
						super.handle(exchange);
						return;
					}
					byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(502, page.length);
					exchange.getResponseBody().write(page);
					exchange.close();
				}
			};
			SERVER.start();
			System.setProperty("server.address", SERVER.address());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetHost() throws Exception {
		// Robolectric's MediaPlayer plays only media it has info for
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(92000, 0));
		screens.clear();
		ERROR_PAGES.clear();
		DROPPED.clear();
		// Each test is a fresh process: no receivers of an earlier test's screens
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences("Bluff Wars", 0);
	}

	/** Starts the app as Android does: the launcher's main intent. */
	static Activity startApp() throws Exception {
		Intent main = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return launch(main);
	}

	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** The screen comes back to the front, as when the one above it finishes. */
	static void backTo(Activity screen) {
		screens.get(screen).pause().stop().restart().start().resume();
		idle();
	}

	/**
	 * Takes the step that sends a screen's requests, and leaves that screen before their replies
	 * come or, when replied, once they wait to be handled; fails if the screen's request threads
	 * or its handler crash on them.
	 */
	static void leaveWhileRequesting(boolean replied, Callable<Activity> step) throws Exception {
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			Activity screen;
			synchronized (SERVER) {
				screen = step.call();
				if (!replied) {
					screens.get(screen).pause().stop().destroy();
				}
			}
			joinRequests();
			if (replied) {
				screens.get(screen).pause().stop().destroy();
			}
			idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
	}

	private static void joinRequests() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.zendarex")) {
				thread.join(10000);
			}
		}
	}

	/** The last view added over the screen's content: the overlay on top. */
	static View overlay(Activity screen) {
		ViewGroup frame = screen.findViewById(R.id.screen);
		return frame.getChildAt(frame.getChildCount() - 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the main thread and the screens' request threads run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits for the screen to start another one and opens it. */
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return launch(started[0]);
	}

	/** Whether the view shows whole in its window, once scrolled to where it is in a scroll view. */
	static boolean shown(View view) {
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		idle();
		Rect visible = new Rect();
		return view.getHeight() > 0 && view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight()
				&& visible.width() == view.getWidth();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The message of the alert on screen, once one shows. */
	static String alertMessage() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The view under root that shows the text, or null. */
	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String uniqueName() {
		return "player" + (++accounts) + System.nanoTime() % 100000;
	}

	/** Registers an account on the server; the reply's data holds its credentials. */
	static JSONObject register(String username) throws Exception {
		return post("/accounts/register", "username", username, "email", username + "@mail.example", "password", "secret",
				"password_again", "secret", "auth_type", "bluffwars", "avatar_id", "2", "device_token", "",
				"device_type", "android_free").getJSONObject("data");
	}

	/** Saves an account's login in the app, as a login screen does. */
	static void signIn(JSONObject account) throws Exception {
		prefs().edit().putString("Auth ID", account.getString("auth_id")).putString("Auth Type", account.getString("auth_type"))
				.putString("Auth Token", account.getString("auth_token")).putString("Player ID", account.getString("player_id"))
				.putString("Player Username", account.getString("username")).commit();
	}

	/** A call of another player, made straight to the server. */
	static JSONObject call(JSONObject account, String path, String... fields) throws Exception {
		String[] all = new String[fields.length + 6];
		System.arraycopy(new String[] { "auth_id", account.getString("auth_id"), "auth_type",
				account.getString("auth_type"), "auth_token", account.getString("auth_token") }, 0, all, 0, 6);
		System.arraycopy(fields, 0, all, 6, fields.length);
		return post(path, all);
	}

	/** A new game of the account's against the opponents; the reply's data. */
	static JSONObject newGame(JSONObject account, String type, JSONObject... opponents) throws Exception {
		String[] fields = new String[2 + 2 * opponents.length];
		fields[0] = "game_type";
		fields[1] = type;
		for (int i = 0; i < opponents.length; i++) {
			fields[2 + 2 * i] = "opponents";
			fields[3 + 2 * i] = opponents[i].getString("player_id");
		}
		return call(account, "/engine/game/", fields).getJSONObject("data");
	}

	static String round(int game, int question, String action) {
		return "/engine/game/" + game + "/question/" + question + "/" + action;
	}

	/** Answers a question with the option of the given pid. */
	static JSONObject answer(JSONObject account, int game, int question, int pid) throws Exception {
		org.json.JSONArray options = call(account, round(game, question, "answer")).getJSONObject("data")
				.getJSONObject("question").getJSONArray("answer_options");
		int index = 0;
		while (options.getJSONObject(index).getInt("pid") != pid) {
			index++;
		}
		return call(account, round(game, question, "answer/" + account.getString("player_id")), "answer_number",
				"" + index, "paintballs_used", "0");
	}

	static JSONObject post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.address() + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		return new JSONObject(body.toString("UTF-8"));
	}
}
