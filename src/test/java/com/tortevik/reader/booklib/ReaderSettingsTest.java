/*
 * Robolectric tests of the reader's view settings, themes, auto scroll, bars, menu and seek
 * dialog, on a TXT book written to app storage. readerIntent scans the book from the library and
 * returns the intent the library starts, and open builds a ReaderActivity from it. Settings are
 * checked in the reader's shared preferences and again on a reader reopened with the same intent.
 * The main looper is paused, so each step is followed by idle to run what it posted.
 */
package com.tortevik.reader.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortevik.android.comm.BitmapUtils;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader's settings, on a local book opened as a user opens it from the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.CreatingDialogsShadowActivity.class)
public class ReaderSettingsTest {
	/** Scans a folder holding one TXT book, taps the book and the popup's read item; returns the reader's Intent. */
	static Intent readerIntent(int lines) throws Exception {
		// Writes the given number of lines, each "Line i of the book.", points the folder
		// preference at the folder, opens the local tab, scans, taps the first cell and then child
		// 1 of the popup's tracks.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "book.txt"))) {
			for (int i = 0; i < lines; i++)
				w.write("Line " + i + " of the book.\n");
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preference_floder", dir.getPath()).commit();
		BookLibActivity lib = Robolectric.buildActivity(BookLibActivity.class).setup().get();
		shadowOf(lib).clickMenuItem(R.id.local_books);
		shadowOf(lib).clickMenuItem(R.id.update_local_books);
		// Runs what the scan queued on the main looper before the wall is read.
		idle(0);
		GridView wall = (GridView) lib.findViewById(R.id.book_Wall);
		wall.performItemClick(wall.getChildAt(0), 0, 0);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.findViewById(R.id.tracks)).getChildAt(1).performClick();
		// Consumes the intent, so the library's start queue is left empty.
		return shadowOf(lib).getNextStartedActivityForResult().intent;
	}

	static ReaderActivity open(Intent intent) {
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
		// Runs the tasks the reader posted during setup.
		idle(0);
		return reader;
	}

	static SharedPreferences prefs() {
		// The reader's settings are kept in this named file, not in the default preferences that
		// hold the book folder.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.tortevik.reader.booklib", 0);
	}

	static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger put down at x0, moved to x1 and lifted, at height y. */
	static void swipe(View view, float x0, float x1, float y) {
		// All three events carry time 0; move and up use x1, so x0 == x1 is a tap. The following
		// one-second idle lets delayed handlers run.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? x0 : x1, y, 0));
		idle(1000);
	}

	static void key(Activity activity, int code) {
		// Only a key-down is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(0);
	}

	static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static String text(Object screen, int id) {
		// The screen must be an Activity or a Dialog; anything else fails the cast.
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	@Test
	public void textAndBrightnessBarsAreSavedAndApplied() throws Exception {
		Intent intent = readerIntent(30);
		// Preset before opening, so the bars must start at these values.
		prefs().edit().putInt("READER_FONT_SIZE", 5).putInt("READER_LINE_SPACE", 2).putInt("SCREEN_BRIGHTNESS", 40).commit();
		ReaderActivity reader = open(intent);
		shadowOf(reader).clickMenuItem(R.id.view_setting);
		idle(0);
		int[] ids = { R.id.font_size_seek, R.id.font_line_space_seek, R.id.screen_brightness_seek }, to = { 15, 10, 60 };
		for (int i = 0; i < 3; i++) {
			SeekBar bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(ids[i]);
			assertEquals(new int[] { 5, 2, 40 }[i], bar.getProgress());
			// Track width per progress unit; the swipe runs from the current thumb position to the
			// target. For example, width 300, padding 10 + 10 and max 40 give 7, so 5 → 15 moves
			// from x 45 to 115.
			float step = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
			swipe(bar, bar.getPaddingLeft() + step * bar.getProgress(), bar.getPaddingLeft() + step * to[i], bar.getHeight() / 2f);
		}
		// Font bar 15 must give 15 + 15 = 30 sp; line space 10 gives 10 px and brightness 60 gives
		// 0.6.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15 + 15, reader.getResources().getDisplayMetrics());
		// A reader reopened with the same intent must show the same values, so they were saved.
		for (ReaderActivity r : new ReaderActivity[] { reader, open(intent) }) {
			assertEquals(size, r.readerView.getTextSize(), 0.01f);
			assertEquals(10f, r.readerView.getLineSpacingExtra(), 0.01f);
			assertEquals(0.6f, r.getWindow().getAttributes().screenBrightness, 0.001f);
		}
	}

	@Test
	public void aChosenThemeIsAppliedAndKept() throws Exception {
		Intent intent = readerIntent(30);
		ReaderActivity reader = open(intent);
		shadowOf(reader).clickMenuItem(R.id.reader_theme);
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.theme_grid_view);
		assertEquals(12, grid.getAdapter().getCount()); // the rows BookLibDatabase puts into THEME
		// Each theme image must be 50 dp square.
		int px = BitmapUtils.dipToPx(reader.getResources(), 50);
		for (int i = 0; i < 12; i++) {
			Bitmap image = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable()).getBitmap();
			assertEquals(px + "x" + px, image.getWidth() + "x" + image.getHeight());
		}
		// a theme handed a view that showed another gets its own image
		ImageView recycled = (ImageView) grid.getAdapter().getView(0, null, grid);
		Object first = recycled.getDrawable();
		// Views for positions 0 and 6 must not share one drawable.
		assertNotSame(first, ((ImageView) grid.getAdapter().getView(6, recycled, grid)).getDrawable());
		grid.performItemClick(null, 6, 6); // white text on black
		for (ReaderActivity r : new ReaderActivity[] { reader, open(intent) }) {
			assertEquals(Color.WHITE, r.readerView.getCurrentTextColor());
			assertEquals(Color.BLACK, ((ColorDrawable) r.findViewById(R.id.reader_main_layout).getBackground()).getColor());
		}
	}

	@Test
	public void autoScrollRunsAtTheSavedSpeedAndStops() throws Exception {
		Intent intent = readerIntent(20);
		// A saved speed of 50 the reader must start with.
		prefs().edit().putLong("READER_AUTOSCROLL_SPEED", 50).commit();
		ReaderActivity reader = open(intent);
		View button = reader.findViewById(R.id.auto_scroll);
		button.performClick();
		idle(1000);
		int y = reader.readerView.getScrollY(); // 1 px a step, each after 50 ms and a frame; 100 ms gives 10 at most
		assertTrue(y > 10 && y <= 20);
		// DPAD_UP raises the saved value by 10, 50 → 60.
		key(reader, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(60, prefs().getLong("READER_AUTOSCROLL_SPEED", 0));
		// The second click stops scrolling; over one second the position moves by at most 1 px.
		button.performClick();
		y = reader.readerView.getScrollY();
		idle(1000);
		assertEquals(y, reader.readerView.getScrollY(), 1);
		// The third click restarts it; ten minutes reach the end, where scrolling has stopped or
		// cannot go further and the bottom toast shows.
		button.performClick();
		idle(600000);
		assertFalse(reader.movementController.autoScrolling || reader.readerView.canScrollVertically(1));
		assertEquals(reader.getString(R.string.in_book_bottom), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so labels wrap as on a device
	public void aMiddleTapSwitchesTheBars() throws Exception {
		ReaderActivity reader = open(readerIntent(30));
		View toolbar = reader.findViewById(R.id.reader_toolbar), titleBar = reader.findViewById(R.id.reader_titlebar);
		// Usable height; taps at h / 4 fall in the upper band and taps at h / 2 in the middle.
		int h = reader.readerView.getHeight() - reader.readerView.getTotalPaddingBottom();
		String time = "\\d\\d:\\d\\d", percent = "\\d\\d\\.\\d\\d%";
		swipe(reader.readerView, 10, 10, h / 4); // the upper band pages back
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		swipe(reader.readerView, 10, 10, h / 2);
		assertEquals(View.INVISIBLE, titleBar.getVisibility());
		// The toolbar must show the reading scale as two digits, a point, two digits and % and the
		// time as hh:mm.
		assertTrue(toolbar.isShown() && text(reader, R.id.toolbar_scale).matches(percent) && text(reader, R.id.toolbar_time).matches(time));
		assertTrue(reader.readerView.getTop() <= 60); // the bars' band is one row of buttons high
		// Each toolbar label must fit on one line with real text widths.
		for (int id : new int[] { R.id.choice_chapter, R.id.bookmark, R.id.reader_seek, R.id.auto_scroll, R.id.toolbar_scale, R.id.toolbar_time })
			assertEquals(1, ((TextView) reader.findViewById(id)).getLineCount());
		// Another middle tap swaps back to the title bar.
		swipe(reader.readerView, 10, 10, h / 2);
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		assertTrue(titleBar.isShown() && text(reader, R.id.title_read_scale).matches(percent));
		((TextView) reader.findViewById(R.id.title_time)).setText("");
		idle(30000);
		assertTrue(text(reader, R.id.title_time).matches(time));
	}

	@Test
	public void theReaderMenuItemsWork() throws Exception {
		ReaderActivity reader = open(readerIntent(30));
		shadowOf(reader).clickMenuItem(R.id.settings);
		assertEquals(".ReaderPreferenceActivity", shadowOf(reader).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(reader).clickMenuItem(R.id.reader_about);
		assertEquals(".AboutActivity", shadowOf(reader).getNextStartedActivity().getComponent().getShortClassName());
		// The remove-ad dialog shows its info text; OK leaves the reader open, while
		// return_book_db finishes it.
		shadowOf(reader).clickMenuItem(R.id.remove_ad);
		assertEquals(reader.getString(R.string.remove_ad_info), text(ShadowDialog.getLatestDialog(), android.R.id.message));
		ok(ShadowDialog.getLatestDialog());
		assertFalse(reader.isFinishing());
		shadowOf(reader).clickMenuItem(R.id.return_book_db);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void autoScrollSpeedStaysWithin20And140() throws Exception {
		ReaderActivity reader = open(readerIntent(20));
		reader.findViewById(R.id.auto_scroll).performClick();
		// DOWN lowers the value to a floor of 20; pressing at the floor shows the max-speed toast,
		// so a smaller value scrolls faster.
		for (int i = 0; i < 9; i++)
			key(reader, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(20, prefs().getLong("READER_AUTOSCROLL_SPEED", 0));
		assertEquals(reader.getString(R.string.scroll_max_speed), ShadowToast.getTextOfLatestToast());
		// Thirteen steps of 10 up from 20 would reach 150, so the cap holds it at 140 with the
		// min-speed toast.
		for (int i = 0; i < 13; i++)
			key(reader, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(140, prefs().getLong("READER_AUTOSCROLL_SPEED", 0));
		assertEquals(reader.getString(R.string.scroll_min_speed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSeekDialogSplitsProgressIntoWholeAndHundredths() throws Exception {
		// With 3000 lines, hundredths of progress fall on different lines.
		ReaderActivity reader = open(readerIntent(3000));
		View seek = reader.findViewById(R.id.reader_seek);
		seek.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.reader_seekbar)).setProgress(1234);
		assertEquals("12 34", text(dialog, R.id.reader_seek_position) + " " + text(dialog, R.id.reader_seek_offset));
		ok(dialog);
		float progress = reader.movementController.getProgress();
		assertEquals(12.34f, progress, 0.12f); // the reader shows the whole line
		seek.performClick();
		// Reopening shows the current progress split the same way, so whole + offset / 100 gives
		// it back.
		int whole = Integer.parseInt(text(dialog, R.id.reader_seek_position));
		assertEquals(progress, whole + Integer.parseInt(text(dialog, R.id.reader_seek_offset)) / 100f, 0.01f);
		((TextView) dialog.findViewById(R.id.reader_seek_offset)).setText("150"); // hundredths past 99 carry
		ok(dialog);
		// "150" past the whole part must add 1.5.
		assertEquals(whole + 1.5f, reader.movementController.getProgress(), 0.12f);
	}
}
