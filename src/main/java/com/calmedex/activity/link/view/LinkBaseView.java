package com.calmedex.activity.link.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the collage link views: a frame that a subclass inflates its layout into, with a base size
 * before scaling. Bodies with images override the sub* members; the defaults mean "none".
 */
public abstract class LinkBaseView extends FrameLayout {

    private static final String TAG = "LinkBaseView";

    public LinkBaseView(Context context) {
        super(context);
    }

    public abstract int getOriWidth();

    public abstract int getOriHeight();

    public LinkImageView subImage1() {
        return null;
    }

    public LinkImageView subImage2() {
        return null;
    }

    public float subOffsetY() {
        return 0;
    }

    public UILabel subTimeLabel() {
        return null;
    }

    /**
     * Scales the fixed sizes and margins of every descendant of the group.
     */
    public void resizeChildRecursive(ViewGroup group, float scaleX, float scaleY) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp.width > 0) {
                lp.width = (int) (lp.width * scaleX);
            }
            if (lp.height > 0) {
                lp.height = (int) (lp.height * scaleY);
            }
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams mlp = (MarginLayoutParams) lp;
                mlp.setMargins((int) (mlp.leftMargin * scaleX), (int) (mlp.topMargin * scaleY),
                        (int) (mlp.rightMargin * scaleX), (int) (mlp.bottomMargin * scaleY));
            }
            child.setLayoutParams(lp);
            if (child instanceof ViewGroup) {
                resizeChildRecursive((ViewGroup) child, scaleX, scaleY);
            }
        }
    }

    public Bitmap getBitmapByAssetPath(String path) {
        try (InputStream in = getContext().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "no asset " + path, e);
            return null;
        }
    }
}
