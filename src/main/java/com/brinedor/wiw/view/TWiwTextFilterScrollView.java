/*
 * Keeps the filter cells both in one horizontal LinearLayout and in itemViews, in list order.
 * fillScrollViewWithTextFilterItems rebuilds both. setBmpByFilterItem and setSelectedByFilterItem
 * then find cells by reference to the same FilterItem2 instances passed to the fill call. Each
 * cell captures the listener when it is built, so the listener must be set before filling. Later
 * changes do not reach existing cells.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.FilterItem2;

/**
 * The horizontal filter strip: one TWiwTextFilterItemView per filter, in list order.
 */
public class TWiwTextFilterScrollView extends HorizontalScrollView
{
    LinearLayout itemLayout;
    List<TWiwTextFilterItemView> itemViews = new ArrayList<TWiwTextFilterItemView>();
    TWiwTextFilterItemView.OnFilterItemSelectedListener listener;

    public TWiwTextFilterScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemLayout = new LinearLayout(context);
        addView(itemLayout);
    }

    public void setOnWiwTextFilterItemViewListener(TWiwTextFilterItemView.OnFilterItemSelectedListener listener)
    {
        this.listener = listener;
    }

    public void fillScrollViewWithTextFilterItems(List<FilterItem2> items)
    {
        itemLayout.removeAllViews();
        // Cleared along with the layout so that lookups only see the current cells.
        itemViews.clear();
        for (FilterItem2 item : items) {
            TWiwTextFilterItemView itemView = new TWiwTextFilterItemView(getContext(), item, listener);
            itemViews.add(itemView);
            itemLayout.addView(itemView);
        }
    }

    private TWiwTextFilterItemView findItemView(FilterItem2 item)
    {
        for (TWiwTextFilterItemView itemView : itemViews) {
            // Reference identity: an equal but distinct FilterItem2 instance is not found.
            if (itemView.filterItem == item) {
                return itemView;
            }
        }
        return null;
    }

    public void setBmpByFilterItem(FilterItem2 item, Bitmap bmp)
    {
        TWiwTextFilterItemView itemView = findItemView(item);
        // Items that are not in the current list are ignored, such as a thumbnail arriving after a
        // refill.
        if (itemView != null) {
            itemView.setThumbBitmap(bmp);
        }
    }

    public void setSelectedByFilterItem(FilterItem2 item)
    {
        for (TWiwTextFilterItemView itemView : itemViews) {
            // Passing null or an unlisted item deselects every cell.
            itemView.setSelected(itemView.filterItem == item);
        }
    }
}
