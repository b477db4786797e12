/*
 * Exercises the local shelf of BookLibActivity and the reader it opens, under Robolectric with the
 * managed-dialog shadow from HostSupport. Static helpers perform each step as a user would. open
 * sets the book folder through the local-books menu, write puts files in that folder, menu and
 * action fire menu items and wall popups, and reader and read start ReaderActivity from the intent
 * the library recorded. Most helpers end by idling the main looper, so posted work lands before
 * the next assertion. The chapter scan runs on another thread and is awaited with
 * HostSupport.waitFor.
 */
package com.tortevik.reader.booklib;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.preference.*;
import android.text.Layout;
import android.text.Spanned;
import android.view.*;
import android.widget.*;

import com.tortevik.reader.ReaderCharacterStyle;
import com.tortevik.reader.data.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Local books as run from BookLibActivity, and the reader with LocalBookMovement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.CreatingDialogsShadowActivity.class)
public class LocalBooksTest {
	/**
	 * Runs the tasks already queued on the main looper; helpers call it after each click so UI
	 * changes land before the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app opened on the local shelf, its folder set by "use default" in dialog 2. */
	static BookLibActivity open() {
		// The first local_books click raises a folder dialog. Its negative button stores the
		// default folder, which is external storage's books folder, as the folder test checks. The
		// second click then shows the shelf over that folder.
		BookLibActivity a = Robolectric.buildActivity(BookLibActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.local_books);
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
		idle();
		shadowOf(a).clickMenuItem(R.id.local_books);
		return a;
	}

	static String folder(Activity a) {
		// Reads the book folder from the default shared preferences; the result is null while none
		// has been set.
		return PreferenceManager.getDefaultSharedPreferences(a).getString("preference_floder", null);
	}

	static File write(BookLibActivity a, String name, String text) throws Exception {
		// name may hold a subfolder, as in sub/two.txt, so parent folders are created first; the
		// text is written as UTF-8.
		File f = new File(folder(a), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** Lines "这是第N行…", and every 40 from line 5 an indented heading "第K章 标题K". */
	static String longBook(int lines) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lines; i++)
			b.append(i % 40 == 5 ? "  第" + (i / 40 + 1) + "章 标题" + (i / 40 + 1) + "\n" : "这是第" + i + "行书的正文内容啊\n");
		return b.toString();
	}

	static Book book(BookLibActivity a, int i) {
		// Reads the shelf adapter directly; index i is the book's position on the wall.
		return (Book) a.adapter.getItem(i);
	}

	/** Taps book i on the wall, then item n of its popup: 1 read, 2 info, 3 chapters, 4 delete. */
	static void action(BookLibActivity a, int i, int n) {
		GridView wall = (GridView) a.findViewById(R.id.book_Wall);
		// Clicking the cell opens a popup window, and n indexes the children of its tracks group
		// directly.
		wall.performItemClick(wall.getChildAt(i), i, i);
		ViewGroup tracks = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		tracks.getChildAt(n).performClick();
		idle();
	}

	static ActivityController<ReaderActivity> reader(Intent intent) {
		// setup runs the reader through its start-up lifecycle; the idle after it lets the
		// reader's posted loading finish.
		ActivityController<ReaderActivity> r = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		idle();
		return r;
	}

	static ActivityController<ReaderActivity> read(BookLibActivity a) {
		action(a, 0, 1);
		// Acts on book 0 and takes the intent it recorded, so a later getNextStartedActivity sees
		// only newer starts.
		return reader(shadowOf(a).getNextStartedActivity());
	}

	static String top(ReaderActivity r) {
		// The top visible line is the layout line at the current scroll offset; trimming drops the
		// heading indent from the result.
		Layout l = r.readerView.getLayout();
		int line = l.getLineForVertical(r.readerView.getScrollY());
		return r.readerView.getText().subSequence(l.getLineStart(line), l.getLineEnd(line)).toString().trim();
	}

	static void key(ReaderActivity r, int code, int times) {
		for (int i = 0; i < times; i++) {
			// Key events go straight to readerView's onKeyDown; the tests pass 20 (DPAD_DOWN) to
			// page on and 19 (DPAD_UP) to page back.
			r.readerView.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			idle();
		}
	}

	static ListView chapterList() {
		idle();
		// Idles first so the chapter dialog is shown and is the latest one; the list's adapter may
		// still be null while the scan runs.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.chapter_choice_list);
	}

