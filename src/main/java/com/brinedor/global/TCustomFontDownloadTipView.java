/*
 * A horizontal bar built in code: a message text that takes the free width, then a cancel and an
 * OK button. Both buttons report through the one listener, with true for OK and false for cancel.
 * The message is rebuilt from the tip string whenever the name or the size is set, so either may
 * come first. Until both are set, the missing value shows as an empty string.
 */
package com.brinedor.global;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The bar offering to download a missing font: the font's name and download size, with OK and
 * cancel buttons that report to a FontDownloadTipListener.
 */
public class TCustomFontDownloadTipView extends LinearLayout {

    public interface FontDownloadTipListener {
        void onTipButtonClicked(boolean isOkClicked);
    }

    private final TextView messageView;
    private FontDownloadTipListener listener;
    private String displayName = "";
    private String size = "";

    public TCustomFontDownloadTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.zimu_tip_bg));
        // Clickable, so taps on the bar's background are not passed to views behind it.
        setClickable(true);
        messageView = new TextView(context);
        messageView.setTextColor(getResources().getColor(R.color.zimu_tip_text));
        // Zero width with weight 1 gives the text the space the buttons leave.
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addButton(R.string.cancel, false);
        // Added after cancel, so OK sits at the end of the bar.
        addButton(R.string.OK, true);
    }

    private void addButton(int textId, final boolean isOk) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTipButtonClicked(isOk);
                }
            }
        });
        addView(button);
    }

    public void setListener(FontDownloadTipListener listener) {
        this.listener = listener;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        showMessage();
    }

    public void setSize(String size) {
        this.size = size;
        showMessage();
    }

    private void showMessage() {
        messageView.setText(getResources().getString(R.string.zimu_font_download_tip, displayName, size));
    }
}
