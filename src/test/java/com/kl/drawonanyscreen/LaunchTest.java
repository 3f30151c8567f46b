/*
 * Plays the launch sequence twice in one test. launch builds the splash and saves it, then
 * advances the main looper's clock in two steps around the 3 s mark, then builds whichever
 * activity the splash's intent named and saves that too. The first run must reach the walkthrough
 * with isFromSplash set. The second run sees what the first left behind and must reach the main
 * screen.
 */
package com.kl.drawonanyscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: the launcher activity runs for 3 s, then opens the
 * walkthrough on the first launch and the main screen on later ones. Each screen reached is
 * saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    static void saveScreen(Activity activity, String name) throws Exception {
        // Drains pending main-looper work so the saved image shows the settled layout.
        shadowOf(Looper.getMainLooper()).idle();
        saveView(activity.getWindow().getDecorView(), name);
    }

    /** Saves what the view shows as target/screens/NAME.png. */
    public static void saveView(View decor, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the splash for its 3 s and starts the activity it opens. */
    private Activity launch(String name) throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        saveScreen(splash.get(), name + "-splash");
        // 2900 ms is just under the delay, so nothing may have started yet; the extra 200 ms
        // passes it, and by then the splash is finishing and has queued its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        saveScreen(opened, name);
        return opened;
    }

    @Test
    public void firstLaunchOpensWalkthroughThenMainScreen() throws Exception {
        Activity first = launch("first-launch");
        assertEquals(InstructionActivity.class, first.getClass());
        assertTrue(first.getIntent().getBooleanExtra("isFromSplash", false));

        // Second call in the same test, so it runs against the state the first launch left.
        Activity second = launch("next-launch");
        assertEquals(MainActivity.class, second.getClass());
    }
}
