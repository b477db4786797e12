/*
 * Runs the book library's online sources under Robolectric against a local HTTP site that serves a
 * temporary copy of test data. copyData makes the copy once per class. Before each test, startSite
 * restores the original books.txt and the covers folder and restarts the site if a test stopped
 * it. The tests open the category picker or search dialog from the intent the library started,
 * choose a source, and hand the child's result back through back(). They then wait with waitFor
 * until the book wall, dialogs or toasts reach the expected state.
 */
package com.tortevik.reader.booklib;

import static com.tortevik.reader.booklib.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import booksite.BookSite;

import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.data.ThumbSpec;
import com.tortevik.reader.data.Scraper;
import com.tortevik.reader.download.DownloadErrors;
import com.tortevik.reader.download.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The online sources run from the library against the stand-in site, which serves a copy of its
 * data. The statics the app keeps (DownloadManager, DownloadParams' caches) are made anew by each
 * BookLibActivity.onCreate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.CreatingDialogsShadowActivity.class)
public class OnlineSourcesTest {
	/**
	 * Base URL of the local site; each source's pages sit under their source name, e.g. SITE +
	 * "sina/list/wuxia".
	 */
	private static final String SITE = "http://localhost:" + BookSite.PORT + "/";
	/**
	 * Folder holding the copied site data, shared by every test; tests append to books.txt and
	 * rename the covers folder, so startSite puts both back.
	 */
	private static Path data;
	/**
	 * The original books.txt bytes, read once so each test can start from the same list even after
	 * an earlier test appended a book.
	 */
	private static byte[] books;
	private static BookSite site;

	/**
	 * As a class rule the folder lives for the whole class, so the copy made in copyData is still
	 * there when stopSite runs.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void copyData() throws IOException {
		data = HostSupport.copySiteData(folder);
		books = Files.readAllBytes(data.resolve("books.txt"));
	}

	@Before
	public void startSite() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: a page that is no image gives no bitmap
		// Undoes the line appended by the paging test.
		Files.write(data.resolve("books.txt"), books);
		// Undoes a covers(false) left by an earlier test.
		covers(true);
		// Only starts the site when it is down; a running site is kept across tests.
		site(true);
	}

	@AfterClass
	public static void stopSite() throws IOException {
		site(false);
	}

	/**
	 * Starts or stops the site only on a change of state; a null site means stopped, so repeated
	 * calls with the same flag do nothing.
	 */
	private static void site(boolean up) throws IOException {
		if (up && site == null) {
			site = HostSupport.startSite(data);
		} else if (!up && site != null) {
			site.stop();
			site = null;
		}
	}

	/**
	 * Hides covers by renaming "covers" to "covers-off" and serves them by renaming back; the move
	 * happens only when the source folder exists, so calling twice in a row is harmless.
	 */
	private static void covers(boolean served) throws IOException {
		Path on = data.resolve("covers"), off = data.resolve("covers-off");
		if (Files.exists(served ? off : on))
			Files.move(served ? off : on, served ? on : off);
	}

	private static void browsing(String source) {
		// Presets what the library browses at start: "sina" picks R.xml.sina and any other name
		// picks R.xml.book163, with the wuxia list URL and the "new" sort; commit writes
		// synchronously, so the activity built next sees the values.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.tortevik.reader", 0).edit()
				.putInt("USE_SCRAPER", source.equals("sina") ? R.xml.sina : R.xml.book163)
				.putString("CATEGORY_PARAM", SITE + source + "/list/wuxia").putString("BROWSE_SORT", "new").commit();
	}

