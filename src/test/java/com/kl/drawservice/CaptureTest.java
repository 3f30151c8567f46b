/*
 * Drives the overlay's save button through a screen capture, with Robolectric shadows standing in
 * for the system. openCapture clicks save, builds the ImageCaptureActivity from the intent the
 * service started, and answers that activity's permission request with a chosen result code.
 * HostProjectionManager grants a projection only when the service's declared foreground type
 * matches. HostProjection records display creation, stop and its callback, and HostImageReader
 * hands the app's listener whatever frame a test has put in its static field. Tests and shadows
 * talk through those static fields, so a frame must be stored before the listener is called.
 */
package com.kl.drawservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.kl.drawonanyscreen.ImageCaptureActivity;
import com.kl.drawonanyscreen.R;
import com.kl.drawonanyscreen.ShareDrawActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The save button captures the screen to a PNG. Robolectric has no screen-capture service, so
 * the shadows below play the host's part: a granted projection, and an image reader that hands
 * the app one frame that the test supplies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CaptureTest.HostProjectionManager.class, CaptureTest.HostProjection.class, CaptureTest.HostImageReader.class})
public class CaptureTest {

    // Replaces the manager's projection lookup; resultCode and data are not examined, so only the
    // manifest's service type decides the outcome.
    @Implements(MediaProjectionManager.class)
    public static class HostProjectionManager {
        /**
         * Reads the manifest entry of CustomFloatingViewService; if that entry is missing,
         * getServiceInfo throws, and the throws clause lets that propagate.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) throws Exception {
            // As on Android 10 and later: only for an app whose foreground service has this type.
            Context app = RuntimeEnvironment.getApplication();
            // The type is compared for equality, so a service that declares mediaProjection
            // together with another type is refused as well.
            if (app.getPackageManager().getServiceInfo(new ComponentName(app, CustomFloatingViewService.class), 0)
                    .getForegroundServiceType() != ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) {
                throw new SecurityException("Media projections require a foreground service of type mediaProjection");
            }
            // The projection is built with no system binder; HostProjection supplies the behaviour
            // the app uses.
            return new MediaProjection(app, null);
        }
    }

    // Keeps what the app did to its projection in static fields the tests read: whether a display
    // was requested, whether it was stopped, and which callback to tell about a stop.
    @Implements(MediaProjection.class)
    public static class HostProjection {
        /**
         * Set by createVirtualDisplay; openCapture clears it before each capture.
         */
        static boolean displayCreated;
        /**
         * Set by stop(); openCapture clears it too.
         */
        static boolean stopped;
        /**
         * The last callback registered; stop() calls it the way the system reports an ended
         * projection.
         */
        static MediaProjection.Callback callback;

        /**
         * Empty, so creating a projection touches no context, binder or display manager.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            HostProjection.callback = callback;
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            // Cleared whatever callback is passed, since only one is kept.
            HostProjection.callback = null;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Records the request; the app receives null in place of a display, and frames reach
            // it only through HostImageReader.
            displayCreated = true;
            return null;
        }

        @Implementation
        protected void stop() {
            stopped = true;
            // With no callback registered, only the flag changes; otherwise onStop runs
            // synchronously inside the app's own stop() call.
            if (callback != null) {
                callback.onStop();
            }
        }
    }

    // Captures the listener the app registers, together with its reader, so a test can fire
    // onImageAvailable by hand; acquireLatestImage then returns whatever frame the test stored.
    @Implements(ImageReader.class)
    public static class HostImageReader {
        static ImageReader reader;
        static ImageReader.OnImageAvailableListener listener;
        static Image frame;

        @RealObject
        ImageReader realReader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            // Taken from the real object at registration, so it is the reader the listener expects
            // as its argument.
            reader = realReader;
            // Registering null, as the failed-save test expects the app to do, also clears this
            // field.
            HostImageReader.listener = listener;
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Returned as is on every call, and null until a test sets it; the frame's close()
            // does nothing, so the same frame can be handed out again.
            return frame;
        }
    }

    /** One RGBA_8888 frame of the screen, with rows padded the way a display's buffer may be. */
    static class FrameImage extends Image {
        /**
         * Source pixels; the plane's buffer is rebuilt from them on each getPlanes call.
         */
        final Bitmap bitmap;

        FrameImage(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Image's validity flag, set directly because no real reader produced this frame;
            // close() below never clears it.
            mIsImageValid = true;
        }

