/*
 * Builds a modal color picker from an inflated layout in which a wheel feeds a slider and a swatch
 * previews the current pick. Wheel changes go to the slider. Slider changes update the stored
 * color and the swatch. Tapping the OK image dismisses the dialog and passes the stored color to
 * the caller's listener, while the Cancel image only dismisses.
 */
package com.kl.drawonanyscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class ColorPickerDialog extends AlertDialog {

    private HSVColorWheel colorWheel;
    private HSVValueSlider valueSlider;
    private View selectedColorView;

    private final ColorListener listener;
    /**
     * Current pick. It starts as the constructor argument and is changed only by the slider's
     * listener, so it is what OK delivers.
     */
    private int color;

    public ColorPickerDialog(Context context, int color, ColorListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        View v = LayoutInflater.from(context).inflate(R.layout.popup_select_color, null);
        colorWheel = v.findViewById(R.id.colorWheel);
        valueSlider = v.findViewById(R.id.valueSlider);
        selectedColorView = v.findViewById(R.id.selectedColorView);
        selectedColorView.setBackgroundColor(this.color);

        ImageView ivCancel = v.findViewById(R.id.ivCancel);
        ImageView ivOk = v.findViewById(R.id.ivOk);

        // Wheel changes are routed through the slider, so the stored color and the swatch change
        // only through the slider's listener below.
        colorWheel.setListener(new ColorListener() {
            @Override public void onColorChanged(Integer color) {
                valueSlider.setColor(color, true);
            }});

        // Both controls are seeded before the slider listener is attached, so any callback fired
        // by seeding cannot overwrite color or the swatch yet.
        colorWheel.setColor(color);

        valueSlider.setColor(color, false);
        valueSlider.setListener(new ColorListener() {
            @Override public void onColorChanged(Integer color) {
                ColorPickerDialog.this.color = color;
                ColorPickerDialog.this.selectedColorView.setBackgroundColor(color);
            }});

        // OK dismisses first and then reports the stored color. For example, opening with red and
        // never touching the controls reports red unchanged.
        ivOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ColorPickerDialog.this.listener.onColorChanged(ColorPickerDialog.this.color);
            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setView(v);
    }

    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener.onColorChanged(color);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    dialog.dismiss();
                    listener.onColorChanged(-1);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    public interface ColorListener {
        void onColorChanged(Integer color);
    }
}
