/*
 * LinearLayout that can be checked: when checked it adds the platform state_checked to its
 * drawable state, so selector backgrounds on it show the checked look.
 */
package com.tortevik.android.comm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class QuickActionItem extends LinearLayout implements Checkable {

	private final static int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean checked;

	public QuickActionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so mergeDrawableStates has room for the checked state.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}

		return drawableState;
	}

	/**
	 * Drawable state is refreshed only when the value actually changes.
	 */
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	public void toggle() {
		setChecked(!checked);
	}
}
