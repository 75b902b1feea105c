/*
 * A singleton whose synchronized sendMessages3 drains the PinCodeDatabase report cursor over one
 * TCP connection. It sends a login frame, then for each row a frame built by buildReportFrame, and
 * waits for one reply per frame. sequenceNumber is shared across calls and advances only after an
 * acknowledged frame, so later sends continue the numbering. Any exception ends the run, and the
 * cursor and socket are closed in every case.
 */
package com.talrovik.android.widget.database;

import android.database.Cursor;

import de.talrovik.android.inviu.routes.util.CryptoHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends the clock events that the PIN clock recorded (PinCodeReport rows, oldest first) to the
 * M2M server, as the app sends its route points there: the device identifies itself by its
 * serial, then each event goes out as one text frame and its row is deleted once the server
 * acknowledges it with an acknowledgement frame (type "54"), as it acknowledges the app's other
 * texts. Rows that are not acknowledged stay for the next call.
 */
public class MessageSender {

    private static MessageSender instance;

    /**
     * A two-digit frame counter from 0 to 99, kept for the life of the singleton.
     */
    private int sequenceNumber = 0;

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        return instance;
    }

    /**
     * @param productionVersion true sends to the production server, false to the test server
     */
    public synchronized void sendMessages3(String serial, boolean productionVersion) {
        PinCodeDatabase database = PinCodeDatabase.getInstance();
        Cursor reports = database.getPinReports();
        // Without a cursor there is no work and no connection is opened.
        if (reports == null) {
            return;
        }
        Socket socket = new Socket();
        try {
            // An empty cursor skips the connection entirely, so no login is sent.
            if (reports.moveToFirst()) {
                // Both connect and each read wait at most 5000 ms; a timeout raises an exception
                // that is caught below, and the remaining rows stay in place.
                socket.connect(productionVersion ? new InetSocketAddress("m2m.example", 50208)
                        : new InetSocketAddress("test.m2m.example", 50209), 5000);
                socket.setSoTimeout(5000);
                OutputStream output = socket.getOutputStream();
                InputStream input = socket.getInputStream();
                // The login text holds the full serial and ends with a zero byte; no reply is read
                // before the first report goes out.
                output.write(("00" + serial + "|||1\0").getBytes(StandardCharsets.US_ASCII));
                do {
                    output.write(buildReportFrame(serial, reports));
                    // There is one read per frame. Bytes 6 and 7 of the answer hold the reply
                    // type, at the same position as the type in buildReportFrame, so a reply
                    // shorter than 8 bytes or of any other type stops the loop and keeps the row.
                    byte[] answer = new byte[4096];
                    if (input.read(answer) < 8 || answer[6] != '5' || answer[7] != '4') {
                        break;
                    }
                    // Wraps after 99, e.g. 98 then 99 then 0, so the number always fits the
                    // frame's two digits.
                    sequenceNumber = (sequenceNumber == 99 ? 0 : sequenceNumber + 1);
                    // The row is deleted by its ID column, and only after its acknowledgement.
                    database.deletePinReport(reports.getLong(reports.getColumnIndex("ID")));
                } while (reports.moveToNext());
            }
        } catch (Exception e) {
            // also a serial shorter than six digits, so a caller's thread is not ended by it
            WidgetResources.logger.logException(MessageSender.class.getSimpleName(), "sendMessages3", e);
        } finally {
            // reports cannot be null here, because the method returned earlier in that case.
            reports.close();
            try {
                socket.close();
            } catch (IOException e) {
                WidgetResources.logger.logException(MessageSender.class.getSimpleName(), "sendMessages3", e);
            }
        }
    }

    /**
     * A text frame as the app's M2M messages use it: length, three zero bytes, two-digit sequence
     * number, type "51", the last six digits of the serial, the event's values separated by commas
     * (event code, driver id, PIN type, event time, GPS time, latitude, longitude, fix, speed,
     * course, satellites, hdop, height, mileage, status, ignition) and a closing zero byte.
     */
    private byte[] buildReportFrame(String serial, Cursor report) {
        StringBuilder text = new StringBuilder();
        // A comma inside the decrypted driver id is sent as \, so it cannot split the
        // comma-separated fields.
        text.append(report.getInt(report.getColumnIndex("eventCode")))
                .append(',').append(CryptoHelper.decrypt(report.getString(report.getColumnIndex("driverId"))).replace(",", "\\,"))
                .append(',').append(CryptoHelper.decrypt(report.getString(report.getColumnIndex("pinType"))));
        for (String column : new String[] {"eventTime", "gpsTime", "latitude", "longitude", "fix", "speed", "course",
                "noSat", "hdop", "height", "mileage", "status", "ignition"}) {
            text.append(',').append(report.getString(report.getColumnIndex(column)));
        }
        byte[] payload = text.toString().getBytes(StandardCharsets.UTF_8);
        // For example, the serial 0012345678 gives 345678.
        byte[] serialBytes = serial.substring(serial.length() - 6).getBytes(StandardCharsets.US_ASCII);
        String messageNumber = String.format("%02d", sequenceNumber);

        // A new byte array is all zeros, so bytes 1 to 3 and the closing byte need no assignment.
        byte[] frame = new byte[8 + serialBytes.length + payload.length + 1];
        // Counts header bytes 4 to 7 plus the serial and payload, but not the length bytes or the
        // closing zero; e.g. 6 serial bytes and 80 payload bytes give 90.
        frame[0] = (byte) (serialBytes.length + payload.length + 4);
        frame[4] = (byte) messageNumber.charAt(0);
        frame[5] = (byte) messageNumber.charAt(1);
        frame[6] = (byte) '5';
        frame[7] = (byte) '1';
        System.arraycopy(serialBytes, 0, frame, 8, serialBytes.length);
        System.arraycopy(payload, 0, frame, 8 + serialBytes.length, payload.length);
        return frame;
    }
}
