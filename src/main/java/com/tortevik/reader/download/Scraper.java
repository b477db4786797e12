/*
 * Runs named scraping rules against downloaded pages: each method fills numbered input slots with
 * setResult, calls scrape with a rule name, and turns the rule's result into a request, book list,
 * page count, metadata string, category tree, chapter index, chapter text or a map. The list tasks
 * and download threads use them in pairs: a create method builds the request for a page, then the
 * matching parse methods read the loaded page. Download exceptions pass through unchanged, while
 * other exceptions raised while running or parsing a rule are wrapped in a ScraperException tagged
 * with the rule name.
 */
package com.tortevik.reader.download;

import android.content.Context;

import com.tortevik.download.DownloadParams;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.download.ScrapeRule;
import com.tortevik.download.ScraperException;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.data.NetChapter;
import com.tortevik.reader.data.ScraperCategory;

import java.util.List;
import java.util.Map;

/**
 * 网页解析对象。
 *
 */
public final class Scraper extends com.tortevik.download.Scraper {
    /**
     * Rule names handed to scrape; each one also tags the ScraperException its method throws, so
     * the name in an error shows which rule failed.
     */
    private static final String GET_BROWSE_SORT_PARAM_METHOD = "GetBrowseSortParam";
    private static final String CATEGORY_URL_METHOD = "CategoryUrl";
    private static final String GET_CATEGORY_METHOD = "GetCategory";
    private static final String BROWSE_BOOK_METHOD = "BrowseBook";
    private static final String CREATE_BROWSE_URL_METHOD = "CreateBrowseUrl";
    private static final String GET_BROWSE_PAGE_COUNT_METHOD = "GetBrowsePageCount";
    private static final String GET_BROWSE_PAGE_METADATA_METHOD = "GetBrowsePageMetaData";
    private static final String CREATE_SEARCH_URL_METHOD = "CreateSearchUrl";
    private static final String GET_SEARCH_SORT_PARAM_METHOD = "GetSearchSortParam";
    private static final String GET_SEARCH_TYPE_PARAM_METHOD = "GetSearchTypeParam";
    private static final String GET_SEARCH_RESULT_METHOD = "GetSearchResults";
    private static final String GET_SEARCH_RESULT_PAGE_COUNT_METHOD = "GetSearchResultsPageCount";
    private static final String GET_SEARCH_PAGE_METADATA_METHOD = "GetSearchPageMetaData";
    private static final String GET_BOOK_INDEX_METHOD = "GetBookIndex";
    private static final String GET_BOOK_TEXT_METHOD = "GetBookText";

    /**
     * Attribute names passed to parseAttributes when a rule result is turned into a map.
     */
    private static final String SORT_KEY = "sort";
    private static final String NAME_KEY = "name";
    private static final String TYPE_KEY = "type";
    private static final String NAME_VALUE_KEY = "name";

    /**
     * Context, resource id, requestor map and params go straight to the base scraper; xmlResId is
     * later handed to the category and book parsers.
     */
    public Scraper(Context context, int xmlResId, Map requestorMaps, DownloadParams params) {
        super(context, xmlResId, requestorMaps, params);
    }

