/*
 * Builds a movable sticker from an inflated layout holding an image plus close, flip, rotate, zoom
 * and outline views. Edits change this view's own RelativeLayout parameters and rotation rather
 * than its drawing. Dragging the image moves the left and top margins, and dragging the zoom icon
 * resizes about the centre while keeping the aspect ratio. Dragging the rotate icon sets the view
 * rotation, and taps on close or flip delete or mirror the sticker. The three touch handlers share
 * touchOffsetX and touchOffsetY, each reloading them on its own ACTION_DOWN, and the
 * ItemActionListener must be non-null because it is called directly.
 */
package com.kl.drawsticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kl.drawonanyscreen.R;

public class StickerItemView extends RelativeLayout {

    Context context;
    // Center of this view, relative to the parent, while rotating
    int centerX, centerY;

    /**
     * Rotation, size and margins captured on the press of a rotate or zoom drag, used as the base
     * for every move in that drag.
     */
    float startRotation, startWidth, startHeight;
    float startLeftMargin, startTopMargin;
    /**
     * Flag that this class only stores and returns; it starts true.
     */
    private boolean sticker = true;

    float scaleX = 1, scaleY = 1;
    public ItemActionListener listener;
    /**
     * Size at the start of a zoom drag; new sizes add twice the projected drag to these.
     */
    int originalWidth, originalHeight;
    RelativeLayout root;
    public ImageView stickerImage, closeButton, flipButton, rotateButton, zoomButton, outlineView;
    // Touch reference point shared by the drag, scale and rotate handlers
    int touchOffsetX, touchOffsetY;
    /**
     * Set from getParent in the drag and rotate handlers, whose casts require the parent to be a
     * RelativeLayout.
     */
    RelativeLayout parentLayout;


    public StickerItemView(Context context, ItemActionListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;

        root = this;
        touchOffsetX = 0;
        touchOffsetY = 0;
        centerX = 0;
        centerY = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_image_sticker, this, true);

        // Every sticker starts 300 by 300 pixels until the zoom handler replaces width and height.
        root.setLayoutParams(new RelativeLayout.LayoutParams(300, 300));

        //Associate widgets with their corresponding
        //resources.
        stickerImage = findViewById(R.id.imgSticker);
        closeButton = findViewById(R.id.imgClose);
        flipButton = findViewById(R.id.imgFlip);
        rotateButton = findViewById(R.id.imgRotate);
        zoomButton = findViewById(R.id.imgZoom);
        outlineView = findViewById(R.id.imgOutring);

        //Assign touch and click listeners to the widgets
        //that need to respond to user input
        stickerImage.setOnTouchListener(createDragTouchListener());
        zoomButton.setOnTouchListener(createScaleTouchListener());
        rotateButton.setOnTouchListener(createRotateTouchListener());
        closeButton.setOnClickListener(createButtonClickListener());
        flipButton.setOnClickListener(createButtonClickListener());

