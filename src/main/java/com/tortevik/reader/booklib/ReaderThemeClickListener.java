package com.tortevik.reader.booklib;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.tortevik.reader.CoverImage;

/**
 * 皮肤选择监听器描述
 */
final class ReaderThemeClickListener implements AdapterView.OnItemClickListener {
    
    private ReaderActivity activity;
    
    ReaderThemeClickListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
        // Items in this list are CoverImage objects.
        CoverImage ci = (CoverImage) arg0.getItemAtPosition(pos);
        SharedPreferences.Editor editor = activity.getSharedPreferences("com.tortevik.reader.booklib", 0).edit();
        
        // The theme id is committed to the booklib preferences under READER_THEME before the theme
        // is applied.
        editor.putInt("READER_THEME", ci.getId());
        editor.commit();
        
        activity.applyTheme(ci);
    }
}
