/*
 * Runnable that shows a short toast with the first-page message in the scroller's text view
 * context; it keeps no other state.
 */
package com.tortevik.reader;

import android.widget.Toast;

import com.tortevik.reader.booklib.R;

final class FirstPageToast implements Runnable {

  private ReaderMovementMethod scroller;

  FirstPageToast(ReaderMovementMethod scroller) {
    this.scroller = scroller;
  }

  @Override
  public final void run() {
    Toast.makeText(scroller.textView.getContext(),
      R.string.in_book_first,
      Toast.LENGTH_SHORT).show();
  }

}
