/*
 * Text view that applies a custom font from the app's assets as soon as it is constructed.
 */
package com.kl.drawonanyscreen;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class PaintTextView extends TextView {

    public PaintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        // Each instance loads its own Typeface from the asset file.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "paintcommonfontstyle.otf");
        setTypeface(typeface);
    }
}
