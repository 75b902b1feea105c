package de.talrovik.android.inviu.routes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {
    public static Context appContext;

    public static SharedPreferences preferences;

    public static boolean loggingEnabled = true;

    public static class MapItem {
        public ItemType type;
        public Integer geonoteId;
        public Integer messageId;
        public Integer pictureId;
        public Integer poiId;
        public Integer trackableId;
        public GeoPoint point;
        public boolean isMyself;

        /**
         * Only the id field matching the type is set; the others stay null. MYSELF keeps the id
         * unused and sets isMyself instead.
         */
        public MapItem(ItemType type, int id) {
            this.type = type;
            switch (type) {
                case GEONOTE:
                    geonoteId = id;
                    break;
                case MESSAGE:
                    messageId = id;
                    break;
                case PICTURE:
                    pictureId = id;
                    break;
                case POI:
                    poiId = id;
                    break;
                case TRACKABLE:
                    trackableId = id;
                    break;
                case MYSELF:
                    isMyself = true;
                    break;
                default:
                    // nothing to do
            }
        }

        /**
         * An item for a bare position with no linked object.
         */
        public MapItem(GeoPoint point) {
            type = ItemType.NONE;
            this.point = point;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, so changes to it affect the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without their own bitmap are rendered at intrinsic size into a new
            // ARGB_8888 bitmap. A drawable reporting a width or height of -1, such as a plain
            // color, makes createBitmap throw.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Created lazily on first use, so appContext must already be set by then.
     */
    public static LocalizedStrings getLocaleManager() {
        if (localeResources == null) {
            localeResources = new LocalizedStrings(appContext, "lang_support_codes");
            localeResources.setLanguageCodeProvider(new LocalizedStrings.LanguageCodeProvider() {
                @Override
                public String getLanguageCode() {
                    // The provider may run before preferences is assigned, so it loads the default
                    // preferences itself.
                    if (preferences == null) {
                        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    }
                    // Falls back to the device locale's language when no language has been chosen.
                    return preferences.getString("list_language", appContext.getResources().getConfiguration().locale.getLanguage());
                }
            });
        }

        return localeResources;
    }

    /**
     * Fetches the user's roles and stores whether the messenger and pin roles are active in the
     * shared preferences.
     */
    public static void checkMessengerRole2(final String authID, final String authPassword) {
        long rx = 0, tx = 0;
        boolean success = true;
        // once the roles have arrived, a later failure keeps the roles read so far
        boolean rolesReceived = false;
        boolean isMessengerRoleActivated = false;
        boolean isPinRoleActivated = false;
        try {
            // Traffic counters are sampled before and after the request so the logged figures are
            // the byte deltas for this call. Where TrafficStats is not available the error is
            // logged and the counters stay at zero.
            try {
                rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
                tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
            } catch (NoClassDefFoundError e) {
                logException(e);
            }
            String rolesUrl = baseUrl + "fleetControl/api/v0.1/users/roles";
            String authorization = fetchAuthToken(authID, authPassword, false);

            Request request = new Request.Builder().url(rolesUrl).addHeader("Authorization", authorization).build();
            Response response;
            // The body is read only on status 200; any other code is logged and counts as failure.
            if ((response = getHttpClient().newCall(request).execute()).code() != 200) {
                logMessage(response.message());
                success = false;
            } else {
                InputStream responseContent = response.body().byteStream();
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[4096];

                // Reads the whole body into memory in 4096-byte chunks before parsing it as a JSON
                // array.
                while ((nRead = responseContent.read(data)) != -1) {
                    responseBuffer.write(data, 0, nRead);
                }
                JSONArray jsonArray = new JSONArray(responseBuffer.toString());
                logMessage("checkMessengerRole():\n" + responseBuffer.toString());
                rolesReceived = true;
                // Any role id other than 13 or 15 is ignored; an empty array stores both flags as
                // false.
                for (int counter = 0; counter < jsonArray.length(); counter++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(counter);
                    int roleId = jsonObject.getInt("id");
                    if (roleId == 13) {
                        isPinRoleActivated = true;
                    }
                    if (roleId == 15) {
                        isMessengerRoleActivated = true;
                    }
                }
            }
            try {
                rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - rx;
                tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - tx;
            } catch (NoClassDefFoundError e) {
                logException(e);
            }
            TrafficMonitor.logTraffic("checkMessengerRole()", rx, tx);
        } catch (SocketTimeoutException ste) {
            logException(ste);
            // A failure after the roles were parsed, such as while sampling traffic counters,
            // still lets the flags read so far be saved.
            if (!rolesReceived) {
                success = false;
            }
        } catch (Exception e) {
            logException(e);
            if (!rolesReceived) {
                success = false;
            }
        }

        // Saved only when the roles call did not fail before a response was read; a non-200
        // status, or an error before the roles arrived, leaves the stored flags as they were.
        if (success) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isMessengerRoleActivated", isMessengerRoleActivated);
            editor.putBoolean("isPinRoleActivated", isPinRoleActivated);
            editor.commit();
        }
    }

    static class RefreshHandler extends Handler {
        public RefreshHandler() {
            // Starts the one-second cycle only while the main screen is still initializing or is
            // asked to keep refreshing.
            if(!Main.initDone || Main.keepRefreshing) {
                scheduleNext(1000);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Log rotation runs on a worker thread so the handler's looper thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    rotateLogFile(isBusy);
                    scheduleNext(1000);
                }
            }).start();
        }

        /**
         * Removing pending messages first keeps at most one refresh queued, even when called from
         * the constructor and the worker thread.
         */
        public void scheduleNext(long delay) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    private static LocalizedStrings localeResources;

    public static int retryCount = 0;

    private static boolean isBusy = false;

    private static String baseUrl;
}
