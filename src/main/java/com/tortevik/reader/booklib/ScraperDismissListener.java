/*
 * On dismiss, removes the activity's managed dialog 1 so the next showDialog(1) builds it again
 * instead of reusing it.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

final class ScraperDismissListener implements DialogInterface.OnDismissListener {

	private ScraperSelectActivity activity;
	
	ScraperDismissListener(ScraperSelectActivity activity){
		this.activity = activity;
	}
	
	public void onDismiss(DialogInterface dialog) {
		activity.removeDialog(1);
	}

}
