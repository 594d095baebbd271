/*
 * Lets the user place two eye marks on the listener's source bitmap and reports their positions.
 * The fragment inflates its layout, gives the bitmap to EyeMarkView and forwards back and confirm
 * clicks to FindFaceListener. EyeMarkView keeps the marks in bitmap coordinates. It maps them to
 * the view to draw them and maps touches back the other way, so the reported points do not depend
 * on the view's size.
 */
package com.brinedor.beautyui.newui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * Manual face finding: the two circles are dragged onto the eyes of the original photo, and
 * confirming hands back both points in the photo's coordinates.
 */
public class MNewFindFaceFragment extends Fragment {

    public interface FindFaceListener {
        Bitmap getSourceBitmap();

        void onBack();

        void onEyesConfirmed(PointF leftEyePoint, PointF rightEyePoint);
    }

    private FindFaceListener listener;

    public static MNewFindFaceFragment newInstance() {
        return new MNewFindFaceFragment();
    }

    public void setListener(FindFaceListener listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set before the view is created, since the bitmap is requested from it
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_find_face, container, false);
        final EyeMarkView markView = root.findViewById(R.id.findface_marks);
        markView.setBitmap(listener.getSourceBitmap());

        root.findViewById(R.id.findface_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBack();
            }
        });
        root.findViewById(R.id.findface_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New PointF objects are passed, so later drags do not change the points the
                // listener holds.
                listener.onEyesConfirmed(new PointF(markView.eyes[0].x, markView.eyes[0].y),
                        new PointF(markView.eyes[1].x, markView.eyes[1].y));
            }
        });
        return root;
    }

    /**
     * Shows the photo centred with the two eye marks (left green, right blue); a drag moves the
     * mark nearest the finger.
     */
    public static class EyeMarkView extends View {
        /**
         * Eye positions in bitmap pixels, index 0 left and 1 right; the confirm handler reads them
         * directly.
         */
        final PointF[] eyes = {new PointF(), new PointF()};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix bitmapToView = new Matrix();
        private Bitmap bitmap;
        /**
         * Index of the mark that follows the finger, chosen on each ACTION_DOWN.
         */
        private int dragged = 0;

        public EyeMarkView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
        }

        /**
         * Must be called before the view is sized, since onSizeChanged reads the bitmap. Marks
         * start at 35% and 65% of the width and at 40% of the height, so a 1000×800 bitmap gets
         * (350, 320) and (650, 320).
         */
        void setBitmap(Bitmap bmp) {
            bitmap = bmp;
            eyes[0].set(bmp.getWidth() * 0.35f, bmp.getHeight() * 0.4f);
            eyes[1].set(bmp.getWidth() * 0.65f, bmp.getHeight() * 0.4f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            bitmapToView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, bitmapToView, null);
            for (int k = 0; k < eyes.length; k++) {
                float[] point = {eyes[k].x, eyes[k].y};
                bitmapToView.mapPoints(point);
                paint.setColor(k == 0 ? Color.GREEN : Color.BLUE);
                canvas.drawCircle(point[0], point[1], 24, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The inverse of the fit matrix turns the finger's view position into bitmap pixels,
            // the space the marks are stored in.
            Matrix viewToBitmap = new Matrix();
            bitmapToView.invert(viewToBitmap);
            float[] point = {event.getX(), event.getY()};
            viewToBitmap.mapPoints(point);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The nearer mark is taken, mark 0 on a tie; every later event of the gesture, up
                // included, moves that mark to the finger.
                dragged = Math.hypot(point[0] - eyes[0].x, point[1] - eyes[0].y)
                        <= Math.hypot(point[0] - eyes[1].x, point[1] - eyes[1].y) ? 0 : 1;
            }
            eyes[dragged].set(point[0], point[1]);
            invalidate();
            return true;
        }
    }
}
