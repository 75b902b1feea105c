/*
 * Marks the point picked on a map in the location picker: a long press converts the touch position
 * into a geographic point, and each draw pass centres a target bitmap on that point. The selected
 * point is a static field, so every instance reads and writes the same value, and it persists when
 * a new overlay is created. The overlay also drives the picker's zoom controls: it fades them in
 * on touch down when they are not animating, and refreshes their icons when the finger is lifted.
 * The constructor needs a context that is a MapLocationPicker.
 */
package de.talrovik.android.inviu.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import de.talrovik.android.inviu.routes.activities.MapLocationPicker;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay that marks the point picked on the map with a target icon.
 *
 * @see MapLocationPicker
 */
public class LocationTargetOverlay extends Overlay {

    /**
     * Null means nothing has been picked yet, and draw then shows nothing. Being static, the value
     * is shared by every instance.
     */
    static GeoPoint selectedPoint;

    /**
     * Drawn centred on the selected point.
     */
    Bitmap targetBitmap;

    /**
     * Holds the event from the most recent long press.
     */
    MotionEvent lastEvent;

    MapLocationPicker picker;

    public LocationTargetOverlay(Context cntx) {
        super(cntx);
        try {
            // The icon comes from the locale manager first. If that throws for any reason,
            // including a drawable that is not a BitmapDrawable, the bundled resource is used
            // instead.
            targetBitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_target")).getBitmap();
        } catch (Exception e) {
            targetBitmap = ((BitmapDrawable) cntx.getResources().getDrawable(R.drawable.icon_target)).getBitmap();
        }
        // Any context that is not a MapLocationPicker throws ClassCastException here.
        picker = (MapLocationPicker) cntx;
    }

    @Override
    public boolean onDown(MotionEvent event, MapView mapView) {
        // if zoom holder is not animated, display it with fade in effect
        if (picker.zoomHolder.getAnimation() == null) {
            LinearLayout zoomHolder = picker.zoomHolder;
            zoomHolder.startAnimation(picker.createFadeInAnimation(picker));
        }
        return super.onDown(event, mapView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // The zoom icons are refreshed only on release, so they match the map state after the
        // whole gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            picker.updateZoomIcons(mapView);
        }
        return super.onTouchEvent(event, mapView);
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        lastEvent = event;

        try {
            // The touch pixel is projected to a geographic point, and its E6 latitude and
            // longitude are copied into a new GeoPoint. If the projection throws, the previous
            // selection is kept.
            selectedPoint = new GeoPoint(mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()).getLatitudeE6(), mapView.getProjection()
                    .fromPixels((int) event.getX(), (int) event.getY()).getLongitudeE6());
            // vibrate
            AppMain.vibrator.vibrate(50);
        } catch (Exception e) {
            AppMain.logException(e);
        }
        return super.onLongPress(event, mapView);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        try {
            // draw target marker
            if (selectedPoint != null) {
                Point screenCoords = new Point();
                mapView.getProjection().toPixels(selectedPoint, screenCoords);
                // This offsets by half the bitmap size to centre it. For example, a 48x48 icon at
                // screen point (200,300) is drawn from (176,276).
                int left = screenCoords.x - targetBitmap.getWidth() / 2;
                int top = screenCoords.y - targetBitmap.getHeight() / 2;
                canvas.drawBitmap(targetBitmap, left, top, null);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a failed marker draw does not interrupt map
            // rendering.
            Log.e("routes", e.getMessage(), e);
        }
    }

    public void setSelectedPoint(GeoPoint selectedPoint) {
        LocationTargetOverlay.selectedPoint = selectedPoint;
    }

    public GeoPoint getSelectedPoint() {
        return LocationTargetOverlay.selectedPoint;
    }

}
