/*
 * Shows a horizontal brightness strip for the current hue and saturation and lets the user drag
 * along it to set the value component. The gradient is computed into a one-pixel-tall bitmap that
 * onDraw stretches to the view's full height. setColor and touches both change the shared hsv
 * array, notify the listener with the combined color and regenerate the strip. The strip exists
 * only after onSizeChanged, so updates before then change hsv without drawing.
 */
package com.kl.drawonanyscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HSVValueSlider extends View {

    private ColorPickerDialog.ColorListener listener;
    private Bitmap valueBitmap;
    private int[] pixels;
    private Rect srcRect;
    private Rect dstRect;
    /**
     * hsv[2] is the selected value and also sets where the marker sits on the strip.
     */
    float[] hsv = { 0f, 0f, 1f };

    public HSVValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateGradient() {
        if (valueBitmap == null)
            return;

        int width = getWidth();

        // Takes a copy with value 1, so the loop can vary the value without touching the selected
        // color.
        float[] hsv = { this.hsv[0], this.hsv[1], 1.0f };

        float value = this.hsv[2];
        int cutoff = (int)(value * width);

        float atIndex = 0.0f;
        float step = 1.0f / width;
        for (int x = 0; x < width; x++) {
            // atIndex grows before it is used, so the first pixel has value 1/width and the last
            // has exactly 1.
            atIndex += step;
            // Three pixels around the cutoff form a grey marker whose brightness is inverted
            // against the strip. With width 200 and value 0.5, pixels 99..101 are marked, and at x
            // = 100 the grey level is 255 - 128 = 127.
            if (x >= cutoff - 1 && x <= cutoff + 1) {
                int valueChan = 255 - (int)(255.0f * atIndex);
                pixels[x] = 0xff000000 | valueChan | (valueChan << 8) | (valueChan << 16);
            } else {
                hsv[2] = atIndex;
                pixels[x] = Color.HSVToColor(hsv);
            }
        }

        valueBitmap.setPixels(pixels, 0, width, 0, 0, width, 1);

        invalidate();
    }

    public void setColor(int color, boolean hold) {
        // Saved first, because colorToHSV overwrites all three components.
        float value = hsv[2];

        Color.colorToHSV(color, hsv);

        // With hold, the new color supplies only hue and saturation, and the brightness chosen on
        // the slider stays.
        if (hold)
            hsv[2] = value;

        if (listener != null)
            listener.onColorChanged(Color.HSVToColor(hsv));

        updateGradient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (valueBitmap == null)
            return;

        canvas.drawBitmap(valueBitmap, srcRect, dstRect, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The source is the single pixel row and the destination is the whole view, so the row is
        // stretched vertically.
        srcRect = new Rect(0, 0, w, 1);
        dstRect = new Rect(0, 0, w, h);
        valueBitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
        pixels = new int[w];

        updateGradient();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // x is clamped to 0..width-1 and then divided by width, so value never reaches 1.
                // With width 200 the maximum is 0.995.
                float value = Math.max(0, Math.min(valueBitmap.getWidth() - 1, (int)(event.getX()))) / (float)valueBitmap.getWidth();

                // Equal values are skipped, so moves within the same pixel column neither notify
                // nor redraw.
                if (hsv[2] != value) {
                    hsv[2] = value;

                    if (listener != null)
                        listener.onColorChanged(Color.HSVToColor(hsv));

                    updateGradient();

                    invalidate();
                }
                return true;
        }

        return super.onTouchEvent(event);
    }

    public void setListener(ColorPickerDialog.ColorListener listener) {
        this.listener = listener;
    }
}
