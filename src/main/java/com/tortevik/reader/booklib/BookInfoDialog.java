/*
 * Shows a book's title, author, press, plot, read progress and cover in a dialog, and loads the
 * cover asynchronously when it is not ready. setBook must be called before show, which rebuilds
 * the content view and fills every field on each call. When no cover is cached, show registers the
 * dialog as the book's change listener and starts prepareThumb. The completion or failure callback
 * then stores the result and calls updateViews, which hides the waiting indicator and shows either
 * the bitmap or a title placeholder. The cached bitmap is recycled when a different book is set.
 */
package com.tortevik.reader.booklib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ThumbSpec;

/**
 * 书本信息对话框实现类
 */
public final class BookInfoDialog  extends Dialog implements ChangeListener {
    
    private Book book;
    private Bitmap thumb;
    /**
     * Thumbnail spec passed to prepareThumb, built once per dialog from fixed values and a decoded
     * drawable.
     */
    private ThumbSpec thumbSpec;
    
    public BookInfoDialog(Context context) {
        super(context, R.style.Custome_Dialog);
        thumbSpec = new ThumbSpec(150,212, 
            7.0f, 0.0f, BitmapFactory.decodeResource(getContext().getResources(), 
                R.drawable.poster_glass_noedge));
    }
    
    private void updateViews() {
        findViewById(R.id.waiting_book_thumb).setVisibility(View.GONE);
        
        // With a bitmap, the placeholder layout is hidden and the image is shown on a transparent
        // background; without one, the title goes into the placeholder instead.
        if(this.thumb != null) {
            findViewById(R.id.thumb_layout).setVisibility(View.GONE);
            findViewById(R.id.book_thumb).setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) findViewById(R.id.book_thumb)).setImageBitmap(this.thumb);
        } else {
            ((TextView) findViewById(R.id.book_info_title)).setText(book.getTitle());
            findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
        }
    }
    
    public final void setBook(Book book) {
        // Only a different book, judged by equals, drops the cached bitmap; setting the same book
        // again keeps it, so show can reuse it without reloading.
        if(this.book == null || !this.book.equals(book)) {
            this.book = book;
            
            if(this.thumb != null && !this.thumb.isRecycled()) {
                this.thumb.recycle();
                this.thumb = null;
            }
        }
    }

    @Override
    public final void onNotifyDataChanged(Object sender, int dataId, Object args) {
        switch(dataId) {
        case Book.DATA_CHANGE_BY_THUMB_COMPLETE:
            // Reads the bitmap from whichever book is current when the callback arrives.
            this.thumb = book.getThumb();
            updateViews();
            
            break;
        case Book.DATA_CHANGE_BY_THUMB_FAIL:
            this.thumb = null;
            updateViews();
            break;
        }
    }
    
    @Override
    public final void show() {
        setContentView(R.layout.book_info);
        
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        
        ((TextView) findViewById(R.id.book_title)).setText(book.getTitle());
        ((TextView) findViewById(R.id.book_author)).setText(book.getAuthor());
        ((TextView) findViewById(R.id.book_press)).setText(book.getPress());
        ((TextView) findViewById(R.id.book_plot)).setText(book.getPlot());
        
        
        // With no restore point the progress stays 0. Example: 45.678 shows as "45.68%" and sets
        // the bar to 45 because the cast truncates, and 3.5 shows as "03.50%".
        float value = 0;
        
        if(book.getRestorePoint() != null) {
            value = book.getRestorePoint().getProgress();
        }
        
        ((TextView) findViewById(R.id.book_read_progress_text)).setText(String.format("%1$05.2f%%", value));
        ((ProgressBar) findViewById(R.id.book_read_progress)).setProgress((int) value);
        
        // Stays hidden until updateViews chooses between the cover and the title placeholder.
        findViewById(R.id.thumb_layout).setVisibility(View.GONE);
        
        if(this.thumb == null) {
            if(!book.isThumbReday()) {
                book.setDataChangedListener(this);
                findViewById(R.id.book_thumb).setBackgroundColor(Color.BLACK);
                findViewById(R.id.waiting_book_thumb).setVisibility(View.VISIBLE);
                book.prepareThumb(this.thumbSpec);
            } else {
                this.thumb = book.getThumb();
                updateViews();
            }
        } else {
            updateViews();
        }
        
        super.show();
    }
}
