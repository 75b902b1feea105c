/*
 * Drives route recording end to end under Robolectric. Main and RoutesService are started by hand,
 * and simulated GPS fixes, satellite status and NMEA sentences go through the shadow
 * LocationManager. The tests then read RoutesService.database, the status text fields and static
 * flags such as AppMain.pendingConfirm and FilterMode.rejectionReason. Each fix() waits until
 * TestSupport.locationBusy() reports the service idle, so the next step sees the fix fully
 * handled. Settings go through AppMain.preferences before startMap or between fixes. The
 * permission tests open Main without location access to go through its dialogs.
 */
package de.talrovik.android.inviu.routes.services;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.FilterMode;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Routes;

/**
 * Recording a route from the map screen: the Record button, fixes to points, the timer, distance
 * and ignition points, NMEA sentences, the location permission and the ongoing notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed location manager that every simulated fix and satellite status goes through.
     */
    private LocationManager gps;
    /**
     * Set by openMain or by the notification test; text() and the button clicks read from it.
     */
    private Main main;

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Skips the first-start screens.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        // the device: a charging battery (the power saving leaves the GPS on) and the GPS switched on
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The same manager that Main and the service use, with the GPS provider switched on.
        gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void recordButtonRecordsFixesAsARouteThatTheRoutesListShows() throws Exception {
        startMap();
        View record = main.findViewById(R.id.item_recording);
        // The first click starts recording: pendingConfirm turns true and the button shows the
        // stop icon.
        record.performClick();
        assertTrue(AppMain.pendingConfirm);
        assertEquals(R.drawable.icon_mb_stop_recording, icon(record));

        long start = System.currentTimeMillis();
        // Three fixes 0.001° of latitude apart, about 111 m each, taken 10 s apart at 10 m/s.
        fix(52.5, 13.4, 10, 0, start);
        fix(52.501, 13.4, 10, 30, start + 10000);
        fix(52.502, 13.4, 10, 60, start + 20000);
        // All three are stored under the route whose id is AppMain.lastPollMillis.
        assertEquals(3, count("SELECT * FROM RouteData WHERE routeId=" + AppMain.lastPollMillis));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the status fields' refresh
        // 10 m/s shows as 36.0 km/h. The altitude 40 and accuracy 5 come from location(), and the
        // coordinates come from the last fix with six decimals.
        assertEquals("36.0", text(R.id.tvSpeed));
        assertEquals("40 m", text(R.id.tvAltitude));
        assertEquals("52.502000", text(R.id.tvLatitude));
        assertEquals("13.400000", text(R.id.tvLongitude));
        assertEquals("3.0", text(R.id.tvRecorded));
        assertEquals("5 m", text(R.id.tvAccuracy));

        // The second click stops recording and turns the icon back.
        record.performClick();
        assertFalse(AppMain.pendingConfirm);
        assertEquals(R.drawable.icon_mb_start_recording, icon(record));
        try (Cursor route = RoutesService.database.query("SELECT startDate, endDate, distance FROM Route")) {
            assertEquals(1, route.getCount());
            route.moveToFirst();
            // Start and end dates are stored in seconds: the first and last fix times divided by
            // 1000.
            assertEquals(start / 1000, route.getLong(0));
            assertEquals((start + 20000) / 1000, route.getLong(1));
            // Two steps of about 111.2 m give 222.4 m, within 1 m, which the list shows rounded as
            // 0.2 km.
            assertEquals(222.4, route.getDouble(2), 1);
        }
        assertTrue(routesList().contains("0.2 km"));
    }

    @Test
    public void stopWithoutPointsLeavesNoRouteAndZeroFixesStoreNothing() throws Exception {
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        // A fix at 0, 0 is rejected with POSITION0 and stores nothing.
        fix(0, 0, 10, 0, System.currentTimeMillis());
        assertEquals(FilterMode.RejectionReason.POSITION0, FilterMode.rejectionReason);
        // Stopping a recording with no points leaves no route row either.
        main.findViewById(R.id.item_recording).performClick();
        assertEquals(0, count("SELECT * FROM RouteData"));
        assertEquals(0, count("SELECT * FROM Route"));
    }

    @Test
    public void fixWhileTheServiceIsBusyIsDropped() throws Exception {
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        long now = System.currentTimeMillis();
        // Both fixes are delivered inside this block, so the second arrives while the first is
        // unfinished. The second fix is dropped, not queued.
        synchronized (RoutesService.database) {   // the first fix's worker waits for the database
            shadowOf(gps).simulateLocation(location(52.5, 13.4, 10, 0, now));
            shadowOf(gps).simulateLocation(location(52.501, 13.4, 10, 30, now + 10000));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released, the first fix completes, and only its latitude, 52.5, is
        // stored.
        TestSupport.idleUntil("the first fix handled", () -> !TestSupport.locationBusy());
        try (Cursor points = RoutesService.database.query("SELECT lat FROM RouteData")) {
            assertEquals(1, points.getCount());
            points.moveToFirst();
            assertEquals(52.5, points.getDouble(0), 0);
        }
    }

    @Test
    public void aDatabaseOverItsSizeLimitStoresNoPointUntilTheLimitIsRaised() throws Exception {
        startMap();
        // With the limit set to "0", the first fix stores nothing.
        AppMain.preferences.edit().putString("edit_maxdatabasesize", "0").commit();
        main.findViewById(R.id.item_recording).performClick();
        long now = System.currentTimeMillis();
        fix(52.5, 13.4, 10, 0, now);
        assertEquals(0, count("SELECT * FROM RouteData"));

        // Raising the limit lets the next fix be stored without restarting the recording.
        AppMain.preferences.edit().putString("edit_maxdatabasesize", "100").commit();
        fix(52.501, 13.4, 10, 30, now + 10000);
        assertEquals(1, count("SELECT * FROM RouteData WHERE routeId=" + AppMain.lastPollMillis));
    }

    @Test
    public void timerStoresAPointWhenNoFixMadeOne() throws Exception {
        // Set before startMap, so the service starts with a timer setting of 1.
        AppMain.preferences.edit().putInt("list_time_new", 1).commit();
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        // A standing fix at speed 0. The wait polls until the timer has written a row with status
        // 5 and this fix's latitude.
        fix(52.5, 13.4, 0, 0, System.currentTimeMillis());
        TestSupport.idleUntil("a timer point", () -> count("SELECT * FROM RouteData WHERE status=5 AND lat=52.5") > 0);
    }

    @Test
    public void distanceRecordingStoresPointsByTheDistanceForTheSpeed() throws Exception {
        // DistanceOption's settings: 200 m up to 30 km/h, 300 m up to 50 km/h
        AppMain.preferences.edit().putInt("list_DistanceA", 200).putInt("list_DistanceB", 300).commit();
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        long now = System.currentTimeMillis();
        float[] speeds = {5, 5, 5, 10, 10, 10};   // m/s: 18 km/h, then 36 km/h; fixes 111 m apart
        // Fix i lies 111·i m north. Fix 0 is stored as the start, and fix 2 is stored at 222 m,
        // past 200 m at 18 km/h. Fixes 3 and 4 lie 111 m and 222 m past it, under the 300 m for 36
        // km/h, and fix 5 is stored at 333 m.
        for (int i = 0; i < speeds.length; i++) fix(52.5 + i * 0.001, 13.4, speeds[i], 0, now + i * 10000);
        try (Cursor points = RoutesService.database.query("SELECT lat FROM RouteData ORDER BY ID")) {
            assertEquals(3, points.getCount());   // the start, after 222 m at 18 km/h, after 333 m at 36 km/h
            points.moveToPosition(1);
            assertEquals(52.502, points.getDouble(0), 1e-9);
            points.moveToPosition(2);
            assertEquals(52.505, points.getDouble(0), 1e-9);
        }

        // With distance recording off, four more fixes at 36 km/h store nothing, though fix 9 is
        // 444 m past the last point.
        AppMain.preferences.edit().putBoolean("toggle_activeDistanceRecording", false).commit();
        for (int i = 6; i < 10; i++) fix(52.5 + i * 0.001, 13.4, 10, 0, now + i * 10000);
        assertEquals(3, count("SELECT * FROM RouteData"));
    }

    @Test
    public void ignitionIsOnAboveTheSpeedForItsTimeAndOffBelowTheOffSpeed() throws Exception {
        // Both ignition times are 1, so each state must last a little over a second.
        AppMain.preferences.edit().putInt("list_ignitionontime", 1).putInt("list_ignitionofftime", 1).commit();
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        long now = System.currentTimeMillis();
        // At 72 km/h, but a single fast fix does not yet turn the ignition on.
        fix(52.5, 13.4, 20, 0, now);   // 72 km/h
        assertEquals(0, RoutesService.ignitionFlags);
        // After 1.1 s of wall time, a second fast fix turns it on and stores one row with status 3
        // and ignition 8.
        Thread.sleep(1100);
        fix(52.5, 13.4, 20, 0, now + 10000);
        assertEquals(1, count("SELECT * FROM RouteData WHERE status=3 AND ignition=8"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the refresh, the status field shows the localized on text.
        assertEquals(AppMain.getLocaleManager().getString("map_details_ignition_on"), text(R.id.tvIgnition));

        // Two standing fixes 1.1 s apart turn it off and store a row with status 4 and ignition 0.
        fix(52.5, 13.4, 0, 0, now + 20000);
        Thread.sleep(1100);
        fix(52.5, 13.4, 0, 0, now + 30000);
        assertEquals(1, count("SELECT * FROM RouteData WHERE status=4 AND ignition=0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AppMain.getLocaleManager().getString("map_details_ignition_off"), text(R.id.tvIgnition));
    }

    @Test
    public void oldFixesTurnTheIgnitionOffWithoutWaiting() throws Exception {
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        long old = System.currentTimeMillis() - 120000;   // older than list_ignitionofftime (60 s)
        fix(52.5, 13.4, 0, 0, old);
        // Two old standing fixes are enough, without the 1.1 s sleep that the other ignition test
        // needs.
        fix(52.5, 13.4, 0, 0, old + 1000);
        assertEquals(1, count("SELECT * FROM RouteData WHERE status=4"));
    }

    @Test
    public void nmeaSentencesGiveTheFixTimeAndTheDopsAndSatellitesReachTheMapScreen() throws Exception {
        startMap();
        main.findViewById(R.id.item_recording).performClick();
        // Rounded down to a whole second, because the RMC sentence carries only whole seconds
        // (".00"). sat_time, in seconds, then equals gpsTime / 1000 exactly.
        long gpsTime = System.currentTimeMillis() / 1000 * 1000 - 5000;
        // A GSA sentence with fix mode 3 and five listed satellites. Under NMEA, its last three
        // numbers are PDOP 2.5, HDOP 1.3 and VDOP 2.1.
        nmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        nmea(rmc(gpsTime));
        // The fix's own time is 7 s after the RMC time, so the asserted sat_time shows that the
        // stored time came from the sentence.
        fix(52.5, 13.4, 10, 0, gpsTime + 7000);
        assertEquals(1, count("SELECT * FROM RouteData WHERE sat_time=" + gpsTime / 1000));

        nmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,30.0,25.0,2.1*39");   // a poor HDOP: the fix is not used
        nmea(rmc(gpsTime + 10000));
        // The fix is rejected with DOP, which leaves the single earlier row.
        fix(52.501, 13.4, 10, 0, gpsTime + 10000);
        assertEquals(FilterMode.RejectionReason.DOP, FilterMode.rejectionReason);
        assertEquals(1, count("SELECT * FROM RouteData"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // These match satellites(): five in view, four used.
        assertEquals("5", text(R.id.tvInView));
        assertEquals("4", text(R.id.tvInUse));
    }

    @Test
    public void withoutLocationPermissionMainAsksAndARefusalLeadsToTheSettingsHint() throws Exception {
        // No location permission was granted, so Main opens the dialog about background location
        // access.
        openMain();
        Dialog ask = TestSupport.dialogShown();
        assertTrue(TestSupport.textOf(ask.getWindow().getDecorView())
                .contains(AppMain.getLocaleManager().getString("dialog_background_location_access_title")));
        // While that dialog asks, the Record button does not start a recording.
        main.findViewById(R.id.item_recording).performClick();
        assertFalse(AppMain.pendingConfirm);

        // Yes requests fine and coarse location together.
        ask.findViewById(R.id.btnYes).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Both denied, so a second dialog shows the manual-enable hint.
        Dialog hint = TestSupport.dialogShown();
        assertTrue(TestSupport.textOf(hint.getWindow().getDecorView())
                .contains(AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableLocation")));
    }

    @Test
    public void grantedLocationPermissionTurnsTheGpsOnAndRecordingStarts() throws Exception {
        openMain();
        Dialog ask = TestSupport.dialogShown();
        ask.findViewById(R.id.btnYes).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Granted in the shadow as well, because the result callback alone does not change what
        // permission checks return.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The dialog closes, and the GPS gets a location listener.
        assertFalse(ask.isShowing());
        assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        satellites();

        main.findViewById(R.id.item_recording).performClick();
        assertTrue(AppMain.pendingConfirm);
        fix(52.5, 13.4, 10, 0, System.currentTimeMillis());
        assertEquals(1, count("SELECT * FROM RouteData"));
    }

    @Test
    public void ongoingNotificationOnMainsStartAndWhileRecordingOpensMain() throws Exception {
        // With permissions granted, the notification exists right after Main's setup, before the
        // service is started.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        main = Robolectric.buildActivity(Main.class).setup().get();
        tapNotificationOpensMain();

        // With the service started and recording on, the notification is awaited again and must
        // still open Main.
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        main.findViewById(R.id.item_recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil("the recording notification", () -> notification() != null);
        tapNotificationOpensMain();
    }

    private Notification notification() {
        // The notification that the service posts under its own id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RoutesService.notificationId);
    }

    private void tapNotificationOpensMain() throws Exception {
        Notification shown = notification();
        // The notification must be ongoing, and its content intent must start Main.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        shown.contentIntent.send();
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the map screen as the start does, and starts the service that it asks for. */
    private void openMain() {
        main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // The service that Main asked for is started by hand.
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The map screen with location permission: the service turns the GPS on; 4 of 5 satellites are used. */
    private void startMap() throws InterruptedException {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        openMain();
        // Polls up to 40 rounds of 250 ms looper time plus a 20 ms sleep, about 10 s of looper
        // time, until the service has registered a location listener. It does not fail if none
        // comes.
        for (int i = 0; i < 40 && shadowOf(gps).getLocationUpdateListeners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        satellites();
    }

    /** 5 satellites in view, 4 of them used in the fix. */
    private void satellites() {
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int i = 1; i <= 5; i++) {
            // usedInFix is i < 5, so satellite 5 is only in view.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i < 5, false, 0, false, 0);
        }
        shadowOf(gps).simulateGnssStatus(satellites.build());
        // Idling delivers the status to the listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location location(double lat, double lng, float speed, float bearing, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        // A fixed altitude of 40 and accuracy of 5, the values the status fields are asserted to
        // show.
        fix.setAltitude(40);
        fix.setAccuracy(5);
        fix.setTime(time);
        return fix;
    }

    /** A GPS fix (m/s, degrees, ms), waiting until the service has handled it. */
    private void fix(double lat, double lng, float speed, float bearing, long time) throws InterruptedException {
        shadowOf(gps).simulateLocation(location(lat, lng, speed, bearing, time));
        // Waits on the service's busy flag rather than the looper alone, because fixes are handled
        // by a worker off the main thread.
        TestSupport.idleUntil("the fix handled", () -> !TestSupport.locationBusy());
    }

    private void nmea(String sentence) {
        shadowOf(gps).simulateNmeaMessage(sentence, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An RMC sentence whose UTC time and date are the given time. */
    private static String rmc(long time) {
        // Text in single quotes is literal, so only HHmmss and ddMMyy vary; every other field is
        // the same in each sentence.
        SimpleDateFormat format = new SimpleDateFormat("HHmmss.00',A,5230.000,N,01324.000,E,19.4,0.0,'ddMMyy',,,A*00'",
                Locale.ROOT);
        // RMC times are UTC, and the local zone would shift both the time and the date.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "$GPRMC," + format.format(new Date(time));
    }

    private static int count(String query) {
        // Runs the query on the service's database and counts its rows.
        try (Cursor rows = RoutesService.database.query(query)) {
            return rows.getCount();
        }
    }

    /** The resource of the icon that a toolbar button shows. */
    private static int icon(View button) {
        // Returns the resource id of the first compound drawable, or else of the background, so
        // buttons that draw their icon either way are covered.
        for (android.graphics.drawable.Drawable icon : ((TextView) button).getCompoundDrawables()) {
            if (icon != null) return shadowOf(icon).getCreatedFromResId();
        }
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens the Routes list through the app menu and returns what its rows show once loaded. */
    private String routesList() throws InterruptedException {
        // The list loads its rows after setup, so the test waits until their text contains " km".
        main.findViewById(R.id.item_myroutes).performClick();
        Routes routes = Robolectric.buildActivity(Routes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup rows = routes.findViewById(R.id.listOfRoutes);
        TestSupport.idleUntil("the routes list", () -> TestSupport.textOf(rows).contains(" km"));
        return TestSupport.textOf(rows);
    }
}
