/*
 * Records the start offset of the top visible line and how many pixels of it are scrolled past,
 * for ScrollRestorer to use.
 */
package com.tortevik.reader;

import android.text.Layout;

final class ScrollTracker implements Runnable {

	private ReaderView v;

	ScrollTracker(ReaderView v) {
		this.v = v;
	}

	public final void run() {
		Layout layout = v.getLayout();

		if (layout != null) {
			int y = v.getScrollY();
			int line = layout.getLineForVertical(y);
			int start = layout.getLineStart(line);

			v.topLineStart = start;
			int top = layout.getLineTop(line);
			v.topLineOffset = y - top;
		}
	}

}
