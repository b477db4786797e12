/*
 * Value holder for one action shown by QuickActionPopup; icon and listener can be set, the title
 * is only read, and null members leave that view hidden or unwired.
 */
package com.tortevik.android.comm;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class ActionItem {

	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public final String getTitle() {
		return title;
	}

	public final void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public final void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public final Drawable getIcon() {
		return icon;
	}

	public final View.OnClickListener getListener() {
		return listener;
	}

}
