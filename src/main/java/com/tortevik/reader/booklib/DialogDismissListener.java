/*
 * On dismissal, removes the activity's managed dialog with id 1, so a later showDialog(1) builds
 * it afresh through onCreateDialog.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

final class DialogDismissListener
  implements DialogInterface.OnDismissListener
{
  private BookLibActivity activity;

  DialogDismissListener(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    this.activity.removeDialog(1);
  }
}
