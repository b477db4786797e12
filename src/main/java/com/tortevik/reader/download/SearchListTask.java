/*
 * Pages through search results for a keyword and search type, sending the UTF-8 URL-encoded
 * keyword in each request and parsing each page through the scraper's search rules.
 */
package com.tortevik.reader.download;

import android.util.Log;

import com.tortevik.download.DownloadException;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.download.ScraperException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网上搜索结果页解析
 *
 */
public final class SearchListTask extends BookListTask {
    private String keyword;
    private String searchType;

    /**
     * Leaves keyword and search type null, so isValid returns false for a task built this way.
     */
    public SearchListTask() {
    }

    public SearchListTask(String keyword, String searchType, String sortType) {
        super(sortType);
        this.keyword = keyword;
        this.searchType = searchType;
    }

    /**
     * Encodes the keyword as UTF-8 form data, so red moon becomes red+moon; null comes back only
     * when the encoder rejects the charset, a case the catch logs.
     */
    private String encodeKeyword() {
        String encodeKeyword = null;
        try {
            encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("SearchResultBooks.getEncodeKeyword", e.getMessage(), e);
        }
        return encodeKeyword;
    }

    @Override
    public synchronized ScrapeRequest createRequest(Scraper scraper) throws DownloadException, ScraperException {
        return scraper.createSearchUrl(encodeKeyword(), searchType, getCurrentPage(), getSortType(),
                getPageMetadata());
    }

    @Override
    public synchronized void parse(Scraper scraper, String content) throws DownloadException, ScraperException {
        // Results, page count and metadata are read from the same page, and the metadata feeds the
        // next createRequest.
        this.results = scraper.searchBooks(content);
        setPageCount(scraper.getSearchPageCount(content));
        setPageMetadata(scraper.getSearchPageMetaData(content));
    }

    @Override
    public boolean isValid() {
        return searchType != null && !"".equals(searchType) && keyword != null
                && !"".equals(keyword);
    }

    @Override
    public String getCacheKey() {
        // The key holds the encoded keyword, so red moon with type all, sort hot and page 1 gives
        // SEARCH_LIST-red+moon-all-hot-1.
        return "SEARCH_LIST" + "-" + encodeKeyword() + "-" + searchType + "-"
                + getSortType() + "-" + getCurrentPage();
    }
}
