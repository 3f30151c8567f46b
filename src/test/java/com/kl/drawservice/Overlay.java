package com.kl.drawservice;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.kl.drawonanyscreen.MainActivity;
import com.kl.drawonanyscreen.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

/**
 * Starts the overlay as a user does: the main screen's start button with the overlay and storage
 * permissions granted (the host's part), the data zip extracted, then the service MainActivity
 * asked for.
 */
public class Overlay {

    public final ActivityController<MainActivity> main;
    public final ServiceController<CustomFloatingViewService> controller;
    public final CustomFloatingViewService service;
    public final Intent startIntent;

    private Overlay(ActivityController<MainActivity> main, Intent startIntent) {
        this.main = main;
        this.startIntent = startIntent;
        controller = Robolectric.buildService(CustomFloatingViewService.class, startIntent).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    /** Stores setpref values (key, value pairs) first, then starts the overlay. */
    public static Overlay start(String... setpref) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("setpref", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < setpref.length; i += 2) {
            editor.putString(setpref[i], setpref[i + 1]);
        }
        editor.commit();
        // A new app process: the service's static state starts over.
        CustomFloatingViewService.floatingViewManager = null;
        CustomFloatingViewService.showMessages = true;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnStart).performClick();
        Intent started = nextStartedService();
        assertNotNull("the start button starts the service", started);
        return new Overlay(main, started);
    }

    /** Waits for the data extraction, if any, and returns the service intent started next. */
    public static Intent nextStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            idle();
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                sleep(25);
            }
        }
        return started;
    }

    /** The host reports the overlay service as running. */
    public static void markRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CustomFloatingViewService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends the service an intent as the notification's actions and the app's screens do. */
    public void command(Intent intent) {
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    public Intent action(String action) {
        return new Intent(service, CustomFloatingViewService.class).setAction(action);
    }

    public <T extends View> T view(int id) {
        return service.drawOptionsLayout.findViewById(id);
    }

    public void click(int id) {
        View view = view(id);
        view.performClick();
        idle();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    public static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }
}
