/*
 * Draws the COLORS palette in rows of square cells and turns touches into colour picks. columns
 * and cellSize derive the grid from lines and the limits set by setMaxSizeWithMultyLine. onDraw
 * and onTouchEvent both use them, so the drawn cells and the hit cells agree. A touch clears
 * selectedIndex at ACTION_DOWN, reports each new cell entered while dragging, and is bracketed by
 * onSelectStart and onSelectEnd.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour cells laid out in a given number of lines. Touching or dragging over a cell
 * selects its colour; the last one chosen is framed.
 */
public class TMultyColorView extends View
{
    public interface OnColorSelectListener
    {
        void onSelectStart();

        void onSelectEnd();

        void onColorSelected(int color);
    }

    public static final int[] COLORS = {
            0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF000000, 0xFFFF0000, 0xFFFF8000,
            0xFFFFFF00, 0xFF80FF00, 0xFF00C000, 0xFF00FFC0, 0xFF00FFFF, 0xFF0080FF,
            0xFF0000FF, 0xFF8000FF, 0xFFFF00FF, 0xFFFF0080, 0xFF800000, 0xFF804000,
            0xFFFFC0C0, 0xFFFFE0A0, 0xFFC0FFC0, 0xFFC0E0FF, 0xFFE0C0FF, 0xFF004040 };

    OnColorSelectListener listener;
    /**
     * With the default of 4 lines, the 24 colours form 6 columns.
     */
    int lines = 4;
    int maxWidth;
    int maxHeight;
    /**
     * -1 means no cell is framed and any cell counts as new.
     */
    int selectedIndex = -1;
    Paint paint = new Paint();

    public TMultyColorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnMultyColorSelectorListener(OnColorSelectListener listener)
    {
        this.listener = listener;
    }

    /** Lays the colours out in the given number of lines, in square cells within width x height. */
    public void setMaxSizeWithMultyLine(int lines, int width, int height)
    {
        this.lines = lines;
        maxWidth = width;
        maxHeight = height;
        requestLayout();
        invalidate();
    }

    private int columns()
    {
        // Ceiling division, so lines must be at least 1. With 24 colours and 4 lines: (24+3)/4 = 6
        // columns. With 5 lines: 28/5 = 5 columns, and the last line holds only 4 colours.
        return (COLORS.length + lines - 1) / lines;
    }

    private float cellSize()
    {
        // A limit of 0 means the view's own size is used; the width limit never exceeds the view's
        // width. Example: maxWidth 600, view width 480, maxHeight 200, 6 columns and 4 lines give
        // min(80, 50) = 50 px cells.
        int width = maxWidth > 0 ? Math.min(maxWidth, getWidth()) : getWidth();
        int height = maxHeight > 0 ? maxHeight : getHeight();
        return Math.min((float) width / columns(), (float) height / lines);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float size = cellSize();
        for (int i = 0; i < COLORS.length; i++) {
            float x = (i % columns()) * size;
            float y = (i / columns()) * size;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[i]);
            // Insetting by 1 px on each side leaves a 2 px gap between neighbouring cells.
            canvas.drawRect(x + 1, y + 1, x + size - 1, y + size - 1, paint);
            if (i == selectedIndex) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0f);
                paint.setColor(Color.YELLOW);
                // The frame sits 1 px further in than the fill, so it stays inside its own cell.
                canvas.drawRect(x + 2, y + 2, x + size - 2, y + size - 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without a listener, touches are still consumed, but nothing is selected or redrawn.
        if (listener == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // a new touch reports its cell even when it is the one chosen last
            selectedIndex = -1;
            listener.onSelectStart();
        }
        float size = cellSize();
        int col = (int) (event.getX() / size);
        int row = (int) (event.getY() / size);
        // Example: with 50 px cells, a touch at (130, 60) gives col 2, row 1, index 1*6+2 = 8.
        int index = row * columns() + col;
        // Casting a small negative coordinate truncates to 0, hence the explicit >= 0 checks.
        // index < COLORS.length skips the empty cells of a partial last line. index !=
        // selectedIndex makes a drag inside one cell report only once.
        if (event.getX() >= 0 && col < columns() && event.getY() >= 0 && row < lines
                && index < COLORS.length && index != selectedIndex) {
            selectedIndex = index;
            invalidate();
            listener.onColorSelected(COLORS[index]);
        }
        // The end is reported on up or cancel even when no cell was hit.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            listener.onSelectEnd();
        }
        // Returning true on every event keeps the move and up events of the touch coming here.
        return true;
    }
}
