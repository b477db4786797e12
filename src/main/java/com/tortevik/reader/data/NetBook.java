/*
 * Represents a book found through an online scraper: netBookFactory builds instances from an XML
 * result list, and each instance fetches its thumbnail and chapter list through the shared
 * DownloadManager, whose callbacks it receives as a DownloadListener. A full download runs
 * downloadBook, then beginDownloadBook once the chapter list is known, which starts every chapter.
 * onNotifyDataChanged, registered as the chapter data listener, gathers the chapter texts in
 * downloadPool by chapter index. When the count of finished chapters reaches the pool size,
 * saveDownloadBook writes one text file and a JPEG thumbnail and records the book with its chapter
 * offsets as a TYPE 3 row in the library database. Favorites are kept as TYPE 2 rows in the same
 * BOOK table, and progress reaches the data change listener as integer codes.
 */
package com.tortevik.reader.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.android.comm.TextUtil;
import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadListener;
import com.tortevik.reader.ContinuousReaderController;
import com.tortevik.reader.ReaderMovementMethod;
import com.tortevik.reader.booklib.BookLibDatabase;
import com.tortevik.reader.download.DownloadManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("rawtypes")
public class NetBook extends Book implements DownloadListener, ChangeListener, Cloneable {

	private static final String RESULT_BOOK_TAG = "book";
	private static final String BOOK_THUMB_TAG = "thumb";
	private static final String BOOK_THUMB_ROOT_URL_ATTRIBUTE = "rooturl";

	/**
	 * Codes passed as the param of onNotifyDataChanged to the data change listener while a whole
	 * book downloads; the value argument carries the save path, the finished count or the chapter
	 * count, depending on the code.
	 */
	public static final int BOOK_DOWNLOAD_COMPLETE = 15;
	public static final int BOOK_DOWNLOAD_FAIL = 16;
	public static final int BOOK_DOWNLOAD_TEXT_COMPLETE = 17;
	public static final int BOOK_DOWNLOAD_CHAPTER_COMPLETE = 18;
	public static final int BOOK_DOWNLOAD_CHAPTER_FAIL = 19;
	public static final int BOOK_DOWNLOAD_CHAPTER_NULL = 20;

	/**
	 * Field separator used by getRevertStr.
	 */
	public static final String REVERT_STR_SPLIT = "&BDS;";

	private final String BOOK_FILE_EXT = ".txt";
	private final String BOOK_THUMB_EXT = ".jpg";

	/**
	 * URL of the thumbnail image; it is also the download key that subscribed and the callbacks
	 * compare against.
	 */
	private String thumb;
	private String url;
	/**
	 * Holds the decoded thumbnail until getThumb hands it over.
	 */
	private Bitmap thumbBitmap;
	private int scraperId;
	private String encodeType;
	private boolean thumbReday = false;

	/**
	 * Package-private, unlike the other state flags.
	 */
	boolean chapterReday = false;
	private List chapters = new ArrayList();

	/**
	 * These three flags keep repeated prepare calls from starting a second request for the same
	 * key.
	 */
	private boolean thumbDownloading = false;
	private boolean chapterDownloading = false;
	private boolean bookDownloading = false;

	protected ChangeListener chapterDataChangedListener;

	/**
	 * One text slot per chapter, addressed by chapter index; it exists only while a book download
	 * runs and is set to null after saving or cancelling.
	 */
	private String[] downloadPool;
	/**
	 * Number of chapter results received so far, empty ones included.
	 */
	private int downloadCount = 0;
	/**
	 * Directory given to downloadBook; saveDownloadBook writes the text and thumbnail files there.
	 */
	private String downloadPath;

	/**
	 * Used by netBookFactory, which fills the remaining fields through setters found by
	 * reflection.
	 */
	public NetBook(int scraperId, String encodeType) {
		this.encodeType = encodeType;
		this.scraperId = scraperId;
	}

