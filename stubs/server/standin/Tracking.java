/*
 * Stand-in for the tracking service (not the real one): the positions of devices, the last position of
 * each of an account's devices (query-last-positions, records gzip-compressed as its content type says)
 * and the way points a device travelled between two times (query-way-points), encoded as the app
 * decodes them. Positions come from the fleet link or, for a test or a person, from
 * POST /stand-in/positions {"serial":..,"lat":..,"lon":..,"time":<s>,"speed":..,"bearing":..}.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class Tracking implements StandIn.Part {

    /** One position of a device: time in seconds, degrees, km/h and degrees. */
    static final class Fix {
        final long time;
        final double lat;
        final double lon;
        final int speed;
        final int bearing;

        Fix(long time, double lat, double lon, int speed, int bearing) {
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
            this.bearing = bearing;
        }
    }

    private static final Map<String, List<Fix>> FIXES = new LinkedHashMap<>();

    /** Keeps a position that a device sent. */
    static synchronized void record(String serial, Fix fix) {
        FIXES.computeIfAbsent(serial, s -> new ArrayList<>()).add(fix);
    }

    /** The latest position of a device, or null. */
    static synchronized Fix last(String serial) {
        Fix last = null;
        for (Fix fix : FIXES.getOrDefault(serial, List.of())) {
            if (last == null || fix.time >= last.time) last = fix;
        }
        return last;
    }

    private static synchronized List<Fix> between(String serial, long from, long to) {
        List<Fix> found = new ArrayList<>();
        for (Fix fix : FIXES.getOrDefault(serial, List.of())) {
            if (fix.time >= from && fix.time <= to) found.add(fix);
        }
        found.sort((a, b) -> Long.compare(a.time, b.time));
        return found;
    }

    @Override
    public synchronized void reset() {
        FIXES.clear();
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.equals("/stand-in/positions")) {
            Map<String, Object> sent = call.bodyJson();
            record(SignIn.str(sent, "serial"), new Fix(number(sent, "time", Instant.now().getEpochSecond()),
                    number(sent, "lat", 0.0), number(sent, "lon", 0.0), (int) number(sent, "speed", 0),
                    (int) number(sent, "bearing", 0)));
            call.json(200, sent);
        } else if (call.path.endsWith("/mm/query-last-positions") && call.method.equals("POST")) {
            Map<String, String> form = StandIn.Call.form(call.bodyText());
            StandIn.keep("last_positions", Map.of("login", form.getOrDefault("login", "")));
            SignIn.Account account = SignIn.byPassword(form.get("login"), form.get("password"));
            if (account == null) {
                call.text(401, "wrong login or password");
                return true;
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(lastPositions(account.name()));
            }
            call.send(200, "application/x-gzip", zipped.toByteArray());
        } else if (call.path.endsWith("/mm/api/query-way-points")) {
            StandIn.keep("way_points", new LinkedHashMap<>(call.query));
            if (SignIn.byTicket(call.header("Authorization")) == null) {
                call.text(401, "ticket not known");
                return true;
            }
            String serial = call.query.getOrDefault("trackableSerials", "");
            List<Fix> fixes = between(serial, Instant.parse(call.query.get("from")).getEpochSecond(),
                    Instant.parse(call.query.get("to")).getEpochSecond());
            int most = Integer.parseInt(call.query.getOrDefault("maxWPPerTrackable", "100"));
            call.send(200, "application/octet-stream", fixes.isEmpty() ? new byte[0] : wayPoints(serial, fixes, most));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Records of the account's devices: serial, time, position, accuracy, speed, then a text line of
     * fields (kind, name with "\," for its commas, address, subject, call number, nick, SMS number, serial).
     */
    private static byte[] lastPositions(String owner) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String serial : DeviceApi.devicesOf(owner)) {
            out.write(ByteBuffer.allocate(8).putLong(Long.parseLong(serial)).array(), 1, 7);
            Fix fix = last(serial);
            ByteBuffer position = ByteBuffer.allocate(14);
            position.putInt(fix == null ? 0 : (int) fix.time);
            if (fix != null) {
                position.putInt((int) Math.round(fix.lon * 1e5)).putInt((int) Math.round(fix.lat * 1e5));
                position.put((byte) 10).put((byte) fix.speed);
            }
            out.write(position.array(), 0, position.position());
            String name = DeviceApi.nameOf(serial).replace(",", "\\,");
            out.writeBytes(("P," + name + ",,,,,," + serial + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /** The travelled way: a header, then at most `most` of the fixes, spread evenly, little-endian. */
    private static byte[] wayPoints(String serial, List<Fix> fixes, int most) {
        List<Fix> chosen = new ArrayList<>();
        for (int i = 0; i < Math.min(most, fixes.size()); i++) chosen.add(fixes.get(i * fixes.size() / Math.min(most, fixes.size())));
        ByteBuffer out = ByteBuffer.allocate(19 + 17 * chosen.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(new byte[3]).putLong(Long.parseLong(serial)).putInt(chosen.size()).putInt(chosen.size());
        for (Fix fix : chosen) {
            out.putInt((int) fix.time).putInt((int) Math.round(fix.lon * 1e5)).putInt((int) Math.round(fix.lat * 1e5));
            out.put((byte) fix.speed).put((byte) fix.bearing).put((byte) (fix.speed > 0 ? 8 : 0)).putShort((short) (fix.speed > 0 ? 1 : 0));
        }
        return out.array();
    }

    private static double number(Map<String, Object> map, String key, double otherwise) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : otherwise;
    }

    private static long number(Map<String, Object> map, String key, long otherwise) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : otherwise;
    }
}
