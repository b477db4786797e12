/*
 * Handles a click by showing one of the activity's dialogs and closing its action menu, which must
 * already be set or the click throws.
 */
package com.tortevik.reader.booklib;

import android.view.View;

final class ShowBookInfoClickListener implements View.OnClickListener {
    private BookLibActivity activity;
    
    ShowBookInfoClickListener(BookLibActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View arg0) {
        // Dialog 5 opens before the context menu is dismissed.
        activity.showDialog(5);
        activity.actionMenu.dismiss();
    }
}
