package com.kl.drawservice;

/**
 * What the floating-view manager reports back to the service that owns it.
 */
public interface ServiceCallback {

    /**
     * The floating icon was dropped on the close target.
     */
    void stopFloatingView();

    /**
     * A drag of the floating icon ended at x, y. snapToEdge is true when the icon was moved on to
     * an edge rather than left where it was dropped.
     */
    void savePosition(boolean snapToEdge, int x, int y);
}
