/*
 * Builds its views in code: a header row with scrolling tabs, a progress indicator and two text
 * buttons, above a vertically scrolling four-column grid. handleData keeps the ZiMuType list, and
 * showData rebuilds both tabs and grid from scratch for the selected index; a tab tap only changes
 * that index and rebuilds. The cell listener set here is handed to every cell and also receives
 * the panel's refresh and close events.
 */
package com.brinedor.fotoproedit.activity.zimu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.DensityUtil;
import unnamed.ImageWorker;
import unnamed.ZiMuResourceManager;
import unnamed.ZiMuType;

/**
 * The caption library panel: a bar with a tab per category, a refresh and a close button, a
 * loading indicator while the library is being fetched, and the chosen category's cells in a grid.
 * Refresh asks for a new request while only the bundled default list is shown, and otherwise
 * reloads the shown list.
 */
public class TZiMuMainLibraryView extends LinearLayout {

    private static final int COLUMNS = 4;

    private TZiMuViewCell.ZiMuCellListener listener;
    private ImageWorker imageWorker;
    private List<ZiMuType> data = new ArrayList<ZiMuType>();
    /**
     * Index into data of the category shown; reset to 0 when a new list is too short for it.
     */
    private int selectedType = 0;

    private final LinearLayout tabBar;
    private final ProgressBar progressBar;
    private final GridLayout grid;

    public TZiMuMainLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.zimu_library_bg));
        // Clickable, so touches on the panel are consumed and do not reach the views under it.
        setClickable(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabBar = new LinearLayout(context);
        tabScroll.addView(tabBar);
        // Zero width with weight 1 gives the tabs the space left after the indicator and buttons.
        header.addView(tabScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        progressBar = new ProgressBar(context);
        header.addView(progressBar, new LayoutParams(DensityUtil.dip2px(context, 32), DensityUtil.dip2px(context, 32)));
        header.addView(makeButton(getResources().getString(R.string.zimu_refresh), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Identity comparison: true only when the shown list is the very object the
                    // manager returns as its default list, not an equal copy.
                    listener.onRefresh(data == ZiMuResourceManager.getInstance().getDefaultList());
                }
            }
        }));
        header.addView(makeButton(getResources().getString(R.string.zimu_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseLibrary();
                }
            }
        }));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        scroll.addView(grid);
        // Zero height with weight 1 gives the grid all the height below the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private TextView makeButton(CharSequence text, View.OnClickListener clickListener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        int pad = DensityUtil.dip2px(getContext(), 10);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(clickListener);
        return button;
    }

    public void setItemClickListener(TZiMuViewCell.ZiMuCellListener listener) {
        this.listener = listener;
    }

    public void initWithImageWorker(ImageWorker imageWorker) {
        this.imageWorker = imageWorker;
    }

    /** Shows the loading indicator until the library has been fetched (or has failed). */
    public void setIsFinishLoad(boolean isFinishLoad) {
        progressBar.setVisibility(isFinishLoad ? View.GONE : View.VISIBLE);
    }

    public void handleData(List<ZiMuType> types) {
        data = types;
        // Example: with category 5 selected and a new list of 3 categories, the selection falls
        // back to 0. An empty list also resets it to 0.
        if (selectedType >= data.size()) {
            selectedType = 0;
        }
        showData();
    }

    /** Shows the list again, with the local item read afresh. */
    public void reload() {
        // Entries whose typeId marks the local category are replaced inside the list object
        // itself.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).typeId == ZiMuResourceManager.LOCAL_TYPE_ID) {
                data.set(i, ZiMuResourceManager.getInstance().getLocalItem());
            }
        }
        showData();
    }

    private void showData() {
        tabBar.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            final int index = i;
            TextView tab = makeButton(data.get(i).name, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full rebuild also recolours the tabs for the new selection.
                    selectedType = index;
                    showData();
                }
            });
            tab.setTextColor(getResources().getColor(i == selectedType ? R.color.zimu_tab_selected : R.color.zimu_tab_normal));
            tabBar.addView(tab);
        }
        grid.removeAllViews();
        // With no categories the grid stays empty and no items are read.
        if (data.isEmpty()) {
            return;
        }
        // Cells are square, a quarter of the screen width: 1080 px gives 270 px cells.
        int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        for (TZiMuResInfo info : data.get(selectedType).items) {
            // Each cell keeps the image worker and listener current at this call; ones set later
            // reach only cells built by the next rebuild.
            grid.addView(new TZiMuViewCell(getContext(), info, imageWorker, listener), size, size);
        }
    }
}
