package de.talrovik.android.inviu.routes;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

public class PolylineDecoderTest {

    // Two points in millionths of a degree, encoded as the routing service sends them (polyline6).
    private static final String ROUTE = "ocqdcBspdqXhhFbft@";

    @Test
    public void decodesARouteGeometryIntoPoints() {
        List<GeoPoint> points = PolylineDecoder.decodePolyline(ROUTE);

        assertEquals(2, points.size());
        assertEquals(52520008, points.get(0).a());
        assertEquals(13404954, points.get(0).b());
        assertEquals(52516275, points.get(1).a());
        assertEquals(13377704, points.get(1).b());
    }

    @Test
    public void keepsThePointsBeforeACutOffEnd() {
        List<GeoPoint> points = PolylineDecoder.decodePolyline(ROUTE.substring(0, 14));

        assertEquals(1, points.size());
        assertEquals(52520008, points.get(0).a());
    }
}
