package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Brush size (J9), colours (J10), picture stickers (J16), toolbar position (J20) and shake (J22).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayToolsTest {

    static final int BLUE = 0xFF2196F3;

    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String message(Overlay overlay) {
        return ((TextView) overlay.view(R.id.txtToast)).getText().toString();
    }

    static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static int previewAt(Dialog dialog, int x, int y) {
        ImageView preview = dialog.findViewById(R.id.imgShowPenSize);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void brushDialogSetsTheWidthOnlyOnOk() {
        Overlay overlay = Overlay.start();
        CanvasView canvas = overlay.service.drawingCanvas;
        overlay.click(R.id.imgbrush);
        Dialog dialog = Overlay.dialog();
        assertEquals(0, previewAt(dialog, 47, 32) >>> 24);
        ((SeekBar) dialog.findViewById(R.id.paintseekbar)).setProgress(40);
        assertEquals(0xFF000000, previewAt(dialog, 47, 32));
        Overlay.clickInDialog(R.id.dialogok);
        assertEquals("Paint Stroke Width Changed", message(overlay));
        SharedPreferences prefs = overlay.service.getSharedPreferences("setpref", Context.MODE_PRIVATE);
        assertEquals(40f, prefs.getFloat("brushvalue", 0), 0);
        CanvasJobsTest.stroke(canvas, 50, 100, 250, 100);
        assertEquals(BLUE, pixel(canvas, 150, 115));

        overlay.click(R.id.imgbrush);
        ((SeekBar) Overlay.dialog().findViewById(R.id.paintseekbar)).setProgress(10);
        Overlay.clickInDialog(R.id.dialogCancel);
        assertEquals(40f, prefs.getFloat("brushvalue", 0), 0);
        CanvasJobsTest.stroke(canvas, 50, 200, 250, 200);
        assertEquals(BLUE, pixel(canvas, 150, 215));
    }

    @Test
    public void paletteAndCustomPickerSetTheStrokeColour() throws Exception {
        Overlay overlay = Overlay.start();
        CanvasView canvas = overlay.service.drawingCanvas;
        overlay.click(R.id.imgdraw);
        assertEquals(CanvasView.CanvasMode.NODRAW, canvas.getMode());

        overlay.click(R.id.imgcolor);
        frames();
        RecyclerView grid = Overlay.dialog().findViewById(R.id.color_GridView);
        frames();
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
        LaunchTest.saveView(picker.getWindow().getDecorView(), "color-picker");
        // The wheel shows its colours, not only the crosshair.
        assertNotEquals(pixel(wheel, wheel.getWidth() / 4, wheel.getHeight() / 2),
                pixel(wheel, wheel.getWidth() * 3 / 4, wheel.getHeight() / 2));
        OverlayTest.touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.15f, wheel.getHeight() / 2f);
        int chosen = ((ColorDrawable) picker.findViewById(R.id.selectedColorView).getBackground()).getColor();
        assertNotEquals(0xFFFF0000, chosen);
        picker.findViewById(R.id.ivOk).performClick();
        Overlay.idle();
        assertEquals(chosen, canvas.getPaintStrokeColor());

        overlay.click(R.id.imgcolor);
        Overlay.clickInDialog(R.id.dialogok);
        assertEquals("Paint color is not selected", message(overlay));
        assertEquals(chosen, canvas.getPaintStrokeColor());
    }
}
