/*
 * Starts a download on the activity's current scraper and shows dialog 1; does nothing while no
 * scraper is selected.
 */
package com.tortevik.reader.booklib;

import android.view.View;

final class ScraperButtonListener implements View.OnClickListener {

	private ScraperSelectActivity activity;

	ScraperButtonListener(ScraperSelectActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.scraper != null) {
			activity.scraper.startDownload();
			activity.showDialog(1);
		}

	}

}
