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
    public final void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        // Progress is in hundredths: 1234 shows integer 12 and fraction 34.
        integerView.setText(String.valueOf(arg1 / 100));
        // Same as arg1 % 100 for non-negative progress.
        fractionView.setText(String.valueOf(arg1 - arg1 / 100 * 100));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar arg0) {
        
    }

    @Override
    public final void onStopTrackingTouch(SeekBar arg0) {

    }
}
