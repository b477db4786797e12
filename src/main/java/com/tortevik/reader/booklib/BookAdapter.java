/*
 * Backs a list view with an in-memory list of books and hands each row's view to a pluggable
 * BookViewFactory. getView asks the factory for a view. If the factory returns null, getView
 * prepares the book's thumbnail at the factory's ThumbSpec and asks once more. Swapping the
 * factory or the display triggers a redraw, while replacing the book list also detaches the
 * factory and invalidates the data set.
 */
package com.tortevik.reader.booklib;

import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortevik.reader.data.Book;

import java.util.ArrayList;
import java.util.List;

/**
 *书籍适配器实现,渲染用户视图
 */
public final class BookAdapter extends BaseAdapter implements BookListAdapter {
    private BookViewFactory viewFactory;
    private List<Book> books;
    
    /**
     * Starts with an empty list, so getCount is 0 until setBooks runs.
     */
    public BookAdapter() {
         books = new ArrayList<Book>();
    }
    
    @Override
    public final BookViewFactory getViewFactory() {
        return viewFactory;
    }
    
    
    @Override
    public final void setDisplay(Display d) {
        viewFactory.setDisplay(d);
        notifyDataSetChanged();
    }
    
    @Override
    public final void setViewFactory(BookViewFactory vf) {
        this.viewFactory = vf;
        notifyDataSetChanged();
    }
    
    @Override
    public final void removeBook(Book b) {
        if(books.contains(b)) {
            books.remove(b);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show up
     * here. A factory must already be set, because onDetach is called on it.
     */
    public final void setBooks(List<Book> books) {
        this.books = books;
        this.viewFactory.onDetach();
        notifyDataSetInvalidated();
    }
    
    @Override
    public final void onAttach() {
        
    }
    
    @Override
    public final void onDetach() {

    }

    @Override
    public final int getCount() {
        return books.size();
    }

    @Override
    public final Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids equal positions, so after removeBook every book below the removed one shifts to a
        // new id.
        return position;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Book book = books.get(position);
        View v = viewFactory.createView(book, convertView);
        
        if(v == null) {
            // 视图未能创建时先准备缩略图再重试
            book.prepareThumb(viewFactory.getThumbSpec());
            // The retry happens only once; a second null is returned from getView as is.
            v = viewFactory.createView(book, convertView);
        }
        return v;
    }
    
    @Override
    public final void onRefresh() {
        
    }
}
