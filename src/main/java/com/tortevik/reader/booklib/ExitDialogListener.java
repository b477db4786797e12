/*
 * A dialog button finishes the reader activity only while its messageDialogFlag is set; otherwise
 * the click leaves the activity open.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

/**
 * 结束阅读对话框点击监听器描述
 */
final class ExitDialogListener implements DialogInterface.OnClickListener {
    private ReaderActivity activity;
    
    ExitDialogListener(ReaderActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(activity.messageDialogFlag) {
            activity.finish();
        }
    }
}
