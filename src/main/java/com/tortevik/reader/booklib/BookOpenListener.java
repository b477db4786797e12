/*
 * Callback that receives a book and the position to open it at.
 */
package com.tortevik.reader.booklib;

import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ReadPosition;

abstract interface BookOpenListener
{
  public abstract void openBook(Book book, ReadPosition position);
}
