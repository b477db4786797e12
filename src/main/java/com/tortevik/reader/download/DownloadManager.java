package com.tortevik.reader.download;

import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.download.Downloader;
import com.tortevik.download.ScraperException;
import com.tortevik.reader.data.ThumbSpec;

/**下载线程管理对象，负责管理后台下载线程。
* 
*/
public final class DownloadManager extends Downloader {
	/**
	 * One shared instance. init replaces it, and getInstance creates a default one without params
	 * only when none exists.
	 */
	private static DownloadManager instance;

	/**
	 * 默认构造函数。
	 */
	protected DownloadManager() {
	}

	private DownloadManager(DownloadParams params) {
		super(params);
	}

	/**
	 * 初始化API获取对象。
	 * @param params 参数
	 */
	public static void init(DownloadParams params) {
		// Calling init again discards the previous instance. Holders of the old reference keep
		// using it.
		instance = new DownloadManager(params);
	}

	/**
	 * 取得实例，尚未初始化时创建默认实例。
	 * @return API获取对象
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * 下载分类。
	 * @param scraperParam API对象
	 */
	public void downloadCategory(Scraper scraperParam) {
		DownloadThread downloadThread = new CategoryDownloadTask(this, params, scraperParam);
		// This key must match the one CategoryDownloadTask reports with.
		submit("DOWNLOAD_CATEGORY", downloadThread);
	}

	/**
	 * 下载搜索结果。
	 * @param scraperParam API对象
	 * @param listTask 下载参数
	 */
	public void downloadResultBooks(Scraper scraperParam, BookListTask listTask) throws ScraperException {
		DownloadThread downloadThread = new ResultBooksDownloadTask(params, scraperParam, listTask);
		// The key includes the page number, so each page is submitted under its own key.
		submit(listTask.getCacheKey(), downloadThread);
	}

	/**
	 * 下载章节目录。
	 * @param scraperParam API对象
	 * @param url 下载地址
	 * @param charset 字符集
	 */
	public void downloadChapters(Scraper scraperParam, String url, String charset) {
		DownloadThread downloadThread = new ChapterDownloadTask(this, params, scraperParam, url, charset);
		// Chapter lists and book text are both keyed by url, so equal urls share a key.
		submit(url, downloadThread);
	}

	/**
	 * 下载缩略图。
	 * @param thumbKey 缩略图地址key
	 * @param thumbStyle 缩略参数
	 */
	public void downloadThumb(String thumbKey, ThumbSpec thumbStyle) {
		DownloadThread downloadThread = new ThumbDownloadTask(params, thumbKey, thumbStyle);
		submit(thumbKey, downloadThread);
	}

	/**
	 * 下载章节内容。
	 * @param scraperParam API对象
	 * @param url 下载地址
	 * @param charset 字符集
	 */
	public void downloadBookText(Scraper scraperParam, String url, String charset) {
		DownloadThread downloadThread = new BookTextDownloadTask(this, params, scraperParam, url, charset);
		submit(url, downloadThread);
	}

}
