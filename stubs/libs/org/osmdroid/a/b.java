package org.osmdroid.a;

import org.osmdroid.views.MapView;

/**
 * Stand-in for the map library's map controller under its short name (the library is not served under
 * the names the app calls): a(int) sets the zoom level, b(point) centres the map on a point and
 * b(latitudeSpanE6, longitudeSpanE6) zooms in as far as the span still fits into the view.
 */
public class b {

    private final MapView mapView;

    public b(MapView mapView) {
        this.mapView = mapView;
    }

    /** Sets the zoom level (kept within the map's limits). */
    public void a(int zoomLevel) {
        mapView.setZoomLevel(zoomLevel);
    }

    /** Centres the map on the point. */
    public void b(a_2 center) {
        mapView.setMapCenter(center);
    }

    /** Zooms to the deepest level at which the span (in millionths of a degree) fits into the view. */
    public void b(int latitudeSpanE6, int longitudeSpanE6) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
        double centerLatitude = mapView.n().a() / 1E6;
        double north = Math.min(85.05112878, centerLatitude + Math.abs(latitudeSpanE6) / 2E6);
        double south = Math.max(-85.05112878, centerLatitude - Math.abs(latitudeSpanE6) / 2E6);
        // Mercator y of both edges as a fraction of the world's height, and the longitude span as a
        // fraction of its width
        double spanY = Math.abs(mercatorY(south) - mercatorY(north));
        double spanX = Math.abs(longitudeSpanE6) / 1E6 / 360.0;
        int zoom = mapView.j();
        while (zoom < mapView.k()) {
            double worldSize = mapView.f().b(zoom + 1);
            if (spanX * worldSize > width || spanY * worldSize > height) {
                break;
            }
            zoom++;
        }
        mapView.setZoomLevel(zoom);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
