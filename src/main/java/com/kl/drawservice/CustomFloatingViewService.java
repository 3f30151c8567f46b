/*
 * Runs a foreground service that lays a drawing overlay and a toolbar over other apps.
 * onStartCommand inflates the layout once, binds one of four toolbar button sets (left, top, right
 * or bottom) by the stored position, wires every tool's click handler, and hands the floating icon
 * and layout to a CutoutUtils manager. Later starts carry either extras from returning screens or
 * notification actions that toggle the overlay, toggle the toolbar or shut everything down.
 * Handlers share state through fields: the canvas mode, savedDrawMode across hide and show, the
 * selected colour and brush size, the current text sticker, and the static showMessages flag that
 * silences messages during programmatic eye-button clicks. The manager's hidden flag is set only
 * inside the eye button's handler, so the other handlers change visibility by clicking that
 * button, while toolbar options come from the "setpref" preferences and the floating icon's
 * settings from the default preferences.
 */
package com.kl.drawservice;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.InterstitialAd;
import com.kl.colorpicker.ColorChangedListener;
import com.kl.colorpicker.LineColorPicker;
import com.kl.drawonanyscreen.CanvasView;
import com.kl.drawonanyscreen.ChooseImageActivity;
import com.kl.drawonanyscreen.ColorPickerDialog;
import com.kl.drawonanyscreen.DrawSettingActivity;
import com.kl.drawonanyscreen.ImageCaptureActivity;
import com.kl.drawonanyscreen.MainActivity;
import com.kl.drawonanyscreen.R;
import com.kl.drawonanyscreen.ShakeDetector;
import com.kl.drawsticker.StickerImageView;
import com.kl.drawsticker.StickerItemView;
import com.kl.drawsticker.TextStickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements ShakeDetector.OnShakeListener, so a detected shake reaches onShake, and
 * ServiceCallback, implemented here by stopFloatingView and savePosition; the service passes
 * itself to the CutoutUtils constructor as the callback. Each instance holds one inflated overlay,
 * and the static fields are reachable without an instance.
 */
public class CustomFloatingViewService extends Service implements ShakeDetector.OnShakeListener, ServiceCallback {

    /**
     * Null until onStartCommand builds the overlay, and null again after any shutdown path
     * releases it. onStartCommand treats a non-null value as "already built" and returns
     * START_STICKY without rebuilding. Being static, it outlives this instance unless a shutdown
     * path clears it.
     */
    public static CutoutUtils floatingViewManager;

    public static Bitmap sharedBitmap;
    public static boolean sharedFlag;

    /**
     * Launcher for the collapsed state: given to the manager's init together with the overlay
     * layout, GONE while the left toolbar is expanded and VISIBLE once menuButton collapses it.
     * Clicking it expands the toolbar again.
     */
    ImageView floatingMenuIcon;
    /**
     * Primary buttons, bound once in onStartCommand to the id set of the position stored at start
     * (imgdraw, imgdraw1, imgdraw2 or imgdraw3 and their siblings). menuButton is always imgmenu
     * and is shown only for position 1.
     */
    ImageView drawButton,brushButton,colorButton,eraserButton,undoButton,redoButton,exitButton,settingButton,saveButton,menuButton,closeTextHelper;
    /**
     * Static primary buttons; like the others they belong to the starting position's id set and
     * carry the real click handlers.
     */
    public static ImageView positionButton,addTextButton,shapeButton,stickerButton,imageButton,shakeButton,resetButton,eyeButton;
    /**
     * Mirror buttons stay null until the position button moves the toolbar to a set other than the
     * starting one, which is why handlers outside updateButtonStates null-check them.
     * updateButtonStates makes each mirror forward its click to the matching primary button.
     */
    ImageView drawButtonAlt,brushButtonAlt,colorButtonAlt,eraserButtonAlt,undoButtonAlt,redoButtonAlt,exitButtonAlt,settingButtonAlt,saveButtonAlt;
    /**
     * Static mirror buttons, bound and null-checked the same way as the other mirrors.
     */
    public static ImageView positionButtonAlt,addTextButtonAlt,shapeButtonAlt,stickerButtonAlt,imageButtonAlt,resetButtonAlt,eyeButtonAlt,shakeButtonAlt;
    /**
     * True while a toolbar is on screen. toggleMenu flips it, the overlay build sets it true, and
     * buildNotification reads it to choose between "hide" and "show" in the notification text.
     */
    public static boolean menuShown = true;
    /**
     * False only after menuButton collapses the left toolbar into floatingMenuIcon. toggleMenu
     * checks it first and, when it is false, expands the toolbar by clicking the icon instead of
     * flipping menuShown.
     */
    boolean menuExpanded = true;

    /**
     * In-layout message line used by showToast while the overlay is shown. The eye button sets it
     * GONE when hiding, which also ends any fade thread at its next check.
     */
    TextView toastText;
    /**
     * The four toolbar containers; the position code makes the one for positionIndex 1 (left), 2
     * (top), 3 (right) or 4 (bottom) visible and hides the rest.
     */
    ScrollView leftMenu,rightMenu;
    View bottomMenu;
    HorizontalScrollView topMenu ;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Static sticker editor reference. This class only ends its edit mode, in resetToolIcons, and
     * only when the reference is non-null.
     */
    public static StickerImageView stickerEditController;

    /**
     * Colour strip in the text panel; its change listener recolours currentTextSticker.
     */
    LineColorPicker colorPicker;

    /**
     * Text sticker that the colour strip, the font list and the edit dialog act on. It is set when
     * a text sticker is created, clicked or edited.
     */
    TextStickerView currentTextSticker;

    /**
     * Panel with the colour strip and the font list. It is shown while a text sticker is selected
     * and hidden by resetToolIcons.
     */
    LinearLayout textFontColorPanel;
    FontAdapter fontAdapter;
    RecyclerView fontRecycler;

    /**
     * Cleared by the reset dialog, together with the sticker container's children.
     */
    ArrayList<View> addedViews = new ArrayList<>();

    /**
     * Step counter that showToast resets to 0 and that every fade thread it starts reads and
     * advances.
     */
    int toastElapsed = 0;
    /**
     * Source of view ids for text stickers. It is incremented before each sticker, so the first
     * sticker gets id 1, and resetToolIcons looks stickers up again through these ids.
     */
    int textStickerCount=0;
    /**
     * Screen size in pixels, recorded in onCreate. Sticker sizes switch to the larger variant
     * above 720 px width, and stickers are centred with these values.
     */
    int screenWidth;
    int screenHeight;
    Toast toast;


    RelativeLayout drawOptionsLayout;
    RelativeLayout canvasContainer;
    CanvasView drawingCanvas = null;

    /**
     * True only when the service started at position 1, the left set. Case 4 of the position
     * button then skips binding the left set as mirrors, because the primaries already are that
     * set.
     */
    boolean primaryLayoutInflated = false;

    private InterstitialAd interstitialAd;
    private ShakeDetector shakeDetector;

    /**
     * Last "yes"/"no" values read from setpref. Every use rereads its key first; only "yes", in
     * any letter case, enables a tool, and an absent key reads as "no".
     */
    String positionButtonEnabled;
    String addTextEnabled ;
    String shapeEnabled;
    String stickerEnabled;
    String imageEnabled;
    String shakeEnabled;
    String clearScreenEnabled;
    String drawModeEnabled;
    String menuBarEnabled;

    /**
     * Hidden state captured when the image chooser opens, and read by the chooser's listener when
     * an image comes back.
     */
    boolean overlayWasHidden;

    /**
     * Cleared around programmatic clicks on drawButton, so that turning draw mode on after a
     * colour pick or a reset does not add "Draw mode selected" on top of that action's own
     * message.
     */
    boolean announceModeChange = true;

    /**
     * Action names used both to build the notification's PendingIntents and to match incoming
     * intents, case-insensitively, in onStartCommand. turnOff and turnOn are handled the same way:
     * both click the eye button, which toggles.
     */
    String deleteAction="deleteaction";
    String turnOffAction ="turnOffDrawing";
    String turnOnAction="turnOnDrawing";
    String menuToggleAction ="menuToggle";

    /**
     * Stroke width. The brush dialog changes it live; OK applies it and stores it as "brushvalue",
     * and the dialog's dismiss listener reloads the stored value, so Cancel discards the change.
     * It starts at 20 for the first canvas setup.
     */
    float brushSize = 20F;

    /**
     * Mode to restore when the overlay is shown again: 1 for DRAW, 2 for ERASER, -1 for neither.
     * drawButton sets it to -1 so that its own silent unhide restores no stale mode.
     */
    int savedDrawMode;
    /**
     * Palette index highlighted in the colour dialog but not yet applied; OK copies it into
     * selectedColorIndex. It is -1 after a custom colour, and OK then only reports that no colour
     * is selected.
     */
    int pendingColorIndex;
    /**
     * Index of the last sticker picked, used to look up its file path in stickerPaths.
     */
    int selectedStickerIndex = -1;

    /**
     * colorGridWidth stays 0 until the colour grid's first layout reports a width.
     * selectedColorIndex is the applied palette index: 0 at start and -1 once a custom colour is
     * applied.
     */
    int colorGridWidth,selectedColorIndex = 0;
    ColorAdapter colorAdapter;

    /**
     * Palette of 43 colour strings parsed with Color.parseColor. The colour dialog lays them out
     * five per row, which gives 8 full rows plus a row of 3.
     */
    String[] colorPalette = {"#2196F3", "#000000", "#FF0000", "#6D4C41", "#C6FF00", "#E64A19", "#A5D6A7", "#00BCD4", "#4A148C",
            "#B39DDB", "#FFF59D", "#00838F", "#FFFFFF", "#00C853", "#E91E63", "#8D6E63", "#4DD0E1", "#FF7043",
            "#FFEB3B", "#00695C", "#7986CB", "#F06292", "#1B5E20", "#616161", "#212121", "#AEEA00", "#BA68C8",
            "#AD1457", "#4527A0", "#9E9D24", "#3F51B5", "#D4E157", "#FF6F00", "#4DB6AC", "#673AB7", "#69F0AE",
            "#3E2723", "#1565C0", "#BBDEFB", "#AEEA00", "#8E24AA", "#1A237E", "#00897B"};



    /**
     * Receives the adapter position of the tapped sticker cell.
     */
    public interface StickerSelectListener {
        void onStickerSelected(int position);
    }

    /**
     * Grid adapter over stickerPaths. Each cell loads one sticker file with Glide and reports its
     * position through the listener. It reads the outer field at bind time, so it follows the list
     * onStartCommand built.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {


        StickerSelectListener listener;
        public StickerAdapter(StickerSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            // Inflated with a null parent, so the inflater does not apply the layout parameters of
            // the item's root element.
            View itemView =
                    LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.stickersublayout, null);
            return new StickerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(StickerViewHolder stickerViewHolder, int i) {

            Glide.with(CustomFloatingViewService.this).load(stickerPaths.get(i)).into(stickerViewHolder.image);
            // Clicks are taken on topImage and report the position i captured when this holder was
            // bound.
            stickerViewHolder.topImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listener.onStickerSelected(i);

                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        private class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView image, imageAlt;
            ImageView topImage;

            public StickerViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.image);
                imageAlt = itemView.findViewById(R.id.image2);
                topImage = itemView.findViewById(R.id.imgTop);


            }
        }
    }

    /**
     * Absolute paths of the files in MainActivity.dataFile/drawsticker and drawingfont, filled and
     * sorted when the overlay is built.
     */
    ArrayList<String> stickerPaths = new ArrayList<>();
    ArrayList<String> fontPaths = new ArrayList<>();

    /**
     * Palette grid adapter. Cells are sized from the grid width, the cell at pendingColorIndex
     * gets the bordered circle, and a tap moves that highlight without applying the colour.
     */
    class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

        int colorIndex, colorWidth;


