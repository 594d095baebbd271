/*
 * Builds, in code, a vertical panel with a SeekBar above a horizontally scrolling row of one text
 * item per FilterManager filter. Tapping an item marks it, moves the slider to that filter's
 * stored level and reports the filter's type and name. Moving the slider reports the level as a
 * value from 0 to 1. setFilterSeekbarIsFromCam decides whether the level is reported while
 * dragging or only on release.
 */
package com.brinedor.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.FilterItem;
import unnamed.FilterManager;

/** The filter panel: a level slider over a row of FilterManager's filters. */
public class SelfieFilterContainer extends LinearLayout {

    public interface FilterListener {
        void onFilterSelected(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, String filterName);

        void onFilterLevelChanged(float value);
    }

    private FilterListener listener;
    private final SeekBar seekBar;
    private final LinearLayout itemRow;
    /**
     * True makes level reports follow every user drag step; false reports once, when the drag
     * ends.
     */
    private boolean seekbarFromCam;

    public SelfieFilterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        seekBar = new SeekBar(context);
        // seekListener is a field initialised before this constructor body, so it is already set
        // here.
        seekBar.setOnSeekBarChangeListener(seekListener);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        itemRow = new LinearLayout(context);
        scrollView.addView(itemRow);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (final FilterItem item : FilterManager.getInstance().getFilterItems()) {
            TextView itemView = new TextView(context);
            itemView.setText(item.name);
            // The tag carries the FilterItem, so setFilterSelected can match items by name.
            itemView.setTag(item);
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(24, 24, 24, 24);
            itemView.setTextColor(getResources().getColor(R.color.camera_filter_text, null));
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFilterSelected(item.name);
                    if (listener != null) {
                        listener.onFilterSelected(item.filterType, item.name);
                    }
                }
            });
            itemRow.addView(itemView);
        }
        clearFilterSelected();
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Progress runs from 0 to 100 and is reported as 0 to 1, so 75 becomes 0.75;
            // setProgress calls from setFilterSelected arrive with fromUser false and are not
            // reported.
            if (fromUser && seekbarFromCam && listener != null) {
                listener.onFilterLevelChanged(progress / 100f);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // In the non-camera mode only the final position of a drag is reported.
            if (!seekbarFromCam && listener != null) {
                listener.onFilterLevelChanged(bar.getProgress() / 100f);
            }
        }
    };

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /** For the live camera the level follows the slider as it moves, otherwise it is set on release. */
    public void setFilterSeekbarIsFromCam(boolean fromCam) {
        seekbarFromCam = fromCam;
    }

    /** Marks the named filter and puts its level on the slider. */
    public void setFilterSelected(String filterName) {
        for (int i = 0; i < itemRow.getChildCount(); i++) {
            View itemView = itemRow.getChildAt(i);
            FilterItem item = (FilterItem) itemView.getTag();
            itemView.setBackgroundResource(item.name.equals(filterName) ? R.color.camera_filter_selected : R.color.camera_filter_bg);
            if (item.name.equals(filterName)) {
                // A level from 0 to 1 becomes progress from 0 to 100: 0.42 gives 42.
                seekBar.setProgress(Math.round(item.filterLevel * 100));
            }
        }
    }

    public void clearFilterSelected() {
        // No filter name equals null, so every item gets the plain background and the slider stays
        // where it is.
        setFilterSelected(null);
    }
}