	static List<String> names(ListView list) {
		// Holds String.valueOf of each adapter item, in adapter order; these are the labels the
		// tests compare and look up.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(String.valueOf(list.getAdapter().getItem(i)));
		return names;
	}

	static void click(ListView list, String name) {
		// name must be in the list; the tests pass only names they have just read from it.
		int i = names(list).indexOf(name);
		list.performItemClick(null, i, i);
		idle();
	}

	/** Picks an item of a row's context menu. */
	static void contextItem(ListView list, int row, int item) {
		// A long click on a visible row opens its context menu as an AlertDialog, and the item is
		// then chosen by position in that dialog's list.
		list.getChildAt(row).performLongClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		idle();
	}

	/** The settings screen opened, and its first row, the book folder, tapped. */
	static AlertDialog folderPicker(Intent settings) {
		// Builds the settings activity from the intent the library requested and clicks preference
		// row 0; what is returned is the folder preference's own dialog.
		ReaderPreferenceActivity p = Robolectric.buildActivity(ReaderPreferenceActivity.class, settings).setup().get();
		p.getListView().performItemClick(p.getListView().getChildAt(0), 0, 0);
		return (AlertDialog) ((DialogPreference) p.findPreference("preference_floder")).getDialog();
	}

	@Test
	public void bookFolderIsTheDefaultOrOneChosenInSettings() throws Exception {
		// External storage must read as mounted so the default folder and the picker sit under it;
		// mine/deep gives the picker a nested path to walk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		new File(ext, "mine/deep").mkdirs();
		BookLibActivity a = Robolectric.buildActivity(BookLibActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.local_books);
		// The positive button sends the user to settings for a result instead of taking the
		// default.
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ReaderPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		a = open();
		// open takes the negative path, which stores external storage's books folder.
		assertEquals(new File(ext, "books").getPath(), folder(a));

		AlertDialog picker = folderPicker(settings);
		ListView folders = (ListView) picker.findViewById(R.id.folder_list);
		// By the asserts that follow, b1 leads to the external storage folder, where b2 is not
		// listed, and b2 goes up one level.
		assertEquals("[b1, b2]", names(folders).toString());
		click(folders, "b1");
		assertTrue(names(folders).contains("books") && !names(folders).contains("b2"));
		click(folders, "mine");
		click(folders, "deep");
		click(folders, "b2");
		assertEquals("[b1, b2, deep]", names(folders).toString());
		picker.getButton(BUTTON_POSITIVE).performClick();
		idle();
		// Worked path: books, b1 to external storage, then mine, then deep, then b2 back up to
		// mine; confirming stores the folder being shown.
		assertEquals(new File(ext, "mine").getPath(), folder(a));

		// from a folder outside external storage the parent entries lead up to "/", which has none
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("preference_floder", a.getFilesDir().getPath()).commit();
		picker = folderPicker(settings);
		folders = (ListView) picker.findViewById(R.id.folder_list);
		// Clicks b2 until it stops appearing; the loop ends only because "/" lists no b2.
		while (names(folders).contains("b2"))
			click(folders, "b2");
		assertEquals("/", ((TextView) picker.findViewById(R.id.local_path)).getText().toString());
	}

