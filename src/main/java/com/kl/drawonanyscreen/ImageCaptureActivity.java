/*
 * Asks for screen-capture permission, saves a single PNG of the screen, and announces the saved
 * file. onCreate creates the save folder and launches the permission request. On approval,
 * onActivityResult mirrors the display into an ImageReader through a virtual display. The first
 * frame that ImageSaver receives is written to disk; then the projection is stopped, a
 * notification offers share and delete, and the viewer opens. The orientation listener rebuilds
 * the virtual display when rotation changes, and ProjectionStopCallback releases the resources
 * when capture stops. Denial, or any save failure, goes through onBackPressed, which restarts the
 * floating service if it is running.
 */
package com.kl.drawonanyscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.OrientationEventListener;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.kl.drawservice.CustomFloatingViewService;
import com.kl.drawservice.CutoutUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class ImageCaptureActivity extends Activity {

    /**
     * Matched in onActivityResult to recognise the screen-capture permission result.
     */
    private final int requestCode = 100;
    private final String virtualDisplayName = "screencap";
    public static CaptureListener listener;
    private String saveDirectory;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private ImageReader imageReader;
    private Display display;
    private VirtualDisplay virtualDisplay;
    private int screenDensity;
    private final int displayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private int screenWidth;
    private int screenHeight;
    /**
     * Last display rotation seen; it starts at 0, and the orientation listener rebuilds capture
     * only when the rotation differs.
     */
    private int lastRotation;
    /**
     * Static flags read from outside the instance; each onCreate resets projectionGranted until
     * permission is given.
     */
    public static boolean projectionGranted;
    public static boolean activityVisible;
    private OrientationChangeListener orientationListener;

    public interface CaptureListener {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_capture);
        activityVisible=true;
        projectionGranted=false;
        startScreenCapture();
    }

    private void startScreenCapture() {
        try {
            // The folder is named after the app and sits at the external storage root;
            // saveDirectory ends with a slash because file names are appended to it directly.
            File dir = new File(Environment.getExternalStorageDirectory(),getString(R.string.app_name));
            if (!dir.exists())
                dir.mkdir();
            saveDirectory = dir.getAbsolutePath()+"/";
            screenDensity = getResources().getDisplayMetrics().densityDpi;
            display = getWindowManager().getDefaultDisplay();
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Shows the system capture prompt, whose answer arrives in onActivityResult; if
            // anything in this block throws, only a toast appears and the activity stays open.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
        } catch (Exception e) {
            Toast.makeText(this, "Saving functionality is not supported by your device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            // On approval the order is: projection, virtual display, orientation listener, stop
            // callback. A refusal leaves through onBackPressed.
            if (resultCode == RESULT_OK) {
                projectionGranted = true;
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    setupVirtualDisplay();
                    orientationListener = new OrientationChangeListener(this);
                    if (orientationListener.canDetectOrientation()) {
                        orientationListener.enable();
                    }
                    // With a null handler, the callback runs on the calling thread's looper.
                    mediaProjection.registerCallback(new ProjectionStopCallback(), null);
                    try {
                        // Blocks the calling thread for one second before returning.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a projection the activity just finishes and does not restart the
                    // floating service.
                    finish();
                }
            } else {
                onBackPressed();
            }
        }
    }

    private void stopProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
    }

    private class ProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Releases everything a capture session holds. This runs whenever the projection
            // stops, including the stop that ImageSaver triggers after saving.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            if (orientationListener != null) {
                orientationListener.disable();
            }
            mediaProjection.unregisterCallback(ProjectionStopCallback.this);
        }
    }

    private void setupVirtualDisplay() {
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The reader matches the display size in RGBA_8888 and holds at most two images at once.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        // The virtual display renders the screen into the reader's surface, so frames start
        // arriving at ImageSaver.
        virtualDisplay = mediaProjection.createVirtualDisplay(virtualDisplayName, screenWidth, screenHeight, screenDensity, displayFlags,
                imageReader.getSurface(), null, null);
        imageReader.setOnImageAvailableListener(new ImageSaver(), null);
    }

    private class ImageSaver implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            String path = null;
            Image image = null;
            try {
                // acquireLatestImage drops older queued frames. Capture is stopped after the first
                // save, so each permission grant yields one file.
                image = reader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    if (planes[0].getBuffer() == null) {
                        return;
                    }
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the image: for width 1080, pixel stride 4 and row
                    // stride 4352, the padding is 32 bytes, or 8 extra pixels, so the bitmap is
                    // 1088 wide and copyPixelsFromBuffer can read whole padded rows.
                    int rowPadding = rowStride - pixelStride * width;
                    ByteBuffer buffer = planes[0].getBuffer();
                    bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    Rect rect = image.getCropRect();
                    // Cropping to the image's crop rectangle cuts off the padding columns.
                    bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
                    Bitmap copy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // The millisecond timestamp gives each capture its own file name.
                    path = saveDirectory + "drawonscreen_" + System.currentTimeMillis() + ".png";
                    fos = new FileOutputStream(path);
                    copy.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    image.close();
                }
                // Stopping the projection also fires ProjectionStopCallback.onStop, which repeats
                // this teardown.
                stopProjection();
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                }
                if (orientationListener != null) {
                    orientationListener.disable();
                }
                Toast.makeText(ImageCaptureActivity.this, "Drawing saved successfully", Toast.LENGTH_SHORT).show();
                // Registers the new file with the media scanner so gallery apps can find it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(ImageCaptureActivity.this, new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                // The notification also opens the viewer before this activity finishes.
                showSavedNotification(path);
                finish();
            } catch (Exception e) {
                // Any failure while saving ends the capture, says so, and exits the same way as back.
                stopProjection();
                Toast.makeText(ImageCaptureActivity.this, "Drawing could not be saved", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } finally {
                // The stream and bitmap are released here on every path, success or failure.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (
                            IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }
            }

        }
    }

    void showSavedNotification(String fileName){
        // Creates the "default" channel on Android O and later, and builds a notification with
        // share, delete and open actions, all aimed at ShareDrawActivity and carrying the image
        // path.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Channel name";
            String description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel("default",name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent shareIntent = new Intent(this, ShareDrawActivity.class);
        shareIntent.putExtra("action", "share");
        shareIntent.putExtra("imgpath", fileName);
        // Extras do not count when PendingIntents are matched, so the distinct request codes 1, 10
        // and 0 keep the three actions separate. FLAG_UPDATE_CURRENT puts the newest path in each.
        PendingIntent sharePendingIntent = PendingIntent.getActivity(this, 1, shareIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action  shareAction = new NotificationCompat.Action.Builder(R.drawable.shareimg,
                "Share", sharePendingIntent).build();

        Intent deleteIntent = new Intent(this, ShareDrawActivity.class);
        deleteIntent.putExtra("action", "delete");
        deleteIntent.putExtra("imgpath", fileName);
        PendingIntent deletePendingIntent = PendingIntent.getActivity(this, 10, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action deleteAction = new NotificationCompat.Action.Builder(R.drawable.deleteimg,
                "Delete", deletePendingIntent).build();

        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.custom_notification);

        Intent openIntent  = new Intent(this, ShareDrawActivity.class);
        openIntent.putExtra("imgpath", fileName);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
        .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.screenshotnotiicon))
                .setSmallIcon(R.drawable.drawnotificationicon)
                .setContentTitle("Screenshot captured by "+getResources().getString(R.string.app_name))
                .setContentText("Tap here to share or view")
                .addAction(shareAction)
                .addAction(deleteAction)
                .setCustomContentView(smallView)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The fixed id means each new capture replaces the previous notification.
        notificationManager.notify(555, builder.build());
        // Besides posting the notification, the viewer is opened at once.
        startActivity(openIntent);
    }

    private class OrientationChangeListener extends OrientationEventListener {

        OrientationChangeListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports small angle changes often, so capture is rebuilt only when the
            // display's rotation actually changes.
            final int rotation = display.getRotation();
            if (rotation != lastRotation) {
                lastRotation = rotation;
                try {
                    if (virtualDisplay != null)
                        virtualDisplay.release();
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }

                    // setupVirtualDisplay reads the display size again, so the rebuilt reader and
                    // display match the new orientation.
                    setupVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    boolean isFloatingServiceRunning(){
        // Finds the floating service by comparing class names among running services.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CustomFloatingViewService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity. The floating service is restarted in the
        // foreground, with the cutout safe area and the fromCapture flag, only if it is already
        // running.
        super.onBackPressed();
        if(isFloatingServiceRunning()) {
            Intent restartIntent = new Intent(this, CustomFloatingViewService.class);
            restartIntent.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(this));
            restartIntent.putExtra("fromCapture", true);
            ContextCompat.startForegroundService(this,restartIntent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag that onCreate set.
        activityVisible=false;
    }
}
