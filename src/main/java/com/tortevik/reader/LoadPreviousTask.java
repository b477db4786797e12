/*
 * Reads the part of the book file just before the text now shown and inserts it at the top of the
 * text view, keeping the visible line in place. It reopens the file, skips to firstLine minus the
 * wanted length, and reads whole lines. It cuts them to that length and rebuilds paragraphs with
 * indent spans in the same layout LoadNextTask appends. firstLine moves back and pageStart forward
 * by the file characters taken.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.tortevik.reader.booklib.R;
import com.tortevik.reader.booklib.ReaderActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class LoadPreviousTask implements Runnable {

  private LocalBookMovement loader;
  private final int offset;

  LoadPreviousTask(LocalBookMovement loader, int offset) {
    this.loader = loader;
    this.offset = offset;
  }

  @Override
  public final void run() {
    File file = new File(loader.book.getPath());
    // The file is closed on every path, also when nothing is read or an error is thrown.
    try (FileInputStream inputStream = new FileInputStream(file)) {
      InputStreamReader reader = new InputStreamReader(inputStream);
      // The reader buffer holds getLoadLines() times 1024 characters, for example 3072 for 3.
      BufferedReader bufferedReader = new BufferedReader(reader, loader.getLoadLines() * 1
          * 1024);

      // Characters wanted above: (trimThreshold - prefetchThreshold) screens plus offset; with 2, 1,
      // 800 characters a screen and offset 100 that is 900.
      int requiredLength = (loader.trimThreshold - loader.prefetchThreshold) * loader.visibleCharCount() + offset;
      int backSkipped = loader.firstLine - requiredLength;
      int skipBackLength = requiredLength;

      // With 900 wanted, a firstLine of 2000 skips to 1100 and takes 900, while a firstLine of 500
      // starts at 0 and takes only 500.
      if (backSkipped > 0) {
        bufferedReader.skip(backSkipped);
        loader.firstLine = backSkipped;
      } else {
        skipBackLength = loader.firstLine;
        loader.firstLine = 0;
      }
      loader.pageStart += skipBackLength;

      StringBuffer skipped = new StringBuffer("");
      String line;
      // Whole lines are read until at least skipBackLength characters are collected, counting one
      // newline per line.
      while (skipped.length() < skipBackLength && (line = bufferedReader.readLine()) != null) {
        skipped.append(line).append("\n");
      }

      if (skipped.length() != 0) {
        boolean endOfFile = false;
        // Anything past skipBackLength is cut off. A read that stops at or below that length is
        // marked endOfFile, which keeps the newline after the last line.
        if (skipped.length() > skipBackLength) {
          skipped = new StringBuffer(skipped.substring(0, skipBackLength));
        } else {
          endOfFile = true;
        }

        Layout layout = loader.textView.getLayout();
        int top = loader.textView.getScrollY();
        int currentLine = layout.getLineForVertical(top);
        int topLinePos = layout.getLineStart(currentLine);
        int curLineOffset = top - layout.getLineTop(currentLine);

        // In the endOfFile case, an indent is added after the last line only when the shown text
        // does not already begin with an indent span.
        boolean hasIndent = false;
        if (endOfFile) {
          Editable editableText = loader.textView.getEditableText();
          ReaderCharacterStyle[] spans = editableText.getSpans(0, 1, ReaderCharacterStyle.class);
          hasIndent = (spans.length == 0);
        }
        String text = skipped.toString();
        String[] lines = text.split("\n");
        StringBuffer paragraphs = new StringBuffer("");
        List indentOffsets = new ArrayList();
        // Every line except the last gets a newline and then an indent whose start is recorded;
        // the last line gets these only under endOfFile and hasIndent.
        for (int i = 0; i < lines.length; i++) {
          paragraphs.append(lines[i]);
          if (i != lines.length - 1 || endOfFile) {
            paragraphs.append("\n");
          }
          if (i != lines.length - 1 || hasIndent) {
            indentOffsets.add(paragraphs.length());
            paragraphs.append(ReaderActivity.indentation);
          }
        }

        SpannableString spannableString = new SpannableString(paragraphs);
        for (Iterator iter = indentOffsets.iterator(); iter.hasNext();) {
          Integer startPos = (Integer) iter.next();
          if (startPos + ReaderActivity.indentation.length() <= spannableString.length()) {
            spannableString.setSpan(new ReaderCharacterStyle(), startPos,
              startPos + ReaderActivity.indentation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
        loader.textView.getEditableText().insert(0, spannableString);

        if (loader.listener != null) {
          loader.listener.onNotifyDataChanged(this, 1004, null);
        }
        Log.d("LocalBookMovement", "loadPrevious");
        // keep the previously visible line at the same place on screen
        int lineForOffset = layout.getLineForOffset(spannableString.length() + topLinePos);
        // Adding back the pixel offset within the old top line keeps the view from jumping partway
        // through a line.
        int posInTextView = layout.getLineTop(lineForOffset) + curLineOffset;
        loader.textView.scrollTo(loader.textView.getScrollX(), posInTextView);
        bufferedReader.close();

        if (loader.listener != null) {
          loader.listener.onNotifyDataChanged(this, 1004, null);
          loader.listener.onNotifyDataChanged(this, 1008, null);
        }

      }

    } catch (IOException e) {
      Toast.makeText(loader.textView.getContext(), R.string.error_reader_io, Toast.LENGTH_SHORT)
          .show();
      Log.e("LocalBookMovement", e.getMessage(), e);
    }

  }

}
