/*
 * Draws nothing and only forwards map touches to the picker: touch down fades in its zoom controls
 * and touch up refreshes their icons.
 */
package de.talrovik.android.inviu.routes.offlinemaps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

class PickerOverlay extends Overlay {


    public PickerOverlay(Context ctx) {
        super(ctx);
        // The context must be an OfflineMapLocationPicker, or this cast throws ClassCastException.
        this.picker = (OfflineMapLocationPicker)ctx;
    }

    OfflineMapLocationPicker picker;
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

    }

    // touch down: fade in the zoom controls
    @Override
    public boolean onDown(MotionEvent event, MapView mapView) {
        // Starts the fade-in only when no animation is attached, so repeated taps do not restart a
        // cycle that is already running.
        if (picker.zoomHolder.getAnimation() == null)
            picker.zoomHolder.startAnimation(picker.fadeInZoomControls(picker));
        // Returning the superclass result leaves the map's own gestures working.
        return super.onDown(event, mapView);
    }

    // touch up: refresh the zoom button states
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            picker.updateZoomButtons(mapView);
        }
        return super.onTouchEvent(event, mapView);
    }
}
