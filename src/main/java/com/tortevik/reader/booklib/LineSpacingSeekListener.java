/*
 * Sets the reader's line spacing from a seek bar, applying live changes in steps and saving the
 * final value when the drag ends.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

/**
 * 字体间距滚动控制描述
 */
final class LineSpacingSeekListener implements SeekBar.OnSeekBarChangeListener{
    
    private ReaderActivity activity;
    
    private int lastProgress;
    
    LineSpacingSeekListener(ReaderActivity activity) {
        this.activity = activity;
        this.lastProgress = 0;
    }
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A change applies only after the bar moves more than 4 from the last applied value: from
        // 0, moving to 4 is ignored and moving to 5 applies. Progress is passed as the first
        // setLineSpacing argument, with 1.0f as the second.
        if(fromUser && Math.abs(lastProgress - progress) > 4) {
            activity.readerView.setLineSpacing(progress, 1.0f);
            lastProgress = progress;
        }
    }
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        
    }
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor  editor = activity.getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE).edit();
        
        // Saves the raw progress, then applies it again so the final position takes effect even
        // when the last step was below the threshold.
        editor.putInt("READER_LINE_SPACE", seekBar.getProgress());
        editor.commit();
        
        activity.readerView.setLineSpacing(seekBar.getProgress(), 1.0f);
    }
}
