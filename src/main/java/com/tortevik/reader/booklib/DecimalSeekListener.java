/*
 * Mirrors a seek bar's integer progress into two text views, splitting it into a whole part and
 * hundredths.
 */
package com.tortevik.reader.booklib;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 小数部分对话框描述
 */
final class DecimalSeekListener implements SeekBar.OnSeekBarChangeListener {

    private final TextView integerView;
    private final TextView fractionView;
    private ReaderActivity activity;
    
    DecimalSeekListener(ReaderActivity activity, TextView integer, TextView fraction) {
        this.activity = activity;
        this.integerView = integer;
        this.fractionView = fraction;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 1234 shows 12 and 34, and 1205 shows 12 and 5, with no zero padding on
        // the fraction. The views update on every change, including programmatic ones, because
        // fromUser is ignored.
        integerView.setText(String.valueOf(progress / 100));
        // Same as progress % 100 for non-negative progress.
        fractionView.setText(String.valueOf(progress - progress / 100 * 100));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
