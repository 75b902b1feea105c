/*
 * Downloads one binary status blob covering all devices and writes its records into the friends
 * database. fetchDevices builds an authorised request, reads the whole body into memory, and
 * records the bytes sent and received from traffic counters taken before and after the request. It
 * hands a 200 body to parseStatusRecords unless the body looks like an HTML or status-code error
 * page. The parser walks fixed-layout records and, for each one, finds or creates a friend by
 * serial, checks geonote entry and exit, stores the new location, optionally reverse-geocodes an
 * address, and reloads the friend on a background thread. Failures reset AppMain.pendingRequestId
 * to -1 and put a message in AppMain.registerErrorMessage. Both methods rely on the shared
 * RoutesService.database.
 */
package de.talrovik.android.inviu.routes;

import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.util.Log;

import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.osmdroid.util.GeoPoint;

/**
 * Fetches the status records of all devices from the web API and stores them.
 *
 * @see RoutesService
 */
public class ServerConfig {
    /**
     * This is evaluated once, when the class initialises, from the value Main.initDone has at that
     * moment. Later changes to initDone do not switch the URL.
     */
    public static String baseUrl = Main.initDone ? "https://api.example" : "https://test-api.example";

    /**
     * Returns true when the web toggle is off, or when the server answered 200, even if the body
     * was then rejected. Returns false for any other status code or any exception.
     */
    public static boolean fetchDevices(final Context context, String username, String password, boolean updateAliases) {
        try {
            // With the toggle off, nothing is fetched and the skip counts as success.
            if (AppMain.preferences.getBoolean("toggle_inviuWeb", true)) {
                try {
                    long uidRxBytes = 0;
                    long uidTxBytes = 0;

                    try {
                        // These are the counter values before the request. If the class is
                        // unavailable, they stay 0.
                        uidRxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
                        uidTxBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
                    } catch (NoClassDefFoundError e) {
                        AppMain.logException(e);
                    }

                    String apiEndpoint = baseUrl + "/api/device/all/status?";

                    Request request = new Request.Builder()
                            .url(apiEndpoint)
                            .addHeader("Accept", "application/octet-stream")
                            .addHeader("Authorization", AppMain.fetchAuthToken(username, password, false))
                            .build();

                    // This is a synchronous OkHttp call, so it blocks the calling thread until the
                    // response arrives.
                    Response response = AppMain.getHttpClient().newCall(request).execute();
                    InputStream responseStream = response.body().byteStream();
                    ByteArrayOutputStream responseContent = new ByteArrayOutputStream();
                    int c;
                    byte[] b = new byte[4096];
                    // The body is copied in 4096-byte chunks until end of stream, whatever the
                    // status code, so traffic is recorded for failed responses too.
                    while ((c = responseStream.read(b)) != -1) {
                        responseContent.write(b, 0, c);
                    }

                    AppMain.logMessage("InViuAPIHelper.getDevices() content:\n" + responseContent.toString());

                    try {
                        // The difference from the earlier readings is the traffic caused by this
                        // request.
                        uidRxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - uidRxBytes;
                        uidTxBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - uidTxBytes;
                    } catch (NoClassDefFoundError e) {
                        AppMain.logException(e);
                    }

                    TrafficMonitor.recordTraffic("getDevices()", uidRxBytes, uidTxBytes);

                    // Only status 200 counts as success.
                    if (response.code() == 200) {
                        AppMain.logMessage("InViuAPIHelper.getDevices():\n" + responseContent.toString());

                        // if not error message (Status Code) or HTML error
                        if (responseContent.size() > 0 && !responseContent.toString().contains("</html>")
                                && !responseContent.toString().contains("Status Code:")) {
                            parseStatusRecords(context, responseContent.toByteArray(), updateAliases);
                        } else {
                            AppMain.logMessage("InViuAPIHelper.getDevices(): INVALID CONTENT!");
                        }
                        return true;
                    } else {
                        return false;
                    }
                } catch (SocketTimeoutException e2) {
                    // A timeout sets the localised no-connection message, while other exceptions
                    // set their own message.
                    AppMain.pendingRequestId = -1;
                    AppMain.registerErrorMessage = AppMain.getLocaleManager().getString("check_credentials_noconnection");
                } catch (Exception ex) {
                    AppMain.pendingRequestId = -1;
                    AppMain.registerErrorMessage = ex.getMessage();
                    AppMain.logException(ex);
                }
                return false;
            }
            return true;
        } catch (Exception ex) {
            AppMain.pendingRequestId = -1;
            AppMain.registerErrorMessage = ex.getMessage();
            AppMain.logException(ex);
        }
        return false;
    }

