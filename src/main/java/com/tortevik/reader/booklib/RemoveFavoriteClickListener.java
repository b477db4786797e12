/*
 * Removes the selected book from the library: a NetBook is taken out of the favorites, and any
 * other book is cast to LocalBook and deleted.
 */
package com.tortevik.reader.booklib;

import android.view.View;

import com.tortevik.reader.data.LocalBook;
import com.tortevik.reader.data.NetBook;

final class RemoveFavoriteClickListener implements View.OnClickListener {
    private BookLibActivity activity;
    
    RemoveFavoriteClickListener(BookLibActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View arg0) {
        if(activity.selectedBook instanceof NetBook) {
            ((NetBook) activity.selectedBook).removeFavorites();
        } else {
            ((LocalBook) activity.selectedBook).deleteBook();
        }
        
        // The book is dropped from the adapter before updateEmptyView runs.
        activity.adapter.removeBook(activity.selectedBook);
        activity.updateEmptyView();
        activity.actionMenu.dismiss();
    }
}
