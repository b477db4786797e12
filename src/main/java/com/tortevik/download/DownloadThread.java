/*
 * Base for download threads: holds an HttpDownloader built on the given DownloadParams and, with
 * the second constructor, a Scraper. Subclasses report each URL through notifyComplete or
 * notifyFailed, which check the current thread's interrupt flag: if set, the URL is recorded with
 * addCancelled and message 3 is sent; otherwise the result or failure type is stored and message 1
 * or 2 is sent through the handler from getHandler.
 */
package com.tortevik.download;

import android.util.Log;

public abstract class DownloadThread extends Thread {
	protected HttpDownloader downloader; // utility class for downloading
	protected Scraper scraper;
	private DownloadParams manager;

	public DownloadThread(DownloadParams manager) {
		this.manager = manager;
		downloader = new HttpDownloader(manager);

	}

	public DownloadThread(DownloadParams manager, Scraper scraper) {
		this.manager = manager;
		this.scraper = scraper;
		downloader = new HttpDownloader(manager);
	}

	/**
	 * Notify that a download attemp failed.
	 */
	protected final void notifyFailed(String fetchUrl, int type) {

		if (!Thread.currentThread().isInterrupted()) {

			Log.d("DownloadThread", "Download fail" + fetchUrl);

			// Store failure
			manager.putFailure(fetchUrl, type);

			manager.getHandler().sendEmptyMessage(2);

		} else {

			Log.d("DownloadThread", "Download is Interrupted" + fetchUrl);

			// Mark as cancelled
			manager.addCancelled(fetchUrl);

			manager.getHandler().sendEmptyMessage(3);

		}

	}
	/**
	 * Notify that a download completed successfully.
	 */
	protected final void notifyComplete(String fetchUrl, Object imgResult) {

		// The result is stored before message 1 is sent, so it is already in place when the
		// message goes out.
		if (!Thread.currentThread().isInterrupted()) {

			Log.d("DownloadThread", "Download is complete:" + fetchUrl);

			// Store result
			manager.putResult(fetchUrl, imgResult);

			manager.getHandler().sendEmptyMessage(1);

		} else {

			Log.d("DownloadThread", "Download is Interrupted" + fetchUrl);

			// Mark as cancelled
			manager.addCancelled(fetchUrl);

			manager.getHandler().sendEmptyMessage(3);

		}

	}
}
