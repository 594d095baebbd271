/*
 * Builds a composite-layout body view with two LinkImageView slots, inflated from linkbodydouble2
 * and then rescaled by the shared TPhotoComposeInfo.scale. It reports a fixed 310 by 310 size,
 * hands out the two image views through subImage1 and subImage2, and derives its vertical offset
 * from 6 dp times the same scale.
 */
package com.calmedex.activity.link.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.calmedex.ResourceOnlineLibrary.compose.TPhotoComposeInfo;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.DensityUtil;

public class LinkBodyDouble2 extends LinkBaseView {

    private String TAG = "LinkBodyDouble2";

    private LinkImageView image1;

    private LinkImageView image2;

    private UILabel timeLabel;

    public LinkBodyDouble2(Context context) {
        super(context);

        View.inflate(getContext(), R.layout.linkbodydouble2, this);

        image1 = findViewById(R.id.imageView1);
        image2 = findViewById(R.id.imageView2);

        // Logs image1's layout width and height as inflated, before resizeChildRecursive is
        // applied.
        Log.v(TAG, TAG + " lp width:" + image1.getLayoutParams().width);
        Log.v(TAG, TAG + " lp height:" + image1.getLayoutParams().height);

        // Runs last so it acts on the inflated children, with the same factor passed for both
        // axes.
        resizeChildRecursive(this, TPhotoComposeInfo.scale, TPhotoComposeInfo.scale);
    }

    @Override
    public int getOriWidth() {
        return 310;
    }

    @Override
    public int getOriHeight() {
        return 310;
    }

    @Override
    public LinkImageView subImage1() {
        return image1;
    }

    @Override
    public LinkImageView subImage2() {
        return image2;
    }

    /**
     * With scale 1.5, a dip2px result of 12 becomes an offset of 18.
     */
    @Override
    public float subOffsetY() {
        return DensityUtil.dip2px(VideoStickerCamApplication.appContext, 6.0F) * TPhotoComposeInfo.scale;
    }

    @Override
    public UILabel subTimeLabel() {
        return null;
    }
}
