/*
 * Exercises net books from the wall against BookSite, run on a temporary copy of its data with an
 * extra category x. Each test sets the scraper, sort, category URL and book folder in preferences,
 * then builds BookLibActivity and waits until every cover on the wall has settled. Helpers tap a
 * wall cell and a popup action, wait on dialogs, and start ReaderActivity from the intent the
 * library recorded. Downloads and chapter loads run on other threads, so checks go through
 * HostSupport.waitFor, which keeps the main looper running. The class shares one site, and some
 * tests stop and restart it.
 */
package com.tortevik.reader.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import booksite.BookSite;

import com.tortevik.reader.ChapterLinkSpan;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import net.youmi.android.appoffers.YoumiPointsManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Net books from the wall: info, chapters, reading, bookmarks, favorites, downloads, points, continue reading. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.CreatingDialogsShadowActivity.class)
public class NetBooksTest {
	/**
	 * Kept across restarts within the class: startSite builds the data on its first call, and
	 * later calls reuse it.
	 */
	private static Path data;
	private static BookSite site;

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The stand-in site on a copy of its data plus category x: 无章 (no chapters), 长书 (12 long chapters, the 2nd in two parts). */
	@BeforeClass
	public static void startSite() throws Exception {
		// Tests call startSite again after stopping the site; the null check keeps the data from
		// being copied and appended twice.
		if (data == null) {
			data = HostSupport.copySiteData(folder);
			StringBuilder text = new StringBuilder();
			for (int c = 1; c <= 12; c++) {
				// Chapters 2 and 3 get the headings 第2章（1） and 第2章（2）, two parts of one chapter,
				// and the others get 第c章. Each chapter has 40 paragraphs and then a blank line.
				text.append(c == 2 ? "第2章（1）" : c == 3 ? "第2章（2）" : "第" + c + "章").append('\n');
				for (int p = 1; p <= 40; p++)
					text.append("第" + c + "章第" + p + "段。\n");
				text.append('\n');
			}
			Files.writeString(data.resolve("text/21.txt"), text);
			// Book 22 gets an empty text, so it has no chapters.
			Files.writeString(data.resolve("text/22.txt"), "");
			// Appends book 21 (长书) and book 22 (无章), both in category x.
			Files.writeString(data.resolve("books.txt"), "\n21|x|长书|甲|乙|丙\n22|x|无章|甲|乙|丙\n", StandardOpenOption.APPEND);
			// Adds category x to the category list file.
			Files.writeString(data.resolve("categories.txt"), "组|x=类\n", StandardOpenOption.APPEND);
		}
		// startSite sets and clears the data property around BookSite.start.
		site = HostSupport.startSite(data);
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	static SharedPreferences prefs() {
		// The app's own preferences file, separate from the default preferences that hold the book
		// folder.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.tortevik.reader", 0);
	}

	static File folder() {
		// Downloads go to a books folder under the app's files dir.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
	}

	/** The wall browsing a category of sina as the category picker leaves it, once its covers are settled. */
	static BookLibActivity openWall(String category, int books) {
		// Scraper, sort and category URL are set before the activity is built, so it starts
		// browsing that category as the category picker would leave it.
		prefs().edit().putInt("USE_SCRAPER", R.xml.sina).putString("BROWSE_SORT", "title")
				.putString("CATEGORY_PARAM", "http://localhost:18465/sina/list/" + category).commit();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preference_floder", folder().getPath()).commit();
		BookLibActivity activity = Robolectric.buildActivity(BookLibActivity.class).setup().get();
		GridView wall = (GridView) activity.findViewById(R.id.book_Wall);
		// Ready when no cell shows its wait indicator and the wall holds exactly the given number
		// of cells, for example 7 for wuxia and 2 for x.
		HostSupport.waitFor(() -> {
			for (int i = 0; i < wall.getChildCount(); i++)
				if (wall.getChildAt(i).findViewById(R.id.book_thumb_wait).getVisibility() == View.VISIBLE)
					return false;
			return wall.getChildCount() == books;
		});
		return activity;
	}

	/** Taps a book on the wall, then a quick action: 1 read, 2 info, 3 chapters, 4 download, 5 favorite/delete. */
	static void act(BookLibActivity activity, int book, int item) {
		// Idles first so the wall's latest layout is in place before the cell is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		GridView wall = (GridView) activity.findViewById(R.id.book_Wall);
		wall.performItemClick(wall.getChildAt(book), book, book);
		// The popup is found through the application shadow, and child item of its tracks group is
		// the action.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.findViewById(R.id.tracks)).getChildAt(item).performClick();
	}

	static String message() {
		// The message text of the latest dialog, which after most actions here is an alert.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	static ListView chapterList() {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.chapter_choice_list);
		// Waits for a non-empty adapter, since the list is filled from another thread.
		HostSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static String items(ListView list) {
		String items = "";
		// Each item is followed by a comma, the last one included, giving for example 第1章,第2章,.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items += list.getAdapter().getItem(i) + ",";
		return items;
	}

	/** Downloads a book; gives the progress dialog's last count and the message shown at the end. */
	static String download(BookLibActivity activity, int book) {
		// While the download runs, its ProgressDialog is the latest dialog. Once it is hidden, the
		// result reads as in "2/3 Download finished.": progress 2 against a max of 3, then the end
		// message.
		act(activity, book, 4);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		HostSupport.waitFor(() -> !progress.isShowing());
		return progress.getProgress() + "/" + progress.getMax() + " " + message();
	}

	/** Starts the reader the activity asked for, once its loading dialog is gone. */
	static ActivityController<ReaderActivity> open(BookLibActivity activity) {
		// visible attaches the reader's window so its views are laid out before paging.
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().visible();
		// Done when the latest dialog is not a ProgressDialog or is no longer showing.
		HostSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		return reader;
	}

	static ReaderActivity read(BookLibActivity activity) {
		return open(activity).get();
	}

	static void settle() {
		// Waits until the latest dialog is hidden, as after a seek or a chapter jump.
		HostSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static TextView view(ReaderActivity reader) {
		return (TextView) reader.findViewById(R.id.book_reader);
	}

	static String text(ReaderActivity reader) {
		return view(reader).getText().toString();
	}

	/** The first line shown, without its indent. */
	static String topLine(ReaderActivity reader) {
		Layout layout = view(reader).getLayout();
		int line = layout.getLineForVertical(view(reader).getScrollY());
		return text(reader).substring(layout.getLineStart(line), layout.getLineEnd(line)).trim();
	}

	/** Presses a key until the text holds what is asked, waiting for downloads in between. */
	static void pageUntil(ReaderActivity reader, int key, Predicate<String> done) {
		// Each round tests the text first and then presses one key; waitFor idles the looper
		// between rounds so chapter loads can arrive.
		HostSupport.waitFor(() -> {
			if (done.test(text(reader)))
				return true;
			view(reader).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			return false;
		});
	}

	static void page(ReaderActivity reader, int key, int times) {
		// The array lets the lambda count down. With times 2 the predicate gives false, false,
		// true, so exactly two keys are pressed.
		int[] left = { times };
		pageUntil(reader, key, text -> left[0]-- == 0);
	}

	static ReaderActivity readChapter(int item) {
		// Category x has two cells: the tests use cell 1 as 长书 and cell 0 as 无章.
		BookLibActivity activity = openWall("x", 2);
		act(activity, 1, 3);
		// item is a row of the chapter list, not a chapter number.
		shadowOf(chapterList()).performItemClick(item);
		return read(activity);
	}

	@Test
	public void infoShowsTheBookWithItsCoverAtTheDialogsSize() {
		// Action 2, info, on the seventh of the seven wuxia books.
		act(openWall("wuxia", 7), 6, 2);
		Dialog info = ShadowDialog.getLatestDialog();
		// The cover loads on another thread; the wait view goes GONE once it is set.
		HostSupport.waitFor(() -> info.findViewById(R.id.waiting_book_thumb).getVisibility() == View.GONE);
		String texts = "";
		for (int id : new int[] { R.id.book_title, R.id.book_author, R.id.book_press, R.id.book_plot, R.id.book_read_progress_text })
			texts += ((TextView) info.findViewById(id)).getText() + " ";
		assertEquals("青山剑客 林远舟 东篱出版社 少年背剑下山，寻找失踪的师父。 00.00% ", texts);
		Bitmap cover = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.book_thumb)).getDrawable()).getBitmap();
		// Width and height are compared as one string, so a mismatch shows both.
		assertEquals("150x212", cover.getWidth() + "x" + cover.getHeight());
	}

