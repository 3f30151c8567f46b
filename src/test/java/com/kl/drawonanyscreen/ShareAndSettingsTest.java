/*
 * Covers the screen that previews a saved drawing, and the settings screen. savedDrawing writes a
 * blank 200×100 PNG to the cache directory, and open starts ShareDrawActivity on that file,
 * optionally with an action extra. Tests then check the preview, sharing through a chooser,
 * deleting after a confirm dialog, and which service intents (fromShare, fromCapture, fromSetting)
 * reach a running overlay. The settings test toggles each of seven rows and checks the stored
 * preference, the row icon and the matching overlay button.
 */
package com.kl.drawonanyscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kl.drawservice.CustomFloatingViewService;
import com.kl.drawservice.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The saved-drawing screen and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSettingsTest {

    static File savedDrawing() throws Exception {
        // Each call rewrites the same file, so a test can create it again after a delete, as the
        // second test does.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drawonscreen_1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static ShareDrawActivity open(File file, String action) {
        Intent intent = new Intent().putExtra("imgpath", file.getPath());
        // A null action leaves the extra out entirely, giving the plain preview without an
        // immediate share or delete.
        if (action != null) {
            intent.putExtra("action", action);
        }
        return Robolectric.buildActivity(ShareDrawActivity.class, intent).setup().get();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void savedDrawingIsPreviewedSharedAndDeleted() throws Exception {
        File file = savedDrawing();
        ShareDrawActivity activity = open(file, null);
        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgsaveddraw)).getDrawable()).getBitmap();
        // The 200×100 image is shown at 140×70: both sides are scaled by 0.7, which keeps the 2:1
        // ratio.
        assertEquals(140, preview.getWidth());
        assertEquals(70, preview.getHeight());

        activity.findViewById(R.id.imgsharedrawing).performClick();
        // The chooser is started for a result and wraps the real ACTION_SEND intent as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A caller's current button "share" opens the chooser as the screen starts.
        Intent byButton = new Intent().putExtra("imgpath", file.getPath()).putExtra("curbtn", "share");
        ShareDrawActivity shared = Robolectric.buildActivity(ShareDrawActivity.class, byButton).setup().get();
        // Work queued during setup has to run before the chooser shows up.
        Overlay.idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shared).getNextStartedActivityForResult().intent.getAction());

        // Posting id 555 first lets the test see that deleting cancels it.
        notifications().notify(555, new Notification());
        activity.findViewById(R.id.imgdeletedrawing).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete", ((TextView) dialog.findViewById(R.id.dialogmaintitle)).getText().toString());
        // Cancel keeps the file; confirm then deletes it, cancels notification 555 and closes the
        // screen.
        dialog.findViewById(R.id.dialogCancel).performClick();
        assertTrue(file.exists());
        activity.findViewById(R.id.imgdeletedrawing).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogok).performClick();
        assertFalse(file.exists());
        assertNull(shadowOf(notifications()).getNotification(555));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationActionsShareOrDeleteAndLeavingBringsTheOverlayBack() throws Exception {
        Overlay.markRunning();
        Application app = RuntimeEnvironment.getApplication();
        File file = savedDrawing();
        // The share action opens the chooser right away, with no click.
        ShareDrawActivity shared = open(file, "share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(shared).getNextStartedActivityForResult().intent.getAction());
        // The overlay is hidden from over the chooser.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("fromShare", false));

        // The delete action shows the confirm dialog as soon as the screen opens.
        open(file, "delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogok).performClick();
        assertFalse(file.exists());

        // Each getNextStartedService call removes one recorded intent, so this loop empties the
        // queue and the next read returns only what happens afterwards.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        ShareDrawActivity activity = open(savedDrawing(), null);
        // Even without an action, opening the screen sends the running service a fromShare intent;
        // leaving with back sends fromCapture.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("fromShare", false));
        activity.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("fromCapture", false));
    }

    @Test
    public void settingsTogglesStoreAndShowOverlayButtonsAndBackRestartsTheOverlay() {
        // Starts the overlay service with the stored settings so its buttons exist and can be
        // checked.
        Overlay.start();
        assertEquals("the stored clear-screen setting, off", View.GONE, CustomFloatingViewService.resetButton.getVisibility());
        DrawSettingActivity settings = Robolectric.buildActivity(DrawSettingActivity.class).setup().get();
        // The four arrays line up by index: preference key, settings row, row icon, and the
        // overlay button that key controls.
        String[] keys = {"mbp", "addtx", "shape", "sticker", "image", "shakedevice", "clearscreen"};
        int[] rows = {R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7};
        int[] icons = {R.id.imgsetting1, R.id.imgsetting2, R.id.imgsetting3, R.id.imgsetting4, R.id.imgsetting5, R.id.imgsetting6, R.id.imgsetting7};
        View[] buttons = {CustomFloatingViewService.positionButton, CustomFloatingViewService.addTextButton,
                CustomFloatingViewService.shapeButton, CustomFloatingViewService.stickerButton,
                CustomFloatingViewService.imageButton, CustomFloatingViewService.shakeButton,
                CustomFloatingViewService.resetButton};
        android.content.SharedPreferences prefs = settings.getSharedPreferences("setpref", Context.MODE_PRIVATE);
        for (int i = 0; i < keys.length; i++) {
            ImageView icon = settings.findViewById(icons[i]);
            // The first click stores yes, shows the pressed icon and shows the button; the second
            // click reverses all three, so each row must start from a value other than yes.
            settings.findViewById(rows[i]).performClick();
            assertEquals(keys[i], "yes", prefs.getString(keys[i], null));
            assertEquals(R.drawable.settingpress, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(keys[i], View.VISIBLE, buttons[i].getVisibility());
            settings.findViewById(rows[i]).performClick();
            assertEquals("no", prefs.getString(keys[i], null));
            assertEquals(R.drawable.settingunpress, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(keys[i], View.GONE, buttons[i].getVisibility());
        }

        // The overlay is marked running and the recorded services drained, so that back's
        // fromSetting restart is the next service read.
        Overlay.markRunning();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        settings.findViewById(R.id.settingback).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("fromSetting", false));
    }
}
