/*
 * Holds the paging state for one paged book list: subclasses build the request for the current
 * page, then parse the downloaded page into results, a page count and metadata for the next
 * request. Callers check isPastLastPage, hasNextPage and hasNoResults, then move on with nextPage.
 */
package com.tortevik.reader.download;

import com.tortevik.download.DownloadException;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.download.ScraperException;

import java.util.List;

public abstract class BookListTask {
    /**
     * -1 means no count is known yet, so before the first parse isPastLastPage is true and
     * hasNextPage is false.
     */
    private int pageCount = -1;
    private int currentPage = 1;
    protected List results;
    private String pageMetadata = "";
    private String sortType;

    public BookListTask() {
    }

    public BookListTask(String sortType) {
        this.sortType = sortType;
    }

    public abstract ScrapeRequest createRequest(Scraper scraper) throws DownloadException, ScraperException;

    /**
     * The first call is always accepted because pageCount is still -1; after that, with
     * currentPage 6, a new count of 3 is dropped while 6 or more is kept.
     */
    protected final void setPageCount(int pageCount) {
        // 已设置过总页数时，不接受小于当前页码的新值
        if (currentPage > pageCount && this.pageCount != -1) {
            return;
        }
        this.pageCount = pageCount;
    }

    public final void setPageMetadata(String pageMetadata) {
        this.pageMetadata = pageMetadata;
    }

    public abstract void parse(Scraper scraper, String content) throws DownloadException, ScraperException;

    public abstract boolean isValid();

    public abstract String getCacheKey();

    public final boolean hasNoResults() {
        return results == null;
    }

    public final boolean isPastLastPage() {
        return pageCount < currentPage;
    }

    public final boolean hasNextPage() {
        return pageCount > currentPage;
    }

    public final void nextPage() {
        currentPage++;
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    public final List getResults() {
        return results;
    }

    public final String getPageMetadata() {
        return pageMetadata;
    }

    public final String getSortType() {
        return sortType;
    }
}
