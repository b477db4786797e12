package com.tortevik.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import booksite.BookSite;

import com.tortevik.download.HttpDownloader;
import com.tortevik.download.ScrapeRequest;
import com.tortevik.reader.booklib.BookLibDatabase;
import com.tortevik.reader.booklib.R;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.data.NetChapter;
import com.tortevik.reader.data.ScraperCategory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The three rule files against the stand-in book site, through the app's own classes: the scraper
 * the database gives for each source, and pages fetched with HttpDownloader as the download tasks do.
 */
@RunWith(RobolectricTestRunner.class)
public class ScraperSiteTest {
	private static final int[] SOURCES = { R.xml.sina, R.xml.book163, R.xml.abada };
	private static BookSite site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = BookSite.start(BookSite.PORT);
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	@Before
	public void openDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		BookLibDatabase.init(context);
		com.tortevik.reader.data.Scraper.loadScrapers(context);
	}

	private static Scraper scraper(int source) {
		return com.tortevik.reader.data.Scraper.getScraper(source).buildTask();
	}

	private static String load(String url, String charset) {
		return new HttpDownloader(DownloadManager.getInstance().getParams()).loadPage(url, charset);
	}

	private static ScraperCategory categories(int source) throws Exception {
		Scraper scraper = scraper(source);
		ScrapeRequest request = scraper.createCategoryUrl();
		return scraper.getCategory(request == null ? "" : load(request.getUrl(), request.getCharset()));
	}

	/** Every page of the list, as the book list screen pages through it. */
	private static List<NetBook> allPages(int source, BookListTask task, List<Integer> sizes) throws Exception {
		List<NetBook> books = new ArrayList<NetBook>();
		while (true) {
			Scraper scraper = scraper(source);
			ScrapeRequest request = task.createRequest(scraper);
			task.parse(scraper, load(request.getUrl(), request.getCharset()));
			books.addAll(task.getResults());
			sizes.add(task.getResults().size());
			if (!task.hasNextPage())
				return books;
			task.nextPage();
		}
	}

	private static List<String> titles(List<NetBook> books) {
		List<String> titles = new ArrayList<String>();
		for (NetBook book : books)
			titles.add(book.getTitle());
		return titles;
	}

	@Test
	public void categoryPickerListsGroupsAndCategories() throws Exception {
		for (int source : SOURCES) {
			ScraperCategory root = categories(source);
			assertEquals("[小说, 历史]", root.getChildren().toString());
			ScraperCategory novels = (ScraperCategory) root.getChildren().get(0);
			assertEquals("[武侠, 科幻]", novels.getChildren().toString());
			// a '$' in a fetched group page is kept (abada's rules name its categories themselves)
			assertEquals(source == R.xml.abada ? "[古史, 传记]" : "[古史, 传记 US$]", ((ScraperCategory) root.getChildren().get(1)).getChildren().toString());
			assertTrue(((ScraperCategory) novels.getChildren().get(0)).getParam().endsWith("/list/wuxia"));
			assertEquals("new", scraper(source).getBrowseSortParam().get("Newest"));
			assertEquals("author", scraper(source).getSearchTypeParam().get("Author"));
		}
	}

	@Test
	public void browsingListsACategoryPageByPage() throws Exception {
		for (int source : SOURCES) {
			String wuxia = ((ScraperCategory) ((ScraperCategory) categories(source).getChildren().get(0)).getChildren().get(0)).getParam();
			List<Integer> sizes = new ArrayList<Integer>();
			List<NetBook> books = allPages(source, new BrowseListTask(wuxia, "title"), sizes);
			assertEquals(Arrays.asList(3, 3, 1), sizes);
			List<String> sorted = new ArrayList<String>(new TreeSet<String>(titles(books)));
			assertEquals(Arrays.asList("孤城月", "江湖小酒馆", "白马过山河", "竹林听风", "铁扇书生", "雪夜刀声", "青山剑客"), sorted);
			assertEquals(sorted, titles(books));
			NetBook book = books.get(0);
			assertEquals("陈墨", book.getAuthor());
			assertEquals("东篱出版社", book.getPress());
			assertTrue(book.getThumbUrl().endsWith("/cover/5.png"));
			assertEquals(0x89, new URL(book.getThumbUrl()).openStream().read());
		}
	}

	@Test
	public void searchFindsTheBooksWhoseTitleOrAuthorHoldsTheKeyword() throws Exception {
		for (int source : SOURCES) {
			List<Integer> sizes = new ArrayList<Integer>();
			assertEquals("[关山旧事, 山中机器人, 白马过山河, 青山剑客]",
					titles(allPages(source, new SearchListTask("山", "title", "new"), sizes)).toString());
			assertEquals(Arrays.asList(3, 1), sizes);
			assertEquals("[白马过山河, 青山剑客]",
					titles(allPages(source, new SearchListTask("林", "author", ""), sizes)).toString());
			assertEquals("[]", titles(allPages(source, new SearchListTask("海", "title", ""), sizes)).toString());
		}
	}

	@Test
	public void aBooksChaptersAndTheirTextComeBack() throws Exception {
		for (int source : SOURCES) {
			NetBook book = (NetBook) allPages(source, new SearchListTask("青山", "title", ""), new ArrayList<Integer>()).get(0);
			NetChapter first = scraper(source).getBookIndex(load(book.getUrl(), book.getEncodeType()));
			NetChapter second = first.getNext();
			assertEquals("第一章 下山", first.getLabel());
			assertEquals("第三章 重逢", second.getNext().getLabel());
			assertTrue(second.getNext().isLast());
			String text = scraper(source).getBookText(load(second.getUrl(), book.getEncodeType()));
			assertEquals("<p>走了三天，他在一座破旧的古庙里避雨。</p><p>庙里的老僧说，十年前也有一个背剑的人在这里住过一夜。</p>", text);
		}
	}
}
