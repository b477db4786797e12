/*
 * Shows a book in a ReaderView and ties its movement controller, bars, dialogs and saved display
 * settings together. onCreate applies font size, line spacing, brightness and theme from private
 * preferences, reads the book from the launching intent and installs the controller the book
 * supplies, with this activity as its listener. The controller's events arrive in
 * onNotifyDataChanged, which toggles waiting indicators, the progress dialog, message dialogs and
 * the switch between toolbar and title bar. Dialogs are built once per numeric id in
 * onCreateDialog and refilled in onPrepareDialog each time they show, and onPause stores the
 * controller's position in the book.
 */
package com.tortevik.reader.booklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.ReaderTheme;
import com.tortevik.reader.ReaderMovementMethod;
import com.tortevik.reader.ReaderView;
import com.tortevik.reader.ThemeAdapter;
import com.tortevik.reader.ThemeDao;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ReadPosition;
import com.tortevik.reader.download.DownloadErrors;

import java.util.Date;

import net.youmi.android.appoffers.YoumiOffersManager;

public class ReaderActivity extends Activity implements View.OnClickListener,
		ChangeListener {
	/**
	 * The static initializer below gives these defaults; onCreate replaces them with the localized
	 * strings.
	 */
	public static String loadFailText;
	public static String retryLoadText;
	public static String indentation;

	ReaderMovementMethod movementController;
	ReaderView readerView;
	private View waitingNextView;
	private View waitingPreviousView;
	private View toolbar;
	private View titleBar;
	private TextView bookTitle;
	TextView toolbarTime;
	TextView titleTime;
	private TextView toolbarScale;
	private TextView titleReadScale;
	private Book book;
	private ProgressDialog progressDialog;
	private Animation fadeAnimation;
	private ViewGroup mainLayout;
	boolean messageDialogFlag;
	/**
	 * The shared message dialog is created only once, so its title and message wait here until
	 * onPrepareDialog applies them.
	 */
	private int dialogTitleRes;
	private String dialogMessage;
	static {
		loadFailText = "load fail";
		retryLoadText = "retry load";
		indentation = "    ";
	}

	/**
	 * Returns the system brightness setting, or 0 when it cannot be read; the exception is printed
	 * and not rethrown.
	 */
	private int readBrightness() {
		ContentResolver resolver = getContentResolver();
		int prog = 0;

		try {
			prog = Settings.System.getInt(resolver,
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return prog;
	}

	private void showMessageDialog(int titleRes, String msg, boolean messageFlag) {
		dialogTitleRes = titleRes;
		dialogMessage = msg;
		messageDialogFlag = messageFlag;
		// showDialog reuses the dialog after its first creation, so the fields set above, not the
		// builder, decide what it shows.
		showDialog(3);
	}

	private void updateScaleText(TextView targetView) {
		final float displayProgress = movementController.getProgress();

		// A negative progress from the controller leaves the text as it was.
		if (displayProgress < 0)
			return;

		targetView.post(new ProgressTextUpdater(this, targetView, displayProgress));
	}

	/**
	 * A theme that yields a drawable uses it as the background; otherwise its plain background
	 * color is used. Either way the text color comes from the theme.
	 */
	void applyTheme(ReaderTheme theme) {
		Drawable drawable = theme.toDrawable(getResources());

		if (drawable != null)
			mainLayout.setBackgroundDrawable(drawable);
		else
			mainLayout.setBackgroundColor(theme.getBackgroundColor());

		readerView.setTextColor(theme.getForegroundColor());
	}

	/**
	 * Posts one clock refresh 30 seconds ahead (MINUTE_IN_MILLIS / 2) to the time view of
	 * whichever bar is visible now.
	 */
	final void scheduleTimeUpdate() {
		if (toolbar.getVisibility() == View.VISIBLE)
			toolbarTime.postDelayed(new ToolbarClockUpdater(this), DateUtils.MINUTE_IN_MILLIS / 2);
		else
			titleTime.postDelayed(new TitleClockUpdater(this), DateUtils.MINUTE_IN_MILLIS / 2);
	}

	private void refreshScaleView() {
		// The toolbar's progress view is used while the toolbar is VISIBLE, otherwise the title
		// bar's.
		updateScaleText(toolbar.getVisibility() == View.VISIBLE ?
				toolbarScale : titleReadScale);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.choice_chapter:
			showDialog(5);
			break;
		case R.id.reader_seek:
			showDialog(4);
			break;
		case R.id.bookmark:
			// Bookmark and auto scroll do nothing without a controller; the chapter and seek
			// buttons only open their dialogs.
			if (movementController != null) {
				book.addBookmarks(movementController.createBookmark());
				Toast.makeText(this, R.string.bookmark_is_added,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.auto_scroll:
			if (movementController != null)
				movementController.toggleAutoScroll();
			break;
		default:
			break;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the controller measure its visible lines again for the new configuration. This
		// assumes onCreate has already set it.
		movementController.onConfigurationChanged();
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main_reader);
		loadFailText = getString(R.string.download_text_fail_link_label);
		retryLoadText = getString(R.string.text_fail_link_retrying);
		indentation = getString(R.string.indentation);
		fadeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.reader_bar_alpha);
		mainLayout = (ViewGroup) findViewById(R.id.reader_main_layout);
		waitingNextView = findViewById(R.id.waiting_next);
		waitingPreviousView = findViewById(R.id.waiting_previous);
		toolbar = findViewById(R.id.reader_toolbar);
		titleBar = findViewById(R.id.reader_titlebar);
		bookTitle = (TextView) findViewById(R.id.book_title);
		toolbarTime = (TextView) findViewById(R.id.toolbar_time);
		titleTime = (TextView) findViewById(R.id.title_time);
		// Both clocks start at the current time as 24-hour hours:minutes (%tR), e.g. 09:05.
		toolbarTime.setText(String.format("%tR", new Date()));
		titleTime.setText(String.format("%tR", new Date()));
		toolbarScale = (TextView) findViewById(R.id.toolbar_scale);
		titleReadScale = (TextView) findViewById(R.id.title_read_scale);
		readerView = (ReaderView) findViewById(R.id.book_reader);
		findViewById(R.id.choice_chapter).setOnClickListener(this);
		findViewById(R.id.bookmark).setOnClickListener(this);
		findViewById(R.id.reader_seek).setOnClickListener(this);
		findViewById(R.id.auto_scroll).setOnClickListener(this);
		SharedPreferences prefs = getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE);
		// Font size is saved as an offset from 15; the default 3 gives a text size of 18.
		readerView.setTextSize(prefs.getInt("READER_FONT_SIZE", 3) + 15);
		// The saved value is extra spacing added to each line, with the spacing multiplier left at
		// 1.0.
		readerView.setLineSpacing(prefs.getInt("READER_LINE_SPACE", 0), 1.0f);
		int brightness = prefs.getInt("SCREEN_BRIGHTNESS", -1);

		// Only a saved value from 3 to 99 is applied, as a fraction of full brightness: 40 gives
		// 0.4. The default -1 and any other value leave the window brightness unchanged.
		if (brightness > 2 && brightness < 100) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = brightness / 100.0f;
			getWindow().setAttributes(params);
		}

		int themeId = prefs.getInt("READER_THEME", -1);
		ReaderTheme theme = null;
		// With no saved theme id, or one the theme store cannot find, the default is black text on
		// the yellow background.
		if (themeId != -1) {
			theme = ThemeDao.getInstance().findThemeById(themeId);
		}
		if (theme != null)
			applyTheme(theme);
		else {
			readerView.setTextColor(Color.BLACK);
			mainLayout.setBackgroundResource(R.drawable.reader_blackground_yellow);
		}
		// Precondition: the launching intent carries the book under READER_BOOK, since getTitle is
		// called on it at once.
		book = getIntent().getParcelableExtra("READER_BOOK");
		bookTitle.setText(book.getTitle());
		// Focus goes to the reader view so key and touch input reach the movement method installed
		// below.
		readerView.setFocusable(true);
		readerView.setFocusableInTouchMode(true);
		readerView.requestFocus();
		readerView.requestFocusFromTouch();
		// The book supplies the controller; registering this activity as listener sends its events
		// to onNotifyDataChanged before the view starts using it.
		movementController = book.getBookMovementMethod(this);
		movementController.setListener(this);
		readerView.setMovementMethod(movementController);
		// Starts the first delayed clock refresh.
		scheduleTimeUpdate();
	}

	/**
	 * Each id's dialog is built here once; its current values are filled in by onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 5: {
			ChapterSelectDialog dialog = new ChapterSelectDialog(this);
			dialog.setListener(new ReaderProgressListener(this));
			return dialog;
		}
		case 4: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View dialogView = factory.inflate(R.layout.reader_seek_dialog, null);
			TextView positionView = (TextView) dialogView.findViewById(R.id.reader_seek_position);
			TextView offsetView = (TextView) dialogView.findViewById(R.id.reader_seek_offset);
			SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.reader_seekbar);
			// The seek bar listener and the OK button listener both receive the same position and
			// offset views.
			seekBar.setOnSeekBarChangeListener(new DecimalSeekListener(this, positionView, offsetView));
			return new AlertDialog.Builder(this)
				.setView(dialogView)
				.setTitle(R.string.reader_seek)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DecimalInputDialogListener(this, positionView, offsetView))
				.setNegativeButton(R.string.cancel, null)
				.create();
		}
		case 3:
			// title and message are filled in onPrepareDialog
			return new AlertDialog.Builder(this).setTitle("")
					.setMessage("")
					.setPositiveButton(R.string.ok, new ExitDialogListener(this)).create();
		case 6: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View dialogView = factory.inflate(R.layout.reader_view_setting, null);
			SeekBar fontSizeSeek = (SeekBar) dialogView.findViewById(R.id.font_size_seek);
			// Each setting gets its own seek listener; the starting positions are set in
			// onPrepareDialog.
			fontSizeSeek.setOnSeekBarChangeListener(new FontSizeSeekListener(this));
			SeekBar lineSpaceSeek = (SeekBar) dialogView.findViewById(R.id.font_line_space_seek);
			lineSpaceSeek.setOnSeekBarChangeListener(new LineSpacingSeekListener(this));
			SeekBar brightnessSeek = (SeekBar) dialogView.findViewById(R.id.screen_brightness_seek);
			brightnessSeek.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
			return new AlertDialog.Builder(this)
				.setView(dialogView)
				.setTitle(R.string.read_font_brightness_dialog)
				.setCancelable(true)
				.create();
		}
		case 7: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View themesView = factory.inflate(R.layout.reader_themes, null);
			GridView themesGridView = (GridView) themesView.findViewById(R.id.theme_grid_view);
			themesGridView.setOnItemClickListener(new ReaderThemeClickListener(this));
			themesGridView.setAdapter(new ThemeAdapter(this));
			return new AlertDialog.Builder(this)
				.setView(themesView)
				.setTitle(R.string.theme_dialog_title)
				.setCancelable(true)
				.create();
		}
		}

		// Ids not handled above fall back to the platform's handling.
		return super.onCreateDialog(id);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reader_main_menu, menu);

		// The more-software entry is hidden when the library screen's static hideOffers flag is
		// set.
		if (BookLibActivity.hideOffers)
			menu.findItem(R.id.more_software).setVisible(false);

		return true;
	}

	public void onDestroy() {
		super.onDestroy();

		// Releases what the controller holds: the book's downloads or the open file.
		if (movementController != null)
			movementController.release();
	}

	public void onNotifyDataChanged(Object sender, int id, Object value) {
		// Events arriving while the activity is finishing are dropped, so no toast or dialog is
		// shown during teardown.
		if (isFinishing()) {
			return;
		}

		switch (id) {
		case 1001:
			// Indicator and toast appear only when the indicator is not already visible, so
			// repeated events show one toast.
			if (waitingPreviousView.getVisibility() != View.VISIBLE) {
				waitingPreviousView.setVisibility(View.VISIBLE);
				Toast.makeText(this, R.string.book_buffering,
						Toast.LENGTH_SHORT).show();
			}

			break;
		case 1002:
			if (waitingNextView.getVisibility() != View.VISIBLE) {
				waitingNextView.setVisibility(View.VISIBLE);
				Toast.makeText(this, R.string.book_buffering,
						Toast.LENGTH_SHORT).show();
			}

			break;
		case 1003:
			// A new progress dialog is made only when none is showing; cancelling it goes to
			// FinishOnCancelListener.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(
						R.string.init_read_book));
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new FinishOnCancelListener(this));
				progressDialog.show();
			}

			break;
		case 1004:
			// The dialog is dismissed and dropped, so the next loading event builds a fresh one.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			refreshScaleView();
			break;
		case 1005:
			// The value must be an Integer error code, which DownloadErrors turns into text; both
			// message cases pass the flag as true.
			showMessageDialog(R.string.error, DownloadErrors.getErrorMessage(
					getResources(), (Integer) value), true);
			break;
		case 1006:
			showMessageDialog(R.string.info, getResources().getString(
					R.string.reading_book_empty), true);
			break;
		case 1007:
			// Hides the matching waiting indicator once it is visible and refreshes the progress
			// text.
			if (waitingNextView.getVisibility() == View.VISIBLE)
				waitingNextView.setVisibility(View.GONE);
			refreshScaleView();
			break;
		case 1008:
			if (waitingPreviousView.getVisibility() == View.VISIBLE)
				waitingPreviousView.setVisibility(View.GONE);
			refreshScaleView();
			break;
		case 1009: {
			// switch between tool bar and title bar unless the fade is running
			if (fadeAnimation.hasEnded() || !fadeAnimation.hasStarted()) {
				View shownBar;

				// The bar being shown gets fresh progress and time before it fades in; the other
				// bar is hidden at once.
				if (toolbar.getVisibility() == View.VISIBLE) {
					toolbar.setVisibility(View.INVISIBLE);
					shownBar = titleBar;
					updateScaleText(titleReadScale);
					titleTime.setText(String.format("%tR", new Date()));
				} else {
					titleBar.setVisibility(View.INVISIBLE);
					shownBar = toolbar;
					updateScaleText(toolbarScale);
					toolbarTime.setText(String.format("%tR", new Date()));
				}

				shownBar.startAnimation(fadeAnimation);
				// ShowAfterAnimationListener is handed the bar that is fading in.
				fadeAnimation.setAnimationListener(new ShowAfterAnimationListener(this, shownBar));
			}
			break;
		}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for each handled item; only the default case returns false so the platform
		// can handle it.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.reader_theme:
			showDialog(7);
			break;
		case R.id.settings:
			startActivity(new Intent(this, ReaderPreferenceActivity.class));
			break;
		case R.id.remove_ad:
			showMessageDialog(R.string.info, getResources().getString(
					R.string.remove_ad_info), false);
			break;
		case R.id.return_book_db:
			finish();
			break;
		case R.id.view_setting:
			showDialog(6);
			break;
		case R.id.reader_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.more_software:
			YoumiOffersManager.showOffers(this, 0);
			break;
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Saves the reading position into the book on every pause, skipping a null position.
	 */
	public void onPause() {
		super.onPause();

		if (movementController != null) {
			ReadPosition position = movementController.getPosition();
			if (position != null)
				book.setRestorePoint(position);
		}
	}

	/**
	 * Runs before every showing of a dialog, so each one reflects current state.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;

		switch (id) {
		case 5: {
			((ChapterSelectDialog) dialog).setBook(book);
			break;
		}
		case 3:
			dialog.setTitle(dialogTitleRes);
			// The AlertDialog's standard message view replaces the empty placeholder set at
			// creation.
			tv = (TextView) dialog.findViewById(android.R.id.message);
			tv.setText(dialogMessage);
			break;
		case 6: {
			dialog.setCanceledOnTouchOutside(true);
			SharedPreferences prefs = getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE);
			SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.font_size_seek);
			// Seek bars show the raw saved values; font size is the offset before the +15 added in
			// onCreate. Brightness is a percentage; with none saved, the system's 0-255 setting.
			seekBar.setProgress(prefs.getInt("READER_FONT_SIZE", 3));
			seekBar = (SeekBar) dialog.findViewById(R.id.font_line_space_seek);
			seekBar.setProgress(prefs.getInt("READER_LINE_SPACE", 0));
			seekBar = (SeekBar) dialog.findViewById(R.id.screen_brightness_seek);
			// With no saved value, a system brightness of 128 gives 128 * 100 / 255 = 50 in
			// integer division.
			seekBar.setProgress(prefs.getInt("SCREEN_BRIGHTNESS", readBrightness() * 100 / 255));
			break;
		}
		case 4: {
			// Progress splits into a whole part and hundredths. E.g. 12.34 gives position "12",
			// an offset of 34 and seek bar progress 1234.
			float displayProgress = movementController.getProgress();
			tv = (TextView) dialog.findViewById(R.id.reader_seek_position);
			tv.setText(String.valueOf((int) Math.floor(displayProgress)));
			tv = (TextView) dialog.findViewById(R.id.reader_seek_offset);
			tv.setText(String.valueOf(Math.round(displayProgress * 100 - Math.floor(displayProgress) * 100)));
			SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.reader_seekbar);
			// The cast truncates while the offset text above is rounded, so the two can differ by
			// one hundredth.
			seekBar.setProgress((int) (displayProgress * 100));
			break;
		}
		case 7: {
			// The theme picker closes on a touch outside it.
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		}
	}
}
