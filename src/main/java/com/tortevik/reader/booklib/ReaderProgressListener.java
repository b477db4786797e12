/*
 * When a book finishes opening, scrolls the reader to the given read position through the movement
 * controller; if no controller exists yet, the position is dropped.
 */
package com.tortevik.reader.booklib;

import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ReadPosition;

/**
 * 书籍打开后跳转到阅读位置
 */
final class ReaderProgressListener implements BookOpenListener {
    
    private ReaderActivity activity;
    
    ReaderProgressListener(ReaderActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void openBook(Book book, ReadPosition position) {
        if(activity.movementController != null) {
            activity.movementController.onScrollPosition(position);
        }
    }
}
