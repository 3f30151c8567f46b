/*
 * Drives text and image stickers through the overlay service. The text test adds a sticker through
 * the text dialog, checks that empty input is refused, restyles its font and color, closes and
 * reopens its panel by tapping, then edits and deletes it. The image test feeds
 * ChooseImageActivity a camera bitmap, a gallery file and a cancel, checking what lands in the
 * sticker container. tap and typeAndConfirm are also called from other tests.
 */
package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.kl.colorpicker.LineColorPicker;
import com.kl.drawonanyscreen.ChooseImageActivity;
import com.kl.drawonanyscreen.R;
import com.kl.drawsticker.StickerItemView;
import com.kl.drawsticker.TextStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Text stickers and camera or gallery images as stickers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJobsTest {

    /**
     * A down then an up at the same point, with no move between, is the whole gesture.
     */
    static void tap(View view, float x, float y) {
        OverlayTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        OverlayTest.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Needs the text dialog to be open: it fills that dialog's field and presses its OK button,
     * whether the text is valid or not.
     */
    static void typeAndConfirm(String text) {
        ((EditText) Overlay.dialog().findViewById(R.id.edittext)).setText(text);
        Overlay.clickInDialog(R.id.dialogok);
    }

    @Test
    public void textStickerIsAddedStyledEditedAndDeleted() {
        Overlay overlay = Overlay.start("addtx", "yes");
        CustomFloatingViewService service = overlay.service;
        RelativeLayout container = overlay.view(R.id.rlMain);

        overlay.click(R.id.imgaddtext);
        // Empty text leaves an error on the field and adds nothing, and the same dialog is then
        // reused for the valid text below.
        typeAndConfirm("");
        assertEquals("Please enter text", ((EditText) Overlay.dialog().findViewById(R.id.edittext)).getError());
        assertEquals(0, container.getChildCount());

        typeAndConfirm("Hello");
        TextStickerView sticker = (TextStickerView) container.getChildAt(0);
        assertEquals("Hello", sticker.textView.getText().toString());
        assertEquals(0, sticker.fontIndex);
        assertEquals(0xFF2196F3, sticker.textView.getCurrentTextColor());
        assertEquals(View.VISIBLE, overlay.view(R.id.lineartextfontcolor).getVisibility());

        // Advancing the main looper 100 ms lets the font list lay out its children before the
        // second one is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        service.fontRecycler.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, sticker.fontIndex);
        assertEquals(service.getResources().getColor(R.color.pinkcolor),
                ((android.widget.TextView) service.fontRecycler.getChildAt(1)).getCurrentTextColor());

        LineColorPicker colors = overlay.view(R.id.colorText);
        // The x lands in the middle of the fourth of twelve equal slices of the picker, for
        // example 315 px on a 1080 px wide picker, and the y at its vertical centre.
        tap(colors, colors.getWidth() * 3.5f / 12, colors.getHeight() / 2f);
        assertEquals(0xFFF44336, sticker.getColorText());
        assertEquals(0xFFF44336, sticker.textView.getCurrentTextColor());

        // Closing the panel hides the editor; a tap on the sticker opens the panel again.
        overlay.click(R.id.closetexthelper);
        assertEquals(View.GONE, overlay.view(R.id.lineartextfontcolor).getVisibility());
        tap(sticker, 20, 20);
        assertEquals(View.VISIBLE, overlay.view(R.id.lineartextfontcolor).getVisibility());

        // Children 1 and 2 are read once here and kept, so the delete click below hits the same
        // view after the edit.
        View delete = sticker.getChildAt(1);
        View edit = sticker.getChildAt(2);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Overlay.idle();
        typeAndConfirm("World");
        assertEquals("World", sticker.textView.getText().toString());

        delete.performClick();
        Overlay.idle();
        assertEquals(0, container.getChildCount());
    }

    /** Picks camera or gallery from the image button and answers the system's picker. */
    static ChooseImageActivity choose(Overlay overlay, int source, int resultCode, Intent result) {
        // The intent the service starts is replayed into a real ChooseImageActivity, whose own
        // request for a result is answered with the given code and data; a null request would mean
        // the activity never asked. The activity is returned so callers can read the intent it was
        // started with.
        overlay.click(R.id.imgimage);
        Overlay.clickInDialog(source);
        Intent started = shadowOf(overlay.service).getNextStartedActivity();
        ChooseImageActivity activity = Robolectric.buildActivity(ChooseImageActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        Overlay.idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void cameraAndGalleryPicturesBecomeStickers() throws Exception {
        Overlay overlay = Overlay.start("image", "yes");
        RelativeLayout container = overlay.view(R.id.rlMain);

        // An 8x6 red bitmap goes in the data extra, the key under which a camera capture intent
        // returns its thumbnail; pixel (4,3) is read from the middle of the image.
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        choose(overlay, R.id.imgcamera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(1, container.getChildCount());
        StickerItemView sticker = (StickerItemView) container.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) sticker.stickerImage.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(4, 3));
        assertTrue(!CustomFloatingViewService.floatingViewManager.isHidden());
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());

        File file = new File(overlay.service.getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.GREEN);
        // PNG is lossless, so the green pixels survive the round trip through the file whose URI
        // stands for the gallery pick.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pickIntent = choose(overlay, R.id.imggallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)))
                .getIntent();
        assertEquals("sel_gallery_normal", pickIntent.getStringExtra("image"));
        assertEquals(2, container.getChildCount());
        shown = ((BitmapDrawable) ((StickerItemView) container.getChildAt(1)).stickerImage.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(5, 5));

        // A cancelled pick with no data adds no sticker, keeping the count at 2, and leaves the
        // left menu shown.
        choose(overlay, R.id.imggallery, Activity.RESULT_CANCELED, null);
        assertEquals(2, container.getChildCount());
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());
    }
}
