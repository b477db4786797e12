/*
 * Opens a book from the library. It first saves the chosen position as the book's restore point,
 * then starts ReaderActivity with the book attached as the "READER_BOOK" extra.
 */
package com.tortevik.reader.booklib;

import android.content.Intent;

import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ReadPosition;

final class BookOpenCallback
  implements BookOpenListener
{
  private BookLibActivity activity;

  BookOpenCallback(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void openBook(Book book, ReadPosition position)
  {
    book.setRestorePoint(position);
    Intent intent = new Intent(this.activity, ReaderActivity.class);
    intent.putExtra("READER_BOOK", book);
    this.activity.startActivity(intent);
  }
}
