/*
 * Places the overlay's views as their own windows in the WindowManager and tracks them in
 * attachedViews, so each add is matched by at most one removal. init must run first: it stores the
 * floating icon, overlay layout and config and adds the full-screen overlay window. The setters
 * for close icon, background, safe area and display mode are read when the overlay is set up or on
 * a later drag. Dragging the icon goes through IconDragListener. A drag shows the close target;
 * dropping the icon there calls stopFloatingView on the service, and dropping it elsewhere calls
 * settle, which moves the icon away from the edges and cutout and reports its position through
 * savePosition.
 */
package com.kl.drawservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Floating-view manager of the overlay: it adds the overlay layout to the WindowManager as a
 * full-screen window, and the floating icon as a small window that can be dragged, settled on an
 * edge, or dropped on the close target to stop the service.
 */
public class CutoutUtils {

    private final Context context;
    private final ServiceCallback callback;
    private final WindowManager windowManager;
    /**
     * Views added through addWindow and not yet removed; isAttached, showView, setTouchable and
     * removeWindow all decide by membership here.
     */
    private final ArrayList<View> attachedViews = new ArrayList<>();

    private int closeIconId;
    private int closeBackgroundId;
    private Rect safeArea = new Rect();
    /**
     * 1 always shown, 2 hidden, 3 hidden while another app is full screen.
     */
    private int displayMode = 1;
    private boolean hidden;

    private View floatingIcon;
    private View overlayLayout;
    private ImageView closeTarget;
    private FloatingViewConfig config;

    /**
     * The safe insets of the activity window's display cutout, empty where the device has none.
     */
    public static Rect getCutoutSafeArea(Activity activity) {
        // Below Android P, or before the window has insets, the result stays an empty Rect, which
        // the layout sums treat as no cutout.
        Rect safeArea = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return safeArea;
    }

