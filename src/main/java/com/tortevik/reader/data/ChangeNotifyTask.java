/*
 * Background job that parses a LocalBook's chapters and then, if a listener is set, posts a
 * ListenerNotifier to the book's handler.
 */
package com.tortevik.reader.data;

final class ChangeNotifyTask implements Runnable {

	final LocalBook book;

	ChangeNotifyTask(LocalBook book) {
		this.book = book;
	}

	 final public void run() {
		book.parseChapters();
		if (book.getDataChangedListener() != null)
			book.handler.post(new ListenerNotifier(this));
	}
}
