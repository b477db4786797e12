/*
 * Drops books whose files are gone from the local store, then reloads the library adapter from the
 * store, so the list shows only the remaining books.
 */
package com.tortevik.reader.booklib;

import com.tortevik.reader.data.LocalBookStore;

final class CleanLocalBooksTask
  implements Runnable
{
  private BookLibActivity activity;

  CleanLocalBooksTask(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    LocalBookStore.getInstance().removeMissingBooks();
    ((BookAdapter)this.activity.adapter).setBooks(LocalBookStore.getInstance().getLocalBooks());
  }
}
