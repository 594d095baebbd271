/*
 * Builds a vertical list of text rows inside a scroll view, one per entry that FontManager
 * returns, and rebuilds it from scratch on each refresh. Every row gets the same padding, size and
 * colour. It is labelled by name alone, or by name and size, and set in the font's typeface when
 * the manager returns one. A tap on a row reports its FontInfo to the callback. The constructor
 * fills the list once, so the rows reflect the manager's state at inflation until refreshFontList
 * is called again.
 */
package com.brinedor.fotoproedit.activity.font;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.DensityUtil;
import unnamed.FontInfo;
import unnamed.FontManager;

/**
 * The font list: one row per font of FontManager, each name shown in its own face; a remote
 * font not yet downloaded shows its download size instead. Tapping a row reports its font.
 */
public class FontTFontView extends ScrollView
{
    public interface FontSelectCallback
    {
        void onFontSelected(FontInfo fontInfo);
    }

    FontSelectCallback callback;
    LinearLayout listLayout;

    public FontTFontView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        addView(listLayout);
        refreshFontList();
    }

    public void setCallback(FontSelectCallback callback)
    {
        this.callback = callback;
    }

    /** Rebuilds the rows, so that newly downloaded fonts show in their face. */
    public void refreshFontList()
    {
        // Clearing first keeps a refresh from appending a second set of rows.
        listLayout.removeAllViews();
        int pad = DensityUtil.dip2px(getContext(), 10.0f);
        FontManager manager = FontManager.getInstance();
        for (final FontInfo info : manager.getFontList()) {
            TextView row = new TextView(getContext());
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(18);
            row.setTextColor(Color.WHITE);
            // Only remote or external fonts can be shown as missing; any other font always shows
            // its plain name.
            if ((info.isRemote || info.isExternal) && !manager.isFontDownloaded(info)) {
                row.setText(getContext().getString(R.string.wiw_font_to_download, info.displayName, info.size));
            } else {
                row.setText(info.displayName);
            }
            Typeface typeface = manager.getTypeface(info);
            // With a null typeface the row keeps the default face.
            if (typeface != null) {
                row.setTypeface(typeface);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is read at tap time, so it may be set after the rows are built.
                    if (callback != null) {
                        callback.onFontSelected(info);
                    }
                }
            });
            listLayout.addView(row);
        }
    }
}
