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
    private DownloadManager manager3;
    private String url;
    private String bookId;

    public BookTextDownloadTask(DownloadManager manager, DownloadParams params, Scraper scraper, String url, String bookId) {
        super(params, scraper);
        manager3 = manager;
        this.url = url;
        this.bookId = bookId;
    }

    @Override
    public final void run() {
        super.run();
        try {
            Log.d("DownloadBookText", "Download thread is run:" + url);
            String resultUrl = downloader.loadPage(url, bookId);
            String result = null;
            // An interrupt leaves the result null, and it is still reported as complete.
            if (!Thread.currentThread()
                    .isInterrupted()) {
                result = ((Scraper) listener).getBookText(resultUrl);
                // Null or empty text is only logged. It is still passed to notifyComplete, not
                // reported as a failure.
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
            // Unexpected exceptions are reported as the generic code 105.
            notifyFailed(url, 105);
        }
    }
}
