/*
 * Draws a horizontal strip of twelve fixed colour cells and lets a touch choose one. onDraw and
 * onTouchEvent share selectedIndex. A touch moves it and reports the new colour to the registered
 * ColorChangedListener. setSelectedColor moves it without reporting. Both ask for a redraw.
 */
package com.kl.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour cells. A touch selects the cell under the finger, marks it and reports its
 * colour.
 */
public class LineColorPicker extends View {

    /**
     * Cell order on screen follows this array: index i is drawn at the i-th twelfth of the width.
     */
    private final int[] colors = {0xFF2196F3, 0xFF000000, 0xFFFFFFFF, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0,
            0xFF3F51B5, 0xFF00BCD4, 0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548};
    private final Paint paint = new Paint();
    /**
     * Starts on the first cell; onDraw enlarges and underlines whichever index this holds.
     */
    private int selectedIndex = 0;
    private ColorChangedListener listener;

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A colour not in the array leaves the selection as it was and triggers no redraw; the
     * listener is not called here in either case.
     */
    public void setSelectedColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                selectedIndex = i;
                invalidate();
                return;
            }
        }
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 600 px wide view with 12 colours gives 50 px cells, so cell 3 spans x 150 to
        // 200.
        float cellWidth = getWidth() / (float) colors.length;
        // With a 60 px tall view the inset is 10 px, so unselected cells run from y 10 to 50 while
        // the selected one fills 0 to 60.
        float inset = getHeight() / 6f;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // The selected cell takes the full height; the others are inset.
            float margin = i == selectedIndex ? 0 : inset;
            canvas.drawRect(i * cellWidth, margin, (i + 1) * cellWidth, getHeight() - margin, paint);
        }
        // The marker is a bar half an inset tall along the bottom of the selected cell, drawn
        // after the cells so it lies on top.
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(selectedIndex * cellWidth, getHeight() - inset / 2, (selectedIndex + 1) * cellWidth, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // The cell is found by dividing the touch x by the cell width; x 620 in a 600 px view
            // gives 12.
            int index = (int) (event.getX() / (getWidth() / (float) colors.length));
            // Clamping keeps a finger dragged past either end on the first or last cell, so
            // colors[index] never goes out of range.
            index = Math.max(0, Math.min(colors.length - 1, index));
            // A press always reports, even on the cell already chosen; move and up report only
            // when the finger crosses into another cell.
            if (index != selectedIndex || action == MotionEvent.ACTION_DOWN) {
                selectedIndex = index;
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(colors[index]);
                }
            }
            // Consuming the press is what makes the view receive the following move and up events.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
