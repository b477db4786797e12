/*
 * Dialog button handler that retries: restarts the current scraper's download and shows dialog 1
 * again, or does nothing without a scraper.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

final class ScraperRetryListener implements DialogInterface.OnClickListener {

	private ScraperSelectActivity activity;

	ScraperRetryListener(ScraperSelectActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (activity.scraper != null) {
			activity.scraper.startDownload();
			activity.showDialog(1);
		}
	}

}
