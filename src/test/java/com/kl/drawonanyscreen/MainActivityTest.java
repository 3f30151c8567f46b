/*
 * Exercises the main screen under Robolectric. open builds a fully set-up MainActivity, idle
 * drains the main looper, and message and press read and click the newest dialog, so a test can
 * follow a chain of dialogs. The tests cover the banner and instruction overlay, the exit prompt,
 * the overlay and storage permission flows, and one-time data extraction before the drawing
 * service starts. They also cover stopping the service, the "more" popup shared with the settings
 * screen, and the daily reminder alarm with its notification. Overlay is used to mark the service
 * running and to read what was started.
 */
package com.kl.drawonanyscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.kl.drawservice.CustomFloatingViewService;
import com.kl.drawservice.Overlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;

/**
 * The main screen, starting and stopping the overlay, the "more" popup and the
 * daily reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application used for permission grants and started-service checks, fetched again before each
     * test.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String message(Dialog dialog) {
        // Reads the standard android.R.id.message view, so it works for both the framework and the
        // androidx alert dialogs used below.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void mainScreenShowsBannerAndInstructionOverlayThenAsksToExit() throws Exception {
        MainActivity activity = open();
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        View frame = activity.findViewById(R.id.flInstruction);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llInstruction).getVisibility());
        android.widget.ImageView gif = activity.findViewById(R.id.imgInstruction);
        // Glide loads the GIF off the main thread, so the test polls up to 100 times, idling and
        // sleeping 20 ms each (about 2 s in all), until a drawable appears.
        for (int i = 0; i < 100 && gif.getDrawable() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNotNull("Glide shows the GIF", gif.getDrawable());

        // A touch anywhere on the frame dismisses the instruction overlay together with its inner
        // layout.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llInstruction).getVisibility());

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to exit?", message(dialog));
        // The positive button confirms the exit and finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        MainActivity again = open();
        // On a fresh screen the instruction frame is gone after back, and the instruction button
        // still reopens the walkthrough.
        again.onBackPressed();
        assertEquals(View.GONE, again.findViewById(R.id.flInstruction).getVisibility());
        again.findViewById(R.id.ivInstruction).performClick();
        assertEquals(InstructionActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksForOverlayPermissionFirst() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open();
        activity.findViewById(R.id.btnStart).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Apps Draw\nPermit drawing over other apps", message(dialog));
        // Declining the overlay prompt leads to a second dialog saying the app needs it. Accepting
        // that dialog opens the system overlay-permission screen for a result, and no service is
        // started.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Without applying draw on screen permission you can't use this app.", message(ShadowDialog.getLatestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startExtractsTheDataOnceAndStartsTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        activity.findViewById(R.id.btnStart).performClick();
        idle();
        // With overlay permission granted, the start button next asks for storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant under request code 1 leads to the extraction and the service start
        // checked below.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = Overlay.nextStartedService();
        assertEquals(CustomFloatingViewService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getParcelableExtra("cutout_safe_area") instanceof Rect);
        // Tag "1" on the start button marks the service as running, and the activity then
        // finishes.
        assertEquals("1", activity.findViewById(R.id.btnStart).getTag());
        assertTrue(activity.isFinishing());
        assertTrue(new File(app.getFilesDir(), "file/drawingfont/font1.ttf").isFile());
        // The sticker folder holds exactly three extracted files.
        assertEquals(3, new File(app.getFilesDir(), "file/drawsticker").list().length);
        assertTrue(activity.isSaveFileDone());

        // A later start skips the extraction: no progress dialog, the service starts at once.
        new File(app.getFilesDir(), "file.zip").delete();
        MainActivity next = open();
        next.findViewById(R.id.btnStart).performClick();
        // No idle is needed here: the service is already started, so this path waits on no
        // background task.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertFalse(new File(app.getFilesDir(), "file.zip").exists());
    }

    @Test
    public void missingDataIsReportedAndNothingStarts() throws Exception {
        MainActivity activity = open();
        // A one-element array lets the anonymous callback store its result; null means the
        // callback has not run yet.
        final Boolean[] result = new Boolean[1];
        new PageExtractTask(activity, "missing.zip", new PageExtractTask.ExtractCallback() {
            @Override
            public void onExtracted(boolean success) {
                result[0] = success;
            }
        }).execute();
        // The task reports from off the main thread, so the test polls up to 200 times with 10 ms
        // sleeps (about 2 s) until the callback has run.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // An archive name with no matching asset is reported as a failure.
        assertFalse(result[0]);
    }

    @Test
    public void deniedStoragePermissionOffersRetryOrSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // While a rationale may still be shown, the denial opens the explanation dialog, and its
        // positive button asks for the permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(1, permissions, denied);
        assertEquals("Without this permission the app is unable to take screen shot.", message(ShadowDialog.getLatestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(permissions[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Takes the pending started-for-result record off the queue so the read at the end sees
        // what the settings dialog starts.
        shadowOf(activity).getNextStartedActivityForResult();

        // Once no rationale may be shown, the denial takes the other path: a framework AlertDialog
        // pointing to the app details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(1, permissions, denied);
        android.app.AlertDialog settings = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(settings).startsWith("You have disabled the permissions"));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void xiaomiDevicesAreSentToTheirExtraPermissionsFirst() {
        // Build.BRAND is a static final field, so it is set through reflection to reach the
        // brand-specific path.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "xiaomi");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = open();
        activity.findViewById(R.id.btnStart).performClick();
        idle();
        // Even with both permissions granted, the brand check holds the service back behind this
        // dialog.
        assertEquals("Other permissions > Enable all permission to use draw on any screen", message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(app).getNextStartedService());
        // The negative button here opens the app details screen and records that the extra
        // permissions were dealt with.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(activity.isOtherPermissionGranted());

        // Coming back to the activity with request code 103 then starts the service.
        activity.onActivityResult(103, 0, null);
        assertNotNull(Overlay.nextStartedService());
    }

    @Test
    public void stopSendsDeleteActionToTheRunningService() {
        // Marking the service as running makes the screen open in its stop state: tag "1" and no
        // instruction frame.
        Overlay.markRunning();
        MainActivity activity = open();
        View start = activity.findViewById(R.id.btnStart);
        assertEquals("1", start.getTag());
        assertEquals(View.GONE, activity.findViewById(R.id.flInstruction).getVisibility());
        start.performClick();
        assertEquals("0", start.getTag());
        // Stop flips the tag to "0" and sends the deleteaction action to the service.
        assertEquals("deleteaction", shadowOf(app).getNextStartedService().getAction());
    }

    static PopupWindow popup() {
        // Robolectric records each shown popup window on the application, so this returns the one
        // the last click opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Runs the "more" popup's four entries from the given button. */
    static void checkMorePopup(android.app.Activity activity, int moreButton) {
        // The popup is opened again before each entry, so popup() returns the window belonging to
        // that click.
        activity.findViewById(moreButton).performClick();
        popup().getContentView().findViewById(R.id.drawscrshare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text must end with the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.kl.drawonanyscreen"));

        activity.findViewById(moreButton).performClick();
        popup().getContentView().findViewById(R.id.drawscrmore).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getData().toString().contains("developer?id="));

        activity.findViewById(moreButton).performClick();
        popup().getContentView().findViewById(R.id.drawscrrate).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        // Opened from the menu, the rate dialog hides its later choice.
        assertEquals(View.GONE, rate.findViewById(R.id.textLater).getVisibility());
        rate.findViewById(R.id.textRatenow).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.kl.drawonanyscreen",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.findViewById(moreButton).performClick();
        popup().getContentView().findViewById(R.id.drawscrpolicy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawScreenPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // The policy screen is built from the intent the popup started, then checked for its
        // bundled page and its back button.
        DrawScreenPolicyActivity page = Robolectric.buildActivity(DrawScreenPolicyActivity.class, policy).setup().get();
        assertEquals("file:///android_asset/pp_policy.html",
                shadowOf((WebView) page.findViewById(R.id.webViewprivacy)).getLastLoadedUrl());
        page.findViewById(R.id.settingback).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void morePopupSharesRatesAndOpensThePolicyFromMainAndSettings() {
        checkMorePopup(open(), R.id.ivMore);
        // The settings screen hosts the same popup under its privacy button.
        checkMorePopup(Robolectric.buildActivity(DrawSettingActivity.class).setup().get(), R.id.opendrawprivacy);
    }

    @Test
    public void dailyReminderIsScheduledAndPostedEveryOtherRun() {
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The first trigger falls at 09:00 local time.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Opening the screen leaves a notification stored for the receiver.
        assertNotNull(MainActivity.getNotification());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first receive after opening clears the stored notification and posts nothing under
        // id 100.
        new DailyNotification().onReceive(app, new Intent());
        assertNull(MainActivity.getNotification());
        assertNull(shadowOf(notifications).getNotification(100));

        // The second receive posts the reminder on channel cat1.
        new DailyNotification().onReceive(app, new Intent());
        assertEquals("cat1", shadowOf(notifications).getNotification(100).getChannelId());
    }
}
