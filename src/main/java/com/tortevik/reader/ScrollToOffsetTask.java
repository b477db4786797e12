package com.tortevik.reader;

import android.text.Layout;

/**
 * Puts the line holding offset at the top of the view, clamped so the view never scrolls past the
 * last line.
 */
final class ScrollToOffsetTask implements Runnable {

  private LocalBookMovement loader;
  private final int offset;

  ScrollToOffsetTask(LocalBookMovement loader, int offset) {
    this.loader = loader;
    this.offset = offset;
  }

  @Override
  public final void run() {
    Layout layout = loader.textView.getLayout();
    if (layout != null) {
      int lineForOffset = layout.getLineForOffset(offset);
      int lineTop = layout.getLineTop(lineForOffset);
      int verticalPadding = loader.textView.getTotalPaddingTop() + loader.textView.getTotalPaddingBottom();
      int visibleHeight = loader.textView.getHeight() - verticalPadding;
      int maxVerticalOffset = layout.getLineBottom(layout.getLineCount() - 1);
      int topDistToScroll = maxVerticalOffset - visibleHeight;
      // With 4000 px of text and a 1000 px view, any top below 3000 becomes 3000; text shorter
      // than the view stays at 0.
      if (lineTop > topDistToScroll) {
        lineTop = Math.max(topDistToScroll, 0);
      }
      loader.textView.scrollTo(loader.textView.getScrollX(), lineTop);
      // A target within prefetchThreshold screens of the start loads more text above; otherwise
      // listeners are only notified.
      if (!loader.isAtStart() && offset < loader.prefetchThreshold * loader.visibleCharCount()) {
        loader.prependLines(loader.prefetchThreshold * loader.visibleCharCount() - offset);
      } else {
        if (loader.listener != null) {
          loader.listener.onNotifyDataChanged(this, 1004, null);
        }
      }
    } else {
      // no layout yet, try again later
      loader.scrollToOffset(offset);
    }
  }

}
