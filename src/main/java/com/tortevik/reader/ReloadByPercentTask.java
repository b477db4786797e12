/*
 * Restarts reading at a percentage of the book. It clears the lock, closes any open reader and
 * empties the text view. It then reopens the reader, skips to the matching character, loads
 * reloadScreens screens of text and scrolls to the top.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.util.Log;
import android.widget.Toast;

import com.tortevik.reader.booklib.R;

import java.io.IOException;

final class ReloadByPercentTask implements Runnable {

  private LocalBookMovement loader;
  private final float percent;

  ReloadByPercentTask(LocalBookMovement loader, float percent) {
    this.loader = loader;
    this.percent = percent;
  }

  @Override
  public final void run() {
    try {
      loader.locked = false;
      // Percent is out of 100: a totalLength of 200000 and 25.5 give 51000, truncated toward zero.
      int location = (int) ((loader.totalLength * percent) / 100.0F);
      Log.d("LocalBookMovement", "call location proportion" + location);
      if (loader.reader != null) {
        loader.reader.close();
        Editable editableText = loader.textView.getEditableText();
        if (editableText != null) {
          editableText.delete(0, editableText.length());
        }
      }
      loader.createReader();
      if (location > 0) {
        loader.reader.skip(location);
      }
      loader.firstLine = location;
      // firstLine becomes the skip target and pageStart zero, because LoadNextTask repositions the
      // reader at firstLine plus pageStart.
      loader.pageStart = 0;
      int requiredBufferLength = loader.visibleCharCount() * loader.reloadScreens;
      loader.appendLines(requiredBufferLength);
      loader.scrollToOffset(0);
    } catch (IOException e) {
      Toast.makeText(loader.textView.getContext(), R.string.error_reader_io, Toast.LENGTH_SHORT)
          .show();
      Log.e("LocalBookMovement", e.getMessage(), e);
    }
  }

}
