/*
 * Home screen that starts and stops the floating drawing service and leads the user through the
 * permissions it needs. Tapping start runs a chain: overlay permission, then a brand-specific
 * settings prompt, then the storage runtime permission, then a one-time data preparation step, and
 * finally the service launch. Each prompt that leaves the screen comes back through
 * onActivityResult or onRequestPermissionsResult, which re-enters the chain. Static
 * SharedPreferences fields hold the flags these steps share and must be set by initPrefs first.
 * The start button's tag, "0" idle or "1" drawing, mirrors the service state through the static
 * DrawStateListener.
 */
package com.kl.drawonanyscreen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.kl.drawservice.CustomFloatingViewService;
import com.kl.drawservice.CutoutUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    /**
     * Banner ad view created and loaded in onCreate and destroyed in onDestroy.
     */
    private AdView bannerAd;
    /**
     * Carries a string tag, "0" for idle and "1" for drawing, that decides what a tap does.
     */
    ImageView startButton;
    ImageView moreButton;
    ImageView instructionButton;
    ImageView sampleImage;
    FrameLayout instructionFrame;
    FrameLayout instructionFrameTwo;
    LinearLayout instructionLayout;
    ImageView gifImage;
    /**
     * Static preferences and editor shared by every static helper; they stay null until initPrefs
     * runs, so any getter or setter called earlier throws a NullPointerException.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    /**
     * Points to a file named "file" in the app's internal files directory; it is set by initPrefs.
     */
    public static File dataFile;
    /**
     * Assigned in onCreate and called by launchFloatingService; it switches the start button
     * between its start and stop states.
     */
    public static DrawStateListener stateListener;


    /*Save rate global*/
    public static void setRate(int count) {
        // commit writes synchronously and returns only after the value is stored.
        prefsEditor.putInt("rate", count);
        prefsEditor.commit();
    }

    /**
     * Returns 0 when nothing has been saved yet.
     */
    public static int getRate() {
        return prefs.getInt("rate", 0);
    }

    /*Convert dp to pixels*/
    public static int dpToPx(int dp) {
        // Multiplies by the system display density and truncates toward zero, e.g. 15 dp at
        // density 1.5 gives 22.5 and returns 22.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


    /*Check other permissions required on some devices*/
    private boolean checkOtherPermissions() {

        // Three specific models of one brand pass straight through. Other devices of that brand,
        // or of the second listed brand, get a prompt until the flag is set. Every other device
        // passes.
        if (Build.BRAND.equalsIgnoreCase("xiaomi") &&
                (Build.MODEL.equalsIgnoreCase("Mi A1") || Build.MODEL.equalsIgnoreCase("Mi A2") || Build.MODEL.equalsIgnoreCase("Mi A3"))) {

            return true;
        } else if (Build.BRAND.equalsIgnoreCase("xiaomi") || Build.BRAND.equalsIgnoreCase("POCO")) {
            if (!isOtherPermissionGranted()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage("Other permissions > Enable all permission to use draw on any screen");
                alertDialog.setNegativeButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Request code 103 brings the user back into onActivityResult, which
                        // retries startDrawing.
                        startActivityForResult(intent, 103);
                        // The flag is stored as soon as the settings screen is opened, not when
                        // anything is granted there, so later calls return true without the
                        // dialog.
                        setOtherPermissionGranted();
                    }
                });
                alertDialog.show();
                // Returns false while the dialog is up so the caller stops; the flow resumes from
                // onActivityResult.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static String getNotification() {
        // Null when no date has been saved yet.
        return prefs.getString("notification", null);
    }

    /*Set daily notification service date*/
    private void scheduleDailyNotification() {
        Calendar calendar = Calendar.getInstance();
        // Stores today's date as day-month-year text, then moves the same calendar to 09:00:00
        // today as the alarm's first trigger.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        saveNotification(sdf.format(calendar.getTime()));
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Set the intent to trigger the BroadcastReceiver
        Intent intent = new Intent(this, DailyNotification.class);
        // The same intent and request code 0 give the same PendingIntent on each call, so
        // rescheduling on every onCreate replaces the earlier alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Schedule the recurring notification
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Repeats once a day from that 09:00 trigger; RTC_WAKEUP wakes the device when it fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }


    public static void saveNotification(String date) {
        prefsEditor.putString("notification", date);
        prefsEditor.commit();
    }

    /*Check required permissions(in this case storage permission)*/
    public static boolean checkPermissions(final Context context, final String[] permissions, final int requestCode) {

        // Below Android M, permissions are granted at install, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (String permission : permissions) {

                // At the first permission not yet granted, the whole array is requested and false
                // is returned; the answer arrives in onRequestPermissionsResult with requestCode.
                // The context must be an Activity because of the cast.
                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
                    return false;
                }
            }
        }
        return true;
    }


    /*Init shared preferance*/
    public static void initPrefs(Context context) {
        // The preferences file is named after the app_name string and is private to the app.
        prefs = context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        dataFile = new File(context.getFilesDir(), "file");
    }

    /*Show custom message to set permissions*/
    public static void showPermissionSettingsDialog(final Activity activity) {

        // Cannot be dismissed by back or outside taps: OK opens this app's details settings,
        // Cancel just closes.
        new android.app.AlertDialog.Builder(
                activity,
                android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        ).setMessage(
                "You have disabled the permissions,\n" +
                        "To enable the permissions please go to Settings -> Permissions and enable the required Permissions," +
                        "\npressing OK you will be navigated to Settings screen."
        ).setCancelable(
                false
        ).setPositiveButton(
                activity.getString(android.R.string.ok), new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        // Request code 102 returns to onActivityResult, which runs
                        // requestPermissionsAndStart again.
                        activity.startActivityForResult(intent, 102);
                        dialog.cancel();
                    }
                }
        ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    /* Check instruction showed or not*/
    public static boolean isInstructionShown() {
        // False until setInstructionShown has been called.
        return prefs.getBoolean("Instruction", false);
    }

    /*Save Instruction as shown*/
    public static void setInstructionShown() {
        prefsEditor.putBoolean("Instruction", true);
        prefsEditor.commit();
    }

    /* Click listener for the main screen buttons */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == startButton) {
                    // If the help overlay is still up, a tap on start also hides it through
                    // onBackPressed before acting.
                    if (instructionFrame.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    }
                    // Tag "0" means idle: the chain starts at once below Android M or when
                    // checkOverlayPermission passes; otherwise a dialog takes over and the flow
                    // continues from onActivityResult.
                    if (startButton.getTag().equals("0")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkOverlayPermission())
                            requestPermissionsAndStart();
                    } else {
                        // Tag "1" means drawing: the button goes back to idle and, if the service
                        // is running, it is sent the "deleteaction" intent with the current cutout
                        // safe area.
                        startButton.setImageResource(R.drawable.start);
                        startButton.setTag("0");
                        if (isServiceRunning()) {
                            Intent intent = new Intent(MainActivity.this, CustomFloatingViewService.class);
                            intent.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(MainActivity.this));
                            intent.setAction("deleteaction");
                            ContextCompat.startForegroundService(MainActivity.this, intent);
                        }
                    }
                } else if (v == instructionButton) {
                    startActivity(new Intent(MainActivity.this, InstructionActivity.class));
                } else if (v == moreButton) {
                    // Builds a dropdown menu with share, more, rate and policy entries; each entry
                    // closes the popup when used.
                    final PopupWindow popup = new PopupWindow(MainActivity.this);
                    // A background drawable is set so that taps outside the popup can dismiss it.
                    popup.setBackgroundDrawable(new BitmapDrawable());
                    @SuppressLint("WrongViewCast") View layout = getLayoutInflater().inflate(R.layout.drawingpolicywindow, null);
                    popup.setContentView(layout);
                    RelativeLayout shareButton = layout.findViewById(R.id.drawscrshare);
                    // This local shadows the moreButton field; inside this block the name refers
                    // to the popup entry.
                    RelativeLayout moreButton = layout.findViewById(R.id.drawscrmore);
                    RelativeLayout policy = layout.findViewById(R.id.drawscrpolicy);
                    RelativeLayout rate = layout.findViewById(R.id.drawscrrate);
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            // Shares plain text with the app name and a store address built from
                            // the package name.
                            share.putExtra(Intent.EXTRA_TEXT, "Try this awesome application " + getResources().getString(R.string.app_name) + ". Click the link to download now http://play.google.com/store/apps/details?id=" + getPackageName());

                            startActivity(Intent.createChooser(share, "Share using"));
                            popup.dismiss();
                        }
                    });

                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/developer?id=Sample Studio")));
                        }
                    });
                    rate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.rateusdraw_dialog);
                            dialog.setCanceledOnTouchOutside(true);
                            View txtLater = dialog.findViewById(R.id.textLater);
                            // The "later" option is hidden, so the dialog closes only through the
                            // rate action or an outside tap.
                            txtLater.setVisibility(View.GONE);

                            View btnOk = dialog.findViewById(R.id.textRatenow);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                    policy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            startActivity(new Intent(MainActivity.this, DrawScreenPolicyActivity.class));

                        }
                    });


                    // Focusable and outside-touchable together let back presses and outside taps
                    // close the popup.
                    popup.setFocusable(true);

                    popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setOutsideTouchable(true);
                    // Anchored below the tapped view, 20 pixels lower.
                    popup.showAsDropDown(v, 0, 20);


                }

            }
        };
    }

    private boolean checkOverlayPermission() {
        // Without overlay permission a dialog that back cannot dismiss appears: Allow opens the
        // overlay settings with request code 101, Deny shows showOverlayPermissionDialog. Either
        // way false is returned so the caller stops.
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Enable Apps Draw");
            String message = "Apps Draw\n" + "Permit drawing over other apps";
            alertDialog.setMessage(message);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 101);
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showOverlayPermissionDialog();
                    dialog.dismiss();
                }
            });

            alertDialog.show();
            return false;
        } else {
            // Once overlay permission is held, the answer depends on the brand-specific check.
            return checkOtherPermissions();
        }
    }

    /*Launch service here*/
    void launchFloatingService(Activity activity, boolean isShownAsPopup) {

        // The service gets the cutout safe area as an extra and is started as a foreground
        // service.
        Intent intent = new Intent(activity, CustomFloatingViewService.class);
        intent.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(activity));
        ContextCompat.startForegroundService(activity, intent);
        // The listener runs before finish so the button shows the drawing state; the activity then
        // closes while the service keeps running.
        stateListener.onDrawStateChanged(true);
        finish();
    }


    @SuppressLint("NewApi")
    private void startDrawing(final Context context, final boolean craneTop, final boolean isPopup) {

        if (checkOtherPermissions()) {
            // The saveFile flag makes the preparation task run only until it first succeeds; after
            // that, each start launches the service directly.
            if (isSaveFileDone()) {
                launchFloatingService(MainActivity.this, isPopup);
            } else {
                // On success the flag is stored before launching; on failure a "Data missing"
                // toast is shown and nothing starts.
                PageExtractTask pageExtractTask = new PageExtractTask(this, "file.zip", new PageExtractTask.ExtractCallback() {
                    @Override
                    public void onExtracted(boolean done) {
                        if (done) {
                            setSaveFileDone();
                            launchFloatingService(MainActivity.this, isPopup);
                        } else {
                            Toast.makeText(MainActivity.this, "Data missing", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                pageExtractTask.execute();
            }
        }
    }

    /*Request permission and start*/
    void requestPermissionsAndStart() {
        String[] neededPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Request code 1 ties the runtime prompt to onRequestPermissionsResult. Drawing starts
        // only when the permission is already held and the service is not running.
        if (checkPermissions(this, neededPermissions, 1) && !isServiceRunning()) {
            startDrawing(this, true, true);
        }
    }

    /*Check is service running or not*/
    boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service's class name with the fully qualified name of
        // CustomFloatingViewService.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CustomFloatingViewService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 101 is the overlay settings screen, 102 the app settings after a refused
        // runtime permission, 103 the app settings for the brand-specific prompt.
        if (requestCode == 101) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            // If overlay permission is now held, the whole start chain runs again; otherwise a
            // prompt explains it is required and offers to retry.
            if (Settings.canDrawOverlays(this)) {
                requestPermissionsAndStart();
            } else {
                showOverlayPermissionDialog();
            }
        } else if (requestCode == 102) {
            requestPermissionsAndStart();
        } else if (requestCode == 103) {
            // Calls startDrawing directly, so only the brand check is repeated, not the overlay or
            // storage checks.
            startDrawing(this, true, true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Uses the placement id from the banner string resource and a 50 dp height; it is added to
        // banner_container before loading.
        bannerAd = new AdView(this, getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = findViewById(R.id.banner_container);

        adContainer.addView(bannerAd);

        bannerAd.loadAd();

        // An empty VM policy replaces any earlier one, so no VM-level StrictMode checks stay
        // active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        /*Init prefrances*/
        initPrefs(this);

        /* View initilisation*/
        moreButton = findViewById(R.id.ivMore);
        instructionButton = findViewById(R.id.ivInstruction);
        startButton = findViewById(R.id.btnStart);
        sampleImage = findViewById(R.id.img1);
        instructionFrame = findViewById(R.id.flInstruction);
        instructionFrameTwo = findViewById(R.id.flInstruction2);
        instructionLayout = findViewById(R.id.llInstruction);
        gifImage = findViewById(R.id.imgInstruction);

        // Each button gets its own listener instance; the listener branches on which field the
        // clicked view matches.
        instructionButton.setOnClickListener(createClickListener());
        moreButton.setOnClickListener(createClickListener());
        startButton.setOnClickListener(createClickListener());




        /* Create listeners for service state*/
        stateListener = new DrawStateListener() {
            @Override
            public void onDrawStateChanged(boolean isDrawing) {
                if (isDrawing) {
                    startButton.setImageResource(R.drawable.stop);
                    startButton.setTag("1");
                } else {
                    startButton.setImageResource(R.drawable.start);
                    startButton.setTag("0");
                }
            }
        };
        // Writes through prefsEditor, so it must run after initPrefs; it runs again each time this
        // screen is created.
        scheduleDailyNotification();


        /*Show instruction only when the service is not running*/
        if (!isServiceRunning()) {
            // The help overlay appears only when the service is not running. A touch down on
            // either frame hides it through onBackPressed, and returning true consumes every touch
            // so nothing underneath reacts.
            instructionFrame.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onBackPressed();
                    }
                    return true;
                }
            });
            instructionFrameTwo.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onBackPressed();
                    }
                    return true;
                }
            });
            instructionFrame.setVisibility(View.VISIBLE);
            instructionFrameTwo.setVisibility(View.VISIBLE);
            instructionLayout.setVisibility(View.VISIBLE);
            // Glide loads the animated help image into gifImage.
            Glide.with(this).load(R.drawable.gif1).into(gifImage);
        }
        // Syncs the button with the real service state, e.g. reopening the screen while drawing
        // shows stop with tag "1".
        stateListener.onDrawStateChanged(isServiceRunning());
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help overlay; only when it is already hidden does back ask for
        // exit confirmation.
        if (instructionFrame.getVisibility() == View.VISIBLE) {
            instructionFrame.setVisibility(View.GONE);
            instructionFrameTwo.setVisibility(View.GONE);
            instructionLayout.setVisibility(View.GONE);
        } else {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            alertDialog.setMessage("Are you sure to exit?");
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.setNegativeButton("No", null);
            alertDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int reqCode, final String[] permissions, final int[] grantResults) {

        super.onRequestPermissionsResult(reqCode, permissions, grantResults);

        if (reqCode == 1) {

            boolean isAllGranted = false;
            boolean isAnyDenied = false;
            String deniedPerm = "";

            for (int i = 0; i < grantResults.length; ++i) {

                // isAllGranted is overwritten on each pass, so after the loop it reflects the last
                // result; only one permission is requested here. An empty result array, as on a
                // cancelled request, leaves both flags false and nothing happens.
                isAllGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // When more than one permission is refused, the last one refused is the one
                    // used for the rationale check.
                    deniedPerm = permissions[i];
                    isAnyDenied = true;
                }
            }

            if (isAnyDenied) {

                // When the system will no longer show its own prompt, the user is directed to app
                // settings; otherwise a dialog offers to ask again.
                if (!shouldShowRequestPermissionRationale(deniedPerm)) {
                    showPermissionSettingsDialog(MainActivity.this);
                } else {
                    new AlertDialog.Builder(
                            MainActivity.this
                    ).setTitle(
                            "Permission Denied"
                    ).setMessage(
                            "Without this permission the app is unable to take screen shot."
                    ).setCancelable(
                            false
                    ).setPositiveButton(
                            "RETRY", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // RETRY requests the same permissions with the same code, so
                                    // the answer returns to this method.
                                    checkPermissions(MainActivity.this, permissions, reqCode);
                                }
                            }
                    ).setNegativeButton(
                            "Cancel", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    ).show();
                }
            }
            // When granted, the start chain runs again and now passes the permission check.
            if (isAllGranted) {
                requestPermissionsAndStart();
            }
        }
    }


    /**
     * Shown when overlay permission is refused; Retry reopens the overlay settings with code 101,
     * so onActivityResult checks again.
     */
    public void showOverlayPermissionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Without applying draw on screen permission you can't use this app.");
        alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 101);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void setOtherPermissionGranted() {
        prefsEditor.putBoolean("otherPermission", true);
        prefsEditor.commit();
    }

    /**
     * Defaults to false, so the brand-specific prompt appears until its settings screen has been
     * opened once.
     */
    public boolean isOtherPermissionGranted() {
        return prefs.getBoolean("otherPermission", false);
    }

    public void setSaveFileDone() {
        prefsEditor.putBoolean("saveFile", true);
        prefsEditor.commit();
    }

    /**
     * False until the preparation task has succeeded once.
     */
    public boolean isSaveFileDone() {
        return prefs.getBoolean("saveFile", false);
    }

    /**
     * true switches the start button to stop with tag "1"; false switches it back to start with
     * tag "0".
     */
    public interface DrawStateListener {
        void onDrawStateChanged(boolean isDrawing);
    }

}
