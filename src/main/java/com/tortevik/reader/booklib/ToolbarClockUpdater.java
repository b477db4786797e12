/*
 * Writes the current time as 24-hour HH:MM to the reader toolbar (9:05 pm becomes 21:05), then
 * calls scheduleTimeUpdate.
 */
package com.tortevik.reader.booklib;

import java.util.Date;

final class ToolbarClockUpdater
  implements Runnable
{
  private ReaderActivity activity;

  ToolbarClockUpdater(ReaderActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.toolbarTime.setText(String.format("%tR", new Date()));
    this.activity.scheduleTimeUpdate();
  }
}
