/*
 * Base movement method for a text view that holds a window of a longer text. After each scroll it
 * calls appendLines when few lines lie below the top line and trimStart when the top line is far
 * down. After each page turn it calls prependLines when the top line is near the start and trimEnd
 * when much lies below. All thresholds are screens of visible lines taken from subclass getters.
 * Top and bottom events reach the base class only when isAtStart or isAtEnd holds; otherwise
 * listeners get codes 1001 or 1002.
 */
package com.tortevik.reader;

import android.text.Layout;
import android.text.Spannable;

public abstract class ContinuousScrollReader extends ReaderMovementMethod {

  /**
   * Returned by visibleLineCount while the view has no layout.
   */
  private final int defaultLineCount = 80;
  private final int defaultMaxLines = 1000;
  /**
   * Zero means not measured yet; onConfigurationChanged resets it so the next measurement starts
   * over.
   */
  private int cachedVisibleLines = 0;

  // Largest number of lines seen on screen so far; falls back to a default before layout.
  private int visibleLineCount() {
    Layout layout = textView.getLayout();
    if (layout == null) {
      return defaultLineCount;
    }
    int paddingVertical = textView.getTotalPaddingTop() + textView.getTotalPaddingBottom();
    int top = textView.getScrollY();
    int firstLine = layout.getLineForVertical(top);
    int bottom = top + textView.getHeight() - paddingVertical;
    int lastLine = layout.getLineForVertical(bottom);
    int visible = lastLine - firstLine;
    if (visible > cachedVisibleLines) {
      cachedVisibleLines = visible;
    }
    return cachedVisibleLines;
  }

  protected abstract void appendLines(int chars);

  protected abstract void trimEnd(Spannable text);

  protected abstract void trimStart(Spannable text, int pixels);

  protected abstract void prependLines(int chars);

  @Override
  public final void onTopReached(Spannable text) {
    if (isAtStart()) {
      super.onTopReached(text);
    } else {
      if (listener != null) {
        listener.onNotifyDataChanged(this, 1001, null);
      }
    }
  }

  protected abstract boolean isAtEnd();

  @Override
  public final void onBottomReached(Spannable text) {
    if (isAtEnd()) {
      super.onBottomReached(text);
    } else {
      if (listener != null) {
        listener.onNotifyDataChanged(this, 1002, null);
      }
    }
  }

  protected abstract boolean isAtStart();

  protected abstract int getLoadLines();

  @Override
  protected final void notifyScrolled(Spannable text) {
    super.notifyScrolled(text);
    if (!isAtEnd()) {
      Layout layout = textView.getLayout();
      if (layout != null) {
        int top = textView.getScrollY();
        int firstLine = layout.getLineForVertical(top);
        // Thresholds are in lines: for example, with 30 visible lines and getLoadLines() of 3,
        // fewer than 90 lines below the top line passes the shortfall to appendLines.
        int lineThreshold = visibleLineCount() * getLoadLines();
        int remaining = layout.getLineCount() - 1 - firstLine;
        if (remaining < lineThreshold) {
          appendLines(lineThreshold - remaining);
        }
        // With 30 visible lines and getRetainLines() of 2, a top line of 70 passes 10 to
        // trimStart.
        if (firstLine > visibleLineCount() * getRetainLines()) {
          trimStart(text, firstLine - visibleLineCount() * getRetainLines());
        }
      }
    }
  }

  protected abstract int getRetainLines();

  @Override
  protected final void notifyPageTurn(Spannable text) {
    super.notifyPageTurn(text);
    if (!isAtStart()) {
      Layout layout = textView.getLayout();
      if (layout != null) {
        int top = textView.getScrollY();
        int firstLine = layout.getLineForVertical(top);
        int lineThreshold = visibleLineCount() * getPrefetchThreshold();
        int remaining = layout.getLineCount() - 1 - firstLine;
        // Fewer lines above the top than prefetch screens prepends the shortfall; 30 visible
        // lines, a prefetch of 2 and a top line of 45 give 15.
        if (firstLine < lineThreshold) {
          prependLines(lineThreshold - firstLine);
        }
        int trimThreshold = visibleLineCount() * getTrimThreshold();
        // trimEnd runs only while more than getTrimThreshold() screens of lines remain below the
        // top line.
        if (remaining > trimThreshold) {
          // refreshes the cached line count
          visibleLineCount();
          trimEnd(text);
        }
      }
    }
  }

  protected abstract int getPrefetchThreshold();

  protected abstract int getTrimThreshold();

  @Override
  public final void onConfigurationChanged() {
    cachedVisibleLines = 0;
  }

  /**
   * Counts characters from the start of the top visible line to the end of the bottom one, and
   * falls back to 1000 when there is no layout or the count is not positive.
   */
  protected final int visibleCharCount() {
    Layout layout = textView.getLayout();
    if (layout != null) {
      int paddingVertical = textView.getTotalPaddingTop() + textView.getTotalPaddingBottom();
      int top = textView.getScrollY();
      int bottom = top + textView.getHeight() - paddingVertical;
      int firstLine = layout.getLineForVertical(top);
      int lastLine = layout.getLineForVertical(bottom);
      int start = layout.getLineStart(firstLine);
      int end = layout.getLineEnd(lastLine);
      int count = end - start;
      return count > 0 ? count : 1000;
    }
    return 1000;
  }

}