	@Test
	public void importAddsTxtBooksFromSubfoldersOnce() throws Exception {
		BookLibActivity a = open();
		// The empty-shelf text is visible before any book is imported.
		View empty = a.findViewById(R.id.no_result_text_view);
		assertEquals(View.VISIBLE, empty.getVisibility());
		write(a, "one.txt", "a");
		write(a, "sub/two.txt", "b");
		write(a, "cover.jpg", "c");
		// Importing twice checks that a file already on the shelf is not added again. cover.jpg is
		// not a .txt and is skipped, while sub/two.txt is found in its subfolder.
		menu(a, R.id.update_local_books);
		menu(a, R.id.update_local_books);
		assertEquals(2, a.adapter.getCount());
		// Compared as sets because the shelf order is not asserted.
		assertEquals(Set.of("one.txt", "two.txt"), Set.of(book(a, 0).getTitle(), book(a, 1).getTitle()));
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void cleanDropsBooksWhoseFileIsGone() throws Exception {
		BookLibActivity a = open();
		write(a, "one.txt", "a");
		File two = write(a, "two.txt", "b");
		menu(a, R.id.update_local_books);
		// two.txt is deleted after import, so only clean can notice it; both the adapter and the
		// store must drop to one book.
		two.delete();
		menu(a, R.id.clean_local_books);
		assertEquals(1, a.adapter.getCount());
		assertEquals(1, LocalBookStore.getLocalBooks().size());
	}

	@Test
	public void deleteRemovesFileCoversAndRows() throws Exception {
		BookLibActivity a = open();
		// a.jpg and a.png share the book's base name, and all three files are expected gone after
		// delete.
		File[] files = { write(a, "a.txt", "a"), write(a, "a.jpg", "j"), write(a, "a.png", "p") };
		menu(a, R.id.update_local_books);
		Book b = book(a, 0);
		// The bookmark gives delete bookmark rows to remove; b is kept so its list can be checked
		// afterwards.
		b.addBookmarks(new Bookmark(new ReadPosition(3, 0, 1), "m"));
		action(a, 0, 4);
		for (File f : files)
			assertFalse(f.exists());
		assertEquals(0, a.adapter.getCount());
		assertTrue(LocalBookStore.getLocalBooks().isEmpty());
		assertTrue(b.getBookmarks().isEmpty());
	}

	@Test
	public void infoShowsTitleFramedCoverAndProgress() throws Exception {
		BookLibActivity a = open();
		write(a, "a.txt", "a");
		try (FileOutputStream out = new FileOutputStream(new File(folder(a), "a.png"))) {
			// A 300x400 PNG beside a.txt becomes its cover at import.
			Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		menu(a, R.id.update_local_books);
		// 42.5 as the third ReadPosition value is shown as 42.50%, with two decimals.
		book(a, 0).setRestorePoint(new ReadPosition(10, 0, 42.5f));
		action(a, 0, 2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("a.txt", ((TextView) info.findViewById(R.id.book_title)).getText());
		assertEquals("42.50%", ((TextView) info.findViewById(R.id.book_read_progress_text)).getText());
		Bitmap cover = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.book_thumb)).getDrawable()).getBitmap();
		// The expected size follows ThumbSpec rather than the 300x400 source, so a spec change
		// moves the expected numbers with it.
		ThumbSpec spec = a.adapter.getViewFactory().getThumbSpec();
		// rounded at the wall's size, framed by spec.shadow on each side
		assertEquals((int) (spec.width + 2 * spec.shadow), cover.getWidth());
		assertEquals((int) (spec.height + 2 * spec.shadow), cover.getHeight());
	}

	@Test
	public void chaptersComeFromHeadingsAndOpenTheReaderThere() throws Exception {
		BookLibActivity a = open();
		write(a, "a.txt", longBook(130));
		menu(a, R.id.update_local_books);
		action(a, 0, 3);
		ListView list = chapterList();
		// The chapter list gets its adapter only when the scan on its own thread is done; waitFor
		// keeps the looper running until then.
		HostSupport.waitFor(() -> list.getAdapter() != null);
		// The text before the first heading forms its own entry, named by the opening line. The
		// two-space heading indent is not part of the names, and the stored Book's chapters must
		// match the list.
		String chapters = "[这是第0行书的正文内容啊, 第1章 标题1, 第2章 标题2, 第3章 标题3, 第4章 标题4]";
		assertEquals(chapters, names(list).toString());
		assertEquals(chapters, LocalBookStore.getLocalBooks().get(0).getChapters().toString());
		// Row 3 is 第3章, since row 0 is the opening line, and the reader opens with that heading at
		// the top.
		list.performItemClick(null, 3, 3);
		ReaderActivity r = reader(shadowOf(a).getNextStartedActivity()).get();
		assertEquals("第3章 标题3", top(r));
		r.findViewById(R.id.choice_chapter).performClick();
		click(chapterList(), "第2章 标题2");
		assertEquals("第2章 标题2", top(r));
	}

