package com.tortevik.android.comm;

import android.view.animation.Interpolator;

/**
 * The rail animation's interpolator: the items slide in, pass their place a little and settle
 * back.
 */
final class RailInterpolator implements Interpolator {
	RailInterpolator(QuickActionPopup popup) {
	}

	@Override
	public float getInterpolation(float t) {
		t -= 1.0f;
		return t * t * (3.0f * t + 2.0f) + 1.0f;
	}
}
