/*
 * Keeps the captions in a list whose order is the drawing order, and tracks the selected one
 * separately; a touched caption is moved to the end so it draws on top. Pixel frames are never
 * stored: frameOf and textFrameOf recompute them from the fractional centre and scale on every
 * draw and hit test. Editing runs through the listener: a tap calls onEditText, and the host
 * answers with setTextInputFinished, setFontDownloadFinished or setLabelLineHidden, each of which
 * updates state and redraws.
 */
package com.brinedor.fotoproedit.activity.zimu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import unnamed.FontInfo;
import unnamed.ImageWorker;

/**
 * The captions laid over the photo. Each caption is its art with its text written in the art's
 * text area, placed by its centre as a fraction of this view and 80% of its width wide, so the
 * same layout can be drawn at any scale. A touch selects the caption under it and drags it; a
 * tap on the selected caption's text asks for the text to be edited, or for its font to be
 * downloaded first; a touch elsewhere closes the editor. While the text is edited a label line
 * marks it.
 */
public class TZiMuComposeView extends View {

    public interface ComposeViewListener {
        void onEditText(FontInfo fontInfo, boolean needDownload, String text, int maxLength);

        /**
         * Called with true when editing starts on a caption whose font is present, and with false
         * once the text has been set.
         */
        void onInputLayoutChanged(boolean isNeedChanged);

        /**
         * Called when a down touch lands outside every caption.
         */
        void onCloseEditor();
    }

    /**
     * centerX and centerY are fractions of the view's width and height. A new caption starts
     * horizontally centred and three quarters of the way down. scale multiplies the 80%-wide frame
     * and runs from 0.3 to 1 while the entry animation plays.
     */
    private static class ZiMuItem {
        TZiMuResInfo info;
        Bitmap art;
        String text;
        /** Null while the caption's font is not downloaded. */
        Typeface typeface;
        float centerX = 0.5f;
        float centerY = 0.75f;
        float scale = 1f;
    }

    private final List<ZiMuItem> items = new ArrayList<ZiMuItem>();
    /**
     * The selected caption, or null before the first add; text and font callbacks apply to it.
     */
    private ZiMuItem curItem;
    /**
     * Set when editing starts; cleared when input finishes, when the label is hidden, or when a
     * different caption is touched.
     */
    private boolean labelLineVisible = false;
    private ComposeViewListener listener;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Last touch position, moved forward after each drag step so that moves apply as deltas; moved
     * is set once the touch slop has been passed.
     */
    private float downX, downY;
    private boolean moved;

