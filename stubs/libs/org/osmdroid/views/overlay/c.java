package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

/**
 * Stand-in for the map library's overlay base under its short name (the library is not served under the
 * names the app calls). The map view draws each overlay with a(canvas, map, shadow) and hands it touches:
 * b(event) every touch event, a(event) the touch down, d(event) a single tap, c(event) a long press,
 * a(e1, e2, dx, dy) a scroll and b(e1, e2, vx, vy) a fling. An overlay that returns true consumes the
 * event; the defaults consume nothing.
 */
public abstract class c {

    public c(Context context) {
    }

    /** Draws the overlay onto the map view's canvas. */
    public abstract void a(Canvas canvas, MapView mapView, boolean shadow);

    /** Touch down. */
    public boolean a(MotionEvent event, MapView mapView) {
        return false;
    }

    /** Any touch event. */
    public boolean b(MotionEvent event, MapView mapView) {
        return false;
    }

    /** Long press. */
    public boolean c(MotionEvent event, MapView mapView) {
        return false;
    }

    /** Single tap. */
    public boolean d(MotionEvent event, MapView mapView) {
        return false;
    }

    /** Scroll (drag) by the distance since the last scroll event. */
    public boolean a(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, MapView mapView) {
        return false;
    }

    /** Fling at the velocity. */
    public boolean b(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapView mapView) {
        return false;
    }
}
