/*
 * A FrameLayout built in code with three children placed by gravity: a cancel button at the start,
 * a title text in the centre and an accept button at the end. The buttons forward clicks to the
 * one OnAcceptListener and do nothing while none is set. The title changes only through
 * setActionBarTitle.
 */
package com.brinedor.fotoproedit.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The editors' top bar: cancel on the left, the title in the middle, accept on the right.
 */
public class ProEidtActionBarView extends FrameLayout {

    public interface OnAcceptListener {
        void onCancel();

        void onAccept();
    }

    private final TextView titleView;
    private OnAcceptListener listener;

    public ProEidtActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The getColor overload taking a theme, here null, exists from API 23.
        setBackgroundColor(getResources().getColor(R.color.common_bar_bg, null));

        Button cancelButton = new Button(context);
        // Fixed ids let other code find the buttons with findViewById.
        cancelButton.setId(R.id.actionbar_cancel);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // The buttons fill the bar's height, while the title only wraps its text and stays
        // centred.
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.common_bar_text, null));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button acceptButton = new Button(context);
        acceptButton.setId(R.id.actionbar_accept);
        acceptButton.setText(R.string.OK);
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });
        addView(acceptButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void setActionBarTitle(String title) {
        titleView.setText(title);
    }

    public void setOnAcceptListener(OnAcceptListener listener) {
        this.listener = listener;
    }
}
