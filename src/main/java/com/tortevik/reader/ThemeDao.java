/*
 * Reads reader themes from the THEME table of the shared book library database. Each ReaderTheme
 * is built from the ID, system flag, background path, background color and font color columns.
 * Both finders open a readable database and close the cursor and then the database in finally
 * blocks, also when the query or the row mapping throws.
 */
package com.tortevik.reader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortevik.reader.booklib.BookLibDatabase;

import java.util.ArrayList;
import java.util.List;

public final class ThemeDao {

  private static ThemeDao instance;

  private ThemeDao() {
  }

  public static ReaderTheme findThemeById(int id) {
    ReaderTheme theme = null;
    BookLibDatabase database = BookLibDatabase.getInstance();
    SQLiteDatabase sqliteDatabase = database.getReadableDatabase();
    try {
      Cursor cursor = sqliteDatabase
          .rawQuery(
              "SELECT ID,ISSYSTEM,BACKGROUND_PATH,BACKGROUND_COLOR,FONT_COLOR FROM THEME WHERE ID=? ORDER BY ID",
              new String[] { String.valueOf(id) });
      try {
        // Only the first row is used; with no matching id the loop body never runs and null is
        // returned.
        while (cursor.moveToFirst()) {
          theme = new ReaderTheme(cursor.getInt(0), cursor.getInt(1) != 0,
              cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
          break;
        }
      } finally {
        cursor.close();
      }
    } finally {
      sqliteDatabase.close();
    }
    return theme;
  }

  /**
   * Created on first call; the finders are static, so callers can also use them without an
   * instance.
   */
  public static ThemeDao getInstance() {
    if (instance == null) {
      instance = new ThemeDao();
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  public static List findAllThemes() {
    List result = new ArrayList();
    BookLibDatabase booklibDatabase = BookLibDatabase.getInstance();
    SQLiteDatabase sqLiteDatabase = booklibDatabase.getReadableDatabase();
    try {
      Cursor cursor = sqLiteDatabase
          .rawQuery(
              "SELECT ID,ISSYSTEM,BACKGROUND_PATH,BACKGROUND_COLOR,FONT_COLOR FROM THEME ORDER BY ID",
              null);
      try {
        // Rows arrive in ID order, and an empty table gives an empty list.
        while (cursor.moveToNext()) {
          result.add(new ReaderTheme(cursor.getInt(0), cursor.getInt(1) != 0,
              cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
        }
      } finally {
        cursor.close();
      }
    } finally {
      sqLiteDatabase.close();
    }
    return result;
  }

}
