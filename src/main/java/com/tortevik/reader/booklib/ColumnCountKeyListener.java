package com.tortevik.reader.booklib;

import android.content.Context;

/**
 * Lets only a column count from 1 to 9 be typed.
 */
final class ColumnCountKeyListener extends NumberKeyListener {
	private static final char[] COUNTS = "123456789".toCharArray();

	ColumnCountKeyListener(Context context) {
		super(context);
	}

	@Override
	protected char[] getAcceptedChars() {
		return COUNTS;
	}
}