	/**
	 * The book id is taken to be the same as the id.
	 */
	public NetBook(int scraperId, String id, String title, String author, String press, String plot, String thumb, String url, String encodeType) {
		super(id, title, author, press, plot);
		this.setBookId(id);
		this.thumb = thumb;
		this.url = url;
		this.encodeType = encodeType;
		this.scraperId = scraperId;
	}

	/**
	 * Same as the constructor above, but with a book id that may differ from the id.
	 */
	public NetBook(int scraperId, String id, String title, String author, String press, String plot, String thumb, String url, String encodeType, String bookId) {
		super(id, title, author, press, plot);
		this.setBookId(bookId);
		this.thumb = thumb;
		this.url = url;
		this.encodeType = encodeType;
		this.scraperId = scraperId;
	}

	/**
	 * Each book element becomes one NetBook, and the text of each child element is passed to the
	 * String setter named after that element. With rooturl "/img/" on a thumb element whose text
	 * is "a.jpg", setThumb receives "/img/a.jpg"; text that already starts with the root is kept
	 * as it is.
	 */
	public static List netBookFactory(String xml, String encodeType, int scraperId) throws IOException, XmlPullParserException {
		List books = new ArrayList();
		String curTag = null;
		NetBook book = null;
		// Set again at every thumb start tag, to null when the attribute is absent, so a root URL
		// never carries over to a thumb element that lacks the attribute.
		String thumbRootUrl = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xmlParser = factory.newPullParser();
		xmlParser.setInput(new StringReader(xml));
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				curTag = xmlParser.getName();
				if (BOOK_THUMB_TAG.equals(curTag)) {
					thumbRootUrl = xmlParser.getAttributeValue(null, BOOK_THUMB_ROOT_URL_ATTRIBUTE);
				}
				if (RESULT_BOOK_TAG.equals(curTag)) {
					book = new NetBook(scraperId, encodeType);
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// Text outside a book element, or directly inside the book element itself, is
				// ignored.
				if (book != null && curTag != null && !RESULT_BOOK_TAG.equals(curTag)) {
					String value = xmlParser.getText();
					if (BOOK_THUMB_TAG.equals(curTag)) {
						if (thumbRootUrl != null && !"".equals(thumbRootUrl) && value != null && !"".equals(value) && !value.startsWith(thumbRootUrl)) {
							value = thumbRootUrl + value;
						}
					}
					// A tag with no matching String setter, or a setter that throws, is only
					// logged; parsing goes on with the next event.
					try {
						// each child tag is mapped onto the matching setter of the book
						Method method = book.getClass().getMethod(TextUtil.toSetterName(curTag), value.getClass());
						method.invoke(book, value);
					} catch (IllegalArgumentException e) {
						Log.e(NetBook.class.getName(), e.getMessage(), e);
					} catch (SecurityException e) {
						Log.e(NetBook.class.getName(), e.getMessage(), e);
					} catch (IllegalAccessException e) {
						Log.e(NetBook.class.getName(), e.getMessage(), e);
					} catch (InvocationTargetException e) {
						Log.e(NetBook.class.getName(), e.getMessage(), e);
					} catch (NoSuchMethodException e) {
						Log.e(NetBook.class.getName(), e.getMessage(), e);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// A finished book is added to the result only at its closing tag.
				if (RESULT_BOOK_TAG.equals(xmlParser.getName())) {
					books.add(book);
					book = null;
				}
				// White space between child tags belongs to no field.
				curTag = null;
			}
			eventType = xmlParser.next();
		}
		return books;
	}

	/**
	 * Registers with the download manager before a request is queued, so the result can reach this
	 * object; onFinish undoes this.
	 */
	protected void onAddDownload() {
		DownloadManager.getInstance().addListener(this);
	}

	/**
	 * Lets the download manager route only this book's thumbnail and chapter-list results to it.
	 */
	@Override
	public boolean subscribed(String key) {
		return key.equals(thumb) || key.equals(url);
	}

	/**
	 * The key decides the outcome. A thumb result notifies code 11. A chapter list either starts
	 * the book download or notifies code 13. A null chapter result counts as failure. onFinish
	 * runs first, before this result starts any download, so the book can be unregistered.
	 */
	@Override
	public void onDownloadComplete(String key, Object result) {
		this.onFinish();
		if (key.equals(thumb)) {
			if (result != null) {
				thumbBitmap = (Bitmap) result;
			} else {
				Log.d("NetBook.onDownloadComplete", "book thumb bitmap is null, is this never happen");
				thumbBitmap = null;
			}
			// The thumbnail counts as ready even with a null bitmap, so callers stop waiting for
			// it.
			thumbReday = true;
			thumbDownloading = false;
			if (getDataChangedListener() != null) {
				getDataChangedListener().onNotifyDataChanged(this, DATA_CHANGE_BY_THUMB_COMPLETE, result);
			}
		} else if (key.equals(url)) {
			if (result != null) {
				chapterReday = true;
				chapterDownloading = false;
				// setChapters requires the first chapter of the linked list, so the result must be
				// the head of the chain.
				this.setChapters((NetChapter) result);
				if (bookDownloading) {
					startTextDownload();
				} else {
					if (getDataChangedListener() != null) {
						getDataChangedListener().onNotifyDataChanged(this, DATA_CHANGE_BY_CHAPTER_COMPLETE, result);
					}
				}
			} else {
				onChapterDownloadFail();
			}
		}
	}

	/**
	 * Starts the chapter texts of a book download with the chapter list in place, or ends the
	 * download with BOOK_DOWNLOAD_CHAPTER_NULL when the list holds no chapter.
	 */
	private void startTextDownload() {
		if (this.chapters.isEmpty()) {
			bookDownloading = false;
			if (getDataChangedListener() != null) {
				getDataChangedListener().onNotifyDataChanged(this, BOOK_DOWNLOAD_CHAPTER_NULL, null);
			}
		} else {
			Integer chapterCount = beginDownloadBook();
			if (getDataChangedListener() != null && chapterCount != null) {
				getDataChangedListener().onNotifyDataChanged(this, BOOK_DOWNLOAD_CHAPTER_COMPLETE, chapterCount);
			}
		}
	}

	private Integer beginDownloadBook() {
		NetChapter chapter;
		// Starts the thumbnail fetch so that saveDownloadBook has an image to store; if it is not
		// back by then, no thumbnail file is written.
		if (!this.isThumbReday()) {
			this.prepareThumb(null);
		}
		this.downloadCount = 0;
		Integer result = null;
		if (chapters.size() != 0) {
			// Sized by the full chapter list, not the filtered getChapters list, so every chapter
			// index has a slot.
			downloadPool = new String[this.chapters.size()];
			// From here on, chapter results reach this book's onNotifyDataChanged.
			this.setChapterDataChangedListener(this);
			Iterator iterator = chapters.iterator();

			while (iterator.hasNext()) {
				chapter = (NetChapter) iterator.next();
				chapter.download();
				Log.d("BookTextDownload", "Chapter is prepare:" + chapter.getIndex() + "url:" + chapter.getUrl());
			}
			// The caller reports this count with BOOK_DOWNLOAD_CHAPTER_COMPLETE; it stays null
			// only when there are no chapters.
			result = downloadPool.length;
		}
		return result;
	}

	/**
	 * Reports a failed chapter list as a book download failure when a book download is running,
	 * otherwise as a plain chapter failure; bookDownloading is cleared only after that choice.
	 */
	private void onChapterDownloadFail() {
		this.chapterReday = false;
		this.chapterDownloading = false;
		if (getDataChangedListener() != null) {
			if (this.bookDownloading) {
				getDataChangedListener().onNotifyDataChanged(this, BOOK_DOWNLOAD_CHAPTER_FAIL, new Integer(105));
			} else {
				getDataChangedListener().onNotifyDataChanged(this, DATA_CHANGE_BY_CHAPTER_FAIL, new Integer(105));
			}
		}
		this.bookDownloading = false;
	}

	/**
	 * Returns the base path without extension. Chapter texts are written in index order, and each
	 * CHAPTER row stores the character offset where that chapter starts. Any failure, I/O or
	 * database, is wrapped in a DownloadException.
	 */
	private String saveDownloadBook() throws DownloadException {
		String fileName = toFileName(this.getTitle());
		String basePath = this.downloadPath + "/" + fileName;
		Log.d("NetBook.saveDownloadBook", "save Download Book:" + basePath);
		int fileCount = 0;
		File bookFile = new File(basePath + this.BOOK_FILE_EXT);
		// Picks a free name: if "Title.txt" exists it tries "Title-1.txt", then "Title-2.txt", and
		// so on.
		while (bookFile.exists()) {
			fileCount++;
			basePath = this.downloadPath + "/" + fileName + "-" + fileCount;
			bookFile = new File(basePath + this.BOOK_FILE_EXT);
		}
		BufferedWriter bf;
		Integer[] bookLengthPool;
		try {
			// bookLengthPool[i] holds the total length of chapters 0 through i; a missing chapter
			// repeats the previous total. Lengths 5, null, 7 give 5, 5, 12.
			bookLengthPool = new Integer[downloadPool.length];
			bf = new BufferedWriter(new FileWriter(bookFile));
			try {
				for (int i = 0; i < downloadPool.length; i++) {
					if (downloadPool[i] != null) {
						bf.write(downloadPool[i]);
						if (i > 0) {
							bookLengthPool[i] = bookLengthPool[i - 1] + downloadPool[i].length();
						} else {
							bookLengthPool[i] = downloadPool[i].length();
						}
					} else {
						bookLengthPool[i] = i > 0 ? bookLengthPool[i - 1] : 0;
					}
				}
				bf.flush();
				downloadPool = null;
			} finally {
				bf.close();
			}
			// The thumbnail shares the text file's base name, with a .jpg extension.
			this.saveDownloadBookThumb(basePath);
			SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
			try {
				db.beginTransaction();
				try {
					// The earlier local copy of this book is removed first, so downloading the
					// book again replaces its row and chapters.
					LocalBookStore.deleteBook(db, "LOCAL_" + this.getBookId());
					db.execSQL("INSERT INTO BOOK(ID,BOOK_ID,TITLE,AUTHOR,PRESS,PLOT,TYPE,LOCATE_PATCH,SCRAPER_ID,URL,ENCODE_TYPE,LAST_CHAPTER_INDEX) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", new String[] {
							"LOCAL_" + this.getBookId(), this.getBookId(), this.getTitle(), this.getAuthor(), this.getPress(), this.getPlot(), String.valueOf(3), basePath + this.BOOK_FILE_EXT,
							String.valueOf(this.getScraperId()), this.url, this.encodeType, String.valueOf(this.getLastChapter().getIndex()) });
					// Only the filtered chapter list gets rows, but offsets still come from each
					// chapter's own index: with the totals above, chapter 2 starts at
					// bookLengthPool[1], which is 5.
					List chapters = this.getChapters();
					for (Iterator i = chapters.iterator(); i.hasNext();) {
						Chapter chapter = (Chapter) i.next();
						db.execSQL("INSERT INTO CHAPTER(BOOK_ID,CHAPTER_INDEX,NAME,POSITION) VALUES(?,?,?,?)", new String[] {
								"LOCAL_" + this.getBookId(), String.valueOf(chapter.getIndex()), ((NetChapter) chapter).getTitle(),
								String.valueOf(chapter.getIndex() > 0 ? bookLengthPool[chapter.getIndex() - 1] : 0) });
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} finally {
				db.close();
			}

			return basePath;
		} catch (Exception e) {
			throw new DownloadException(e);
		}
	}

	/**
	 * Trims the title and turns both slash kinds and the platform separator into underscores, so "
	 * A/B " becomes "A_B".
	 */
	private static String toFileName(String title) {
		return title.trim().replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	/**
	 * getThumb takes the bitmap out of this book, and it is recycled after compressing at JPEG
	 * quality 85, so it cannot be drawn again; with no bitmap, no file is written.
	 */
	private void saveDownloadBookThumb(String basePath) throws IOException {
		Bitmap cache = this.getThumb();
		if (cache != null) {
			File bookThumb = new File(basePath + this.BOOK_THUMB_EXT);
			if (bookThumb.exists()) {
				bookThumb.delete();
			}
			OutputStream os = new FileOutputStream(bookThumb);
			try {
				cache.compress(Bitmap.CompressFormat.JPEG, 85, os);
				cache.recycle();
				os.flush();
			} finally {
				os.close();
			}
		}
	}

	/**
	 * Returns the live list, including chapters that getChapters filters out.
	 */
	public List getAllChapters() {
		return this.chapters;
	}

	/**
	 * A chapter is compared only with the last one kept. After "Volume One", the titles "Volume
	 * One" and "Volume One 2" are dropped, and so is a later "Volume One 3", because the kept
	 * title is still "Volume One".
	 */
	@Override
	public List getChapters() {
		List chapters = new ArrayList();
		Iterator iterator = this.chapters.iterator();
		NetChapter curChapter;
		String preChapterTitle = "";
		while (iterator.hasNext()) {
			curChapter = (NetChapter) iterator.next();
			String curTitle = curChapter.getTitle();
			// skip repeated titles and titles that only differ by a trailing number
			if (!preChapterTitle.equals(curTitle) && !preChapterTitle.matches("^" + TextUtil.escapeRegex(curTitle) + "\\s*\\d+\\s*$") && !curTitle.matches("^" + TextUtil.escapeRegex(preChapterTitle) + "\\s*\\d+\\s*$")) {
				chapters.add(curChapter);
				preChapterTitle = curTitle;
			}
		}
		return chapters;
	}

	/**
	 * Replaces the list with the chain from the given head through getNext, and points each
	 * chapter back to this book.
	 */
	final void setChapters(NetChapter chapter) {
		if (!chapter.isFirst()) {
			throw new IllegalArgumentException("setChapters must first chapter");
		}
		this.chapters.clear();
		while (chapter != null) {
			chapter.setBook(this);
			chapters.add(chapter);
			chapter = chapter.getNext();
		}
	}

	/**
	 * reset runs as the loop's update step, after each chapter is read, so every chapter is reset
	 * once.
	 */
	public void closeChapter() {
		NetChapter chapter;
		for (Iterator iterator = chapters.iterator(); iterator.hasNext(); chapter.reset()) {
			chapter = (NetChapter) iterator.next();
		}

	}

	public NetChapter getFirstChapter() {
		Iterator iterator = this.chapters.iterator();
		NetChapter chapter = null;
		while (iterator.hasNext()) {
			chapter = (NetChapter) iterator.next();
			if (chapter.isFirst()) {
				return chapter;
			}
		}
		return null;
	}

	/**
	 * Throws NullPointerException when no chapter is marked last; saveDownloadBook relies on this
	 * method and turns that into a DownloadException.
	 */
	public NetChapter getLastChapter() {
		for (int i = this.chapters.size() - 1; i >= 0; --i) {
			if (((NetChapter) this.chapters.get(i)).isLast()) {
				return (NetChapter) this.chapters.get(i);
			}
		}
		throw new NullPointerException();
	}

	public ChangeListener getChapterDataChangedListener() {
		return chapterDataChangedListener;
	}

	public void setChapterDataChangedListener(ChangeListener chapterDataChangedListener) {
		this.chapterDataChangedListener = chapterDataChangedListener;
	}

	/**
	 * Param 1 carries a finished chapter and param 2 a failed one; a failure cancels the whole
	 * book download.
	 */
	@Override
	public void onNotifyDataChanged(Object object, int param, Object value) {
		boolean err = false;
		if (param == 1) {
			NetChapter chapter = (NetChapter) object;
			// Stores the text before reset clears the chapter; an empty or null text is logged but
			// still counted as done.
			this.downloadPool[chapter.getIndex()] = chapter.getFullText();
			if (this.downloadPool[chapter.getIndex()] == null || "".equals(this.downloadPool[chapter.getIndex()].replace("\n", "").trim())) {
				Log.w("DownloadBookTextNotify", "return null or empty:" + chapter.getIndex() + "|name is:" + chapter.getLabel() + "|url is:" + chapter.getUrl());
			} else {
				Log.d("DownloadBookTextNotify", "complete:" + chapter.getIndex() + "|name is:" + chapter.getLabel() + "|url is:" + chapter.getUrl());
			}
			chapter.reset();
			this.downloadCount++;
			Log.d(NetBook.class.getSimpleName(), "Download ok:" + chapter.getIndex());
			// Diagnostic only: once all but one chapter have reported, logs which slots are still
			// null or empty.
			if (downloadCount + 1 == this.downloadPool.length) {
				for (int i = 0; i < downloadPool.length; i++) {
					if (downloadPool[i] == null) {
						Log.d("test", "null index:" + i);
					} else if ("".equals(downloadPool[i].replace("\n", "").trim())) {
						Log.d("test", "empty index:" + i);
					}
				}
				Log.d("test", "OK");
			}
			// With 3 chapters, the first two results send BOOK_DOWNLOAD_TEXT_COMPLETE with counts
			// 1 and 2, and the third saves the book.
			if (this.downloadCount == this.downloadPool.length) {
				bookDownloading = false;
				try {
					value = this.saveDownloadBook();
					if (getDataChangedListener() != null) {
						getDataChangedListener().onNotifyDataChanged(this, BOOK_DOWNLOAD_COMPLETE, value);
					}
				} catch (DownloadException e) {
					err = true;
					// A save failure falls through to the fail branch below, carrying the
					// DownloadException error code as its value.
					value = new Integer(e.getErrorCode());
				}
			} else {
				if (getDataChangedListener() != null) {
					getDataChangedListener().onNotifyDataChanged(this, BOOK_DOWNLOAD_TEXT_COMPLETE, new Integer(downloadCount));
				}
			}
		}
		if (err || param == 2) {
			Log.d(NetBook.class.getSimpleName(), "Download fail");
			this.cancelDownloadBook();
			if (getDataChangedListener() != null) {
				getDataChangedListener().onNotifyDataChanged(this, BOOK_DOWNLOAD_FAIL, value);
			}
		}
	}

	/**
	 * Any reader of this parcel has to take the values in this order. The chapter array follows
	 * only when the written flag is 1; the bitmap and download state are not written.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.scraperId);
		parcel.writeString(this.getId());
		parcel.writeString(this.getTitle());
		parcel.writeString(this.getAuthor());
		parcel.writeString(this.getPress());
		parcel.writeString(this.getPlot());
		parcel.writeString(this.thumb);
		parcel.writeString(this.url);
		parcel.writeString(this.encodeType);
		parcel.writeInt(this.isChapterReday() ? 1 : 0);
		if (this.isChapterReday()) {
			parcel.writeParcelableArray((NetChapter[]) this.chapters.toArray(new NetChapter[0]), flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new NetBookCreator();

	/**
	 * A downloaded copy is stored under "LOCAL_" plus the book id with TYPE 3 by saveDownloadBook.
	 */
	public boolean inLocal() {
		return inDBwithType("LOCAL_" + this.getBookId(), 3);
	}

	public boolean inFavorites() {
		return this.inDBwithType(this.getId(), 2);
	}

	/**
	 * TYPE 3 rows come from saveDownloadBook, under "LOCAL_" plus the book id, and TYPE 2 rows from
	 * favoriter, under the id.
	 */
	private boolean inDBwithType(String id, int type) {
		boolean inDB = false;
		SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
		try {
			// COUNT always returns one row, so the check comes down to whether that count is above
			// zero.
			Cursor cursor = db.rawQuery("SELECT COUNT(ID) FROM BOOK WHERE ID=? AND TYPE=?", new String[] { id, String.valueOf(type) });
			try {
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					inDB = true;
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return inDB;
	}

	/**
	 * Calls LocalBookStore.deleteBook on the id before inserting the TYPE 2 row, inside one
	 * transaction so both are kept or neither is; the thumbnail URL, not the image, is stored.
	 */
	public void favoriter() {
		SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				LocalBookStore.deleteBook(db, this.getId());
				db.execSQL("INSERT INTO BOOK(ID,BOOK_ID,TITLE,AUTHOR,PRESS,PLOT,TYPE,SCRAPER_ID,URL,ENCODE_TYPE,THUMB) VALUES(?,?,?,?,?,?,?,?,?,?,?)", new String[] {
						this.getId(), this.getId(), this.getTitle(), this.getAuthor(), this.getPress(), this.getPlot(), String.valueOf(2), String.valueOf(this.getScraperId()), this.url, this.encodeType, this.getThumbUrl() });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Works by the same id that favoriter writes under.
	 */
	public void removeFavorites() {
		SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				LocalBookStore.deleteBook(db, this.getId());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}

	}

	public String getThumbUrl() {
		return this.thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUrl() {
		return this.url;
	}

	public void setEncodeType(String encodeType) {
		this.encodeType = encodeType;
	}

	public String getEncodeType() {
		return this.encodeType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getScraperId() {
		return this.scraperId;
	}

	@Override
	public void prepareChapter() {
		// While the list is still being fetched, further calls do nothing.
		if (!this.chapterDownloading) {
			this.chapterReday = false;
			this.onAddDownload();
			// The scraper chosen by this book's scraper id supplies the task that parses the
			// chapter page at url.
			DownloadManager.getInstance().downloadChapters(Scraper.getScraper(Integer.valueOf(this.getScraperId())).buildTask(), url, encodeType);
			this.chapterDownloading = true;
		}
	}

	@Override
	public void prepareThumb(ThumbSpec cache) {
		// With no thumbnail URL, the book is ready at once with a null bitmap, and the listener is
		// told right away, before this method returns.
		if (this.thumb == null || "".equals(this.thumb)) {
			this.thumbBitmap = null;
			this.thumbReday = true;
			if (getDataChangedListener() != null) {
				getDataChangedListener().onNotifyDataChanged(this, DATA_CHANGE_BY_THUMB_COMPLETE, this.thumbBitmap);
			}
		} else {
			if (!this.thumbDownloading) {
				this.thumbReday = false;
				this.onAddDownload();
				// Without a ThumbSpec the image is fetched as is; with one, the spec goes to
				// downloadThumb.
				if (cache == null)
					DownloadManager.getInstance().download(thumb);
				else
					DownloadManager.getInstance().downloadThumb(thumb, cache);
				this.thumbDownloading = true;
			}
		}

	}

	/**
	 * If the chapter list is still missing, it is fetched first, and onDownloadComplete starts the
	 * text download when it arrives; otherwise the text download starts at once.
	 */
	public void downloadBook(String path) {
		// Kept for saveDownloadBook, which runs when the last chapter reports.
		this.downloadPath = path;
		this.bookDownloading = true;
		this.downloadCount = 0;
		if (!this.isChapterReday()) {
			this.prepareChapter();
		} else {
			startTextDownload();
		}
	}

	/**
	 * Chapters that already have content stay subscribed; with no chapter list yet, only the list
	 * request by url is cancelled.
	 */
	public void cancelDownloadBook() {
		this.bookDownloading = false;
		this.downloadPool = null;
		if (this.isChapterReday()) {
			NetChapter chapter = this.getFirstChapter();
			while (chapter != null) {
				if (!chapter.hasContent()) {
					chapter.unsubscribe();
				}
				chapter = chapter.getNext();
			}
			if (this.thumbDownloading) {
				DownloadManager.getInstance().cancel(thumb);
			}
		} else {
			DownloadManager.getInstance().cancel(this.url);
		}
	}

	@Override
	public boolean isChapterReday() {
		return this.chapterReday;
	}

	/**
	 * A book with no thumbnail URL always reports ready, with a null bitmap.
	 */
	@Override
	public boolean isThumbReday() {
		if (this.thumb == null || "".equals(this.thumb)) {
			this.thumbBitmap = null;
			this.thumbReday = true;
		}
		return this.thumbReday;
	}

	@Override
	public ReaderMovementMethod createBookMovementMethod() {
		return new ContinuousReaderController(this);
	}

	/**
	 * Hands the bitmap over only once: after this call the field is null and the thumbnail counts
	 * as not ready, so prepareThumb must run again before the next use.
	 */
	@Override
	public Bitmap getThumb() {
		Bitmap result = this.thumbBitmap;
		thumbBitmap = null;
		thumbReday = false;
		return result;
	}

	/**
	 * Keeps the book id equal to the id.
	 */
	@Override
	public void setId(String id) {
		super.setId(id);
		this.setBookId(id);
	}

	/**
	 * Fields are joined by REVERT_STR_SPLIT after a leading "2". The separator is removed from the
	 * title, author, press and plot, so a title "A&BDS;B" is written as "AB", while the thumb, url
	 * and encoding are written as they are.
	 */
	@Override
	public String getRevertStr() {
		return "2" + REVERT_STR_SPLIT + this.scraperId + REVERT_STR_SPLIT + this.getId() + REVERT_STR_SPLIT + this.getTitle().replace(REVERT_STR_SPLIT, "") + REVERT_STR_SPLIT + this.getAuthor().replace(REVERT_STR_SPLIT, "")
				+ REVERT_STR_SPLIT + this.getPress().replace(REVERT_STR_SPLIT, "") + REVERT_STR_SPLIT + this.getPlot().replace(REVERT_STR_SPLIT, "") + REVERT_STR_SPLIT + this.thumb + REVERT_STR_SPLIT + this.url + REVERT_STR_SPLIT
				+ this.encodeType;
	}

	/**
	 * The listener is removed only once the manager reports no key still subscribed by this book.
	 */
	protected void onFinish() {
		if (DownloadManager.getInstance().countSubscribed(this) <= 0) {
			DownloadManager.getInstance().removeListener(this);
		}
	}

	/**
	 * Unlike onDownloadComplete, onFinish runs here after the state is updated; a failed thumbnail
	 * still counts as ready, with no bitmap.
	 */
	@Override
	public void onDownloadFail(String key, int error) {
		if (key.equals(thumb)) {
			thumbBitmap = null;
			thumbReday = true;
			thumbDownloading = false;
			if (getDataChangedListener() != null) {
				getDataChangedListener().onNotifyDataChanged(this, DATA_CHANGE_BY_THUMB_FAIL, new Integer(error));
			}
		} else if (key.equals(this.url)) {
			this.onChapterDownloadFail();
		}
		this.onFinish();
	}

	/**
	 * A cancelled thumbnail is not ready, and a cancelled chapter list also ends any book
	 * download.
	 */
	@Override
	public void onDownloadCancel(String key) {
		if (key.equals(thumb)) {
			thumbDownloading = false;
			thumbReday = false;
			this.thumbBitmap = null;
		} else if (key.equals(url)) {
			this.chapterReday = false;
			this.chapterDownloading = false;
			this.bookDownloading = false;
		}
		this.onFinish();
	}

	/**
	 * Copies only the descriptive fields; chapters, bitmap, flags and a book id that differs from
	 * the id are not carried over.
	 */
	@Override
	public Object clone() {
		return new NetBook(this.scraperId, this.getId(), this.getTitle(), this.getAuthor(), this.getPress(), this.getPlot(), this.thumb, this.url, this.encodeType);
	}
}
