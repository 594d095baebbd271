package com.brinedor.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.DensityUtil;

/**
 * A row of the camera's tab names. A tap, a swipe passed on by the fragment or a restored tab
 * asks the listener to select a tab; the listener then marks it with setGroupSelected.
 */
public class CameraTabGroupTextListView extends LinearLayout implements View.OnClickListener {

    public interface TabGroupListener {
        void onGroupSelected(CameraTabGroup group);
    }

    private TabGroupListener listener;
    private CameraTabGroup selectedGroup = CameraTabGroup.Beauty;

    public CameraTabGroupTextListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setGravity(Gravity.CENTER);

        String[] names = getResources().getStringArray(R.array.camera_tab_groups);
        int padding = DensityUtil.dip2px(context, 12);
        for (String name : names) {
            TextView tab = new TextView(context);
            tab.setText(name);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(this);
            addView(tab);
        }

        setGroupSelected(selectedGroup);
    }

    public void setListener(TabGroupListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the given tab only; the listener is not called.
     */
    public void setGroupSelected(CameraTabGroup group) {
        selectedGroup = group;

        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    i == group.ordinal() ? R.color.selfie_tab_selected : R.color.selfie_tab_normal, null));
        }
    }

    /**
     * Selects the given tab through the listener, as a tap would.
     */
    public void setCurTabSelect(CameraTabGroup group) {
        if (listener != null) {
            listener.onGroupSelected(group);
        }
    }

    /**
     * A finger moving left brings the next tab; nothing happens on the last one.
     */
    public void scrollToLeft() {
        if (selectedGroup.ordinal() < CameraTabGroup.values().length - 1) {
            setCurTabSelect(CameraTabGroup.values()[selectedGroup.ordinal() + 1]);
        }
    }

    /**
     * A finger moving right brings the previous tab; nothing happens on the first one.
     */
    public void scrollToRight() {
        if (selectedGroup.ordinal() > 0) {
            setCurTabSelect(CameraTabGroup.values()[selectedGroup.ordinal() - 1]);
        }
    }

    @Override
    public void onClick(View v) {
        setCurTabSelect(CameraTabGroup.values()[indexOfChild(v)]);
    }
}
