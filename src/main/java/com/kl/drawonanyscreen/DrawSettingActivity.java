/*
 * Settings screen with seven on/off toggles, each stored as a "yes"/"no" string in the private
 * "setpref" preferences. On creation every toggle's icon is drawn as pressed or unpressed from its
 * stored value. Tapping a row re-reads the value, flips it, commits it, and shows or hides the
 * matching static button on CustomFloatingViewService. The screen also hosts a banner and an
 * interstitial ad, plus a popup menu for sharing, more apps, rating and the policy page. Leaving
 * the screen shows the interstitial if it has loaded and, when the floating service is running,
 * sends it a new start command marked as coming from settings.
 */
package com.kl.drawonanyscreen;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.kl.drawservice.CustomFloatingViewService;
import com.kl.drawservice.CutoutUtils;

public class DrawSettingActivity extends AppCompatActivity {

    /**
     * Each icon mirrors one stored toggle: the settingpress image for "yes", settingunpress for
     * anything else.
     */
    ImageView privacyButton, backButton, positionIcon, addTextIcon, shapeIcon, stickerIcon, imageIcon, shakeDeviceIcon, clearScreenIcon;
    PopupWindow popupWindow;
    private InterstitialAd interstitialAd;
    private AdView bannerAdView;

    /**
     * Cached copies of the stored values; every click handler re-reads its key from prefs before
     * deciding, so these fields never drive a toggle on stale data.
     */
    String positionValue, addTextValue, shapeValue, stickerValue, imageValue, shakeDeviceValue, clearScreenValue;

