/*
 * Exercises the overlay's drawing tools on a live service started through Overlay: the brush-width
 * and colour dialogs, picture stickers, the position button and the shake shortcut. Results are
 * read from what the code renders or stores: canvas pixels drawn into a bitmap, the brush preview
 * bitmap, the toast text view, setpref preferences and sticker layout params. frames advances the
 * main looper's clock by 100 ms so delayed work runs, while Overlay.idle runs only what is already
 * due. shake feeds synthetic accelerometer events, and sensorClock keeps their timestamps rising
 * across calls.
 */
package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kl.drawonanyscreen.CanvasView;
import com.kl.drawonanyscreen.ColorPickerDialog;
import com.kl.drawonanyscreen.LaunchTest;
import com.kl.drawonanyscreen.R;
import com.kl.drawsticker.StickerItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Brush size, colours, picture stickers, toolbar position and shake.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayToolsTest {

    /**
     * The colour the canvas strokes in when no colour has been picked.
     */
    static final int BLUE = 0xFF2196F3;

    /**
     * Runs tasks due within the next 100 ms of the looper's clock, which idle() alone would not
     * reach.
     */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String message(Overlay overlay) {
        return ((TextView) overlay.view(R.id.txtToast)).getText().toString();
    }

    /**
     * Renders the view at its laid-out size into a new bitmap and reads one pixel; a view with
     * zero width or height makes createBitmap throw.
     */
    static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static int previewAt(Dialog dialog, int x, int y) {
        ImageView preview = dialog.findViewById(R.id.imgShowPenSize);
        // Assumes the preview holds a BitmapDrawable; x and y are pixels of that bitmap.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void brushDialogSetsTheWidthOnlyOnOk() {
        Overlay overlay = Overlay.start("clearscreen", "yes");
        CanvasView canvas = overlay.service.drawingCanvas;
        overlay.click(R.id.imgbrush);
        Dialog dialog = Overlay.dialog();
        // >>> 24 keeps only the alpha byte; 0 means the preview is transparent at (47, 32) before
        // the seek bar moves.
        assertEquals(0, previewAt(dialog, 47, 32) >>> 24);
        ((SeekBar) dialog.findViewById(R.id.paintseekbar)).setProgress(40);
        // Setting the seek bar to 40 redraws the preview at once, now opaque black at that point.
        assertEquals(0xFF000000, previewAt(dialog, 47, 32));
        Overlay.clickInDialog(R.id.dialogok);
        assertEquals("Paint Stroke Width Changed", message(overlay));
        SharedPreferences prefs = overlay.service.getSharedPreferences("setpref", Context.MODE_PRIVATE);
        // OK stores the width as a float under brushvalue.
        assertEquals(40f, prefs.getFloat("brushvalue", 0), 0);
        CanvasJobsTest.stroke(canvas, 50, 100, 250, 100);
        // The stroke runs along y = 100. A point 15 px below its centre lies inside a 40-wide
        // stroke (half-width 20) and outside any stroke narrower than 30.
        assertEquals(BLUE, pixel(canvas, 150, 115));

        overlay.click(R.id.imgbrush);
        ((SeekBar) Overlay.dialog().findViewById(R.id.paintseekbar)).setProgress(10);
        // Cancel keeps the stored 40; a 10-wide stroke would reach only 5 px below y = 200, so
        // blue at 215 shows that 40 is still in use.
        Overlay.clickInDialog(R.id.dialogCancel);
        assertEquals(40f, prefs.getFloat("brushvalue", 0), 0);
        CanvasJobsTest.stroke(canvas, 50, 200, 250, 200);
        assertEquals(BLUE, pixel(canvas, 150, 215));

        // A reset applies the stored width, not the cancelled one.
        overlay.click(R.id.imgreset);
        // Confirms the reset dialog; the stroke at y = 300 still reaches y = 315.
        Overlay.clickInDialog(R.id.dialogok);
        CanvasJobsTest.stroke(canvas, 50, 300, 250, 300);
        assertEquals(BLUE, pixel(canvas, 150, 315));
    }

    @Test
    public void paletteAndCustomPickerSetTheStrokeColour() throws Exception {
        Overlay overlay = Overlay.start();
        CanvasView canvas = overlay.service.drawingCanvas;
        // Drawing was on; this click turns it off, and picking a colour below turns it back on.
        overlay.click(R.id.imgdraw);
        assertEquals(CanvasView.CanvasMode.NODRAW, canvas.getMode());

        overlay.click(R.id.imgcolor);
        // Two rounds: one before the grid is looked up, and one so the grid lays out its items.
        frames();
        RecyclerView grid = Overlay.dialog().findViewById(R.id.color_GridView);
        frames();
        // 43 palette entries; the third child gives 0xFFFF0000.
        assertEquals(43, grid.getAdapter().getItemCount());
        grid.getChildAt(2).performClick();
        Overlay.clickInDialog(R.id.dialogok);
        assertEquals(0xFFFF0000, canvas.getPaintStrokeColor());
        assertEquals(CanvasView.CanvasMode.DRAW, canvas.getMode());
        assertEquals("Paint color selected", message(overlay));

        overlay.click(R.id.imgcolor);
        Overlay.clickInDialog(R.id.customcolor);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        frames();
        View wheel = picker.findViewById(R.id.colorWheel);
        assertTrue(wheel.getWidth() > 100);
        // Writes the picker's window to an image named color-picker through LaunchTest.saveView.
        LaunchTest.saveView(picker.getWindow().getDecorView(), "color-picker");
        // The wheel shows its colours, not only the crosshair.
        assertNotEquals(pixel(wheel, wheel.getWidth() / 4, wheel.getHeight() / 2),
                pixel(wheel, wheel.getWidth() * 3 / 4, wheel.getHeight() / 2));
        // A press 15% of the way across the middle row picks a colour off the wheel; the swatch's
        // background shows it at once.
        OverlayTest.touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.15f, wheel.getHeight() / 2f);
        int chosen = ((ColorDrawable) picker.findViewById(R.id.selectedColorView).getBackground()).getColor();
        assertNotEquals(0xFFFF0000, chosen);
        // ivOk applies the chosen colour to the canvas stroke.
        picker.findViewById(R.id.ivOk).performClick();
        Overlay.idle();
        assertEquals(chosen, canvas.getPaintStrokeColor());

        overlay.click(R.id.imgcolor);
        // OK with nothing picked only reports that fact and leaves the colour as it was.
        Overlay.clickInDialog(R.id.dialogok);
        assertEquals("Paint color is not selected", message(overlay));
        assertEquals(chosen, canvas.getPaintStrokeColor());
    }

    /**
     * A finger put on the view at (x, y) from its top left, moved by (dx, dy) and lifted, as its
     * window delivers it: from the window's root down to whichever view takes it.
     */
    static void drag(View view, float x, float y, float dx, float dy) {
        // The view's offset in its window; adding it turns view coordinates into root coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        // Dispatched at the root, so the window's hit testing decides which view receives the
        // gesture; with dx and dy both zero, the gesture is a tap.
        OverlayTest.touch(root, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        OverlayTest.touch(root, MotionEvent.ACTION_MOVE, at[0] + x + dx, at[1] + y + dy);
        OverlayTest.touch(root, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy);
    }

    /** Opens the sticker grid, waits for its three pictures and taps the one at index. */
    static StickerItemView pickSticker(Overlay overlay, int index) throws InterruptedException {
        overlay.click(R.id.imgsticker);
        RecyclerView grid = Overlay.dialog().findViewById(R.id.stickergrid);
        // The grid must show exactly three cells after one step of frames.
        frames();
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView picture = grid.getChildAt(i).findViewById(R.id.image);
            // Each round advances the looper 100 ms and sleeps 20 ms in real time, for up to 100
            // rounds, stopping as soon as the drawable arrives.
            for (int wait = 0; wait < 100 && picture.getDrawable() == null; wait++) {
                frames();
                Thread.sleep(20);
            }
            assertNotNull("grid picture " + i, picture.getDrawable());
            assertTrue(picture.getHeight() > 40);
            // The picture must fit within its cell's width.
            assertTrue("whole in its cell", picture.getLeft() >= 0 && picture.getRight() <= grid.getChildAt(i).getWidth());
        }
        // A zero-length drag at (40, 40) on the cell's imgTop is a tap, and it adds the sticker.
        drag(grid.getChildAt(index).findViewById(R.id.imgTop), 40, 40, 0, 0);
        frames();
        RelativeLayout container = overlay.view(R.id.rlMain);
        // The newest sticker is the last child of rlMain.
        return (StickerItemView) container.getChildAt(container.getChildCount() - 1);
    }

    static int centre(StickerItemView sticker) {
        // Pixel (64, 64) of the sticker's source bitmap, not of the screen.
        return ((BitmapDrawable) sticker.stickerImage.getDrawable()).getBitmap().getPixel(64, 64);
    }

    @Test
    public void pictureStickerIsPickedMovedResizedRotatedFlippedAndDeleted() throws Exception {
        Overlay overlay = Overlay.start("sticker", "yes");
        StickerItemView star = pickSticker(overlay, 0);
        StickerItemView circle = pickSticker(overlay, 1);
        // Index 0 and index 1 are told apart by their centre colours.
        assertEquals(0xFFFFC107, centre(star));
        assertEquals(0xFFE53935, centre(circle));
        // The newest sticker shows its controls.
        assertEquals(View.VISIBLE, circle.closeButton.getVisibility());

        // A finger drag moves the sticker it lands on, not the canvas beneath.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circle.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        // A drag of (60, 80), starting 20 px into the picture, moves its margins by exactly that
        // amount.
        drag(circle.stickerImage, 20, 20, 60, 80);
        assertEquals(left + 60, params.leftMargin);
        assertEquals(top + 80, params.topMargin);
        params = (RelativeLayout.LayoutParams) star.getLayoutParams();
        // The star is checked against the circle's starting margins, so both stickers are expected
        // to be placed at the same spot when added.
        drag(star.stickerImage, 40, 20, 30, 20);
        assertEquals(left + 30, params.leftMargin);
        assertEquals(top + 20, params.topMargin);
        // undo returning false shows that neither drag left a stroke on the canvas.
        assertFalse("nothing was drawn", overlay.service.drawingCanvas.undo());

        // Another tool hides the controls; a tap on the picture brings them back.
        overlay.click(R.id.imgdraw);
        assertEquals(View.GONE, star.closeButton.getVisibility());
        // A tap (a zero-length drag) shows the controls again and leaves the margins unchanged.
        drag(star.stickerImage, 40, 40, 0, 0);
        assertEquals(View.VISIBLE, star.closeButton.getVisibility());
        assertEquals(left + 30, params.leftMargin);

        // Lets layout catch up, so getWidth reflects the current params before the zoom.
        frames();
        int width = star.getWidth();
        OverlayTest.touch(star.zoomButton, MotionEvent.ACTION_DOWN, 300, 300);
        OverlayTest.touch(star.zoomButton, MotionEvent.ACTION_MOVE, 350, 300);
        OverlayTest.touch(star.zoomButton, MotionEvent.ACTION_UP, 350, 300);
        // A 50 px drag to the right on the zoom handle grows the width by 100.
        assertEquals(width + 100, ((RelativeLayout.LayoutParams) star.getLayoutParams()).width);

        frames();
        // Presses at the middle of the right edge and moves to the middle of the bottom edge, both
        // in the container's coordinates; around the centre that is a quarter turn, 90 degrees
        // within 1.
        OverlayTest.touch(star.rotateButton, MotionEvent.ACTION_DOWN, params.leftMargin + star.getWidth(), params.topMargin + star.getHeight() / 2f);
        OverlayTest.touch(star.rotateButton, MotionEvent.ACTION_MOVE, params.leftMargin + star.getWidth() / 2f, params.topMargin + star.getHeight());
        assertEquals(90f, star.getRotation(), 1f);
        // Turned a quarter, the zoom handle sits bottom left: dragging it out to the left grows the sticker.
        frames();
        width = star.getWidth();
        OverlayTest.touch(star.zoomButton, MotionEvent.ACTION_DOWN, 300, 300);
        OverlayTest.touch(star.zoomButton, MotionEvent.ACTION_MOVE, 250, 300);
        // A 50 px drag to the left now grows the width by 100 again, within 3 px.
        assertEquals(width + 100, ((RelativeLayout.LayoutParams) star.getLayoutParams()).width, 3);

        star.flipButton.performClick();
        // Flipping mirrors only the picture, through scaleX = -1.
        assertEquals(-1f, star.stickerImage.getScaleX(), 0f);
        star.closeButton.performClick();
        RelativeLayout container = overlay.view(R.id.rlMain);
        // Close removes the star, leaving the circle as the only child.
        assertEquals(1, container.getChildCount());
        assertEquals(circle, container.getChildAt(0));
    }

    @Test
    public void positionButtonCyclesTheToolbarsAndTheirButtonsForward() {
        Overlay overlay = Overlay.start("mbp", "yes");
        SharedPreferences prefs = overlay.service.getSharedPreferences("setpref", Context.MODE_PRIVATE);
        int[] menus = {R.id.leftmenu, R.id.topmenu, R.id.rightmenu, R.id.bottommenu};
        int[] positions = {R.id.imgposition, R.id.imgposition1, R.id.imgposition2, R.id.imgposition3};
        int[] draws = {R.id.imgdraw, R.id.imgdraw1, R.id.imgdraw2, R.id.imgdraw3};
        CanvasView.CanvasMode mode = CanvasView.CanvasMode.DRAW;
        // Each step presses the position button on the toolbar now shown: step 1 presses the left
        // one and moves to the top, and step 4 wraps back to the left.
        for (int step = 1; step <= 4; step++) {
            // shown = step % 4, so steps 1 to 4 give 1, 2, 3, 0; positionvalue stores shown + 1,
            // giving 2, 3, 4, 1.
            int shown = step % 4;
            overlay.click(positions[step - 1]);
            assertEquals(String.valueOf(shown + 1), prefs.getString("positionvalue", null));
            for (int i = 0; i < 4; i++) {
                assertEquals(i == shown ? View.VISIBLE : View.GONE, overlay.view(menus[i]).getVisibility());
            }
            // imgmenu shows only while the left toolbar does.
            assertEquals(shown == 0 ? View.VISIBLE : View.GONE, overlay.view(R.id.imgmenu).getVisibility());
            assertEquals(View.VISIBLE, overlay.view(positions[shown]).getVisibility());
            // Every toolbar's draw button toggles the same canvas, so the mode alternates from
            // DRAW: NODRAW after step 1, DRAW after step 2.
            overlay.click(draws[shown]);
            mode = mode == CanvasView.CanvasMode.DRAW ? CanvasView.CanvasMode.NODRAW : CanvasView.CanvasMode.DRAW;
            assertEquals(mode, overlay.service.drawingCanvas.getMode());
        }
    }

    /**
     * Sensor timestamp in nanoseconds, kept across calls so each shake's events come after those
     * of the previous shake.
     */
    static long sensorClock = 0;

    /** The accelerometer at rest for 0.6 s, then shaken hard for 0.44 s. */
    static void shake(SensorManager sensors) {
        // 52 events 20 ms apart, all on the z axis: the first 30 at 9.8 (0.6 s), the last 22 at 20
        // (0.44 s).
        for (int i = 0; i < 52; i++) {
            sensorClock += 20_000_000L;
            float force = i < 30 ? 9.8f : 20f;
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{0f, 0f, force}).setTimestamp(sensorClock).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        // Runs anything the shake posted.
        Overlay.idle();
    }

    @Test
    public void shakeDialogKeepsOneChoiceAndAShakeDoesIt() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered before the service starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Overlay overlay = Overlay.start("shakedevice", "yes");
        SharedPreferences prefs = overlay.service.getSharedPreferences("setpref", Context.MODE_PRIVATE);

        overlay.click(R.id.imgshakedevice);
        // rl1 chooses drawmode and rl2 chooses menubar; choosing one sets the other to no, so only
        // one is ever yes.
        Overlay.clickInDialog(R.id.rl1);
        assertEquals("yes", prefs.getString("drawmode", null));
        Overlay.clickInDialog(R.id.rl2);
        assertEquals("yes", prefs.getString("menubar", null));
        assertEquals("no", prefs.getString("drawmode", null));

        // With menubar chosen, each shake toggles the left toolbar.
        shake(sensors);
        assertEquals(View.GONE, overlay.view(R.id.leftmenu).getVisibility());
        shake(sensors);
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());

        Overlay.clickInDialog(R.id.rl1);
        assertEquals("no", prefs.getString("menubar", null));
        // With drawmode chosen, each shake toggles the whole overlay between hidden and shown.
        shake(sensors);
        assertTrue(CustomFloatingViewService.floatingViewManager.isHidden());
        shake(sensors);
        assertTrue(!CustomFloatingViewService.floatingViewManager.isHidden());

        // After Exit the host destroys the service: a shake does nothing, and once started again
        // one shake does its one action.
        overlay.command(overlay.action("deleteaction"));
        // The host destroys the service after exit; its shake listener must no longer act.
        overlay.controller.destroy();
        shake(sensors);
        // Since start writes only the keys it is given, the choices stored earlier remain; one
        // shake must leave the new overlay hidden.
        overlay = Overlay.start("shakedevice", "yes");
        shake(sensors);
        assertTrue(CustomFloatingViewService.floatingViewManager.isHidden());
    }
}
