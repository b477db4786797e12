/*
 * Stops the download of the NetBook given at construction when the dialog this listener is
 * attached to is cancelled, rather than merely dismissed.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;

import com.tortevik.reader.data.NetBook;

final class CancelDownloadListener implements DialogInterface.OnCancelListener {
    private BookLibActivity activity;
    
    private final NetBook book;
    
    CancelDownloadListener(BookLibActivity activity, NetBook book) {
        this.activity = activity;
        this.book = book;
    }
    
    @Override
    public final void onCancel(DialogInterface arg0) {
        book.cancelDownloadBook();
    }
}
