/*
 * Builds every row once in the constructor from two string arrays paired by index. Each row shows
 * the big text at 22 sp in white and the small text at 12 sp in light grey, and a tap reports that
 * row's pair. textGroupItems keeps the same pairs in row order for getTextGroupItems. The listener
 * is read when a row is tapped, so it may be set after construction.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.DensityUtil;

/**
 * The list of text groups, each a big and a small text, read from the wiw_big_texts and
 * wiw_small_texts arrays. Tapping a row reports both texts.
 */
public class TWiwTextGroupListView extends ScrollView
{
    public interface OnTextGroupSelectedListener
    {
        void onTextGroupSelected(String bigString, String smallString);
    }

    public static class TextGroupItem
    {
        public String bigText;
        public String smallText;

        public TextGroupItem(String bigText, String smallText)
        {
            this.bigText = bigText;
            this.smallText = smallText;
        }
    }

    List<TextGroupItem> textGroupItems = new ArrayList<TextGroupItem>();
    OnTextGroupSelectedListener listener;

    public TWiwTextGroupListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Resources res = context.getResources();
        // Rows follow bigTexts. wiw_small_texts must have at least as many entries, or reading
        // smallTexts[i] fails; any extra small texts are ignored.
        String[] bigTexts = res.getStringArray(R.array.wiw_big_texts);
        String[] smallTexts = res.getStringArray(R.array.wiw_small_texts);

        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes a single child, so all rows go into this vertical layout.
        addView(listLayout);
        int pad = DensityUtil.dip2px(context, 8.0f);
        for (int i = 0; i < bigTexts.length; i++) {
            // Declared final so each row's click listener captures its own pair.
            final TextGroupItem item = new TextGroupItem(bigTexts[i], smallTexts[i]);
            textGroupItems.add(item);

            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            TextView bigView = new TextView(context);
            bigView.setText(item.bigText);
            bigView.setTextSize(22);
            bigView.setTextColor(Color.WHITE);
            row.addView(bigView);
            TextView smallView = new TextView(context);
            smallView.setText(item.smallText);
            smallView.setTextSize(12);
            smallView.setTextColor(Color.LTGRAY);
            // The left padding separates the small text from the big text beside it.
            smallView.setPadding(pad, 0, 0, 0);
            row.addView(smallView);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTextGroupSelected(item.bigText, item.smallText);
                    }
                }
            });
            listLayout.addView(row);
        }
    }

    public void setTWiwTextGroupListListener(OnTextGroupSelectedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the list itself, not a copy. Changes to it are seen by later callers but never alter
     * the rows, which were built once.
     */
    public List<TextGroupItem> getTextGroupItems()
    {
        return textGroupItems;
    }
}
