package com.calmedex.activity.link.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text label of a link view, such as a body's time label.
 */
public class UILabel extends TextView {

    public UILabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
