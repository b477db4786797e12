/*
 * Shows a long toast with the error text that DownloadErrors gives for an error code; the message
 * must be an Integer, or the cast throws ClassCastException.
 */
package com.tortevik.reader;

import android.widget.Toast;

import com.tortevik.reader.download.DownloadErrors;

final class ToastRunnable implements Runnable {
	private ContinuousReaderController owner;
	private final Object message;

	ToastRunnable(ContinuousReaderController owner, Object message) {
		this.owner = owner;
		this.message = message;
	}

	public final void run() {
		Toast.makeText(
				owner.textView.getContext(),
				DownloadErrors.getErrorMessage(owner.textView.getContext()
						.getResources(), (Integer) message), Toast.LENGTH_LONG)
				.show();
	}
}
