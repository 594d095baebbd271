package com.brinedor.global;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tints its image while selected, so a row of such buttons shows which one
 * is on.
 */
public class ImageView_Color extends ImageView
{
    static final int SELECTED_TINT = 0xFFFFB300;

    public ImageView_Color(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        if (selected) {
            setColorFilter(SELECTED_TINT, PorterDuff.Mode.MULTIPLY);
        } else {
            clearColorFilter();
        }
    }
}
