/*
 * Text view for the reader that remembers which text sits at the top and restores it after
 * configuration changes. Each scrollTo posts a ScrollTracker, which stores the top line's start
 * offset and the pixel offset into that line. dispatchConfigurationChanged posts a ScrollRestorer
 * 10 ms later, which scrolls back to that text once the new layout exists. Bottom padding is set
 * so the visible height holds a whole number of lines.
 */
package com.tortevik.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.TextView;

public class ReaderView extends TextView {
	/**
	 * -1 until the first tracked scroll; ScrollRestorer does nothing while it stays negative.
	 */
	int topLineStart = -1;
	int topLineOffset = 0;

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onCreateContextMenu(ContextMenu menu) {
	}

	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		updatePadding(true);
	}

	final void updatePadding(final boolean adjust) {
		if (getLayout() != null) {
			// Padding is set only when none exists yet or when adjust is false: height 1000 and
			// line height 48 give 20 lines, 960 pixels and a 40-pixel bottom pad.
			if (getTotalPaddingTop() + getTotalPaddingBottom() == 0 || !adjust)
				setPadding(
						0,
						0,
						0,
						getHeight() - getHeight() / getLineHeight()
								* getLineHeight());
		}
	}

	public boolean isInputMethodTarget() {
		return false;
	}

	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// Posted so the tracker reads the layout after the scroll has taken effect.
		this.post(new ScrollTracker(this));
	}

	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		this.postDelayed(new ScrollRestorer(this), 10);
	}
}
