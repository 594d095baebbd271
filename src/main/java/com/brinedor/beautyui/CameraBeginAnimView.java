package com.brinedor.beautyui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A cover over the camera preview that fades out when the camera opens.
 */
public class CameraBeginAnimView extends View {

    public CameraBeginAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the cover, fades it out over 500 ms and hides it when the fade ends.
     */
    public void startAnim() {
        setVisibility(View.VISIBLE);

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(View.INVISIBLE);
                    }
                });
        startAnimation(animation);
    }
}
