/*
 * Drives the app's fleet link (M2MHelper) against the server process that StandInServer runs.
 * Recorded route points must be uploaded and marked as transmitted, offline mode or a missing user
 * name must hold them back, an unanswered frame must leave the point in place and reopen the
 * connection, and texts queued on the server must become rows in Jobs. Each test starts with
 * freshApp and a reset server, opens the map with startApp and writes points straight into the
 * database with record. It advances the upload cycles with nextCycle and polls with until, then
 * reads back what the server got through received and the database through count.
 */
package de.talrovik.android.inviu.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** The fleet link (M2MHelper) against the stand-in M2M server: positions up, commands down, answers up. */
@RunWith(RobolectricTestRunner.class)
public class M2MHelperTest {

    /**
     * startApp registers this serial with the server, uploads must carry it, and queue addresses
     * every command to it.
     */
    public static final String SERIAL = "273000000123456";

    @Before
    public void freshStart() throws Exception {
        // freshApp comes first because it ends the last test's fleet link, which could otherwise
        // still post to the server after the reset.
        TestSupport.freshApp();
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void recordedPointsAreUploadedAndShownOnTheMap() throws Exception {
        Main main = startApp(true);
        record(52.52, 13.40);
        record(52.53, 13.41);
        // until gives up after 400 steps of 50 ms, which is 20 s of the app's time.
        until("two positions at the server", () -> received("m2m_position").length() == 2);
        JSONObject first = received("m2m_position").getJSONObject(0);
        // A tolerance of 0.00002° is about 2 m of latitude.
        assertEquals(52.52, first.getDouble("lat"), 0.00002);
        assertEquals(13.40, first.getDouble("lng"), 0.00002);
        assertEquals(SERIAL, first.getString("serial"));
        until("rows transmitted", () -> count("SELECT * FROM RouteData WHERE transmitted=0") == 0);
        assertTrue(AppMain.preferences.getLong("lastPointUploaded", 0) > 0);
        // One more second of looper time lets the map's counters refresh from the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", ((TextView) main.findViewById(R.id.tvUploaded)).getText().toString());
        // The transmission field must show something other than the "notavailable" text.
        assertNotEquals(AppMain.getLocaleManager().getString("notavailable"),
                ((TextView) main.findViewById(R.id.tvTransmission)).getText().toString());
    }

    @Test
    public void offlineModeOrNoUserNameSendsNothing() throws Exception {
        // Set before the app starts, so even the first cycle runs offline.
        AppMain.preferences.edit().putBoolean("toggle_offlineMode", true).commit();
        startApp(true);
        record(52.52, 13.40);
        // One cycle plus a second of real time passes with no position at the server.
        nextCycle();
        Thread.sleep(1000);
        assertEquals(0, received("m2m_position").length());

        AppMain.preferences.edit().putBoolean("toggle_offlineMode", false).commit();
        nextCycle();
        // Turning offline mode off lets the next cycle send the point that was held back.
        until("the point transmitted", () -> count("SELECT * FROM RouteData WHERE transmitted=0") == 0);

        // With the user name gone, the new point stays untransmitted and the server still has only
        // the earlier position.
        AppMain.preferences.edit().remove("edit_username").commit();
        record(52.53, 13.41);
        nextCycle();
        Thread.sleep(1000);
        assertEquals(1, received("m2m_position").length());
        assertEquals(1, count("SELECT * FROM RouteData WHERE transmitted=0"));
    }

    @Test
    public void anUnansweredPointStaysAndATimeoutReopensTheLink() throws Exception {
        startApp(true);
        // The server holds back one frame, so the position gets no answer; the read times out and
        // the link identifies again, which makes two identification frames.
        StandInServer.post("/stand-in/m2m/hold", "{\"frames\":1}");
        record(52.52, 13.40);
        until("a new connection after the read timed out", () -> received("m2m_identification").length() == 2);
        assertEquals(1, received("m2m_position").length());
        assertEquals(1, count("SELECT * FROM RouteData WHERE transmitted=0"));

        // The next cycle sends the point again over the new connection, so the server has two
        // positions in the end.
        nextCycle();
        until("the point transmitted", () -> count("SELECT * FROM RouteData WHERE transmitted=0") == 0);
        assertEquals(2, received("m2m_position").length());
    }

    @Test
    public void queuedCommandsLandAsStoredAndDeletesRemoveThem() throws Exception {
        startApp(true);
        // The first field is the command code and the rest are its values. The later NGF comes
        // back as lng 13.405 and lat 52.52: its numbers are read longitude first, in
        // hundred-thousandths of a degree (1340500 / 100000 = 13.405).
        queue("56F", "T-17", "3600", "Deliver pallets", "J-17", "Dock 4");
        queue("NGF", "T-17", "1340500", "5252000");
        queue("56N", "M-5", "Delay", "Road closed");
        queue("56S", "S-1", "On my way");
        queue("56S", "S-2", "Arrived");
        nextCycle();
        // The wait ends once both 56S texts are stored; the checks that follow take it that the
        // earlier texts in the same cycle are stored too.
        until("the five commands stored", () -> count("SELECT * FROM Jobs WHERE type='S'") == 2);
        try (Cursor job = RoutesService.database.query("SELECT * FROM Jobs WHERE type='J'")) {
            assertTrue(job.moveToFirst());
            assertEquals("T-17", job.getString(job.getColumnIndex("tno")));
            assertEquals("J-17", job.getString(job.getColumnIndex("jobNumber")));
            assertEquals("Deliver pallets", job.getString(job.getColumnIndex("description")));
            assertEquals(3600, job.getInt(job.getColumnIndex("timeout")));
            assertEquals(52.52, job.getDouble(job.getColumnIndex("lat")), 0.00001);
            assertEquals(13.405, job.getDouble(job.getColumnIndex("lng")), 0.00001);
            List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                    .getAllNotifications();
            // Two notifications are shown, and the first one opens Messages with the job's ID as
            // jobId.
            assertEquals(2, shown.size());
            Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(Messages.class.getName(), opens.getComponent().getClassName());
            assertEquals(job.getInt(job.getColumnIndex("ID")), opens.getIntExtra("jobId", 0));
        }
        assertEquals(1, count("SELECT * FROM Jobs WHERE type='M' AND description='Delay' AND messageText='Road closed'"));

        // The second batch: S-1 is deleted, the M row is deleted, the job gets an address and is
        // marked PROCESSED. S-2 must stay.
        queue("56S", "S-1", "DELETE");
        queue("56N", "0", "DELETE");
        queue("NAF", "T-17", "Berlin", "Unter den Linden ", "1", "10117");
        queue("56F", "T-17", "PROCESSED");
        nextCycle();
        until("the four commands taken", () -> count("SELECT * FROM Jobs WHERE serverState='PROCESSED'") == 1);
        assertEquals(0, count("SELECT * FROM Jobs WHERE type='M'"));
        assertEquals(1, count("SELECT * FROM Jobs WHERE type='S' AND tno='S-2'"));
        // no geocoding answers the address here: the job keeps the position it had
        assertEquals(1, count("SELECT * FROM Jobs WHERE type='J' AND serverState='PROCESSED' AND lat=52.52"));
    }

    /** Opens the map as a user who signed up before (or not), and starts the services it asks for. */
    public static Main startApp(boolean signedUp) throws Exception {
        // Registers SERIAL before Main starts, so the app's serial lookup can fetch it; the
        // idleUntil below waits for that.
        StandInServer.post("/stand-in/serials", "{\"serial\":\"" + SERIAL + "\"}");
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        if (signedUp) {
            // Without these credentials nothing is uploaded, as
            // offlineModeOrNoUserNameSendsNothing shows.
            AppMain.preferences.edit().putString("edit_username", "anna@example.org").putString("edit_password", "secret1").commit();
        }
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestSupport.idleUntil("a serial", () -> !SerialManager.getSerial().equals(""));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records started services without running them, so each intent for the app's
        // own package is built, created and started here; intents for other packages are skipped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
        }
        // The link counts as up once the server has received an identification.
        until("the link", () -> received("m2m_identification").length() > 0);
        return main;
    }

