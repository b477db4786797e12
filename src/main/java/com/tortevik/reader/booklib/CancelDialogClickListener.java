/*
 * Handles a dialog button by cancelling the dialog, which also runs any cancel listener set on it
 * instead of only dismissing it.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    private BookLibActivity activity;
    
    CancelDialogClickListener(BookLibActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
