/*
 * Shelf adapter whose list is swapped in whole by setList, which keeps the caller's list object,
 * and trimmed by removeBook, which notifies only when the book was present.
 */
package com.tortevik.reader.booklib;

import com.tortevik.reader.data.Book;

import java.util.List;

public final class BookShelfAdapter extends BaseBookListAdapter {		

	@Override
	public void removeBook(Book book) {
		if(books.contains(book)){
			books.remove(book);
			notifyDataSetChanged();
		}
	}

	public void onAttach() {
	}
	
	public void setList(List list){
		books = list;
		notifyDataSetInvalidated();
	}

	@Override
	public void onDetach() {
	}
	

}
