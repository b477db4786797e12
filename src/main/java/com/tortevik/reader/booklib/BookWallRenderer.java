/*
 * Lays out books as a grid of cover tiles and caches their thumbnail bitmaps. setDisplay must run
 * first: it derives column width, tile size, page size and ThumbSpec from the screen and rebuilds
 * the cache. createView returns a finished tile from a cached or ready thumbnail, or null while
 * one is pending so the adapter shows reuseView's placeholder. updateBook later redraws the
 * matching holder. Bitmaps evicted from the cache, or arriving for a book no holder shows, are
 * recycled.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortevik.android.comm.EntryFilter;
import com.tortevik.android.comm.PageCache;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ThumbSpec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BookWallRenderer implements EntryFilter,BookViewFactory{
	private ThumbSpec thumbSpec;
	private Context context;
	private AbsListView.LayoutParams itemLayoutParams;
	private PageCache thumbCache;
	private LayoutInflater inflater;
   /**
    * Tile height is width times ratio; gap and shadow are fractions of the column width passed to
    * ThumbSpec, e.g. 7.9 and 1.58 pixels for a 158-pixel column.
    */
   private final float ratio = 1.415f;
    private final float gap = 0.05f;
    private final float shadow = 0.01f;
	
	/**
	 * Holders created or reused since the last setDisplay; updateBook searches it by book and
	 * onDetach clears their backgrounds.
	 */
	private List holders = new ArrayList();
	
	private int stateTitle = 0;
	private int stateThumb = 1;
	private int stateWait = 2;
	
	private int columnWidth;
	private int pageSize;
    private final int spacing = 2;
	
	public BookWallRenderer(Context context){
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private void bindTitle(BookItemViewHolder viewHolder,Book book){
		viewHolder.setLayoutParams(itemLayoutParams);
		viewHolder.setBook(book);
		// Breaks the title into lines at spaces and after ASCII or full-width colons, e.g. "A B:C"
		// becomes "A\nB:\nC".
		viewHolder.titleView.setText(book.getTitle().replace(" ","\n").replace(":",":\n").replace("：",":\n"));
		viewHolder.titleView.setVisibility(View.VISIBLE);
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.getView().setBackgroundResource(R.drawable.untitled_book);
	}
	private void bindThumb(BookItemViewHolder viewHolder,Book book,Bitmap thumb){
		viewHolder.setLayoutParams(itemLayoutParams);
		viewHolder.setBook(book);
		viewHolder.titleView.setVisibility(View.GONE);
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.getView().setBackgroundDrawable(new BitmapDrawable(thumb));
	}
	
	private void rebuildCache(){
		onDetach();
		// The cache gets twice pageSize, 30 for a pageSize of 15, and this renderer is registered
		// as its eviction listener so accept recycles evicted bitmaps.
		thumbCache = new PageCache(pageSize*2);
		thumbCache.setEvictionListener(this);		
	}
	
	private BookItemViewHolder createHolder(){
		View view = inflater.inflate(R.layout.book_wall_view, null);
		BookItemViewHolder holder = new BookItemViewHolder(this,view);
		holder.titleView = (TextView)view.findViewById(R.id.book_title);
		holder.progressBar = (ProgressBar)view.findViewById(R.id.book_thumb_wait);
		view.setTag(holder);
		holders.add(holder);
		return holder;		
	}
	
	@Override
	public int getPageSize() {		
		return pageSize;
	}

	@Override
	public View reuseView(View reusedView, Book book) {
		BookItemViewHolder holder ;
		if(reusedView ==null){
			holder = createHolder();		
		}else{
			holder = (BookItemViewHolder)reusedView.getTag();
			// A holder from before the display was set again is registered anew, so updateBook
			// finds it.
			if(!holders.contains(holder))
				holders.add(holder);
		}
		holder.setLayoutParams(itemLayoutParams);	
		holder.setBook(book);
		holder.titleView.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.getView().setBackgroundResource(R.drawable.thumb_override);
		return holder.getView();
	}	

	@Override
	public View createView(Book book, View reusedView) {
		View view = null;
		int state = -1 ;	
		
		// a ready thumb is cached first, then the state is read from the cache
		do{
			// A cached null value, stored by updateBook when a ready book had no thumbnail,
			// selects the title tile.
			if(thumbCache.containsKey(book.getId())){
				state = thumbCache.get(book.getId())==null?stateTitle:stateThumb;
				break;
			}else if(!book.isThumbReday()){
				state = stateWait;
				break;
			}else {
				if(book.isThumbReday()){
					// A ready but uncached thumbnail is put in, and the next pass finds it cached
					// and picks the thumbnail tile.
					thumbCache.put(book.getId(), book.getThumb());
				}
			}
		}while(true);
		
		switch(state){
		case 0:
			BookItemViewHolder viewHolder = reusedView==null ? createHolder() : (BookItemViewHolder)reusedView.getTag();			
			bindTitle(viewHolder,book);
			view = viewHolder.getView();
			break;
		case 1:
			Bitmap bitmap = (Bitmap)thumbCache.get(book.getId());
			viewHolder = reusedView==null ? createHolder() : (BookItemViewHolder)reusedView.getTag();			
			bindThumb(viewHolder,book,bitmap);
			view = viewHolder.getView();
			break;
		// Pending thumbnail: view stays null, which tells the adapter to request the thumbnail and
		// show reuseView's placeholder.
		case 2:			
			break;
		}
		return view;
	}

	@Override	
	public void setDisplay(Display display) {
		int numColumns ;
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			numColumns =ReaderPreferenceActivity.getLandscapeColumnCount(context) ;
		}else{
			numColumns =ReaderPreferenceActivity.getPortraitColumnCount(context) ;
		}
		// Columns share the width minus 2-pixel spacing between them, e.g. (480 - 2*2) / 3 = 158
		// for three columns on a 480-pixel screen.
		columnWidth = (display.getWidth()-(numColumns-1)*spacing)/numColumns;		
		// 800 / (158*1.415 = 223.57) = 3.58, which ceils to 4 rows. Then pageSize = (4+1)*3 = 15,
		// one spare row.
		int rowCount = (int)Math.ceil(display.getHeight()/(columnWidth*ratio));		
		pageSize = (rowCount+1)*numColumns;
		
		itemLayoutParams = new AbsListView.LayoutParams(columnWidth,(int)(columnWidth*ratio));
		// The placeholder bitmap is decoded only on the first call and carried over into each new
		// ThumbSpec.
		thumbSpec = new ThumbSpec(columnWidth,(int)(columnWidth*ratio),columnWidth*gap,columnWidth*shadow,thumbSpec==null?BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_override):thumbSpec.getBitmap());
		// Old holders are dropped; reuseView registers a holder again when its view comes back.
		holders.clear();
		this.rebuildCache();
	}

	@Override
	public void updateBook(Book book) {
		if(book.isThumbReday()){
			BookItemViewHolder view = null;
			for(Iterator it=holders.iterator();it.hasNext();){
				BookItemViewHolder holder=(BookItemViewHolder)it.next();
				// Only the first holder showing this book is redrawn.
				if(holder.getBook().equals(book)){
					view = holder;
					break;
				}
			}
			Bitmap thumb = book.getThumb();
			if(view!=null){
				// The thumbnail, even null, is cached so createView can later redraw the tile
				// without preparing it again.
				thumbCache.put(book.getId(),thumb);
				if(thumb ==null){
					bindTitle(view,book);
				}else
					bindThumb(view,book,thumb);
			}else if(thumb != null && !thumb.isRecycled()){
				// No tracked tile shows this book, so its bitmap is freed instead of cached.
				thumb.recycle();
			}
		}
	}

	@Override
	public boolean accept(Map.Entry entry) {
		Bitmap bitmap = (Bitmap)entry.getValue();
		if(bitmap!=null&&!bitmap.isRecycled())
			bitmap.recycle();
		return true;
	}

	@Override
	public ThumbSpec getThumbSpec() {
		return thumbSpec;
	}

	@Override
	public void onDetach() {
		if(this.thumbCache!=null){
			// Tiles drop their backgrounds before the cache is cleared, so no tile keeps a cached
			// bitmap as its background.
			for(Iterator it=holders.iterator();it.hasNext();){
				((BookItemViewHolder)it.next()).getView().setBackgroundDrawable(null);
			}
			thumbCache.clear();
		}
	}
}
