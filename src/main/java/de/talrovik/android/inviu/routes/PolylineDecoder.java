/*
 * Decodes an encoded polyline string into points, summing latitude and longitude deltas as plain
 * integers.
 */
package de.talrovik.android.inviu.routes;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class PolylineDecoder {

	public static ArrayList<GeoPoint> decodePolyline(String geometry) {
		ArrayList<GeoPoint> geopointsArray = new ArrayList<GeoPoint>();
		
		int lat = 0, lng = 0, index = 0;
		
		try {
			while (index < geometry.length()) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 gives five data bits and the continuation bit 0x20;
					// "_p~iF" sums to 7700000, which is even, so lat grows by 3850000.
					b = geometry.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				lat += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				shift = 0;
				result = 0;
				do {
					b = geometry.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				lng += (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				geopointsArray.add(new GeoPoint(lat , lng));
			}
		} catch (Exception e) {
			// A string that ends mid-point throws here, and the points decoded so far are
			// returned.
			e.printStackTrace();
		}
		return geopointsArray;
	}	
}
