/*
 * Adapts a list of Book objects to an adapter view and leaves the look of each row to a pluggable
 * BookViewFactory, which must be set before setDisplay or getView run. getView first asks the
 * factory for a finished view. On null, it registers itself on the book, starts thumbnail
 * preparation with the factory's ThumbSpec and returns a placeholder from reuseView. When the book
 * reports its thumbnail done or failed, the factory's updateBook redraws it.
 */
package com.tortevik.reader.booklib;

import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.data.Book;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBookListAdapter extends BaseAdapter implements ChangeListener,BookListAdapter {
	protected BookViewFactory provider;
	protected List books = new ArrayList();
	
	public BaseBookListAdapter(){
	}	
	
	@Override
	public BookViewFactory getViewFactory(){
		return provider;
	}
	@Override
	public void setDisplay(Display display){
		provider.setDisplay(display);
		this.notifyDataSetChanged();
	}

	@Override
	public void setViewFactory(BookViewFactory factory){
		provider = factory;
		this.notifyDataSetChanged();
	}
	
	@Override
	public void onRefresh(){
		if(provider!=null){
			provider.onDetach();
		}
	}	

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id points at a different book once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {				
		Book book = (Book) books.get(position);		
		View view = provider.createView(book,convertView);
		if(view == null){
			book.setDataChangedListener(this);
			book.prepareThumb(provider.getThumbSpec());
			view = provider.reuseView(convertView,book);
		}	
		return view;
	}

	@Override  
    public void onNotifyDataChanged(Object sender, int state, Object args) { 
	    switch(state){  
    		// a thumbnail has been prepared
    		case Book.DATA_CHANGE_BY_THUMB_COMPLETE:		
    		case Book.DATA_CHANGE_BY_THUMB_FAIL:
				provider.updateBook((Book)sender);
				break;
	    }  
    	
    } 
}
