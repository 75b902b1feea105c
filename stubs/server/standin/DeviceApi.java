/*
 * Stand-in for the vendor's web API (not the real one): devices registered to the account whose
 * ticket comes in the Authorization header, their attributes (the device name among them), the
 * account's fleet roles, and serial numbers handed out to the app. Answers come from what was
 * registered and set. For a test or a person: POST /stand-in/roles {"username":..,"roles":[13,15]}
 * gives an account its roles (13 PIN clock, 15 messenger); POST /stand-in/serials {"serial":..}
 * names the serial that the next serial request gets; POST /stand-in/devices
 * {"username":..,"serial":..,"name":..} adds a device (a trackable) to an account. The status of all
 * the account's devices is answered from their last positions (see Tracking).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DeviceApi implements StandIn.Part {

    /** A device: the account it is registered to and its attributes. */
    static final class Device {
        final String owner;
        final Map<String, Object> attributes = new LinkedHashMap<>();

        Device(String owner, String serial) {
            this.owner = owner;
            attributes.put("serial", serial);
            attributes.put("name", "");
        }
    }

    private static final Pattern DEVICE = Pattern.compile("/api/device/([^/]+)(/register|/unregister|/attributes)?");

    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
    private static final Map<String, List<Object>> ROLES = new LinkedHashMap<>();
    private static final Map<String, String> SERIALS = new LinkedHashMap<>();
    private static final Deque<String> NEXT_SERIALS = new ArrayDeque<>();

    /** The serials of the devices registered to an account. */
    static synchronized List<String> devicesOf(String owner) {
        List<String> serials = new ArrayList<>();
        for (Map.Entry<String, Device> device : DEVICES.entrySet()) {
            if (device.getValue().owner.equals(owner)) serials.add(device.getKey());
        }
        return serials;
    }

    /** The name that a device has in its attributes ("" when it has none). */
    static synchronized String nameOf(String serial) {
        Device device = DEVICES.get(serial);
        return device == null ? "" : String.valueOf(device.attributes.get("name"));
    }

    @Override
    public synchronized void reset() {
        DEVICES.clear();
        ROLES.clear();
        SERIALS.clear();
        NEXT_SERIALS.clear();
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        Matcher device = DEVICE.matcher(call.path);
        if (call.path.equals("/api/device/all/status")) {
            SignIn.Account account = SignIn.byTicket(call.header("Authorization"));
            StandIn.keep("device_status", Map.of("username", account == null ? "" : account.name()));
            if (account == null) call.text(401, "ticket not known");
            else call.send(200, "application/octet-stream", status(account.name()));
        } else if (call.path.equals("/stand-in/devices")) {
            Map<String, Object> sent = call.bodyJson();
            synchronized (this) {
                Device added = new Device(SignIn.str(sent, "username"), SignIn.str(sent, "serial"));
                added.attributes.put("name", SignIn.str(sent, "name"));
                DEVICES.put(SignIn.str(sent, "serial"), added);
            }
            call.json(200, sent);
        } else if (device.matches()) {
            device(call, device.group(1), device.group(2) == null ? "" : device.group(2));
        } else if (call.path.endsWith("/fleetControl/api/v0.1/users/roles")) {
            SignIn.Account account = SignIn.byTicket(call.header("Authorization"));
            if (account == null) {
                call.text(401, "ticket not known");
            } else {
                List<Object> roles = new ArrayList<>();
                synchronized (this) {
                    for (Object id : ROLES.getOrDefault(account.name(), List.of())) roles.add(Map.of("id", id));
                }
                call.json(200, roles);
            }
        } else if (call.path.endsWith("/mm/imei/create") && call.method.equals("POST")) {
            StandIn.keep("serial_request", new LinkedHashMap<>(call.query));
            call.text(200, "SERIAL:" + serialFor(call.query.getOrDefault("imei", "")) + "\n");
        } else if (call.path.equals("/stand-in/roles")) {
            Map<String, Object> sent = call.bodyJson();
            synchronized (this) {
                ROLES.put(SignIn.str(sent, "username"), new ArrayList<>((List<?>) sent.get("roles")));
            }
            call.json(200, sent);
        } else if (call.path.equals("/stand-in/serials")) {
            synchronized (this) {
                NEXT_SERIALS.add(SignIn.str(call.bodyJson(), "serial"));
            }
            call.json(200, Map.of("queued", true));
        } else {
            return false;
        }
        return true;
    }

    /**
     * The status records of an account's devices that have a position: serial (7 bytes), time (s),
     * longitude and latitude (1/100000 degree), a byte that is not 0 while it moves, the name, a 0 byte.
     */
    private static byte[] status(String owner) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String serial : devicesOf(owner)) {
            Tracking.Fix fix = Tracking.last(serial);
            if (fix == null) continue;
            out.write(ByteBuffer.allocate(8).putLong(Long.parseLong(serial)).array(), 1, 7);
            out.writeBytes(ByteBuffer.allocate(13).putInt((int) fix.time).putInt((int) Math.round(fix.lon * 1e5))
                    .putInt((int) Math.round(fix.lat * 1e5)).put((byte) (fix.speed > 0 ? 1 : 0)).array());
            out.writeBytes(nameOf(serial).getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
        return out.toByteArray();
    }

    /** The serial of a device id: the one it got before, else the next queued one, else a new one. */
    private synchronized String serialFor(String imei) {
        String serial = SERIALS.get(imei);
        if (serial == null) {
            serial = !NEXT_SERIALS.isEmpty() ? NEXT_SERIALS.poll()
                    : String.format("273%012d", Math.abs((long) imei.hashCode()) % 1_000_000_000_000L);
            SERIALS.put(imei, serial);
        }
        return serial;
    }

    private void device(StandIn.Call call, String serial, String action) throws IOException {
        SignIn.Account account = SignIn.byTicket(call.header("Authorization"));
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("serial", serial);
        kept.put("action", action.isEmpty() ? "status" : action.substring(1));
        kept.put("username", account == null ? null : account.name());
        if (call.method.equals("POST") && call.body.length > 0) kept.put("body", call.bodyJson());
        StandIn.keep("device", kept);
        if (account == null) {
            call.json(401, Map.of("code", 5002, "message", "ticket not known"));
            return;
        }
        synchronized (this) {
            Device known = DEVICES.get(serial);
            boolean own = known != null && known.owner.equals(account.name());
            switch (action) {
                case "/register":
                    if (known != null && !own) {
                        call.json(409, Map.of("code", 5008, "message", "registered to another account"));
                    } else {
                        if (known == null) DEVICES.put(serial, new Device(account.name(), serial));
                        call.json(200, Map.of("code", 0));
                    }
                    break;
                case "/unregister":
                    if (own) {
                        DEVICES.remove(serial);
                        call.json(200, Map.of("code", 0));
                    } else {
                        call.json(404, Map.of("code", 1002, "message", "not registered to this account"));
                    }
                    break;
                case "/attributes":
                    if (!own) {
                        call.json(404, Map.of("code", 1002, "message", "not registered to this account"));
                    } else if (call.method.equals("POST")) {
                        Object attributes = call.bodyJson().get("attributes");
                        if (attributes instanceof Map) {
                            for (Map.Entry<?, ?> entry : ((Map<?, ?>) attributes).entrySet()) {
                                known.attributes.put(entry.getKey().toString(), entry.getValue());
                            }
                        }
                        call.json(200, Map.of("attributes", known.attributes));
                    } else {
                        call.json(200, Map.of("attributes", known.attributes));
                    }
                    break;
                default:
                    if (own) call.json(200, Map.of("code", 0, "serial", serial, "name", known.attributes.get("name")));
                    else call.json(200, Map.of("code", 1002, "message", "not registered to this account"));
            }
        }
    }
}