	@Test
	public void bookmarksAreAddedListedAndManaged() throws Exception {
		BookLibActivity a = open();
		write(a, "a.txt", longBook(400));
		menu(a, R.id.update_local_books);
		ReaderActivity r = read(a).get();
		// The first bookmark is taken at the start of the book; six pages on, a second is taken
		// and its top line kept.
		r.findViewById(R.id.bookmark).performClick();
		key(r, 20, 6);
		String marked = top(r);
		r.findViewById(R.id.bookmark).performClick();
		// Six pages back return to the start before the chapter dialog opens.
		key(r, 19, 6);
		r.findViewById(R.id.choice_chapter).performClick();
		ListView list = chapterList();
		// the chapter scan writes on its own thread; a user waits for the list, and so does the test
		HostSupport.waitFor(() -> list.getAdapter() != null);
		// Switches the dialog to bookmarks; the same ListView now lists both marks.
		ShadowDialog.getLatestDialog().findViewById(R.id.tab_bookmark).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		// Context item 0 goes to the mark in row 0, which the assertion shows is the later mark.
		contextItem(list, 0, 0);
		assertEquals(marked, top(r));
		r.findViewById(R.id.choice_chapter).performClick();
		// The shadow creates each managed dialog once, so the reopened dialog holds the same list.
		// Item 1 deletes row 0 and item 2 clears the rest, leaving the book's own bookmark list
		// empty.
		contextItem(chapterList(), 0, 1);
		assertEquals(1, list.getAdapter().getCount());
		contextItem(list, 0, 2);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(book(a, 0).getBookmarks().isEmpty());
	}

	@Test
	public void continueReadingReopensTheLastLocalBook() throws Exception {
		BookLibActivity a = open();
		write(a, "a.txt", "a");
		menu(a, R.id.update_local_books);
		// Opening the book records it as the last one read; continue_read must then start
		// ReaderActivity with a book of the same id under READER_BOOK.
		read(a);
		menu(a, R.id.continue_read);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(book(a, 0).getId(), ((Book) i.getParcelableExtra("READER_BOOK")).getId());
	}

	/** A finger from x0 to x1 at height y: a tap when they are equal, else a swipe. */
	static void touch(ReaderActivity r, int x0, int x1, int y) {
		// All three events share one down time, with MOVE and UP 10 and 20 ms later at x1. With x0
		// == x1 the gesture is a tap with no movement.
		long t = SystemClock.uptimeMillis();
		r.readerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		r.readerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
		r.readerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
		idle();
	}

	/** 1 if the gesture paged forward, -1 if back. */
	static int turn(ReaderActivity r, Runnable gesture) {
		int y = r.readerView.getScrollY();
		gesture.run();
		// Only the sign of the scroll change is kept: paging forward scrolls down.
		return Integer.signum(r.readerView.getScrollY() - y);
	}

