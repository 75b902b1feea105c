/*
 * Stand-in for the vendor's photo upload (not the real one): POST /mm/api/upload/image on the vendor's
 * web host, a multipart form with the picture in the part image-data and the text parts clientName,
 * clientVersion, trackableSerial and imageDate. It keeps each picture with its fields and answers 200;
 * a form without a JPEG picture, a serial or a date is refused with 400 and the reason. For a test or a
 * person: GET /stand-in/received/photo lists what came (file name, size, fields, status), and
 * GET /stand-in/photos/<n> gives back the n-th picture (from 0).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PhotoUpload implements StandIn.Part {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    private static final List<byte[]> PHOTOS = new ArrayList<>();

    @Override
    public synchronized void reset() {
        PHOTOS.clear();
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (call.path.endsWith("/mm/api/upload/image") && call.method.equals("POST")) {
            upload(call);
        } else if (call.path.startsWith("/stand-in/photos/")) {
            int n = Integer.parseInt(call.path.substring("/stand-in/photos/".length()));
            byte[] photo;
            synchronized (this) {
                photo = n < PHOTOS.size() ? PHOTOS.get(n) : null;
            }
            if (photo == null) call.text(404, "no photo " + n);
            else call.send(200, "image/jpeg", photo);
        } else {
            return false;
        }
        return true;
    }

    private void upload(StandIn.Call call) throws IOException {
        Map<String, Object> kept = new LinkedHashMap<>();
        byte[] photo = null;
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at >= 0) {
            // ISO-8859-1 keeps every byte as one char, so the picture comes back unchanged.
            String body = new String(call.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + Pattern.quote(type.substring(at + 9)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = NAME.matcher(end < 0 ? "" : part.substring(0, end));
                if (!name.find() || !part.endsWith("\r\n")) continue;
                String value = part.substring(end + 4, part.length() - 2);
                if (name.group(3) != null) {
                    photo = value.getBytes(StandardCharsets.ISO_8859_1);
                    kept.put("filename", name.group(3));
                    kept.put("size", photo.length);
                } else {
                    kept.put(name.group(1), value);
                }
            }
        }
        String refused = photo == null || photo.length < 2 || photo[0] != (byte) 0xFF || photo[1] != (byte) 0xD8
                ? "image-data is not a JPEG picture"
                : SignIn.str(kept, "trackableSerial").isEmpty() ? "trackableSerial is missing"
                : SignIn.str(kept, "imageDate").isEmpty() ? "imageDate is missing" : null;
        kept.put("status", refused == null ? 200 : 400);
        StandIn.keep("photo", kept);
        if (refused != null) {
            call.text(400, refused);
            return;
        }
        synchronized (this) {
            PHOTOS.add(photo);
        }
        call.json(200, Map.of("stored", kept.get("filename")));
    }
}
