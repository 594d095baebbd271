/*
 * Inflates the capture bar layout into itself and forwards taps on its capture and album buttons
 * to a Listener. The listener is read only when a tap happens, so setListener may be called after
 * construction; taps before that are dropped. This class calls only onCaptureClicked and
 * onAlbumClicked, never the option callbacks.
 */
package com.brinedor.tiezhicam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * Bottom bar of the sticker camera: the capture button and the album button.
 */
public class VideoStickerCaptureContainer extends FrameLayout {
    private Listener listener;

    public VideoStickerCaptureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as the root attaches the layout's views here. The two findViewById
        // calls below rely on that layout holding both button ids.
        View.inflate(getContext(), R.layout.videosticker_capture_container, this);

        findViewById(R.id.btn_sticker_capture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCaptureClicked();
                }
            }
        });
        findViewById(R.id.btn_sticker_album).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAlbumClicked();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCaptureClicked();

        void onAlbumClicked();

        void onLeftOptionSelected(boolean isSelected);

        void onRightOptionSelected(boolean isSelected);

        void onLeftOptionClicked();

        void onRightOptionClicked();
    }
}