    public TZiMuComposeView(Context context) {
        super(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFFFD400);
        // Three density-independent pixels, converted to pixels for the stroke.
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setComposeViewListener(ComposeViewListener listener) {
        this.listener = listener;
    }

    /** Lays the caption over the photo and selects it; animated, it grows into place. */
    public void addZiMuWithInfo(TZiMuResInfo info, boolean isAnimation) {
        // A caption whose art cannot be decoded is not added, and the selection is left unchanged.
        Bitmap art = ImageWorker.decode(getContext(), info.imageUrl, 0);
        if (art == null) {
            return;
        }
        final ZiMuItem item = new ZiMuItem();
        item.info = info;
        item.art = art;
        item.text = info.text;
        // A null typeface from the font marks the caption as waiting for its font; editCurrentText
        // and setFontDownloadFinished both read it that way.
        item.typeface = info.fontInfo == null ? Typeface.DEFAULT : info.fontInfo.getTypeface();
        // Before layout the height is zero, so the default 0.75 is kept without clamping.
        if (getHeight() > 0) {
            // kept inside the photo where it is low and wide
            float h = getWidth() * 0.8f * art.getHeight() / art.getWidth();
            item.centerY = Math.max(0.5f, Math.min(item.centerY, 1 - h / 2 / getHeight()));
        }
        items.add(item);
        curItem = item;
        if (isAnimation) {
            // Scale grows from 0.3 to 1 over 300 ms, redrawing on each step. The item is already
            // listed and selected, so touches during the animation hit its frame at its current
            // scale.
            ValueAnimator animator = ValueAnimator.ofFloat(0.3f, 1f).setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    item.scale = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
        invalidate();
    }

    public void setTextInputFinished(String text) {
        if (curItem != null) {
            // With nothing selected, only the label line is cleared, and the listener is still
            // told that input closed.
            curItem.text = text;
        }
        labelLineVisible = false;
        invalidate();
        if (listener != null) {
            listener.onInputLayoutChanged(false);
        }
    }

    /** Applies the downloaded typeface to every caption that waited for that font. */
    public void setFontDownloadFinished(Typeface typeface) {
        // Only the selected caption's font is matched, by file name. Captions that already have a
        // typeface are skipped before their font is compared. With nothing selected, nothing
        // changes except a redraw.
        FontInfo font = curItem == null ? null : curItem.info.fontInfo;
        for (ZiMuItem item : items) {
            if (item.typeface == null && font != null && font.fileName.equals(item.info.fontInfo.fileName)) {
                item.typeface = typeface;
            }
        }
        invalidate();
    }

    public void setLabelLineHidden() {
        labelLineVisible = false;
        invalidate();
    }

    /** How far the selected caption's bottom is above this view's bottom, in pixels. */
    public int getCurZiMuViewBottom() {
        // Example: on a view 1000 high, a frame bottom at 850 gives 150. The frame is taken at the
        // current animated scale.
        return curItem == null ? 0 : (int) (getHeight() - frameOf(curItem).bottom);
    }

    /** The captions alone, drawn at scale times this view's size on a transparent bitmap. */
    public Bitmap saveDecorationViewAsBmp(float scale) {
        // Each side is at least 1 pixel, because createBitmap rejects zero sizes, as before
        // layout. Scaling the canvas lets drawItems keep working in view coordinates: scale 2 on a
        // 500x400 view gives a 1000x800 bitmap.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(getWidth() * scale)), Math.max(1, Math.round(getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.scale(scale, scale);
        // The label line is never written into the saved image.
        drawItems(canvas, false);
        return bmp;
    }

    private RectF frameOf(ZiMuItem item) {
        float w = getWidth() * 0.8f * item.scale;
        // Height keeps the art's aspect ratio: an 800-wide frame on 400x100 art gets height 200.
        float h = w * item.art.getHeight() / item.art.getWidth();
        float cx = getWidth() * item.centerX;
        float cy = getHeight() * item.centerY;
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private RectF textFrameOf(ZiMuItem item) {
        RectF frame = frameOf(item);
        RectF textRect = item.info.textRect;
        // textRect holds fractions of the art's frame: left 0.1 on an 800-wide frame starting at x
        // 100 gives 180.
        return new RectF(frame.left + frame.width() * textRect.left, frame.top + frame.height() * textRect.top, frame.left + frame.width() * textRect.right, frame.top + frame.height() * textRect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawItems(canvas, labelLineVisible);
    }

    private void drawItems(Canvas canvas, boolean withLabelLine) {
        for (ZiMuItem item : items) {
            // A null source rectangle scales the whole art into the frame.
            canvas.drawBitmap(item.art, null, frameOf(item), bitmapPaint);
            RectF textFrame = textFrameOf(item);
            textPaint.setTypeface(item.typeface == null ? Typeface.DEFAULT : item.typeface);
            textPaint.setColor(item.info.textColor);
            // Text starts at 60% of the text area's height and shrinks in proportion when too
            // wide. Example: a measured 500 in a 400-wide area gives 0.8 times the size, so the
            // text fits on one line.
            textPaint.setTextSize(textFrame.height() * 0.6f);
            float width = textPaint.measureText(item.text);
            if (width > textFrame.width()) {
                textPaint.setTextSize(textPaint.getTextSize() * textFrame.width() / width);
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // drawText takes a baseline. Subtracting the mean of ascent and descent centres the
            // glyphs vertically on the text area's centre.
            canvas.drawText(item.text, textFrame.centerX(), textFrame.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
            if (withLabelLine && item == curItem) {
                canvas.drawLine(textFrame.left, textFrame.bottom, textFrame.right, textFrame.bottom, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ZiMuItem hit = null;
            // Every caption is checked and the last match is kept, so the topmost caption under
            // the touch wins.
            for (ZiMuItem item : items) {
                if (frameOf(item).contains(x, y)) {
                    hit = item;
                }
            }
            if (hit == null) {
                if (listener != null) {
                    listener.onCloseEditor();
                }
                // Returning false leaves the gesture to the views beneath.
                return false;
            }
            if (hit != curItem) {
                labelLineVisible = false;
            }
            curItem = hit;
            // Moving the hit to the end draws it on top and makes it win later hit tests.
            items.remove(hit);
            items.add(hit);
            downX = x;
            downY = y;
            moved = false;
            invalidate();
            return true;
        }
        if (curItem == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging starts only once the finger passes the system touch slop; after that
                // every move applies. Deltas become fractions: 50 px on a 1000 px wide view moves
                // the centre by 0.05.
                if (moved || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    curItem.centerX += (x - downX) / getWidth();
                    curItem.centerY += (y - downY) / getHeight();
                    downX = x;
                    downY = y;
                    moved = true;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only an unmoved tap inside the text area starts editing; a drag, or a tap
                // elsewhere on the art, only selects.
                if (!moved && textFrameOf(curItem).contains(x, y) && listener != null) {
                    editCurrentText();
                }
                return true;
        }
        return true;
    }

    private void editCurrentText() {
        TZiMuResInfo info = curItem.info;
        // A null typeface means the font is missing. The listener then gets needDownload true, and
        // the input layout is not opened here.
        boolean needDownload = curItem.typeface == null;
        labelLineVisible = true;
        invalidate();
        listener.onEditText(info.fontInfo, needDownload, curItem.text, info.maxLength);
        if (!needDownload) {
            listener.onInputLayoutChanged(true);
        }
    }
}
