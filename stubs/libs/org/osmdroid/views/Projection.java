package org.osmdroid.views;

import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.a.a_2;
import org.osmdroid.util.GeoPoint;

/**
 * Stand-in for the map library's projection (returned by MapView.f(); the library is not served under
 * the names the app calls): converts between points on the earth and pixels of the map view in Web
 * Mercator at the view's current centre and zoom level. Pixels are relative to the view's top-left
 * corner; the world is tile size x 2^zoom pixels wide.
 */
public class Projection {

    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_RADIUS_METERS = 6378137.0;

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /** Width and height of the whole world in pixels at the zoom level. */
    public double b(int zoomLevel) {
        return mapView.tileSize() * Math.pow(2, zoomLevel);
    }

    private static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    /** The point on the earth under the pixel (x, y) of the view. */
    public GeoPoint a(int x, int y) {
        double worldSize = b(mapView.h());
        a_2 center = mapView.n();
        double px = worldX(center.b() / 1E6, worldSize) + x - mapView.getWidth() / 2.0;
        double py = worldY(center.a() / 1E6, worldSize) + y - mapView.getHeight() / 2.0;
        double longitude = px / worldSize * 360.0 - 180.0;
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / worldSize))));
        return new GeoPoint(latitude, longitude);
    }

    /** The pixel of the view at which the point lies, written into out (a new Point if out is null). */
    public Point a(a_2 point, Point out) {
        if (out == null) {
            out = new Point();
        }
        double worldSize = b(mapView.h());
        a_2 center = mapView.n();
        out.x = (int) Math.round(worldX(point.b() / 1E6, worldSize) - worldX(center.b() / 1E6, worldSize)
                + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(point.a() / 1E6, worldSize) - worldY(center.a() / 1E6, worldSize)
                + mapView.getHeight() / 2.0);
        return out;
    }

    /** The number of pixels that the distance in metres covers at the equator. */
    public float a(float meters) {
        return (float) (meters * b(mapView.h()) / (2 * Math.PI * EARTH_RADIUS_METERS));
    }

    /** The view's area in the projection's pixels. */
    public Rect c() {
        return new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
    }
}
