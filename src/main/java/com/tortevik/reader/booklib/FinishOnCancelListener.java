/*
 * Finishes the reader activity whenever the dialog this listener is attached to is cancelled.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

/**
 * 取消时，结束Activity
 */
final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    private ReaderActivity activity;
    
    FinishOnCancelListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        activity.finish();
    }
}
