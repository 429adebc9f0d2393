package com.zendarex.bluffwars.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in game server, then the app as Android starts it (the main
 * intent), under Robolectric. It prints each screen that opens and saves the login screen as
 * target/start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in game server at " + SERVER.address());
		Intent main = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<BluffWarsActivity> controller = Robolectric.buildActivity(BluffWarsActivity.class, main).setup();
		Activity login = controller.get();
		System.out.println("Opened " + login.getClass().getSimpleName() + ": the login screen, behind its splash");
		idleFor(1500);
		if (shadowOf(login).peekNextStartedActivity() != null) {
			Activity howTo = next(login);
			System.out.println("Opened " + howTo.getClass().getSimpleName() + ": How to play, on the first open");
			howTo.onBackPressed();
			controller.pause().stop().restart().start().resume();
			System.out.println("Back to " + login.getClass().getSimpleName() + ": the login screen");
		}
		View screen = login.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}
}
