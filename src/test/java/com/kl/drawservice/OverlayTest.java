package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.kl.drawonanyscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    @Test
    public void overlayBuildsWithWindowsButtonsAndNotification() {
        Overlay overlay = Overlay.start("addtx", "yes");
        CustomFloatingViewService service = overlay.service;
        assertTrue(CustomFloatingViewService.floatingViewManager.isAttached());
        assertTrue(service.drawOptionsLayout.isAttachedToWindow());
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());
        assertEquals(View.VISIBLE, overlay.view(R.id.imgaddtext).getVisibility());
        assertEquals(View.GONE, overlay.view(R.id.imgsticker).getVisibility());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(2, notification.actions.length);
        assertEquals("Disable drawing", notification.actions[0].title.toString());
        assertEquals("Exit", notification.actions[1].title.toString());
    }
}