    /** A point as the recording stores it (fixes become points in the recording's own job). */
    public static void record(double lat, double lng) {
        // The point belongs to job 1, and its time is in seconds since the epoch.
        RoutesService.database.recordPoint(1L, System.currentTimeMillis() / 1000, lat, lng, 35L, 90f, 50f, 0, 3, 6, 5,
                "", 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 4, 0, 80, 0);
    }

    /** Has the fleet server hand a text to this device. */
    public static void queue(String... fields) throws Exception {
        StandInServer.post("/stand-in/m2m/queue", new JSONObject().put("serial", SERIAL)
                .put("fields", new JSONArray(fields)).toString());
    }

    /** Lets the app's clock run to its next 30 s upload cycle, which the running cycle sets as it ends. */
    public static void nextCycle() throws InterruptedException {
        // The running cycle posts its successor as message 0 on this handler, so hasMessages(0)
        // shows that the cycle has ended.
        Handler cycles = ReflectionHelpers.getStaticField(M2MHelper.class, "uploadHandler");
        TestSupport.idleUntil("the upload cycle's end", () -> cycles.hasMessages(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** Lets the app's clock run (its handlers post with delays) until the condition holds. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(what, condition, Duration.ofMillis(50), 400);
    }

    /**
     * Checked exceptions are wrapped in an AssertionError, so that received can be used inside the
     * BooleanSupplier lambdas passed to until.
     */
    public static JSONArray received(String kind) {
        try {
            return StandInServer.received(kind);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns only the number of rows; the cursor is closed by try-with-resources.
     */
    public static int count(String sql) {
        try (Cursor cursor = RoutesService.database.query(sql)) {
            return cursor.getCount();
        }
    }
}
