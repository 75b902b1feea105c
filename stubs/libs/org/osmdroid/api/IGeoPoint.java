package org.osmdroid.api;

/**
 * Stand-in for osmdroid's IGeoPoint (the map library is not served under the names the app calls):
 * a point read in degrees, as the map centre is read.
 */
public interface IGeoPoint {

    double getLatitude();

    double getLongitude();
}
