package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.osmdroid.a.a_2;
import org.osmdroid.a.b;
import org.osmdroid.d.b.h;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the map library's MapView under the short names the app calls (the library is not served
 * under these names; a map renderer is not rebuilt). A plain View, inflatable from a layout, that keeps
 * the map centre, the zoom level and its limits (from the tile source), and the overlays: it draws a
 * plain background and then its overlays, and hands touches and gestures to the overlays, topmost
 * first. A drag that no overlay takes pans the map; with multi-touch on, a pinch zooms. It fetches and
 * draws no tiles.
 */
public class MapView extends View {

    private final List<c> overlays = new CopyOnWriteArrayList<>();
    private final b controller = new b(this);
    private final Projection projection = new Projection(this);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoomLevel = 0;
    private h tileSource;
    private boolean useDataConnection = true;
    private boolean builtInZoomControls = true;
    private boolean multiTouchControls = false;
    private float pinchScale = 1f;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                for (c overlay : topmostFirst()) {
                    if (overlay.a(e, MapView.this)) {
                        return true;
                    }
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (c overlay : topmostFirst()) {
                    if (overlay.d(e, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                for (c overlay : topmostFirst()) {
                    if (overlay.c(e, MapView.this)) {
                        return;
                    }
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                for (c overlay : topmostFirst()) {
                    if (overlay.a(e1, e2, distanceX, distanceY, MapView.this)) {
                        return true;
                    }
                }
                if (!scaleGestureDetector.isInProgress()) {
                    // the point that comes under the view's centre after the drag
                    setMapCenter(projection.a((int) (getWidth() / 2f + distanceX), (int) (getHeight() / 2f + distanceY)));
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                for (c overlay : topmostFirst()) {
                    if (overlay.b(e1, e2, velocityX, velocityY, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinchScale = 1f;
                return multiTouchControls;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // one zoom level for each doubling or halving of the finger distance
                pinchScale *= detector.getScaleFactor();
                if (pinchScale >= 2f) {
                    setZoomLevel(zoomLevel + 1);
                    pinchScale /= 2f;
                } else if (pinchScale <= 0.5f) {
                    setZoomLevel(zoomLevel - 1);
                    pinchScale *= 2f;
                }
                return true;
            }
        });
    }

    private List<c> topmostFirst() {
        List<c> list = new ArrayList<>(overlays);
        Collections.reverse(list);
        return list;
    }

    int tileSize() {
        return tileSource != null ? tileSource.tileSizePixels : 256;
    }

    /** The map controller. */
    public b a() {
        return controller;
    }

    /** Whether tiles may be fetched over the network; kept only, as the stand-in fetches none. */
    public void a(boolean useDataConnection) {
        this.useDataConnection = useDataConnection;
    }

    /** Sets the tile source, which gives the zoom limits and the tile size. */
    public void a(h tileSource) {
        this.tileSource = tileSource;
        setZoomLevel(zoomLevel);
    }

    /** The overlays, drawn in this order (the last one on top). */
    public List<c> b() {
        return overlays;
    }

    /** Whether the library's own zoom buttons show; kept only, as the app has its own. */
    public void b(boolean builtInZoomControls) {
        this.builtInZoomControls = builtInZoomControls;
    }

    /** Whether a pinch zooms the map. */
    public void c(boolean multiTouchControls) {
        this.multiTouchControls = multiTouchControls;
    }

    /** The visible part of the map. */
    public BoundingBox e() {
        GeoPoint topLeft = projection.a(0, 0);
        return new BoundingBox(topLeft.a(), topLeft.b());
    }

    /** The projection between points on the earth and pixels of this view. */
    public Projection f() {
        return projection;
    }

    /** The current zoom level. */
    public int h() {
        return zoomLevel;
    }

    /** The lowest zoom level. */
    public int j() {
        return tileSource != null ? tileSource.minZoom : 0;
    }

    /** The highest zoom level. */
    public int k() {
        return tileSource != null ? tileSource.maxZoom : 18;
    }

    /** The point at the centre of the view. */
    public a_2 n() {
        return center;
    }

    /** Centres the map on the point (used by the controller). */
    public void setMapCenter(a_2 point) {
        center = new GeoPoint(point.a(), point.b());
        postInvalidate();
    }

    /** Sets the zoom level within the limits (used by the controller). */
    public void setZoomLevel(int level) {
        zoomLevel = Math.max(j(), Math.min(k(), level));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(242, 239, 233));
        for (c overlay : overlays) {
            overlay.a(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (c overlay : topmostFirst()) {
            if (overlay.b(event, this)) {
                return true;
            }
        }
        if (multiTouchControls) {
            scaleGestureDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
