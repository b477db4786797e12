/*
 * Runs on the book's handler and tells the book's listener that chapter parsing has finished,
 * passing no extra data.
 */
package com.tortevik.reader.data;

final class ListenerNotifier implements Runnable {

	private ChangeNotifyTask task;
	
	ListenerNotifier(ChangeNotifyTask task) {
		this.task = task;
	}

	public final void run() {
		this.task.book.getDataChangedListener().onNotifyDataChanged(this, Book.DATA_CHANGE_BY_CHAPTER_COMPLETE,
				null);
	}

}
