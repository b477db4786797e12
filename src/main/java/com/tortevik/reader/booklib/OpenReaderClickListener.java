/*
 * Refreshes the adapter and launches ReaderActivity with the selected book in the READER_BOOK
 * extra, using request code 4 so the result comes back to the library activity.
 */
package com.tortevik.reader.booklib;

import android.content.Intent;
import android.view.View;

final class OpenReaderClickListener implements View.OnClickListener {
    private BookLibActivity activity;
    
    OpenReaderClickListener(BookLibActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View arg0) {
        activity.adapter.onRefresh();
        
        Intent intent = new Intent(activity, ReaderActivity.class);
        intent.putExtra("READER_BOOK", activity.selectedBook);
        activity.startActivityForResult(intent, 4);
    }
}
