/*
 * Refreshes the activity's adapter, opens the activity's dialog with id 4, and then closes the
 * action menu.
 */
package com.tortevik.reader.booklib;

import android.view.View;

final class OpenChaptersClickListener implements View.OnClickListener {
    private BookLibActivity activity;
    
    OpenChaptersClickListener(BookLibActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View arg0) {
        activity.adapter.onRefresh();
        
        activity.showDialog(4);
        activity.actionMenu.dismiss();
    }
}
