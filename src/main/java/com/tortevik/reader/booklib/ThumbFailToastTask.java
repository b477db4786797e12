/*
 * Runnable that shows the thrumb_download_fail string as a short toast, with the activity as
 * context.
 */
package com.tortevik.reader.booklib;

final class ThumbFailToastTask implements Runnable{
	private BookLibActivity activity;
	ThumbFailToastTask(BookLibActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		android.widget.Toast.makeText(activity, R.string.thrumb_download_fail, android.widget.Toast.LENGTH_SHORT).show();
	}	
}
