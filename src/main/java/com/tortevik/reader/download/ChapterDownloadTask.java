/*
 * Loads a book's chapter index page on a background thread, parses it with the scraper into a
 * NetChapter and reports it, or an error code, keyed by the index URL.
 */
package com.tortevik.reader.download;

import android.util.Log;

import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.download.ScraperException;
import com.tortevik.reader.data.NetChapter;

/**
 * 章节列表解析线程
 *
 */
final class ChapterDownloadTask extends DownloadThread {
    private DownloadManager manager;
    private String url;
    private String charset;

    public ChapterDownloadTask(DownloadManager manager, DownloadParams params, Scraper scraper, String url, String charset) {
        super(params, scraper);
        this.manager = manager;
        this.url = url;
        this.charset = charset;
    }

    @Override
    public final void run() {
        super.run();
        try {
            String page = downloader.loadPage(url, charset);
            NetChapter result = null;
            // An interrupt after loading skips parsing, so null is reported as the completed
            // result rather than a failure.
            if (!Thread.currentThread()
                    .isInterrupted()) {
                result = ((Scraper) scraper).getBookIndex(page);
            }

            notifyComplete(url, result);
        } catch (DownloadException ex) {
            // Download and scraper failures pass on their own error codes; anything else is logged
            // and becomes 105.
            notifyFailed(url, ex.getErrorCode());
        } catch (ScraperException ex) {
            notifyFailed(url, ex.getErrorCode());
        } catch (Exception e) {
            Log.e("DownloadChapters.run", e.getMessage(), e);
            notifyFailed(url, 105);
        }
    }
}