    public CutoutUtils(Context context, ServiceCallback callback) {
        this.context = context;
        this.callback = callback;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setCloseIcon(int drawableId) {
        closeIconId = drawableId;
    }

    public void setCloseBackground(int drawableId) {
        closeBackgroundId = drawableId;
    }

    public void setSafeArea(Rect safeArea) {
        // A null argument becomes an empty Rect, so the subtractions in settle and showCloseTarget
        // never meet null.
        this.safeArea = safeArea == null ? new Rect() : safeArea;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * The floating icon gets its drag listener here but is not added as a window until
     * showFloatingIcon.
     */
    public void init(View floatingIcon, final View overlayLayout, FloatingViewConfig config) {
        this.floatingIcon = floatingIcon;
        this.overlayLayout = overlayLayout;
        this.config = config;
        floatingIcon.setOnTouchListener(new IconDragListener());

        // Mode 2 adds the overlay window hidden; mode 3 hides it each time the system UI turns
        // full screen, and also while the hidden flag is set.
        if (displayMode == 2) {
            overlayLayout.setVisibility(View.GONE);
        } else if (displayMode == 3) {
            overlayLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    boolean fullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    overlayLayout.setVisibility(fullScreen || hidden ? View.GONE : View.VISIBLE);
                }
            });
        }
        // The overlay covers the whole screen from the top-left corner.
        addWindow(overlayLayout, windowParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0));
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * True while the overlay layout is in the WindowManager.
     */
    public boolean isAttached() {
        return attachedViews.contains(overlayLayout);
    }

    /**
     * Takes the view out of sight and lets touches pass to the screen beneath.
     */
    public void hideView(View view) {
        // FLAG_NOT_TOUCHABLE is needed as well as GONE, because otherwise the full-screen window
        // would still take touches meant for the apps beneath.
        view.setVisibility(View.GONE);
        setTouchable(view, false);
    }

    /**
     * Brings the view back in sight and touch, adding its window again if it was removed.
     */
    public void showView(View view) {
        // A view dropped by removeView is added back with fresh full-screen parameters before it
        // is shown.
        if (!attachedViews.contains(view)) {
            addWindow(view, windowParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, 0, 0));
        }
        view.setVisibility(View.VISIBLE);
        setTouchable(view, true);
    }

    /**
     * Drops the window of a view that is out of sight; showView adds it back.
     */
    public void removeView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            removeWindow(view);
        }
    }

    public void showFloatingIcon() {
        // The first time, the icon window is placed at the position from the config.
        if (!attachedViews.contains(floatingIcon)) {
            addWindow(floatingIcon, windowParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, config.positionX, config.positionY));
        }
        floatingIcon.setVisibility(View.VISIBLE);
    }

    public void hideFloatingIcon() {
        // The window stays in the WindowManager, so showing the icon again needs no new add.
        floatingIcon.setVisibility(View.GONE);
    }

    public void dismissFloatingIcon() {
        // Unlike hideFloatingIcon, this removes the window itself, so the next showFloatingIcon
        // adds it again at the config position.
        removeWindow(floatingIcon);
    }

    /**
     * Removes every window this manager added.
     */
    public void release() {
        // Iterates over a copy because removeWindow removes each view from attachedViews during
        // the loop.
        for (View view : new ArrayList<>(attachedViews)) {
            removeWindow(view);
        }
    }

    private WindowManager.LayoutParams windowParams(int width, int height, int x, int y) {
        // From Android O on, overlays over other apps must use TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE lets key input and focus stay with the app underneath while the
        // window shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain pixel offsets from the screen corner, which the
        // drag and settle arithmetic assumes.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        return params;
    }

    private void addWindow(View view, WindowManager.LayoutParams params) {
        // The WindowManager throws for a view that is already added, so callers check
        // attachedViews before reaching this.
        windowManager.addView(view, params);
        attachedViews.add(view);
    }

    private void removeWindow(View view) {
        // Removal happens only for tracked views, so repeated calls, or a call for a view never
        // added, do nothing.
        if (attachedViews.remove(view)) {
            windowManager.removeViewImmediate(view);
        }
    }

    private void setTouchable(View view, boolean touchable) {
        // A view outside a window has no WindowManager params to update, so nothing happens.
        if (!attachedViews.contains(view)) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        if (touchable) {
            // Clearing the flag lets the window take touches again; setting it passes them
            // through.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        windowManager.updateViewLayout(view, params);
    }

    /**
     * Drags the floating icon. A touch that does not move is a tap and reaches the icon's click
     * listener. While dragging, the close target shows at the bottom of the screen.
     */
    private class IconDragListener implements View.OnTouchListener {

        private float downRawX, downRawY;
        private int downX, downY;
        private boolean dragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because they do not shift as the icon window
                    // itself moves under the finger.
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // The window position at the press; each move sets the new position as this
                    // plus the total finger movement.
                    downX = params.x;
                    downY = params.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // Example: a press at raw 500,800 followed by a move to 530,760 is 50 px away,
                    // so it starts a drag if the system touch slop is smaller than that.
                    if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        dragging = true;
                        showCloseTarget();
                    }
                    if (dragging) {
                        // Continuing the example, a window that started at 400,700 moves to
                        // 430,660.
                        params.x = downX + (int) dx;
                        params.y = downY + (int) dy;
                        windowManager.updateViewLayout(view, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A press with no drag is passed on as a click, so the icon's click listener
                    // still runs.
                    if (!dragging) {
                        view.performClick();
                        return true;
                    }
                    // The drop point is tested before the target is removed, because
                    // isOverCloseTarget reads the target's window parameters.
                    boolean onCloseTarget = isOverCloseTarget(event.getRawX(), event.getRawY());
                    removeWindow(closeTarget);
                    if (onCloseTarget) {
                        callback.stopFloatingView();
                    } else {
                        settle(view, params);
                    }
                    return true;
            }
            return false;
        }
    }

    private void showCloseTarget() {
        // The close target view is created once, with the icon and background set before the first
        // drag, and reused for every later drag.
        if (closeTarget == null) {
            closeTarget = new ImageView(context);
            closeTarget.setImageResource(closeIconId);
            closeTarget.setBackgroundResource(closeBackgroundId);
            closeTarget.setScaleType(ImageView.ScaleType.CENTER);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: at density 3 the target is 288 px square; on a 1080 by 2340 screen without
        // cutout it sits at x 396, y 1980, 72 px above the bottom.
        int size = (int) (96 * metrics.density);
        WindowManager.LayoutParams params = windowParams(size, size, (metrics.widthPixels - size) / 2,
                metrics.heightPixels - safeArea.bottom - size - (int) (24 * metrics.density));
        // Not touchable, so it never takes the touch stream from the icon being dragged over it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        addWindow(closeTarget, params);
    }

    private boolean isOverCloseTarget(float rawX, float rawY) {
        // The drop counts only when the raw finger point lies inside the target's window
        // rectangle, whatever part of the icon covers it.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) closeTarget.getLayoutParams();
        return new Rect(params.x, params.y, params.x + params.width, params.y + params.height)
                .contains((int) rawX, (int) rawY);
    }

    /**
     * Moves the dropped icon per moveDirection, keeping margin from the edge and out of the
     * cutout, then reports its position.
     */
    private void settle(View view, WindowManager.LayoutParams params) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Bounds for the icon's top-left corner: config margin plus the cutout inset on each side,
        // minus the icon size on the right and bottom.
        int left = safeArea.left + config.margin;
        int right = metrics.widthPixels - safeArea.right - config.margin - view.getWidth();
        int top = safeArea.top + config.margin;
        int bottom = metrics.heightPixels - safeArea.bottom - config.margin - view.getHeight();
        // Example: on a 1080 px wide screen with margin 16 and a 120 px icon dropped at x 300, the
        // centre is 360, which is left of 540, so the icon goes to x 16; the right bound would be
        // 944.
        boolean nearestLeft = params.x + view.getWidth() / 2 < metrics.widthPixels / 2;
        // Directions 1 and 2 snap to one side and 3 and 5 keep the drop x; every other value, 0
        // and 4 included, snaps to the nearer side.
        switch (config.moveDirection) {
            case 1:
                params.x = left;
                break;
            case 2:
                params.x = right;
                break;
            case 3:
            case 5:
                break;
            default:
                params.x = nearestLeft ? left : right;
                break;
        }
        // Clamping applies in every direction, so even an icon left where it was dropped stays
        // inside the margins and out of the cutout.
        params.x = Math.max(left, Math.min(right, params.x));
        params.y = Math.max(top, Math.min(bottom, params.y));
        windowManager.updateViewLayout(view, params);
        // Only directions 3 and 5 report that the icon was not snapped to an edge.
        callback.savePosition(config.moveDirection != 3 && config.moveDirection != 5, params.x, params.y);
    }

    /**
     * How the floating icon looks and moves.
     */
    public static class FloatingViewConfig {
        /**
         * Height to width ratio of the icon: 1 for a circle, 1.4142 for a rectangle.
         */
        public float shapeRatio = 1f;
        public int margin = 0;
        /**
         * 0 default (nearest side), 1 left, 2 right, 3 fix, 4 nearest edge, 5 thrown.
         */
        public int moveDirection = 0;
        public boolean usePhysics = true;
        public int positionX = 0;
        public int positionY = 100;
        public boolean animation = true;
    }
}
