/*
 * Base class for a catalog scraper that also listens for downloads. A static registry maps ids to
 * DbScraper instances; loadScrapers fills it from the SCRAPER table, and getScraper and
 * getAllScrapers need it loaded first. startDownload clears the previous result, registers this
 * object with the DownloadManager and queues a category task. The completion callbacks unregister
 * it. On success they store the parsed maps and the result, reload the registry and report code 21
 * to the listener; on failure they report code 22 with an error code.
 */
package com.tortevik.reader.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadListener;
import com.tortevik.download.ScraperException;
import com.tortevik.reader.booklib.BookLibDatabase;
import com.tortevik.reader.download.DownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Scraper implements DownloadListener {
	
	protected int scraperId;
	
	private ChangeListener listener;
	private String name;
	protected String category;
	protected ScraperCategory result;
	private Map settings;
	
	protected Map chapters;
	protected Map extras;
	protected Map pages;
	
	private static Map scrapers = null;
	private Context context;
	
	public Scraper() {
	}
	
	public Scraper(Context context, int scraperId, String name, String category) {
		this.scraperId = scraperId;
		this.name = name;
		this.category = category;
		this.context = context;
	}
	
	/**
	 * Throws IllegalStateException if loadScrapers has not run; an unknown id gives null.
	 */
	public static synchronized Scraper getScraper(Integer scraperId) {
		if (scrapers == null) {
			throw new IllegalStateException("not call initConfigure() yet!");
		}
		return (Scraper) scrapers.get(scraperId);
	}
	
	public static void loadScrapers(Context context) {
		// The whole registry is replaced by a fresh map, so scrapers no longer in the table
		// disappear. For duplicate IDs the last row wins.
		scrapers = new HashMap();
		SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(
					"SELECT ID,NAME,CATEGORY_ID FROM SCRAPER", null);
		
			try {
				while (cursor.moveToNext()) {
					scrapers.put(cursor.getInt(0), new DbScraper(context,
							cursor.getInt(0), cursor.getString(1),
							cursor.getString(2)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			// The cursor and the database are closed even when reading throws.
			db.close();
		}
	}
	
	public static synchronized List getAllScrapers() {
		if (scrapers == null) {
			throw new IllegalStateException("not call initConfigure() yet!");
		}
		// Returns a new list, so callers can change it without touching the registry. Its order
		// follows HashMap iteration and is not fixed.
		return new ArrayList(scrapers.values());
	}

	public Map getPages() {
		return pages;
	}
	
	public final void setListener(ChangeListener listener) {
		this.listener = listener;
	}
	
	public void setResult(ScraperCategory result) {
		this.result = result;
	}
	
	public void setChapters(Map chapters) {
		this.chapters = chapters;
	}
	
	public  ScraperCategory getResult() {
		return result;
	}
	
	public void setSettings(Map settings) {
		this.settings = settings;
	}
	
	public Map getChapters() {
		return chapters;
	}
	
	public void setExtras(Map extras) {
		this.extras = extras;
	}
	
	public Map getExtras() {
		return extras;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Equality needs the other object to be a DbScraper with the same scraperId; for example,
		// two DbScraper objects loaded for id 3 are equal.
		if (!(obj instanceof DbScraper)) {
			return false;
		}
		Scraper scraper = (Scraper) obj;
		return scraper.scraperId == this.scraperId;
	}
	
	public final boolean hasResult() {
		return getResult() != null;
	}
	
	public final void startDownload() {
		// Clearing the result makes hasResult false until this download completes.
		result = null;
		DownloadManager dmanager = DownloadManager.getInstance();
		// The listener is registered before the task is queued, so it is in place for the
		// callback.
		dmanager.addListener(this);
		dmanager.downloadCategory(buildTask());
	}
	
	public final int getScraperId() {
		return scraperId;
	}

	public final com.tortevik.reader.download.Scraper buildTask() {
		// A new task is built on every call from this scraper's id and pages plus the manager's
		// current params.
		return new com.tortevik.reader.download.Scraper(context, scraperId, getPages(), DownloadManager.getInstance().getParams());
	}
	
	public void onDownloadCancel(String tag) {
		// A cancel only unregisters: the listener is not told, and the result stays null.
		DownloadManager.getInstance().removeListener(this);
	}
	public void onDownloadComplete(String tag, Object obj) {
		DownloadManager.getInstance().removeListener(this);
		try {
			// Each map comes from its own new task. A DownloadException or ScraperException from
			// any step skips the remaining steps, including setResult, and reports code 22 with
			// that exception's error code; maps already set stay set.
			setChapters(buildTask().getBrowseSortParam());
			setSettings(buildTask().getSearchSortParam());
			setExtras(buildTask().getSearchTypeParam());
			setResult((ScraperCategory) obj);
			loadScrapers(context);
			if (listener != null) {
				listener.onNotifyDataChanged(this, 21, obj);
			}
		} catch (DownloadException e) {
			if (listener != null) {
				listener.onNotifyDataChanged(this, 22, new Integer(e
						.getErrorCode()));
			}
		} catch (ScraperException e) {
			if (listener != null) {
				listener.onNotifyDataChanged(this, 22, new Integer(e
						.getErrorCode()));
			}
		}
	}

	public void onDownloadFail(String tag, int errCode) {
		DownloadManager.getInstance().removeListener(this);
		if (listener != null) {
			listener.onNotifyDataChanged(this, 22, new Integer(errCode));
		}
	}
	
	public boolean subscribed(String action) {
		// Only DOWNLOAD_CATEGORY events are accepted. The action must not be null, because equals
		// is called on it.
		return action.equals("DOWNLOAD_CATEGORY");
	}

	public String toString() {
		return name;
	}
}
