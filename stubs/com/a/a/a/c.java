// Stand-in for the view-animation helper library that the service calls in its shrunk form,
// com.a.a.a.c.a(views).f().a(duration).c(): it plays an entrance animation (the views fade and
// slide in from the left) over the given duration.
package com.a.a.a;

import android.view.View;

public class c {

    private final View[] views;
    private long duration = 300L;

    private c(View[] views) {
        this.views = views;
    }

    /** Picks the views to animate. */
    public static c a(View[] views) {
        return new c(views);
    }

    /** Chooses the entrance animation. */
    public c f() {
        return this;
    }

    /** Sets the duration in milliseconds. */
    public c a(long duration) {
        this.duration = duration;
        return this;
    }

    /** Starts the animation. */
    public void c() {
        for (View view : views) {
            view.setAlpha(0f);
            view.setTranslationX(-view.getWidth());
            view.animate().alpha(1f).translationX(0f).setDuration(duration).start();
        }
    }
}
