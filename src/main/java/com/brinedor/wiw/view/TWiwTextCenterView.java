package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * The word-in-word text over the photo: a big text (a few characters) centred, with a small
 * text line under it, each with its own colour, alpha and typeface. Sizes follow the picture's
 * shorter side, so drawResultInCanvas gives the same picture at any size. Taps on a text report it;
 * taps elsewhere report the background.
 */
public class TWiwTextCenterView extends View
{
    public interface TextClickListener
    {
        void onTextClicked(String clickedText, boolean isBigText);

        void onBackgroundClicked();
    }

    public static class TextItem
    {
        public String text = "";
        public int color = 0xFFFFFF;
        public int alpha = 255;
        public Typeface typeface = Typeface.DEFAULT_BOLD;
    }

    TextItem bigTextItem = new TextItem();
    TextItem smallTextItem = new TextItem();
    TextClickListener listener;
    // 0 none, 1 big text, 2 small text
    int selectedText = 0;

    public TWiwTextCenterView(Context context)
    {
        super(context);
        smallTextItem.typeface = Typeface.DEFAULT;
    }

    public void setListener(TextClickListener listener)
    {
        this.listener = listener;
    }

    public void setContentText(String bigText, String smallText)
    {
        bigTextItem.text = bigText;
        smallTextItem.text = smallText;
        invalidate();
    }

    public void setStrBig(String text)
    {
        bigTextItem.text = text;
        invalidate();
    }

    public void setStrSmall(String text)
    {
        smallTextItem.text = text;
        invalidate();
    }

    public void setBigTextColor(int color)
    {
        bigTextItem.color = color;
        invalidate();
    }

    public void setSmallTextColor(int color)
    {
        smallTextItem.color = color;
        invalidate();
    }

    public void setBigTextAlpha(int alpha)
    {
        bigTextItem.alpha = alpha;
        invalidate();
    }

    public void setSmallTextAlpha(int alpha)
    {
        smallTextItem.alpha = alpha;
        invalidate();
    }

    public void setBigTextTypeface(Typeface typeface)
    {
        bigTextItem.typeface = typeface;
        invalidate();
    }

    public void setSmallTextTypeface(Typeface typeface)
    {
        smallTextItem.typeface = typeface;
        invalidate();
    }

    public TextItem getBigTextItem()
    {
        return bigTextItem;
    }

    public TextItem getSmallTextItem()
    {
        return smallTextItem;
    }

    public void setTextViewSelected(boolean isBigText)
    {
        selectedText = isBigText ? 1 : 2;
        invalidate();
    }

    public void cancelSelected()
    {
        selectedText = 0;
        invalidate();
    }

    /** Acts as a tap on the big text. */
    public void setBigTextClicked()
    {
        if (listener != null) {
            listener.onTextClicked(bigTextItem.text, true);
        }
    }

    /** Acts as a tap on the small text. */
    public void setSmallTextClicked()
    {
        if (listener != null) {
            listener.onTextClicked(smallTextItem.text, false);
        }
    }

    /** Distance in pixels from the bottom of the lower (small) text to the view's bottom. */
    public float getCurTextFromBottom()
    {
        RectF[] rects = layoutTexts(getWidth(), getHeight(), new Paint(), new Paint());
        return getHeight() - rects[1].bottom;
    }

    /** Draws both texts, without the selection frame, into a canvas of the given size. */
    public void drawResultInCanvas(Canvas canvas, int width, int height)
    {
        drawTexts(canvas, width, height, false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawTexts(canvas, getWidth(), getHeight(), true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            RectF[] rects = layoutTexts(getWidth(), getHeight(), new Paint(), new Paint());
            if (rects[0].contains(event.getX(), event.getY())) {
                listener.onTextClicked(bigTextItem.text, true);
            } else if (rects[1].contains(event.getX(), event.getY())) {
                listener.onTextClicked(smallTextItem.text, false);
            } else {
                listener.onBackgroundClicked();
            }
        }
        return true;
    }

    /**
     * Sets both paints up for a width x height picture and returns the big and small text
     * boxes: the big text at a fifth of the shorter side, the small one at 1/22, centred as a
     * block.
     */
    private RectF[] layoutTexts(int width, int height, Paint bigPaint, Paint smallPaint)
    {
        int side = Math.min(width, height);
        setupPaint(bigPaint, bigTextItem, side / 5.0f);
        setupPaint(smallPaint, smallTextItem, side / 22.0f);
        Paint.FontMetrics bigMetrics = bigPaint.getFontMetrics();
        Paint.FontMetrics smallMetrics = smallPaint.getFontMetrics();
        float bigH = bigMetrics.descent - bigMetrics.ascent;
        float smallH = smallMetrics.descent - smallMetrics.ascent;
        float gap = smallH / 2;
        float top = (height - (bigH + gap + smallH)) / 2;
        float bigW = bigPaint.measureText(bigTextItem.text);
        float smallW = smallPaint.measureText(smallTextItem.text);
        float cx = width / 2.0f;
        return new RectF[] {
                new RectF(cx - bigW / 2, top, cx + bigW / 2, top + bigH),
                new RectF(cx - smallW / 2, top + bigH + gap, cx + smallW / 2, top + bigH + gap + smallH) };
    }

    private void setupPaint(Paint paint, TextItem item, float textSize)
    {
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTypeface(item.typeface);
        paint.setColor((item.alpha << 24) | (item.color & 0xFFFFFF));
    }

    private void drawTexts(Canvas canvas, int width, int height, boolean showSelection)
    {
        Paint bigPaint = new Paint();
        Paint smallPaint = new Paint();
        RectF[] rects = layoutTexts(width, height, bigPaint, smallPaint);
        canvas.drawText(bigTextItem.text, rects[0].left, rects[0].top - bigPaint.getFontMetrics().ascent, bigPaint);
        canvas.drawText(smallTextItem.text, rects[1].left, rects[1].top - smallPaint.getFontMetrics().ascent, smallPaint);

        if (showSelection && selectedText != 0) {
            Paint framePaint = new Paint();
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2.0f);
            framePaint.setColor(Color.WHITE);
            canvas.drawRect(rects[selectedText - 1], framePaint);
        }
    }
}
