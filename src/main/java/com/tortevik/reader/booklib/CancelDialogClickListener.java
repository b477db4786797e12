package com.tortevik.reader.booklib;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    private BookLibActivity activity;
    
    CancelDialogClickListener(BookLibActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        // cancel() rather than dismiss(), so the dialog's OnCancelListener also runs.
        arg0.cancel();
    }
}
