/*
 * Holds the drawing surface of the overlay as two parallel lists, one of paths and one of paints,
 * plus historyPointer, which tells how many of them are shown. onTouchEvent starts a step on each
 * press and reshapes it through shapeTo while the finger moves. A bezier shape then takes one or
 * two more touches, handled by controlTo, to place its control points, tracked by controlStep.
 * onDraw paints only the first historyPointer steps over the base colour. undo and redo just move
 * the pointer, and startStep cuts off the redoable tail before adding a new step.
 */
package com.kl.drawonanyscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The drawing surface of the overlay. Every finished stroke or shape is one history step, which
 * undo takes back and redo puts back; a new stroke drops what could still be redone.
 */
public class CanvasView extends View {

    /**
     * In NODRAW the view returns false from onTouchEvent, so touches are not consumed and go on to
     * the views behind it.
     */
    public enum CanvasMode {
        DRAW, ERASER, NODRAW
    }

    public enum CanvasShape {
        PEN, LINE, RECTANGLE, CIRCLE, ELLIPSE, QUBIC_BEZIER, QUADRATIC_BEZIER
    }

    /**
     * paths.get(i) is always drawn with paints.get(i); every add and remove touches both lists so
     * their indexes stay paired.
     */
    private final ArrayList<Path> paths = new ArrayList<>();
    private final ArrayList<Paint> paints = new ArrayList<>();
    /**
     * How many history steps are drawn; the steps after it can be redone.
     */
    private int historyPointer = 0;

    private CanvasMode mode = CanvasMode.DRAW;
    private CanvasShape drawer = CanvasShape.PEN;
    private int baseColor = Color.WHITE;
    private int paintStrokeColor = Color.BLACK;
    private float paintStrokeWidth = 3F;

    /**
     * Start point of the current step, end point of a bezier's first stroke, and the first control
     * point of a cubic bezier, all in view coordinates.
     */
    private float startX, startY, endX, endY, control1X, control1Y;
    /**
     * 0 while no bezier waits for a control point, then the number of the next control point.
     */
    private int controlStep = 0;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Starts again with no bezier waiting for control points; the colour, width and base colour
     * given stay.
     */
    public void setup(Context context) {
        controlStep = 0;
    }

    /**
     * Each step gets its own Paint built from the colour, width and mode at the moment it starts,
     * so later setter calls never restyle finished steps.
     */
    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(paintStrokeWidth);
        paint.setColor(paintStrokeColor);
        if (mode == CanvasMode.ERASER) {
            // CLEAR turns eraser strokes into holes in the layer onDraw draws into, not into
            // strokes of a colour.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setColor(Color.TRANSPARENT);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(baseColor);
        // Drawing the steps into a separate layer keeps eraser holes from cutting through the base
        // colour: after restoreToCount the base shows wherever a step was cleared.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // Steps at or after historyPointer are kept only for redo and are not drawn.
        for (int i = 0; i < historyPointer; i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        canvas.restoreToCount(layer);
    }

    /**
     * Only valid while historyPointer is above 0; every caller checks that first.
     */
    private Path currentPath() {
        return paths.get(historyPointer - 1);
    }

    private void startStep(float x, float y) {
        // Example: with steps A, B and C after two undos, the pointer is 1; this loop drops C and
        // B, so the new step D becomes step 2 and redo has nothing left.
        while (paths.size() > historyPointer) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
        }
        Path path = new Path();
        path.moveTo(x, y);
        paths.add(path);
        paints.add(createPaint());
        // The new step is shown at once, so the figure is visible while it is still being dragged.
        historyPointer++;
        startX = x;
        startY = y;
    }

    private boolean isBezier() {
        return mode == CanvasMode.DRAW
                && (drawer == CanvasShape.QUBIC_BEZIER || drawer == CanvasShape.QUADRATIC_BEZIER);
    }