	/** Dialog 4, its bar moved to hundredths (unless negative), confirmed. */
	static void seek(ReaderActivity r, int hundredths) {
		// Opens the seek dialog; a negative value leaves the bar where the dialog set it.
		r.findViewById(R.id.reader_seek).performClick();
		AlertDialog seek = ShadowAlertDialog.getLatestAlertDialog();
		if (hundredths >= 0)
			((SeekBar) seek.findViewById(R.id.reader_seekbar)).setProgress(hundredths);
		seek.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void readerPagesSeeksAndResumesWhereItStopped() throws Exception {
		BookLibActivity a = open();
		write(a, "a.txt", longBook(600));
		menu(a, R.id.update_local_books);
		ActivityController<ReaderActivity> c = read(a);
		ReaderActivity r = c.get();
		// Confirming without moving the bar keeps the reader at the first line.
		seek(r, -1);
		assertEquals("这是第0行书的正文内容啊", top(r));
		// 5000 hundredths is 50%; progress must land within 3 points of it.
		seek(r, 5000);
		float progress = r.movementController.getProgress();
		assertEquals(50, progress, 3);
		// The title pads progress to five characters with two decimals, so 50.12 shows as 50.12%
		// and 5.5 as 05.50%.
		assertEquals(String.format("%1$05.2f%%", progress), ((TextView) r.findViewById(R.id.title_read_scale)).getText());
		int h = r.readerView.getHeight();
		assertEquals(1, turn(r, () -> key(r, 20, 1)));
		assertEquals(-1, turn(r, () -> key(r, 19, 1)));
		// A tap low on the page pages forward and a tap high pages back. A swipe from x 250 to 50
		// pages forward, and one from 50 to 250 pages back.
		assertEquals(1, turn(r, () -> touch(r, 100, 100, h * 9 / 10)));
		assertEquals(-1, turn(r, () -> touch(r, 100, 100, h / 10)));
		assertEquals(1, turn(r, () -> touch(r, 250, 50, h / 2)));
		assertEquals(-1, turn(r, () -> touch(r, 50, 250, h / 2)));
		// a tap with no move after that swipe pages by where it is
		assertEquals(1, turn(r, () -> {
			long t = SystemClock.uptimeMillis();
			r.readerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, h * 9 / 10, 0));
			r.readerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, h * 9 / 10, 0));
			idle();
		}));
		key(r, 20, 2);
		String here = top(r);
		// Destroying the reader must keep its place, so continue_read reopens it at the same top
		// line.
		c.pause().stop().destroy();
		menu(a, R.id.continue_read);
		assertEquals(here, top(reader(shadowOf(a).getNextStartedActivity()).get()));
	}

	static int field(ReaderActivity r, String name) {
		// Reads a private int of the movement controller by its field name.
		return ReflectionHelpers.getField(r.movementController, name);
	}

	/** The view's text less its indentation spans is the file from firstLine, pageStart long. */
	static void assertWindow(String file, ReaderActivity r) {
		Spanned shown = (Spanned) r.readerView.getText();
		StringBuilder text = new StringBuilder(shown);
		Object[] spans = shown.getSpans(0, shown.length(), ReaderCharacterStyle.class);
		// Spans are deleted from last to first, so earlier offsets stay valid while the text
		// shrinks.
		Arrays.sort(spans, (x, y) -> shown.getSpanStart(y) - shown.getSpanStart(x));
		for (Object span : spans)
			text.delete(shown.getSpanStart(span), shown.getSpanEnd(span));
		int first = field(r, "firstLine");
		// firstLine is the file offset where the loaded text starts and pageStart its length. For
		// example, firstLine 1000 with pageStart 500 must equal file[1000, 1500).
		assertEquals(file.substring(first, first + field(r, "pageStart")), text.toString());
	}

	/** Pages by key until the notice shows, checking the window; whether it was ever cut there. */
	static boolean pageTo(ReaderActivity r, int key, String notice, String file, boolean atStart) {
		boolean cut = false;
		// Stops at the notice toast or after 300 presses; the assert after the loop fails if the
		// notice never came.
		for (int i = 0; i < 300 && !notice.equals(ShadowToast.getTextOfLatestToast()); i++) {
			key(r, key, 1);
			assertWindow(file, r);
			// Paging toward the end, cut records that the window ever left the file's start;
			// paging toward the start, that it ever ended before the file's end.
			cut |= atStart ? field(r, "firstLine") > 0 : field(r, "firstLine") + field(r, "pageStart") < file.length();
		}
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
		return cut;
	}

	@Test
	public void windowLoadsAndTrimsAroundThePageUpToBothEnds() throws Exception {
		BookLibActivity a = open();
		String file = longBook(500);
		write(a, "a.txt", file);
		menu(a, R.id.update_local_books);
		ReaderActivity r = read(a).get();
		assertTrue(pageTo(r, 20, "End of the book.", file, true));
		// At the end, the window reaches the file's last character.
		assertEquals(file.length(), field(r, "firstLine") + field(r, "pageStart"));
		assertTrue(pageTo(r, 19, "Start of the book.", file, false));
		// Twelve pages on from the start notice, the window must still match the file.
		key(r, 20, 12);
		assertWindow(file, r);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // for lines wrapped as on a device
	public void aLineOfMoreThanTwoPiecesIsShownOnceAndInOrder() throws Exception {
		BookLibActivity a = open();
		// A single paragraph of at least 230000 characters comes before longBook(50), so one file
		// line has to be shown in several pieces.
		StringBuilder text = new StringBuilder("序\n");
		while (text.length() < 230000)
			text.append("这是很长的一段正文。");
		String file = text.append("\n").append(longBook(50)).toString();
		write(a, "a.txt", file);
		menu(a, R.id.update_local_books);
		ReaderActivity r = read(a).get();
		for (int i = 0; i < 3; i++) { // a fling near the last line loaded, then a page on
			Layout l = r.readerView.getLayout();
			// Jumps to 60 lines before the last one laid out, then pages on, which makes the
			// reader load further; each window must still equal its slice of the file.
			r.readerView.scrollTo(0, l.getLineTop(l.getLineCount() - 60));
			key(r, 20, 1);
			assertWindow(file, r);
		}
		// After the long paragraph, the first longBook line must have been reached in order.
		assertTrue(r.readerView.getText().toString().contains("这是第0行"));
	}
}
