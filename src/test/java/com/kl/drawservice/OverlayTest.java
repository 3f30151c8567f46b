/*
 * Checks the overlay service's windows, toolbars and foreground notification by starting it
 * through Overlay, then clicking toolbar views, sending intents and dispatching touches. Each test
 * works on the live CustomFloatingViewService, its drawOptionsLayout and the static
 * floatingViewManager, and Overlay.start rebuilds all of them. A test that starts again after
 * destroying or tearing down the service therefore gets fresh objects. The helpers read the
 * foreground notification and the notification manager, and touch dispatches one motion event,
 * then idles the main looper so posted work finishes before the next assertion.
 */
package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.kl.drawonanyscreen.CanvasView;
import com.kl.drawonanyscreen.MainActivity;
import com.kl.drawonanyscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The overlay's windows and toolbars, run through the floating-view manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    /**
     * The last notification passed to startForeground; the test fails if the service never went
     * foreground.
     */
    static Notification foreground(CustomFloatingViewService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        return notification;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void overlayBuildsAtEachSavedPositionWithEnabledButtons() {
        // addtx is yes and sticker is unset, so the text button shows and the sticker button does
        // not.
        Overlay overlay = Overlay.start("addtx", "yes");
        CustomFloatingViewService service = overlay.service;
        assertTrue(CustomFloatingViewService.floatingViewManager.isAttached());
        assertTrue(service.drawOptionsLayout.isAttachedToWindow());
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());
        assertEquals(View.VISIBLE, overlay.view(R.id.imgmenu).getVisibility());
        assertEquals(View.VISIBLE, overlay.view(R.id.imgaddtext).getVisibility());
        assertEquals(View.GONE, overlay.view(R.id.imgsticker).getVisibility());
        // MainActivity's start button is tagged "1" while the overlay runs; teardown sets the tag
        // back to "0".
        assertEquals("1", overlay.main.get().findViewById(R.id.btnStart).getTag());

        Notification notification = foreground(service);
        // Two actions: Disable drawing first, Exit second.
        assertEquals(2, notification.actions.length);
        assertEquals("Disable drawing", notification.actions[0].title.toString());
        assertEquals("Exit", notification.actions[1].title.toString());
        assertNotNull(notifications().getActiveNotifications());

        // Index i holds the toolbar and draw button for saved position i + 1, so position 3 should
        // show rightmenu and use imgdraw2.
        int[] menus = {R.id.leftmenu, R.id.topmenu, R.id.rightmenu, R.id.bottommenu};
        int[] draws = {R.id.imgdraw, R.id.imgdraw1, R.id.imgdraw2, R.id.imgdraw3};
        for (int position = 2; position <= 4; position++) {
            // Each round destroys the previous service before starting again with the next
            // position.
            service.onDestroy();
            overlay = Overlay.start("positionvalue", String.valueOf(position), "sticker", "yes");
            for (int i = 0; i < 4; i++) {
                // Exactly one toolbar is visible: the one at index position - 1.
                assertEquals("position " + position, i == position - 1 ? View.VISIBLE : View.GONE,
                        overlay.view(menus[i]).getVisibility());
            }
            // imgmenu shows with the left toolbar at the default position, and is gone at
            // positions 2 to 4.
            assertEquals(View.GONE, overlay.view(R.id.imgmenu).getVisibility());
            // drawButton follows the toolbar that is shown.
            assertEquals(overlay.view(draws[position - 1]), overlay.service.drawButton);
            assertEquals(View.VISIBLE, overlay.service.stickerButton.getVisibility());
            service = overlay.service;
        }

        // The process was killed; the system restarts the sticky service without an intent.
        service.onDestroy();
        // A restarted process begins with the static manager cleared.
        CustomFloatingViewService.floatingViewManager = null;
        service = Robolectric.buildService(CustomFloatingViewService.class).create().get();
        // A null intent with START_FLAG_RETRY; the overlay must still attach without any start
        // extras.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        Overlay.idle();
        assertTrue(CustomFloatingViewService.floatingViewManager.isAttached());
        assertTrue(service.drawOptionsLayout.isAttachedToWindow());
    }

    @Test
    public void eyeAndNotificationActionHideAndShowTheOverlay() {
        Overlay overlay = Overlay.start();
        CutoutUtils manager = CustomFloatingViewService.floatingViewManager;
        CanvasView canvas = overlay.service.drawingCanvas;
        // Eraser is chosen first so the test can tell whether showing the overlay again restores
        // the previous mode rather than a default.
        overlay.click(R.id.imgeraser);

        overlay.click(R.id.imgeye);
        assertTrue(manager.isHidden());
        assertEquals(View.GONE, overlay.service.drawOptionsLayout.getVisibility());
        // While hidden, the toolbar window also stops taking touches, so they reach the windows
        // beneath it.
        int flags = ((WindowManager.LayoutParams) overlay.service.drawOptionsLayout.getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(CanvasView.CanvasMode.NODRAW, canvas.getMode());
        // The notification's first action changes its title to match the state.
        assertEquals("Enable drawing", foreground(overlay.service).actions[0].title.toString());

        // The notification's turnOnDrawing action undoes the eye button: the toolbar comes back
        // and eraser mode is restored.
        overlay.command(overlay.action("turnOnDrawing"));
        assertFalse(manager.isHidden());
        assertEquals(View.VISIBLE, overlay.service.drawOptionsLayout.getVisibility());
        assertEquals(CanvasView.CanvasMode.ERASER, canvas.getMode());
        assertEquals("Disable drawing", foreground(overlay.service).actions[0].title.toString());

        // turnOffDrawing and the eye button share one hidden state, so each undoes the other.
        overlay.command(overlay.action("turnOffDrawing"));
        assertTrue(manager.isHidden());
        overlay.click(R.id.imgeye);
        assertFalse(manager.isHidden());
        assertEquals(CanvasView.CanvasMode.ERASER, canvas.getMode());
    }

    /**
     * Creates one event at time zero, with x and y in the view's own coordinates. The event is
     * recycled after dispatch, then the main looper is idled so posted work runs before the next
     * assertion.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        Overlay.idle();
    }

    @Test
    public void menuCollapsesIntoTheFloatingIconAndExpandsAgain() {
        Overlay overlay = Overlay.start();
        // The collapsed-menu icon lives in a separate window, attached only once the menu
        // collapses.
        View icon = overlay.service.floatingMenuIcon;
        assertFalse(icon.isAttachedToWindow());

        overlay.click(R.id.imgmenu);
        assertEquals(View.GONE, overlay.view(R.id.leftmenu).getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.isAttachedToWindow());

        // A drag settles the icon on the nearest side.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 110);
        // From (10, 110) to (250, 200), a move of 240 across and 90 down.
        touch(icon, MotionEvent.ACTION_MOVE, 250, 200);
        touch(icon, MotionEvent.ACTION_UP, 250, 200);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        // The expected x puts the icon flush with the right edge: screenWidth minus the icon's
        // width.
        assertEquals(overlay.service.screenWidth - icon.getWidth(), params.x);
        assertEquals(190, params.y);

        // A tap expands the toolbar.
        touch(icon, MotionEvent.ACTION_DOWN, 300, 200);
        // A down and an up at the same point, with no move between them, count as a tap.
        touch(icon, MotionEvent.ACTION_UP, 300, 200);
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());
        assertEquals(View.GONE, icon.getVisibility());
        assertTrue(overlay.service.drawOptionsLayout.isAttachedToWindow());

        // The notification's tap hides and shows the toolbar.
        overlay.command(overlay.action("menuToggle"));
        assertEquals(View.GONE, overlay.view(R.id.leftmenu).getVisibility());
        // While the toolbar is hidden, the notification text offers to show it.
        assertTrue(foreground(overlay.service).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("show"));
        overlay.command(overlay.action("menuToggle"));
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());

        // Hidden when the overlay exits, the toolbar shows again in the next one, as its
        // notification says.
        overlay.command(overlay.action("menuToggle"));
        // Exits while the toolbar is hidden; the next overlay starts with it visible, and its
        // notification offers to hide it.
        overlay.command(overlay.action("deleteaction"));
        overlay = Overlay.start();
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());
        assertTrue(foreground(overlay.service).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("hide"));
        overlay.command(overlay.action("menuToggle"));
        assertEquals(View.GONE, overlay.view(R.id.leftmenu).getVisibility());
    }

    @Test
    public void droppingTheIconOnTheCloseTargetStopsTheService() {
        Overlay overlay = Overlay.start();
        View icon = overlay.service.floatingMenuIcon;
        overlay.click(R.id.imgmenu);
        // The drop point is the horizontal centre, 80 px above the bottom of the screen.
        int width = overlay.service.screenWidth;
        int height = overlay.service.screenHeight;
        touch(icon, MotionEvent.ACTION_DOWN, 10, 110);
        touch(icon, MotionEvent.ACTION_MOVE, width / 2f, height - 80);
        touch(icon, MotionEvent.ACTION_UP, width / 2f, height - 80);
        // Dropped there, the icon makes the service stop itself, and MainActivity's start button
        // goes back to tag "0".
        assertTrue(shadowOf(overlay.service).isStoppedBySelf());
        assertEquals("0", overlay.main.get().findViewById(R.id.btnStart).getTag());
    }

    /**
     * Everything an exit must undo: the static manager is cleared, the toolbar window removed, the
     * service stopped, notifications 908114 and 555 cancelled, and the start button tagged "0".
     */
    void assertTornDown(Overlay overlay) {
        assertNull(CustomFloatingViewService.floatingViewManager);
        assertFalse(overlay.service.drawOptionsLayout.isAttachedToWindow());
        assertTrue(shadowOf(overlay.service).isStoppedBySelf());
        assertNull(shadowOf(notifications()).getNotification(908114));
        assertNull(shadowOf(notifications()).getNotification(555));
        assertEquals("0", overlay.main.get().findViewById(R.id.btnStart).getTag());
    }

    @Test
    public void exitAsksToRateWhileRatedBelowThreeThenTearsDown() {
        Overlay overlay = Overlay.start();
        overlay.click(R.id.imgexit);
        // Confirming exit with a rating of 1 opens a rating prompt; Later closes it and leaves the
        // rating at 1.
        Overlay.clickInDialog(R.id.dialogok);
        Overlay.clickInDialog(R.id.textLater);
        assertEquals(1, MainActivity.getRate());
        assertTornDown(overlay);

        // With a rating of 3, confirming alone tears the overlay down, with no prompt.
        MainActivity.setRate(3);
        overlay = Overlay.start();
        overlay.click(R.id.imgexit);
        Overlay.clickInDialog(R.id.dialogok);
        assertTornDown(overlay);

        overlay = Overlay.start();
        // The notification's deleteaction tears the overlay down with no dialog at all.
        overlay.command(overlay.action("deleteaction"));
        assertTornDown(overlay);
    }
}
