/*
 * A plain holder with public, mutable fields and no behaviour; the code that fills a point sets
 * each field directly, and any field it leaves out stays null or 0.
 */
package de.talrovik.android.inviu.routes.point;

import java.util.Date;

import org.osmdroid.util.GeoPoint;

/**
 * One way point of a trackable's travelled route, as the route download fills it: the trackable's
 * serial as name, the time, the position, bearing and speed, and as index the ignition event that
 * starts here (3 on, 4 off, else 0).
 */
public class RoutePoint {
	public String name;
	public Date time;
	public GeoPoint location;
	public long bearing;
	public long speed;
	public int index;
}
