package org.osmdroid.util;

import org.osmdroid.a.a_2;
import org.osmdroid.api.IGeoPoint;

/**
 * Stand-in for osmdroid's GeoPoint under the names the app calls: a point on the earth given in
 * millionths of a degree (E6) or in degrees, with the great-circle distance to another point and the
 * point reached from it at a given distance and bearing (a sphere of the WGS84 equator radius).
 */
public class GeoPoint implements IGeoPoint, a_2 {

    private static final double EARTH_RADIUS_METERS = 6378137.0;

    private final double latitude;
    private final double longitude;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Latitude in millionths of a degree. */
    @Override
    public int a() {
        return getLatitudeE6();
    }

    /** Longitude in millionths of a degree. */
    @Override
    public int b() {
        return getLongitudeE6();
    }

    /** Latitude in degrees. */
    public double c() {
        return latitude;
    }

    /** Longitude in degrees. */
    public double d() {
        return longitude;
    }

    /** Distance to the other point in metres (haversine). */
    public int a(a_2 other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.a() / 1E6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.b() / 1E6 - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /** The point reached from this one after distanceMeters along bearingDegrees (0 = north, 90 = east). */
    public GeoPoint b(double distanceMeters, double bearingDegrees) {
        double angle = distanceMeters / EARTH_RADIUS_METERS;
        double bearing = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
                + Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing));
        double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        double lonDegrees = (Math.toDegrees(lon2) + 540) % 360 - 180;
        return new GeoPoint(Math.toDegrees(lat2), lonDegrees);
    }

    public int getLatitudeE6() {
        return (int) Math.round(latitude * 1E6);
    }

    public int getLongitudeE6() {
        return (int) Math.round(longitude * 1E6);
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
