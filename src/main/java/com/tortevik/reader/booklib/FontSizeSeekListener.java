/*
 * Sets the reader's text size from a seek bar, applying live changes only in coarse steps and
 * saving the final value when the drag ends.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

/**
 * 字体大小控制监听器描述
 */
final class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    private ReaderActivity activity;
    
    private int lastProgress;
    
    FontSizeSeekListener(ReaderActivity activity) {
        this.activity = activity;
        this.lastProgress = 0;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A size applies only once the bar moves more than 6 past the last applied value: from 0,
        // moving to 5 does nothing and moving to 7 sets size 22.
        if(fromUser && Math.abs(progress - lastProgress) > 6) {
            activity.readerView.setTextSize(progress + 15);
            lastProgress = progress;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor  editor = activity.getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE).edit();
        
        // Saves the raw progress, not the size, because the applied size is always progress plus
        // 15.
        editor.putInt("READER_FONT_SIZE", seekBar.getProgress());
        editor.commit();
        
        activity.readerView.setTextSize(seekBar.getProgress() + 15);
    }

}
