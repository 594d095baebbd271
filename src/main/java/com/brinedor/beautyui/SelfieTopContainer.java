package com.brinedor.beautyui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The selfie camera's top bar with the flash, settings and switch-camera buttons.
 */
public class SelfieTopContainer extends FrameLayout implements View.OnClickListener {

    public interface TopBarListener {
        void onFlashClick();

        void onSettingClick(int offsetY);

        void onSwitchCameraClick();
    }

    private TopBarListener listener;
    private ImageView flashView;

    public SelfieTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(getContext(), R.layout.selfie_top_container, this);

        flashView = findViewById(R.id.btn_selfie_flash);
        flashView.setOnClickListener(this);
        findViewById(R.id.btn_selfie_setting).setOnClickListener(this);
        findViewById(R.id.btn_selfie_switch).setOnClickListener(this);
    }

    public void setListener(TopBarListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the back camera's flash index as the flash button's image level.
     */
    public void setFlashFlag(int flag) {
        flashView.setImageLevel(flag);
    }

    /**
     * Sets the flash button's visibility and icon.
     */
    public void setFlashState(int visibility, int resId) {
        flashView.setVisibility(visibility);
        flashView.setImageResource(resId);
    }

    /**
     * The settings click passes the bar's bottom edge on screen, where the menu opens.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        if (v == flashView) {
            listener.onFlashClick();
        } else if (v.getId() == R.id.btn_selfie_setting) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            listener.onSettingClick(location[1] + getHeight());
        } else {
            listener.onSwitchCameraClick();
        }
    }
}
