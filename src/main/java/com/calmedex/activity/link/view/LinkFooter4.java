/*
 * Footer view that inflates linkfooter4, puts a JPEG asset into imageView1 and rescales the
 * children by the shared TPhotoComposeInfo.scale; it reports a fixed size of 320 by 97, the same
 * as LinkFooter6.
 */
package com.calmedex.activity.link.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calmedex.ResourceOnlineLibrary.compose.TPhotoComposeInfo;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

public class LinkFooter4 extends LinkBaseView {

    public LinkFooter4(Context context) {
        super(context);

        View.inflate(getContext(), R.layout.linkfooter4, this);

        ImageView imageView = findViewById(R.id.imageView1);
        imageView.setImageBitmap(getBitmapByAssetPath("MRes/link4/d1.jpg"));

        resizeChildRecursive(this, TPhotoComposeInfo.scale,
                TPhotoComposeInfo.scale);
    }

    @Override
    public int getOriWidth() {
        // Every footer in these files reports width 320; only the heights vary.
        return 320;
    }

    @Override
    public int getOriHeight() {
        return 97;
    }
}
