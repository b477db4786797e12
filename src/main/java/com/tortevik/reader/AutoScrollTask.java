/*
 * Moves a reader's text view down one pixel each time it runs, then reschedules itself through the
 * scroller, so repeated runs scroll the text automatically. Once the scroll position reaches the
 * last line's bottom minus the visible height, it clears the scroller's autoScrolling flag and
 * reports the bottom instead of moving.
 */
package com.tortevik.reader;

import android.text.Layout;
import android.text.method.Touch;

final class AutoScrollTask implements Runnable {

  private ReaderMovementMethod scroller;

  AutoScrollTask(ReaderMovementMethod scroller) {
    this.scroller = scroller;
  }

  @Override
  public final void run() {
    Layout layout = scroller.textView.getLayout();
    if (layout != null) {
      int paddingVertical = scroller.textView.getTotalPaddingTop()
          + scroller.textView.getTotalPaddingBottom();
      int bottom = layout.getLineBottom(layout.getLineCount() - 1);
      int visibleHeight = scroller.textView.getHeight() - paddingVertical;
      // When all text fits in the view, maxScrollY is zero or negative, so the bottom branch is
      // taken at once.
      int maxScrollY = bottom - visibleHeight;
      int scrollY = scroller.textView.getScrollY();
      if (scrollY >= maxScrollY) {
        scroller.autoScrolling = false;
        scroller.onBottomReached(scroller.textView.getEditableText());
      } else {
        // advance one pixel per step
        scroller.textView.scrollTo(scroller.textView.getScrollX(), scrollY + 1);
        Touch.scrollTo(scroller.textView, scroller.textView.getLayout(),
          scroller.textView.getScrollX(), scroller.textView.getScrollY());
        scroller.notifyScrolled(scroller.textView.getEditableText());
      }
    }
    scroller.scheduleAutoScroll();
  }

}
