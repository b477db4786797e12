/*
 * Combines an integer field and a hundredths field into one progress value and scrolls the reader
 * to it.
 */
package com.tortevik.reader.booklib;

import android.content.DialogInterface;
import android.widget.TextView;

/**
 * 输入对话框点击监听描述
 */
final class DecimalInputDialogListener implements DialogInterface.OnClickListener{
    private final TextView integerInput, fractionInput;
    private ReaderActivity activity;
    
    DecimalInputDialogListener(ReaderActivity activity, TextView integerInput, TextView fractionInput) {
        this.activity = activity;
        this.integerInput = integerInput;
        this.fractionInput = fractionInput;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String str = String.valueOf(integerInput.getText());
        
        // Empty text counts as 0; non-numeric text makes Integer.valueOf throw
        // NumberFormatException.
        int integer = "".equals(str) ? 0 : Integer.valueOf(str);
        
        str = String.valueOf(fractionInput.getText());
        int fraction = "".equals(str) ? 0 : Integer.valueOf(str);
        
        // The fraction is read as hundredths: "12" and "5" give 12.05, while "12" and "50" give
        // 12.5.
        float value = ((integer * 100) + fraction) / 100f;
        
        activity.movementController.onScrollProgress(value);
    }
};
