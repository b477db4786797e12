/*
 * Runnable that shows the library activity's action menu when it runs.
 */
package com.tortevik.reader.booklib;

final class ShowActionMenuTask
  implements Runnable
{
  private BookLibActivity activity;

  ShowActionMenuTask(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.actionMenu.show();
  }
}
