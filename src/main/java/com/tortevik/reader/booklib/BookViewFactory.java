package com.tortevik.reader.booklib;

import android.view.Display;
import android.view.View;

import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.ThumbSpec;

/**
 * 书籍视图工厂描述
 */
public interface BookViewFactory {
    
    /**
     * 获取每屏的书籍格数
     */
    int getPageSize();

    /**
     * 重用现有的
     * @param book 书籍对象
     * @param convertView 要重用的的视图
     * @return 如果成功会返回View
     */
    View reuseView(View convertView, Book book);
    
    /**
     * 创建视图，如果创建成功，则返回该view
     * @param book 书籍对象
     * @param convertView 要重用的的视图
     * @return 如果创建成功会返回View
     */
    View createView(Book book, View convertView);
    
    /**
     * 设置当前显示模式
     * @param d 显示模式
     */
    void setDisplay(Display d);
    
    /**
     * 更新书籍数据
     * @param book 书籍对象
     */
    void updateBook(Book book);

    /**
     * 获取缩略图规格
     */
    ThumbSpec getThumbSpec();
    
    /**
     * BookAdapter.setBooks calls this before invalidating, whenever the book list is replaced.
     */
    void onDetach();
}
