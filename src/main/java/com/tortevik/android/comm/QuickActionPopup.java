/*
 * Popup of action items anchored to a view, drawn from quickaction_global with an up arrow, a down
 * arrow and a tracks container. Items are kept as ActionItems and only turned into views in show,
 * which measures the content, places it above the anchor or below when there is no room, points
 * one arrow at the anchor centre, picks an animation style, rebuilds the item views and shows the
 * window; the rail animation then runs on tracks.
 */
package com.tortevik.android.comm;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortevik.reader.booklib.R;

import java.util.ArrayList;

public final class QuickActionPopup extends BasePopup {
	private boolean animate;
	private final Animation railAnimation;
	private ViewGroup tracks;
	private final View rootView;
	private final ImageView arrowUp;
	private final ImageView arrowDown;
	private final LayoutInflater inflater;
	private final Context context;

	// 1: left, 2: right, 3: center, 4: chosen from the anchor position
	private int alignment;
	/**
	 * Holds ActionItem objects in the order added; each show inflates one action_item view per
	 * entry.
	 */
	private ArrayList items = new ArrayList();

	public QuickActionPopup(View anchor) {
		super(anchor);

		context = anchor.getContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.quickaction_global,
				null);

		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);

		setContentView(rootView);

		railAnimation = AnimationUtils.loadAnimation(anchor.getContext(),
				R.anim.rail);
		railAnimation.setInterpolator(new RailInterpolator(this));

		tracks = (ViewGroup) rootView.findViewById(R.id.tracks);

		// Value 4 makes show choose the animation side from where the anchor sits on screen.
		alignment = 4;
		animate = true;
	}

	/**
	 * Add items to QuickAction popup
	 */
	private void addItems() {
		String title;
		Drawable icon;
		View.OnClickListener listener;

		for (int i = 0; i < items.size(); i++) {
			title = ((ActionItem) items.get(i)).getTitle();
			icon = ((ActionItem) items.get(i)).getIcon();
			listener = ((ActionItem) items.get(i)).getListener();

			LinearLayout container = (LinearLayout) inflater.inflate(
					R.layout.action_item, null);

			ImageView img = (ImageView) container.findViewById(R.id.icon);
			TextView text = (TextView) container.findViewById(R.id.title);

			if (icon != null) {
				img.setImageDrawable(icon);
			} else {
				img.setVisibility(View.GONE);
			}

			if (title != null) {
				text.setText(title);
			} else {
				text.setVisibility(View.GONE);
			}

			if (listener != null) {
				container.setOnClickListener(listener);
			}

			container.setFocusable(true);
			container.setClickable(true);

			// Index i + 1 keeps the first child of tracks ahead of all item views, matching show,
			// which removes every child after the first.
			tracks.addView(container, i + 1);
		}
	}

	public final void resetAlignment() {
		alignment = 4;
	}

	public final void addItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or
	 * bottom of anchor view.
	 * 
	 */
	public final void show() {
		preShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = rootView.getMeasuredWidth();
		int rootHeight = rootView.getMeasuredHeight();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// Horizontally centred on screen: screen width 480 and content width 300 give xPos 90.
		int xPos = (screenWidth - rootWidth) / 2;
		int yPos = anchorRect.top - rootHeight;
		// 1: popup above the anchor, 0: popup below it
		int direct = 1;

		// Not enough room above: rootHeight 200 with anchor top 150 puts the popup at the anchor
		// bottom minus 9; with anchor top 400 it sits at 400 - 200 + 5 = 205.
		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom - 9;
			direct = 0;
		} else {
			yPos += 5;
			direct = 1;
		}

		// Above the anchor the down arrow points at it, below it the up arrow.
		int arrowPos = (direct != 0) ? R.id.arrow_down : R.id.arrow_up;

		int dxPos = anchorRect.centerX();

		ViewGroup.MarginLayoutParams arrowParams = null;
		ImageView showArrow = ((arrowPos == R.id.arrow_up) ? arrowUp
				: arrowDown);
		ImageView hideArrow = ((arrowPos == R.id.arrow_up) ? arrowDown
				: arrowUp);

		// The up arrow's measured width is used for either arrow.
		final int arrowWidth = arrowUp.getMeasuredWidth();

		arrowParams = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// Example: anchor centre x 240, xPos 90 and arrow width 20 give a left margin of 240 - 90
		// - 10 = 140.
		showArrow.setVisibility(View.VISIBLE);

		// Centres the visible arrow on the anchor's centre x; the margin counts from the popup's
		// left edge.
		arrowParams.leftMargin = dxPos - xPos - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
		// dxPos now becomes the arrow's left edge, which case 4 compares with quarters of the
		// screen width.
		dxPos = anchorRect.centerX() - (arrowUp.getMeasuredWidth() / 2);

		switch (alignment) {
		case 1:
			popup.setAnimationStyle((direct != 0) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);

			break;

		case 2:
			popup.setAnimationStyle((direct != 0) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);

			break;
		case 3:
			popup.setAnimationStyle(((direct != 0) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center));
			break;
		case 4:
			// With screen width 480, dxPos up to 120 picks the left style, 121 to 359 the centre
			// style, and 360 or more the right; up or down follows direct.
			if (dxPos <= screenWidth / 4) {
				popup.setAnimationStyle((direct != 0) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else {
				if (dxPos > screenWidth / 4
						&& dxPos < screenWidth / 4 * 3) {
					popup.setAnimationStyle((direct != 0) ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
				} else {
					popup.setAnimationStyle((direct != 0) ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
				}
			}
			break;
		}

		// Each call replaces the item views after the first child of tracks.
		tracks.removeViews(1, tracks.getChildCount() - 1);
		addItems();

		// Coordinates are on-screen with no gravity, matching getLocationOnScreen used for the
		// anchor.
		popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

		if (animate) {
			tracks.startAnimation(railAnimation);
		}

	}
}
