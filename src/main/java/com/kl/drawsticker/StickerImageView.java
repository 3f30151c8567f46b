/*
 * Draws a sticker bitmap through one shared Matrix and lets the user move, pinch-scale,
 * drag-rotate, mirror or delete it by touch. setBitmap must come first. It resets the matrix,
 * derives the scale limits and half-diagonal from the bitmap size, and centres the sticker in a
 * square whose side is the screen width. onDraw maps the bitmap's four corners through the matrix,
 * draws the image and moves the four icon hit rectangles onto those corners. onTouchEvent then
 * hit-tests against the rectangles from the latest draw, picks a mode on a press, applies
 * post-transforms to the matrix on each move, and clears every mode when the gesture ends.
 */
package com.kl.drawsticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import com.kl.drawonanyscreen.R;

public class StickerImageView extends ImageView {

    /**
     * Gesture mode flags: scaling is set by a two-finger touch, rotating by a press on the
     * bottom-right icon, and translating by a press elsewhere on the image. ACTION_MOVE checks
     * them in that order, so only the first one set acts.
     */
    private boolean scaling;
    private boolean rotating;
    private boolean translating;
    private boolean inEdit;
    private boolean ignoreMove;
    private boolean flipped;
    /**
     * Drawn size of each icon, a fifth of its decoded bitmap; onDraw centres the icon rectangles
     * on the corners using these sizes.
     */
    private int closeWidth;
    private int closeHeight;
    private int zoomWidth;
    private int zoomHeight;
    private int flipWidth;
    private int flipHeight;
    private int rotateWidth;
    private int rotateHeight;
    private float lastX;
    private float lastY;
    /**
     * Width of the bitmap in its own pixels; the on-screen bottom-edge length divided by this
     * gives the current scale during a pinch.
     */
    private float originalWidth;
    /**
     * Bounds on the overall scale factor, derived in initIconsAndScale from the bitmap's longer
     * side.
     */
    private float minScale;
    private float maxScale;
    /**
     * Finger-to-pivot distance at the last accepted step of a rotate drag; each move scales by the
     * ratio of the new distance to this one.
     */
    private float startDistance;
    /**
     * Angle from the mapped top-left corner to the finger at the previous rotate step, in degrees.
     */
    private float startAngle;
    /**
     * Two-finger spread recorded on ACTION_POINTER_DOWN; it stays fixed for the rest of the pinch.
     */
    private float pinchStartDistance;
    /**
     * Half the bitmap diagonal in bitmap pixels, which is the centre-to-corner distance at scale
     * 1.
     */
    private double halfDiagonal;
    /**
     * Pivot for scaling and rotation, set by updateCenter when a gesture starts.
     */
    private PointF center;
    /**
     * Screen-space hit rectangles for the icons, rewritten on every draw whether or not the icons
     * are shown.
     */
    private Rect closeRect;
    private Rect zoomRect;
    private Rect flipRect;
    private Rect rotateRect;
    private Paint borderPaint;
    private int viewSize;
    private Bitmap bitmap;
    private Bitmap closeBitmap;
    private Bitmap rotateBitmap;
    private Bitmap flipBitmap;
    private Bitmap zoomBitmap;
    private Matrix matrix;
    private StickerImageListener operationListener;

