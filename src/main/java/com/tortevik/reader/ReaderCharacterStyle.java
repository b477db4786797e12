/*
 * Span that changes nothing in drawing; LocalBookMovement counts its instances to subtract
 * indentation from progress.
 */
package com.tortevik.reader;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class ReaderCharacterStyle extends CharacterStyle implements UpdateAppearance {

	@Override
	public void updateDrawState(TextPaint tp) {
	}

}
