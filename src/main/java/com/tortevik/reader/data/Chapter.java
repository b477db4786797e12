/*
 * Base type for a book chapter that holds an index, a label and the owning book, while subclasses
 * supply the read position. Each constructor sets at most two fields and leaves the rest 0 or
 * null.
 */
package com.tortevik.reader.data;

import android.os.Parcelable;

public abstract class Chapter
  implements Parcelable
{
  private Book book;
  private int index;
  private String label;

  public Chapter()
  {
  }

  public Chapter(int index)
  {
    this.index = index;
  }

  public Chapter(String label)
  {
    this.label = label;
  }

  public Chapter(String label, Book book)
  {
    this.label = label;
    this.book = book;
  }

  public final Book getBook()
  {
    return this.book;
  }

  public final int getIndex()
  {
    return this.index;
  }

  public final String getLabel()
  {
    return this.label;
  }

  public abstract ReadPosition getPosition();

  public final void setBook(Book book)
  {
    this.book = book;
  }

  public final void setLabel(String label)
  {
    this.label = label;
  }

  /**
   * Returns the label, which is null when no constructor or setter provided one.
   */
  @Override
  public String toString()
  {
    return getLabel();
  }
}
