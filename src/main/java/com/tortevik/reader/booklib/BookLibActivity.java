/*
 * Runs the main book grid. It restores the view mode saved by onPause, then fills the grid with
 * local books, favorites, or online browse or search results, swapping the grid's adapter in
 * switchMode. Tapping a book opens a popup of shared action items whose listeners act on
 * selectedBook, and the managed dialogs read that field and the stored message fields in
 * onPrepareDialog. Download and list events arrive through onNotifyDataChanged and drive the
 * progress dialog, the loading indicator and the messages. Category and search pickers return
 * through onActivityResult, which saves the choices to preferences so a later launch can rebuild
 * the same list.
 */
package com.tortevik.reader.booklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortevik.android.comm.ActionItem;
import com.tortevik.android.comm.ChangeListener;
import com.tortevik.android.comm.QuickActionPopup;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.QueueListener;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.LocalBookStore;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.data.Scraper;
import com.tortevik.reader.download.BookListTask;
import com.tortevik.reader.download.BrowseListTask;
import com.tortevik.reader.download.DownloadErrors;
import com.tortevik.reader.download.DownloadManager;
import com.tortevik.reader.download.SearchListTask;

import java.io.File;

import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

public class BookLibActivity extends Activity
		implements OnItemClickListener, OnItemSelectedListener, QueueListener, ChangeListener {
	/**
	 * Instance for dialog 1, created in onCreateDialog and shown by onQueueFull.
	 */
	private ProgressDialog busyDialog;
	/**
	 * Progress dialog for the current book download. showDownloadDialog sets it, the chapter and
	 * text progress reasons in onNotifyDataChanged advance it, and dismissDownloadDialog sets it
	 * back to null so onQueueFull can tell that no download dialog is up.
	 */
	ProgressDialog downloadDialog;
	// mode 5 shows search results
	private final int MODE_LOCAL = 1;
	private final int MODE_NET = 2;
	private final int MODE_SEARCH = 3;
	private final int MODE_FAVORITES = 4;
	private final String booksPath = "/books";
	/**
	 * Static, so the value outlives a single instance; onCreate recomputes it and buyAdRemoval
	 * turns it off after a purchase.
	 */
	private static boolean showAd = true;
	/**
	 * Recomputed in every onCreate from the open and download counters; read here and by
	 * AboutActivity to hide the offer entries.
	 */
	public static boolean hideOffers = false;
	BookListAdapter adapter;
	private GridView bookWall;
	private TextView noResultView;
	/**
	 * The book chosen by the last tap; the action item listeners and onPrepareDialog for dialogs 4
	 * and 5 read it.
	 */
	Book selectedBook;
	QuickActionPopup actionMenu;
	/**
	 * Text for dialog 3, stored by showMessage and copied into the reused dialog by
	 * onPrepareDialog.
	 */
	private String message;
	/**
	 * Title resource for dialog 3, stored and used the same way as message.
	 */
	private int dialogTitleId;
	/**
	 * Current view mode, either one of the constants above or 5 for search results; onPause
	 * persists it under CONTINUE_FOR.
	 */
	private int mode;
	View loadingView;
	private ViewGroup contentLayout;
	/**
	 * Kept so onConfigurationChanged can tell whether dialog 5 is on screen.
	 */
	private Dialog bookInfoDialog;
	private ActionItem readAction = new ActionItem();
	private ActionItem downloadAction = new ActionItem();
	private ActionItem chapterAction = new ActionItem();
	private ActionItem infoAction = new ActionItem();
	private ActionItem deleteAction = new ActionItem();
	private ActionItem favoriteAction = new ActionItem();
	/**
	 * When true, showLocalBooks shows the loading view again after switching to local mode.
	 */
	boolean bufferingShown = false;
	/**
	 * Runs the delayed popup display and the tasks posted from menu items and data-change events.
	 */
	Handler handler = new Handler();

	/**
	 * Sets the mode and makes sure the grid holds the adapter type that mode needs. The view
	 * factory of the old adapter is carried over, so a BookWallRenderer is built only when no
	 * adapter exists yet. Modes 2 and 5 share OnlineBooksAdapter, so moving between browse and
	 * search keeps the same adapter, and modes without a case keep the current one. A new adapter
	 * is set on the grid, gets onAttach, and receives the column count and display through
	 * applyLayout.
	 */
	private void switchMode(int newMode) {
		noResultView.setVisibility(View.GONE);
		mode = newMode;
		boolean resetAdapter = false;
		BookViewFactory viewFactory = null;
		if (adapter != null) {
			viewFactory = adapter.getViewFactory();
			// The outgoing adapter gets onRefresh even when it stays in place.
			adapter.onRefresh();
		} else {
			viewFactory = new BookWallRenderer(this);
		}
		switch (newMode) {
			case MODE_LOCAL:
				if (adapter == null || !(adapter instanceof BookAdapter)) {
					adapter = new BookAdapter();
					adapter.setViewFactory(viewFactory);
					resetAdapter = true;
				}
				break;
			case MODE_NET:
			case 5:
				if (adapter == null || !(adapter instanceof OnlineBooksAdapter)) {
					adapter = new OnlineBooksAdapter(this, this);
					adapter.setViewFactory(viewFactory);
					resetAdapter = true;
				}
				break;
			case MODE_FAVORITES:
				if (adapter == null || !(adapter instanceof BookShelfAdapter)) {
					adapter = new BookShelfAdapter();
					adapter.setViewFactory(viewFactory);
					resetAdapter = true;
				}
				break;
			default:
				break;
		}
		if (resetAdapter) {
			bookWall.setAdapter(adapter);
			adapter.onAttach();
			applyLayout(getResources().getConfiguration());
		}
	}

	/**
	 * switchMode leaves mode at MODE_NET; the search paths in onActivityResult and onCreate set 5
	 * afterwards.
	 */
	private void showScrapedBooks(int scraperId, BookListTask task) {
		// The cast below holds because switchMode has just installed or kept an OnlineBooksAdapter
		// for MODE_NET.
		switchMode(MODE_NET);
		((OnlineBooksAdapter) bookWall.getAdapter()).startBrowse(Scraper.getScraper(scraperId).buildTask(), task);

	}

	private void showMessage(int titleId, String message) {
		dialogTitleId = titleId;
		this.message = message;
		// Managed dialogs are built once and reused, so the new title and text take effect in
		// onPrepareDialog, not here.
		showDialog(3);
	}

	/**
	 * Picks the column count saved for the current orientation and the matching background, then
	 * hands the default display to the adapter if one exists.
	 */
	private void applyLayout(Configuration config) {
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int columnCount = ReaderPreferenceActivity.getLandscapeColumnCount(this);
			bookWall.setNumColumns(columnCount);
			contentLayout.setBackgroundResource(R.drawable.background_main_landspace);
		} else {
			int columnCount = ReaderPreferenceActivity.getPortraitColumnCount(this);
			bookWall.setNumColumns(columnCount);
			contentLayout.setBackgroundResource(R.drawable.background_main_portait);
		}
		if (adapter != null) {
			adapter.setDisplay(getWindowManager().getDefaultDisplay());
		}
	}

	// Shows the progress dialog for a book download.
	static void showDownloadDialog(BookLibActivity activity, NetBook book, String message) {
		// The bar starts indeterminate until the chapter-complete reason in onNotifyDataChanged
		// gives it a maximum. The cancel button and the cancel listener are separate objects, and
		// only the cancel listener is given the book.
		activity.downloadDialog = new ProgressDialog(activity);
		activity.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity.downloadDialog.setIndeterminate(true);
		activity.downloadDialog.setTitle(R.string.downloading);
		activity.downloadDialog.setMessage(message);
		activity.downloadDialog.setButton(activity.getResources().getString(R.string.cancel_download),
				new CancelDialogClickListener(activity));
		activity.downloadDialog.setOnCancelListener(new CancelDownloadListener(activity, book));
		activity.downloadDialog.setCancelable(true);
		activity.downloadDialog.show();
	}

	static void showInfo(BookLibActivity activity, String message) {
		activity.showMessage(R.string.info, message);
	}

	/**
	 * Spends 150 points to remove the ad. The && short-circuits, so spendPoints is tried only when
	 * the balance is at least 150; with 149 points nothing is spent and dialog 6 shows the balance
	 * instead. A successful spend is saved as SHOW_AD false, which onCreate reads on later
	 * launches, and the ad is hidden at once.
	 */
	final void buyAdRemoval() {
		if (YoumiPointsManager.queryPoints(this) >= 150 && YoumiPointsManager.spendPoints(this, 150)) {
			SharedPreferences prefs = getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
			Editor e = prefs.edit();
			e.putBoolean("SHOW_AD", false);
			e.commit();
			showAd = false;
			findViewById(R.id.ad_layout).setVisibility(View.GONE);
		} else {
			showDialog(6);
		}
	}

	/**
	 * When no book folder is configured, this only asks for one through dialog 2.
	 */
	private void showLocalBooks() {
		if (ensureLocalFolder()) {
			switchMode(MODE_LOCAL);
			((BookAdapter) bookWall.getAdapter()).setBooks(LocalBookStore.getInstance().getLocalBooks());
			updateEmptyView();
			// switchMode does not touch the loading view, so it is restored here only when
			// bufferingShown is set.
			if (bufferingShown) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showFavorites() {
		switchMode(MODE_FAVORITES);
		((BookShelfAdapter) bookWall.getAdapter()).setList(LocalBookStore.getInstance().getNetBooks());
		updateEmptyView();
		// Favorites come from the local store, so any loading indicator left by the online list is
		// hidden.
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Posts the popup display 100 ms later; nothing is posted when no popup has been built yet.
	 */
	static void showActionMenuDelayed(BookLibActivity activity) {
		if (activity.actionMenu != null) {
			activity.handler.postDelayed(new ShowActionMenuTask(activity), 100L);
		}
	}

	/**
	 * Reopens the last browse choice from preferences. With no saved scraper (-1), or with a task
	 * that reports itself invalid, it opens the category picker with request code 1 instead, and
	 * onActivityResult then builds the list.
	 */
	private void showNetBooks() {
		SharedPreferences prefs = getSharedPreferences(
				"com.tortevik.reader", Context.MODE_PRIVATE);
		int scraperId = prefs.getInt("USE_SCRAPER", -1);
		String sortType = prefs.getString("BROWSE_SORT", "");
		String categoryParam = prefs.getString("CATEGORY_PARAM", "");
		BrowseListTask task = new BrowseListTask(categoryParam, sortType);
		if (scraperId != -1 && task.isValid()) {
			showScrapedBooks(scraperId, task);
		} else {
			Intent i = new Intent(this, CategroySelectActivity.class);
			startActivityForResult(i, 1);
		}
	}

	static void clearSelectedBook(BookLibActivity activity) {
		activity.selectedBook = null;
	}

	/**
	 * When preference_floder is unset, it shows dialog 2 and returns false. Otherwise it creates
	 * the folder if it is missing and returns true.
	 */
	final boolean ensureLocalFolder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String folder = prefs.getString("preference_floder", null);
		if (folder == null) {
			showDialog(2);
			return false;
		} else {
			File f = new File(folder);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return true;
	}

	/**
	 * Clearing the field lets onQueueFull show the busy dialog again.
	 */
	private void dismissDownloadDialog() {
		if (null != downloadDialog) {
			if (downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}
			downloadDialog = null;
		}
	}

	final void updateEmptyView() {
		// A missing adapter counts as empty, so the no-result text shows.
		if (bookWall.getAdapter() == null || bookWall.getAdapter().getCount() <= 0) {
			noResultView.setVisibility(View.VISIBLE);
		} else {
			noResultView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the busy dialog unless the activity is closing or a download progress dialog is
	 * visible.
	 */
	@Override
	public final void onQueueFull() {
		if (!isFinishing() && (downloadDialog == null || !downloadDialog.isShowing())) {
			showDialog(1);
		}
	}

	/**
	 * Handles results from the category picker (1) and the search dialog (3). Both save the chosen
	 * scraper, sort and filters to preferences so showNetBooks and onCreate can rebuild the list
	 * later. Cancelled results, missing data or a scraper of -1 change nothing. Other request
	 * codes, such as settings (2) and the reader (4), are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any open book popup is closed before the result is handled.
		if (actionMenu != null) {
			actionMenu.dismiss();
		}
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK && data != null) {
					int scraperId = data.getIntExtra("USE_SCRAPER", -1);
					String sortType = data.getStringExtra("BROWSE_SORT");
					String categoryParam = data.getStringExtra("CATEGORY_PARAM");
					if (scraperId != -1) {
						SharedPreferences prefs = getSharedPreferences(
								"com.tortevik.reader", Context.MODE_PRIVATE);
						Editor e = prefs.edit();
						e.putInt("USE_SCRAPER", scraperId);
						e.putString("BROWSE_SORT", sortType);
						e.putString("CATEGORY_PARAM", categoryParam);
						e.commit();
						showScrapedBooks(scraperId, new BrowseListTask(categoryParam, sortType));
						mode = MODE_NET;
					}
				}
				break;
			case 3:
				if (resultCode == RESULT_OK && data != null) {
					int scraperId = data.getIntExtra("USE_SCRAPER", -1);
					String sortType = data.getStringExtra("BROWSE_SORT");
					String searchType = data.getStringExtra("NET_BOOK_SEARCH_TYPE");
					String keyWork = data.getStringExtra("NET_BOOK_SEARCH_KEYWORK");
					if (scraperId != -1) {
						SharedPreferences prefs = getSharedPreferences(
								"com.tortevik.reader", Context.MODE_PRIVATE);
						Editor e = prefs.edit();
						e.putInt("USE_SCRAPER", scraperId);
						e.putString("BROWSE_SORT", sortType);
						e.putString("NET_BOOK_SEARCH_TYPE", searchType);
						e.putString("NET_BOOK_SEARCH_KEYWORK", keyWork);
						e.commit();
						showScrapedBooks(scraperId, new SearchListTask(keyWork, searchType, sortType));
						mode = 5;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Dialog 5 is dismissed and shown again so onPrepareDialog binds it to selectedBook again
	 * after the change. The grid then gets the column count for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (bookInfoDialog != null && bookInfoDialog.isShowing()) {
			dismissDialog(5);
			showDialog(5);
		}
		applyLayout(newConfig);
	}

	/**
	 * The offer libraries and the launch counter come first. Then the database, the scraper list
	 * and DownloadManager are set up, and the manager's queue listener is set, all before
	 * setContentView and before any list is shown. The restored mode then picks the first list to
	 * show.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		net.youmi.android.ae.a(this, "YOUMI_APP_ID", "YOUMI_APP_SECRET");
		YoumiOffersManager.init(this, "YOUMI_APP_ID", "YOUMI_APP_SECRET");
		SharedPreferences prefs = getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
		// Counts launches. Offers stay hidden while the app has been opened at most 4 times and
		// fewer than 10 books have been downloaded. On the 4th launch with 3 downloads, openCount
		// is 4, the test is false, and the negation below makes hideOffers true; on the 5th launch
		// it becomes false.
		int openCount = prefs.getInt("OPEN_APP_COUNT", 0);
		Editor e = prefs.edit();
		openCount++;
		e.putInt("OPEN_APP_COUNT", openCount);
		e.commit();
		hideOffers = ((openCount > 4) || (prefs.getInt("BOOK_DOWNLOAD_COUNT",
				0) >= 10));
		hideOffers = !hideOffers;
		prefs = getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
		// Hidden offers also turn the ad off for this run; otherwise the SHOW_AD choice saved by
		// buyAdRemoval applies.
		if (hideOffers) {
			showAd = false;
		} else {
			showAd = prefs.getBoolean("SHOW_AD", true);
		}
		BookLibDatabase.init(this);
		Scraper.loadScrapers(this);
		DownloadParams downloadParams = new DownloadParams();
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Download settings are stored as strings and parsed here, so a non-numeric value throws
		// NumberFormatException during startup; the defaults apply only when a key is absent.
		int connectTimeout = Integer.parseInt(appPrefs.getString("preference_connect_timeout", "20000"));
		int retryTimes = Integer.parseInt(appPrefs.getString("preference_retry", "2"));
		int socketTimeout = Integer.parseInt(appPrefs.getString("preference_socket_timeout", "60000"));
		int maxQueueSize = Integer.parseInt(appPrefs.getString("preference_max_thread_count", "200"));
		int threadsPerCore = Integer.parseInt(appPrefs.getString("preference_thread_count", "10"));
		int memoryCacheSize = Integer.parseInt(appPrefs.getString("preference_page_buffer_size", "20"));
		int diskCacheSize = Integer.parseInt(appPrefs.getString("preference_bitmap_buffer_size", "200"));
		downloadParams.setConnectTimeout(connectTimeout);
		downloadParams.setMaxRetries(retryTimes);
		downloadParams.setSocketTimeout(socketTimeout);
		downloadParams.setMaxQueueSize(maxQueueSize);
		downloadParams.setThreadsPerCore(threadsPerCore);
		downloadParams.setMemoryCacheSize(memoryCacheSize);
		downloadParams.setDiskCacheSize(diskCacheSize);
		downloadParams.setCacheDirName("/.cooper_soft/scrape_reader/book_thumb_cache");
		DownloadManager.init(downloadParams);
		DownloadManager.getInstance().setQueueListener(this);
		// Mode saved by onPause; a first launch starts in online browse.
		mode = prefs.getInt("CONTINUE_FOR", MODE_NET);
		// The same action items are reused by every popup built in onItemClick, and each listener
		// is given this activity.
		readAction.setIcon(getResources().getDrawable(R.drawable.book_read));
		readAction.setListener(new OpenReaderClickListener(this));
		downloadAction.setIcon(getResources().getDrawable(R.drawable.book_download));
		downloadAction.setListener(new DownloadClickListener(this));
		chapterAction.setIcon(getResources().getDrawable(R.drawable.book_chaptetr));
		chapterAction.setListener(new OpenChaptersClickListener(this));
		infoAction.setIcon(getResources().getDrawable(R.drawable.book_info));
		infoAction.setListener(new ShowBookInfoClickListener(this));
		deleteAction.setIcon(getResources().getDrawable(R.drawable.book_delete));
		deleteAction.setListener(new RemoveFavoriteClickListener(this));
		favoriteAction.setIcon(getResources().getDrawable(R.drawable.book_favorites));
		favoriteAction.setListener(new AddFavoriteClickListener(this));
		// setContentView must come before the findViewById calls below, which otherwise return
		// null.
		setContentView(R.layout.main);
		bookWall = (GridView) findViewById(R.id.book_Wall);
		loadingView = findViewById(R.id.book_waiting_next);
		contentLayout = (ViewGroup) findViewById(R.id.main_layout);
		noResultView = (TextView) findViewById(R.id.no_result_text_view);
		if (!showAd) {
			findViewById(R.id.ad_layout).setVisibility(View.GONE);
		}
		if (hideOffers) {
			findViewById(R.id.remove_ad_button).setVisibility(View.GONE);
		}
		findViewById(R.id.remove_ad_button).setOnClickListener(new RefreshClickListener(this));
		bookWall.setOnItemClickListener(this);
		bookWall.setOnItemSelectedListener(this);
		// Layout is applied before any list is shown; switchMode calls it again only when it
		// installs a new adapter.
		applyLayout(getResources().getConfiguration());
		switch (mode) {
			case MODE_FAVORITES:
				showFavorites();
				break;
			case MODE_NET:
				showNetBooks();
				break;
			// Restores the last search from preferences; if the saved task is not valid, the
			// search dialog opens with request code 3.
			case 5:
				prefs = getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
				BookListTask task = new SearchListTask(prefs.getString(
						"NET_BOOK_SEARCH_KEYWORK", ""), prefs.getString("NET_BOOK_SEARCH_TYPE", ""),
						prefs.getString("BROWSE_SORT", ""));
				if (task.isValid()) {
					showScrapedBooks(prefs.getInt("USE_SCRAPER", -1), task);
					mode = 5;
				} else {
					Intent i = new Intent(this, SearchDialogActivity.class);
					startActivityForResult(i, 3);
				}
				break;
			case MODE_LOCAL:
				showLocalBooks();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds each managed dialog once per id; text that changes between showings is filled in by
	 * onPrepareDialog. The ids are 1 busy, 2 missing folder, 3 message, 4 chapter picker, 5 book
	 * info and 6 not enough points.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog;
		switch (id) {
			case 1:
				busyDialog = new ProgressDialog(this);
				busyDialog.setCancelable(false);
				busyDialog.setTitle(R.string.progress_for_busy_title);
				String msg = getResources().getString(R.string.progress_for_busy_message);
				busyDialog.setMessage(msg);
				dialog = busyDialog;
				break;
			case 2:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.warning)
						.setMessage(R.string.not_setting_local_folder)
						.setPositiveButton(R.string.settings_lable, new OpenPreferencesListener(this))
						.setNegativeButton(R.string.use_default, new CreateBookFolderListener(this))
						.setNeutralButton(R.string.cancel, null)
						.create();
				break;
			case 3:
				// An empty title and message are set here so the dialog has both views, including
				// android.R.id.message, for onPrepareDialog to fill.
				dialog = new AlertDialog.Builder(this).setTitle("").setMessage("")
						.setPositiveButton(R.string.ok, null).create();
				break;
			case 4:
				ChapterSelectDialog chapterSelectDialog = new ChapterSelectDialog(this);
				dialog = chapterSelectDialog;
				// The chapter picker reports its choice through BookOpenCallback.
				chapterSelectDialog.setListener(new BookOpenCallback(this));
				break;
			case 5:
				dialog = bookInfoDialog = new BookInfoDialog(this);
				break;
			case 6:
				dialog = new AlertDialog.Builder(this)
						.setTitle("title")
						.setMessage(R.string.ad_remove_method)
						.setPositiveButton(R.string.to_appoffers, new OffersClickListener(this))
						.setNegativeButton(R.string.cancel, null)
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return true;

	}

	/**
	 * Detaches whatever adapter the grid holds, then saves the download cache.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			((BookListAdapter) bookWall.getAdapter()).onDetach();
		}
		DownloadManager.getInstance().saveCache();
	}

	/**
	 * Builds a new popup on each tap, anchored to the tapped view. Every book gets the read, info
	 * and chapter actions. A NetBook also gets download, plus favorite or delete depending on
	 * inFavorites; other books get delete.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		selectedBook = (Book) parent.getItemAtPosition(position);
		actionMenu = new QuickActionPopup(view);
		actionMenu.addItem(readAction);
		actionMenu.addItem(infoAction);
		actionMenu.addItem(chapterAction);
		if (selectedBook instanceof NetBook) {
			actionMenu.addItem(downloadAction);
			if (!((NetBook) selectedBook).inFavorites()) {
				actionMenu.addItem(favoriteAction);
			} else {
				actionMenu.addItem(deleteAction);
			}
		} else {
			actionMenu.addItem(deleteAction);
		}
		actionMenu.resetAlignment();
		actionMenu.show();
	}

	@Override
	public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView adapterView) {
	}

	/**
	 * Callback for book and list events; each one is ignored once the activity is finishing.
	 */
	@Override
	public void onNotifyDataChanged(Object changed, int reason, Object data) {
		if (!isFinishing()) {
			switch (reason) {
				case NetBook.BOOK_DOWNLOAD_FAIL:
				case NetBook.BOOK_DOWNLOAD_CHAPTER_FAIL:
					dismissDownloadDialog();
					showMessage(R.string.error, DownloadErrors.getErrorMessage(getResources(), (Integer) (data)));
					break;
				case Book.DATA_CHANGE_BY_THUMB_FAIL:
					// This goes through handler, which was created with the activity, so
					// ThumbFailToastTask runs on that thread's queue.
					handler.post(new ThumbFailToastTask(this));
					break;
				case NetBook.BOOK_DOWNLOAD_CHAPTER_NULL:
					dismissDownloadDialog();
					showMessage(R.string.error,
							getResources().getString(R.string.book_chapter_null));
					break;
				case 1102:
					if (loadingView.getVisibility() == View.VISIBLE) {
						loadingView.setVisibility(View.GONE);
					}
					updateEmptyView();
					break;
				// Counts finished downloads, and the same count feeds the hideOffers test in
				// onCreate. From the 11th download on, 4 points are spent each time and the
				// remaining balance is appended to the message: count 11 spends 4 and shows the
				// new balance, while count 10 shows only the success text.
				case 15:
					dismissDownloadDialog();
					SharedPreferences prefs = getSharedPreferences(
							"com.tortevik.reader", Context.MODE_PRIVATE);
					Editor e = prefs.edit();
					int count = prefs.getInt("BOOK_DOWNLOAD_COUNT", 0) + 1;
					e.putInt("BOOK_DOWNLOAD_COUNT", count);
					e.commit();
					if (count > 10) {
						YoumiPointsManager.spendPoints(this, 4);
						String msg = getResources().getString(R.string.download_success);
						msg += getResources().getString(R.string.book_download_spend_offers);
						msg += YoumiPointsManager.queryPoints(this);
						showMessage(R.string.info, msg);
					} else {
						showMessage(R.string.info,
								getResources().getString(R.string.download_success));
					}
					break;
				// Switches the download bar from indeterminate to one whose maximum is data,
				// starting at 0; later text-complete reasons set progress to their data value.
				case NetBook.BOOK_DOWNLOAD_CHAPTER_COMPLETE:
					downloadDialog.setIndeterminate(false);
					downloadDialog.setMax((Integer) data);
					downloadDialog.setProgress(0);
					break;
				case NetBook.BOOK_DOWNLOAD_TEXT_COMPLETE:
					downloadDialog.setProgress((Integer) data);
					break;
				case 1101:
					// Toasts only when the loading view is not already visible, so repeated events
					// give a single toast.
					if (loadingView.getVisibility() != View.VISIBLE) {
						Toast.makeText(this, R.string.book_list_buffering, Toast.LENGTH_SHORT).show();
						loadingView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Category and search share their setup: both get the saved scraper (R.xml.sina when none is
	 * saved) and the saved sort, and their results return to onActivityResult with codes 1 and 3.
	 * The other items switch the list or start other screens, and unknown ids return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean performed = false;
		if ((item.getItemId() == R.id.category_select) || (item.getItemId() == R.id.search)) {
			SharedPreferences prefs = getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
			Intent i;
			if (item.getItemId() == R.id.category_select) {
				i = new Intent(this, CategroySelectActivity.class);
			} else {
				i = new Intent(this, SearchDialogActivity.class);
			}
			i.putExtra("USE_SCRAPER", prefs.getInt("USE_SCRAPER", R.xml.sina));
			i.putExtra("BROWSE_SORT", prefs.getString("BROWSE_SORT", ""));
			if (item.getItemId() == R.id.category_select) {
				startActivityForResult(i, 1);
			} else {
				startActivityForResult(i, 3);
			}
			performed = true;
		} else {
			switch (item.getItemId()) {
				case R.id.net_booklib:
					showNetBooks();
					performed = true;
					break;
				case R.id.local_books:
					showLocalBooks();
					performed = true;
					break;
				case R.id.favorites:
					showFavorites();
					performed = true;
					break;
				case R.id.continue_read:
					// The reverted book goes to the reader under READER_BOOK with request code 4;
					// if no book is found, an error message is shown.
					Book revertedBook = LocalBookStore.getInstance().loadRevertBook(this);
					if (revertedBook != null) {
						adapter.onRefresh();
						Intent i = new Intent(this, ReaderActivity.class);
						i.putExtra("READER_BOOK", revertedBook);
						startActivityForResult(i, 4);
					} else {
						showMessage(R.string.error, getResources()
								.getString(R.string.book_not_found));
					}
					performed = true;
					break;
				case R.id.update_local_books:
					// Folder scan and cleanup are posted to the handler, so they run from its
					// queue after this menu callback returns.
					handler.post(new ScanFolderTask(this));
					performed = true;
					break;
				case R.id.clean_local_books:
					handler.post(new CleanLocalBooksTask(this));
					performed = true;
					break;
				case R.id.more_software:
					YoumiOffersManager.showOffers(this, 0);
					performed = true;
					break;
				case R.id.remove_ad:
					buyAdRemoval();
					performed = true;
					break;
				case R.id.settings:
					startActivityForResult(new Intent(this, ReaderPreferenceActivity.class), 2);
					performed = true;
					break;
				case R.id.about:
					startActivity(new Intent(this, AboutActivity.class));
					performed = true;
					break;
				default:
					break;
			}
		}
		return performed;
	}

	/**
	 * Saves mode so the next onCreate reopens the same view.
	 */
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		e.putInt("CONTINUE_FOR", mode);
		e.commit();
	}

	/**
	 * Runs before each showing of a managed dialog. The busy dialog gets a fresh dismiss listener,
	 * dialog 3 takes the stored title and text, dialogs 4 and 5 are bound to selectedBook, and
	 * dialog 6 shows the points balance in its title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 1:
				dialog.setOnDismissListener(new DialogDismissListener(this));
				break;
			case 3:
				dialog.setTitle(dialogTitleId);
				TextView msg = (TextView) dialog.findViewById(android.R.id.message);
				msg.setText(message);
				break;
			case 4:
				((ChapterSelectDialog) dialog).setBook(selectedBook);
				break;
			case 5:
				((BookInfoDialog) dialog).setBook(selectedBook);
				break;
			case 6:
				dialog.setTitle(getResources().getString(R.string.offers_not_enough) + YoumiPointsManager.queryPoints(this));
				break;

			default:
				break;
		}
	}

	/**
	 * remove_ad is hidden when offers are hidden or the ad is already off. For each mode the entry
	 * for the current view is hidden, and search (5) is treated like online browse. Folder scan
	 * and cleanup appear only in local mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (hideOffers) {
			menu.findItem(R.id.more_software).setVisible(false);
			menu.findItem(R.id.remove_ad).setVisible(false);
		}
		if (!showAd) {
			menu.findItem(R.id.remove_ad).setVisible(false);
		}
		switch (mode) {
			case MODE_FAVORITES:
				menu.findItem(R.id.local_books).setVisible(true);
				menu.findItem(R.id.net_booklib).setVisible(true);
				menu.findItem(R.id.favorites).setVisible(false);
				menu.findItem(R.id.update_local_books).setVisible(false);
				menu.findItem(R.id.clean_local_books).setVisible(false);
				break;
			case MODE_NET:
				menu.findItem(R.id.local_books).setVisible(true);
				menu.findItem(R.id.net_booklib).setVisible(false);
				menu.findItem(R.id.favorites).setVisible(true);
				menu.findItem(R.id.update_local_books).setVisible(false);
				menu.findItem(R.id.clean_local_books).setVisible(false);
				break;
			case MODE_LOCAL:
				menu.findItem(R.id.local_books).setVisible(false);
				menu.findItem(R.id.net_booklib).setVisible(true);
				menu.findItem(R.id.favorites).setVisible(true);
				menu.findItem(R.id.update_local_books).setVisible(true);
				menu.findItem(R.id.clean_local_books).setVisible(true);
				break;
			case 5:
				menu.findItem(R.id.local_books).setVisible(true);
				menu.findItem(R.id.net_booklib).setVisible(false);
				menu.findItem(R.id.favorites).setVisible(true);
				menu.findItem(R.id.update_local_books).setVisible(false);
				menu.findItem(R.id.clean_local_books).setVisible(false);
				break;
			default:
				break;
		}
		return true;
	}
}
