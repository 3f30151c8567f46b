/*
 * Shows a text sticker as a RelativeLayout with a centred auto-sizing TextView and two corner
 * controls, one to delete and one to edit. Dragging moves the sticker by rewriting its margins in
 * the parent's layout params, so the parent must be a RelativeLayout. Touches show the editor
 * controls. A press with no real movement counts as a click, and the two controls report to the
 * TextStickerListener.
 */
package com.kl.drawsticker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.kl.drawonanyscreen.R;

/**
 * Text sticker placed in its RelativeLayout parent through margins, like StickerItemView. A touch
 * shows its editor (border, delete and edit) and drags it; a tap reaches its click listener.
 */
public class TextStickerView extends RelativeLayout {

    public TextView textView;
    /**
     * Index of the sticker's font in the service's sorted font list.
     */
    public int fontIndex = 0;

    /**
     * Corner controls, visible only while the editor is shown.
     */
    private final ImageView deleteButton, editButton;
    private TextStickerListener listener;
    /**
     * Kept separately so getColorText returns the last colour set through setColorText, and 0
     * before any call.
     */
    private int colorText;
    private float touchOffsetX, touchOffsetY, downRawX, downRawY;
    private boolean moved;

    public TextStickerView(Context context) {
        super(context);
        // 24 dp, so the controls keep the same physical size on every screen density.
        int controlSize = (int) (24 * getResources().getDisplayMetrics().density);

        textView = new AppCompatTextView(context);
        textView.setGravity(Gravity.CENTER);
        // Up to 28 sp, shrinking so the whole text fits the box the service gives the sticker.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 8, 28, 1, TypedValue.COMPLEX_UNIT_SP);
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Insetting the text by half a control size makes each corner icon sit half over the
        // border, half outside the text.
        textParams.setMargins(controlSize / 2, controlSize / 2, controlSize / 2, controlSize / 2);
        addView(textView, textParams);

        deleteButton = addControl(R.drawable.stickerclose, controlSize, ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP);
        editButton = addControl(R.drawable.stickeredit, controlSize, ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM);

        // The sticker removes itself from its parent before notifying, so onDelete sees it already
        // detached.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(TextStickerView.this);
                if (listener != null) {
                    listener.onDelete(TextStickerView.this);
                }
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEdit(TextStickerView.this);
                }
            }
        });
        // A new sticker starts without border or controls.
        hideEditor();
    }

    /**
     * Adds a control icon in the corner that the two rules name.
     */
    private ImageView addControl(int drawableId, int size, int horizontalRule, int verticalRule) {
        ImageView control = new ImageView(getContext());
        control.setImageResource(drawableId);
        LayoutParams params = new LayoutParams(size, size);
        // Each control gets a horizontal and a vertical rule, placing it in one corner: delete at
        // top left, edit at bottom right.
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        addView(control, params);
        return control;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast needs the parent to be a RelativeLayout, since the margins set here are the
        // sticker's position.
        LayoutParams params = (LayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                showEditor();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Stores the finger's offset from the sticker's top-left margin. Example: a press
                // at raw 300,400 on a sticker at 250,350 gives 50,50; moving to 320,430 then puts
                // the sticker at 270,380.
                touchOffsetX = downRawX - params.leftMargin;
                touchOffsetY = downRawY - params.topMargin;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within 10 px of the press still counts as a tap, so a slight tremble
                // does not block the click.
                if (Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > 10) {
                    moved = true;
                }
                // The margins follow the finger even within the 10 px, so the sticker never lags
                // behind it.
                params.leftMargin = (int) (event.getRawX() - touchOffsetX);
                params.topMargin = (int) (event.getRawY() - touchOffsetY);
                // Negative end margins keep the sticker's size when it is dragged past the edge.
                params.rightMargin = -1000;
                params.bottomMargin = -1000;
                // Writing the params back is what makes the parent lay the sticker out at the new
                // position.
                setLayoutParams(params);
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                    // The click listener hides every editor first; this one stays shown.
                    showEditor();
                }
                return true;
        }
        // Other actions, such as cancel, go to the default handling.
        return super.onTouchEvent(event);
    }

    private void showEditor() {
        // Shown on every press, so the sticker being touched always shows its outline and
        // controls.
        setBackgroundResource(R.drawable.sticker_outline);
        deleteButton.setVisibility(VISIBLE);
        editButton.setVisibility(VISIBLE);
    }

    public void hideEditor() {
        setBackground(null);
        deleteButton.setVisibility(GONE);
        editButton.setVisibility(GONE);
    }

    public void setFont(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setColorText(int color) {
        colorText = color;
        textView.setTextColor(color);
    }

    public int getColorText() {
        return colorText;
    }

    public void setOnTextSticker(TextStickerListener listener) {
        this.listener = listener;
    }

    public interface TextStickerListener {
        void onDelete(TextStickerView stickerView);

        void onEdit(TextStickerView stickerView);
    }
}
