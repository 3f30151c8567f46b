/*
 * Renders a round hue/saturation picker and reports the colors the user touches. When the view
 * gets its size, onSizeChanged works out the wheel rectangle, the radii and a grid of coarse
 * cells, and updateBitmap paints one color per cell into a bitmap. onDraw draws that bitmap and
 * places a crosshair from the shared hsv array. setColor fills that array from a color, and
 * onTouchEvent fills it through pickColor before passing the color to the listener. Sizes depend
 * on screen density, and no bitmap exists until the first size change, so nothing is drawn before
 * then.
 */
package com.kl.drawonanyscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the hue/saturation wheel with a crosshair at the color held in hsv. Hue is the angle
 * around the centre and saturation is the distance from it.
 */
public class HSVColorWheel extends View {

    private final Context context;
    private ColorPickerDialog.ColorListener listener;
    /**
     * Edge length in pixels of one square cell of the wheel; it is also the crosshair stroke
     * width.
     */
    private int blockSize;
    /**
     * Length of each crosshair arm from its centre; half of it becomes the margin, so the
     * crosshair has room even at the wheel's edge.
     */
    private int crosshairSize;
    private Paint paint = new Paint();
    private int margin;
    private Rect wheelRect;
    /**
     * Wheel radius in view pixels; touch and crosshair math measure from wheelRect's top-left
     * corner plus this radius.
     */
    private float wheelRadius;
    /**
     * 97% of wheelRadius: touches beyond it give saturation 1, and saturation 1 puts the crosshair
     * on this circle.
     */
    private float saturationRadius;
    private Bitmap wheelBitmap;
    /**
     * Cell grid size; maxRadius, innerRadius and ringWidth below are measured in cells, not
     * pixels.
     */
    private int cellsX;
    private int cellsY;
    private float maxRadius;
    private float innerRadius;
    private float ringWidth;
    private int[] cellColors;
    private int[] wheelPixels;
    /**
     * Selected hue in degrees, saturation 0..1 and value; pickColor writes touches into this
     * array, so the crosshair follows the finger, and only hue and saturation move it.
     */
    float[] hsv = { 0f, 0f, 1f };
    private Point handlePoint = new Point();

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDimensions();
    }

    private void initDimensions() {
        // At density 3 this gives 30 px crosshair arms, 6 px cells and a 15 px margin.
        float density = context.getResources().getDisplayMetrics().density;
        crosshairSize = (int)(10 * density);
        blockSize = (int)(2 * density);
        paint.setStrokeWidth(blockSize);
        margin = crosshairSize / 2;
    }

    private void updateBitmap() {
        int width = wheelRect.width();
        int height = wheelRect.height();

        // The local array shadows the field, so painting leaves the selected color alone; value
        // stays 1, so the wheel is always drawn at full brightness.
        float[] hsv = { 0.0f, 0.0f, 1.0f };

        // dx and dy walk the cell grid relative to the centre: each new row of cellsX cells resets
        // dx and advances dy, and every other cell steps dx right.
        int dx = (int)-maxRadius;
        int dy = (int)-maxRadius;
        for (int i = 0; i < cellColors.length; i++) {
            if (i % cellsX == 0) {
                dx = (int)-maxRadius;
                dy++;
            } else {
                dx++;
            }

            double dist = Math.sqrt(dx * dx + dy * dy);

            if (dist <= maxRadius) {
                // atan2 gives -180..180 degrees, shifted to 0..360: a cell right of centre (dx 5,
                // dy 0) gets hue 180, and one left of centre gets 360.
                hsv[0] = (float)(180.0 * (Math.atan2(dy, dx) / Math.PI)) + 180.0f;
                // Saturation reaches 1 at innerRadius; cells farther out lie in the fading ring.
                hsv[1] = (float)(dist / innerRadius);
                int alpha = 255;
                // The ring fades alpha from 255 to 0: with maxRadius 100, innerRadius 97 and
                // ringWidth 3, a cell at distance 98.5 gets 255 - 127 = 128.
                if (dist > innerRadius)
                    alpha = 255 - (int)(255 * ((dist - innerRadius) / ringWidth));
                cellColors[i] = Color.HSVToColor(alpha, hsv);
            } else {
                // Cells outside the circle are fully transparent, so the square bitmap shows as a
                // disc.
                cellColors[i] = 0;
            }
        }

        // Each output pixel copies the cell it falls in; rows or columns past the last full cell
        // reuse that cell, which covers the leftover pixels when the size is not a multiple of
        // blockSize.
        for (int x = 0; x < width; x++) {
            int xx = x / blockSize;
            if (xx >= cellsX)
                xx = cellsX - 1;

            for (int y = 0; y < height; y++) {
                int yy = y / blockSize;
                if (yy >= cellsY)
                    yy = cellsY - 1;

                wheelPixels[y + x * height] = cellColors[yy + xx * cellsY];
            }
        }

        // The bitmap is exactly wheelRect's size, and onDraw draws it into that rectangle.
        wheelBitmap.setPixels(wheelPixels, 0, width, 0, 0, width, height);

        invalidate();
    }

    /**
     * Converts a view coordinate to hue and saturation with the same angle mapping as the bitmap
     * and writes them into the given array. It returns the color built with that array's existing
     * value. Saturation is the distance over saturationRadius, clamped to 0..1, so a touch outside
     * the wheel still gives the hue under the finger at full saturation.
     */
    public int pickColor(int x, int y, float[] hsv) {
        int dx = (int)(x - wheelRect.left - wheelRadius);
        int dy = (int)(y - wheelRect.top - wheelRadius);
        double dist = Math.sqrt(dx * dx + dy * dy);

        hsv[0] = 180.0f * (float)(Math.atan2(dy, dx) / Math.PI) + 180.0f;
        hsv[1] = (float)(dist / saturationRadius);
        hsv[1] = Math.max(0.0f, Math.min(1.0f, hsv[1]));

        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheelBitmap == null)
            return;

        // Reverses pickColor: negating cosine and sine undoes the +180 degree shift, so hue 180 at
        // saturation 1 puts the crosshair saturationRadius to the right of centre.
        float angle = hsv[0] / 180.0f * (float)Math.PI;
        handlePoint.x = wheelRect.left + (int)(-(float)Math.cos(angle) * hsv[1] * saturationRadius + wheelRadius);
        handlePoint.y = wheelRect.top + (int)(-(float)Math.sin(angle) * hsv[1] * saturationRadius + wheelRadius);

        canvas.drawBitmap(wheelBitmap, null, wheelRect, null);
        canvas.drawLine(handlePoint.x - crosshairSize, handlePoint.y, handlePoint.x + crosshairSize, handlePoint.y, paint);
        canvas.drawLine(handlePoint.x, handlePoint.y - crosshairSize, handlePoint.x, handlePoint.y + crosshairSize, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The view is always square, sized to the smaller offered dimension; the measure spec
        // modes are ignored.
        int dimen = Math.min(width, height);

        setMeasuredDimension(dimen, dimen);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With w = h = 600 at density 3: wheelRect spans 15..585 (570 px), wheelRadius is 285,
        // cellsX is 95, and maxRadius is 47, because the integer division happens before the float
        // conversion.
        wheelRect = new Rect(margin, margin, w - margin, h - margin);
        wheelBitmap = Bitmap.createBitmap(w - margin * 2, h - margin * 2, Bitmap.Config.ARGB_8888);
        wheelRadius = Math.min(wheelRect.width(), wheelRect.height()) / 2;
        saturationRadius = wheelRadius * 0.97f;

        cellsX = wheelRect.width() / blockSize;
        cellsY = wheelRect.height() / blockSize;
        maxRadius = Math.min(cellsX, cellsY) / 2;
        innerRadius = maxRadius * 0.97f;
        ringWidth = maxRadius - innerRadius;

        cellColors = new int[cellsX * cellsY];
        wheelPixels = new int[wheelRect.width() * wheelRect.height()];

        updateBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // DOWN and MOVE both pick a color; returning true keeps the rest of the gesture
                // coming to this view. The hsv array changes even when no listener is set.
                if (listener != null)
                    listener.onColorChanged(pickColor((int)event.getX(), (int)event.getY(), hsv));

                invalidate();
                return true;
        }

        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        // Replaces all three components, including value, which later picks keep.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setListener(ColorPickerDialog.ColorListener listener) {
        this.listener = listener;
    }
}
