package com.tortevik.reader.booklib;

import android.content.SharedPreferences;
import android.widget.SeekBar;

/**
 * 字体间距滚动控制描述
 */
final class LineSpacingSeekListener implements SeekBar.OnSeekBarChangeListener{
    
    private ReaderActivity activity;
    
    /**
     * The progress last applied live. It starts at 0.
     */
    private int lastProgress;
    
    LineSpacingSeekListener(ReaderActivity activity) {
        this.activity = activity;
        this.lastProgress = 0;
    }
    @Override
    public final void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        // Only user drags apply spacing live, and only after a jump of more than 4 steps. The
        // progress is the first argument, with a multiplier of 1.0.
        if(arg2 && Math.abs(lastProgress - arg1) > 4) {
            activity.readerView.setLineSpacing(arg1, 1.0f);
            lastProgress = arg1;
        }
    }
    @Override
    public final void onStartTrackingTouch(SeekBar arg0) {
        
    }
    @Override
    public final void onStopTrackingTouch(SeekBar arg0) {
        SharedPreferences.Editor  editor = activity.getSharedPreferences("com.tortevik.reader.booklib", 0).edit();
        
        editor.putInt("READER_LINE_SPACE", arg0.getProgress());
        editor.commit();
        
        // On release the exact progress is saved under READER_LINE_SPACE and applied.
        activity.readerView.setLineSpacing(arg0.getProgress(), 1.0f);
    }
}
