/*
 * Draws on the overlay's CanvasView through simulated touches and the service's own buttons, then
 * reads pixels back from a rendered copy of the canvas. Each test starts a fresh overlay and takes
 * its drawing canvas. stroke dispatches down, move and up events and then drains the looper. pixel
 * renders the canvas into a new bitmap, where BLUE means a stroke is present and 0 means
 * transparent. The tests cover draw and erase modes, undo and redo, the confirmed reset, and each
 * shape picked from the shape dialog.
 */
package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kl.drawonanyscreen.CanvasView;
import com.kl.drawonanyscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drawing on the overlay's canvas from the service's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasJobsTest {

    /**
     * ARGB value every stroke in these tests is expected to leave.
     */
    static final int BLUE = 0xFF2196F3;
    Overlay overlay;
    CanvasView canvas;

    @Before
    public void start() {
        // The shape and clearscreen settings are passed as yes, so the shape and reset buttons are
        // shown.
        overlay = Overlay.start("shape", "yes", "clearscreen", "yes");
        canvas = overlay.service.drawingCanvas;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger stroke through the given points. */
    static void stroke(View view, float... points) {
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
        Overlay.idle();
    }

    int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes draw produce real pixels; 0 means nothing was drawn at that
        // point.
        canvas.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    String message() {
        return ((TextView) overlay.view(R.id.txtToast)).getText().toString();
    }

    void pickShape(int row) {
        overlay.click(R.id.imgshape);
        Overlay.clickInDialog(row);
        // The dialog is dismissed by hand after the row click.
        Overlay.dialog().dismiss();
    }

    @Test
    public void drawThenErase() {
        // The canvas must be large enough for the coordinates used below.
        assertTrue(canvas.getWidth() >= 300 && canvas.getHeight() >= 400);
        assertEquals(CanvasView.CanvasMode.DRAW, canvas.getMode());
        stroke(canvas, 50, 100, 150, 100, 250, 100);
        assertEquals(BLUE, pixel(150, 100));
        // The point 40 px below the line stays empty, so the stroke does not spread that far.
        assertEquals(0, pixel(150, 140));

        overlay.click(R.id.imgeraser);
        assertEquals("Erase mode selected", message());
        // Erasing from x 100 to x 200 clears the middle but leaves x 60 of the first line.
        stroke(canvas, 100, 100, 200, 100);
        assertEquals(0, pixel(150, 100));
        assertEquals(BLUE, pixel(60, 100));

        overlay.click(R.id.imgdraw);
        assertEquals(CanvasView.CanvasMode.DRAW, canvas.getMode());
        assertEquals("Draw mode selected", message());
        // A second draw click toggles drawing off, and strokes then leave no mark.
        overlay.click(R.id.imgdraw);
        assertEquals(CanvasView.CanvasMode.NODRAW, canvas.getMode());
        assertEquals("Draw mode deselected", message());
        stroke(canvas, 50, 200, 250, 200);
        assertEquals(0, pixel(150, 200));
    }

    @Test
    public void undoAndRedoStepThroughStrokes() {
        stroke(canvas, 50, 100, 250, 100);
        stroke(canvas, 50, 200, 250, 200);
        overlay.click(R.id.imgundo);
        assertEquals(0, pixel(150, 200));
        assertEquals(BLUE, pixel(150, 100));
        overlay.click(R.id.imgundo);
        assertEquals(0, pixel(150, 100));
        overlay.click(R.id.imgundo);
        // Two strokes give two undo steps, so the third undo reports that nothing is left.
        assertEquals("No more undo item", message());

        overlay.click(R.id.imgredo);
        assertEquals(BLUE, pixel(150, 100));
        overlay.click(R.id.imgredo);
        assertEquals(BLUE, pixel(150, 200));
        overlay.click(R.id.imgredo);
        assertEquals("No more redo item", message());

        // A new stroke after an undo drops what could be redone.
        overlay.click(R.id.imgundo);
        stroke(canvas, 50, 300, 250, 300);
        // redo() returns false when nothing is left to redo, and the undone second line stays off.
        assertFalse(canvas.redo());
        assertEquals(0, pixel(150, 200));
    }

    @Test
    public void resetClearsEverythingAfterConfirming() {
        assertEquals(View.VISIBLE, overlay.view(R.id.imgreset).getVisibility());
        stroke(canvas, 50, 100, 250, 100);
        overlay.click(R.id.imgreset);
        Overlay.clickInDialog(R.id.dialogCancel);
        assertEquals(BLUE, pixel(150, 100));

        overlay.click(R.id.imgreset);
        Overlay.clickInDialog(R.id.dialogok);
        assertEquals(0, pixel(150, 100));
        assertEquals("Drawing cleared", message());
        // Reset also empties the undo history.
        assertFalse(canvas.undo());
        stroke(canvas, 50, 100, 250, 100);
        assertEquals(BLUE, pixel(150, 100));
    }

    @Test
    public void eachShapeDrawsItsFigure() {
        pickShape(R.id.rl2);
        stroke(canvas, 50, 300, 150, 250, 250, 300);
        // Only the first and last points count: the straight segment from (50,300) to (250,300) is
        // drawn while the passed point (150,250) stays empty.
        assertEquals(BLUE, pixel(150, 300));
        assertEquals(0, pixel(150, 250));

        canvas.clearCanvas();
        pickShape(R.id.rl3);
        stroke(canvas, 50, 50, 120, 120, 200, 150);
        // (50,100) and (125,150) are the middles of the left and bottom edges of the box from
        // (50,50) to (200,150); its centre (125,100) stays empty, so the box is outlined, not
        // filled, and the move point (120,120) plays no part.
        assertEquals(BLUE, pixel(50, 100));
        assertEquals(BLUE, pixel(125, 150));
        assertEquals(0, pixel(125, 100));

        canvas.clearCanvas();
        pickShape(R.id.rl4);
        stroke(canvas, 150, 200, 180, 200, 200, 200);
        // The figure is centred on the down point (150,200) with radius 50, the distance to the up
        // point (200,200): the points 50 above and 50 to the left lie on the outline, and the
        // centre stays empty.
        assertEquals(BLUE, pixel(150, 150));
        assertEquals(BLUE, pixel(100, 200));
        assertEquals(0, pixel(150, 200));

        canvas.clearCanvas();
        pickShape(R.id.rl5);
        stroke(canvas, 50, 50, 250, 150);
        // The middles of the top and left edges of the box from (50,50) to (250,150) lie on the
        // outline. The centre and the point (55,55) near the corner stay empty, as they would for
        // an oval drawn inside the box.
        assertEquals(BLUE, pixel(150, 50));
        assertEquals(BLUE, pixel(50, 100));
        assertEquals(0, pixel(150, 100));
        assertEquals(0, pixel(55, 55));

        canvas.clearCanvas();
        pickShape(R.id.rl6);
        stroke(canvas, 50, 400, 250, 400);
        assertEquals(BLUE, pixel(150, 400));
        // Two taps after the line bend it. With both control points at (150,300), a cubic curve's
        // middle lies at 0.125·400 + 0.375·300 + 0.375·300 + 0.125·400 = 325, and the straight
        // line's old middle is left empty.
        stroke(canvas, 150, 300);
        stroke(canvas, 150, 300);
        assertEquals(BLUE, pixel(150, 325));
        assertEquals(0, pixel(150, 400));
        // The line and both bends undo as a single step.
        assertTrue(canvas.undo());
        assertFalse(canvas.undo());

        canvas.clearCanvas();
        pickShape(R.id.rl7);
        stroke(canvas, 50, 400, 250, 400);
        // One tap bends it once: a quadratic curve with control point (150,300) has its middle at
        // 0.25·400 + 0.5·300 + 0.25·400 = 350.
        stroke(canvas, 150, 300);
        assertEquals(BLUE, pixel(150, 350));
        assertEquals(0, pixel(150, 400));

        // Picking the first row returns to free drawing.
        pickShape(R.id.rl1);
        stroke(canvas, 50, 100, 250, 100);
        assertEquals(BLUE, pixel(150, 100));
    }
}
