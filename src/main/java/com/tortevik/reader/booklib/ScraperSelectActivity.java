/*
 * Base for screens that pick a scraper and then browse what it loaded. onCreate calls the
 * subclass's initViews first, as that sets the layout the later findViewById calls search, then
 * fills the scraper spinner and preselects the one matching USE_SCRAPER, defaulting to R.xml.sina.
 * Results come back through onNotifyDataChanged: success fills the sort spinner and calls the
 * subclass's loadCategories, failure stores the error code and shows the retry dialog.
 * onPrepareDialog writes that code's message into the dialog.
 */
package com.tortevik.reader.booklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.data.Scraper;
import com.tortevik.reader.download.DownloadErrors;

import java.util.ArrayList;
import java.util.List;

public abstract class ScraperSelectActivity extends Activity implements
		ChangeListener {
	private ProgressDialog progressDialog;
	private Spinner scraperSpinner;
	protected Scraper scraper;
	private Spinner sortSpinner;
	private ImageButton refreshButton;
	private int errorCode;
	/**
	 * Dialog ids for showDialog; as constants with fixed initializers they can serve as switch
	 * labels.
	 */
	private final int progressDialogId = 1;
	private final int failDialogId = 2;

	/**
	 * Sort options are the keys of the scraper's chapter map. The entry whose value matches the
	 * BROWSE_SORT extra is preselected; with no match or no extra, the first stays selected.
	 */
	final void populateSortSpinner() {
		ArrayAdapter sortAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, new ArrayList(scraper
						.getChapters().keySet()));
		sortAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);

		for (int i = 0; i < sortSpinner.getCount(); i++) {
			// The extra is compared with the map's values, not the displayed keys; equals is
			// called on the value, so every key needs a non-null value.
			if (scraper.getChapters().get(sortSpinner.getItemAtPosition(i)).equals(getIntent()
					.getStringExtra("BROWSE_SORT"))) {
				sortSpinner.setSelection(i, true);
				break;
			}
		}
	}

	protected abstract void initViews();

	protected abstract void loadCategories();

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		scraperSpinner = (Spinner) findViewById(R.id.scraper_spinner);
		sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		sortSpinner.setOnItemSelectedListener(new SortSpinnerListener(this));
		refreshButton = (ImageButton) findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new ScraperButtonListener(this));
		List<Scraper> scrapers = Scraper.getAllScrapers();
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, scrapers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scraperSpinner.setAdapter(adapter);
		scraperSpinner.setOnItemSelectedListener(new ScraperSpinnerListener(this));

		for (int i = 0; i < scraperSpinner.getCount(); i++) {
			if (((Scraper) scraperSpinner.getItemAtPosition(i)).getScraperId() == getIntent()
					.getIntExtra("USE_SCRAPER", R.xml.sina)) {
				scraperSpinner.setSelection(i, true);
				break;
			}
		}
	}

	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		super.onCreateDialog(id);

		switch (id) {
		case progressDialogId:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.progress_for_first_scraper_title);
			progressDialog.setMessage(getResources().getString(
					R.string.progress_for_scraper_message));
			dialog = progressDialog;
			break;
		case failDialogId:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.download_fail_title)
					.setMessage("")
					.setPositiveButton(R.string.retry,
							new ScraperRetryListener(this))
					.setNegativeButton(R.string.cancel, null).create();
			break;
		}

		return dialog;
	}

	public void onNotifyDataChanged(Object sender, int id, Object value) {
		// Each notification closes the progress dialog first; ids other than 21 and 22 do nothing
		// more.
		progressDialog.dismiss();
		if (id == 21) {
			populateSortSpinner();
			loadCategories();
		} else if (id == 22) {
			// The code is kept because the dialog's message is set later, in onPrepareDialog, not
			// here.
			errorCode = (Integer) value;
			showDialog(failDialogId);
		}
	}

	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == progressDialogId) {
			// The dismiss listener is attached again on every showing of the progress dialog.
			dialog.setOnDismissListener(new ScraperDismissListener(this));
		} else if (id == failDialogId) {
			TextView tv = (TextView) dialog.findViewById(android.R.id.message);
			tv.setText(DownloadErrors.getErrorMessage(getResources(), errorCode));
		}
	}
}