    /**
     * Each record is a 7-byte serial, a 4-byte date, a 4-byte longitude, a 4-byte latitude, a
     * 1-byte svm value and an alias ended by a zero byte. A record cut short throws
     * ArrayIndexOutOfBoundsException, which reaches fetchDevices' catch. Records processed before
     * that point remain stored.
     */
    private static void parseStatusRecords(final Context context, byte[] responseContent, boolean updateAliases) {
        int i = 0;
        Byte b0 = (byte) 0;

        while (i < responseContent.length) {

            /*****************************
             * SERIAL
             *****************************/
            byte[] serialB = new byte[7];
            serialB[0] = responseContent[i++];
            serialB[1] = responseContent[i++];
            serialB[2] = responseContent[i++];
            serialB[3] = responseContent[i++];
            serialB[4] = responseContent[i++];
            serialB[5] = responseContent[i++];
            serialB[6] = responseContent[i++];
            // BigInteger reads the bytes as big-endian two's complement. For example, 00 00 00 00
            // 00 01 2C gives the serial "300".
            final String serial = Long.toString(new BigInteger(serialB).longValue());

            /*****************************
             * DATE
             *****************************/
            byte[] dateB = new byte[4];
            dateB[0] = responseContent[i++];
            dateB[1] = responseContent[i++];
            dateB[2] = responseContent[i++];
            dateB[3] = responseContent[i++];

            // a zero date ends the records
            if (new BigInteger(dateB).longValue() == 0) {
                return;
            }

            // The value is scaled by 1000 before being stored. For example, a raw 5 becomes 5000.
            Long iDate = new BigInteger(dateB).longValue() * 1000;

            /*****************************
             * LONGITUDE
             *****************************/
            byte[] longitudeB = new byte[4];
            longitudeB[0] = responseContent[i++];
            longitudeB[1] = responseContent[i++];
            longitudeB[2] = responseContent[i++];
            longitudeB[3] = responseContent[i++];
            // This is a signed 32-bit value that is later divided by 100000. For example, 1234567
            // becomes 12.34567.
            Double longitude = new BigInteger(longitudeB).doubleValue();

            /*****************************
             * LATITUDE
             *****************************/
            byte[] latitudeB = new byte[4];
            latitudeB[0] = responseContent[i++];
            latitudeB[1] = responseContent[i++];
            latitudeB[2] = responseContent[i++];
            latitudeB[3] = responseContent[i++];
            Double latitude = new BigInteger(latitudeB).doubleValue();

            /*****************************
             * SVM
             *****************************/
            Integer svm = (int) (responseContent[i++] & 0xFF);
            // Any nonzero svm gives inPocket 8, and zero gives 0.
            int inPocket = (svm > 0) ? 8 : 0;

            /*****************************
             * ALIAS
             *****************************/
            ArrayList<Byte> aliasList = new ArrayList<Byte>();

            // Alias bytes are collected up to the zero byte or the end of the buffer. The
            // terminator is not consumed here but skipped at the end of the loop.
            while (i < responseContent.length && (char) responseContent[i] != b0) {
                aliasList.add(responseContent[i++]);
            }

            Byte[] aliasByteArray = new Byte[aliasList.size()];
            aliasList.toArray(aliasByteArray);
            byte[] bytesAlias = new byte[aliasList.size()];

            for (int n = 0; n < bytesAlias.length; n++) {
                bytesAlias[n] = aliasByteArray[n];
            }

            String alias = "";

            try {
                // The bytes are decoded as UTF-8, backslashes are removed, and the result is
                // trimmed. If decoding fails, the alias stays empty.
                alias = new String(bytesAlias, "UTF8").replace("\\", "").trim();
            } catch (Exception e) {
            }

            Long friendId = RoutesService.database.findFriendIdBySerial(serial);

            // if no id found (unknown friend) - create a new one
            if (friendId == -1) {
                // An unknown serial gets a new friend row using the decoded alias.
                friendId = RoutesService.database.insertFriend(alias, "", "", null, null, "", 1, serial, 1, null, 1, null);

            } else {
                if (updateAliases) {
                    // An empty alias is passed to the update as null instead of an empty string.
                    if (alias.equals("")) {
                        alias = null;
                    }
                    RoutesService.database.updateFriend(friendId.intValue(), alias, null, null, null, null, "", 1, serial, 1, null);
                }
            }

            Log.e("trafficMonitor", serial + "|" + iDate + "|" + latitude + "|" + longitude + "|" + svm + "|" + alias);

            // if friend is valid, then update position and address
            if (friendId != -1) {
                // get last position of friend
                try {
                    Cursor cursor = RoutesService.database.query("SELECT lat, lng FROM Friends WHERE ID = " + friendId.intValue());
                    // If the friend has no row, the previous position defaults to 0,0.
                    double[] lastLatLng = new double[]{0, 0};

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        lastLatLng[0] = cursor.getDouble(cursor.getColumnIndex("lat"));
                        lastLatLng[1] = cursor.getDouble(cursor.getColumnIndex("lng"));
                    }

                    cursor.close();
                    // Both positions are in degrees, so the geonote check compares the stored
                    // position with the new one.
                    double[] newLatLng = new double[]{latitude / 100000d, longitude / 100000d};
                    AppMain.checkGeonotesEntryExit(context, friendId.intValue(), lastLatLng, newLatLng);

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }

                RoutesService.database.updateFriendLocation(friendId.intValue(), iDate, latitude / 100000d, longitude / 100000d, svm, inPocket, 0);

                // geocode address if the position is known
                if (latitude != 0 && longitude != 0) {
                    // define geocode point in microdegrees
                    GeoPoint geoPoint = new GeoPoint((int) (latitude / 100000d * 1E6), (int) (longitude / 100000d * 1E6));

                    if (AppMain.preferences.getBoolean("toggle_updateBlackboxAddress", true)) {
                        // When the preference is on (the default), reverse geocoding runs on the
                        // calling thread for each record.
                        String address = RoutesService.reverseGeocode(geoPoint, false, false, false);
                        RoutesService.database.updateFriendAddress(friendId.intValue(), address);
                    }
                }

                try {
                    // load friend by serial in new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Main.loadFriends(context, RoutesService.database.findFriendIdBySerial(serial).intValue());
                        }
                    }).start();
                } catch (Exception e) {
                }

            }
            // This skips the alias's zero terminator, so the next record's serial starts here.
            ++i;
        }
    }

}
