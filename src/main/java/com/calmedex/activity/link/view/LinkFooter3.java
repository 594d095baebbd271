/*
 * Footer view inflated from linkfooter3 with no image loading; it paints the splitView frame dark
 * gray and rescales its children by TPhotoComposeInfo.scale, reporting a fixed 320 by 69 size.
 */
package com.calmedex.activity.link.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.calmedex.ResourceOnlineLibrary.compose.TPhotoComposeInfo;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

public class LinkFooter3 extends LinkBaseView {

    public LinkFooter3(Context context) {
        super(context);

        View.inflate(getContext(), R.layout.linkfooter3, this);

        FrameLayout splitView = findViewById(R.id.splitView);
        // Color.rgb(51, 51, 51) gives an opaque dark gray, set in code.
        splitView.setBackgroundColor(Color.rgb(51, 51, 51));

        resizeChildRecursive(this, TPhotoComposeInfo.scale,
                TPhotoComposeInfo.scale);
    }

    @Override
    public int getOriWidth() {
        return 320;
    }

    @Override
    public int getOriHeight() {
        return 69;
    }
}
