package com.tortevik.reader.booklib;

import android.view.Display;
import android.widget.ListAdapter;

import com.tortevik.reader.data.Book;

/**
 * 书籍列表视图模型
 */
public interface BookListAdapter extends ListAdapter {
    /**
     * 获取当前绑定的书籍视图工厂
     * @return the view factory
     */
    BookViewFactory getViewFactory();
    
    /**
     * 设置显示当前模式
     * @param d
     */
    void setDisplay(Display d);
    
    /**
     * 设置视图生成工厂
     * @param vf BookViewFactory
     */
    void setViewFactory(BookViewFactory vf);
    
    /**
     * 删除指定书籍
     * @param b Book
     */
    void removeBook(Book b);
    
    /**
     * Hooks for when the adapter is attached to or detached from its list.
     */
    void onAttach();
    void onDetach();
    
    /**
     * Called just before leaving the list to open the reader or a book dialog.
     */
    void onRefresh();
}
