/*
 * Runnable that writes a fixed progress value into a text view as a zero-padded percentage with
 * two decimals, for example 7.5 as "07.50%" and 100 as "100.00%".
 */
package com.tortevik.reader.booklib;

import android.widget.TextView;

/**
 * 更新进度条文本描述
 */
final class ProgressTextUpdater implements Runnable {
    private final TextView textView;
    private final float progressValue;
    private ReaderActivity activity;
    
    ProgressTextUpdater(ReaderActivity activity, TextView tv, float value) {
        this.activity = activity;
        this.textView = tv;
        this.progressValue = value;
    }
    
    @Override
    public final void run() {
        textView.setText(String.format("%1$05.2f%%", progressValue));
    }
}
