/*
 * Dialog button handler that opens ReaderPreferenceActivity for a result. The request code 2 is
 * what the library activity receives back in onActivityResult.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenPreferencesListener
  implements DialogInterface.OnClickListener
{
  private BookLibActivity activity;

  OpenPreferencesListener(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.startActivityForResult(new Intent(this.activity, ReaderPreferenceActivity.class), 2);
  }
}
