/*
 * Runnable that shows a short toast with the maximum scroll speed message in the scroller's text
 * view context.
 */
package com.tortevik.reader;

import android.widget.Toast;

import com.tortevik.reader.booklib.R;

final class MaxSpeedToast implements Runnable {

	private ReaderMovementMethod scroller;

	MaxSpeedToast(ReaderMovementMethod scroller) {
		this.scroller = scroller;
	}

	@Override
	public final void run() {
		Toast.makeText(scroller.textView.getContext(),
      R.string.scroll_max_speed,
      Toast.LENGTH_SHORT).show();
	}

}