        /**
         * An ARGB_8888 bitmap copies its pixels out in R, G, B, A byte order, which is what
         * RGBA_8888 tells the app to expect.
         */
        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return bitmap.getWidth(); }
        @Override public int getHeight() { return bitmap.getHeight(); }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            // The stride exceeds width * 4 by 32 bytes: an 8-pixel row is 32 bytes of pixels plus
            // 32 of padding, 64 per row. Code that assumed stride == width * 4 would read shifted
            // rows.
            final int rowStride = getWidth() * 4 + 32;
            // The frame in the host's own pixel layout, each row followed by 32 bytes of padding.
            ByteBuffer pixels = ByteBuffer.allocate(getWidth() * 4 * getHeight());
            // Fills the tightly packed copy; for an 8x8 frame that is 256 bytes.
            bitmap.copyPixelsToBuffer(pixels);
            // For 8x8 this is 512 bytes; the padding bytes stay zero because allocate zero-fills.
            final ByteBuffer buffer = ByteBuffer.allocate(rowStride * getHeight());
            for (int y = 0; y < getHeight(); y++) {
                // Jumps to the start of row y in the padded buffer, skipping the previous row's 32
                // padding bytes; in an 8-wide frame, row 1 starts at byte 64.
                buffer.position(y * rowStride);
                buffer.put(pixels.array(), y * getWidth() * 4, getWidth() * 4);
            }
            // Sets the position back to 0 so the reader sees the buffer from its first row.
            buffer.rewind();
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return rowStride; }
                // Four bytes per pixel, with no gap between pixels in a row.
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }

    // Starts a capture from the overlay's save button and returns the activity after it has
    // received resultCode for its projection request. Only the two HostProjection flags are reset;
    // listener, reader and frame keep their earlier values until the app or a test replaces them.
    static ImageCaptureActivity openCapture(Overlay overlay, int resultCode) {
        HostProjection.displayCreated = false;
        HostProjection.stopped = false;
        overlay.click(R.id.imgsave);
        // The save button makes the service start ImageCaptureActivity; that intent is replayed
        // into a built activity.
        Intent started = shadowOf(overlay.service).getNextStartedActivity();
        ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class, started).setup().get();
        // The permission prompt the activity started for a result during setup().
        ShadowActivity.IntentForResult request = shadowOf(capture).getNextStartedActivityForResult();
        // The reply carries an empty intent; HostProjectionManager never looks at it.
        shadowOf(capture).receiveResult(request.intent, resultCode, new Intent());
        return capture;
    }

    @Test
    public void savedScreenIsWrittenNotifiedAndShared() throws Exception {
        Overlay overlay = Overlay.start();
        ImageCaptureActivity capture = openCapture(overlay, Activity.RESULT_OK);
        // Once the permission is granted, the toolbar is hidden.
        assertEquals(View.GONE, overlay.view(R.id.leftmenu).getVisibility());
        assertTrue(ImageCaptureActivity.projectionGranted);

        // A granted projection leads the app to ask for a virtual display.
        assertTrue(HostProjection.displayCreated);
        // A frame the size of the overlay's screen, red everywhere except one blue pixel at (3,
        // 2).
        Bitmap screen = Bitmap.createBitmap(overlay.service.screenWidth, overlay.service.screenHeight, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);
        screen.setPixel(3, 2, Color.BLUE);
        HostImageReader.frame = new FrameImage(screen);
        // Delivered as the system would deliver it, with the reader the listener was registered
        // on.
        HostImageReader.listener.onImageAvailable(HostImageReader.reader);
        // Runs work the app posted to the main looper while saving.
        Overlay.idle();
        assertTrue(capture.isFinishing());

        Intent share = shadowOf(capture).getNextStartedActivity();
        assertEquals(ShareDrawActivity.class.getName(), share.getComponent().getClassName());
        // imgpath carries the written file's path; the file's folder is named after the app.
        File saved = new File(share.getStringExtra("imgpath"));
        assertEquals(capture.getString(R.string.app_name), saved.getParentFile().getName());
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // Matching width and height show that the 32 padding bytes per row were dropped rather
        // than kept as extra columns.
        assertEquals(overlay.service.screenWidth, png.getWidth());
        assertEquals(overlay.service.screenHeight, png.getHeight());
        // Red in the last column of the middle row and blue at (3, 2) show that rows were read at
        // the padded stride with no drift.
        assertEquals(Color.RED, png.getPixel(png.getWidth() - 1, png.getHeight() / 2));
        assertEquals(Color.BLUE, png.getPixel(3, 2));

        // The save posts notification 555, with Share as its first action and Delete as its
        // second.
        Notification notification = shadowOf(OverlayTest.notifications()).getNotification(555);
        assertEquals("Share", notification.actions[0].title.toString());
        assertEquals("Delete", notification.actions[1].title.toString());

        // The intent the app sends after a capture carries fromCapture and shows the toolbar
        // again.
        overlay.command(new Intent().putExtra("fromCapture", true));
        assertEquals(View.VISIBLE, overlay.view(R.id.leftmenu).getVisibility());
    }

    @Test
    public void failedSaveEndsTheCaptureAndBringsTheOverlayBack() throws Exception {
        Overlay overlay = Overlay.start();
        // The host lists the overlay service as running while the save fails.
        Overlay.markRunning();
        // A file stands where the app's folder belongs, so the PNG cannot be written.
        Context app = RuntimeEnvironment.getApplication();
        // createNewFile returning true confirms that a plain file now stands where the folder
        // belongs.
        assertTrue(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)).createNewFile());
        ImageCaptureActivity capture = openCapture(overlay, Activity.RESULT_OK);
        HostImageReader.frame = new FrameImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        HostImageReader.listener.onImageAvailable(HostImageReader.reader);
        Overlay.idle();
        // After the write fails, the projection is stopped and the reader's listener is removed,
        // because the app passes null to setOnImageAvailableListener.
        assertTrue(HostProjection.stopped);
        assertNull(HostImageReader.listener);
        assertTrue(capture.isFinishing());
        // Through the application context, the app asks the service to bring the overlay back.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra("fromCapture", false));
    }

    @Test
    public void refusedCaptureBringsTheOverlayBack() {
        Overlay overlay = Overlay.start();
        Overlay.markRunning();
        // On refusal, the activity finishes without requesting a display and sends the service a
        // fromCapture intent.
        ImageCaptureActivity capture = openCapture(overlay, Activity.RESULT_CANCELED);
        assertTrue(capture.isFinishing());
        assertFalse(HostProjection.displayCreated);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(back.getBooleanExtra("fromCapture", false));
    }
}
