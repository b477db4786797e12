/*
 * Posted task that scrolls to the line holding the controller's saved offset, then calls
 * onPositionRestored and notifyAutoScroll and sends listener code 1004.
 */
package com.tortevik.reader;

final class LineChangeNotifier implements Runnable {

	private ContinuousReaderController owner;

	LineChangeNotifier(ContinuousReaderController owner) {
		this.owner = owner;
	}

	public final void run() {
		int line = owner.textView.getLayout().getLineForOffset(
				(int) owner.progress);
		owner.scrollToLine(line, owner.textView.getEditableText());

		owner.onPositionRestored();
		owner.notifyAutoScroll();
		
		if (owner.listener != null)
			owner.listener.onNotifyDataChanged(this, 1004, null);
	}
}
