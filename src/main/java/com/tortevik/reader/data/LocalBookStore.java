/*
 * Manages the BOOK table: it lists local and network books with the most recently read first,
 * imports text files found under a folder, deletes rows whose file is gone, and rebuilds the
 * last-read book from a preference string. The static helpers without a database parameter open
 * and close their own handle, while those that take a SQLiteDatabase leave opening and closing it
 * to the caller. Only importDirectory uses instance state: scanDirectory fills scannedFiles, which
 * importDirectory then walks, and nextId keeps generated ids distinct within one instance.
 */
package com.tortevik.reader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortevik.reader.booklib.BookLibDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class LocalBookStore {

	/**
	 * Files are kept only when their name ends with one of these suffixes; the match is
	 * case-sensitive, so a name ending in ".TXT" is skipped.
	 */
	private static String[] EXTENSIONS = { ".txt" };

	private static LocalBookStore instance;

	private LocalBookStore() {

	}

	/**
	 * 载入上次阅读的书籍
	 * 
	 * @return 上次阅读的书，如果没有，返回null
	 */
	public static Book loadRevertBook(Context context) {
		Book book = null;
		SharedPreferences sp = context.getSharedPreferences(
				"com.tortevik.reader", Context.MODE_PRIVATE);
		String bookString = sp.getString(Book.REVERT_PREFERENCE_NAME, null);
		if (bookString != null) {
			// Fields are separated by the literal "&BDS;". A first field of "1" means a local book
			// looked up by field 1, which yields null if that row is gone; any other value builds
			// a NetBook from fields 1 to 9, with field 1 parsed as an int. Too few fields throw
			// ArrayIndexOutOfBoundsException, and a non-numeric field 1 throws
			// NumberFormatException.
			String[] props = bookString.split("&BDS;");
			book = props[0].trim().equals("1") ? queryLocalBookById(props[1])
					: new NetBook(Integer.parseInt(props[1]), props[2],
							props[3], props[4], props[5], props[6], props[7],
							props[8], props[9]);
		}
		return book;
	}

	/**
	 * 获取LocalStore的单例
	 */
	public static LocalBookStore getInstance() {
		if (instance == null) {
			instance = new LocalBookStore();
		}
		return instance;
	}

	/**
	 * Reads TYPE 1 and TYPE 3 rows as LocalBook objects, newest LAST_READ_TIME first, with columns
	 * in the order the LocalBook constructor takes them. The cursor is closed here, but the caller
	 * owns db and must close it.
	 */
	private static List<Book> queryLocalBooks(SQLiteDatabase db) {
		List<Book> books = new ArrayList<Book>();
		Cursor cursor = db
				.rawQuery(
						"SELECT ID,TITLE,AUTHOR,PRESS,PLOT,LOCATE_PATCH,BOOK_ID FROM BOOK WHERE TYPE=? OR TYPE=? ORDER BY LAST_READ_TIME DESC",
						new String[] { String.valueOf(1),
								String.valueOf(3) });
		try {
			while (cursor.moveToNext()) {
				books.add(new LocalBook(cursor.getString(0), cursor
						.getString(1), cursor.getString(2), cursor
						.getString(3), cursor.getString(4), cursor
						.getString(5), cursor.getString(6)));
			}
		} finally {
			cursor.close();
		}
		return books;
	}

	/**
	 * Removes the book row plus its bookmarks, chapters and restore points; no transaction is
	 * opened here, so a failure partway leaves earlier deletes applied unless the caller wrapped
	 * the call in one.
	 */
	public static void deleteBook(SQLiteDatabase db, String bookId) {
		db.execSQL("DELETE FROM BOOK WHERE ID=?", new String[] { bookId });
		db.execSQL("DELETE FROM BOOKMARK WHERE BOOK_ID=?",
				new String[] { bookId });
		db.execSQL("DELETE FROM CHAPTER WHERE BOOK_ID=?",
				new String[] { bookId });
		db.execSQL("DELETE FROM RESTORE_POINT WHERE BOOK_ID=?",
				new String[] { bookId });
	}

	/**
	 * 载入本地书籍
	 */
	public static List<Book> getLocalBooks() {
		SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
		try {
			return queryLocalBooks(db);
		} finally {
			db.close();
		}
	}

	/**
	 * 从数据库中删除不存在的书
	 */
	public static void removeMissingBooks() {
		// A writable handle is needed because deleteBook runs on the same one. The cast to
		// LocalBook holds because queryLocalBooks builds only LocalBook objects.
		SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
		try {
			List<Book> books = queryLocalBooks(db);
			for (Book book : books) {
				if (!new File(((LocalBook) book).getPath()).exists()) {
					deleteBook(db, book.getId());
				}
			}
		} finally {
			db.close();
		}

	}

	/**
	 * Reset at the start of each importDirectory call and filled by scanDirectory.
	 */
	private List<File> scannedFiles;

	/**
	 * 扫描本地文件夹
	 */
	private void scanDirectory(File dir) {
		// Recurses through subdirectories and collects plain files whose names end with an entry
		// of EXTENSIONS.
		if (dir.isDirectory()) {
			File[] src = dir.listFiles();
			// listFiles returns null for unreadable directories
			if (src == null) {
				return;
			}
			for (File file : src) {
				if (!dir.getName().equals(".") && !dir.getName().equals("..")) {
					scanDirectory(file);
				}
			}
		} else {
			for (String ext : EXTENSIONS) {
				if (dir.getName().endsWith(ext)) {
					scannedFiles.add(dir);
					break;
				}
			}
		}
	}

	/**
	 * Appended to the millisecond timestamp, so files imported within the same millisecond still
	 * get distinct ids; it starts at 1 and only grows.
	 */
	private int nextId = 1;

	/**
	 * Returns null when no row has this id.
	 */
	private static Book queryLocalBookById(String id) {
		SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT ID,TITLE,AUTHOR,PRESS,PLOT,LOCATE_PATCH,BOOK_ID FROM BOOK WHERE ID=?",
							new String[] { id });
			try {
				if (cursor.moveToFirst()) {
					return new LocalBook(cursor.getString(0), cursor
							.getString(1), cursor.getString(2), cursor
							.getString(3), cursor.getString(4), cursor
							.getString(5), cursor.getString(6));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return null;
	}

	/**
	 * True when at least one BOOK row has exactly this LOCATE_PATCH; paths are compared as
	 * strings, so the same file reached by a different path counts as new.
	 */
	private static boolean hasBookWithPath(SQLiteDatabase db, String filePath) {
		Cursor cursor = db.rawQuery(
				"SELECT COUNT(ID) FROM BOOK WHERE LOCATE_PATCH=?",
				new String[] { filePath });
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0) > 0;
			} else {
				return false;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * 获取第三方网络书籍列表(从数据库)
	 */
	public static List<Book> getNetBooks() {
		List<Book> books = new ArrayList<Book>();
		SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT ID,TITLE,AUTHOR,PRESS,PLOT,THUMB,URL,ENCODE_TYPE,SCRAPER_ID,BOOK_ID FROM BOOK WHERE TYPE=? ORDER BY LAST_READ_TIME DESC",
							new String[] { String.valueOf(2) });
			try {
				while (cursor.moveToNext()) {
					// Column 8 (SCRAPER_ID) is read as an int and passed first, followed by
					// columns 0 to 7 and then 9.
					books.add(new NetBook(cursor.getInt(8), cursor
							.getString(0), cursor.getString(1), cursor
							.getString(2), cursor.getString(3), cursor
							.getString(4), cursor.getString(5), cursor
							.getString(6), cursor.getString(7), cursor
							.getString(9)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return books;
	}

	/**
	 * 导入指定文件夹内的本地书籍
	 */
	public final void importDirectory(String path) {
		// Each new file gets one row whose ID and BOOK_ID are both "<millis>-<nextId>": if
		// getTime() returns 123456 and nextId is 1, the id is "123456-1" and nextId becomes 2.
		// TITLE is the file name with its extension, and TYPE is 1. No database is opened when the
		// scan finds nothing.
		scannedFiles = new ArrayList<File>();
		scanDirectory(new File(path));
		if (scannedFiles.size() > 0) {
			SQLiteDatabase db = BookLibDatabase.getInstance()
					.getWritableDatabase();
			try {
				for (File f : scannedFiles) {
					// Files already stored under the same path are skipped. The inserts are not
					// grouped in a transaction, so each one is committed on its own.
					if (!hasBookWithPath(db, f.getPath())) {
						String bookId = new StringBuilder(String.valueOf(
								new Date().getTime())).append('-').append(
								String.valueOf(nextId++)).toString();
						db.execSQL(
								"INSERT INTO BOOK(ID,BOOK_ID,TITLE,TYPE,LOCATE_PATCH) VALUES(?,?,?,?,?)",
								new String[] { bookId, bookId, f.getName(),
										String.valueOf(1),
										f.getPath() });
					}
				}
			} finally {
				db.close();
			}
		}
	}
}
