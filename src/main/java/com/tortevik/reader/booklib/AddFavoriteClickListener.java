/*
 * Handles a click by casting the activity's selected book to NetBook, calling favoriter() on it,
 * showing the favorites_done string through showInfo, and then closing the action menu.
 */
package com.tortevik.reader.booklib;

import android.view.View;

import com.tortevik.reader.data.NetBook;

final class AddFavoriteClickListener implements View.OnClickListener {
    private BookLibActivity activity;
    
    AddFavoriteClickListener(BookLibActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View arg0) {
        ((NetBook) activity.selectedBook).favoriter();
        BookLibActivity.showInfo(activity, activity.getResources().getString(R.string.favorites_done));
        
        activity.actionMenu.dismiss();
    }
}
