/*
 * Drives one launch of BookLibActivity under Robolectric with native graphics and reports what the
 * screen shows. launch starts BookSite on its fixed port, builds the activity from a launcher
 * intent and drains the main looper. It then walks the decor view's tree through printTexts and
 * renders the same view into a PNG. The site is stopped in finally, so a failure at any step still
 * frees the port.
 */
package com.tortevik.reader.booklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import booksite.BookSite;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: starts the stand-in book site, opens the launcher
 * activity as a user opens the app, prints the texts on its screen and writes
 * target/screenshot.png. Run it with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		BookSite site = BookSite.start(BookSite.PORT);
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity activity = Robolectric.buildActivity(BookLibActivity.class, launcher).setup().get();
			// Idling the main looper lets work posted during setup run before the screen is read
			// and drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View screen = activity.getWindow().getDecorView();
			System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
			printTexts(screen);
			// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity;
			// null means nothing was started.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null)
				System.out.println("It opens: " + next.getComponent().getShortClassName());
			// The bitmap takes the decor view's laid-out size; real pixels need the NATIVE
			// graphics mode set on the class.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screenshot.png");
		} finally {
			site.stop();
		}
	}

	/**
	 * Depth-first walk: a view that is not VISIBLE is skipped with its whole subtree, and only
	 * non-empty TextView texts are printed, indented by two spaces.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
