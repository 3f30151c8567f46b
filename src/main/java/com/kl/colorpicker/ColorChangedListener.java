/*
 * Callback that receives the colour chosen in a colour picker.
 */
package com.kl.colorpicker;

public interface ColorChangedListener {

    void onColorChanged(int color);
}
