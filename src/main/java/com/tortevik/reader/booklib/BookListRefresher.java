package com.tortevik.reader.booklib;

final class BookListRefresher
  implements Runnable
{
  private BookLibActivity activity;

  BookListRefresher(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Reads actionMenu from the activity on each run, so it must be set before this runs.
    this.activity.actionMenu.show();
  }
}