	private static ActivityController<BookLibActivity> start() {
		return Robolectric.buildActivity(BookLibActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	private static <T extends ScraperSelectActivity> T opened(BookLibActivity lib, Class<T> type) {
		// Builds the child activity from the intent the library started for a result; peek leaves
		// that entry queued so back() can consume it.
		return Robolectric.buildActivity(type, shadowOf(lib).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Chooses the source; waits for its categories (or search types) and sorts. */
	private static void source(ScraperSelectActivity picker, int id) {
		// Selects every position whose scraper id matches, then waits until the picker holds that
		// scraper, both sort orders are loaded and, for the search dialog, both search types, or
		// otherwise a nonempty category list and a category spinner equal to the scraper's
		// top-level children.
		AdapterView<?> spinner = picker.findViewById(R.id.scraper_spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (((Scraper) spinner.getItemAtPosition(i)).getScraperId() == id)
				spinner.setSelection(i);
		waitFor(() -> picker.scraper != null && picker.scraper.getScraperId() == id
				&& items(picker, R.id.sort_spinner).size() == 2 && (picker instanceof SearchDialogActivity
						? items(picker, R.id.search_type_spinner).size() == 2 : items(picker, R.id.category_list).size() > 0
								&& items(picker, R.id.category_spinner).equals(picker.scraper.getResult().getChildren())));
	}

	/**
	 * Reads the adapter's items in position order; an empty adapter gives an empty list.
	 */
	private static List<Object> items(Activity activity, int id) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < ((AdapterView<?>) activity.findViewById(id)).getCount(); i++)
			items.add(((AdapterView<?>) activity.findViewById(id)).getItemAtPosition(i));
		return items;
	}

	private static void choose(BookLibActivity lib, CategroySelectActivity picker, int category) {
		((AdapterView<?>) picker.findViewById(R.id.category_list)).performItemClick(null, category, category);
		back(lib, picker);
	}

	private static void back(BookLibActivity lib, Activity child) {
		// Consumes the for-result entry, so a later peek no longer sees this launch.
		Intent started = shadowOf(lib).getNextStartedActivityForResult().intent;
		// Also drains the plain started-activity queue, so checks that nothing was started on a
		// later launch are not misled by this child.
		shadowOf(lib).getNextStartedActivity();
		// Delivers the child's result code and intent to the library as though the child had
		// finished.
		shadowOf(lib).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static GridView wall(BookLibActivity lib) {
		return lib.findViewById(R.id.book_Wall);
	}

	/**
	 * Each title is followed by a space, so expected strings end with one; an empty wall gives "".
	 */
	private static String titles(BookLibActivity lib) {
		String titles = "";
		for (int i = 0; i < wall(lib).getCount(); i++)
			titles += ((Book) wall(lib).getItemAtPosition(i)).getTitle() + " ";
		return titles;
	}

	/** The cells that show a cover decorated to the wall's spec (size plus shadow). */
	private static int covers(BookLibActivity lib) {
		// Counts only attached cells whose background bitmap width equals spec.width + 2 *
		// spec.shadow; for example width 100 and shadow 5 need 110 px. Undecorated or missing
		// covers do not count.
		ThumbSpec spec = ((BookListAdapter) wall(lib).getAdapter()).getViewFactory().getThumbSpec();
		int shown = 0;
		for (int i = 0; i < wall(lib).getChildCount(); i++) {
			Object cover = wall(lib).getChildAt(i).getBackground();
			if (cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap().getWidth() == (int) (spec.width + 2 * spec.shadow))
				shown++;
		}
		return shown;
	}

	/**
	 * Joins the text of title views that are VISIBLE in the attached cells, each followed by a
	 * space.
	 */
	private static String titlesShown(BookLibActivity lib) {
		String titles = "";
		for (int i = 0; i < wall(lib).getChildCount(); i++) {
			TextView title = wall(lib).getChildAt(i).findViewById(R.id.book_title);
			titles += title.getVisibility() == View.VISIBLE ? title.getText() + " " : "";
		}
		return titles;
	}

	/**
	 * Counts shown toasts whose text equals the given string, reading the shadow's private "text"
	 * field through reflection.
	 */
	private static int toasts(int text) {
		int count = 0;
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			count += RuntimeEnvironment.getApplication().getText(text).equals(ReflectionHelpers.getField(shadowOf(toast), "text")) ? 1 : 0;
		return count;
	}

	/**
	 * Returns the latest dialog only while it is showing, so a dismissed dialog reads as null.
	 */
	private static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Empty means both the no-result text is visible and the wall has no items.
	 */
	private static boolean empty(BookLibActivity lib) {
		return lib.findViewById(R.id.no_result_text_view).getVisibility() == View.VISIBLE && wall(lib).getCount() == 0;
	}

	@Test
	public void categoryPickerLoadsAndStoresEachSourceAndTheChoiceIsBrowsedAgainOnTheNextStart() throws IOException {
		ActivityController<BookLibActivity> first = start();
		CategroySelectActivity picker = opened(first.get(), CategroySelectActivity.class);
		// Three sources are offered.
		assertEquals(3, items(picker, R.id.scraper_spinner).size());
		// The loop ends on R.xml.abada, so the category chosen below belongs to that source, which
		// is why the restart expects abada URLs.
		for (int id : new int[] { R.xml.sina, R.xml.book163, R.xml.abada }) {
			source(picker, id);
			assertEquals("[小说, 历史]", items(picker, R.id.category_spinner).toString());
			assertEquals("[武侠, 科幻]", items(picker, R.id.category_list).toString());
		}
		// Refresh shows a progress dialog until the reload ends.
		picker.findViewById(R.id.refresh_button).performClick();
		assertTrue(shownDialog() instanceof ProgressDialog);
		waitFor(() -> shownDialog() == null);
		choose(first.get(), picker, 0);
		waitFor(() -> wall(first.get()).getCount() == 7);
		// The first activity is destroyed before the restart, so the next onCreate starts from the
		// stored choice.
		first.pause().stop().destroy();

		BookLibActivity again = start().get();
		// A stored category means no picker is launched at start.
		assertNull(shadowOf(again).peekNextStartedActivity());
		waitFor(() -> wall(again).getCount() == 7);
		assertTrue(((NetBook) wall(again).getItemAtPosition(0)).getUrl().startsWith(SITE + "abada/"));
		// The tree and the sort orders were stored: the picker has them with the site gone.
		site(false);
		shadowOf(again).clickMenuItem(R.id.category_select);
		source(opened(again, CategroySelectActivity.class), R.xml.abada);
	}

	@Test
	public void browsingFetchesPagesAheadSkipsListedBooksAndSaysTheEndOnce() throws Exception {
		browsing("sina");
		// Only created, not started, so the first page can arrive before the wall is shown.
		ActivityController<BookLibActivity> controller = Robolectric.buildActivity(BookLibActivity.class).create();
		BookLibActivity lib = controller.get();
		assertEquals(View.VISIBLE, lib.loadingView.getVisibility());
		assertEquals(1, toasts(R.string.book_list_buffering));
		// Page 1 is in but not yet shown; a new book then moves the last of it onto page 2.
		for (int i = 0; i < 2000 && DownloadManager.getInstance().getParams().getResultKeys().isEmpty(); i++)
			Thread.sleep(10);
		// The appended book lengthens the site's list, so the book that ended page 1 also opens
		// page 2; seven distinct titles, without the new one, show that the repeat is skipped.
		Files.write(data.resolve("books.txt"), "12|wuxia|新书|某|某|某\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		controller.start().resume().visible();
		waitFor(() -> wall(lib).getCount() >= 7 && lib.loadingView.getVisibility() == View.GONE);
		assertEquals("铁扇书生 竹林听风 孤城月 白马过山河 江湖小酒馆 雪夜刀声 青山剑客 ", titles(lib));
		// The end-of-list toast appears exactly once.
		assertEquals(1, toasts(R.string.book_list_eof));
	}

	@Test
	public void theWallShowsDecoratedCoversAndTheTitleWithAToastWhereACoverFails() throws IOException {
		browsing("sina");
		BookLibActivity lib = start().get();
		// All seven cells show a decorated cover.
		waitFor(() -> covers(lib) == 7);
		// With covers hidden, the next category's cover requests fail.
		covers(false);
		shadowOf(lib).clickMenuItem(R.id.category_select);
		CategroySelectActivity picker = opened(lib, CategroySelectActivity.class);
		source(picker, R.xml.sina);
		// For the second category, the two titles must show as text, together with a cover failure
		// toast.
		choose(lib, picker, 1);
		waitFor(() -> titlesShown(lib).equals("山中机器人 星港来信 "));
		assertTrue(toasts(R.string.thrumb_download_fail) > 0);
	}

	@Test
	public void searchListsPagedResultsShowsTheEmptyTextAndComesBackOnTheNextStart() {
		browsing("book163");
		ActivityController<BookLibActivity> first = start();
		// A keyword with no matches must show the empty text.
		search(first.get(), "海");
		waitFor(() -> empty(first.get()));
		search(first.get(), "山");
		waitFor(() -> wall(first.get()).getCount() == 4);
		assertEquals("关山旧事 山中机器人 白马过山河 青山剑客 ", titles(first.get()));
		first.pause().stop().destroy();
		// The search is restored on the next start without a picker being launched.
		BookLibActivity again = start().get();
		assertNull(shadowOf(again).peekNextStartedActivity());
		waitFor(() -> wall(again).getCount() == 4);
	}

	/**
	 * Opens the search dialog, picks the book163 source and the "Title" type, types the keyword,
	 * presses search and returns the dialog's result to the library.
	 */
	private static void search(BookLibActivity lib, String keyword) {
		shadowOf(lib).clickMenuItem(R.id.search);
		SearchDialogActivity dialog = opened(lib, SearchDialogActivity.class);
		source(dialog, R.xml.book163);
		((AdapterView<?>) dialog.findViewById(R.id.search_type_spinner)).setSelection(items(dialog, R.id.search_type_spinner).indexOf("Title"));
		// Waits until the chosen type is written to the dialog's intent as "title", so the search
		// does not run with the previous type.
		waitFor(() -> "title".equals(dialog.getIntent().getStringExtra("NET_BOOK_SEARCH_TYPE")));
		((EditText) dialog.findViewById(R.id.keyword_text)).setText(keyword);
		dialog.findViewById(R.id.search_button).performClick();
		back(lib, dialog);
	}

	@Test
	public void withTheSiteStoppedThePickerAndBrowsingShowTheDownloadErrorAndTheAppGoesOn() throws IOException {
		// The site is down before start, so the picker's first load fails.
		site(false);
		BookLibActivity lib = start().get();
		CategroySelectActivity picker = opened(lib, CategroySelectActivity.class);
		// ProgressDialog extends AlertDialog, so it is excluded to catch the error dialog rather
		// than the loading one.
		waitFor(() -> shownDialog() instanceof AlertDialog && !(shownDialog() instanceof ProgressDialog));
		AlertDialog failed = (AlertDialog) shownDialog();
		String refused = DownloadErrors.getErrorMessage(lib.getResources(), 103); // the connection is refused
		assertEquals(refused, ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
		// The site is back before the positive button is pressed, after which the picker loads the
		// sina source.
		site(true);
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		source(picker, R.xml.sina);
		// Stopped again so browsing the chosen category fails with the same error, now as a toast.
		site(false);
		choose(lib, picker, 0);
		waitFor(() -> lib.loadingView.getVisibility() == View.GONE);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertTrue(empty(lib));
	}

	@Test
	public void pagesComeFromTheMemoryCacheAndCoversFromTheDiskCacheAlsoAfterARestart() throws IOException {
		browsing("sina");
		ActivityController<BookLibActivity> first = start();
		waitFor(() -> covers(first.get()) == 7);
		// With the site down, switching to favorites and back must refill the wall with seven
		// covers from the caches.
		site(false);
		shadowOf(first.get()).clickMenuItem(R.id.favorites);
		shadowOf(first.get()).clickMenuItem(R.id.net_booklib);
		waitFor(() -> covers(first.get()) == 7);
		// a cover file gone before the index is saved leaves the index
		new File(DownloadManager.getInstance().getParams().getCacheDir()).listFiles((dir, name) -> !name.endsWith(".ser"))[0].delete();
		first.pause().stop().destroy();
		// With the covers hidden and the site up, the restart can only get covers from the disk
		// cache; the deleted file leaves six, and its failure raises a toast.
		covers(false);
		site(true);
		BookLibActivity again = start().get();
		waitFor(() -> covers(again) == 6 && ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void aFullDownloadQueueShowsTheBusyDialog() {
		// The preference is stored as a string; two threads let the start's downloads fill the
		// queue.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("preference_max_thread_count", "2").commit();
		browsing("sina");
		BookLibActivity lib = start().get();
		waitFor(() -> shownDialog() instanceof ProgressDialog);
		assertEquals(lib.getString(R.string.progress_for_busy_title), shadowOf(shownDialog()).getTitle().toString());
	}
}