    /**
     * Redraws the current step's figure from its start point to x, y.
     */
    private void shapeTo(float x, float y) {
        Path path = currentPath();
        // The eraser always follows the finger freehand, whatever shape is selected.
        CanvasShape shape = mode == CanvasMode.ERASER ? CanvasShape.PEN : drawer;
        switch (shape) {
            case PEN:
                path.lineTo(x, y);
                return;
            // Taking min and max of both corners lets the drag go in any direction; a drag from
            // 100,100 to 40,160 gives the rectangle 40,100 to 100,160.
            case RECTANGLE:
                path.reset();
                path.addRect(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), Path.Direction.CW);
                return;
            case CIRCLE:
                path.reset();
                // The press point is the centre and the distance to the finger is the radius: a
                // drag of 30 right and 40 down gives a radius of 50.
                path.addCircle(startX, startY, (float) Math.hypot(x - startX, y - startY), Path.Direction.CW);
                return;
            case ELLIPSE:
                path.reset();
                path.addOval(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y), Path.Direction.CW);
                return;
            default:
                // LINE, and the straight first stroke of a bezier before its control points.
                path.reset();
                path.moveTo(startX, startY);
                path.lineTo(x, y);
        }
    }

    /**
     * Bends the waiting bezier through the control point x, y.
     */
    private void controlTo(float x, float y) {
        // The path is rebuilt from scratch on each call, so moving the control finger bends the
        // same curve instead of adding to it.
        Path path = currentPath();
        path.reset();
        path.moveTo(startX, startY);
        if (drawer == CanvasShape.QUADRATIC_BEZIER) {
            path.quadTo(x, y, endX, endY);
        } else if (controlStep == 1) {
            path.cubicTo(x, y, x, y, endX, endY);
        } else {
            path.cubicTo(control1X, control1Y, x, y, endX, endY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == CanvasMode.NODRAW) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // A touch places a control point only after a bezier's first stroke has ended and while
        // the bezier is still the current step; any other touch starts or continues a normal step.
        boolean placingControl = controlStep > 0 && isBezier() && historyPointer > 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (placingControl) {
                    controlTo(x, y);
                } else {
                    // Clearing controlStep here means a fresh step never inherits a waiting
                    // control point.
                    controlStep = 0;
                    startStep(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (placingControl) {
                    controlTo(x, y);
                } else if (historyPointer > 0) {
                    shapeTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (placingControl) {
                    controlTo(x, y);
                    // A cubic bezier needs two control touches: the first lift stores control1 and
                    // waits for a second one. A quadratic bezier, or a cubic bezier's second lift,
                    // finishes the shape.
                    if (drawer == CanvasShape.QUBIC_BEZIER && controlStep == 1) {
                        control1X = x;
                        control1Y = y;
                        controlStep = 2;
                    } else {
                        controlStep = 0;
                    }
                } else if (historyPointer > 0) {
                    shapeTo(x, y);
                    // A bezier's first stroke ends as a straight line whose end point is kept for
                    // controlTo, and the next touch then bends it.
                    if (isBezier()) {
                        endX = x;
                        endY = y;
                        controlStep = 1;
                    }
                }
                break;
            default:
                // Other actions, such as extra fingers, are consumed without changing the drawing
                // or redrawing.
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Takes back the last step; false when there is none.
     */
    public boolean undo() {
        if (historyPointer == 0) {
            return false;
        }
        historyPointer--;
        // A bezier waiting for control points is abandoned, so the next touch does not bend a step
        // that is no longer shown.
        controlStep = 0;
        invalidate();
        return true;
    }

    /**
     * Puts back the last step undone; false when there is none.
     */
    public boolean redo() {
        // The pointer can only climb back to the number of steps kept, and startStep shortens that
        // list.
        if (historyPointer >= paths.size()) {
            return false;
        }
        historyPointer++;
        invalidate();
        return true;
    }

    public void clearCanvas() {
        paths.clear();
        paints.clear();
        historyPointer = 0;
        controlStep = 0;
        invalidate();
    }

    public void setBaseColor(int color) {
        baseColor = color;
        invalidate();
    }

    public void setPaintStrokeColor(int color) {
        // Affects only steps started after this call, because createPaint reads it when a step
        // begins.
        paintStrokeColor = color;
    }

    public int getPaintStrokeColor() {
        return paintStrokeColor;
    }

    public void setPaintStrokeWidth(float width) {
        paintStrokeWidth = width;
    }

    public CanvasMode getMode() {
        return mode;
    }

    public void setMode(CanvasMode mode) {
        this.mode = mode;
        // Changing mode or shape drops any waiting bezier control point, so it cannot bend under a
        // paint or shape it was not started with.
        controlStep = 0;
    }

    public void setDrawer(CanvasShape drawer) {
        this.drawer = drawer;
        controlStep = 0;
    }
}
