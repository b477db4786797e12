package com.tortevik.reader.booklib;

import android.content.Context;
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
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Items in this list are CoverImage objects.
        CoverImage ci = (CoverImage) parent.getItemAtPosition(pos);
        SharedPreferences.Editor editor = activity.getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE).edit();
        
        // The theme id is committed to the booklib preferences under READER_THEME before the theme
        // is applied.
        editor.putInt("READER_THEME", ci.getId());
        editor.commit();
        
        activity.applyTheme(ci);
    }
}
