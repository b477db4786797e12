/*
 * Makes a target view visible when an animation ends, so the view keeps its earlier visibility
 * while the animation runs; start and repeat events are ignored.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.view.animation.Animation;

/**
 * 动画监听器描述
 */
final class ShowAfterAnimationListener implements Animation.AnimationListener {
    private final View targetView;
    private ReaderActivity activity;
    
    ShowAfterAnimationListener(ReaderActivity activity, View v) {
        this.activity = activity;
        this.targetView = v;
    }
    
    @Override
    public final void onAnimationEnd(Animation animation) {
        targetView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {
        
    }
    
    @Override
    public final void onAnimationStart(Animation animation) {
        
    }
}