    protected StickerImageView(Context context) {
        super(context);
        matrix = new Matrix();
        center = new PointF();
        closeRect = new Rect();
        zoomRect = new Rect();
        flipRect = new Rect();
        rotateRect = new Rect();
        borderPaint = new Paint();
        // The sticker is sized and centred against the screen width.
        viewSize = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Example: a 300 by 400 bitmap has a diagonal of 500, so halfDiagonal is 250.
     */
    private void computeDiagonal() {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        this.halfDiagonal = Math.hypot(w, h) / 2.0;
    }

    /**
     * Maps bitmap corners (0,0) and (width,height) through the matrix and returns their midpoint,
     * which is the sticker centre under any scale, rotation, mirror or shift. Matrix values 0 to 5
     * are scaleX, skewX, transX, skewY, scaleY and transY, so x' = v0·x + v1·y + v2 and y' = v3·x
     * + v4·y + v5; the terms multiplied by zero leave only the translation for the origin.
     */
    private void computeCenter(PointF result) {
        float[] values = new float[9];
        matrix.getValues(values);

        float p0x = values[0] * 0 + values[1] * 0 + values[2];
        float p0y = values[3] * 0 + values[4] * 0 + values[5];

        float p3x = values[0] * bitmap.getWidth() + values[1] * bitmap.getHeight() + values[2];
        float p3y = values[3] * bitmap.getWidth() + values[4] * bitmap.getHeight() + values[5];

        result.set((p0x + p3x) / 2, (p0y + p3y) / 2);
    }

    /**
     * Maps all four bitmap corners to the screen. right/bottom hold the x and y of the mapped
     * top-right corner and left2/top2 those of the bottom-left, not edges of an axis-aligned box.
     * Only the first pointer is tested.
     */
    private boolean isTouchInImage(MotionEvent e) {
        float[] values = new float[9];
        matrix.getValues(values);
        float left = values[0] * 0 + values[1] * 0 + values[2];
        float top = values[3] * 0 + values[4] * 0 + values[5];
        float right = values[0] * bitmap.getWidth() + values[1] * 0 + values[2];
        float bottom = values[3] * bitmap.getWidth() + values[4] * 0 + values[5];
        float left2 = values[0] * 0 + values[1] * bitmap.getHeight() + values[2];
        float top2 = values[3] * 0 + values[4] * bitmap.getHeight() + values[5];
        float right2 = values[0] * bitmap.getWidth() + values[1] * bitmap.getHeight() + values[2];
        float bottom2 = values[3] * bitmap.getWidth() + values[4] * bitmap.getHeight() + values[5];

        // Corners are passed in perimeter order p0, p1, p3, p2, as isPointInQuad needs
        // consecutive vertices.
        return isPointInQuad(new float[]{left, right, right2, left2}, new float[]{top, bottom, bottom2, top2}, e.getX(0), e.getY(0));
    }

    /**
     * Inclusive bounds test of the first pointer against a rectangle set by the last onDraw.
     */
    private boolean isTouchInRect(MotionEvent e, Rect rect) {
        int left = rect.left;
        int right = rect.right;
        int top = rect.top;
        int bottom = rect.bottom;

        return e.getX(0) >= left && e.getX(0) <= right && e.getY(0) >= top && e.getY(0) <= bottom;
    }

    /**
     * Splits the quad into four triangles, each joining the point to one edge, and sums their
     * areas by Heron's formula. The sum equals the quad area only when the point is inside and
     * grows when it is outside. The quad area is taken as lenA·lenB because the matrix only
     * scales, rotates, mirrors and shifts, which keeps right angles. Example: for a 100 by 50
     * rectangle and its centre, the triangles give 1250 each, totalling 5000, which equals 100·50.
     */
    private boolean isPointInQuad(float[] xs, float[] ys, float x, float y) {
        double lenA = Math.hypot(xs[0] - xs[1], ys[0] - ys[1]);
        double lenB = Math.hypot(xs[1] - xs[2], ys[1] - ys[2]);
        double lenC = Math.hypot(xs[3] - xs[2], ys[3] - ys[2]);
        double lenD = Math.hypot(xs[0] - xs[3], ys[0] - ys[3]);

        double lenP0 = Math.hypot(x - xs[0], y - ys[0]);
        double lenP1 = Math.hypot(x - xs[1], y - ys[1]);
        double lenP2 = Math.hypot(x - xs[2], y - ys[2]);
        double lenP3 = Math.hypot(x - xs[3], y - ys[3]);

        // Semi-perimeters for Heron's formula, one per triangle.
        double p0 = (lenA + lenP0 + lenP1) / 2;
        double p1 = (lenB + lenP1 + lenP2) / 2;
        double p2 = (lenC + lenP2 + lenP3) / 2;
        double p3 = (lenD + lenP3 + lenP0) / 2;

        double area0 = Math.sqrt(p0 * (p0 - lenA) * (p0 - lenP0) * (p0 - lenP1));
        double area1 = Math.sqrt(p1 * (p1 - lenB) * (p1 - lenP1) * (p1 - lenP2));
        double area2 = Math.sqrt(p2 * (p2 - lenC) * (p2 - lenP2) * (p2 - lenP3));
        double area3 = Math.sqrt(p3 * (p3 - lenD) * (p3 - lenP3) * (p3 - lenP0));
        double rectArea = lenA * lenB;
        double areaSum = area0 + area1 + area2 + area3;

        // A tolerance of half a square pixel absorbs floating-point error from the square roots.
        return Math.abs(rectArea - areaSum) < 0.5;
    }

    /**
     * Callbacks from onTouchEvent: onTouchDown comes first on every ACTION_DOWN, onDeleteRequest
     * comes when that press lands on the top-right icon, and onTouchUp comes after every event the
     * view handles, including presses and moves.
     */
    public interface StickerImageListener {
        void onDeleteRequest();

        void onTouchDown(StickerImageView sticker);

        void onTouchUp(StickerImageView sticker);
    }

    /**
     * For the bitmap's longer side L and screen width S, minScale shrinks L to S/8 (integer
     * division) unless L is already smaller, and maxScale grows L to S unless L already exceeds
     * it; in either exception the limit is 1. Example: S = 1080 and a 540 by 270 bitmap give S/8 =
     * 135, minScale = 135/540 = 0.25 and maxScale = 1080/540 = 2. The corner icons are decoded
     * here too, with one resource serving both the rotate and zoom icons.
     */
    private void initIconsAndScale() {
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            if (bitmap.getWidth() < viewSize / 8) {
                minScale = 1;
            } else {
                minScale = viewSize / 8 * 1.0f / bitmap.getWidth();
            }
            if (bitmap.getWidth() <= viewSize) {
                maxScale = viewSize * 1.0f / bitmap.getWidth();
            } else {
                maxScale = 1;
            }
        } else {
            if (bitmap.getHeight() < viewSize / 8) {
                minScale = 1;
            } else {
                minScale = viewSize / 8 * 1.0f / bitmap.getHeight();
            }
            if (bitmap.getHeight() <= viewSize) {
                maxScale = viewSize * 1.0f / bitmap.getHeight();
            } else {
                maxScale = 1;
            }
        }
        rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stickerresize);
        closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stickerclose);
        flipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stickerhorizontal);
        zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stickerresize);
        // The int casts truncate the scaled icon sizes.
        closeWidth = (int) (0.2f * closeBitmap.getWidth());
        closeHeight = (int) (0.2f * closeBitmap.getHeight());
        zoomWidth = (int) (0.2f * zoomBitmap.getWidth());
        zoomHeight = (int) (0.2f * zoomBitmap.getHeight());
        flipWidth = (int) (0.2f * flipBitmap.getWidth());
        flipHeight = (int) (0.2f * flipBitmap.getHeight());
        rotateWidth = (int) (0.2f * rotateBitmap.getWidth());
        rotateHeight = (int) (0.2f * rotateBitmap.getHeight());
    }

    /**
     * Hit test for the bottom-right icon, enlarged by 20 pixels on every side so the small icon is
     * easier to grab. ACTION_MOVE also uses it to decide whether a rotate drag that hits a scale
     * limit ends.
     */
    private boolean isTouchInZoomArea(MotionEvent e) {
        int left = zoomRect.left - 20;
        int top = zoomRect.top - 20;
        int right = zoomRect.right + 20;
        int bottom = zoomRect.bottom + 20;
        return e.getX(0) >= left && e.getX(0) <= right && e.getY(0) >= top && e.getY(0) <= bottom;
    }

    /**
     * Sets the pivot halfway between the mapped top-left corner and the first pointer. With the
     * finger on the bottom-right icon, which sits on the opposite corner, this lands near the
     * sticker centre.
     */
    private void updateCenter(MotionEvent event) {
        float[] values = new float[9];
        matrix.getValues(values);
        float p0x = values[0] * 0 + values[1] * 0 + values[2];
        float p0y = values[3] * 0 + values[4] * 0 + values[5];
        float x = p0x + event.getX(0);
        float y = p0y + event.getY(0);
        center.set(x / 2, y / 2);
    }

    /**
     * Returns the direction from the mapped top-left corner to the first pointer, in degrees from
     * -180 to 180 as atan2 gives. Angles grow clockwise on screen because y points down.
     */
    private float getTouchAngle(MotionEvent event) {
        float[] values = new float[9];
        matrix.getValues(values);
        float p0x = values[0] * 0 + values[1] * 0 + values[2];
        float p0y = values[3] * 0 + values[4] * 0 + values[5];
        double a = Math.atan2(event.getY(0) - p0y, event.getX(0) - p0x);
        return (float) Math.toDegrees(a);
    }

    /**
     * Distance from the first pointer to the current pivot, used for rotate-drag scaling.
     */
    private float getTouchRadius(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - center.x, event.getY(0) - center.y);
    }

    /**
     * Spread between the first two pointers; any other pointer count yields 0, which callers treat
     * as too small.
     */
    private float getPinchDistance(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    /**
     * Maps corners p0 (0,0), p1 (width,0), p2 (0,height) and p3 (width,height) to the screen,
     * draws the bitmap with the matrix, and centres the close, zoom, rotate and flip rectangles on
     * p1, p3, p0 and p2. The rectangles are refreshed outside edit mode too, so touches on hidden
     * icons still hit.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            float p0x = values[0] * 0 + values[1] * 0 + values[2];
            float p0y = values[3] * 0 + values[4] * 0 + values[5];
            float p1x = values[0] * bitmap.getWidth() + values[1] * 0 + values[2];
            float p1y = values[3] * bitmap.getWidth() + values[4] * 0 + values[5];
            float p2x = values[0] * 0 + values[1] * bitmap.getHeight() + values[2];
            float p2y = values[3] * 0 + values[4] * bitmap.getHeight() + values[5];
            float p3x = values[0] * bitmap.getWidth() + values[1] * bitmap.getHeight() + values[2];
            float p3y = values[3] * bitmap.getWidth() + values[4] * bitmap.getHeight() + values[5];

            canvas.save();
            canvas.drawBitmap(bitmap, matrix, null);

            // Half-sizes use integer division, so an icon 25 pixels wide gets a half-width of 12.
            closeRect.left = (int) (p1x - closeWidth / 2);
            closeRect.right = (int) (p1x + closeWidth / 2);
            closeRect.top = (int) (p1y - closeHeight / 2);
            closeRect.bottom = (int) (p1y + closeHeight / 2);

            zoomRect.left = (int) (p3x - zoomWidth / 2);
            zoomRect.right = (int) (p3x + zoomWidth / 2);
            zoomRect.top = (int) (p3y - zoomHeight / 2);
            zoomRect.bottom = (int) (p3y + zoomHeight / 2);

            rotateRect.left = (int) (p0x - rotateWidth / 2);
            rotateRect.right = (int) (p0x + rotateWidth / 2);
            rotateRect.top = (int) (p0y - rotateHeight / 2);
            rotateRect.bottom = (int) (p0y + rotateHeight / 2);

            flipRect.left = (int) (p2x - flipWidth / 2);
            flipRect.right = (int) (p2x + flipWidth / 2);
            flipRect.top = (int) (p2y - flipHeight / 2);
            flipRect.bottom = (int) (p2y + flipHeight / 2);

            // The border follows the four mapped edges, so it tracks rotation and mirroring; the
            // icons are drawn over the bitmap.
            if (inEdit) {
                canvas.drawLine(p0x, p0y, p1x, p1y, borderPaint);
                canvas.drawLine(p1x, p1y, p3x, p3y, borderPaint);
                canvas.drawLine(p2x, p2y, p3x, p3y, borderPaint);
                canvas.drawLine(p2x, p2y, p0x, p0y, borderPaint);
                canvas.drawBitmap(closeBitmap, null, closeRect, null);
                canvas.drawBitmap(zoomBitmap, null, zoomRect, null);
                canvas.drawBitmap(flipBitmap, null, flipRect, null);
                canvas.drawBitmap(rotateBitmap, null, rotateRect, null);
            }
            canvas.restore();
        }
    }

    /**
     * Returns false only for an ACTION_DOWN that misses every icon and the image, which lets the
     * touch reach views underneath. Under Android's dispatch rules, the rest of that gesture then
     * does not arrive here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        switch (MotionEventCompat.getActionMasked(event)) {
            // A second finger switches to pinch scaling if the two pointers are more than 20
            // pixels apart, and cancels any drag or rotate begun by the first finger.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (getPinchDistance(event) > 20) {
                    pinchStartDistance = getPinchDistance(event);
                    scaling = true;
                    updateCenter(event);
                } else {
                    scaling = false;
                }
                translating = false;
                rotating = false;
                ignoreMove = false;
                break;

            // Hit tests run in the order close, zoom, flip, rotate icon, then image body. The
            // first match decides the mode, so an icon overlapping the image wins.
            case MotionEvent.ACTION_DOWN:
                if (operationListener != null) {
                    operationListener.onTouchDown(this);
                }
                if (isTouchInRect(event, closeRect)) {
                    if (operationListener != null) {
                        operationListener.onDeleteRequest();
                    }
                } else if (isTouchInZoomArea(event)) {
                    // The radius is measured after updateCenter because getTouchRadius uses the
                    // pivot that call has just set.
                    rotating = true;
                    startAngle = getTouchAngle(event);
                    updateCenter(event);
                    startDistance = getTouchRadius(event);
                } else if (isTouchInRect(event, flipRect)) {
                    // Mirrors horizontally about the sticker centre so the sticker stays in place;
                    // this happens on the press, with no drag needed.
                    PointF p = new PointF();
                    computeCenter(p);
                    matrix.postScale(-1, 1, p.x, p.y);
                    flipped = !flipped;
                    invalidate();
                } else if (isTouchInRect(event, rotateRect)) {
                    // The top-left icon starts no mode, so the moves that follow change nothing.
                    ignoreMove = false;
                } else if (isTouchInImage(event)) {
                    translating = true;
                    lastX = event.getX(0);
                    lastY = event.getY(0);
                } else {
                    handled = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (scaling) {
                    float newLen = getPinchDistance(event);
                    float scale = 1;
                    if (!(newLen == 0 || newLen < 20)) {
                        // Damps the spread ratio to 9% of its change: a pinch that began 200
                        // pixels apart and is now 300 gives 1 + 0.09 · 0.5 = 1.045. Spreads under
                        // 20 pixels, or a missing second pointer, give 1. pinchStartDistance is
                        // not updated, so this factor is applied again on each move event.
                        scale = 1 + 0.09f * ((newLen / pinchStartDistance) - 1);

                    }
                    // The on-screen distance between the bottom-left and bottom-right icons,
                    // after this step's scale.
                    float width = (float) Math.hypot(flipRect.centerX() - zoomRect.centerX(), flipRect.centerY() - zoomRect.centerY()) * scale;
                    // width / originalWidth is the scale the sticker would have after this step.
                    // Shrinking stops at minScale and growing stops at maxScale, while moves back
                    // toward the allowed range still apply.
                    if (((width / originalWidth <= minScale) && (scale < 1)) || ((width / originalWidth >= maxScale) && (scale > 1))) {
                        scale = 1;
                    } else {
                        startDistance = getTouchRadius(event);
                    }
                    matrix.postScale(scale, scale, center.x, center.y);
                } else if (rotating) {
                    float newAngle = getTouchAngle(event);
                    // Rotates about the pivot by twice the change in the finger's angle as seen
                    // from the mapped top-left corner, then keeps the new angle as the reference.
                    matrix.postRotate(2 * (newAngle - startAngle), center.x, center.y);
                    startAngle = newAngle;

                    // The same drag also scales by the ratio of the finger's new pivot distance to
                    // the last accepted one. Dividing that distance by halfDiagonal approximates
                    // the current scale when the finger is on the far corner. At a limit the step
                    // is dropped, and the rotate drag ends if the finger has also left the
                    // enlarged zoom area.
                    float scale = getTouchRadius(event) / startDistance;
                    if (((getTouchRadius(event) / halfDiagonal <= minScale) && (scale < 1)) || ((getTouchRadius(event) / halfDiagonal >= maxScale) && (scale > 1))) {
                        scale = 1;
                        if (!isTouchInZoomArea(event)) {
                            rotating = false;
                        }
                    } else {
                        startDistance = getTouchRadius(event);
                    }
                    matrix.postScale(scale, scale, center.x, center.y);
                } else if (!ignoreMove && translating) {
                    float newX = event.getX(0);
                    float newY = event.getY(0);
                    // Moves by the change since the previous event, so the image keeps its offset
                    // from the finger.
                    matrix.postTranslate((newX - lastX), (newY - lastY));
                    lastX = newX;
                    lastY = newY;
                } else {
                    // No active mode, so the redraw is skipped.
                    break;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // fall through
            case MotionEvent.ACTION_UP:
                // Every mode ends with the gesture; the next ACTION_DOWN or ACTION_POINTER_DOWN
                // chooses again.
                rotating = false;
                translating = false;
                scaling = false;
                ignoreMove = false;
                break;
        }
        if (handled) {
            if (operationListener != null) {
                operationListener.onTouchUp(this);
            }
        }
        return handled;
    }

    /**
     * Must run before any touch, since hit testing reads the bitmap size. Clears earlier
     * transforms, scales to the midpoint of the limits about the bitmap centre, then moves that
     * centre to (S/2, S/2) for screen width S. Example: S = 1080 and a 540 by 270 bitmap give
     * scale (0.25 + 2) / 2 = 1.125 about (270, 135) and a shift of (270, 405), which puts the
     * centre at (540, 540).
     */
    public void setBitmap(Bitmap bitmap) {
        matrix.reset();
        this.bitmap = bitmap;
        computeDiagonal();
        initIconsAndScale();
        int width = this.bitmap.getWidth();
        int height = this.bitmap.getHeight();
        originalWidth = width;
        float scale = (minScale + maxScale) / 2.0f;
        matrix.postScale(scale, scale, width / 2, height / 2);
        matrix.postTranslate(viewSize / 2 - width / 2, viewSize / 2 - height / 2);
        invalidate();
    }

    /**
     * Routes resources through setBitmap so onDraw draws them with the matrix. super is not
     * called, so ImageView's own drawable stays unset.
     */
    @Override
    public void setImageResource(int resid) {
        setBitmap(BitmapFactory.decodeResource(getResources(), resid));
    }

    /**
     * Shows or hides the border and icons on the next draw; hit rectangles work either way.
     */
    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();

    }

    /**
     * Null is allowed here, since every call site checks for it.
     */
    public void setOperationListener(StickerImageListener listener) {
        operationListener = listener;
    }
}
