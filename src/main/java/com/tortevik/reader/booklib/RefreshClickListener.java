/*
 * Handles a click by calling buyAdRemoval on the library activity and does nothing else.
 */
package com.tortevik.reader.booklib;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    private BookLibActivity activity;
    
    RefreshClickListener(BookLibActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View arg0) {
        activity.buyAdRemoval();
    }
}
