package com.tortevik.android.comm;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base for popups anchored to a view. Subclasses call setContentView, then preShow() to configure
 * the window before displaying it.
 */
public class BasePopup {

    protected final View anchor;
    protected final PopupWindow popup;

    private Drawable background = null;
    protected final WindowManager windowManager;

    private View contentView;

    public BasePopup(View anchor) {
        this.anchor = anchor;
        this.popup = new PopupWindow(anchor.getContext());

        // Touches outside the window dismiss the popup through DismissTouchListener.
        this.popup.setTouchInterceptor(new DismissTouchListener(this));

        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public final void setContentView(View root) {
        contentView = root;
        popup.setContentView(root);
    }

    /**
     * Configures the popup window (background, size, touch and focus) before it
     * is shown.
     */
    protected final void preShow() {
        // preShow() fails fast if no content view was set.
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // PopupWindow only reacts to outside touches when it has a background, so an empty
        // BitmapDrawable is used when none is set.
        if (background == null)
            popup.setBackgroundDrawable(new BitmapDrawable());
        else
            popup.setBackgroundDrawable(background);

        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setContentView(contentView);
    }

    /**
     * Dismiss the popup window.
     */
    public final void dismiss() {
        popup.dismiss();
    }
}
