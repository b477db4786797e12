/*
 * Touch interceptor that BasePopup installs: an ACTION_OUTSIDE event dismisses the owner's popup
 * and is consumed, and every other event returns false so the window handles it normally.
 */
package com.tortevik.android.comm;

import android.view.MotionEvent;
import android.view.View;

final class DismissTouchListener implements View.OnTouchListener {

    private BasePopup owner;

    DismissTouchListener(BasePopup owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // 点击屏幕其他区域自动隐藏弹出窗口
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            owner.popup.dismiss();

            return true;
        }

        return false;
    }

}
