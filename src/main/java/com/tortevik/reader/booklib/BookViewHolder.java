/*
 * Pairs a row view, fixed at construction, with the book it currently shows; setBook lets the same
 * view be rebound to another book at any time.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.view.ViewGroup;

import com.tortevik.reader.data.Book;

public abstract class BookViewHolder {
    private View view;
    private Book book;
    
    public BookViewHolder(View view) {
        this.view = view;
    }
    
    public final View getView() {
        return view;
    }
    
    public final void setLayoutParams(ViewGroup.LayoutParams lp) {
        view.setLayoutParams(lp);
    }
    
    public final void setBook(Book book) {
        this.book = book;
    }
    
    public final Book getBook() {
        return this.book;
    }
}
