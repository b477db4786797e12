/*
 * Applies the seek bar value to the window's screen brightness while the user drags, and saves the
 * value to preferences when the drag ends.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.SeekBar;

/**
 * 进度条改变监听器
 */
final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    
    private ReaderActivity activity;
    
    BrightnessSeekListener(ReaderActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags above 2 are applied; progress is treated as a percentage, so 50 becomes
        // a brightness of 0.5f.
        if(fromUser && progress > 2) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            
            params.screenBrightness = progress / 100f;
            activity.getWindow().setAttributes(params);
        }
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}
    

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("com.tortevik.reader.booklib", Context.MODE_PRIVATE).edit();
        
        int b = seekBar.getProgress();
        
        // The stored value is floored at 2, so releasing at 0 or 1 saves 2. commit writes
        // synchronously before returning.
        editor.putInt("SCREEN_BRIGHTNESS", b >= 2 ? b : 2);
        editor.commit();
    }

}
