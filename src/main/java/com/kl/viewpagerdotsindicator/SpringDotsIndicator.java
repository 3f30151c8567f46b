/*
 * Fills a horizontal row with one circular dot per ViewPager page and keeps the current page's dot
 * coloured and enlarged. setViewPager builds the dots once from the adapter's count at call time
 * and ties each dot's click to its page. The page-change listener and the initial call both go
 * through markDot, which recolours and rescales every dot.
 */
package com.kl.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager. The current page's dot is marked and springs to its larger
 * size as pages change; a tap on a dot goes to its page.
 */
public class SpringDotsIndicator extends LinearLayout {

    /**
     * Colours of unmarked and marked dots; markDot applies them to each dot's own
     * GradientDrawable.
     */
    private static final int DOT_COLOR = Color.LTGRAY;
    private static final int SELECTED_DOT_COLOR = 0xFFE91E63;

    public SpringDotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Calling this again replaces the dots instead of adding a second row.
        removeAllViews();
        // 10 dp dots with half a dot of margin on each side; at density 2 each dot is 20 px and
        // takes 40 px of row.
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        // The page count is read once here, so pages added to the adapter later get no dot until
        // this is called again.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int page = i;
            View dot = new View(getContext());
            // Each dot gets its own drawable so that setColor in markDot changes only that dot.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
            dot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
        }
        // The dots start matching the pager's current page rather than the first one.
        markDot(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
    }

    private void markDot(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            // A position outside the dot range leaves every dot unmarked.
            boolean selected = i == position;
            ((GradientDrawable) dot.getBackground()).setColor(selected ? SELECTED_DOT_COLOR : DOT_COLOR);
            dot.setSelected(selected);
            // The marked dot grows to 1.4 times its size, and every other dot shrinks back to
            // normal.
            float scale = selected ? 1.4f : 1f;
            // An OvershootInterpolator with tension 3 makes the scale pass its target and settle
            // back, giving the spring effect over 300 ms.
            dot.animate().scaleX(scale).scaleY(scale).setDuration(300)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
        }
    }
}