        // Initially hide the resize icons
        hideControls();
    }

    /**
     * Creates the listener that handles taps on the close and flip buttons
     */
    private OnClickListener createButtonClickListener() {
        // One listener instance serves both buttons and tells them apart by identity.
        return new OnClickListener() {
            public void onClick(View v) {

                if (v == closeButton) {
                    listener.onItemDelete(StickerItemView.this);
                } else if (v == flipButton) {
                    // Mirrors only the image child, not the icons. Any scale other than 1 resets
                    // to 1, so the toggle runs between 1 and -1.
                    stickerImage.setScaleX(stickerImage.getScaleX() == 1 ? -1 : 1);
                }
            }
        };
    }

    /**
     * Moves the sticker through its margins. The offset between the finger and the top-left margin
     * is fixed at the press and kept for the whole drag. Returning false leaves the event
     * unconsumed by this listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener createDragTouchListener() {
        return new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.getLayoutParams();
                final int action = event.getAction();

                switch (action & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        listener.onItemSelected(StickerItemView.this);
                        root.performClick();

                        showControls();
                        // Raw coordinates are screen-relative, so this offset also absorbs the
                        // parent's screen position, provided the parent does not move during the
                        // drag.
                        touchOffsetX = (int) (event.getRawX() - params.leftMargin);
                        touchOffsetY = (int) (event.getRawY() - params.topMargin);
                        break;

                    case MotionEvent.ACTION_MOVE:

                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();
                        // The parent layout
                        parentLayout = (RelativeLayout) getParent();

                        try {
                            // Each axis updates only while at least a third of the sticker stays
                            // inside the parent. For a 300 pixel wide sticker in a 1080 pixel wide
                            // parent, the left margin must stay strictly between -200 and 980. An
                            // axis that would leave that range keeps its previous margin.
                            if (rawX - touchOffsetX > -(root.getWidth() * 2) / 3 && rawX - touchOffsetX < parentLayout.getWidth() - root.getWidth() / 3) {
                                params.leftMargin = rawX - touchOffsetX;
                            }
                            if (rawY - touchOffsetY > -(root.getHeight() * 2) / 3 && rawY - touchOffsetY < parentLayout.getHeight() - root.getHeight() / 3) {
                                params.topMargin = rawY - touchOffsetY;
                            }
                            //-1000 so it doesn't effect on other views
                            params.rightMargin = -1000;
                            params.bottomMargin = -1000;

                            root.setLayoutParams(params);
                        } catch (Exception e) {
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        break;
                }
                root.invalidate();
                return false;
            }
        };
    }

    /**
     * Resizes about the sticker centre. The drag from the press point is projected onto the
     * sticker's rotated axes, doubled onto the starting size and widened to keep the aspect ratio;
     * the margins then move back by half the growth.
     */
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener createScaleTouchListener() {
        return new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();

                // These coordinates are the location on the screen, not relative to our parent
                int eventX = (int) event.getRawX();
                int eventY = (int) event.getRawY();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.getLayoutParams();


                switch (action & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        // The zoom drag measures from the raw press point in screen coordinates,
                        // unlike the rotate handler.
                        touchOffsetX = eventX;
                        touchOffsetY = eventY;

                        originalWidth = root.getWidth();
                        originalHeight = root.getHeight();

                        startWidth = root.getWidth();
                        startHeight = root.getHeight();

                        scaleX = 1;
                        scaleY = 1;

                        // Reference margins for the scaling that follows
                        startLeftMargin = params.leftMargin;
                        startTopMargin = params.topMargin;

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Release and extra-finger events trigger a long click on the sticker and
                        // change no size.
                        root.performLongClick();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Direction of the drag since the press; subtracting the view rotation
                        // below turns it into a direction in the sticker's own frame.
                        float ang = (float) Math.toDegrees(Math.atan2(eventY - touchOffsetY, eventX - touchOffsetX));

                        // Keep the angle in the 0..360 range
                        if (ang < 0) {
                            ang += 360;
                        }

                        int x = eventX - touchOffsetX;
                        int y = eventY - touchOffsetY;
                        // Projects the drag length onto the sticker's x axis.
                        x = (int) (Math.sqrt((x * x) + (y * y)) * Math.cos(Math.toRadians(ang - root.getRotation())));
                        // ...and onto its y axis, from the same drag length (x is projected by now).
                        y = (int) (Math.hypot(eventX - touchOffsetX, eventY - touchOffsetY) * Math.sin(Math.toRadians(ang - root.getRotation())));

                        // Doubling grows both sides at once: the handle edge follows the finger
                        // while the opposite edge moves the other way by the same amount.
                        int nw = originalWidth + (2 * x);
                        int nh = originalHeight + (2 * y);

                        float xAxisScaleFactor = nw / startWidth;
                        float yAxisScaleFactor = nh / startHeight;
                        float scaledWidth = nw;
                        float scaledHeight = nh;

                        // The larger of the two factors wins and the other side is stretched to
                        // match, keeping the aspect ratio from the press.
                        if (xAxisScaleFactor > yAxisScaleFactor) {
                            scaledHeight = startHeight * xAxisScaleFactor;
                        } else {
                            scaledWidth = startWidth * yAxisScaleFactor;
                        }

                        // adjust is how far each edge moves outward: the projected drag plus half
                        // of any length added for the aspect ratio. Example: an unrotated 300 by
                        // 300 sticker dragged 60 pixels right gives nw = 420 and nh = 300, factors
                        // 1.4 and 1.0, so the height becomes 420. adjustX = 60 and adjustY = 0 +
                        // 60 = 60, and both margins move back by 60 so the centre stays fixed.
                        int adjustX = (int) (x + (float) ((0.5) * (scaledWidth - nw)));
                        int adjustY = (int) (y + (float) ((0.5) * (scaledHeight - nh)));

                        nw = (int) scaledWidth;
                        nh = (int) scaledHeight;

                        // A size of 150 pixels or less leaves that axis, including its margin,
                        // unchanged.
                        if ((nw > 150)) {
                            params.width = nw;
                            params.leftMargin = (int) (startLeftMargin - adjustX);
                        }
                        if (nh > 150) {
                            params.height = nh;
                            params.topMargin = (int) (startTopMargin - adjustY);
                        }

                        root.setLayoutParams(params);
                        root.invalidate();
                        break;

                }
                root.invalidate();
                invalidate();
                return true;
            }
        };
    }

    /**
     * Rotates about the sticker centre in parent coordinates: the press direction from the centre
     * is remembered, and each move sets the rotation to the starting rotation plus the angle swept
     * since then. The action is compared unmasked, so only the plain first-pointer ACTION_DOWN and
     * ACTION_MOVE codes match.
     */
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener createRotateTouchListener() {

        return new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.getLayoutParams();

                parentLayout = (RelativeLayout) getParent();
                int[] parentLocation = new int[2];
                parentLayout.getLocationOnScreen(parentLocation);
                // Converts screen coordinates into the parent's frame, where the margins live.
                int eventX = (int) event.getRawX() - parentLocation[0];
                int eventY = (int) event.getRawY() - parentLocation[1];

                final int action = event.getAction();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:

                        startRotation = root.getRotation();

                        // Store these to use as reference points while rotating
                        centerX = params.leftMargin + (getWidth() / 2);
                        centerY = params.topMargin + (getHeight() / 2);
                        touchOffsetX = eventX - centerX;
                        // Y is taken as centre minus touch, so up is positive as atan2 usually
                        // assumes.
                        touchOffsetY = centerY - eventY;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Mirror (VERTICALLY INVERT) the Y coordinate so that
                        // our user doesn't move their finger down and see the
                        // image rotate up.  Our mind doesn't like this.  We want
                        // the image to move as the finger moves, visually speaking
                        int angle = (int) (Math.toDegrees(Math.atan2(touchOffsetY, touchOffsetX)) -
                                Math.toDegrees(Math.atan2(centerY - eventY, eventX - centerX)));

                        // Keeps the swept angle non-negative, so with a non-negative startRotation
                        // the modulo below keeps the rotation under 360.
                        if (angle < 0)
                            angle = angle + 360;

                        // Our stating rotation is the rotation offset that the
                        // sticker already has.  We don't want our item to jerk
                        // suddenly in rotation when we adjust the rotation!
                        root.setLayerType(LAYER_TYPE_HARDWARE, null);
                        root.setRotation((startRotation + angle) % 360);

                        break;
                }
                root.invalidate();
                return true;
            }
        };
    }

    public boolean getSticker() {
        return sticker;
    }

    public void setSticker(boolean s) {
        sticker = s;
    }

    /**
     * Makes the control icons around the sticker visible
     */
    public void showControls() {
        // This class calls it on every image press and calls hideControls only at construction, so
        // hiding afterwards is left to callers.
        closeButton.setVisibility(View.VISIBLE);
        flipButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);
        zoomButton.setVisibility(View.VISIBLE);
        outlineView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the control icons around the sticker
     */
    public void hideControls() {
        // GONE also removes the icons from layout, not just from sight.
        closeButton.setVisibility(View.GONE);
        flipButton.setVisibility(View.GONE);
        rotateButton.setVisibility(View.GONE);
        zoomButton.setVisibility(View.GONE);
        outlineView.setVisibility(View.GONE);
    }


    public void setImageBitmap(Bitmap bitmap) {
        // Only the image child changes; the control icons are untouched.
        this.stickerImage.setImageBitmap(bitmap);
    }


    /**
     * onItemSelected fires on each press on the image, before the controls appear. onItemDelete
     * fires on a close tap, and this view does not remove itself.
     */
    public interface ItemActionListener {
        void onItemSelected(StickerItemView selectedItem);

        void onItemDelete(StickerItemView selectedItem);
    }
}