        public ColorAdapter(int width, int selectedIndex) {
            this.colorWidth = width;
            this.colorIndex = selectedIndex;
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.color_rowlayout, null);
            return new ColorViewHolder(itemView );
        }

        @Override
        public void onBindViewHolder(ColorViewHolder colorViewHolder, int i) {

            // The background is chosen on every bind because holders are recycled: the bordered
            // circle for the pending index, the plain circle for every other cell.
            if (pendingColorIndex == i) {
                colorViewHolder.colorImageView.setBackgroundResource(R.drawable.custom_border_circle);
            } else {
                colorViewHolder.colorImageView.setBackgroundResource(R.drawable.custom_circle);
            }

            // Both circle drawables must resolve to a GradientDrawable, or this cast throws
            // ClassCastException; the palette colour is then set on that shape.
            GradientDrawable drawable = (GradientDrawable)colorViewHolder.colorImageView.getBackground().getCurrent();
            drawable.setColor(Color.parseColor(colorPalette[i]));

            colorViewHolder.colorRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tapping the cell that is already highlighted changes nothing.
                    if(i == pendingColorIndex) {
                        return;
                    }

                    // Moves the highlight and rebinds every cell so the old one loses its border.
                    // The paint colour itself changes only when OK is pressed.
                    pendingColorIndex = i;

                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return colorPalette.length;
        }

        private class ColorViewHolder extends RecyclerView.ViewHolder {

            ImageView colorImageView;
            RelativeLayout colorRow;
            public ColorViewHolder(View itemView) {
                super(itemView );

                colorImageView = itemView.findViewById(R.id.txcolorshape);
                colorRow = itemView.findViewById(R.id.colorlinear);

                // Five cells share the grid width, and each is then reduced by dpToPx(10). For
                // example, with a 1000 px grid and dpToPx(10) returning 30, each circle is 200 -
                // 30 = 170 px square.
                colorImageView.getLayoutParams().height = colorWidth/5 - MainActivity.dpToPx(10);
                colorImageView.getLayoutParams().width = colorWidth/5 - MainActivity.dpToPx(10);
            }
        }

    }


        /**
         * Horizontal font list. Each row shows its label in the font loaded from its file. A tap
         * sets that font and index on currentTextSticker and rebinds, so the highlight moves to
         * the new fontIndex.
         */
        class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder>{

            /**
             * Shadows the outer field; onStartCommand passes in the same list it filled.
             */
            ArrayList<String> fontPaths;

            public FontAdapter(ArrayList<String> fonts){
                fontPaths=fonts;
            }

            @Override
            public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.fontrecycleritem, viewGroup, false);
                return new FontViewHolder(itemView );
            }

            @Override
            public void onBindViewHolder(FontViewHolder fontViewHolder, int i) {

                // A Typeface is created from the file on every bind, so a file that cannot be
                // loaded fails when its row is bound.
                fontViewHolder.title.setTypeface(Typeface.createFromFile(fontPaths.get(i)));

                // Reset first because holders are recycled; the check below then recolours only
                // the row that matches the sticker's fontIndex.
                fontViewHolder.title.setTextColor(Color.BLACK);
                fontViewHolder.title.setBackgroundColor(Color.TRANSPARENT);

                fontViewHolder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A tap with no current text sticker does nothing.
                        if(currentTextSticker != null){

                            currentTextSticker.fontIndex = i;
                            currentTextSticker.setFont(Typeface.createFromFile(fontPaths.get(i)));

                            notifyDataSetChanged();
                        }
                    }
                });

                // Highlights in pink the row whose index equals the current sticker's fontIndex.
                if(currentTextSticker.fontIndex == i){
                    fontViewHolder.title.setTextColor(getResources().getColor(R.color.pinkcolor));
                    fontViewHolder.title.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            @Override
            public int getItemCount() {
                return fontPaths.size();
            }

            class FontViewHolder extends RecyclerView.ViewHolder {

                public TextView title;

                public FontViewHolder(View itemView) {
                    super(itemView);

                    title = itemView.findViewById(R.id.btntextfont);
                }

            }
        }


    AssetManager assetManager;

    /**
     * Builds the manager's config from the default preferences. It starts from
     * FloatingViewConfig's own defaults and overrides only keys that hold a recognised value. It
     * is called once, just before init.
     */
    private CutoutUtils.FloatingViewConfig buildFloatingConfig(DisplayMetrics metrics) {
        CutoutUtils.FloatingViewConfig config = new CutoutUtils.FloatingViewConfig();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Only "Circle" (ratio 1) and "Rectangle" (1.4142) change the shape ratio; an absent or
        // other value keeps the default.
        String shape = preferences.getString("settings_shape", "");
        if ("Circle".equals(shape)) {
            config.shapeRatio = 1;
        } else if ("Rectangle".equals(shape)) {
            config.shapeRatio = 1.4142f;
        }

        // The default is the config's own margin as a string, so a missing key yields the same
        // number. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        String margin = preferences.getString("settings_margin", String.valueOf(config.margin));
        config.margin = Integer.parseInt(margin);
        // Maps the direction name to a numeric code. "Nearest" maps to 4 and "Fix" to 3, so the
        // codes do not follow the order of the checks. Unrecognised names keep the default.
        String direction = preferences.getString("settings_move_direction", "");
        if ("Default".equals(direction)) {
            config.moveDirection = 0;
        } else if ("Left".equals(direction)) {
            config.moveDirection = 1;
        } else if ("Right".equals(direction)) {
            config.moveDirection = 2;
        } else if ("Nearest".equals(direction)) {
            config.moveDirection = 4;
        } else if ("Fix".equals(direction)) {
            config.moveDirection = 3;
        } else if ("Thrown".equals(direction)) {
            config.moveDirection = 5;
        }
        // Physics defaults to on when the key is absent.
        config.usePhysics = preferences.getBoolean("settings_use_physics", true);

        // With saving on, the position written by savePosition is reused. Otherwise
        // settings_init_x and settings_init_y, as fractions of the screen, set the position when
        // both are non-empty.
        boolean savePos = preferences.getBoolean("settings_save_last_position", false);

        if (savePos) {
            config.positionX = preferences.getInt("last_position_x", config.positionX);
            config.positionY = preferences.getInt("last_position_y", config.positionY);
        } else {
            String x = preferences.getString("settings_init_x", "");
            String y = preferences.getString("settings_init_y", "");
            if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(y)) {
                // Moves the point back by 8 dp plus 48 px. Example: at density 2 the offset is 8 *
                // 2 + 48 = 64, so x "0.5" on a 1080 px wide screen gives 540 - 64 = 476.
                int positionOffset = (int)(8 * metrics.density + 48);
                config.positionX = (int)(Float.parseFloat(x) * metrics.widthPixels - positionOffset);
                config.positionY = (int)(Float.parseFloat(y) * metrics.heightPixels - positionOffset);
            }
        }

        // Animation keeps the config default when the key is missing.
        config.animation = preferences.getBoolean("settings_animation", config.animation);
        return config;
    }

    /**
     * positionIndex is the toolbar position last read from "positionvalue" (1 left, 2 top, 3
     * right, 4 bottom). currentPosition is the position whose set the primary buttons were bound
     * to at start.
     */
    int positionIndex=1,currentPosition =0;



    /**
     * Shows a short message. While the overlay is hidden it uses a system Toast; otherwise it uses
     * the in-layout text, which fades in and is later faded out by a background counting thread.
     */
    private void showToast(String message) {

        // While hidden, the in-layout text is set GONE, which also stops any running fade thread
        // at its next check, and a system Toast carries the message instead.
        if (floatingViewManager.isHidden()) {

            toastText.setVisibility(View.GONE);

            toast = Toast.makeText(this,message,Toast.LENGTH_SHORT);
            toast.show();
        }else{
            // A system Toast still pending from an earlier hidden state is cancelled so it does
            // not appear on top of the in-layout text.
            if(toast != null) {
                toast.cancel();
            }

            toastText.setText(message);
            toastText.setVisibility(View.GONE);
            toastText.setVisibility(View.VISIBLE);

            // The text starts transparent and animates to full opacity.
            toastText.setAlpha(0f);
            toastText.animate().alpha(1f);

            // fades the in-layout message out after about 2.5 seconds
            toastElapsed = 0;
            // Each loop sleeps at least 1 ms before counting, so reaching 2500 takes no less than
            // 2500 ms. The loop ends after the fade starts, or as soon as the text is GONE.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (toastElapsed < 2500) {

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Stops counting as soon as the text is GONE, as it is after the eye
                        // button hides the overlay.
                        if(toastText.getVisibility() == View.GONE){
                            break;
                        }

                        ++toastElapsed;

                        // The fade starts once the count reaches 2500, also when another message's
                        // thread took it past 2500; a newer showToast resets the shared counter to
                        // 0, pushing the fade back.
                        if(toastElapsed >= 2500){

                            toastText.animate().alpha(0f);
                        }

                    }
                }
            }).start();
        }
    }

    /**
     * Returns every tool to its idle look. It hides the text panel, restores the add-text, sticker
     * and image icons, hides each text sticker's editor and each image sticker's controls, removes
     * text stickers with empty text, and ends the static editor's edit mode. Most tool handlers
     * call it first.
     */
    private void resetToolIcons() {

        textFontColorPanel.setVisibility(View.GONE);

        addTextButton.setImageResource(R.drawable.addtext);

        if(addTextButtonAlt!=null){
            addTextButtonAlt.setImageResource(R.drawable.addtext);
        }

        stickerButton.setImageResource(R.drawable.sticker);

        if(stickerButtonAlt !=null){
            stickerButtonAlt.setImageResource(R.drawable.sticker);
        }

        imageButton.setImageResource(R.drawable.gallery_option);

        if(imageButtonAlt !=null){
            imageButtonAlt.setImageResource(R.drawable.gallery_option);
        }

        // Any exception during the walk is printed, and the step after the try block still runs.
        try {

            int childCount = canvasContainer.getChildCount();
            // Walks from the last child, so removing one shifts only children already checked.
            for (int i = childCount - 1; i >= 0; --i) {

                if (canvasContainer.getChildAt(i) instanceof TextStickerView) {

                    // The child is fetched again through its id, the value addTextSticker assigned
                    // from textStickerCount.
                    TextStickerView textSticker = canvasContainer.findViewById(canvasContainer.getChildAt(i).getId());
                    textSticker.hideEditor();

                    // A text sticker whose text is empty is removed whenever the tools are reset.
                    if(textSticker.textView.getText().toString().isEmpty()){
                        canvasContainer.removeView(textSticker);
                    }
                }

                if (canvasContainer.getChildAt(i) instanceof StickerItemView) {
                    StickerItemView stickerItem = (StickerItemView) canvasContainer.getChildAt(i);
                    stickerItem.hideControls();
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        if(stickerEditController !=null) {
            stickerEditController.setInEdit(false);
        }
    }

    /**
     * Releases the manager and clears the static reference; a second call finds null and does
     * nothing. onDestroy uses it.
     */
    private void releaseFloatingView() {
        if (floatingViewManager != null) {
            floatingViewManager.release();
            floatingViewManager = null;
        }
    }

    /**
     * ServiceCallback method: stops the foreground state and the service, waits 1 s on the calling
     * thread, then tells MainActivity's state listener that drawing is off. Any exception is
     * printed and swallowed.
     */
    @Override
    public void stopFloatingView()
    {
        try{
            stopForeground(true);
            stopSelf();
            stopService(new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class));
            Thread.sleep(1000);

            MainActivity.stateListener.onDrawStateChanged(false);
        }catch(Exception ex){

            ex.printStackTrace();
        }
    }

    /**
     * Stores the floating icon's position only when snapToEdge is false, under the keys that
     * buildFloatingConfig reads back when settings_save_last_position is on. apply() writes
     * asynchronously.
     */
    @Override
    public void savePosition(boolean snapToEdge, int x, int y) {
        if (!snapToEdge) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("last_position_x", x);
            edit.putInt("last_position_y", y);
            edit.apply();
        }
    }

    /**
     * Shows or hides the toolbar for the stored position, then reposts the foreground notification
     * so its text matches menuShown.
     */
    public void toggleMenu() {

        // A collapsed left toolbar is expanded through the floating icon's click handler instead.
        if (!menuExpanded) {
            floatingMenuIcon.performClick();
            return;
        }

        if (menuShown) {
            menuShown = false;

            // When hiding, a hidden overlay is shown for the visibility changes and then hidden
            // again. showMessages is false during both eye clicks, so neither posts a message.
            boolean isHidden = floatingViewManager.isHidden();
            showMessages = false;
            if (isHidden) {
                eyeButton.performClick();
            }

            // All four containers and the collapse button are hidden, whatever the position.
            leftMenu.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            topMenu.setVisibility(View.GONE);
            rightMenu.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.GONE);

            if (isHidden) {
                eyeButton.performClick();
            }
            showMessages = true;
        } else {
            menuShown = true;

            // Showing reads the position again, so a change made by the position button is
            // honoured. Values other than 1 to 4 make nothing visible.
            positionIndex = Integer.parseInt(prefs.getString("positionvalue", "1"));

            if (positionIndex == 1) {
                menuButton.setVisibility(View.VISIBLE);
                leftMenu.setVisibility(View.VISIBLE);
            } else if (positionIndex == 2) {
                topMenu.setVisibility(View.VISIBLE);
            } else if (positionIndex == 3) {
                rightMenu.setVisibility(View.VISIBLE);
            } else if (positionIndex == 4) {
                bottomMenu.setVisibility(View.VISIBLE);
            }
        }

        // Reposting with id 908114 replaces the existing foreground notification.
        startForeground(908114, buildNotification(this));
    }

    /**
     * Maps "Always", "FullScreen" and "Hide" to display modes 1, 3 and 2; any other value leaves
     * the manager's mode unchanged. It needs floatingViewManager to be non-null.
     */
    private void applyDisplayMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String mode = preferences.getString("settings_display_mode", "");
        if ("Always".equals(mode)) {
            floatingViewManager.setDisplayMode(1);
        } else if ("FullScreen".equals(mode)) {
            floatingViewManager.setDisplayMode(3);
        } else if ("Hide".equals(mode)) {
            floatingViewManager.setDisplayMode(2);
        }
    }

    /**
     * Listener given to each text sticker. Deleting a sticker resets the tools; editing opens a
     * dialog prefilled with the sticker's text.
     */
    TextStickerView.TextStickerListener createStickerEditListener() {

        return new TextStickerView.TextStickerListener() {

            @Override
            public void onDelete(TextStickerView stickerView) {

                resetToolIcons();
            }

            @Override
            public void onEdit(final TextStickerView stickerView) {

                // The edited sticker becomes current, so the OK handler writes to it.
                currentTextSticker = stickerView;

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.addtextdialog);

                TextView tvTitle = dialog.findViewById(R.id.tvTitle);

                tvTitle.setText("Edit Text");

                final EditText edittext = dialog.findViewById(R.id.edittext);

                String text = currentTextSticker.textView.getText().toString();

                edittext.setText(text);
                // Puts the cursor at the end of the existing text.
                edittext.setSelection(edittext.getText().length());
                edittext.requestFocus();

                // Asks for the keyboard to be shown when the dialog window takes focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                ImageView ok = dialog.findViewById(R.id.dialogok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input keeps the dialog open with an error and the keyboard. Any
                        // other text, including spaces only, replaces the sticker's text.
                        if (edittext.getText().toString().equalsIgnoreCase("")) {
                            edittext.setError("Please enter text");
                            edittext.requestFocus();
                            showKeyboard(edittext);
                        } else {
                            currentTextSticker.textView.setText(edittext.getText().toString());
                            dialog.dismiss();                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                showDialog(dialog);

            }
        };
    }

    /**
     * Click listener for text stickers: selects the tapped sticker and opens its colour and font
     * panel.
     */
    View.OnClickListener createStickerClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This listener is attached only to TextStickerView instances, so the cast holds.
                currentTextSticker = (TextStickerView) v;
                currentTextSticker.bringToFront();

                // resetToolIcons hides the panel and can remove empty stickers, so it must run
                // before the panel is shown again below.
                resetToolIcons();

                textFontColorPanel.setVisibility(View.VISIBLE);
                textFontColorPanel.bringToFront();

                // The strip and the font list are synced to this sticker's colour and font index.
                colorPicker.setSelectedColor(currentTextSticker.getColorText());
                fontAdapter.notifyDataSetChanged();
                fontRecycler.scrollToPosition(currentTextSticker.fontIndex);

                addTextButton.setImageResource(R.drawable.addtext_press);
                if(addTextButtonAlt !=null){
                    addTextButtonAlt.setImageResource(R.drawable.addtext_press);
                }
                }
        };
    }

    /**
     * Returns null, so clients cannot bind to the service; it is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts loading the interstitial so the settings and gallery handlers can show it, and
     * records the screen size used to place stickers.
     */
    @Override
    public void onCreate() {

        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial));
        interstitialAd.loadAd();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        super.onCreate();
    }

    /**
     * Frees the ad, unregisters the shake detector from the sensor manager and releases the
     * overlay manager before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        if (shakeDetector != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetector);
        }

        releaseFloatingView();
        super.onDestroy();
    }

    /**
     * Chooses the shake action from the setpref options: "drawmode" toggles the overlay through
     * the eye button; otherwise "menubar" toggles the toolbar. The shake dialog turns one option
     * off when the other is turned on.
     */
    @Override
    public void onShake() {

        // The options are read fresh, so changes made in the shake dialog apply at once.
        drawModeEnabled = prefs.getString("drawmode", "no");
        menuBarEnabled = prefs.getString("menubar", "no");

        if(drawModeEnabled.equalsIgnoreCase("yes")){
            eyeButton.performClick();
        }else if(menuBarEnabled.equalsIgnoreCase("yes")){
            toggleMenu();
        }
    }

    /**
     * Shows a dialog from the service context. With no activity window behind it, the window type
     * is set to TYPE_APPLICATION_OVERLAY on Android O and later, or to TYPE_SYSTEM_ALERT before,
     * and the app's dialog animation style is applied.
     */
    void showDialog(Dialog d) {

        d.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        d.show();
    }

    /**
     * Adds a bitmap as a movable sticker centred on the screen. sticker true marks a
     * sticker-picker image and false a camera or gallery image; this decides which toolbar icon is
     * pressed when the sticker is selected.
     */
    void addBitmapSticker(Bitmap bitmap, boolean sticker) {

        // Messages are re-enabled, then a hidden overlay is shown so the new sticker can be seen.
        showMessages = true;

        if (floatingViewManager.isHidden()) {
            eyeButton.performClick();
        }

        // Selecting a sticker brings it to the front and presses the icon for its kind; deleting
        // it removes it from the container.
        final StickerItemView stickerView = new StickerItemView(this, new StickerItemView.ItemActionListener() {

            @Override
            public void onItemSelected(StickerItemView view) {

                view.bringToFront();

                resetToolIcons();

                if (view.getSticker()) {

                    stickerButton.setImageResource(R.drawable.sticker_press);
                    if(stickerButtonAlt !=null){
                        stickerButtonAlt.setImageResource(R.drawable.sticker_press);
                    }
                } else {
                    imageButton.setImageResource(R.drawable.gallery_press);
                    if(imageButtonAlt !=null){
                        imageButtonAlt.setImageResource(R.drawable.gallery_press);
                    }
                }
            }

            @Override
            public void onItemDelete(StickerItemView view) {
                canvasContainer.removeView(view);
                canvasContainer.invalidate();

                resetToolIcons();
            }
        });

        stickerView.setSticker(sticker);
        stickerView.setImageBitmap(bitmap);

        // The sticker is 300 px square, or 500 px above 720 px screen width. On a 1080 x 1920
        // screen the left margin is 540 - 250 = 290 and the top margin 960 - 250 = 710.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(300, 300);

        if(screenWidth > 720) {
            layoutParams = new RelativeLayout.LayoutParams(500, 500);
        }
        layoutParams.leftMargin = (screenWidth) / 2 - layoutParams.width / 2;
        layoutParams.topMargin = (screenHeight) / 2 - layoutParams.height / 2;

        canvasContainer.addView(stickerView, layoutParams);

        // Controls start visible so the new sticker can be adjusted at once.
        stickerView.showControls();

        // Delayed by 100 ms so it runs after the picker dialog, dismissed right after this call,
        // has reset the icon through its dismiss listener; the icon then stays pressed while the
        // new sticker is selected.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (stickerView.getSticker()) {

                    stickerButton.setImageResource(R.drawable.sticker_press);
                    if(stickerButtonAlt !=null){
                        stickerButtonAlt.setImageResource(R.drawable.sticker_press);
                    }
                } else {
                    imageButton.setImageResource(R.drawable.gallery_press);
                    if(imageButtonAlt !=null){
                        imageButtonAlt.setImageResource(R.drawable.gallery_press);
                    }
                }
            }
        }, 100);
    }

    /**
     * Focuses the view and asks the input method to show the keyboard implicitly.
     */
    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Creates a text sticker centred on the screen in the default colour and the font at its
     * fontIndex, makes it current, and opens its colour and font panel.
     */
    @SuppressLint("NewApi")
    void addTextSticker(String text) {

        showMessages = true;

        if (floatingViewManager.isHidden()) {
            eyeButton.performClick();
        }

        // Each sticker gets the next id, which resetToolIcons later uses to find it.
        ++textStickerCount;

        TextStickerView textSticker = new TextStickerView(getApplicationContext());
        textSticker.textView.setText(text);
        textSticker.setId(textStickerCount);

        // The opaque ARGB form of the first palette entry.
        textSticker.setColorText(0xFF2196F3);

        // The sticker is 400 x 200 px, or 500 x 250 above 720 px width. On a 1080 x 1920 screen
        // the margins are 540 - 250 = 290 and 960 - 125 = 835.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(400, 200);
        if(screenWidth > 720) {
            layoutParams = new RelativeLayout.LayoutParams(500, 250);
        }

        layoutParams.leftMargin = (screenWidth) / 2 - layoutParams.width / 2;
        layoutParams.topMargin = (screenHeight) / 2 - layoutParams.height / 2;

        canvasContainer.addView(textSticker, layoutParams);

        currentTextSticker = textSticker;

        currentTextSticker.setOnClickListener(createStickerClickListener());

        currentTextSticker.setOnTextSticker(createStickerEditListener());

        // fontPaths must contain the sticker's fontIndex, or get throws IndexOutOfBoundsException.
        currentTextSticker.setFont(Typeface.createFromFile(fontPaths.get(currentTextSticker.fontIndex)));

        textFontColorPanel.setVisibility(View.VISIBLE);

        colorPicker.setSelectedColor(currentTextSticker.getColorText());

        textFontColorPanel.bringToFront();

        fontAdapter.notifyDataSetChanged();
        fontRecycler.scrollToPosition(currentTextSticker.fontIndex);

        // Uses the same 100 ms delay as image stickers: the add-text dialog is dismissed right
        // after this call, and its listener resets the icon first.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addTextButton.setImageResource(R.drawable.addtext_press);
                if(addTextButtonAlt !=null){
                    addTextButtonAlt.setImageResource(R.drawable.addtext_press);
                }
            }
        }, 100);

    }


    /**
     * Static switch read by the eye button: false suppresses its "Draw mode enabled"/"Draw mode
     * disabled" messages. Callers clear it around programmatic eye clicks.
     */
    public static boolean showMessages = true;

    /**
     * Prepares a newly bound mirror set. It copies the eye, draw, eraser and setting icon states
     * from the primaries, applies the setpref visibility options, and makes each mirror forward
     * its click to the matching primary. The parameters shadow the fields of the same names, and
     * every call passes those fields.
     */
    void updateButtonStates(final ImageView drawButtonAlt, final ImageView brushButtonAlt, final ImageView colorButtonAlt, final ImageView eraserButtonAlt,
                            final ImageView undoButtonAlt, final ImageView redoButtonAlt, final ImageView resetButtonAlt, final ImageView eyeButtonAlt,
                            final ImageView exitButtonAlt, final ImageView settingButtonAlt, final ImageView positionButtonAlt, final ImageView addTextButtonAlt,
                            final ImageView shapeButtonAlt, final ImageView stickerButtonAlt, final ImageView imageButtonAlt,
                            final ImageView saveButtonAlt,final ImageView shakeButtonAlt){

        // A pressed eye icon means the overlay is hidden, as in the eye handler.
        if(floatingViewManager.isHidden()){
            eyeButtonAlt.setImageResource(R.drawable.eye_press);
        }else{
            eyeButtonAlt.setImageResource(R.drawable.eye_normal);
        }

        // Both mode icons start normal, then at most one is pressed to match the canvas mode.
        drawButtonAlt.setImageResource(R.drawable.draw_normal);
        eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
        if(drawingCanvas.getMode() == CanvasView.CanvasMode.DRAW){
            drawButtonAlt.setImageResource(R.drawable.draw_press);
        }else if(drawingCanvas.getMode() == CanvasView.CanvasMode.ERASER){
            eraserButtonAlt.setImageResource(R.drawable.eraser_press);
        }

        // Tag "1" marks the settings screen as open; onStartCommand sets it back to "0" when a
        // start carries "fromSetting".
        if(settingButton.getTag().toString().equals("1")) {
            settingButton.setImageResource(R.drawable.setting_press);
            if(settingButtonAlt!=null) {
                settingButtonAlt.setImageResource(R.drawable.setting_press);
            }
        }else{
            settingButton.setImageResource(R.drawable.setting);
            if(settingButtonAlt!=null) {
                settingButtonAlt.setImageResource(R.drawable.setting);
            }
        }

        // Same keys and rule as at setup: only "yes" shows a button.
        positionButtonEnabled = prefs.getString("mbp", "no");
        if (positionButtonEnabled.equalsIgnoreCase("yes")) {
            positionButtonAlt.setVisibility(View.VISIBLE);
        } else {
            positionButtonAlt.setVisibility(View.GONE);
        }

        addTextEnabled = prefs.getString("addtx", "no");
        if (addTextEnabled.equalsIgnoreCase("yes")) {
            addTextButtonAlt.setVisibility(View.VISIBLE);
        } else {
            addTextButtonAlt.setVisibility(View.GONE);
        }

        shapeEnabled = prefs.getString("shape", "no");
        if (shapeEnabled.equalsIgnoreCase("yes")) {
            shapeButtonAlt.setVisibility(View.VISIBLE);
        } else {
            shapeButtonAlt.setVisibility(View.GONE);
        }

        stickerEnabled = prefs.getString("sticker", "no");
        if (stickerEnabled.equalsIgnoreCase("yes")) {
            stickerButtonAlt.setVisibility(View.VISIBLE);
        } else {
            stickerButtonAlt.setVisibility(View.GONE);
        }

        imageEnabled = prefs.getString("image", "no");
        if (imageEnabled.equalsIgnoreCase("yes")) {
            imageButtonAlt.setVisibility(View.VISIBLE);
        } else {
            imageButtonAlt.setVisibility(View.GONE);
        }

        shakeEnabled = prefs.getString("shakedevice", "no");
        if (shakeEnabled.equalsIgnoreCase("yes")) {
            shakeButtonAlt.setVisibility(View.VISIBLE);
        } else {
            shakeButtonAlt.setVisibility(View.GONE);
        }

        clearScreenEnabled = prefs.getString("clearscreen", "no");
        if (clearScreenEnabled.equalsIgnoreCase("yes")) {
            resetButtonAlt.setVisibility(View.VISIBLE);
        } else {
            resetButtonAlt.setVisibility(View.GONE);
        }

        // The draw and eraser mirrors press their own icon before forwarding. The primary handler
        // then sets the final state of both sets, including unpressing when the mode is toggled
        // off.
        drawButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawButtonAlt.setImageResource(R.drawable.draw_press);
                eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
                eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                saveButtonAlt.setImageResource(R.drawable.save_normal);
                drawButton.performClick();
            }
        });
        brushButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brushButton.performClick();
            }
        });
        colorButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                colorButton.performClick();
            }
        });
        eraserButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawButtonAlt.setImageResource(R.drawable.draw_normal);
                eraserButtonAlt.setImageResource(R.drawable.eraser_press);
                eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                saveButtonAlt.setImageResource(R.drawable.save_normal);
                eraserButton.performClick();
            }
        });
        undoButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoButton.performClick();
            }
        });
        redoButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redoButton.performClick();
            }
        });
        resetButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetButton.performClick();
            }
        });
        // Flips its own icon before the primary eye handler runs; that handler sets both icons
        // again from the manager's new state.
        eyeButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawButtonAlt.setImageResource(R.drawable.draw_normal);
                eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
                saveButtonAlt.setImageResource(R.drawable.save_normal);

                if(floatingViewManager != null) {
                    if(!floatingViewManager.isHidden()){
                        eyeButtonAlt.setImageResource(R.drawable.eye_press);
                    }else{
                        eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                    }
                }

                eyeButton.performClick();
            }
        });
        exitButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitButton.performClick();
            }
        });
        settingButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingButton.performClick();
            }
        });
        positionButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                positionButton.performClick();
            }
        });

        addTextButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addTextButton.performClick();
            }
        });
        shapeButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shapeButton.performClick();
            }
        });
        imageButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageButton.performClick();
            }
        });
        stickerButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerButton.performClick();
            }
        });
        // Presses the save icon. A later "fromCapture" or "fromShare" start resets it.
        saveButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawButtonAlt.setImageResource(R.drawable.draw_normal);
                eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
                eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                saveButtonAlt.setImageResource(R.drawable.save_press);
                saveButton.performClick();

            }
        });

        shakeButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeButton.performClick();

            }
        });


    }

    /**
     * Each start runs up to three stages. First, extras from returning screens adjust state; then
     * a notification action may toggle or tear down the overlay; finally, if no manager exists,
     * the whole overlay is built and START_REDELIVER_INTENT is returned. When a manager already
     * exists it returns START_STICKY after the first two stages.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

         // A null intent, as on a sticky restart, skips straight to the build check.
         if(intent!=null){

             // Back from settings: the setting icon and tag return to normal, and the overlay,
             // hidden when settings opened, is shown again if the toolbar is not collapsed.
             if (intent.getBooleanExtra("fromSetting", false)) {
                 settingButton.setImageResource(R.drawable.setting);
                 settingButton.setTag("0");
                 if(settingButtonAlt!=null) {
                     settingButtonAlt.setImageResource(R.drawable.setting);
                 }

                 if(floatingMenuIcon.getVisibility() == View.GONE && floatingViewManager.isHidden()) {
                     eyeButton.performClick();
                 }

             }else if(intent.getBooleanExtra("fromCapture", false)){

                 // Back from capture: the save icon is reset, a hidden overlay is shown without a
                 // message, and a toolbar hidden by the save handler is shown again.
                 saveButton.setImageResource(R.drawable.save);

                 if(saveButtonAlt!=null){
                     saveButtonAlt.setImageResource(R.drawable.save);
                 }

                 showMessages = false;

                 if(floatingViewManager.isHidden()){
                     eyeButton.performClick();
                 }

                 showMessages = true;

                 if(!menuShown){
                     toggleMenu();
                 }

             }else if(intent.getBooleanExtra("fromShare", false)){

                 // Share: a shown toolbar is hidden, the save icon is reset, and a shown overlay
                 // is hidden without a message.
                 if(menuShown){
                     toggleMenu();
                 }

                 saveButton.setImageResource(R.drawable.save);

                 if(saveButtonAlt!=null){
                     saveButtonAlt.setImageResource(R.drawable.save);
                 }

                 showMessages = false;

                 if(!floatingViewManager.isHidden()){
                     eyeButton.performClick();
                 }

                 showMessages = true;

             }


             // Actions arrive from the notification's PendingIntents.
             String action = intent.getAction();

             if (action != null) {
                 // Without overlay permission on Android M and later, no overlay window can be
                 // shown. The service opens MainActivity, collapses the shade, tears the overlay
                 // down, and returns START_NOT_STICKY so the system does not recreate it.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {

                     Intent i = new Intent(this, MainActivity.class);
                     i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     startActivity(i);

                     sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));


                     try{
                         // A collapsed toolbar is expanded through the icon's handler before the
                         // manager is released.
                         if(floatingMenuIcon.getVisibility() == View.VISIBLE){
                             floatingMenuIcon.performClick();
                         }

                         if (floatingViewManager != null) {

                             // The layout is removed through the manager only when isAttached() is
                             // false; release runs either way.
                             if(!floatingViewManager.isAttached()) {
                                 floatingViewManager.removeView(drawOptionsLayout);
                             }

                             floatingViewManager.release();
                             floatingViewManager = null;
                         }
                         ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(555);

                         stopForeground(false);
                         ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(908114);
                         stopSelf();
                         stopService(new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class));

                         MainActivity.stateListener.onDrawStateChanged(false);
                         Thread.sleep(100);
                         // After this deliberate stop the system is not asked to restart the
                         // service.
                         return START_NOT_STICKY;
                     }catch(Exception ex){
                         ex.printStackTrace();
                     }
                 }


                 // Exit from the notification follows the same teardown: expand a collapsed
                 // toolbar, release and clear the manager, cancel both notifications, and stop the
                 // service. Returning here keeps the build stage below from creating a new
                 // overlay.
                 if (action.equalsIgnoreCase(deleteAction)) {

                     try{

                         if(floatingMenuIcon.getVisibility() == View.VISIBLE){
                             floatingMenuIcon.performClick();
                         }

                         if (floatingViewManager != null) {

                             if(!floatingViewManager.isAttached()) {
                                 floatingViewManager.removeView(drawOptionsLayout);
                             }

                             floatingViewManager.release();
                             floatingViewManager = null;
                         }
                         ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(555);

                         stopForeground(false);
                         ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(908114);
                         stopSelf();
                         stopService(new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class));

                         MainActivity.stateListener.onDrawStateChanged(false);
                         Thread.sleep(100);
                         return START_NOT_STICKY;
                     }catch(Exception ex){
                         ex.printStackTrace();
                     }

                 }  else if (action.equalsIgnoreCase(turnOffAction)
                         || action.equalsIgnoreCase(turnOnAction)) {
                     // Both actions close the notification shade and toggle the overlay through
                     // the eye handler, which reposts the notification with the opposite action.
                     sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                     eyeButton.performClick();
                 }else if(action.equalsIgnoreCase(menuToggleAction)){
                     // Sent by a tap on the notification body.
                     toggleMenu();
                 }
             }
         }

        // An existing manager means the overlay is already built.
        if (floatingViewManager != null) {
            return START_STICKY;
        }
        // The overlay built below shows its toolbar.
        menuShown = true;

        // Display metrics from the window manager's default display, used later for the initial
        // floating position.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // setpref holds the toolbar options, brush size, shape index and position; the floating
        // icon's settings are read from the default preferences instead.
        prefs = getSharedPreferences("setpref", Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated without a parent; the manager's init receives it at the end of this method.
        drawOptionsLayout = (RelativeLayout) inflater.inflate(R.layout.draw_options_layout, null, false);

        floatingMenuIcon =(ImageView) inflater.inflate(R.layout.drawfloatingview, null, false);


        canvasContainer = drawOptionsLayout.findViewById(R.id.rlMain);

        toastText = drawOptionsLayout.findViewById(R.id.txtToast);
        drawingCanvas = drawOptionsLayout.findViewById(R.id.canvas);

        // Transparent canvas base; the stroke starts as palette entry selectedColorIndex (0 on the
        // first build) at width brushSize.
        drawingCanvas.setBaseColor(Color.TRANSPARENT);
        drawingCanvas.setPaintStrokeColor(Color.parseColor(colorPalette[selectedColorIndex]));
        drawingCanvas.setPaintStrokeWidth(brushSize);

        // The shape highlight is reset to row 1 every time the overlay is built; commit writes
        // synchronously.
        prefsEditor.putInt("shapeindexval", 1);
        prefsEditor.commit();

        leftMenu = drawOptionsLayout.findViewById(R.id.leftmenu);
        rightMenu = drawOptionsLayout.findViewById(R.id.rightmenu);
        bottomMenu = drawOptionsLayout.findViewById(R.id.bottommenu);
        topMenu = drawOptionsLayout.findViewById(R.id.topmenu);

        textFontColorPanel=drawOptionsLayout.findViewById(R.id.lineartextfontcolor);

        colorPicker=drawOptionsLayout.findViewById(R.id.colorText);

        fontRecycler = drawOptionsLayout.findViewById(R.id.fontrecyclerView);

        closeTextHelper=drawOptionsLayout.findViewById(R.id.closetexthelper);

        // Colour changes from the strip apply only to the current text sticker.
        colorPicker.setOnColorChangedListener(new ColorChangedListener() {

            @Override
            public void onColorChanged(int color) {

                if(currentTextSticker != null) {
                    currentTextSticker.setColorText(color);
                }
            }
        });

        // Font files are listed from MainActivity.dataFile/drawingfont, and each file's absolute
        // path becomes one entry.
        fontPaths = new ArrayList<>();

        File fontDir = new File(MainActivity.dataFile,"drawingfont");
        File[] files = fontDir.listFiles();

            for (File file : files) {
                fontPaths.add(file.getAbsolutePath());
            }

        // Sorted in String natural order, so font index i refers to the same file on every build
        // while the folder is unchanged.
        Collections.sort(fontPaths, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }

        });

        fontRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL,false));
        fontAdapter = new FontAdapter(fontPaths);
        fontRecycler.setAdapter(fontAdapter);



        assetManager=getAssets();

        // Sticker paths come from the drawsticker folder and are sorted the same way, so adapter
        // positions match paths.
        stickerPaths = new ArrayList<>();

        File stickerDir = new File(MainActivity.dataFile,"drawsticker");
        File[] stickerFiles = stickerDir.listFiles();

            for (File file : stickerFiles) {
                stickerPaths.add(file.getAbsolutePath());
            }


        Collections.sort(stickerPaths, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }

        });
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                        /* The following call to the ShakeDetector constructor tells the
                        detector what to do when a shake is detected */
        shakeDetector = new ShakeDetector(this);
        // Listening starts with each overlay build; onDestroy unregisters the detector.
        shakeDetector.startListening(sensorManager);

        // Starting position from setpref, default 1. The primary buttons below are bound to that
        // position's id set, and currentPosition remembers it.
        positionIndex = Integer.parseInt(prefs.getString("positionvalue", "1"));
        currentPosition = positionIndex;

        // Position 1: the unsuffixed ids form the left set, and the collapse button is shown.
        if (positionIndex == 1) {
            primaryLayoutInflated=true;
            drawButton = drawOptionsLayout.findViewById(R.id.imgdraw);
            drawButton.setImageResource(R.drawable.draw_press);
            brushButton = drawOptionsLayout.findViewById(R.id.imgbrush);
            colorButton = drawOptionsLayout.findViewById(R.id.imgcolor);
            eraserButton = drawOptionsLayout.findViewById(R.id.imgeraser);
            undoButton = drawOptionsLayout.findViewById(R.id.imgundo);
            redoButton = drawOptionsLayout.findViewById(R.id.imgredo);
            resetButton = drawOptionsLayout.findViewById(R.id.imgreset);
            eyeButton = drawOptionsLayout.findViewById(R.id.imgeye);
            exitButton = drawOptionsLayout.findViewById(R.id.imgexit);
            settingButton = drawOptionsLayout.findViewById(R.id.imgsetting);
            positionButton = drawOptionsLayout.findViewById(R.id.imgposition);
            addTextButton = drawOptionsLayout.findViewById(R.id.imgaddtext);
            shapeButton = drawOptionsLayout.findViewById(R.id.imgshape);
            imageButton = drawOptionsLayout.findViewById(R.id.imgimage);
            saveButton = drawOptionsLayout.findViewById(R.id.imgsave);
            stickerButton = drawOptionsLayout.findViewById(R.id.imgsticker);
            menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);
            shakeButton = drawOptionsLayout.findViewById(R.id.imgshakedevice);

            menuButton.setVisibility(View.VISIBLE);

        } else if (positionIndex == 2) {
            // Position 2: ids ending in 1 form the top set; the other containers and the collapse
            // button are hidden.
            drawButton = drawOptionsLayout.findViewById(R.id.imgdraw1);
            drawButton.setImageResource(R.drawable.draw_press);
            brushButton = drawOptionsLayout.findViewById(R.id.imgbrush1);
            colorButton = drawOptionsLayout.findViewById(R.id.imgcolor1);
            eraserButton = drawOptionsLayout.findViewById(R.id.imgeraser1);
            undoButton = drawOptionsLayout.findViewById(R.id.imgundo1);
            redoButton = drawOptionsLayout.findViewById(R.id.imgredo1);
            resetButton = drawOptionsLayout.findViewById(R.id.imgreset1);
            eyeButton = drawOptionsLayout.findViewById(R.id.imgeye1);
            exitButton = drawOptionsLayout.findViewById(R.id.imgexit1);
            settingButton = drawOptionsLayout.findViewById(R.id.imgsetting1);
            positionButton = drawOptionsLayout.findViewById(R.id.imgposition1);
            addTextButton = drawOptionsLayout.findViewById(R.id.imgaddtext1);
            shapeButton = drawOptionsLayout.findViewById(R.id.imgshape1);
            imageButton = drawOptionsLayout.findViewById(R.id.imgimage1);
            saveButton = drawOptionsLayout.findViewById(R.id.imgsave1);
            stickerButton = drawOptionsLayout.findViewById(R.id.imgsticker1);
            menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);
            shakeButton = drawOptionsLayout.findViewById(R.id.imgshakedevice1);

            leftMenu.setVisibility(View.GONE);
            topMenu.setVisibility(View.VISIBLE);
            rightMenu.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);

        } else if (positionIndex == 3) {
            // Position 3: ids ending in 2 form the right set.
            drawButton = drawOptionsLayout.findViewById(R.id.imgdraw2);
            drawButton.setImageResource(R.drawable.draw_press);
            brushButton = drawOptionsLayout.findViewById(R.id.imgbrush2);
            colorButton = drawOptionsLayout.findViewById(R.id.imgcolor2);
            eraserButton = drawOptionsLayout.findViewById(R.id.imgeraser2);
            undoButton = drawOptionsLayout.findViewById(R.id.imgundo2);
            redoButton = drawOptionsLayout.findViewById(R.id.imgredo2);
            resetButton = drawOptionsLayout.findViewById(R.id.imgreset2);
            eyeButton = drawOptionsLayout.findViewById(R.id.imgeye2);
            exitButton = drawOptionsLayout.findViewById(R.id.imgexit2);
            settingButton = drawOptionsLayout.findViewById(R.id.imgsetting2);
            positionButton = drawOptionsLayout.findViewById(R.id.imgposition2);
            addTextButton = drawOptionsLayout.findViewById(R.id.imgaddtext2);
            shapeButton = drawOptionsLayout.findViewById(R.id.imgshape2);
            imageButton = drawOptionsLayout.findViewById(R.id.imgimage2);
            saveButton = drawOptionsLayout.findViewById(R.id.imgsave2);
            stickerButton = drawOptionsLayout.findViewById(R.id.imgsticker2);
            shakeButton = drawOptionsLayout.findViewById(R.id.imgshakedevice2);
            menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);

            leftMenu.setVisibility(View.GONE);
            topMenu.setVisibility(View.GONE);
            rightMenu.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);

        } else if (positionIndex == 4) {
            // Position 4: ids ending in 3 form the bottom set.
            drawButton = drawOptionsLayout.findViewById(R.id.imgdraw3);
            drawButton.setImageResource(R.drawable.draw_press);
            brushButton = drawOptionsLayout.findViewById(R.id.imgbrush3);
            colorButton = drawOptionsLayout.findViewById(R.id.imgcolor3);
            eraserButton = drawOptionsLayout.findViewById(R.id.imgeraser3);
            undoButton = drawOptionsLayout.findViewById(R.id.imgundo3);
            redoButton = drawOptionsLayout.findViewById(R.id.imgredo3);
            resetButton = drawOptionsLayout.findViewById(R.id.imgreset3);
            eyeButton = drawOptionsLayout.findViewById(R.id.imgeye3);
            exitButton = drawOptionsLayout.findViewById(R.id.imgexit3);
            settingButton = drawOptionsLayout.findViewById(R.id.imgsetting3);
            positionButton = drawOptionsLayout.findViewById(R.id.imgposition3);
            addTextButton = drawOptionsLayout.findViewById(R.id.imgaddtext3);
            shapeButton = drawOptionsLayout.findViewById(R.id.imgshape3);
            imageButton = drawOptionsLayout.findViewById(R.id.imgimage3);
            saveButton = drawOptionsLayout.findViewById(R.id.imgsave3);
            stickerButton = drawOptionsLayout.findViewById(R.id.imgsticker3);
            shakeButton = drawOptionsLayout.findViewById(R.id.imgshakedevice3);
            menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);

            leftMenu.setVisibility(View.GONE);
            topMenu.setVisibility(View.GONE);
            rightMenu.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.GONE);

        }
        // The service is passed as both the context and the callback.
        floatingViewManager = new CutoutUtils(this, this);
        floatingViewManager.setCloseIcon(R.drawable.crossimg);
        floatingViewManager.setCloseBackground(R.drawable.closebackground);
        // The safe area comes from the starting intent and is passed on unchanged, including null
        // when the extra is absent or the system restarted the service without an intent.
        Rect safeArea = intent != null ? intent.getParcelableExtra("cutout_safe_area") : null;

        floatingViewManager.setSafeArea(safeArea);

        // Each optional tool shows only when its setpref key holds "yes" in any letter case.
        positionButtonEnabled = prefs.getString("mbp", "no");
        if (positionButtonEnabled.equalsIgnoreCase("yes")) {
            positionButton.setVisibility(View.VISIBLE);
        } else {
            positionButton.setVisibility(View.GONE);
        }

        addTextEnabled = prefs.getString("addtx", "no");
        if (addTextEnabled.equalsIgnoreCase("yes")) {
            addTextButton.setVisibility(View.VISIBLE);
        } else {
            addTextButton.setVisibility(View.GONE);
        }

        shapeEnabled = prefs.getString("shape", "no");
        if (shapeEnabled.equalsIgnoreCase("yes")) {
            shapeButton.setVisibility(View.VISIBLE);
        } else {
            shapeButton.setVisibility(View.GONE);
        }

        stickerEnabled = prefs.getString("sticker", "no");
        if (stickerEnabled.equalsIgnoreCase("yes")) {
            stickerButton.setVisibility(View.VISIBLE);
        } else {
            stickerButton.setVisibility(View.GONE);
        }

        imageEnabled = prefs.getString("image", "no");
        if (imageEnabled.equalsIgnoreCase("yes")) {
            imageButton.setVisibility(View.VISIBLE);
        } else {
            imageButton.setVisibility(View.GONE);
        }

        shakeEnabled = prefs.getString("shakedevice", "no");
        if (shakeEnabled.equalsIgnoreCase("yes")) {
            shakeButton.setVisibility(View.VISIBLE);
        } else {
            shakeButton.setVisibility(View.GONE);
        }

        clearScreenEnabled = prefs.getString("clearscreen", "no");
        if (clearScreenEnabled.equalsIgnoreCase("yes")) {
            resetButton.setVisibility(View.VISIBLE);
        } else {
            resetButton.setVisibility(View.GONE);
        }

        // Shake options cached for later reads.
        drawModeEnabled = prefs.getString("drawmode", "no");
        menuBarEnabled = prefs.getString("menubar", "no");

        // Close control of the text panel.
        closeTextHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolIcons();
                textFontColorPanel.setVisibility(View.GONE);
            }
        });

        // Toggles between DRAW and NODRAW. savedDrawMode is cleared first, then a hidden overlay
        // is shown without a message, so the unhide restores no older mode. The toggle then reads
        // the canvas mode the unhide left.
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                // The draw tool unpresses the eraser and eye icons in both sets.
                eraserButton.setImageResource(R.drawable.eraser_normal);
                if(eraserButtonAlt!=null) {
                    eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
                }
                eyeButton.setImageResource(R.drawable.eye_normal);
                if(eyeButtonAlt!=null) {
                    eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                }

                menuButton.setImageResource(R.drawable.menuup);

                savedDrawMode = -1;

                showMessages = false;
                if(floatingViewManager.isHidden()){
                    eyeButton.performClick();
                }
                showMessages = true;

                // If already drawing, switch off; from NODRAW or ERASER, switch to DRAW.
                if(drawingCanvas.getMode() == CanvasView.CanvasMode.DRAW){
                    drawButton.setImageResource(R.drawable.draw_normal);
                    if(drawButtonAlt!=null){
                        drawButtonAlt.setImageResource(R.drawable.draw_normal);
                    }
                    drawingCanvas.setMode(CanvasView.CanvasMode.NODRAW);

                    showToast("Draw mode deselected");
                }else {
                    drawButton.setImageResource(R.drawable.draw_press);
                    if(drawButtonAlt!=null){
                        drawButtonAlt.setImageResource(R.drawable.draw_press);
                    }
                    drawingCanvas.setMode(CanvasView.CanvasMode.DRAW);

                    // Silenced while announceModeChange is false, during colour picks and resets.
                    if(announceModeChange) {
                        showToast("Draw mode selected");
                    }
                }


            }
        });

        // Brush dialog: the seek bar previews the width live, OK applies and stores it, and every
        // close restores the stored width and the normal icon.
        brushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.paintbrushsizedialog);
                
                SeekBar seekbar = dialog.findViewById(R.id.paintseekbar);

                final ImageView imgShowPenSize = dialog.findViewById(R.id.imgShowPenSize);

                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                final ImageView ok = dialog.findViewById(R.id.dialogok);

                // The dialog starts from the stored width, default 20.
                brushSize = prefs.getFloat("brushvalue",20F);

                 // The preview is a black dot of radius brushSize / 2 centred in a 60 px bitmap.
                 // Width 20 gives radius 10; from width 60 upward the dot reaches the bitmap's
                 // edges, and the circular clip below keeps it round.
                 Bitmap result = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                int radius = 30;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawCircle(radius, radius, brushSize/2, paint);

                final int width = result.getWidth();
                final int height = result.getHeight();
                final int cornerRadius = Math.min(height / 2, width / 2);
                final int marginLeft = 2;
                final int marginTop = 2;


                // The 64 x 64 output adds a 2 px margin on every side for the ring.
                final Bitmap output = Bitmap.createBitmap(width+2*marginLeft, height+2*marginTop, Bitmap.Config.ARGB_8888);
                final Paint framePaint = new Paint();
                framePaint.setAntiAlias(true);

                final Canvas frameCanvas = new Canvas(output);
                frameCanvas.drawCircle(marginLeft + width / 2, marginTop + height / 2, cornerRadius, framePaint);
                // SRC_IN keeps the dot only inside the circle just drawn, a disc of radius 30 at
                // the centre.
                framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                frameCanvas.drawBitmap(result, marginLeft, marginTop, framePaint);

                framePaint.setXfermode(null);
                // A 2 px black ring at the same radius outlines the clip circle.
                framePaint.setStyle(Paint.Style.STROKE);
                framePaint.setColor(Color.BLACK);
                framePaint.setStrokeWidth(2);
                frameCanvas.drawCircle(marginLeft + width / 2, marginTop + height / 2, cornerRadius, framePaint);

                imgShowPenSize.setImageBitmap(output);
                // The seek bar position equals the width in pixels, truncated to int.
                seekbar.setProgress((int)brushSize);

                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Progress 0 is ignored, so this handler never sets a width of 0. The
                        // preview is redrawn exactly as above.
                        if (progress > 0) {
                            brushSize = progress;

                            Bitmap result = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(result);
                            int radius = 30;
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.BLACK);
                            canvas.drawCircle(radius, radius, brushSize/2, paint);

                            final int width = result.getWidth();
                            final int height = result.getHeight();
                            final int cornerRadius = Math.min(height / 2, width / 2);
                            final int marginLeft = 2;
                            final int marginTop = 2;


                            final Bitmap output = Bitmap.createBitmap(width+2*marginLeft, height+2*marginTop, Bitmap.Config.ARGB_8888);
                            final Paint framePaint = new Paint();
                            framePaint.setAntiAlias(true);

                            final Canvas frameCanvas = new Canvas(output);
                            frameCanvas.drawCircle(marginLeft + width / 2, marginTop + height / 2, cornerRadius, framePaint);
                            framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            frameCanvas.drawBitmap(result, marginLeft, marginTop, framePaint);

                            framePaint.setXfermode(null);
                            framePaint.setStyle(Paint.Style.STROKE);
                            framePaint.setColor(Color.BLACK);
                            framePaint.setStrokeWidth(2);
                            frameCanvas.drawCircle(marginLeft + width / 2, marginTop + height / 2, cornerRadius, framePaint);

                            imgShowPenSize.setImageBitmap(output);

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        
                    }
                });

                // Applies the width to the canvas and stores it. The commit comes before dismiss,
                // so the dismiss listener reloads the new value.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        drawingCanvas.setPaintStrokeWidth(brushSize);

                        showToast("Paint Stroke Width Changed");

                        prefsEditor.putFloat("brushvalue", brushSize);
                        prefsEditor.commit();

                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Restores the brush icon and the stored width on every close path: OK, cancel
                // or back.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        brushSize = prefs.getFloat("brushvalue",20F);
                        brushButton.setImageResource(R.drawable.brush);
                        if(brushButtonAlt !=null){
                            brushButtonAlt.setImageResource(R.drawable.brush);
                        }
                    }
                });

                showDialog(dialog);
                brushButton.setImageResource(R.drawable.brush_press);
                if(brushButtonAlt !=null){
                    brushButtonAlt.setImageResource(R.drawable.brush_press);
                }
            }
        });

        // Colour dialog: a palette grid with a pending highlight that OK applies, or a custom
        // picker that applies its colour at once. Either way, draw mode is then turned on without
        // its own message.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.paintcolordialog);

                final RecyclerView colorGrid = dialog.findViewById(R.id.color_GridView);

                // Resets the width guard, so the grid is set up once per dialog, and starts the
                // highlight at the applied index (-1 after a custom colour, so no cell is
                // highlighted).
                colorGridWidth = 0;
                pendingColorIndex = selectedColorIndex;

                // The grid's width is known only after layout. The listener stays registered, but
                // the zero check lets only its first call build the adapter.
                colorGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if(colorGridWidth == 0) {
                            colorGridWidth = colorGrid.getWidth();
                            colorAdapter = new ColorAdapter(colorGrid.getWidth(), selectedColorIndex);
                            colorGrid.setLayoutManager(new GridLayoutManager(CustomFloatingViewService.this, 5));
                            colorGrid.setAdapter(colorAdapter);
                            colorGrid.scrollToPosition(selectedColorIndex);
                        }
                    }
                });

                final ImageView customcolor = dialog.findViewById(R.id.customcolor);

                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                final ImageView ok = dialog.findViewById(R.id.dialogok);

                // The custom picker opens with the canvas's current stroke colour.
                final ColorPickerDialog customColorPicker = new ColorPickerDialog(CustomFloatingViewService.this, drawingCanvas.getPaintStrokeColor(), new ColorPickerDialog.ColorListener() {
                    @Override
                    public void onColorChanged(Integer paintColor) {

                        // A custom colour has no palette index.
                        selectedColorIndex = -1;

                        drawingCanvas.setPaintStrokeColor(paintColor);

                        // Draw mode is turned on if needed without its own message; this handler
                        // posts the colour message instead.
                        announceModeChange = false;
                        if(drawingCanvas.getMode() != CanvasView.CanvasMode.DRAW){
                            drawButton.performClick();

                        }
                        announceModeChange = true;


                        showToast("Paint color selected");
                    }
                });

                customColorPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Switches from the palette to the custom picker. Dismissing the palette runs the
                // shared listener, which resets the icon, so the pressed icon is set again 100 ms
                // later for the picker.
                customcolor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                        showDialog(customColorPicker);

                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                colorButton.setImageResource(R.drawable.color_press);
                                if(colorButtonAlt !=null){
                                    colorButtonAlt.setImageResource(R.drawable.color_press);
                                }
                            }
                        }, 100);

                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // pendingColorIndex is -1 only after a custom colour with no palette tap
                        // since. In that case OK keeps the dialog open and only reports it.
                        if(pendingColorIndex != -1){
                            selectedColorIndex = pendingColorIndex;
                            drawingCanvas.setPaintStrokeColor(Color.parseColor(colorPalette[selectedColorIndex]));

                            announceModeChange = false;
                            if (drawingCanvas.getMode() != CanvasView.CanvasMode.DRAW) {
                                drawButton.performClick();
                            }
                            announceModeChange = true;

                            dialog.dismiss();

                            showToast("Paint color selected");
                        }else{

                            showToast("Paint color is not selected");
                        }

                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // One listener serves both dialogs and restores the colour icon.
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        colorButton.setImageResource(R.drawable.color);
                        if(colorButtonAlt !=null){
                            colorButtonAlt.setImageResource(R.drawable.color);
                        }
                    }
                };

                customColorPicker.setOnDismissListener(dismissListener);
                dialog.setOnDismissListener(dismissListener);

                showDialog(dialog);
                colorButton.setImageResource(R.drawable.color_press);
                if(colorButtonAlt !=null){
                    colorButtonAlt.setImageResource(R.drawable.color_press);
                }
            }
        });

        // Toggles between ERASER and NODRAW. Unlike the draw tool, it does not unhide the overlay,
        // so on a hidden overlay only the mode and the icons change.
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                drawButton.setImageResource(R.drawable.draw_normal);
                if(drawButtonAlt!=null){
                    drawButtonAlt.setImageResource(R.drawable.draw_normal);
                }
                eyeButton.setImageResource(R.drawable.eye_normal);
                if(eyeButtonAlt!=null){
                    eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                }
                menuButton.setImageResource(R.drawable.menuup);


                // If the eraser is already on, switch off; from NODRAW or DRAW, switch to ERASER.
                if(drawingCanvas.getMode() == CanvasView.CanvasMode.ERASER){
                    eraserButton.setImageResource(R.drawable.eraser_normal);
                    if(eraserButtonAlt!=null) {
                        eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
                    }
                    drawingCanvas.setMode(CanvasView.CanvasMode.NODRAW);

                    showToast("Erase mode deselected");
                }else {
                    eraserButton.setImageResource(R.drawable.eraser_press);
                    if(eraserButtonAlt!=null) {
                        eraserButtonAlt.setImageResource(R.drawable.eraser_press);
                    }
                    drawingCanvas.setMode(CanvasView.CanvasMode.ERASER);

                    showToast("Erase mode selected");
                }

            }
        });

        // When undo returns false, the message says there is nothing more to undo.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                if(!drawingCanvas.undo()){

                    showToast("No more undo item");
                }
            }
        });

        // When redo returns false, the message says there is nothing more to redo.
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                if(!drawingCanvas.redo()){

                    showToast("No more redo item");
                }
            }
        });

        // Clear dialog: OK removes every sticker, clears the strokes, sets the canvas up again and
        // turns draw mode on without its own message.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.resetdrawingdialog);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                ImageView ok = dialog.findViewById(R.id.dialogok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Exceptions from the container are swallowed, so the canvas is still
                            // cleared.
                            addedViews.clear();
                            canvasContainer.removeAllViews();
                        } catch (Exception e) {

                        }
                        drawingCanvas.clearCanvas();

                        // The base colour and width are reapplied before setup runs with the
                        // service as context.
                        drawingCanvas.setBaseColor(Color.TRANSPARENT);
                        drawingCanvas.setPaintStrokeWidth(brushSize);
                        drawingCanvas.setup(CustomFloatingViewService.this);

                        showToast("Drawing cleared");

                        announceModeChange = false;
                        if (drawingCanvas.getMode() != CanvasView.CanvasMode.DRAW) {
                            drawButton.performClick();

                        }
                        announceModeChange = true;

                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resetButton.setImageResource(R.drawable.reset);
                        if(resetButtonAlt !=null){
                            resetButtonAlt.setImageResource(R.drawable.reset);
                        }
                    }
                });

                showDialog(dialog);
                resetButton.setImageResource(R.drawable.reset_press);
                if(resetButtonAlt !=null){
                    resetButtonAlt.setImageResource(R.drawable.reset_press);
                }
            }
        });

        // Expands the collapsed left toolbar. It reapplies the setpref options, shows the left
        // menu and the collapse button, hides the icon, and calls the manager's hideFloatingIcon
        // and removeView for the layout. A hidden overlay is shown around these calls and hidden
        // again.
        floatingMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                positionButtonEnabled = prefs.getString("mbp", "no");
                if (positionButtonEnabled.equalsIgnoreCase("yes")) {
                    positionButton.setVisibility(View.VISIBLE);
                } else {
                    positionButton.setVisibility(View.GONE);
                }

                addTextEnabled = prefs.getString("addtx", "no");
                if (addTextEnabled.equalsIgnoreCase("yes")) {
                    addTextButton.setVisibility(View.VISIBLE);
                } else {
                    addTextButton.setVisibility(View.GONE);
                }

                shapeEnabled = prefs.getString("shape", "no");
                if (shapeEnabled.equalsIgnoreCase("yes")) {
                    shapeButton.setVisibility(View.VISIBLE);
                } else {
                    shapeButton.setVisibility(View.GONE);
                }

                stickerEnabled = prefs.getString("sticker", "no");
                if (stickerEnabled.equalsIgnoreCase("yes")) {
                    stickerButton.setVisibility(View.VISIBLE);
                } else {
                    stickerButton.setVisibility(View.GONE);
                }

                imageEnabled = prefs.getString("image", "no");
                if (imageEnabled.equalsIgnoreCase("yes")) {
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    imageButton.setVisibility(View.GONE);
                }

                shakeEnabled = prefs.getString("shakedevice", "no");
                if (shakeEnabled.equalsIgnoreCase("yes")) {
                    shakeButton.setVisibility(View.VISIBLE);
                } else {
                    shakeButton.setVisibility(View.GONE);
                }

                clearScreenEnabled = prefs.getString("clearscreen", "no");
                if (clearScreenEnabled.equalsIgnoreCase("yes")) {
                    resetButton.setVisibility(View.VISIBLE);
                } else {
                    resetButton.setVisibility(View.GONE);
                }

                drawModeEnabled = prefs.getString("drawmode", "no");
                menuBarEnabled = prefs.getString("menubar", "no");

                menuButton.setImageResource(R.drawable.menuup);

                menuExpanded=true;

                leftMenu.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);

                floatingMenuIcon.setVisibility(View.GONE);

                // Both eye clicks here run with showMessages false, and this handler does not set
                // it back to true.
                boolean isHidden = floatingViewManager.isHidden();
                showMessages = false;
                if (isHidden) {
                    eyeButton.performClick();
                }

                if(floatingViewManager != null) {
                    floatingViewManager.hideFloatingIcon();
                    floatingViewManager.removeView(drawOptionsLayout);
                }

                com.a.a.a.c.a(new View[]{leftMenu}).f().a(500L).c();

                if (isHidden) {
                    eyeButton.performClick();
                }


            }
        });

        // Moves the toolbar one step round the cycle left (1), top (2), right (3), bottom (4),
        // back to left, and stores the new position. That position's buttons are bound as the
        // mirror set unless they are the primaries.
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                String value = prefs.getString("positionvalue", "1");

                positionIndex = Integer.parseInt(value);

                // A stored value outside 1 to 4 matches no case, so the toolbar does not move.
                switch (positionIndex) {

                    case 1:
                        positionIndex = 2;
                        prefsEditor.putString("positionvalue", "2");
                        prefsEditor.commit();
                        // Each case shows a hidden overlay while the containers switch, then hides
                        // it again, without messages.
                        boolean isHidden2 = floatingViewManager.isHidden();
                        showMessages = false;
                        if (isHidden2){
                            eyeButton.performClick();
                        }
                        leftMenu.setVisibility(View.GONE);
                        topMenu.setVisibility(View.VISIBLE);
                        bottomMenu.setVisibility(View.GONE);
                        rightMenu.setVisibility(View.GONE);
                        if (isHidden2){
                            eyeButton.performClick();
                        }

                        showMessages = true;

                        // The top set is bound as mirrors; updateButtonStates runs only when the
                        // primaries belong to another set.
                        drawButtonAlt = drawOptionsLayout.findViewById(R.id.imgdraw1);
                        brushButtonAlt = drawOptionsLayout.findViewById(R.id.imgbrush1);
                        colorButtonAlt = drawOptionsLayout.findViewById(R.id.imgcolor1);
                        eraserButtonAlt = drawOptionsLayout.findViewById(R.id.imgeraser1);
                        undoButtonAlt = drawOptionsLayout.findViewById(R.id.imgundo1);
                        redoButtonAlt = drawOptionsLayout.findViewById(R.id.imgredo1);
                        resetButtonAlt = drawOptionsLayout.findViewById(R.id.imgreset1);
                        eyeButtonAlt = drawOptionsLayout.findViewById(R.id.imgeye1);
                        exitButtonAlt = drawOptionsLayout.findViewById(R.id.imgexit1);
                        settingButtonAlt = drawOptionsLayout.findViewById(R.id.imgsetting1);
                        positionButtonAlt = drawOptionsLayout.findViewById(R.id.imgposition1);
                        addTextButtonAlt = drawOptionsLayout.findViewById(R.id.imgaddtext1);
                        shapeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshape1);
                        imageButtonAlt = drawOptionsLayout.findViewById(R.id.imgimage1);
                        saveButtonAlt = drawOptionsLayout.findViewById(R.id.imgsave1);
                        stickerButtonAlt = drawOptionsLayout.findViewById(R.id.imgsticker1);
                        shakeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshakedevice1);

                        menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);
                        menuButton.setVisibility(View.GONE);

                        if(currentPosition!=2) {

                            updateButtonStates(drawButtonAlt, brushButtonAlt, colorButtonAlt, eraserButtonAlt, undoButtonAlt,
                                    redoButtonAlt, resetButtonAlt, eyeButtonAlt, exitButtonAlt, settingButtonAlt
                                    , positionButtonAlt, addTextButtonAlt, shapeButtonAlt, stickerButtonAlt, imageButtonAlt, saveButtonAlt,shakeButtonAlt);
                        }

                        // Brought to the front of its parent, so it draws above siblings added
                        // earlier.
                        topMenu.bringToFront();
                        break;
                    // Top to right: ids ending in 2.
                    case 2:
                        positionIndex = 3;
                        prefsEditor.putString("positionvalue", "3");
                        prefsEditor.commit();
                        boolean isHidden3 = floatingViewManager.isHidden();
                        showMessages = false;
                        if (isHidden3){
                            eyeButton.performClick();
                        }
                        topMenu.setVisibility(View.GONE);
                        rightMenu.setVisibility(View.VISIBLE);
                        leftMenu.setVisibility(View.GONE);
                        bottomMenu.setVisibility(View.GONE);

                        if (isHidden3){
                            eyeButton.performClick();
                        }

                        showMessages = true;

                        drawButtonAlt = drawOptionsLayout.findViewById(R.id.imgdraw2);
                        brushButtonAlt = drawOptionsLayout.findViewById(R.id.imgbrush2);
                        colorButtonAlt = drawOptionsLayout.findViewById(R.id.imgcolor2);
                        eraserButtonAlt = drawOptionsLayout.findViewById(R.id.imgeraser2);
                        undoButtonAlt = drawOptionsLayout.findViewById(R.id.imgundo2);
                        redoButtonAlt = drawOptionsLayout.findViewById(R.id.imgredo2);
                        resetButtonAlt = drawOptionsLayout.findViewById(R.id.imgreset2);
                        eyeButtonAlt = drawOptionsLayout.findViewById(R.id.imgeye2);
                        exitButtonAlt = drawOptionsLayout.findViewById(R.id.imgexit2);
                        settingButtonAlt = drawOptionsLayout.findViewById(R.id.imgsetting2);
                        positionButtonAlt = drawOptionsLayout.findViewById(R.id.imgposition2);
                        addTextButtonAlt = drawOptionsLayout.findViewById(R.id.imgaddtext2);
                        shapeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshape2);
                        imageButtonAlt = drawOptionsLayout.findViewById(R.id.imgimage2);
                        saveButtonAlt = drawOptionsLayout.findViewById(R.id.imgsave2);
                        stickerButtonAlt = drawOptionsLayout.findViewById(R.id.imgsticker2);
                        shakeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshakedevice2);
                        menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);
                        menuButton.setVisibility(View.GONE);

                        if(currentPosition!=3) {

                            updateButtonStates(drawButtonAlt, brushButtonAlt, colorButtonAlt, eraserButtonAlt, undoButtonAlt,
                                    redoButtonAlt, resetButtonAlt, eyeButtonAlt, exitButtonAlt, settingButtonAlt, positionButtonAlt,
                                    addTextButtonAlt, shapeButtonAlt, stickerButtonAlt, imageButtonAlt, saveButtonAlt,shakeButtonAlt);
                        }

                        rightMenu.bringToFront();

                        break;
                    // Right to bottom: ids ending in 3.
                    case 3:
                        positionIndex = 4;
                        prefsEditor.putString("positionvalue", "4");
                        prefsEditor.commit();
                        boolean isHidden4 = floatingViewManager.isHidden();
                        showMessages = false;
                        if (isHidden4){
                            eyeButton.performClick();
                        }
                        topMenu.setVisibility(View.GONE);
                        rightMenu.setVisibility(View.GONE);
                        leftMenu.setVisibility(View.GONE);
                        bottomMenu.setVisibility(View.VISIBLE);

                        if (isHidden4){
                            eyeButton.performClick();
                        }
                        showMessages = true;

                        drawButtonAlt = drawOptionsLayout.findViewById(R.id.imgdraw3);
                        brushButtonAlt = drawOptionsLayout.findViewById(R.id.imgbrush3);
                        colorButtonAlt = drawOptionsLayout.findViewById(R.id.imgcolor3);
                        eraserButtonAlt = drawOptionsLayout.findViewById(R.id.imgeraser3);
                        undoButtonAlt = drawOptionsLayout.findViewById(R.id.imgundo3);
                        redoButtonAlt = drawOptionsLayout.findViewById(R.id.imgredo3);
                        resetButtonAlt = drawOptionsLayout.findViewById(R.id.imgreset3);
                        eyeButtonAlt = drawOptionsLayout.findViewById(R.id.imgeye3);
                        exitButtonAlt = drawOptionsLayout.findViewById(R.id.imgexit3);
                        settingButtonAlt = drawOptionsLayout.findViewById(R.id.imgsetting3);
                        positionButtonAlt = drawOptionsLayout.findViewById(R.id.imgposition3);
                        addTextButtonAlt = drawOptionsLayout.findViewById(R.id.imgaddtext3);
                        shapeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshape3);
                        imageButtonAlt = drawOptionsLayout.findViewById(R.id.imgimage3);
                        saveButtonAlt = drawOptionsLayout.findViewById(R.id.imgsave3);
                        stickerButtonAlt = drawOptionsLayout.findViewById(R.id.imgsticker3);
                        shakeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshakedevice3);
                        menuButton = drawOptionsLayout.findViewById(R.id.imgmenu);
                        menuButton.setVisibility(View.GONE);

                        if(currentPosition!=4) {

                            updateButtonStates(drawButtonAlt, brushButtonAlt, colorButtonAlt, eraserButtonAlt, undoButtonAlt,
                                    redoButtonAlt, resetButtonAlt, eyeButtonAlt, exitButtonAlt, settingButtonAlt, positionButtonAlt,
                                    addTextButtonAlt, shapeButtonAlt, stickerButtonAlt, imageButtonAlt, saveButtonAlt,shakeButtonAlt);
                        }

                        bottomMenu.bringToFront();

                        break;
                    // Bottom back to left, where the collapse button is shown again.
                    case 4:
                        positionIndex = 1;
                        prefsEditor.putString("positionvalue", "1");
                        prefsEditor.commit();
                        boolean isHidden1 = floatingViewManager.isHidden();
                        showMessages = false;
                        if (isHidden1){
                            eyeButton.performClick();
                        }
                        menuButton.setVisibility(View.VISIBLE);
                        topMenu.setVisibility(View.GONE);
                        rightMenu.setVisibility(View.GONE);
                        leftMenu.setVisibility(View.VISIBLE);
                        bottomMenu.setVisibility(View.GONE);
                        if (isHidden1){
                            eyeButton.performClick();
                        }
                        showMessages = true;

                        // Left mirrors are bound only when the primaries belong to another set.
                        if(!primaryLayoutInflated){

                            drawButtonAlt = drawOptionsLayout.findViewById(R.id.imgdraw);
                            brushButtonAlt = drawOptionsLayout.findViewById(R.id.imgbrush);
                            colorButtonAlt = drawOptionsLayout.findViewById(R.id.imgcolor);
                            eraserButtonAlt = drawOptionsLayout.findViewById(R.id.imgeraser);
                            undoButtonAlt = drawOptionsLayout.findViewById(R.id.imgundo);
                            redoButtonAlt = drawOptionsLayout.findViewById(R.id.imgredo);
                            resetButtonAlt = drawOptionsLayout.findViewById(R.id.imgreset);
                            eyeButtonAlt = drawOptionsLayout.findViewById(R.id.imgeye);
                            exitButtonAlt = drawOptionsLayout.findViewById(R.id.imgexit);
                            settingButtonAlt = drawOptionsLayout.findViewById(R.id.imgsetting);
                            positionButtonAlt = drawOptionsLayout.findViewById(R.id.imgposition);
                            addTextButtonAlt = drawOptionsLayout.findViewById(R.id.imgaddtext);
                            shapeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshape);
                            imageButtonAlt = drawOptionsLayout.findViewById(R.id.imgimage);
                            saveButtonAlt = drawOptionsLayout.findViewById(R.id.imgsave);
                            stickerButtonAlt = drawOptionsLayout.findViewById(R.id.imgsticker);
                            shakeButtonAlt = drawOptionsLayout.findViewById(R.id.imgshakedevice);

                            updateButtonStates(drawButtonAlt, brushButtonAlt, colorButtonAlt, eraserButtonAlt, undoButtonAlt,
                                    redoButtonAlt, resetButtonAlt, eyeButtonAlt, exitButtonAlt, settingButtonAlt, positionButtonAlt,
                                    addTextButtonAlt, shapeButtonAlt, stickerButtonAlt, imageButtonAlt, saveButtonAlt,shakeButtonAlt);

                        }

                        // Refreshes the primary eye icon from the manager's hidden flag.
                        if(floatingViewManager.isHidden()){
                            eyeButton.setImageResource(R.drawable.eye_press);
                        }else{
                            eyeButton.setImageResource(R.drawable.eye_normal);
                        }
                        leftMenu.bringToFront();
                        break;
                }

            }
        });

        // Toggles the overlay. Hiding hides the layout, canvas, stickers and message, remembers
        // the canvas mode and turns drawing off; showing reverses this and restores the remembered
        // mode. The foreground notification is then reposted, so its action points the other way.
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                if(floatingViewManager != null) {
                    // Not hidden yet, so hide.
                    if (!floatingViewManager.isHidden()) {
                        floatingViewManager.setHidden(true);
                        floatingViewManager.hideView(drawOptionsLayout);
                        drawingCanvas.setVisibility(View.GONE);
                        canvasContainer.setVisibility(View.GONE);
                        toastText.setVisibility(View.GONE);
                        eyeButton.setImageResource(R.drawable.eye_press);
                        if (eyeButtonAlt != null) {
                            eyeButtonAlt.setImageResource(R.drawable.eye_press);
                        }
                        drawButton.setImageResource(R.drawable.draw_normal);
                        if (drawButtonAlt != null) {
                            drawButtonAlt.setImageResource(R.drawable.draw_normal);
                        }
                        eraserButton.setImageResource(R.drawable.eraser_normal);
                        if (eraserButtonAlt != null) {
                            eraserButtonAlt.setImageResource(R.drawable.eraser_normal);
                        }


                        // Records DRAW as 1, ERASER as 2 and anything else as -1 before switching
                        // to NODRAW.
                        savedDrawMode = -1;

                        if (drawingCanvas.getMode() == CanvasView.CanvasMode.DRAW) {
                            savedDrawMode = 1;
                        } else if (drawingCanvas.getMode() == CanvasView.CanvasMode.ERASER) {
                            savedDrawMode = 2;
                        }

                        drawingCanvas.setMode(CanvasView.CanvasMode.NODRAW);

                        if (showMessages) {
                            showToast("Draw mode disabled");
                        }


                    } else {

                        // Hidden, so show again. A savedDrawMode of -1 leaves the canvas in NODRAW
                        // with both mode icons normal.
                        floatingViewManager.setHidden(false);
                        floatingViewManager.showView(drawOptionsLayout);
                        drawingCanvas.setVisibility(View.VISIBLE);
                        canvasContainer.setVisibility(View.VISIBLE);
                        eyeButton.setImageResource(R.drawable.eye_normal);
                        if (eyeButtonAlt != null) {
                            eyeButtonAlt.setImageResource(R.drawable.eye_normal);
                        }
                        if (savedDrawMode == 1) {
                            drawingCanvas.setMode(CanvasView.CanvasMode.DRAW);

                            drawButton.setImageResource(R.drawable.draw_press);
                            if (drawButtonAlt != null) {
                                drawButtonAlt.setImageResource(R.drawable.draw_press);
                            }
                        } else if (savedDrawMode == 2) {
                            drawingCanvas.setMode(CanvasView.CanvasMode.ERASER);

                            eraserButton.setImageResource(R.drawable.eraser_press);
                            if (eraserButtonAlt != null) {
                                eraserButtonAlt.setImageResource(R.drawable.eraser_press);
                            }
                        }

                        if (showMessages) {
                            showToast("Draw mode enabled");
                        }

                    }
                }
                // Reposted on every toggle, so the notification's action label and intent follow
                // the new hidden state.
                startForeground(908114, buildNotification(CustomFloatingViewService.this));


            }
        });

        // Opens the settings screen. It hides the overlay if shown, sets the tag to "1" until
        // onStartCommand receives "fromSetting", and shows the interstitial if it has loaded.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

               if(!floatingViewManager.isHidden()){
                   eyeButton.performClick();
               }

                resetToolIcons();

                settingButton.setImageResource(R.drawable.setting_press);
                settingButton.setTag("1");
                if(settingButtonAlt!=null) {
                    settingButtonAlt.setImageResource(R.drawable.setting_press);
                }


                Intent intent = new Intent(CustomFloatingViewService.this, DrawSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        });

        // Shape dialog: each of seven rows sets a drawer on the canvas, stores its row number as
        // "shapeindexval", and marks that row alone as pressed.
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.drawshapedialog);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);

                final ImageView shape1=dialog.findViewById(R.id.shape1);
                final ImageView shape2=dialog.findViewById(R.id.shape2);
                final ImageView shape3=dialog.findViewById(R.id.shape3);
                final ImageView shape4=dialog.findViewById(R.id.shape4);
                final ImageView shape5=dialog.findViewById(R.id.shape5);
                final ImageView shape6=dialog.findViewById(R.id.shape6);
                final ImageView shape7=dialog.findViewById(R.id.shape7);


                // Marks the stored row; the other rows are left as inflated.
                int shapeIndex = prefs.getInt("shapeindexval",1);
                switch(shapeIndex){
                    case 1:shape1.setImageResource(R.drawable.settingpress);
                        break;
                    case 2:shape2.setImageResource(R.drawable.settingpress);
                        break;
                    case 3:shape3.setImageResource(R.drawable.settingpress);
                        break;
                    case 4:shape4.setImageResource(R.drawable.settingpress);
                        break;
                    case 5:shape5.setImageResource(R.drawable.settingpress);
                        break;
                    case 6:shape6.setImageResource(R.drawable.settingpress);
                        break;
                    case 7:shape7.setImageResource(R.drawable.settingpress);
                        break;
                }

                // Rows 1 to 7 map to PEN, LINE, RECTANGLE, CIRCLE, ELLIPSE, QUBIC_BEZIER and
                // QUADRATIC_BEZIER.
                dialog.findViewById(R.id.rl1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.PEN);
                        prefsEditor.putInt("shapeindexval",1);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingpress);
                        shape2.setImageResource(R.drawable.settingunpress);
                        shape3.setImageResource(R.drawable.settingunpress);
                        shape4.setImageResource(R.drawable.settingunpress);
                        shape5.setImageResource(R.drawable.settingunpress);
                        shape6.setImageResource(R.drawable.settingunpress);
                        shape7.setImageResource(R.drawable.settingunpress);
                    }
                });
                dialog.findViewById(R.id.rl2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.LINE);
                        prefsEditor.putInt("shapeindexval",2);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingunpress);
                        shape2.setImageResource(R.drawable.settingpress);
                        shape3.setImageResource(R.drawable.settingunpress);
                        shape4.setImageResource(R.drawable.settingunpress);
                        shape5.setImageResource(R.drawable.settingunpress);
                        shape6.setImageResource(R.drawable.settingunpress);
                        shape7.setImageResource(R.drawable.settingunpress);
                    }
                });
                dialog.findViewById(R.id.rl3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.RECTANGLE);
                        prefsEditor.putInt("shapeindexval",3);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingunpress);
                        shape2.setImageResource(R.drawable.settingunpress);
                        shape3.setImageResource(R.drawable.settingpress);
                        shape4.setImageResource(R.drawable.settingunpress);
                        shape5.setImageResource(R.drawable.settingunpress);
                        shape6.setImageResource(R.drawable.settingunpress);
                        shape7.setImageResource(R.drawable.settingunpress);
                    }
                });
                dialog.findViewById(R.id.rl4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.CIRCLE);
                        prefsEditor.putInt("shapeindexval",4);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingunpress);
                        shape2.setImageResource(R.drawable.settingunpress);
                        shape3.setImageResource(R.drawable.settingunpress);
                        shape4.setImageResource(R.drawable.settingpress);
                        shape5.setImageResource(R.drawable.settingunpress);
                        shape6.setImageResource(R.drawable.settingunpress);
                        shape7.setImageResource(R.drawable.settingunpress);
                    }
                });
                dialog.findViewById(R.id.rl5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.ELLIPSE);
                        prefsEditor.putInt("shapeindexval",5);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingunpress);
                        shape2.setImageResource(R.drawable.settingunpress);
                        shape3.setImageResource(R.drawable.settingunpress);
                        shape4.setImageResource(R.drawable.settingunpress);
                        shape5.setImageResource(R.drawable.settingpress);
                        shape6.setImageResource(R.drawable.settingunpress);
                        shape7.setImageResource(R.drawable.settingunpress);
                    }
                });
                dialog.findViewById(R.id.rl6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.QUBIC_BEZIER);
                        prefsEditor.putInt("shapeindexval",6);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingunpress);
                        shape2.setImageResource(R.drawable.settingunpress);
                        shape3.setImageResource(R.drawable.settingunpress);
                        shape4.setImageResource(R.drawable.settingunpress);
                        shape5.setImageResource(R.drawable.settingunpress);
                        shape6.setImageResource(R.drawable.settingpress);
                        shape7.setImageResource(R.drawable.settingunpress);
                    }
                });
                dialog.findViewById(R.id.rl7).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawingCanvas.setDrawer(CanvasView.CanvasShape.QUADRATIC_BEZIER);
                        prefsEditor.putInt("shapeindexval",7);
                        prefsEditor.commit();
                        shape1.setImageResource(R.drawable.settingunpress);
                        shape2.setImageResource(R.drawable.settingunpress);
                        shape3.setImageResource(R.drawable.settingunpress);
                        shape4.setImageResource(R.drawable.settingunpress);
                        shape5.setImageResource(R.drawable.settingunpress);
                        shape6.setImageResource(R.drawable.settingunpress);
                        shape7.setImageResource(R.drawable.settingpress);
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Restores the shape icon on any close.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shapeButton.setImageResource(R.drawable.shape);
                        if(shapeButtonAlt !=null){
                            shapeButtonAlt.setImageResource(R.drawable.shape);
                        }
                    }
                });

                showDialog(dialog);
                shapeButton.setImageResource(R.drawable.shape_press);
                if(shapeButtonAlt !=null){
                    shapeButtonAlt.setImageResource(R.drawable.shape_press);
                }
            }
        });
        // Add-text dialog: non-empty input becomes a new text sticker; empty input keeps the
        // dialog open with an error.
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.addtextdialog);
                final EditText edittext = dialog.findViewById(R.id.edittext);
                edittext.requestFocus();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                ImageView ok = dialog.findViewById(R.id.dialogok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (edittext.getText().toString().equalsIgnoreCase("")) {
                            edittext.setError("Please enter text");
                            edittext.requestFocus();
                            showKeyboard(edittext);
                        } else {
                            addTextSticker(edittext.getText().toString());
                            dialog.dismiss();                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Resets the icon on close; the delayed update in addTextSticker presses it again
                // afterwards.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        addTextButton.setImageResource(R.drawable.addtext);
                        if(addTextButtonAlt !=null){
                            addTextButtonAlt.setImageResource(R.drawable.addtext);
                        }
                    }
                });

                showDialog(dialog);
                addTextButton.setImageResource(R.drawable.addtext_press);
                if(addTextButtonAlt !=null){
                    addTextButtonAlt.setImageResource(R.drawable.addtext_press);
                }
            }
        });

        // Sticker dialog: a three-column grid of sticker files. Picking one decodes the file and
        // adds it as a sticker.
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.addstickerdialog);

                RecyclerView stickerGrid = dialog.findViewById(R.id.stickergrid);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);

                StickerAdapter stickerAdapter = new StickerAdapter(new StickerSelectListener() {
                    @Override
                    public void onStickerSelected(int position) {

                        selectedStickerIndex = position;

                        // BitmapFactory.decodeFile returns null if the file cannot be decoded, and
                        // that value is passed on as it is.
                        Bitmap sticker = BitmapFactory.decodeFile(stickerPaths.get(selectedStickerIndex));
                        addBitmapSticker(sticker, true);

                        dialog.dismiss();
                    }
                });
                stickerGrid.setLayoutManager(new GridLayoutManager(CustomFloatingViewService.this, 3));
                stickerGrid.setAdapter(stickerAdapter);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stickerButton.setImageResource(R.drawable.sticker);

                        if(stickerButtonAlt !=null){
                            stickerButtonAlt.setImageResource(R.drawable.sticker);
                        }
                    }
                });

                showDialog(dialog);
                stickerButton.setImageResource(R.drawable.sticker_press);

                if(stickerButtonAlt !=null){
                    stickerButtonAlt.setImageResource(R.drawable.sticker_press);
                }
            }
        });

        // Exit dialog. On OK, a rating prompt appears while MainActivity.getRate() is below 3.
        // Each prompt button, or OK itself when there is no prompt, releases the manager, cancels
        // notifications 555 and 908114, stops the service and reports drawing as off.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.drawexitdialog);

                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                final ImageView ok = dialog.findViewById(R.id.dialogok);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        dialog.dismiss();
                        // Later calls setRate with one more than getRate, and Rate now calls
                        // setRate(3). A getRate of 3 or more skips this prompt.
                        if(MainActivity.getRate()<3) {

                            final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.rateusdraw_dialog);
                            // Touches outside do not close the prompt.
                            dialog.setCanceledOnTouchOutside(false);

                            final ImageView later = dialog.findViewById(R.id.textLater);
                            final ImageView ratenow = dialog.findViewById(R.id.textRatenow);

                            later.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    MainActivity.setRate(MainActivity.getRate() + 1);

                                    dialog.dismiss();

                                    if (floatingViewManager != null) {

                                        if(!floatingViewManager.isAttached()) {
                                            floatingViewManager.removeView(drawOptionsLayout);
                                        }

                                        floatingViewManager.release();
                                        floatingViewManager = null;
                                    }
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(555);

                                    stopForeground(false);
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(908114);
                                    try{
                                        stopSelf();
                                        stopService(new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class));
                                    }catch(Exception ex){
                                        ex.printStackTrace();
                                    }

                                    MainActivity.stateListener.onDrawStateChanged(false);

                                }
                            });

                            ratenow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    dialog.dismiss();
                                    MainActivity.setRate(3);

                                    // ACTION_VIEW intent for a store address built from the
                                    // package name, started in a new task.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(browserIntent);

                                    if (floatingViewManager != null) {

                                        if(!floatingViewManager.isAttached()) {
                                            floatingViewManager.removeView(drawOptionsLayout);
                                        }

                                        floatingViewManager.release();
                                        floatingViewManager = null;
                                    }
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(555);

                                    stopForeground(false);
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(908114);
                                    try{
                                        stopSelf();
                                        stopService(new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class));
                                    }catch(Exception ex){
                                        ex.printStackTrace();
                                    }


                                    MainActivity.stateListener.onDrawStateChanged(false);
                                }
                            });

                            showDialog(dialog);

                        }else{

                            if (floatingViewManager != null) {

                                if(!floatingViewManager.isAttached()) {
                                    floatingViewManager.removeView(drawOptionsLayout);
                                }

                                floatingViewManager.release();
                                floatingViewManager = null;
                            }
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(555);

                            stopForeground(false);
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(908114);
                            try{
                                stopSelf();
                                stopService(new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class));
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }


                            MainActivity.stateListener.onDrawStateChanged(false);
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitButton.setImageResource(R.drawable.exit);
                        if(exitButtonAlt !=null){
                            exitButtonAlt.setImageResource(R.drawable.exit);
                        }
                    }
                });

                showDialog(dialog);
                exitButton.setImageResource(R.drawable.exit_press);
                if(exitButtonAlt !=null){
                    exitButtonAlt.setImageResource(R.drawable.exit_press);
                }
            }
        });

        // Image dialog: camera and gallery both open ChooseImageActivity, hide the toolbar and the
        // overlay, and register a listener that restores them and adds the returned bitmap as an
        // image sticker.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.camera_gallery_dialog);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);
                final ImageView camera = dialog.findViewById(R.id.imgcamera);
                final ImageView gallery = dialog.findViewById(R.id.imggallery);


                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (floatingViewManager != null) {
                            if(!floatingViewManager.isAttached()) {
                                floatingViewManager.removeView(drawOptionsLayout);
                            }
                        }
                        // The "image" extra is the only difference between the camera and gallery
                        // requests.
                        Intent cameraIntent=new Intent(CustomFloatingViewService.this, ChooseImageActivity.class);
                        cameraIntent.putExtra("image", "sel_camera_normal");
                        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(cameraIntent);
                        dialog.dismiss();

                        // toggleMenu flips the toolbar here, and the listener flips it again on
                        // return.
                        toggleMenu();

                        // Holds isHidden() from before the chooser opens. When it is false, the
                        // overlay is hidden here and shown again on return. When the overlay was
                        // already hidden, it is left alone both times.
                        overlayWasHidden = floatingViewManager.isHidden();
                        showMessages = false;
                        if (!overlayWasHidden) {
                            eyeButton.performClick();
                        }
                        showMessages = true;

                        // Static listener, replaced on every request. A null image only restores
                        // the toolbar and the overlay.
                        ChooseImageActivity.listener = new ChooseImageActivity.ChooseImageListener() {
                            @Override
                            public void onImageChosen(Bitmap image) {

                                toggleMenu();

                                if (!overlayWasHidden) {
                                    eyeButton.performClick();
                                }

                                if (image != null) {
                                    addBitmapSticker(image, false);
                                }
                            }
                        };

                    }
                });
                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (floatingViewManager != null) {
                            if(!floatingViewManager.isAttached()) {
                                floatingViewManager.removeView(drawOptionsLayout);
                            }
                        }
                        Intent galleryIntent=new Intent(CustomFloatingViewService.this, ChooseImageActivity.class);
                        galleryIntent.putExtra("image", "sel_gallery_normal");
                        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(galleryIntent);
                        dialog.dismiss();
                        toggleMenu();

                        overlayWasHidden = floatingViewManager.isHidden();
                        showMessages = false;
                        if(!overlayWasHidden){
                            eyeButton.performClick();
                        }
                        showMessages = true;

                        ChooseImageActivity.listener = new ChooseImageActivity.ChooseImageListener() {
                            @Override
                            public void onImageChosen(Bitmap image) {

                                toggleMenu();

                                if(!overlayWasHidden){
                                    eyeButton.performClick();
                                }

                                if (image != null) {
                                    addBitmapSticker(image, false);
                                }
                            }
                        };

                        // Only the gallery path shows the interstitial, and only when it has
                        // loaded.
                        if (interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        }


                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });


                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        imageButton.setImageResource(R.drawable.gallery_option);
                        if(imageButtonAlt !=null){
                            imageButtonAlt.setImageResource(R.drawable.gallery_option);
                        }
                    }
                });

                showDialog(dialog);
                imageButton.setImageResource(R.drawable.gallery_press);
                if(imageButtonAlt !=null){
                    imageButtonAlt.setImageResource(R.drawable.gallery_press);
                }
            }
        });
        // Shake options dialog with two switches, stored as "drawmode" and "menubar"; turning one
        // on turns the other off.
        shakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                resetToolIcons();

                final Dialog dialog = new Dialog(CustomFloatingViewService.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.shakedevicedialogbox);
                final ImageView cancel = dialog.findViewById(R.id.dialogCancel);

                final ImageView drawMode=dialog.findViewById(R.id.imgToggleDrawMode);
                final ImageView menuBar=dialog.findViewById(R.id.imgToggleMenuBar);

                drawModeEnabled = prefs.getString("drawmode", "no");

                if (drawModeEnabled.equalsIgnoreCase("yes")) {
                    drawMode.setImageResource(R.drawable.settingpress);
                } else {
                    drawMode.setImageResource(R.drawable.settingunpress);
                }

                menuBarEnabled = prefs.getString("menubar", "no");

                if (menuBarEnabled.equalsIgnoreCase("yes")) {
                    menuBar.setImageResource(R.drawable.settingpress);
                } else {
                    menuBar.setImageResource(R.drawable.settingunpress);
                }

                dialog.findViewById(R.id.rl1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        drawModeEnabled = prefs.getString("drawmode", "no");

                        if (drawModeEnabled.equalsIgnoreCase("yes")) {
                            drawMode.setImageResource(R.drawable.settingunpress);
                            prefsEditor.putString("drawmode","no");
                            prefsEditor.commit();
                        } else {
                            drawMode.setImageResource(R.drawable.settingpress);
                            prefsEditor.putString("drawmode","yes");
                            prefsEditor.commit();
                            // Turning draw mode on while the menu option is on clicks the menu
                            // row, which turns that option off. That row's else branch is not
                            // taken, so the clicks do not loop.
                            if(prefs.getString("menubar", "no").equalsIgnoreCase("yes")){
                                dialog.findViewById(R.id.rl2).performClick();
                            }
                        }
                    }
                });
                dialog.findViewById(R.id.rl2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        menuBarEnabled = prefs.getString("menubar", "no");

                        if (menuBarEnabled.equalsIgnoreCase("yes")) {
                            menuBar.setImageResource(R.drawable.settingunpress);
                            prefsEditor.putString("menubar", "no");
                            prefsEditor.commit();
                        } else {
                            menuBar.setImageResource(R.drawable.settingpress);
                            prefsEditor.putString("menubar", "yes");
                            prefsEditor.commit();
                            // The same exclusion from the other side: turning the menu option on
                            // switches draw mode off.
                            if(prefs.getString("drawmode", "no").equalsIgnoreCase("yes")){
                                dialog.findViewById(R.id.rl1).performClick();
                            }
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shakeButton.setImageResource(R.drawable.shake);
                        if(shakeButtonAlt !=null){
                            shakeButtonAlt.setImageResource(R.drawable.shake);
                        }
                    }
                });

                showDialog(dialog);
                shakeButton.setImageResource(R.drawable.shake_press);
                if(shakeButtonAlt !=null){
                    shakeButtonAlt.setImageResource(R.drawable.shake_press);
                }
            }
        });
        // Collapse button of the left toolbar. It reapplies the setpref options, then either
        // collapses the toolbar into the floating icon or expands it again, and tracks the state
        // in menuExpanded.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

               resetToolIcons();

                     positionButtonEnabled = prefs.getString("mbp", "no");
                    if (positionButtonEnabled.equalsIgnoreCase("yes")) {
                        positionButton.setVisibility(View.VISIBLE);
                    } else {
                        positionButton.setVisibility(View.GONE);
                    }

                    addTextEnabled = prefs.getString("addtx", "no");
                    if (addTextEnabled.equalsIgnoreCase("yes")) {
                        addTextButton.setVisibility(View.VISIBLE);
                    } else {
                        addTextButton.setVisibility(View.GONE);
                    }

                    shapeEnabled = prefs.getString("shape", "no");
                    if (shapeEnabled.equalsIgnoreCase("yes")) {
                        shapeButton.setVisibility(View.VISIBLE);
                    } else {
                        shapeButton.setVisibility(View.GONE);
                    }

                    stickerEnabled = prefs.getString("sticker", "no");
                    if (stickerEnabled.equalsIgnoreCase("yes")) {
                        stickerButton.setVisibility(View.VISIBLE);
                    } else {
                        stickerButton.setVisibility(View.GONE);
                    }

                    imageEnabled = prefs.getString("image", "no");
                    if (imageEnabled.equalsIgnoreCase("yes")) {
                        imageButton.setVisibility(View.VISIBLE);
                    } else {
                        imageButton.setVisibility(View.GONE);
                    }
                     shakeEnabled = prefs.getString("shakedevice", "no");
                    if (shakeEnabled.equalsIgnoreCase("yes")) {
                        shakeButton.setVisibility(View.VISIBLE);
                    } else {
                        shakeButton.setVisibility(View.GONE);
                    }

                    clearScreenEnabled = prefs.getString("clearscreen", "no");
                    if (clearScreenEnabled.equalsIgnoreCase("yes")) {
                        resetButton.setVisibility(View.VISIBLE);
                    } else {
                        resetButton.setVisibility(View.GONE);
                    }

                     // Collapsing shows the floating icon and calls the manager's showFloatingIcon
                     // and showView for the layout.
                     if (menuExpanded) {

                    menuButton.setImageResource(R.drawable.menudown);

                    menuExpanded=false;

                    leftMenu.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);

                    floatingMenuIcon.setVisibility(View.VISIBLE);
                    if(floatingViewManager != null) {
                        floatingViewManager.showFloatingIcon();
                        floatingViewManager.showView(drawOptionsLayout);
                    }
                } else {

                    // Expanding shows the left menu again and calls dismissFloatingIcon.
                    menuButton.setImageResource(R.drawable.menuup);

                    menuExpanded=true;

                    com.a.a.a.c.a(new View[]{leftMenu}).f().a(500L).c();

                    leftMenu.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);

                    if(floatingViewManager != null) {
                        floatingViewManager.dismissFloatingIcon();
                    }
                }


            }
        });

        // Save: presses the save icon, hides the toolbar and opens ImageCaptureActivity.
        // onStartCommand resets the icon and the toolbar when a start carries "fromCapture" or
        // "fromShare".
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveButton.setImageResource(R.drawable.save_press);
                if(saveButtonAlt!=null){
                    saveButtonAlt.setImageResource(R.drawable.save_press);
                }

                menuButton.setImageResource(R.drawable.menuup);

                resetToolIcons();

                toggleMenu();

                Intent i = new Intent(CustomFloatingViewService.this, ImageCaptureActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

                // Registers a listener that overrides no methods.
                ImageCaptureActivity.listener = new ImageCaptureActivity.CaptureListener() {
                };


            }
        });
        // Any touch on the canvas resets the tool icons and the panel. Returning false leaves the
        // event to the canvas's own handling.
        drawingCanvas.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetToolIcons();
                return false;
            }
        });
        // Clicks on the layout itself also reset the tools.
        drawOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolIcons();
            }
        });

        // Manager setup order: the display mode first, then init with the config built from the
        // default preferences and the display metrics.
        applyDisplayMode();

        CutoutUtils.FloatingViewConfig config = buildFloatingConfig(metrics);
        floatingViewManager.init(floatingMenuIcon, drawOptionsLayout, config);

        // The toolbar starts expanded, so the floating icon is hidden.
        floatingMenuIcon.setVisibility(View.GONE);

        com.a.a.a.c.a(new View[]{leftMenu}).f().a(500L).c();

        // Promotes the service to the foreground under the notification id that every repost uses.
        startForeground(908114, buildNotification(this));

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the ongoing notification. Tapping the body toggles the toolbar, one action toggles
     * drawing and the other exits; each sends an intent back to this service carrying one of the
     * action names. It reads the manager's hidden flag, so the manager must be non-null.
     */
    Notification buildNotification(Context context)
    {
        Intent menuToggleIntent = new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class);
        menuToggleIntent.setAction(menuToggleAction);
        // All three PendingIntents use request code 908114 and flags 0; they stay separate because
        // intent matching compares the actions.
        final PendingIntent menuToggle = PendingIntent.getService(CustomFloatingViewService.this, 908114, menuToggleIntent, 0);

        final Intent eyeIntent = new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class);
        // While the overlay is hidden the action is turnOn, otherwise turnOff; both reach the same
        // eye toggle.
        eyeIntent.setAction(floatingViewManager.isHidden()?turnOnAction:turnOffAction);
        final PendingIntent eye = PendingIntent.getService(CustomFloatingViewService.this, 908114, eyeIntent, 0);

        final Intent deleteIntent = new Intent(CustomFloatingViewService.this, CustomFloatingViewService.class);
        deleteIntent.setAction(deleteAction);
        final PendingIntent delete = PendingIntent.getService(CustomFloatingViewService.this, 908114, deleteIntent, 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel is required; creating it again with the same id does not add a
        // second channel.
        String channelID = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel description");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
        builder.setWhen(System.currentTimeMillis());
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon));
        builder.setSmallIcon(R.drawable.drawnotificationicon);
        builder.setContentTitle(context.getString(R.string.app_name));
        // The text and the action follow menuShown and the hidden flag at build time, so callers
        // repost after changing either.
        builder.setContentText("Tap here to " + (menuShown ? "hide" : "show" )+ " manu bar");
        builder.setOngoing(true);
        // Icon and label read "Enable drawing" while hidden and "Disable drawing" while shown.
        builder.addAction((floatingViewManager.isHidden()? R.drawable.img_draw_turn_on: R.drawable.img_draw_turn_off), (floatingViewManager.isHidden()? "Enable drawing":"Disable drawing"), eye);
        builder.addAction(R.drawable.dialogclose, "Exit", delete);


        // Tapping the body sends menuToggleAction.
        builder.setContentIntent(menuToggle);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        return builder.build();
    }

}
