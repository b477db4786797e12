/*
 * Runs one page of a browse or search list on a background thread: the list task builds the
 * request, the page is loaded and parsed back into that same task, and the task itself is reported
 * as the result.
 */
package com.tortevik.reader.download;

import android.util.Log;

import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.download.ScraperException;

/**搜索结果线程。
 *
 *
 */
public final class ResultBooksDownloadTask extends DownloadThread {
    /**
     * This field holds the list task. The Scraper itself is the inherited field scraper.
     */
    private BookListTask listTask;

    public ResultBooksDownloadTask(DownloadParams params, Scraper scraperParam, BookListTask listTask) {
        super(params, scraperParam);
        this.listTask = listTask;
    }

    @Override
    public final void run() {
        super.run();
        
        try {
            ScrapeRequest request = listTask.createRequest((Scraper) scraper);
            String page = downloader.loadPage(request.getUrl(), request.getCharset());
            // When interrupted, parse is skipped and the task keeps its earlier results and page
            // count, which are null and -1 before its first parse.
            if (!Thread.currentThread()
                    .isInterrupted()) {
                listTask.parse((Scraper) scraper, page);
            }
            // parse never changes currentPage, so this key equals the one DownloadManager used
            // when submitting this thread.
            notifyComplete(listTask.getCacheKey(), listTask);
        } catch (DownloadException ex) {
            notifyFailed(listTask.getCacheKey(), ex.getErrorCode());
        } catch (ScraperException ex) {
            notifyFailed(listTask.getCacheKey(), ex.getErrorCode());
        } catch (Exception e) {
            Log.e("DownloadResultBooks.run", "scraper:" + scraper + "resultBooks:" + listTask + "resultUrl:", e);
            notifyFailed(listTask.getCacheKey(), 105);
        }

    }
}
