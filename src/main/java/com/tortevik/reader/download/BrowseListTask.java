/*
 * Pages through one category listing with a sort type, building each browse request and parsing
 * each downloaded page through the scraper's browse rules.
 */
package com.tortevik.reader.download;

import com.tortevik.download.DownloadException;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.download.ScraperException;

/**
 * 浏览结果解析。
 *
 */
public final class BrowseListTask extends BookListTask {
    private String category;

    public BrowseListTask(String category, String sortType) {
        super(sortType);
        this.category = category;
    }

    @Override
    public synchronized ScrapeRequest createRequest(Scraper scraper) throws DownloadException, ScraperException {
        return scraper.createBrowseUrl(category, getCurrentPage(), getSortType(),
                getPageMetadata());
    }

    @Override
    public synchronized void parse(Scraper scraper, String content) throws DownloadException, ScraperException {
        this.results = scraper.browseBooks(content);
        setPageCount(scraper.getBrowsePageCount(content));
        // The metadata saved here is sent as pageParam by the next createRequest, so parse must
        // run before the next page is requested.
        setPageMetadata(scraper.getBrowsePageMetaData(content));
    }

    @Override
    public boolean isValid() {
        // A null or empty category makes the task invalid.
        return category != null && !"".equals(category);
    }

    @Override
    public synchronized String getCacheKey() {
        // Example: category fantasy, sort hot, page 2 gives BROWSE_LIST-fantasy-hot-2; a null sort
        // type appears as the text null.
        return "BROWSE_LIST" + "-" + category + "-" + getSortType() + "-"
                + getCurrentPage();
    }
}
