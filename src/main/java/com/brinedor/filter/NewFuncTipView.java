package com.brinedor.filter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import unnamed.DensityUtil;

/**
 * A tip that slides from side to side, showing that a swipe changes the camera tab.
 */
public class NewFuncTipView extends TextView {

    public NewFuncTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the tip text, below the anchor when one is given, and slides it 40 dp each way until
     * the view is hidden.
     */
    public void startSwipeViewAnim(String tip, Rect anchor) {
        setText(tip);

        if (anchor != null) {
            setY(anchor.bottom);
        }

        int deltaX = DensityUtil.dip2px(getContext(), 40);
        Animation animation = new TranslateAnimation(-deltaX, deltaX, 0, 0);
        animation.setDuration(800);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        startAnimation(animation);
    }
}
