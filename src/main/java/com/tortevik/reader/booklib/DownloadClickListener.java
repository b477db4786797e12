/*
 * Starts downloading the selected network book into the preferred folder and shows the download
 * dialog, unless a count-and-points check opens dialog 6 instead.
 */
package com.tortevik.reader.booklib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.tortevik.reader.data.NetBook;

import net.youmi.android.appoffers.YoumiPointsManager;

/**
 * 下载书籍描述
 */
final class DownloadClickListener implements View.OnClickListener {
    
    private BookLibActivity activity;
    
    DownloadClickListener(BookLibActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View arg0) {
        SharedPreferences prefs = activity.getSharedPreferences("com.tortevik.reader", 0);
        
        // Blocks only when more than 10 downloads are recorded and the queried points are below 4:
        // a count of 11 with 3 points shows the dialog, and a count of 10 never does.
        if(prefs.getInt("BOOK_DOWNLOAD_COUNT", 0) > 10 && YoumiPointsManager.queryPoints(activity) < 4) {
            activity.showDialog(6);
        } else {
            if(activity.ensureLocalFolder()) {
                // The download runs on a clone, so the listener and download state attach to the
                // copy rather than to the shared selected book.
                NetBook book = (NetBook) ((NetBook) activity.selectedBook).clone();
                
                book.setDataChangedListener(activity);
                
                SharedPreferences p = PreferenceManager.
                getDefaultSharedPreferences(activity);
                
                book.downloadBook(p.getString("preference_floder", null));
                BookLibActivity.showDownloadDialog(activity, book, book.getTitle());
            }
        }
        
        // The menu closes on every path, including when ensureLocalFolder fails.
        activity.actionMenu.dismiss();
    }
}
