/*
 * Trims the end of the text view when far more text than needed lies below the top visible line.
 * It then recreates the file reader and skips it to firstLine plus the reduced pageStart, so the
 * next read follows the kept text. Indent characters are not in the file, so they are left out of
 * the pageStart change.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.util.Log;
import android.widget.Toast;

import com.tortevik.reader.booklib.R;
import com.tortevik.reader.booklib.ReaderActivity;

import java.io.IOException;

final class ClearNextTask implements Runnable {

  private LocalBookMovement loader;
  private final Spannable text;

  ClearNextTask(LocalBookMovement loader, Spannable text) {
    this.loader = loader;
    this.text = text;
  }

  @Override
  public final void run() {
    try {
      Layout layout = loader.textView.getLayout();
      if (layout == null || text == null) {
        return;
      }
      int top = loader.textView.getScrollY();
      int topLine = layout.getLineForVertical(top);
      int topLinePos = layout.getLineStart(topLine);
      // Keeps (chunkSizeKb - reloadScreens) screens below; with 5, 2 and 800 characters a screen
      // that is 2400.
      int trailingBuffer = (loader.chunkSizeKb - loader.reloadScreens) * loader.visibleCharCount();
      // Nothing is cut unless the text after the top line exceeds the buffer plus three screens;
      // with the numbers above that is 2400 + 2400 = 4800 characters.
      if (text.length() - topLinePos < trailingBuffer + 3 * loader.visibleCharCount()) {
        return;
      }
      loader.reader.close();
      loader.createReader();
      Editable editableText = loader.textView.getEditableText();
      // An indent span at the cut point widens the cut by the indentation plus one, so the newline
      // before that indent is removed too.
      ReaderCharacterStyle[] spans = editableText.getSpans(editableText.length() - trailingBuffer, editableText.length() - trailingBuffer, ReaderCharacterStyle.class);
      int trailingBufferWithIndent = trailingBuffer;
      if (spans.length > 0) {
        trailingBufferWithIndent += ReaderActivity.indentation.length() + 1;
      }
      spans = editableText.getSpans(editableText.length() - trailingBufferWithIndent, editableText.length(), ReaderCharacterStyle.class);
      int indentChars = spans.length * ReaderActivity.indentation.length();
      editableText.delete(editableText.length() - trailingBufferWithIndent, editableText.length());
      Log.d("LocalBookMovement", "clearNext");
      loader.pageStart -= trailingBufferWithIndent - indentChars;
      loader.reader.skip(loader.firstLine + loader.pageStart);
    } catch (IOException e) {
      Toast.makeText(loader.textView.getContext(), R.string.error_reader_io, Toast.LENGTH_SHORT).show();
      Log.e("LocalBookMovement", e.getMessage(), e);
    }
    // Reached only after a cut or an I/O error; the early returns above leave locked as it was.
    loader.locked = false;
  }

}
