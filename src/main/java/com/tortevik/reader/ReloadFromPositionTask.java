/*
 * Restarts reading at a saved ReadPosition. It clears the lock, closes any open reader and empties
 * the text view. It then reopens the reader, skips to the saved position, loads text and scrolls
 * to the saved offset within that text.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.util.Log;
import android.widget.Toast;

import com.tortevik.reader.booklib.R;
import com.tortevik.reader.data.ReadPosition;

import java.io.IOException;

final class ReloadFromPositionTask implements Runnable {

  private LocalBookMovement loader;
  private final ReadPosition position;

  ReloadFromPositionTask(LocalBookMovement loader, ReadPosition position) {
    this.loader = loader;
    this.position = position;
  }

  @Override
  public final void run() {
    loader.locked = false;
    try {
      if (loader.reader != null) {
        loader.reader.close();
        Editable editableText = loader.textView.getEditableText();
        if (editableText != null) {
          editableText.delete(0, editableText.length());
        }
      }
      loader.createReader();
      // A null position, or one at zero or below, starts reading at the beginning of the file.
      if (position != null && position.getPosition() > 0) {
        loader.firstLine = position.getPosition();
        loader.reader.skip(loader.firstLine);
      } else {
        loader.firstLine = 0;
      }
      loader.pageStart = 0;
      int offset = 0;
      // The offset is a character index into the newly loaded text, which begins at firstLine.
      if (position != null) {
        offset = (int) position.getOffset();
      }
      int requiredBufferLength = loader.visibleCharCount() * loader.reloadScreens;
      // Loads reloadScreens screens beyond the target text offset so there is text below it after
      // the scroll.
      loader.appendLines(requiredBufferLength + offset);
      // Without a position nothing is scrolled, and the view stays where the reload left it.
      if (position != null) {
        loader.scrollToOffset(offset);
      }
    } catch (IOException e) {
      Toast.makeText(loader.textView.getContext(), R.string.error_reader_io, Toast.LENGTH_SHORT)
        .show();
      Log.e("LocalBookMovement", e.getMessage(), e);
    }
  }

}
