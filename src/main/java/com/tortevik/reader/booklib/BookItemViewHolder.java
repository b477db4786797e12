/*
 * Extends BookViewHolder with a title view, a progress bar and its owning BookWallRenderer; the
 * two public views stay null until they are assigned outside the constructor.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

final class BookItemViewHolder extends BookViewHolder {
    public TextView titleView;
    public ProgressBar progressBar;
    
    private BookWallRenderer owner;
    
    public BookItemViewHolder(BookWallRenderer renderer, View view) {
        super(view);
        owner = renderer;
    }
}
