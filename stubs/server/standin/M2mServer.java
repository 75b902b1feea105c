/*
 * Stand-in for the fleet server's M2M link (not the real one): the TCP server that a device keeps a
 * connection to, on the app's own host and ports (m2m.example:50208, test.m2m.example:50209). It reads
 * the frames as the app's M2MHelper writes them: first the identification ("00" + serial + "|||1", 0),
 * then 46-byte position packets ('*', 0, 0, 0, two sequence digits, type "39", ...) and framed texts
 * (length byte, 0, 0, 0, two sequence digits, type "51" text or "54" acknowledgement, the serial's last
 * six digits, the text with "\," for a comma in a field, 0). It keeps each position and acknowledges it
 * (0x0A), keeps each text (job answers, messages, status texts, ETA, split into fields) and answers it
 * with an acknowledgement frame (a job the device accepted, "56F,<tno>,CONFIRMED", with the state update
 * "56F,<tno>,PROCESSED" that takes it on), and hands out the texts queued for the device in the same
 * frame, one at a time, each until the device acknowledges it; 0x0A alone says that nothing more is queued.
 * The device reads without writing when it asks for commands, so the stand-in speaks when the device
 * has been quiet for a moment after an answer.
 * For a test or a person: POST /stand-in/m2m/queue {"serial":..,"fields":["56N","7","Hello, there"]}
 * queues a text for a device; POST /stand-in/m2m/hold {"frames":n} leaves the next n frames that
 * want an answer unanswered. Received kinds: m2m_identification, m2m_position, m2m_text, m2m_ack.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class M2mServer implements StandIn.Part {

    private static final int[] PORTS = {50208, 50209};

    /** How long the device is quiet after an answer before the stand-in takes it as waiting to read. */
    private static final int QUIET_MILLIS = 500;

    private static final byte[] NOTHING_MORE = {0x0A};

    private static final Map<String, Deque<String>> QUEUED = new LinkedHashMap<>();
    private static int held;

    @Override
    public synchronized void reset() {
        QUEUED.clear();
        held = 0;
    }

    @Override
    public void start() throws IOException {
        for (int port : PORTS) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.equals("/stand-in/m2m/queue")) {
            Map<String, Object> sent = call.bodyJson();
            StringBuilder text = new StringBuilder();
            for (Object field : (List<?>) sent.get("fields")) {
                text.append(text.length() == 0 ? "" : ",").append(String.valueOf(field).replace(",", "\\,"));
            }
            synchronized (this) {
                QUEUED.computeIfAbsent(SignIn.str(sent, "serial"), k -> new ArrayDeque<>()).add(text.toString());
            }
            call.json(200, Map.of("queued", text.toString()));
        } else if (call.path.equals("/stand-in/m2m/hold")) {
            synchronized (this) {
                held = ((Number) call.bodyJson().get("frames")).intValue();
            }
            call.json(200, Map.of("held", held));
        } else {
            return false;
        }
        return true;
    }

    private synchronized String queued(String serial) {
        Deque<String> queue = QUEUED.get(serial);
        return queue == null ? null : queue.peek();
    }

    private synchronized void delivered(String serial, String text) {
        Deque<String> queue = QUEUED.get(serial);
        if (queue != null && text.equals(queue.peek())) queue.poll();
    }

    private synchronized boolean hold() {
        if (held == 0) return false;
        held--;
        return true;
    }

    /** One device's connection: what it sends, and what the stand-in says when. */
    private void serve(Socket socket) {
        String serial = "";
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String identification = new String(untilZero(in), StandardCharsets.US_ASCII);
            serial = identification.replaceAll("^00|\\|\\|\\|.*$", "");
            StandIn.keep("m2m_identification", Map.of("serial", serial, "text", identification));
            String device = serial.length() >= 6 ? serial.substring(serial.length() - 6) : serial;

            boolean unread = false;       // a frame said that no read of the device is known to have taken
            boolean commands = false;     // after the device's acknowledgement: it reads for commands next
            boolean quietWanted = true;   // speak when the device keeps quiet
            String sentText = null;       // the queued text handed out and not yet acknowledged
            String sentSequence = null;
            int sequence = 0;
            while (true) {
                socket.setSoTimeout(quietWanted ? QUIET_MILLIS : 0);
                int first;
                try {
                    first = in.read();
                } catch (SocketTimeoutException quiet) {
                    quietWanted = false;
                    sequence = (sequence + 1) % 100;
                    String number = String.format("%02d", sequence);
                    String text = commands ? queued(serial) : null;
                    if (text != null) {
                        out.write(frame(number, "51", device, text));
                        sentText = text;
                        sentSequence = number;
                        unread = true;
                    } else if (commands) {
                        out.write(NOTHING_MORE);
                        quietWanted = true;
                    } else {
                        out.write(frame(number, "54", device, ""));
                        unread = true;
                    }
                    commands = false;
                    continue;
                }
                if (first < 0) break;
                socket.setSoTimeout(0);
                byte[] header = new byte[8];
                header[0] = (byte) first;
                readFully(in, header, 1, 7);
                String number = new String(header, 4, 2, StandardCharsets.US_ASCII);
                String type = new String(header, 6, 2, StandardCharsets.US_ASCII);
                byte[] answer = type.equals("39") ? NOTHING_MORE : frame(number, "54", device, "");
                if (type.equals("39")) {
                    byte[] packet = new byte[46];
                    System.arraycopy(header, 0, packet, 0, 8);
                    readFully(in, packet, 8, 38);
                    StandIn.keep("m2m_position", position(serial, packet));
                } else {
                    String rest = new String(untilZero(in), StandardCharsets.UTF_8);
                    String text = rest.length() >= 6 ? rest.substring(6) : "";
                    Map<String, Object> kept = new LinkedHashMap<>();
                    kept.put("serial", serial);
                    kept.put("sequence", number);
                    if (type.equals("54")) {
                        StandIn.keep("m2m_ack", kept);
                        if (number.equals(sentSequence)) delivered(serial, sentText);
                        sentText = sentSequence = null;
                        unread = false;
                        commands = quietWanted = true;
                        continue;
                    }
                    List<String> fields = fields(text);
                    kept.put("fields", fields);
                    StandIn.keep("m2m_text", kept);
                    // a job the device accepted is taken on: the device stops sending its answer
                    if (fields.size() == 3 && fields.get(0).equals("56F") && fields.get(2).equals("CONFIRMED")) {
                        answer = frame(number, "51", device, "56F," + fields.get(1).replace(",", "\\,") + ",PROCESSED");
                    }
                }
                commands = false;
                if (hold()) {
                    quietWanted = false;
                    continue;
                }
                if (unread) unread = false;
                else out.write(answer);
                quietWanted = true;
            }
        } catch (IOException e) {
            System.out.println("m2m " + serial + ": " + e);
        }
    }

    /** A framed text as the app reads and writes it. */
    private static byte[] frame(String number, String type, String device, String text) {
        byte[] payload = (device + text).getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payload.length + 9];
        frame[0] = (byte) (payload.length + 4);
        System.arraycopy((number + type).getBytes(StandardCharsets.US_ASCII), 0, frame, 4, 4);
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    /** The fields of a text, split at commas that are not escaped as "\,". */
    private static List<String> fields(String text) {
        List<String> fields = new ArrayList<>();
        for (String field : text.split("(?<!\\\\),", -1)) fields.add(field.replace("\\,", ","));
        return fields;
    }

    private static Map<String, Object> position(String serial, byte[] packet) {
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("serial", serial);
        kept.put("sequence", new String(packet, 4, 2, StandardCharsets.US_ASCII));
        kept.put("device", little(packet, 8, 3));
        kept.put("time", little(packet, 12, 4));
        kept.put("lng", little(packet, 22, 4) / 100000.0);
        kept.put("lat", little(packet, 26, 4) / 100000.0);
        kept.put("fix", packet[30] & 0xFF);
        kept.put("speed", packet[31] & 0xFF);
        kept.put("angle", (packet[32] & 0xFF) * 2);
        kept.put("satellites", packet[33] & 0xFF);
        kept.put("altitude", (short) little(packet, 35, 2));
        kept.put("distance", little(packet, 37, 4));
        kept.put("status", packet[43] & 0xFF);
        kept.put("battery", packet[44] & 0xFF);
        return kept;
    }

    private static int little(byte[] bytes, int from, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) value = (value << 8) | (bytes[from + i] & 0xFF);
        return value;
    }

    private static byte[] untilZero(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != 0; ) {
            if (b < 0) throw new EOFException();
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private static void readFully(InputStream in, byte[] into, int from, int length) throws IOException {
        for (int read; length > 0; from += read, length -= read) {
            read = in.read(into, from, length);
            if (read < 0) throw new EOFException();
        }
    }
}
