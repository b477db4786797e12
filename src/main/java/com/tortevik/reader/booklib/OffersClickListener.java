/*
 * Dialog button handler that opens the offers screen of the imported offers library, passing the
 * library activity and 0.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

import net.youmi.android.appoffers.YoumiOffersManager;

final class OffersClickListener
  implements DialogInterface.OnClickListener
{
  private BookLibActivity activity;

  OffersClickListener(BookLibActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    YoumiOffersManager.showOffers(this.activity, 0);
  }
}
