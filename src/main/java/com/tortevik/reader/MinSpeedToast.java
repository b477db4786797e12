/*
 * Runnable that shows a short toast with the minimum scroll speed message, taking its context from
 * the scroller's text view.
 */
package com.tortevik.reader;

import android.widget.Toast;

import com.tortevik.reader.booklib.R;

final class MinSpeedToast implements Runnable {

  private ReaderMovementMethod scroller;

  MinSpeedToast(ReaderMovementMethod scroller) {
    this.scroller = scroller;
  }

  @Override
  public final void run() {
    Toast.makeText(scroller.textView.getContext(),
      R.string.scroll_min_speed,
      Toast.LENGTH_SHORT).show();
  }

}
