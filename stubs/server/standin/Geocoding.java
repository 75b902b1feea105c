/*
 * Stand-in for the geocoding service (not the real one) on the hosts of the strings
 * nominatim_publicurl and nominatim_testurl: it answers from a small place list shipped beside it
 * (places.txt: one place a line, "lat;lon;road;house_number;postcode;city;country").
 *   GET /search/<text>?format=json and GET /search?q=<text>&format=json: the places whose words
 *       start with every word of the text (at most 10), as a JSON array of
 *       {place_id, lat, lon, display_name, address{road, house_number, postcode, city, country}}.
 *   GET /reverse.php?lat=..&lon=.. (or /reverse): the nearest place as one such object, or
 *       {"error": "Unable to geocode"} when the list is empty.
 * For a test or a person: POST /stand-in/places {"lat":..,"lon":..,"road":..,"house_number":..,
 * "postcode":..,"city":..,"country":..} adds a place (reset brings back the shipped list);
 * GET /stand-in/received/geocoding lists the searches and reverse look-ups received.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Geocoding implements StandIn.Part {

    private static final String[] FIELDS = {"road", "house_number", "postcode", "city", "country"};

    private final List<Map<String, Object>> places = new ArrayList<>();

    Geocoding() {
        reset();
    }

    @Override
    public synchronized void reset() {
        places.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Geocoding.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] cells = line.split(";", -1);
                Map<String, Object> place = new LinkedHashMap<>();
                place.put("lat", Double.valueOf(cells[0]));
                place.put("lon", Double.valueOf(cells[1]));
                for (int i = 0; i < FIELDS.length; i++) place.put(FIELDS[i], cells[i + 2]);
                places.add(place);
            }
        } catch (IOException e) {
            throw new IllegalStateException("places.txt", e);
        }
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.equals("/stand-in/places")) {
            Map<String, Object> place = call.bodyJson();
            synchronized (this) {
                places.add(place);
            }
            call.json(200, place);
            return true;
        }
        // Nominatim answers from the whole OpenStreetMap database, but this answers only hosts
        // ending in nominatim.example, and only from its own place list.
        if (!call.host.endsWith("nominatim.example")) return false;
        if (call.path.equals("/search") || call.path.startsWith("/search/")) {
            String text = call.path.equals("/search") ? call.query.getOrDefault("q", "") : call.path.substring(8);
            StandIn.keep("geocoding", Map.of("search", text));
            call.json(200, search(text));
        } else if (call.path.equals("/reverse.php") || call.path.equals("/reverse")) {
            double lat = Double.parseDouble(call.query.get("lat"));
            double lon = Double.parseDouble(call.query.get("lon"));
            StandIn.keep("geocoding", Map.of("reverse", lat + "," + lon));
            Object nearest = nearest(lat, lon);
            call.json(200, nearest != null ? nearest : Map.of("error", "Unable to geocode"));
        } else {
            return false;
        }
        return true;
    }

    /** The places whose words start with every word of the text, in list order. */
    private synchronized List<Object> search(String text) {
        List<Object> found = new ArrayList<>();
        String[] wanted = words(text);
        for (Map<String, Object> place : places) {
            List<String> have = List.of(words(displayName(place)));
            boolean all = wanted.length > 0;
            for (String word : wanted) {
                all &= have.stream().anyMatch(w -> w.startsWith(word));
            }
            if (all && found.size() < 10) found.add(answer(place));
        }
        return found;
    }

    /**
     * Nominatim answers "Unable to geocode" when nothing lies near the point. This returns the
     * nearest place at any distance, so the error comes only when the list is empty.
     */
    private synchronized Object nearest(double lat, double lon) {
        Map<String, Object> best = null;
        for (Map<String, Object> place : places) {
            if (best == null || Routing.metres(lat, lon, num(place, "lat"), num(place, "lon"))
                    < Routing.metres(lat, lon, num(best, "lat"), num(best, "lon"))) {
                best = place;
            }
        }
        return best == null ? null : answer(best);
    }

    private Map<String, Object> answer(Map<String, Object> place) {
        Map<String, Object> address = new LinkedHashMap<>();
        for (String field : FIELDS) {
            if (place.get(field) != null && !place.get(field).toString().isEmpty()) address.put(field, place.get(field));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        // Nominatim's place_id is its own database id; here it is the place's 1-based position in
        // the list.
        answer.put("place_id", places.indexOf(place) + 1);
        answer.put("lat", String.valueOf(num(place, "lat")));
        answer.put("lon", String.valueOf(num(place, "lon")));
        answer.put("display_name", displayName(place));
        answer.put("address", address);
        return answer;
    }

    /** "house_number, road, city, postcode, country", leaving out what the place lacks. */
    private static String displayName(Map<String, Object> place) {
        StringBuilder name = new StringBuilder();
        for (String field : new String[] {"house_number", "road", "city", "postcode", "country"}) {
            Object value = place.get(field);
            if (value == null || value.toString().isEmpty()) continue;
            if (name.length() > 0) name.append(", ");
            name.append(value);
        }
        return name.toString();
    }

    private static String[] words(String text) {
        String trimmed = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }

    private static double num(Map<String, Object> place, String key) {
        return Double.parseDouble(place.get(key).toString());
    }
}