	@Test
	public void infoShowsTheTitleForABookWithoutACover() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// BookInfoDialog runs on a plain Activity here, so the library database is initialised by
		// hand.
		BookLibDatabase.init(activity);
		BookInfoDialog info = new BookInfoDialog(activity);
		// A NetBook with only a title and every other text field empty.
		info.setBook(new NetBook(R.xml.sina, "sina-0", "无图", "", "", "", "", "", ""));
		info.show();
		// With no cover, the thumb layout stays visible and shows the title in book_info_title.
		assertEquals(View.VISIBLE, info.findViewById(R.id.thumb_layout).getVisibility());
		assertEquals("无图", ((TextView) info.findViewById(R.id.book_info_title)).getText().toString());
	}

	@Test
	public void chaptersListTitlesOnceAndOpenTheReaderAtTheChosenOne() {
		BookLibActivity activity = openWall("x", 2);
		act(activity, 1, 3);
		ListView list = chapterList();
		// The two parts of chapter 2 are listed once as 第2章, and the data has no 第3章 heading.
		assertTrue(items(list).startsWith("第1章,第2章,第4章,第5章,"));
		// Rows run 第1章, 第2章, 第4章, 第5章, 第6章, 第7章, 第8章, so row 6 is 第8章.
		shadowOf(list).performItemClick(6);
		assertEquals("第8章", topLine(read(activity)));
	}

	@Test
	public void favoritesKeepANetBookUntilItIsDeletedThere() {
		BookLibActivity activity = openWall("wuxia", 7);
		// the popup's arrow points at the middle of the tapped cell
		GridView wall = (GridView) activity.findViewById(R.id.book_Wall);
		// Cell 5 is used to check the popup's position; the arrow shown may be the up or the down
		// one.
		wall.performItemClick(wall.getChildAt(5), 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View arrow = popup.findViewById(R.id.arrow_up).getVisibility() == View.VISIBLE ? popup.findViewById(R.id.arrow_up) : popup.findViewById(R.id.arrow_down);
		int[] cell = new int[2], at = new int[2];
		wall.getChildAt(5).getLocationOnScreen(cell);
		arrow.getLocationOnScreen(at);
		// The centres must agree within one pixel, allowing for integer halving.
		assertEquals(cell[0] + wall.getChildAt(5).getWidth() / 2, at[0] + arrow.getWidth() / 2, 1);
		// Action 5 adds a wall book to favorites; on the favorites shelf the same action deletes
		// it.
		act(activity, 6, 5);
		assertEquals("Added to favorites.", message());
		shadowOf(activity).clickMenuItem(R.id.favorites);
		// The favorites shelf reuses the same GridView, so its adapter now holds the favorites.
		GridView shelf = (GridView) activity.findViewById(R.id.book_Wall);
		NetBook book = (NetBook) shelf.getAdapter().getItem(0);
		assertEquals("青山剑客 1 true", book.getTitle() + " " + shelf.getAdapter().getCount() + " " + book.inFavorites());
		act(activity, 0, 5);
		assertEquals(0, shelf.getAdapter().getCount());
		assertFalse(book.inFavorites());
	}

	@Test
	public void downloadWritesTheChaptersInOrderWithTheCoverAndReadsAsALocalBook() throws Exception {
		BookLibActivity activity = openWall("wuxia", 7);
		// A second download of the same book must report the same count and message.
		assertEquals("2/3 Download finished.", download(activity, 6));
		assertEquals("2/3 Download finished.", download(activity, 6));
		NetBook book = (NetBook) activity.selectedBook;
		assertTrue(book.inLocal());
		String[] files = folder().list();
		Arrays.sort(files);
		// Two downloads of one title leave two text-and-cover pairs, the later pair named with a
		// -1 suffix.
		assertEquals("[青山剑客-1.jpg, 青山剑客-1.txt, 青山剑客.jpg, 青山剑客.txt]", Arrays.toString(files));
		String text = Files.readString(new File(folder(), "青山剑客-1.txt").toPath());
		// Chapters are written in the site's order, each as title, blank line and text, and the
		// file ends with a newline.
		assertTrue(text, text.matches("(?s)第一章 下山\n\n天还没亮.*\n第二章 古庙\n\n走了三天.*\n第三章 重逢\n\n.*你终于下山了。\n"));
		// Each finished download adds one to BOOK_DOWNLOAD_COUNT.
		assertEquals(2, prefs().getInt("BOOK_DOWNLOAD_COUNT", 0));

		// The downloaded book is cell 0 of the local shelf, and its chapters come from the
		// headings in its file.
		shadowOf(activity).clickMenuItem(R.id.local_books);
		act(activity, 0, 3);
		ListView list = chapterList();
		assertEquals("第一章 下山,第二章 古庙,第三章 重逢,", items(list));
		shadowOf(list).performItemClick(2);
		ReaderActivity reader = read(activity);
		// The restore point is the character offset of 第三章 in the file, read from the reader's
		// private book field.
		assertEquals(text.indexOf("第三章"), ReflectionHelpers.<Book>getField(reader, "book").getRestorePoint().getPosition());
		assertTrue(text(reader).contains("你终于下山了"));
		// a book whose chapter list is already loaded downloads its texts at once
		book.prepareChapter();
		// Once isChapterReday holds, downloadBook writes a third copy under the -2 suffix.
		HostSupport.waitFor(book::isChapterReday);
		book.downloadBook(folder().getPath());
		HostSupport.waitFor(() -> new File(folder(), "青山剑客-2.txt").exists());
	}

	@Test
	public void downloadReportsNoChaptersOrAFailedListAndStopsOnCancel() throws Exception {
		BookLibActivity activity = openWall("x", 2);
		// Cell 0 of x is 无章, whose empty text gives no chapters; the error dialog reports progress
		// 0 of 100.
		assertEquals("0/100 Error(105):Download error.", download(activity, 0));
		// With the site stopped, 长书's chapter list cannot be fetched and the same error shows;
		// finally restarts the site for the rest.
		stopSite();
		try {
			assertEquals("0/100 Error(105):Download error.", download(activity, 1));
		} finally {
			startSite();
		}
		// held tells the test that the download thread reached the chapter request; tapped keeps
		// that thread waiting until the cancel button has been clicked.
		CountDownLatch held = new CountDownLatch(1), tapped = new CountDownLatch(1);
		site.before("/sina/read/21/", () -> { // the site answers 长书's chapters only after the tap
			held.countDown();
			try {
				tapped.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		ProgressDialog progress;
		try {
			act(activity, 1, 4);
			progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			HostSupport.waitFor(() -> held.getCount() == 0);
			// The progress dialog's positive button cancels the download while the request is
			// held.
			progress.getButton(Dialog.BUTTON_POSITIVE).performClick();
		} finally {
			// Released in finally, so the held site thread cannot wait forever if a step fails.
			tapped.countDown();
		}
		ThreadPoolExecutor pool = ReflectionHelpers.getField(DownloadManager.getInstance(), "executor");
		// Waits until DownloadManager's pool, read from its private executor field, has no active
		// or queued task, so no late write lands after the checks.
		HostSupport.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog follows a cancelled download: the progress dialog stays the latest and is
		// hidden, no file is written and the count is unchanged.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertEquals("false [] 0", progress.isShowing() + " " + Arrays.toString(folder().list()) + " " + prefs().getInt("BOOK_DOWNLOAD_COUNT", 0));
	}

	@Test
	public void fromTheEleventhDownloadPointsAreSpentAndAShortBalanceRefusesTheNext() {
		// A count of 10 makes the next download the eleventh.
		prefs().edit().putInt("BOOK_DOWNLOAD_COUNT", 10).commit();
		BookLibActivity activity = openWall("wuxia", 7);
		String spent = "2/3 Download finished. 4 points spent. Points left: 0";
		// The eleventh download spends 4 points and leaves none.
		assertEquals(spent, download(activity, 6));
		act(activity, 6, 4);
		// With 0 points, the next download is refused by a dialog titled with the balance, and the
		// count stays at 11.
		assertEquals("Not enough points. Your points: 0", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(11, prefs().getInt("BOOK_DOWNLOAD_COUNT", 0));
		// Adds exactly the 4 points a download costs, so the retry succeeds and the count reaches
		// 12.
		YoumiPointsManager.givePointsForTest(4);
		try {
			assertEquals(spent, download(activity, 6));
			assertEquals(12, prefs().getInt("BOOK_DOWNLOAD_COUNT", 0));
		} finally {
			// Spends whatever points remain, so the balance does not carry into other tests.
			YoumiPointsManager.spendPoints(activity, YoumiPointsManager.queryPoints(activity));
		}
	}

	@Test
	public void continueReadingReopensTheLastNetBookWhereItWasLeft() {
		BookLibActivity activity = openWall("x", 2);
		// Action 1 reads 长书 from its start.
		act(activity, 1, 1);
		ActivityController<ReaderActivity> first = open(activity);
		page(first.get(), KeyEvent.KEYCODE_DPAD_DOWN, 6);
		String left = topLine(first.get());
		// Destroying the reader keeps its place. The last assert makes sure that place lies past
		// the first heading, so a fresh start cannot pass the check.
		first.pause().stop().destroy();
		shadowOf(activity).clickMenuItem(R.id.continue_read);
		assertEquals(left, topLine(read(activity)));
		assertFalse(left, left.equals("第1章"));
	}

	@Test
	public void readingLoadsNeighbourChaptersAsItNearsThemAndTrimsFarOnes() {
		ReaderActivity reader = readChapter(6);
		// The loading dialog was shown and is now hidden.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("第8章", topLine(reader));
		// The text starts with the chapter before the chosen one, 第7章, loaded ahead.
		assertTrue(text(reader).startsWith("第7章\n"));
		// Paging on must load 第11章 and drop 第7章; paging back must bring back 第6章 and drop 第11章.
		pageUntil(reader, KeyEvent.KEYCODE_DPAD_DOWN, text -> text.contains("第11章第1段") && !text.contains("第7章第1段"));
		pageUntil(reader, KeyEvent.KEYCODE_DPAD_UP, text -> text.contains("第6章第1段") && !text.contains("第11章第1段"));
	}

	/** Opens 长书 at chapter-list item with the site stopped, and runs whileDown before it starts again. */
	static ReaderActivity readWithSiteDown(BookLibActivity activity, int item, Runnable whileDown) throws Exception {
		// The chapter list loads while the site runs; only the reading happens while it is down.
		act(activity, 1, 3);
		ListView list = chapterList();
		stopSite();
		try {
			shadowOf(list).performItemClick(item);
			ReaderActivity reader = read(activity);
			whileDown.run();
			return reader;
		} finally {
			// Restarts the site even if whileDown throws, so later tests find it running.
			startSite();
		}
	}

	@Test
	public void aFailedChapterShowsARetryLinkAndAFailedChapterListTheError() throws Exception {
		BookLibActivity activity = openWall("x", 2);
		// Row 3 is 第5章. While the site is down, reading 无章 from the wall shows the download error.
		ReaderActivity reader = readWithSiteDown(activity, 3, () -> {
			act(activity, 0, 1);
			read(activity);
			assertEquals("Error(105):Download error.", message());
		});
		// The failed chapter appears as a 第5章 Load failed line after a leading newline.
		assertTrue(text(reader), text(reader).startsWith("\n第5章 Load failed\n"));
		// The span at the text's start is that chapter's retry link; clicking it loads the text
		// now that the site is up.
		view(reader).getEditableText().getSpans(0, 1, ChapterLinkSpan.class)[0].onClick(view(reader));
		HostSupport.waitFor(() -> text(reader).contains("第5章第40段。"));
		assertTrue(text(reader).startsWith("第5章\n"));
	}

	@Test
	public void aFailedLastChapterIsReplacedByItsTextOnRetry() throws Exception {
		// Row 10 is 第12章, the last chapter.
		ReaderActivity reader = readWithSiteDown(openWall("x", 2), 10, () -> {});
		assertTrue(text(reader), text(reader).contains("第12章 Load failed"));
		// Only the link whose chapter isLast is clicked; any other failed chapter keeps its link.
		for (ChapterLinkSpan link : view(reader).getEditableText().getSpans(0, text(reader).length(), ChapterLinkSpan.class))
			if (link.getChapter().isLast())
				link.onClick(view(reader));
		HostSupport.waitFor(() -> text(reader).contains("第12章第40段。"));
	}

	@Test
	public void seekByPercentAndTheChapterButtonMoveThere() {
		ReaderActivity reader = readChapter(0);
		reader.findViewById(R.id.reader_seek).performClick();
		// Position 54 and offset 17 are typed into the dialog's fields; the result must land near
		// 54.17%.
		AlertDialog seek = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) seek.findViewById(R.id.reader_seek_position)).setText("54");
		((TextView) seek.findViewById(R.id.reader_seek_offset)).setText("17");
		seek.getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(54.17, reader.movementController.getProgress(), 0.5);

		reader.findViewById(R.id.choice_chapter).performClick();
		shadowOf(chapterList()).performItemClick(1);
		settle();
		assertEquals("第2章（1）", topLine(reader));
		// 第2章（1） begins the second of 12 text chapters, so progress is 1/12, about 8.33%.
		assertEquals(100f / 12, reader.movementController.getProgress(), 0.01);
	}

	@Test
	public void bookmarksAreAddedListedGoneToDeletedAndCleared() {
		ReaderActivity reader = readChapter(0);
		// The top line two pages in gets the first mark; three pages later, a second mark is
		// added.
		page(reader, KeyEvent.KEYCODE_DPAD_DOWN, 2);
		String marked = topLine(reader);
		reader.findViewById(R.id.bookmark).performClick();
		page(reader, KeyEvent.KEYCODE_DPAD_DOWN, 3);
		reader.findViewById(R.id.bookmark).performClick();
		reader.findViewById(R.id.choice_chapter).performClick();
		ChapterSelectDialog dialog = (ChapterSelectDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.chapter_type_radio)).check(R.id.tab_bookmark);
		// chapterList waits for the bookmark list to fill.
		ListView list = chapterList();
		String marks = items(list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 leads to the first mark, so the list shows the newer mark first.
		shadowOf(list).performItemClick(1);
		settle();
		assertEquals(marked, topLine(reader));

		reader.findViewById(R.id.choice_chapter).performClick();
		// Menu items go straight to onMenuItemSelected with a RoboMenuItem for row 0; deleting
		// drops the first listed mark, leaving the list's text minus its first item.
		dialog.onMenuItemSelected(0, menuItem(R.id.bookmark_delete, 0));
		assertEquals(marks.substring(marks.indexOf(',') + 1), items(list));
		// bookmark_clear empties the list.
		dialog.onMenuItemSelected(0, menuItem(R.id.bookmark_clear, 0));
		assertEquals(0, list.getAdapter().getCount());
	}

	/** An item of the bookmark list's long-press menu. */
	private static RoboMenuItem menuItem(int id, int row) {
		// getMenuInfo is overridden so the dialog reads row as the chosen position; the info
		// carries no view.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, row, row);
			}
		};
	}
}
