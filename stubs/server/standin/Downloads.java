/*
 * Stand-in for the vendor's download server (not the real one), on the host of the string
 * download_url: it serves the files that a test or a person put on it, as they were put, and
 * answers 404 for any other path. For a test or a person: POST /stand-in/downloads {"path":..,
 * "content":..} puts a file (its text is its bytes); an optional "sent" cuts the transfer short
 * after that many bytes, as a broken connection would. GET /stand-in/received/download lists the
 * paths asked for.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Downloads implements StandIn.Part {

    private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();

    @Override
    public synchronized void reset() {
        files.clear();
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.equals("/stand-in/downloads")) {
            Map<String, Object> sent = call.bodyJson();
            synchronized (this) {
                files.put((String) sent.get("path"), sent);
            }
            call.json(200, Map.of("path", sent.get("path")));
            return true;
        }
        Map<String, Object> file;
        synchronized (this) {
            file = files.get(call.path);
        }
        if (file == null || !call.method.equals("GET")) return false;
        StandIn.keep("download", new LinkedHashMap<>(Map.of("path", call.path)));
        byte[] content = ((String) file.get("content")).getBytes(StandardCharsets.UTF_8);
        if (!file.containsKey("sent")) {
            call.send(200, "application/pdf", content);
            return true;
        }
        call.status = 200;
        call.exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        call.exchange.sendResponseHeaders(200, content.length);
        OutputStream out = call.exchange.getResponseBody();
        out.write(content, 0, ((Number) file.get("sent")).intValue());
        out.flush();
        call.exchange.close();   // fewer bytes than announced: the server drops the connection
        return true;
    }
}
