/*
 * Pans and zooms the image with a matrix driven by touch events passed in through
 * setViewTouchEvent. setUseMatrix must run first, after layout and with a drawable, to fit the
 * image and switch to matrix scaling; until then every event is ignored. One finger translates the
 * image by its own movement. Two fingers translate it by the movement of their midpoint and scale
 * it about that midpoint by the change in finger spacing.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view that pans (one finger) and zooms (two fingers) its image by touches handed to it
 * from outside.
 */
public class NewTouchImageView extends ImageView {
    /**
     * Accumulates every pan and zoom; setUseMatrix resets it to the centred fit.
     */
    private final Matrix imageMatrix = new Matrix();
    private final PointF lastPoint = new PointF();
    /**
     * Finger distance at the last two-finger event; it stays 0 until a second finger first goes
     * down, and zooming is off while it is 0.
     */
    private float lastSpacing;
    private boolean useMatrix = false;

    public NewTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called once laid out: centres the image in the view; later touches pan and zoom this matrix.
     */
    public void setUseMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 200×100 drawable in a 400×400 view scales by 2 to 400×200 and moves down 100
        // to sit centred.
        imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(imageMatrix);
        useMatrix = true;
    }

    public void setViewTouchEvent(MotionEvent event) {
        if (!useMatrix) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Both the spacing and the midpoint are reset here, so the first two-finger move
                // neither jumps nor zooms.
                lastSpacing = spacing(event);
                lastPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays down keeps dragging
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                lastPoint.set(event.getX(rest), event.getY(rest));
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                if (event.getPointerCount() > 1) {
                    x = (event.getX(0) + event.getX(1)) / 2;
                    y = (event.getY(0) + event.getY(1)) / 2;
                }
                imageMatrix.postTranslate(x - lastPoint.x, y - lastPoint.y);
                // The spacing check keeps a zero divisor out; a spacing change from 100 px to 150
                // px scales the image by 1.5 around the midpoint.
                if (event.getPointerCount() > 1 && lastSpacing > 0) {
                    float newSpacing = spacing(event);
                    imageMatrix.postScale(newSpacing / lastSpacing, newSpacing / lastSpacing, x, y);
                    lastSpacing = newSpacing;
                }
                lastPoint.set(x, y);
                setImageMatrix(imageMatrix);
                break;
        }
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
