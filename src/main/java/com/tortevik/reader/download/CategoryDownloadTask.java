/*
 * Fetches the category listing on a background thread: the scraper supplies the request, the page
 * is loaded and parsed into a ScraperCategory, and the outcome is reported under the fixed key
 * DOWNLOAD_CATEGORY.
 */
package com.tortevik.reader.download;

import android.util.Log;

import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.download.ScraperException;
import com.tortevik.reader.data.ScraperCategory;

/**分类搜索线程。
 *
 *
 */
final class CategoryDownloadTask extends DownloadThread {
    private DownloadManager manager;

    public CategoryDownloadTask(DownloadManager manager, DownloadParams params, Scraper scraper) {
        super(params, scraper);
        this.manager = manager;
    }

    @Override
    public final void run() {
        super.run();
        try {
            ScrapeRequest request = ((Scraper) scraper).createCategoryUrl();
            String page = "";
            // When the scraper has no category rule the request is null, the page stays empty, and
            // getCategory is still run on that empty string.
            if (request != null) {
                page = downloader.loadPage(request.getUrl(), request.getCharset());
            }
            ScraperCategory result = null;
            // If the thread was interrupted, parsing is skipped and null is reported as the
            // completed result.
            if (!Thread.currentThread()
                    .isInterrupted()) {
                result = ((Scraper) scraper).getCategory(page);
            }

            notifyComplete("DOWNLOAD_CATEGORY", result);
        } catch (DownloadException ex) {
            notifyFailed("DOWNLOAD_CATEGORY", ex.getErrorCode());
        } catch (ScraperException ex) {
            notifyFailed("DOWNLOAD_CATEGORY", ex.getErrorCode());
        } catch (Exception e) {
            // Unexpected exceptions are logged and mapped to the general code 105.
            Log.e("DownloadCategory.run", e.getMessage(), e);
            notifyFailed("DOWNLOAD_CATEGORY", 105);
        }
    }
}
