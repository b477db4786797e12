/*
 * Downloads one chapter page on a background thread, extracts its text with the scraper and
 * reports the text, or an error code, using the chapter URL as the key.
 */
package com.tortevik.reader.download;

import android.util.Log;

import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.download.ScraperException;

/**
 * 下载小说内容
 *
 */
final class BookTextDownloadTask extends DownloadThread {
    private DownloadManager manager;
    private String url;
    private String charset;

    public BookTextDownloadTask(DownloadManager manager, DownloadParams params, Scraper scraper, String url, String charset) {
        super(params, scraper);
        this.manager = manager;
        this.url = url;
        this.charset = charset;
    }

    @Override
    public final void run() {
        super.run();
        try {
            Log.d("DownloadBookText", "Download thread is run:" + url);
            String page = downloader.loadPage(url, charset);
            String result = null;
            // If the thread was interrupted during the load, nothing is parsed and null is still
            // reported as a completed result.
            if (!Thread.currentThread()
                    .isInterrupted()) {
                result = ((Scraper) scraper).getBookText(page);
                // A null or empty text is only logged here; it is still reported as a completed
                // download.
                if (result == null || "".equals(result)) {
                    Log.d("DownloadBookText", "result is null or empty:" + result + "|url:" + url);
                } else {
                    Log.d("DownloadBookText", "complete:" + url);
                }
            }

            notifyComplete(url, result);
        } catch (DownloadException ex) {
            Log.e("DownloadBookText", url, ex);
            notifyFailed(url, ex.getErrorCode());
        } catch (ScraperException ex) {
            Log.e("DownloadBookText", url, ex);
            notifyFailed(url, ex.getErrorCode());
        } catch (Exception e) {
            Log.e("DownloadBookText.run", url, e);
            notifyFailed(url, 105);
        }
    }
}
