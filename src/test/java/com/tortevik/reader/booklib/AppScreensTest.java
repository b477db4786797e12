/*
 * Drives the library activity through the preference screen, the about screen and ad removal,
 * checking what each shows and what each saves. Helpers seed the open and download counters, start
 * the library, open the preferences from its menu and type into a field by key events, so each
 * field's key listener filters the input as a user's keys would.
 */
package com.tortevik.reader.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tortevik.download.DownloadParams;
import com.tortevik.reader.download.DownloadManager;

import net.youmi.android.appoffers.YoumiPointsManager;

import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The library's other screens: preferences, about, ad removal and offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.CreatingDialogsShadowActivity.class)
public class AppScreensTest {
	static final String OFFERS = "Offers are not available"; // what the Youmi stand-in's offers wall says

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.tortevik.reader", 0);
	}

	/** Starts the library as the given open of the app, after that many book downloads. */
	static ActivityController<BookLibActivity> start(int open, int downloads) {
		// Both counters are seeded before setup so the activity reads them as it starts; open is
		// stored one lower, matching this helper's promise that the start is that open.
		prefs().edit().putInt("OPEN_APP_COUNT", open - 1).putInt("BOOK_DOWNLOAD_COUNT", downloads).commit();
		return Robolectric.buildActivity(BookLibActivity.class).setup();
	}

	static ReaderPreferenceActivity preferences(BookLibActivity lib) {
		shadowOf(lib).clickMenuItem(R.id.settings);
		// The settings item starts the preference screen for a result; its intent is replayed into
		// a separately built activity.
		return Robolectric.buildActivity(ReaderPreferenceActivity.class, shadowOf(lib).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Taps the row, types into the field's dialog and taps OK; returns what the field showed first. */
	static String edit(ReaderPreferenceActivity screen, int row, String typed) {
		ReaderSettingsTest.idle(0);
		screen.getListView().performItemClick(null, row, row);
		EditTextPreference field = (EditTextPreference) screen.getListView().getAdapter().getItem(row);
		EditText text = field.getEditText();
		String shown = text.getText().toString();
		text.setText("");
		// Key events from the virtual keyboard map pass through the field's key listener, so
		// refused characters never reach the text.
		for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(typed.toCharArray()))
			text.dispatchKeyEvent(event);
		ReaderSettingsTest.ok(field.getDialog());
		return shown;
	}

	@Test
	public void preferencesShowSaveAndApplyTheirValues() {
		// key, typed (after a refused "x"), saved; the column counts refuse 0 and a second digit
		String[] rows = ("- - -,portrait_column_count 03 3,landscape_column_count 795 7,list_prepare_size 2 2,book_prepare_size 5 5,"
				+ "page_buffer_size 30 30,bitmap_buffer_size 300 300,connect_timeout 1234 1234,socket_timeout 5678 5678,retry 1 1,"
				+ "thread_count 3 3,max_thread_count 50 50").split(",");
		SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Each field is seeded with its row number as text, so the text edit returns must equal
		// that number.
		for (int row = 1; row < rows.length; row++)
			values.edit().putString("preference_" + rows[row].split(" ")[0], String.valueOf(row)).commit();
		ActivityController<BookLibActivity> lib = start(1, 0);
		ReaderPreferenceActivity screen = preferences(lib.get());
		for (int row = 1; row < rows.length; row++) {
			String[] field = rows[row].split(" ");
			assertEquals(field[0], String.valueOf(row), edit(screen, row, "x" + field[1]));
			assertEquals(field[0], field[2], values.getString("preference_" + field[0], null));
		}
		// an emptied field keeps its value
		edit(screen, 1, "");
		assertEquals("3", values.getString("preference_portrait_column_count", null));
		// Each turn switches the orientation qualifier and pushes a configuration change; the grid
		// must then use the landscape count 7 or the portrait count 3 saved above.
		for (String turn : new String[] { "+land 7", "+port 3" }) {
			RuntimeEnvironment.setQualifiers(turn.split(" ")[0]);
			lib.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			ReaderSettingsTest.idle(0);
			assertEquals(turn, turn.split(" ")[1], "" + ((GridView) lib.get().findViewById(R.id.book_Wall)).getNumColumns());
		}
		// A fresh start loads the saved values into the download parameters: thread_count gives 3
		// threads per core, max_thread_count a queue of 50, and the page and bitmap buffers the
		// cache sizes 30 and 300.
		start(2, 0);
		DownloadParams params = DownloadManager.getInstance().getParams();
		assertEquals("3 50 30 300 1234 5678", params.getThreadsPerCore() + " " + params.getMaxQueueSize() + " " + params.getMemoryCacheSize()
				+ " " + params.getDiskCacheSize() + " " + HttpConnectionParams.getConnectionTimeout(params.createHttpParams())
				+ " " + HttpConnectionParams.getSoTimeout(params.createHttpParams()));
	}

	@Test
	public void aboutGivesThePointsOnlyAfterFourOpensOrTenDownloads() {
		// Each case is open, downloads and expected visibility: the button shows at the fifth open
		// or at ten downloads, and open 4 with 9 downloads stays hidden.
		for (int[] c : new int[][] { { 1, 0, View.GONE }, { 4, 9, View.GONE }, { 5, 0, View.VISIBLE }, { 4, 10, View.VISIBLE } }) {
			BookLibActivity lib = start(c[0], c[1]).get();
			assertEquals(c[2], lib.findViewById(R.id.remove_ad_button).getVisibility());
			shadowOf(lib).clickMenuItem(R.id.about);
			AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(lib).getNextStartedActivity()).setup().get();
			TextView text = (TextView) about.findViewById(R.id.about_app_wall);
			// When hidden, the text must be empty or not shown; when visible, it is the offer
			// info, a balance of 0 and the removal method.
			assertEquals(c[2] == View.GONE ? "" : "\n" + lib.getString(R.string.offer_info) + "0\n" + lib.getString(R.string.ad_remove_method),
					text.isShown() ? text.getText().toString() : "");
		}
	}

	@Test
	public void adRemovalNeeds150PointsAndOtherwiseLeadsToTheOffers() {
		BookLibActivity lib = start(5, 0).get();
		// 149 points is one short of the 150 needed.
		YoumiPointsManager.givePointsForTest(149);
		try {
			lib.findViewById(R.id.remove_ad_button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(lib.getString(R.string.offers_not_enough) + "149", shadowOf(dialog).getTitle().toString());
			// Confirming the dialog leads to the offers wall, shown here only as a toast.
			ReaderSettingsTest.ok(dialog);
			assertEquals(OFFERS, ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			shadowOf(lib).clickMenuItem(R.id.more_software);
			assertEquals(OFFERS, ShadowToast.getTextOfLatestToast());
			assertTrue(lib.findViewById(R.id.ad_layout).isShown());
			// The extra point reaches 150, so removing the ad hides its layout, spends the whole
			// balance down to 0 and saves SHOW_AD as false.
			YoumiPointsManager.givePointsForTest(1);
			shadowOf(lib).clickMenuItem(R.id.remove_ad);
			assertEquals(View.GONE + " 0", lib.findViewById(R.id.ad_layout).getVisibility() + " " + YoumiPointsManager.queryPoints(lib));
			assertFalse(prefs().getBoolean("SHOW_AD", true));
		} finally {
			// The balance outlives this test, so it is spent back to zero even when an assertion
			// fails.
			YoumiPointsManager.spendPoints(lib, YoumiPointsManager.queryPoints(lib)); // the stand-in's balance is static
		}
	}
}
