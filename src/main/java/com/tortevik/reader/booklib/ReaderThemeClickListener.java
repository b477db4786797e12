/*
 * Applies the tapped reader theme and stores its id in the booklib preferences.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.tortevik.reader.ReaderTheme;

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
        // Items in this list are ReaderTheme objects.
        ReaderTheme theme = (ReaderTheme) parent.getItemAtPosition(pos);
        SharedPreferences.Editor editor = activity.getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE).edit();
        
        // Only the theme id is stored, under READER_THEME. It is committed before applyTheme runs,
        // so the choice is saved even if applying the theme throws.
        editor.putInt("READER_THEME", theme.getId());
        editor.commit();
        
        activity.applyTheme(theme);
    }
}
