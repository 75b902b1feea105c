/*
 * Checks PolylineDecoder.decodePolyline on a fixed two-point text, on the same text cut short and
 * on a route geometry fetched from the routing endpoint of the StandInServer process. Points are
 * compared in millionths of a degree through getLatitudeE6 and getLongitudeE6, so the decoder's
 * precision must hold to the last digit.
 */
package de.talrovik.android.inviu.routes;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;

public class PolylineDecoderTest {

    // Two points in millionths of a degree, encoded as the routing service sends them (polyline6).
    private static final String ROUTE = "ocqdcBspdqXhhFbft@";

    @Test
    public void decodesARouteGeometryIntoPoints() {
        List<GeoPoint> points = PolylineDecoder.decodePolyline(ROUTE);

        assertEquals(2, points.size());
        assertEquals(52520008, points.get(0).getLatitudeE6());
        assertEquals(13404954, points.get(0).getLongitudeE6());
        assertEquals(52516275, points.get(1).getLatitudeE6());
        assertEquals(13377704, points.get(1).getLongitudeE6());
    }

    @Test
    public void keepsThePointsBeforeACutOffEnd() {
        // Only the first 14 characters are kept; the decoder must give back the first point whole
        // and nothing from the partial rest.
        List<GeoPoint> points = PolylineDecoder.decodePolyline(ROUTE.substring(0, 14));

        assertEquals(1, points.size());
        assertEquals(52520008, points.get(0).getLatitudeE6());
    }

    @Test
    public void givesBackThePointsThatTheRoutingStandInEncoded() throws Exception {
        // reset also starts the server process if none is running yet.
        StandInServer.reset();
        String answer;
        // The request lists lng,lat pairs, while the points come back as lat/lng; the second point
        // has a negative longitude, which tests the decoding of the sign.
        try (InputStream in = new URL("https://routing.example/route/v1/driving/"
                + "13.404954,52.520008;-0.127758,51.507351;9.992196,53.550341?geometries=polyline6").openStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The encoded text sits at routes[0].geometry of the JSON answer.
        List<GeoPoint> points = PolylineDecoder.decodePolyline(
                new JSONObject(answer).getJSONArray("routes").getJSONObject(0).getString("geometry"));

        assertEquals(3, points.size());
        assertEquals(52520008, points.get(0).getLatitudeE6());
        assertEquals(13404954, points.get(0).getLongitudeE6());
        assertEquals(51507351, points.get(1).getLatitudeE6());
        assertEquals(-127758, points.get(1).getLongitudeE6());
        assertEquals(53550341, points.get(2).getLatitudeE6());
        assertEquals(9992196, points.get(2).getLongitudeE6());
    }
}
