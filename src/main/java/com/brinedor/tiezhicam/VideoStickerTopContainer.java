/*
 * Builds the camera's top bar in code as a row of four equally weighted controls: back, flash
 * image, switch and more. All their taps go through one click listener, which tells them apart by
 * comparing the tapped view with the stored references. The flash picture is driven from outside
 * by setFlashState and then setFlashFlag. A back tap notifies the listener and then finishes the
 * host Activity.
 */
package com.brinedor.tiezhicam;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/** The camera's top bar: back, flash, switch camera and more. */
public class VideoStickerTopContainer extends LinearLayout {

    /** Back closes the screen after onBackClicked; more does nothing unless a screen overrides it. */
    public interface Listener {
        void onFlashClicked();

        void onSwitchCameraClicked();

        default void onBackClicked() {
        }

        default void onMoreClicked() {
        }
    }

    private Listener listener;
    private final Button backBtn, switchBtn, moreBtn;
    private final ImageView flashBtn;

    public VideoStickerTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backBtn = addButton(R.string.camera_back);
        flashBtn = new ImageView(context);
        flashBtn.setOnClickListener(clickListener);
        // A width of 0 with weight 1 splits the row equally among all four controls. The flash
        // image fills the bar's height, while the buttons wrap their content.
        addView(flashBtn, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        switchBtn = addButton(R.string.camera_switch);
        moreBtn = addButton(R.string.camera_more);
    }

    private Button addButton(int textId) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(clickListener);
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to each control.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener every tap is ignored, including back, which then does not close the
            // screen.
            if (listener == null) {
                return;
            }
            if (v == flashBtn) {
                listener.onFlashClicked();
            } else if (v == switchBtn) {
                listener.onSwitchCameraClicked();
            } else if (v == backBtn) {
                // The listener hears about the tap before the screen closes. The cast requires the
                // view's context to be an Activity.
                listener.onBackClicked();
                ((Activity) getContext()).finish();
            } else if (v == moreBtn) {
                listener.onMoreClicked();
            }
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBackVisibility(int visibility) {
        backBtn.setVisibility(visibility);
    }

    /** The flash button's visibility and the image of the current flash mode. */
    public void setFlashState(int visibility, int resId) {
        flashBtn.setVisibility(visibility);
        // Replaces the whole drawable, so setFlashFlag must come afterwards for its level to apply
        // to the new image.
        flashBtn.setImageResource(resId);
    }

    /** The index of the back camera's flash mode, as the flash image's level. */
    public void setFlashFlag(int flag) {
        // The level only changes the picture if the current drawable reacts to levels, as a
        // level-list does.
        flashBtn.setImageLevel(flag);
    }
}
