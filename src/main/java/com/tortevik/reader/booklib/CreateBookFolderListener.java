/*
 * Dialog button handler that creates a "books" folder under external storage if it is missing. It
 * saves the folder's path under "preference_floder", the same key ScanFolderTask reads to choose
 * the folder to import.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

final class CreateBookFolderListener
  implements DialogInterface.OnClickListener
{
  private BookLibActivity activity;

  CreateBookFolderListener(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    File folder = new File(Environment.getExternalStorageDirectory().toString() + "/books");
    if (!folder.exists())
      folder.mkdirs();
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
    editor.putString("preference_floder", folder.getPath());
    // commit writes synchronously, so the path is stored before the handler returns.
    editor.commit();
  }
}
