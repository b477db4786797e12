package com.tortevik.reader;

import android.text.Layout;

final class ScrollRestorer implements Runnable {
	private ReaderView v;

	ScrollRestorer(ReaderView v) {
		this.v = v;
	}

	public final void run() {
		// A scrollTop of -1 means no position has been recorded yet.
		if (v.scrollTop >= 0) {
			// An offset past the text end is clamped to the last character, and the in-line pixel
			// offset is dropped.
			if (v.scrollTop >= v.getText().length()) {
				v.scrollTop = v.getText().length() - 1;
				v.scrollPadding = 0;
			}
			Layout l = v.getLayout();
			if (l != null) {
				int scrollTo = l.getLineTop(l.getLineForOffset(v.scrollTop))
						+ v.scrollPadding;

				v.scrollTo(v.getScrollX(), scrollTo);
				v.updatePadding(false);
			}
		}
	}
}
