/*
 * Accepts only the ten digits as typed input and reports a plain number input type;
 * ColumnCountKeyListener narrows this further by overriding the accepted characters.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.text.InputType;

/**
 * Lets only digits be typed into a numeric preference.
 */
class NumberKeyListener extends android.text.method.NumberKeyListener {
	private static final char[] DIGITS = "0123456789".toCharArray();

	NumberKeyListener(Context context) {
	}

	@Override
	protected char[] getAcceptedChars() {
		return DIGITS;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}
}
