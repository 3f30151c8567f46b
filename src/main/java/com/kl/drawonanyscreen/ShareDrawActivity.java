/*
 * Shows a saved drawing at 70% size and lets the user share it through the system chooser or
 * delete it after a confirmation dialog, with a banner ad and an interstitial around it. The image
 * path and an optional trigger arrive as intent extras. This lets the screen open straight into
 * sharing ("curbtn" or "action" set to share) or deletion ("action" set to delete). While the
 * floating overlay service runs, the activity restarts it with extras saying where the user came
 * from: on start, on back, and on stop unless a share is under way. The sharing and
 * showOverlayOnStop flags decide whether onStop does that restart.
 */
package com.kl.drawonanyscreen;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.kl.drawservice.CustomFloatingViewService;
import com.kl.drawservice.CutoutUtils;

import java.io.File;

public class ShareDrawActivity extends AppCompatActivity {

    ImageView backButton, shareButton, deleteButton, savedDrawingView;
    String imagePath;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Cleared by onBackPressed, which has already restarted the overlay, so onStop does not
     * restart it a second time.
     */
    private boolean showOverlayOnStop = true;
    /**
     * True from a share click until the chooser returns with request code 101. While it is set,
     * onStop does not restart the overlay.
     */
    private boolean sharing = false;

    /**
     * Scans the running services for the overlay service's class name, asking for the full list
     * with no size limit.
     */
    boolean isOverlayServiceRunning() {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (CustomFloatingViewService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code of the share chooser, so coming back from it lets onStop
        // restart the overlay again.
        if (requestCode == 101)
            sharing = false;
    }

    @Override
    public void onBackPressed() {

        // Restarts the overlay marked fromCapture before finishing, and tells onStop to skip its
        // own restart.
        if (isOverlayServiceRunning()) {
            showOverlayOnStop = false;
            Intent it = new Intent(this, CustomFloatingViewService.class);
            it.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(this));
            it.putExtra("fromCapture", true);
            ContextCompat.startForegroundService(this, it);
        }
        // The interstitial is shown only if it has already loaded by the time the user leaves.
        // Otherwise the screen just closes.
        finish();
        if (interstitialAd.isAdLoaded())
            interstitialAd.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_draw);

        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial));
        interstitialAd.loadAd();

        bannerAd = new AdView(this, getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

        backButton = findViewById(R.id.ivBack);
        shareButton = findViewById(R.id.imgsharedrawing);
        deleteButton = findViewById(R.id.imgdeletedrawing);
        savedDrawingView = findViewById(R.id.imgsaveddraw);

        prefs = getSharedPreferences("setpref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            String curBtn = intent.getStringExtra("curbtn");
            imagePath = intent.getStringExtra("imgpath");
            if (imagePath != null) {
                try {
                    // Decoding and scaling share one try block. An unreadable or missing file
                    // makes decodeFile yield null, and the exception that follows ends in the
                    // "Image not found" toast. Each side is scaled to 70%, so a 1080x1920 image is
                    // shown at 756x1344.
                    Bitmap savedBitmap = BitmapFactory.decodeFile(imagePath);
                    int newWidth = (int) (savedBitmap.getWidth() * 0.7);
                    int newHeight = (int) (savedBitmap.getHeight() * 0.7);
                    Bitmap scaled = Bitmap.createScaledBitmap(savedBitmap, newWidth, newHeight, true);
                    savedDrawingView.setImageBitmap(scaled);
                } catch (Exception e) {
                    Toast.makeText(ShareDrawActivity.this, "Image not found", Toast.LENGTH_SHORT).show();
                }
            }
            if (curBtn != null && curBtn.equalsIgnoreCase("share")) {
                // Posted, so the click comes after the share listener below is set.
                shareButton.post(new Runnable() {
                    @Override
                    public void run() {
                        shareButton.performClick();
                    }
                });
            }
        }

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(
                    View v) {
                // Set before the chooser opens, so the onStop caused by the chooser covering this
                // screen leaves the overlay alone.
                sharing = true;
                // The image is sent as a file URI with a generic image type. The text adds a store
                // link built from the package name.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.fromFile(
                                new File(
                                        imagePath)));
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        "Try this awesome application "
                                + getResources().getString(
                                R.string.app_name)
                                + ". Click the link to download now http://play.google.com/store/apps/details?id="
                                + getPackageName());

                // Started for a result with request code 101, so onActivityResult can clear
                // sharing when the chooser returns.
                startActivityForResult(
                        Intent.createChooser(
                                shareIntent,
                                "Share Drawing via"), 101);

            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(
                    View v) {

                final Dialog dialog = new Dialog(
                        ShareDrawActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.resetdrawingdialog);

                PaintTextView titleText = dialog.findViewById(R.id.dialogmaintitle);
                PaintTextView messageText = dialog.findViewById(R.id.dialogtitle);
                ImageView dialogCancelBtn = dialog.findViewById(R.id.dialogCancel);
                ImageView dialogOkBtn = dialog.findViewById(R.id.dialogok);

                titleText.setText(
                        "Delete");
                messageText.setText(
                        "Do you want to delete ?");

                dialogOkBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Deletes the file and asks the media scanner to rescan its path so the
                        // media index drops it. Whether or not the delete succeeded, it then
                        // leaves through onBackPressed and removes notification 555.
                        File file = new File(imagePath);
                        if (file.exists()) {
                            if (file.delete()) {
                                MediaScannerConnection.scanFile(ShareDrawActivity.this,
                                        new String[]{imagePath}, null, null);
                                Toast.makeText(ShareDrawActivity.this, "Drawing image deleted",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        onBackPressed();
                        NotificationManager mNotificationManager = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(555);

                        dialog.dismiss();
                    }
                });

                dialogCancelBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Notification actions run after every click listener is set, so performClick reaches them
        // directly, unlike the posted curbtn click. For any non-null action, even one other than
        // share or delete, the notification shade is collapsed and notification 555 is removed.
        try {
            String notificationAction = intent.getStringExtra("action");
            if (notificationAction != null) {
                if (notificationAction.equalsIgnoreCase("share")) {
                    shareButton.performClick();
                } else if (notificationAction.equalsIgnoreCase("delete")) {
                    deleteButton.performClick();
                }
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                NotificationManager mNotificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(555);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both ad objects created in onCreate before the activity is torn down.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On every return to the foreground the overlay is sent "fromShare", also when the
        // notification's Share action opened the chooser before this first onStart.
        if (isOverlayServiceRunning()) {
            Intent it = new Intent(this, CustomFloatingViewService.class);
            it.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(this));
            it.putExtra("fromShare", true);
            ContextCompat.startForegroundService(this, it);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving by any route other than back or the share chooser, such as pressing Home,
        // restarts the overlay marked fromCapture.
        if (isOverlayServiceRunning() && showOverlayOnStop) {
            if (!sharing) {
                Intent it = new Intent(this, CustomFloatingViewService.class);
                it.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(this));
                it.putExtra("fromCapture", true);
                ContextCompat.startForegroundService(this, it);
            }
        }
    }
}
