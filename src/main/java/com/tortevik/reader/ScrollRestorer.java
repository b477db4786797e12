/*
 * Scrolls a ReaderView back to the text recorded by ScrollTracker, then refreshes its bottom
 * padding for the new size.
 */
package com.tortevik.reader;

import android.text.Layout;

final class ScrollRestorer implements Runnable {
	private ReaderView v;

	ScrollRestorer(ReaderView v) {
		this.v = v;
	}

	public final void run() {
		// A topLineStart of -1 means no position has been recorded yet.
		if (v.topLineStart >= 0) {
			// An offset beyond the current text is pulled back to the last character and the
			// in-line offset dropped.
			if (v.topLineStart >= v.getText().length()) {
				v.topLineStart = v.getText().length() - 1;
				v.topLineOffset = 0;
			}
			Layout l = v.getLayout();
			if (l != null) {
				int scrollTo = l.getLineTop(l.getLineForOffset(v.topLineStart))
						+ v.topLineOffset;

				v.scrollTo(v.getScrollX(), scrollTo);
				v.updatePadding(false);
			}
		}
	}
}
