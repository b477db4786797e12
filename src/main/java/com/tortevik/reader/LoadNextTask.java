/*
 * Reads lines from the loader's file reader and appends them to the text view until enough
 * characters are added. pageStart advances by the file characters consumed. After each full line,
 * a newline and an indent marked with a ReaderCharacterStyle span are added. The indent counts
 * toward total but not toward pageStart, since it is not in the file. Listeners get codes 1004 and
 * 1007 after the loop.
 */
package com.tortevik.reader;

import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.tortevik.reader.booklib.R;
import com.tortevik.reader.booklib.ReaderActivity;

import java.io.IOException;

final class LoadNextTask implements Runnable {

  private LocalBookMovement loader;
  private final int targetOffset;

  LoadNextTask(LocalBookMovement loader, int targetOffset) {
    this.loader = loader;
    this.targetOffset = targetOffset;
  }

  @Override
  public final void run() {
    Log.d("LocalBookMovement.requestNext", "loadNext");
    int total = 0;
    // overly long lines are appended in pieces of this size
    int charsPerChunk = 100000;
    try {
      int visibleFileChars = loader.visibleCharCount();
      // Stops once more than chunkSizeKb screens and more than targetOffset have been added; with
      // 5 screens of 800 characters and offset 0, that means above 4000.
      while (total <= loader.chunkSizeKb * visibleFileChars || total <= targetOffset) {
        String str = loader.reader.readLine();
        if (str == null) {
          // End of file sets locked, which ClearNextTask and the reload tasks set back to false.
          loader.locked = true;
          break;
        } else {
          // An over-long line is added as one 100000-character piece, then the reader is reopened
          // and skipped to the end of the text shown so far, firstLine plus pageStart.
          if (str.length() > charsPerChunk) {
            String nextContent = str.substring(0, charsPerChunk);
            loader.pageStart += nextContent.length();
            loader.textView.append(nextContent);
            total += nextContent.length();
            loader.reader.close();
            loader.createReader();
            loader.reader.skip(loader.firstLine + loader.pageStart);
          } else {
            loader.pageStart += str.length() + 1;
            loader.textView.append(str + "\n");
            Spannable indentedText = new SpannableString(ReaderActivity.indentation);
            indentedText.setSpan(new ReaderCharacterStyle(), 0, indentedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            loader.textView.append(indentedText);
            total += indentedText.length() + (str.length() + 1);
          }
        }
      }
      if (loader.listener != null) {
        loader.listener.onNotifyDataChanged(this, 1004, null);
        loader.listener.onNotifyDataChanged(this, 1007, null);
      }
    } catch (IOException e) {
      Toast.makeText(loader.textView.getContext(), R.string.error_reader_io, Toast.LENGTH_SHORT).show();
      Log.e("LocalBookMovement.requestNext", e.getMessage(), e);
    }
  }

}
