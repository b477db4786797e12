/*
 * Reads a local book file into the reader's text view one window at a time, on top of
 * ContinuousScrollReader. Every load, trim and reload is posted to the text view as a task
 * (LoadNextTask, ClearPreviousTask, ReloadFromPositionTask and others), so the work runs on the
 * view's thread after the current event. Those tasks share this object's fields: the open reader,
 * the book offset of the window start and the end flag. initialize opens nothing itself; it asks
 * for a reload from the book's restore point when no reader exists yet. Progress and position are
 * worked out from the window offset plus the text view's current top line.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.util.Log;
import android.widget.TextView;

import com.tortevik.reader.booklib.ReaderActivity;
import com.tortevik.reader.data.LocalBook;
import com.tortevik.reader.data.ReadPosition;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class LocalBookMovement extends ContinuousScrollReader {

	LocalBook book;
	/**
	 * isAtEnd reports this flag, and appendLines posts no more loads while it is true.
	 */
	boolean locked = false;
	int pageStart = 0;
	/**
	 * Book offset of the first loaded character; getProgress adds in-window offsets to it, and
	 * isAtStart treats zero as the beginning.
	 */
	int firstLine = 0;
	/**
	 * Estimated book length in characters, set by createReader and used as the divisor in
	 * getProgress.
	 */
	int totalLength = 0;
	BufferedReader reader = null;

	/**
	 * Serves both as the load amount returned by getLoadLines and as the reader buffer size: 8
	 * gives 8 * 2 * 1024 = 16384 characters.
	 */
	int chunkSizeKb = 8;
	int retainLines = 14;
	int prefetchThreshold = 8;
	int trimThreshold = 10;
	int reloadScreens = 2;

	public LocalBookMovement(LocalBook book) {
		this.book = book;
	}

	void scrollToOffset(int offset) {
		this.textView.post(new ScrollToOffsetTask(this, offset));
	}

	// Opens the book file; the total length is estimated from the byte count
	void createReader() throws IOException {
		InputStream stream = new FileInputStream(book.getPath());
		// Example: a file reporting 300000 available bytes gives an estimated length of 100000.
		totalLength = stream.available() / 3;
		InputStreamReader streamReader = new InputStreamReader(stream);
		reader = new BufferedReader(streamReader, chunkSizeKb * 2 * 1024);
	}

	@Override
	public void initialize(TextView widget, Spannable text) {
		super.initialize(widget, text);
		Log.d("Local book initialize", "tWidth:" + widget.getHeight());

		// Only when no file is open yet; the posted reload task opens it and loads text around the
		// saved point.
		if (this.reader == null) {
			this.onScrollPosition(book.getRestorePoint());
		}
	}

	@Override
	protected void prependLines(int line) {
		// Nothing is posted once the window already starts at offset zero.
		if (!isAtStart())
			this.textView.post(new LoadPreviousTask(this, line));
	}

	@Override
	protected void appendLines(int line) {
		if (!locked)
			this.textView.post(new LoadNextTask(this, line));
	}

	@Override
	protected boolean isAtStart() {
		return firstLine == 0;
	}

	@Override
	protected int getLoadLines() {
		return chunkSizeKb;
	}

	@Override
	protected int getRetainLines() {
		return retainLines;
	}

	@Override
	protected int getPrefetchThreshold() {
		return prefetchThreshold;
	}

	@Override
	protected int getTrimThreshold() {
		return trimThreshold;
	}

	@Override
	public void onScrollPosition(ReadPosition position) {
		// Code 1003 is sent before the reload is posted, so the listener hears of it ahead of the
		// new text.
		if (this.listener != null)
			this.listener.onNotifyDataChanged(this, 1003, null);
		this.textView.post(new ReloadFromPositionTask(this, position));
	}

	@Override
	public void onScrollProgress(float progress) {
		if (this.listener != null)
			this.listener.onNotifyDataChanged(this, 1003, null);
		this.textView.post(new ReloadByPercentTask(this, progress));
	}

	@Override
	protected void trimEnd(Spannable text) {
		this.textView.post(new ClearNextTask(this, text));
	}

	@Override
	protected void trimStart(Spannable text, int line) {
		this.textView.post(new ClearPreviousTask(this, line, text));
	}

	@Override
	public float getProgress() {
		int lineStart = 0;
		Layout layout = textView.getLayout();
		// Before any layout exists, the progress falls back to pageStart.
		if (layout == null) {
			lineStart = pageStart;
		} else {
			int topLine = layout.getLineForVertical(textView.getScrollY());
			lineStart = layout.getLineStart(topLine);
			// Disregard prefix : current line start - prefix count * prefix
			// length
			Editable et = textView.getEditableText();
			if (et != null) {
				// Each ReaderCharacterStyle span before the top line stands for one indentation
				// prefix, so its length is removed: 3 spans with a 2-character indentation take 6
				// off lineStart.
				lineStart -= et.getSpans(0, lineStart,
						ReaderCharacterStyle.class).length * ReaderActivity.indentation.length();
			} else
				return 0;
		}
		// Example: firstLine 40000, lineStart 10000 and totalLength 100000 give 50 percent.
		float percent = (float) (firstLine + lineStart) / totalLength * 100.0f;
		// Clamped because totalLength is only an estimate and the real offset can pass it.
		if (percent > 100.0f)
			percent = 100.0f;
		return percent;
	}

	@Override
	public void release() {
		// Nothing to close when no file was ever opened.
		if (reader == null)
			return;
		try {
			reader.close();
		} catch (IOException e) {
			Log.e("LocalBookMovement.destroy", e.getMessage(), e);
		}
	}

	@Override
	protected boolean isAtEnd() {
		return locked;
	}


	@Override
	public ReadPosition getPosition() {
		Layout layout = textView.getLayout();
		if (layout == null)
			return null;
		int lineStart = 0;
		int topLine = layout.getLineForVertical(textView.getScrollY());
		lineStart = layout.getLineStart(topLine);
		// Unlike getProgress, the in-window offset here keeps the indentation characters.
		return new ReadPosition(firstLine, lineStart, getProgress());
	}
}