    /**
     * 创建浏览用的URL
     *
     * @param category  目录名
     * @param page      正在浏览的页码
     * @param sortType  排序方式
     * @param pageParam 页面参数
     * @return 生成的请求
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final ScrapeRequest createBrowseUrl(String category, int page, String sortType, String pageParam)
            throws com.tortevik.download.DownloadException, ScraperException {

        // Slots 1 to 4 are filled before scrape runs, in the order category, page number as text,
        // sort type and page metadata; page 3 is passed as the string 3.
        setResult(1, category);
        setResult(2, String.valueOf(page));
        setResult(3, sortType);
        setResult(4, pageParam);

        // Only the scrape and parsing steps are guarded; the setResult calls above run outside the
        // try and are not wrapped.
        try {
            ScrapeRule scrapeRule = scrape(CREATE_BROWSE_URL_METHOD);
            // The rule result is parsed into requests with the rule's search string encoding and
            // only the first is returned; an empty list makes get(0) throw, which surfaces as a
            // ScraperException.
            List requests = ScrapeRequest.parseRequests(scrapeRule.getResult(), scrapeRule
                    .getSearchStringEncoding());
            return (ScrapeRequest) requests.get(0);
        } catch (com.tortevik.download.DownloadException ex) {
            // Rethrown unchanged so callers read the download's own error code rather than a
            // wrapped one.
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(CREATE_BROWSE_URL_METHOD, e);
        }
    }

    /**
     * 生成取得搜索结果的URL
     *
     * @param keyword            关键字
     * @param type               搜索类型
     * @param currentSearchPage  搜索页码
     * @param sortKey            排序方式
     * @param searchResultParams 页面参数
     * @return 生成的请求
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final ScrapeRequest createSearchUrl(String keyword, String type, int currentSearchPage, String sortKey, String searchResultParams)
            throws com.tortevik.download.DownloadException, ScraperException {
        // Search uses five slots: keyword, search type, page number as text, sort key and result
        // page metadata; SearchListTask passes the keyword already URL-encoded.
        setResult(1, keyword);
        setResult(2, type);
        setResult(3, String.valueOf(currentSearchPage));
        setResult(4, sortKey);
        setResult(5, searchResultParams);

        try {
            ScrapeRule scrapeRule = scrape(CREATE_SEARCH_URL_METHOD);
            List requests = ScrapeRequest.parseRequests(scrapeRule.getResult(), scrapeRule
                    .getSearchStringEncoding());
            // As in createBrowseUrl, only the first parsed request is returned.
            return (ScrapeRequest) requests.get(0);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(CREATE_SEARCH_URL_METHOD, e);
        }
    }

    /**
     * 取得目录对象
     *
     * @param page 网页内容
     * @return 目录对象
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final ScraperCategory getCategory(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        // The whole page goes into slot 1, and the rule result is parsed into categories together
        // with xmlResId.
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_CATEGORY_METHOD);
            // A null rule is not checked here, so the resulting exception is wrapped as a
            // ScraperException like any other parse error.
            return ScraperCategory.parseCategories(scrapeRule.getResult(), xmlResId);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_CATEGORY_METHOD, e);
        }
    }

    /**
     * 取得浏览页面的小说列表
     *
     * @param page 网页内容
     * @return 小说列表
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final List browseBooks(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        // Each parse method sets slot 1 again, because BrowseListTask calls browseBooks,
        // getBrowsePageCount and getBrowsePageMetaData one after another on the same page.
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(BROWSE_BOOK_METHOD);
            // Book entries are built from the rule result using its search string encoding and
            // xmlResId, and BrowseListTask stores this list as its results.
            return NetBook.netBookFactory(scrapeRule.getResult(), scrapeRule
                    .getSearchStringEncoding(), xmlResId);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(BROWSE_BOOK_METHOD, e);
        }
    }

    /**
     * 获得浏览页面的总页数。
     *
     * @param page 网页内容
     * @return 总页数
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final int getBrowsePageCount(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_BROWSE_PAGE_COUNT_METHOD);
            String result = scrapeRule.getResult();
            // A null or empty result means 0 pages; 12 parses to 12, while text such as 12 pages
            // makes parseInt throw and surfaces as a ScraperException.
            return (result == null || "".equals(result)) ? 0 : Integer.parseInt(result);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_BROWSE_PAGE_COUNT_METHOD, e);
        }
    }


    /**
     * 取得分类目录的请求
     *
     * @return 目录请求，没有相应规则时为null
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final ScrapeRequest createCategoryUrl() throws com.tortevik.download.DownloadException, ScraperException {
        try {
            ScrapeRule scrapeRule = scrape(CATEGORY_URL_METHOD);
            // A null rule gives a null request; CategoryDownloadTask then skips the download and
            // parses an empty page.
            if (scrapeRule == null)
                return null;
            List requests = ScrapeRequest.parseRequests(scrapeRule.getResult(), scrapeRule
                    .getSearchStringEncoding());
            return (ScrapeRequest) requests.get(0);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(CATEGORY_URL_METHOD, e);
        }
    }

    /**
     * 取得浏览页面的元数据
     *
     * @param page 网页内容
     * @return 页面元数据
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final String getBrowsePageMetaData(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_BROWSE_PAGE_METADATA_METHOD);
            // A null rule gives an empty string, so the list task stores empty metadata rather
            // than failing.
            return scrapeRule == null ? "" : scrapeRule.getResult();
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_BROWSE_PAGE_METADATA_METHOD, e);
        }
    }

    /**
     * 从搜索结果页面中获得小说列表
     *
     * @param page 网页内容
     * @return 小说列表。
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final List searchBooks(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        // Parsed the same way as browseBooks, but driven by the search results rule;
        // SearchListTask stores the list as its results.
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_SEARCH_RESULT_METHOD);
            return NetBook.netBookFactory(scrapeRule.getResult(), scrapeRule
                    .getSearchStringEncoding(), xmlResId);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_SEARCH_RESULT_METHOD, e);
        }
    }

    /**
     * 取得文本格式的浏览排序字典。
     *
     * @return 字典
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final Map getBrowseSortParam() throws com.tortevik.download.DownloadException, ScraperException {
        try {
            ScrapeRule scrapeRule = scrape(GET_BROWSE_SORT_PARAM_METHOD);
            // Builds the browse sort map from the rule result using the sort and name attributes.
            return parseAttributes(scrapeRule.getResult(), SORT_KEY, NAME_VALUE_KEY);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_BROWSE_SORT_PARAM_METHOD, e);
        }
    }

    /**
     * 获得搜索结果的总页数。
     *
     * @param page 网页内容
     * @return 总页数
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final int getSearchPageCount(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_SEARCH_RESULT_PAGE_COUNT_METHOD);
            String result = scrapeRule.getResult();
            // Same handling as the browse page count: blank means 0 and non-numeric text raises a
            // ScraperException.
            return (result == null || "".equals(result)) ? 0 : Integer.parseInt(result);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_SEARCH_RESULT_PAGE_COUNT_METHOD, e);
        }
    }

    /**
     * 取得文本格式的搜索排序字典。
     *
     * @return 字典
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final Map getSearchSortParam() throws com.tortevik.download.DownloadException, ScraperException {
        try {
            ScrapeRule scrapeRule = scrape(GET_SEARCH_SORT_PARAM_METHOD);
            // Uses the same sort and name attributes as the browse sort map.
            return parseAttributes(scrapeRule.getResult(), SORT_KEY, NAME_VALUE_KEY);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_SEARCH_SORT_PARAM_METHOD, e);
        }
    }

    /**
     * 取得搜索页面的元数据
     *
     * @param page 网页内容
     * @return 返回的元数据
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final String getSearchPageMetaData(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_SEARCH_PAGE_METADATA_METHOD);
            // A null rule yields empty metadata, matching getBrowsePageMetaData.
            return scrapeRule == null ? "" : scrapeRule.getResult();
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_SEARCH_PAGE_METADATA_METHOD, e);
        }
    }

    /**
     * 取得文本格式的搜索类型字典。
     *
     * @return 字典
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final Map getSearchTypeParam() throws com.tortevik.download.DownloadException, ScraperException {
        try {
            ScrapeRule scrapeRule = scrape(GET_SEARCH_TYPE_PARAM_METHOD);
            // Uses the type and name attributes instead of sort and name.
            return parseAttributes(scrapeRule.getResult(), TYPE_KEY, NAME_VALUE_KEY);
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_SEARCH_TYPE_PARAM_METHOD, e);
        }
    }

    /**
     * 获得章节列表
     *
     * @param page 网页内容
     * @return 章节
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final NetChapter getBookIndex(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_BOOK_INDEX_METHOD);
            // Chapters are parsed from the rule result with the rule's search string encoding;
            // ChapterDownloadTask reports the parsed index under its URL.
            return NetChapter.parseChapters(scrapeRule.getResult(),
                    scrapeRule.getSearchStringEncoding());
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_BOOK_INDEX_METHOD, e);
        }
    }

    /**
     * 取得章节内容
     *
     * @param page 网页内容
     * @return 内容
     * @throws com.tortevik.download.DownloadException 下载异常
     * @throws ScraperException 解析异常
     */
    public final String getBookText(String page)
            throws com.tortevik.download.DownloadException, ScraperException {
        setResult(1, page);
        try {
            ScrapeRule scrapeRule = scrape(GET_BOOK_TEXT_METHOD);
            // The rule result is returned unparsed; it may be null or empty, which
            // BookTextDownloadTask only logs before reporting it.
            return scrapeRule.getResult();
        } catch (com.tortevik.download.DownloadException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScraperException(GET_BOOK_TEXT_METHOD, e);
        }
    }
}
