/*
 * Runnable that shows a short toast with the auto-scroll start message, using the context of the
 * scroller's text view; it keeps no other state.
 */
package com.tortevik.reader;

import android.widget.Toast;

import com.tortevik.reader.booklib.R;

final class AutoScrollStartToast implements Runnable {

	private ReaderMovementMethod scroller;

	AutoScrollStartToast(ReaderMovementMethod scroller) {
		this.scroller = scroller;
	}

	@Override
	public final void run() {
		Toast.makeText(scroller.textView.getContext(),
      R.string.read_auto_scroll_start_comment,
      Toast.LENGTH_SHORT).show();
	}

}
