/*
 * Base type for a book that keeps its bookmarks and a single restore point in the BOOKMARK and
 * RESTORE_POINT tables, keyed by getId(). Each database method opens a connection and closes it in
 * finally, even when a statement throws. Subclasses supply the chapters, the thumbnail, the revert
 * string and the movement method. Two books are equal when their ids are equal.
 */
package com.tortevik.reader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcelable;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.ReaderMovementMethod;
import com.tortevik.reader.booklib.BookLibDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Book
  implements Parcelable
{
  /**
   * State codes passed with ChangeListener notifications. OnlineBooksAdapter forwards 12 to its
   * own listener.
   */
  public static final int DATA_CHANGE_BY_CHAPTER_COMPLETE = 13;
  public static final int DATA_CHANGE_BY_CHAPTER_FAIL = 14;
  public static final int DATA_CHANGE_BY_THUMB_COMPLETE = 11;
  public static final int DATA_CHANGE_BY_THUMB_FAIL = 12;
  public static String REVERT_PREFERENCE_NAME = "REVERT_BOOK";

  public static int SOURCE_FROM_LOCAL = 1;
  private String author;
  /**
   * Kept apart from id, which alone keys the database rows and decides equality.
   */
  private String bookId;
  private ChangeListener dataChangedListener;
  private String id;
  private String plot;
  private String press;
  /**
   * Cached restore point. It stays null until it is set or first loaded by getRestorePoint.
   */
  private ReadPosition restorePoint;
  private String title;

  public Book()
  {
  }

  public Book(String id, String title, String author, String press, String plot)
  {
    this.id = id;
    this.title = title;
    this.author = author;
    this.press = press;
    this.plot = plot;
  }

  /**
   * Inserts a bookmark row for this book with every value bound as a string. ID is left out of the
   * insert.
   */
  public void addBookmarks(Bookmark bookmark)
  {
    SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
    try
    {
      db.execSQL("INSERT INTO BOOKMARK(OFFSET,POSITION,BOOK_ID,PROGRESS,NAME) VALUES(?,?,?,?,?)", new String[] { String.valueOf(bookmark.getOffset()), String.valueOf(bookmark.getPosition()), getId(), String.valueOf(bookmark.getProgress()), bookmark.getLabel() });
    }
    finally
    {
      db.close();
    }
  }

  /**
   * Deletes all bookmark rows of this book and leaves its restore point untouched.
   */
  public void clearBookmarks()
  {
    SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
    try
    {
      db.execSQL("DELETE FROM BOOKMARK WHERE BOOK_ID=?", new String[] { getId() });
    }
    finally
    {
      db.close();
    }
  }

  public abstract ReaderMovementMethod createBookMovementMethod();

  /**
   * Deletes by bookmark row id rather than by book, so it can remove a row belonging to any book.
   */
  public void deleteBookmarks(int bookmarkId)
  {
    SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
    try
    {
      db.execSQL("DELETE FROM BOOKMARK WHERE ID=?", new String[] { String.valueOf(bookmarkId) });
    }
    finally
    {
      db.close();
    }
  }

  /**
   * Matches any Book subclass by id alone, so two different subclasses with the same id count as
   * one. This is what lets OnlineBooksAdapter skip repeated results.
   */
  @Override
  public boolean equals(Object other)
  {
    boolean equal = false;
    if (other != null)
    {
      if (this == other)
        equal = true;
      else if (other instanceof Book)
        equal = ((Book)other).getId().equals(this.id);
    }
    return equal;
  }

  /**
   * A null author, plot, press or title reads back as an empty string, while id and bookId are
   * returned as stored.
   */
  public String getAuthor()
  {
    return this.author == null ? "" : this.author;
  }

  public String getBookId()
  {
    return this.bookId;
  }

  /**
   * Writes the current time in milliseconds to LAST_READ_TIME and stores the revert string before
   * building the movement method through the subclass.
   */
  public ReaderMovementMethod getBookMovementMethod(Context context)
  {
    SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
    try
    {
      db.execSQL("UPDATE BOOK SET LAST_READ_TIME = ? WHERE ID=?", new String[] { String.valueOf(new Date().getTime()), getId() });
    }
    finally
    {
      db.close();
    }
    SharedPreferences.Editor editor = context.getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE).edit();
    // Stores this book's revert string in the "com.tortevik.reader" preferences under
    // REVERT_PREFERENCE_NAME.
    editor.putString(REVERT_PREFERENCE_NAME, getRevertStr());
    editor.commit();
    return createBookMovementMethod();
  }

  /**
   * Returns the bookmarks with the highest row ID first, or an empty list if there are none.
   * Columns are read by index in the order the SELECT lists them, so the query and the constructor
   * arguments must change together.
   */
  public List getBookmarks()
  {
    ArrayList bookmarks = new ArrayList();
    SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
    try
    {
      Cursor cursor = db.rawQuery("SELECT ID,POSITION,OFFSET,PROGRESS,NAME FROM BOOKMARK WHERE BOOK_ID=? ORDER BY ID DESC", new String[] { getId() });
      try
      {
        while (cursor.moveToNext())
          bookmarks.add(new Bookmark(cursor.getInt(0), cursor.getInt(1), cursor.getFloat(2), cursor.getFloat(3), cursor.getString(4), getId()));
      }
      finally
      {
        cursor.close();
      }
    }
    finally
    {
      db.close();
    }
    return bookmarks;
  }

  public abstract List getChapters();

  public ChangeListener getDataChangedListener()
  {
    return this.dataChangedListener;
  }

  public String getId()
  {
    return this.id;
  }

  public String getPlot()
  {
    return this.plot == null ? "" : this.plot;
  }

  public String getPress()
  {
    return this.press == null ? "" : this.press;
  }

  /**
   * Queries only while nothing is cached. When the book has no row, it returns null and queries
   * again on the next call.
   */
  public ReadPosition getRestorePoint()
  {
    if (this.restorePoint == null)
    {
      SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
      try
      {
        Cursor cursor = db.rawQuery("SELECT POSITION,OFFSET,PROGRESS FROM RESTORE_POINT WHERE BOOK_ID=?", new String[] { getId() });
        try
        {
          if (cursor.moveToFirst())
            this.restorePoint = new ReadPosition(cursor.getInt(0), cursor.getInt(1), cursor.getFloat(2), getId());
        }
        finally
        {
          cursor.close();
        }
      }
      finally
      {
        db.close();
      }
    }
    return this.restorePoint;
  }

  public abstract String getRevertStr();

  public abstract Bitmap getThumb();

  public String getTitle()
  {
    return this.title == null ? "" : this.title;
  }

  public abstract boolean isChapterReday();

  public abstract boolean isThumbReday();

  public abstract void prepareChapter();

  public abstract void prepareThumb(ThumbSpec thumbSpec);

  public void setAuthor(String author)
  {
    this.author = author;
  }

  public void setBookId(String bookId)
  {
    this.bookId = bookId;
  }

  public void setDataChangedListener(ChangeListener dataChangedListener)
  {
    this.dataChangedListener = dataChangedListener;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setPlot(String plot)
  {
    this.plot = plot;
  }

  public void setPress(String press)
  {
    this.press = press;
  }

  /**
   * Keeps one restore point per book. The delete and insert share a transaction, so if the insert
   * throws, endTransaction rolls back the delete and the old row stays. The cache is set first, so
   * getRestorePoint returns the new value without a query.
   */
  public void setRestorePoint(ReadPosition restorePoint)
  {
    this.restorePoint = restorePoint;
    SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
    try
    {
      db.beginTransaction();
      try
      {
        db.execSQL("DELETE FROM RESTORE_POINT WHERE BOOK_ID=?", new String[] { getId() });
        db.execSQL("INSERT INTO RESTORE_POINT(OFFSET,POSITION,BOOK_ID,PROGRESS) VALUES(?,?,?,?)", new String[] { String.valueOf(restorePoint.getOffset()), String.valueOf(restorePoint.getPosition()), getId(), String.valueOf(restorePoint.getProgress()) });
        db.setTransactionSuccessful();
      }
      finally
      {
        db.endTransaction();
      }
    }
    finally
    {
      db.close();
    }
  }

  public void setTitle(String title)
  {
    this.title = title;
  }
}
