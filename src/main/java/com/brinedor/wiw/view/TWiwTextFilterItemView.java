/*
 * One filter cell: a padded vertical stack of a 60 dp square thumbnail over a 12 sp white name
 * label. The FilterItem2 is kept so a tap can report it and TWiwTextFilterScrollView can find this
 * view by item. The thumbnail arrives later through setThumbBitmap. setSelected is overridden so
 * the background follows the selection.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DensityUtil;
import unnamed.FilterItem2;

/**
 * One cell of the filter strip: the filter's thumbnail over its name. A tap reports the item;
 * the selected cell gets a highlighted frame.
 */
public class TWiwTextFilterItemView extends LinearLayout
{
    public interface OnFilterItemSelectedListener
    {
        void onFilterItemSelected(FilterItem2 filterItem);
    }

    /**
     * TWiwTextFilterScrollView matches views to items by reference against this field.
     */
    FilterItem2 filterItem;
    ImageView thumbView;

    public TWiwTextFilterItemView(Context context, FilterItem2 item, final OnFilterItemSelectedListener listener)
    {
        super(context);
        filterItem = item;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = DensityUtil.dip2px(context, 3.0f);
        setPadding(pad, pad, pad, pad);

        int size = DensityUtil.dip2px(context, 60.0f);
        thumbView = new ImageView(context);
        // Fills the square and trims whatever side of the bitmap overflows.
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbView, new LayoutParams(size, size));

        TextView nameView = new TextView(context);
        nameView.setText(item.name);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(12);
        addView(nameView);

        // Goes through the override so the background is transparent from the start.
        setSelected(false);
        // The listener is captured once at construction; a null listener makes taps do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFilterItemSelected(filterItem);
                }
            }
        });
    }

    public void setThumbBitmap(Bitmap bmp)
    {
        thumbView.setImageBitmap(bmp);
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        // Selected cells get an opaque highlight colour; the others get a transparent background.
        setBackgroundColor(selected ? 0xFFFFB300 : Color.TRANSPARENT);
    }
}
