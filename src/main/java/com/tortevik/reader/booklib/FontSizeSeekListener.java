package com.tortevik.reader.booklib;

import android.content.SharedPreferences;
import android.widget.SeekBar;

/**
 * 字体大小控制监听器描述
 */
final class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    private ReaderActivity activity;
    
    /**
     * The progress last applied. It starts at 0 whatever the bar's initial position.
     */
    private int lastProgress;
    
    FontSizeSeekListener(ReaderActivity activity) {
        this.activity = activity;
        this.lastProgress = 0;
    }

    @Override
    public final void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        // Only user drags resize text live, and only after a change of more than 6 steps. For
        // example, moving from 0 to 7 sets size 22.
        if(arg2 && Math.abs(arg1 - lastProgress) > 6) {
            activity.readerView.setTextSize(arg1 + 15);
            lastProgress = arg1;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar arg0) {
        
    }

    @Override
    public final void onStopTrackingTouch(SeekBar arg0) {
        SharedPreferences.Editor  editor = activity.getSharedPreferences("com.tortevik.reader.booklib", 0).edit();
        
        editor.putInt("READER_FONT_SIZE", arg0.getProgress());
        editor.commit();
        
        // On release the exact progress is saved and applied, keeping size at progress + 15.
        activity.readerView.setTextSize(arg0.getProgress() + 15);
    }

}
