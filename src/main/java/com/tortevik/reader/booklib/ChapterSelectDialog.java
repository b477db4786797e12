/*
 * Shows a book's chapters or bookmarks in one list, switched by a radio group, and reports the
 * chosen reading position to a BookOpenListener after dismissing itself. setBook resets the cached
 * adapters and loads the current tab. Chapters not yet ready are prepared asynchronously, with
 * this dialog as the book's listener, while a waiting view shows. chapterMode records the active
 * tab so a late chapter load does not replace a visible bookmark list. In bookmark mode a context
 * menu offers go to, delete and clear.
 */
package com.tortevik.reader.booklib;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.Bookmark;
import com.tortevik.reader.data.Chapter;
import com.tortevik.reader.data.ReadPosition;

public final class ChapterSelectDialog extends Dialog implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, ChangeListener{
	private Book book;
	private BookOpenListener listener;
	private ListView listView;
	private View waitingView;
	private ArrayAdapter chapterAdapter;
	private ArrayAdapter bookmarkAdapter; 
	private boolean chapterMode= true; 

	public ChapterSelectDialog(Context context) {
		super(context, R.style.Theme_TransparentDialog);
		setContentView(R.layout.chapter_select);
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.chapter_type_radio);
		radioGroup.setOnCheckedChangeListener(this);

		waitingView = findViewById(R.id.chapter_waiting);
		listView = (ListView)findViewById(R.id.chapter_choice_list);
	}	

	private void loadChapters(){
		if(book.isChapterReday()){
			showChapters();
		}else{
			waitingView.setVisibility(View.VISIBLE);
			// The listener is set before prepareChapter so the completion event reaches
			// onNotifyDataChanged.
			book.setDataChangedListener(this);
			book.prepareChapter();
		}
	}

	private void showList(ListAdapter adapter){	
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	private void showChapters(){		
		// The adapter is kept even in bookmark mode, so switching back to chapters shows it
		// without reloading.
		chapterAdapter = new ArrayAdapter(getContext(),android.R.layout.simple_list_item_1,book.getChapters());
		if(waitingView.getVisibility()==View.VISIBLE)
			waitingView.setVisibility(View.GONE);

		if(chapterMode){			
			showList(chapterAdapter);
		}
	}
	private void showBookmarks(){	
		// Rebuilt on each call, which is how delete and clear show the new bookmark list.
		bookmarkAdapter = new ArrayAdapter(getContext(),android.R.layout.simple_list_item_1,book.getBookmarks());
		showList(bookmarkAdapter);
	}
	
	public void setListener(BookOpenListener listener){
		this.listener = listener;
	}
	public void setBook(Book book) {
		this.book = book;
		// Adapters from the previous book are dropped so the tabs reload for this one.
		this.chapterAdapter = null;
		this.bookmarkAdapter = null;
		listView.setAdapter(null);
		listView.invalidate();
		if(chapterMode)
			loadChapters();
		else
			showBookmarks();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId==R.id.tab_chapter){
			// The context menu belongs only to the bookmark tab, so it is removed here.
			this.unregisterForContextMenu(listView);
			chapterMode= true;
			if(chapterAdapter!=null){
				showList(chapterAdapter);
			}else{
				loadChapters();
			}
		}else if(checkedId==R.id.tab_bookmark){
			registerForContextMenu(listView);
			listView.setOnCreateContextMenuListener(this);	
			chapterMode= false;
			// A chapter load may still be running; hiding the waiting view keeps it off the
			// bookmark list.
			if(waitingView.getVisibility()==View.VISIBLE)
				waitingView.setVisibility(View.GONE);
			if(bookmarkAdapter!=null){
				showList(bookmarkAdapter);
			}else{
				showBookmarks();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = new MenuInflater(this.getContext());
		inflater.inflate(R.menu.bookmark_context,menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {	
		// The long-pressed row's position picks the bookmark from bookmarkAdapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();		
		Bookmark bookmark = (Bookmark) bookmarkAdapter.getItem(info.position);
		switch(item.getItemId()){
		case R.id.bookmark_to:
			dismiss();
			if(listener!=null)
				listener.openBook(book,bookmark);
			return true;
		case R.id.bookmark_delete:
			book.deleteBookmarks(bookmark.getId());
			showBookmarks();
			return true;
		case R.id.bookmark_clear:
			book.clearBookmarks();
			showBookmarks();	
			return true;
		}	
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		dismiss();
		if(listener!=null){
			Object chapter =  parent.getItemAtPosition(pos);
			// Chapter rows give their stored position, and any other row, such as a bookmark row,
			// is cast to ReadPosition.
			ReadPosition position = chapter instanceof Chapter ? ((Chapter)chapter).getPosition() : (ReadPosition)chapter;
			listener.openBook(book, position);
		}
	}

	@Override
	public void onNotifyDataChanged(Object sender, int state, Object args) {
		switch (state) {
		// chapter list is ready
		case Book.DATA_CHANGE_BY_CHAPTER_COMPLETE:
			showChapters();			
			break;
		default:
			break;
		}
		
	}
}