    SharedPreferences prefs;
    /**
     * One editor is created in onCreate and shared by all seven click handlers; commit() writes
     * synchronously before the service views are updated.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Walks the running-service list and returns true on the first entry whose fully qualified
     * class name matches CustomFloatingViewService, false if none matches. Since API 26 this list
     * holds only the caller's own services.
     */
    boolean isCustomServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CustomFloatingViewService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order on exit: default handling and finish, then the interstitial only if it is already
     * loaded, then a notice to the service. A start command sent to a running service is delivered
     * to its onStartCommand and does not create a second instance.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
        // The service is contacted only when it is already running, so pressing back never starts
        // it fresh.
        if (isCustomServiceRunning()) {
            Intent intent = new Intent(DrawSettingActivity.this, CustomFloatingViewService.class);
            // The current cutout safe area and the fromSetting flag travel as extras on the start
            // command.
            intent.putExtra("cutout_safe_area", CutoutUtils.getCutoutSafeArea(DrawSettingActivity.this));
            intent.putExtra("fromSetting", true);
            ContextCompat.startForegroundService(DrawSettingActivity.this, intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_setting);

        // The interstitial starts loading as soon as the screen opens, giving it time to be ready
        // by the back press; isAdLoaded guards the case where it is not.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial));
        interstitialAd.loadAd();

        // The banner is attached to its container before loadAd so the loaded ad has a place to
        // render.
        bannerAdView = new AdView(this, getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(bannerAdView);
        bannerAdView.loadAd();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // An empty title keeps the action bar from showing the app name over the toolbar's own
        // layout.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Same file and mode are reused on every open, so toggles persist across launches.
        prefs = getSharedPreferences("setpref", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        backButton = findViewById(R.id.settingback);
        privacyButton = findViewById(R.id.opendrawprivacy);
        positionIcon = findViewById(R.id.imgsetting1);
        addTextIcon = findViewById(R.id.imgsetting2);
        shapeIcon = findViewById(R.id.imgsetting3);
        stickerIcon = findViewById(R.id.imgsetting4);
        imageIcon = findViewById(R.id.imgsetting5);
        shakeDeviceIcon = findViewById(R.id.imgsetting6);
        clearScreenIcon = findViewById(R.id.imgsetting7);

        //setting first one
        positionValue = prefs.getString("mbp", "no");
        // A missing key defaults to "no", so a fresh install shows every toggle unpressed.
        // equalsIgnoreCase makes "YES" count as on; any other text counts as off.
        if (positionValue.equalsIgnoreCase("yes")) {
            positionIcon.setImageResource(R.drawable.settingpress);
        } else {
            positionIcon.setImageResource(R.drawable.settingunpress);
        }

        //setting 2nd one
        addTextValue = prefs.getString("addtx", "no");
        if (addTextValue.equalsIgnoreCase("yes")) {
            addTextIcon.setImageResource(R.drawable.settingpress);
        } else {
            addTextIcon.setImageResource(R.drawable.settingunpress);
        }

        //setting 3rd one
        shapeValue = prefs.getString("shape", "no");
        // Each toggle below follows the same pattern as the first, with its own key: shape,
        // sticker, image, shakedevice and clearscreen.
        if (shapeValue.equalsIgnoreCase("yes")) {
            shapeIcon.setImageResource(R.drawable.settingpress);
        } else {
            shapeIcon.setImageResource(R.drawable.settingunpress);
        }

        //setting 4th one
        stickerValue = prefs.getString("sticker", "no");
        if (stickerValue.equalsIgnoreCase("yes")) {
            stickerIcon.setImageResource(R.drawable.settingpress);
        } else {
            stickerIcon.setImageResource(R.drawable.settingunpress);
        }

        //setting 5th one
        imageValue = prefs.getString("image", "no");
        if (imageValue.equalsIgnoreCase("yes")) {
            imageIcon.setImageResource(R.drawable.settingpress);
        } else {
            imageIcon.setImageResource(R.drawable.settingunpress);
        }

        //setting 6th one
        shakeDeviceValue = prefs.getString("shakedevice", "no");
        if (shakeDeviceValue.equalsIgnoreCase("yes")) {
            shakeDeviceIcon.setImageResource(R.drawable.settingpress);
        } else {
            shakeDeviceIcon.setImageResource(R.drawable.settingunpress);
        }

        //setting 7th one
        clearScreenValue = prefs.getString("clearscreen", "no");
        if (clearScreenValue.equalsIgnoreCase("yes")) {
            clearScreenIcon.setImageResource(R.drawable.settingpress);
        } else {
            clearScreenIcon.setImageResource(R.drawable.settingunpress);
        }

        //all click listeners
        findViewById(R.id.rl1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: stored "no" leads to the else branch, which draws the pressed icon,
                // stores "yes" and makes positionButton visible. The next tap finds "yes" and
                // reverses all three steps.
                positionValue = prefs.getString("mbp", "no");
                if (positionValue.equalsIgnoreCase("yes")) {
                    positionIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("mbp", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.positionButton.setVisibility(View.GONE);
                    // The alternate copy of each button may be null, so it is updated only when
                    // present.
                    if (CustomFloatingViewService.positionButtonAlt != null)
                        CustomFloatingViewService.positionButtonAlt.setVisibility(View.GONE);
                } else {
                    positionIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("mbp", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.positionButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.positionButtonAlt != null)
                        CustomFloatingViewService.positionButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // "addtx" maps to addTextButton and its alternate.
        findViewById(R.id.rl2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextValue = prefs.getString("addtx", "no");
                if (addTextValue.equalsIgnoreCase("yes")) {
                    addTextIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("addtx", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.addTextButton.setVisibility(View.GONE);
                    if (CustomFloatingViewService.addTextButtonAlt != null)
                        CustomFloatingViewService.addTextButtonAlt.setVisibility(View.GONE);
                } else {
                    addTextIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("addtx", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.addTextButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.addTextButtonAlt != null)
                        CustomFloatingViewService.addTextButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // "shape" maps to shapeButton and its alternate.
        findViewById(R.id.rl3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shapeValue = prefs.getString("shape", "no");
                if (shapeValue.equalsIgnoreCase("yes")) {
                    shapeIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("shape", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.shapeButton.setVisibility(View.GONE);
                    if (CustomFloatingViewService.shapeButtonAlt != null)
                        CustomFloatingViewService.shapeButtonAlt.setVisibility(View.GONE);
                } else {
                    shapeIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("shape", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.shapeButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.shapeButtonAlt != null)
                        CustomFloatingViewService.shapeButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // "sticker" maps to stickerButton and its alternate.
        findViewById(R.id.rl4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerValue = prefs.getString("sticker", "no");
                if (stickerValue.equalsIgnoreCase("yes")) {
                    stickerIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("sticker", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.stickerButton.setVisibility(View.GONE);
                    if (CustomFloatingViewService.stickerButtonAlt != null)
                        CustomFloatingViewService.stickerButtonAlt.setVisibility(View.GONE);
                } else {
                    stickerIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("sticker", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.stickerButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.stickerButtonAlt != null)
                        CustomFloatingViewService.stickerButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // "image" maps to imageButton and its alternate.
        findViewById(R.id.rl5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageValue = prefs.getString("image", "no");
                if (imageValue.equalsIgnoreCase("yes")) {
                    imageIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("image", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.imageButton.setVisibility(View.GONE);
                    if (CustomFloatingViewService.imageButtonAlt != null)
                        CustomFloatingViewService.imageButtonAlt.setVisibility(View.GONE);
                } else {
                    imageIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("image", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.imageButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.imageButtonAlt != null)
                        CustomFloatingViewService.imageButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // "shakedevice" maps to shakeButton and its alternate.
        findViewById(R.id.rl6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeDeviceValue = prefs.getString("shakedevice", "no");
                if (shakeDeviceValue.equalsIgnoreCase("yes")) {
                    shakeDeviceIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("shakedevice", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.shakeButton.setVisibility(View.GONE);
                    if (CustomFloatingViewService.shakeButtonAlt != null)
                        CustomFloatingViewService.shakeButtonAlt.setVisibility(View.GONE);
                } else {
                    shakeDeviceIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("shakedevice", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.shakeButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.shakeButtonAlt != null)
                        CustomFloatingViewService.shakeButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // The "clearscreen" key maps to resetButton; the preference and button names differ.
        findViewById(R.id.rl7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreenValue = prefs.getString("clearscreen", "no");
                if (clearScreenValue.equalsIgnoreCase("yes")) {
                    clearScreenIcon.setImageResource(R.drawable.settingunpress);
                    prefsEditor.putString("clearscreen", "no");
                    prefsEditor.commit();
                    CustomFloatingViewService.resetButton.setVisibility(View.GONE);
                    if (CustomFloatingViewService.resetButtonAlt != null)
                        CustomFloatingViewService.resetButtonAlt.setVisibility(View.GONE);
                } else {
                    clearScreenIcon.setImageResource(R.drawable.settingpress);
                    prefsEditor.putString("clearscreen", "yes");
                    prefsEditor.commit();
                    CustomFloatingViewService.resetButton.setVisibility(View.VISIBLE);
                    if (CustomFloatingViewService.resetButtonAlt != null)
                        CustomFloatingViewService.resetButtonAlt.setVisibility(View.VISIBLE);
                }
            }
        });

        // Going through onBackPressed makes this image also show the interstitial and notify the
        // service.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap, and the field is overwritten, so dismiss
                // calls act on the newest one.
                popupWindow = new PopupWindow(DrawSettingActivity.this);
                // On older Android versions a PopupWindow dismisses on outside touches or the back
                // key only when it has a background drawable.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Inflated with a null parent, so the root's layout parameters are not applied;
                // the window size comes from setWindowLayoutMode below.
                View viewPopup = DrawSettingActivity.this.getLayoutInflater().inflate(R.layout.drawingpolicywindow, null);

                popupWindow.setContentView(viewPopup);

                RelativeLayout shareLayout = viewPopup.findViewById(R.id.drawscrshare);
                RelativeLayout moreLayout = viewPopup.findViewById(R.id.drawscrmore);
                RelativeLayout rateLayout = viewPopup.findViewById(R.id.drawscrrate);
                RelativeLayout privacyLayout = viewPopup.findViewById(R.id.drawscrpolicy);

                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        // The share text embeds the app name and a store link built from this
                        // app's package name.
                        String shareBody = "Try this awesome application " + getResources().getString(R.string.app_name) + ". Click the link to download now http://play.google.com/store/apps/details?id=" + getPackageName();
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "Share using"));
                        popupWindow.dismiss();
                    }
                });

                moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample Studio")));

                    }
                });

                rateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        // The rate dialog hides its Later option, leaving only rate now, which
                        // opens the store page for this package and then dismisses the dialog.
                        final Dialog rateusDialog = new Dialog(DrawSettingActivity.this);
                        rateusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        rateusDialog.setContentView(R.layout.rateusdraw_dialog);
                        rateusDialog.setCanceledOnTouchOutside(true);
                        rateusDialog.findViewById(R.id.textLater).setVisibility(View.GONE);
                        rateusDialog.findViewById(R.id.textRatenow).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + DrawSettingActivity.this.getPackageName())));
                                rateusDialog.dismiss();
                            }
                        });
                        rateusDialog.show();
                    }
                });

                // Opens DrawScreenPolicyActivity, which shows the bundled policy page.
                privacyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        Intent i = new Intent(DrawSettingActivity.this, DrawScreenPolicyActivity.class);
                        startActivity(i);
                    }
                });

                // Focusable lets the popup take the back key and its own taps; together with
                // setOutsideTouchable, a tap outside closes it.
                popupWindow.setFocusable(true);
                popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                // Anchored below the tapped privacy image and shifted 20 pixels further down.
                popupWindow.showAsDropDown(v, 0, 20);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The null checks cover onCreate having stopped before the ads were assigned. The ads are
        // released before super.onDestroy.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
