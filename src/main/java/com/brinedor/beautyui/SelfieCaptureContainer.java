/*
 * Builds three buttons in code inside a frame, places them by gravity and routes their clicks to
 * one CaptureListener. The image setters replace a button's text with a background image.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/** The capture bar: back on the left, the capture button in the middle, the photo library on the right. */
public class SelfieCaptureContainer extends FrameLayout {

    public interface CaptureListener {
        void onCaptureClicked();

        void onBackClicked();

        void onLibraryClicked();
    }

    private CaptureListener listener;
    private final Button backBtn, captureBtn, libBtn;

    /**
     * The click listener field is initialised before this body runs, so addButton can already
     * attach it.
     */
    public SelfieCaptureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        backBtn = addButton(R.string.camera_back, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        captureBtn = addButton(R.string.camera_capture, Gravity.CENTER);
        libBtn = addButton(R.string.camera_library, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Adds a wrap-content button at the given gravity and returns it, so the constructor can keep
     * it for matching clicks.
     */
    private Button addButton(int textId, int gravity) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(clickListener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    /**
     * Clicks are dropped while no listener is set; any button that is neither capture nor back
     * counts as the library button.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            if (v == captureBtn) {
                listener.onCaptureClicked();
            } else if (v == backBtn) {
                listener.onBackClicked();
            } else {
                listener.onLibraryClicked();
            }
        }
    };

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Each of these three setters removes the button's text and uses the given resource as its
     * background.
     */
    public void setBackBtnBmpId(int resId) {
        setImage(backBtn, resId);
    }

    public void setCaptureBtnBmpId(int resId) {
        setImage(captureBtn, resId);
    }

    public void setLibBtnBmpId(int resId) {
        setImage(libBtn, resId);
    }

    /** The image replaces the button's word. */
    private static void setImage(Button button, int resId) {
        button.setText(null);
        button.setBackgroundResource(resId);
    }
}
