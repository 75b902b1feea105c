/*
 * Stand-in for the routing service (not the real one) on routing.example and osrm.routing.example:
 *   GET /route/v1/driving/<lon,lat;lon,lat;...>?geometries=polyline6&...
 * answers {"code":"Ok","routes":[{"geometry","distance","duration"}]} for a route of straight legs
 * between the requested points: the geometry is the points themselves encoded as polyline6 (the
 * app's PolylineDecoder), the distance is the great-circle length in metres, and the duration in
 * seconds is that distance at a fixed 50 km/h. A request with fewer than two points answers
 * {"code":"InvalidQuery"}, and one with a point near an unroutable place {"code":"NoRoute"}.
 * For a test or a person: POST /stand-in/unroutable {"lat":..,"lon":..} marks a place (100 m
 * around it) that no route reaches, until reset; GET /stand-in/received/route lists the requests.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Routing implements StandIn.Part {

    private static final String PATH = "/route/v1/driving/";
    private static final double METRES_PER_SECOND = 50 / 3.6;

    private final List<double[]> unroutable = new ArrayList<>();

    @Override
    public synchronized void reset() {
        unroutable.clear();
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.equals("/stand-in/unroutable")) {
            Map<String, Object> sent = call.bodyJson();
            synchronized (this) {
                unroutable.add(new double[] {((Number) sent.get("lat")).doubleValue(), ((Number) sent.get("lon")).doubleValue()});
            }
            call.json(200, sent);
            return true;
        }
        if (!call.host.endsWith("routing.example") || !call.path.startsWith(PATH)) return false;
        Map<String, Object> kept = new LinkedHashMap<>(call.query);
        kept.put("coordinates", call.path.substring(PATH.length()));
        StandIn.keep("route", kept);

        List<double[]> points = new ArrayList<>();
        for (String pair : call.path.substring(PATH.length()).split(";")) {
            String[] lonLat = pair.split(",");
            if (lonLat.length != 2) break;
            points.add(new double[] {Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])});
        }
        if (points.size() < 2) {
            call.json(200, Map.of("code", "InvalidQuery", "message", "at least two lon,lat points are needed"));
            return true;
        }
        double distance = 0;
        StringBuilder geometry = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (isUnroutable(point)) {
                call.json(200, Map.of("code", "NoRoute", "message", "no route reaches point " + (i + 1)));
                return true;
            }
            if (i > 0) distance += metres(points.get(i - 1)[0], points.get(i - 1)[1], point[0], point[1]);
            long lat = Math.round(point[0] * 1e6), lon = Math.round(point[1] * 1e6);
            encode(lat - lastLat, geometry);
            encode(lon - lastLon, geometry);
            lastLat = lat;
            lastLon = lon;
        }
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("geometry", geometry.toString());
        route.put("distance", Math.round(distance * 10) / 10.0);
        route.put("duration", Math.round(distance / METRES_PER_SECOND * 10) / 10.0);
        call.json(200, Map.of("code", "Ok", "routes", List.of(route)));
        return true;
    }

    private synchronized boolean isUnroutable(double[] point) {
        for (double[] place : unroutable) {
            if (metres(place[0], place[1], point[0], point[1]) <= 100) return true;
        }
        return false;
    }

    /** One signed value of an encoded polyline: zigzag, then 5-bit groups offset by 63. */
    private static void encode(long value, StringBuilder out) {
        long rest = value < 0 ? ~(value << 1) : value << 1;
        while (rest >= 0x20) {
            out.append((char) ((0x20 | (rest & 0x1f)) + 63));
            rest >>= 5;
        }
        out.append((char) (rest + 63));
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
