/*
 * Shows looks as a horizontal row of text items and tracks the selection through each child view's
 * selected flag. resetItemList rebuilds the row, sets the adjustable mode and marks the items
 * whose name matches. The shared click listener then does one of two things. A tap on an
 * unselected item moves the selection and reports the look kept in that item's tag. A tap on the
 * selected item asks for adjustment or reports the repeat tap, depending on adjustable.
 */
package com.brinedor.makeup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.DensityUtil;
import unnamed.MakeUpLook;

/**
 * The look list, scrolling sideways, one item per look.
 */
public class MakeUpThemeDetailScrollView extends HorizontalScrollView {

    public interface ThemeDetailListener {
        // the selected item tapped again, in a list that allows fine-tuning
        void onAdjustRequested();

        // the selected item tapped again
        void onSelectedItemClicked();

        // another look chosen; item is its MakeUpLook
        void onItemSelected(Object item);
    }

    private LinearLayout itemContainer;
    private ThemeDetailListener listener;
    /**
     * Replaced by each resetItemList call. It only decides which callback a tap on the already
     * selected item fires.
     */
    private boolean adjustable = false;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A repeat tap changes no selection and never fires onItemSelected.
            if (view.isSelected()) {
                if (listener != null) {
                    if (adjustable) {
                        listener.onAdjustRequested();
                    } else {
                        listener.onSelectedItemClicked();
                    }
                }
                return;
            }
            // Afterwards exactly the tapped child is selected, even if resetItemList marked
            // several items that share selectedName.
            for (int k = 0; k < itemContainer.getChildCount(); k++) {
                itemContainer.getChildAt(k).setSelected(itemContainer.getChildAt(k) == view);
            }
            if (listener != null) {
                // The tag is the MakeUpLook stored by resetItemList.
                listener.onItemSelected(view.getTag());
            }
        }
    };

    public MakeUpThemeDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemContainer = new LinearLayout(context);
        addView(itemContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(ThemeDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the list of looks; the one named selectedName shows as selected (none when it is null).
     */
    public void resetItemList(ArrayList<MakeUpLook> looks, boolean adjustable, String selectedName) {
        this.adjustable = adjustable;
        // Old items are removed so the list is replaced, not appended to. Selection is then
        // derived again from selectedName alone.
        itemContainer.removeAllViews();
        // Converts 12 dp to pixels for the left and right padding of each item.
        int pad = DensityUtil.dip2px(getContext(), 12);
        for (MakeUpLook look : looks) {
            TextView item = new TextView(getContext());
            item.setText(look.name);
            item.setTag(look);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, 0, pad, 0);
            item.setTextColor(getResources().getColor(R.color.white));
            item.setBackgroundResource(R.drawable.makeup_item_bg);
            // A null selectedName matches no name, so no item is selected. Every look whose name
            // equals selectedName is marked.
            item.setSelected(look.name.equals(selectedName));
            item.setOnClickListener(itemClickListener);
            itemContainer.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}
