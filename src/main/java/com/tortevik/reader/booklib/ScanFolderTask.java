/*
 * Imports books from the folder stored under "preference_floder" into the local store, then
 * reloads the adapter and refreshes the empty view, showing the loading view meanwhile.
 */
package com.tortevik.reader.booklib;

import android.preference.PreferenceManager;
import android.view.View;

import com.tortevik.reader.data.LocalBookStore;

final class ScanFolderTask
  implements Runnable
{
  private BookLibActivity activity;

  ScanFolderTask(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.bufferingShown = true;
    this.activity.loadingView.setVisibility(View.VISIBLE);
    try
    {
      LocalBookStore.getInstance().importDirectory(PreferenceManager.getDefaultSharedPreferences(this.activity).getString("preference_floder", null));
      ((BookAdapter)this.activity.adapter).setBooks(LocalBookStore.getInstance().getLocalBooks());
      this.activity.updateEmptyView();
      return;
    }
    finally
    {
      // Runs even if the import throws, so neither the loading view nor bufferingShown stays set
      // after the task ends.
      this.activity.bufferingShown = false;
      this.activity.loadingView.setVisibility(View.GONE);
    }
  }
}
