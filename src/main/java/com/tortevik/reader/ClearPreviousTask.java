/*
 * Cuts whole lines from the start of the text view once the top visible line is far enough down.
 * It then scrolls so the same content stays at the same place on screen. firstLine moves forward
 * and pageStart moves back by the file characters removed, and indent characters are left out of
 * that count.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.util.Log;

import com.tortevik.reader.booklib.ReaderActivity;

final class ClearPreviousTask implements Runnable {

  private LocalBookMovement loader;
  private final int offset;
  private final Spannable text;

  ClearPreviousTask(LocalBookMovement loader, int offset, Spannable text) {
    this.loader = loader;
    this.offset = offset;
    this.text = text;
  }

  @Override
  public final void run() {
    Layout layout = loader.textView.getLayout();
    if (layout != null) {
      int top = loader.textView.getScrollY();
      int topLine = layout.getLineForVertical(top);
      int topLinePos = layout.getLineStart(topLine);
      int curLineOffset = top - layout.getLineTop(topLine);
      // Same amount LoadPreviousTask reads back: (trimThreshold - prefetchThreshold) screens plus
      // offset.
      int requiredLength = (loader.trimThreshold - loader.prefetchThreshold) * loader.visibleCharCount() + offset;
      String content = text.toString();
      int cutLength = 0;
      // cut whole lines from the start until enough text is covered
      while (cutLength < loader.visibleCharCount() || cutLength <= requiredLength) {
        int indexOfNewline = content.indexOf('\n');
        // Returns without changes when no line break is left or under two characters follow it.
        if (indexOfNewline >= 0 && content.length() - 1 > indexOfNewline + 1) {
          content = content.substring(indexOfNewline + 1);
          cutLength = text.length() - content.length();
        } else {
          return;
        }
      }

      // The cut is applied only when it ends more than two screens above the top line; with 800
      // characters a screen and a top line at 3000, any cut under 1400 goes ahead.
      if (cutLength < topLinePos - loader.visibleCharCount() * 2) {
        Editable editableText = loader.textView.getEditableText();
        ReaderCharacterStyle[] spans = editableText.getSpans(0, cutLength, ReaderCharacterStyle.class);
        int indentChars = spans.length * ReaderActivity.indentation.length();
        editableText.replace(0, cutLength, "");
        Log.d("LocalBookMovement", "clearPrevious");
        // firstLine and pageStart are file offsets, so the indent characters that were cut are
        // subtracted first.
        loader.firstLine += cutLength - indentChars;
        loader.pageStart -= cutLength - indentChars;
        
        // The layout is read again after the replace. The old top line is found at its old start
        // minus the cut, and the pixel offset inside that line is added back.
        layout = loader.textView.getLayout();
        int lineForOffset = layout.getLineForOffset(topLinePos - cutLength);
        int posInTextView = layout.getLineTop(lineForOffset) + curLineOffset;
        loader.textView.scrollTo(loader.textView.getScrollX(), posInTextView);
      }
    }
  }

}
