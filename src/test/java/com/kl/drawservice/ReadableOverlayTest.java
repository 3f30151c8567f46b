/*
 * Checks on two screen sizes that the shape and shake dialogs keep each row's label on one line
 * left of its toggle, that the white swatch draws an outline, and that a typed text sticker is not
 * clipped. checkScreen walks one overlay through the shape, shake, color and text tools in turn,
 * and each test runs it under one device configuration.
 */
package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kl.drawonanyscreen.R;
import com.kl.drawsticker.TextStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the overlay shows can be read on a 1080x2340 and a 720x1280 screen: the shape and
 * shake dialogs' row names beside their toggles, the white palette swatch and a text
 * sticker's words.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadableOverlayTest {

    /**
     * Each row must hold its label as child 0 and its toggle as child 1; the label must report
     * exactly one line and end no further right than the toggle starts, so a one-pixel overlap
     * fails.
     */
    static void assertRowsReadable(Dialog dialog, int... rows) {
        for (int id : rows) {
            ViewGroup row = dialog.findViewById(id);
            TextView label = (TextView) row.getChildAt(0);
            View toggle = row.getChildAt(1);
            assertEquals(label.getText() + " on one line", 1, label.getLineCount());
            assertTrue(label.getText() + " left of its toggle", label.getRight() <= toggle.getLeft());
        }
        dialog.dismiss();
    }

    void checkScreen() {
        Overlay overlay = Overlay.start("shape", "yes", "shakedevice", "yes", "addtx", "yes");
        overlay.click(R.id.imgshape);
        // getLineCount is zero until a TextView is laid out, so the frames call comes before any
        // layout value is read.
        OverlayToolsTest.frames();
        assertRowsReadable(Overlay.dialog(), R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7);
        overlay.click(R.id.imgshakedevice);
        OverlayToolsTest.frames();
        assertRowsReadable(Overlay.dialog(), R.id.rl1, R.id.rl2);

        overlay.click(R.id.imgcolor);
        OverlayToolsTest.frames();
        RecyclerView grid = Overlay.dialog().findViewById(R.id.color_GridView);
        // A RecyclerView has children only after it lays out, so this second pass comes before
        // getChildAt(12), which would otherwise return null.
        OverlayToolsTest.frames();
        View white = grid.getChildAt(12).findViewById(R.id.txcolorshape);
        Bitmap swatch = Bitmap.createBitmap(white.getWidth(), white.getHeight(), Bitmap.Config.ARGB_8888);
        white.draw(new Canvas(swatch));
        boolean outlined = false;
        for (int x = 0; x < swatch.getWidth(); x++) {
            int pixel = swatch.getPixel(x, swatch.getHeight() / 2);
            // A pixel counts toward the outline when fully opaque with a blue byte below 0xE0:
            // white 0xFFFFFFFF fails, a gray 0xFF808080 passes; only the middle row is scanned.
            outlined |= pixel >>> 24 == 0xFF && (pixel & 0xFF) < 0xE0;
        }
        assertTrue("the white swatch has an outline", outlined);
        Overlay.dialog().dismiss();

        overlay.click(R.id.imgaddtext);
        StickerJobsTest.typeAndConfirm("Draw on any screen");
        OverlayToolsTest.frames();
        TextView text = ((TextStickerView) ((RelativeLayout) overlay.view(R.id.rlMain)).getChildAt(0)).textView;
        assertTrue("the text fits its sticker", text.getLayout().getHeight() <= text.getHeight());
    }

    /**
     * xxhdpi is 3x density, so 360x780 dp is 1080x2340 px; the small test's xhdpi 2x gives
     * 720x1280 px.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void readableOnALargeScreen() {
        checkScreen();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void readableOnASmallScreen() {
        checkScreen();
    }
}
