package com.calmedex.activity.link.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image slot of a link body, filled with one of the collage's photos.
 */
public class LinkImageView extends ImageView {

    public LinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
