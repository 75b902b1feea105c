/*
 * Drives the app's settings screens through Robolectric and checks two things: that moving a
 * slider or tapping a preference stores the expected value in AppMain.preferences, and that the
 * running app reacts to it. Each test calls openSettings first, which builds Main, runs the
 * RoutesService that Main asked to start and opens Options from the toolbar. From there, tap or
 * click selects a list entry, next builds the activity that entry started, and slide drags a
 * RangeSeekBar to a step. openSettings fills the fields main and options, which tap reads, so it
 * must run before any other helper. Stored route points are checked through count, which queries
 * RoutesService.database.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.customcontrols.RangeSeekBar;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The settings' parameter screens: recording, ignition, distances, route colours. */
@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    /**
     * Robolectric's application, used here to grant permissions, send the battery broadcast and
     * reach the location service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings; null before it runs.
     */
    private Main main;
    /**
     * Set by openSettings and read by tap, so tap throws a NullPointerException if it is called
     * before openSettings.
     */
    private Options options;

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Stores false under "firstime", the value that AccountTest shows the first-start flow
        // leaving once it is finished, so every test begins as an app that is already set up.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        // Grants fine, coarse and background location up front, so the recording started in the
        // first test finds these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void closeDatabase() {
        // Runs after every test, including failed ones, so the next test does not find this test's
        // database still open.
        TestSupport.closeDatabase();
    }

    @Test
    public void theTimeBetweenPointsIsKeptAndReschedulesTheTimerWhileRecording() throws Exception {
        // A sticky broadcast stays with the system, so any receiver registered later during
        // recording still gets this state: charging, at level 80 of scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        LocationManager gps = app.getSystemService(LocationManager.class);
        // With the GPS provider enabled, the wait below can end once the started recording has
        // registered a location listener.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openSettings();
        main.findViewById(R.id.item_recording).performClick();
        TestSupport.idleUntil("the GPS on", () -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // Four GPS satellites, numbered 1 to 4, each with ephemeris and almanac and marked as used
        // in the fix.
        for (int i = 1; i <= 4; i++) satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(gps).simulateGnssStatus(satellites.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // Waits for exactly one stored point, so the recording is known to be running before its
        // interval is changed.
        TestSupport.idleUntil("the first point", () -> count("SELECT * FROM RouteData") == 1);

        Activity screen = next(tap("options_recordingparameters"), RecordingParameters.class);
        slide(screen, "list_time_new", 1);   // 5 s
        assertEquals(5, AppMain.preferences.getInt("list_time_new", 0));
        // The interval is 5 s, so after 2 s no timer point may exist yet; the wait below then
        // requires one. Together they show that the timer was rescheduled with the new interval
        // rather than firing at once.
        Thread.sleep(2000);
        assertEquals(0, count("SELECT * FROM RouteData WHERE status=5"));
        TestSupport.idleUntil("a timer point", () -> count("SELECT * FROM RouteData WHERE status=5") > 0);
    }

    @Test
    public void ignitionValuesAreKeptUnderTheirKeys() throws Exception {
        openSettings();
        Activity screen = next(tap("options_ignitionparameters"), IgnitionParameters.class);
        slide(screen, "list_ignitiononspeed", 50);
        assertEquals(14, AppMain.preferences.getInt("list_ignitiononspeed", 0));   // 200^(50/100)
        // The label shows the stored number followed by the locale's text for "kmh".
        assertEquals("14 " + AppMain.getLocaleManager().getString("kmh"), text(screen, R.id.txtIgnitionOnSpeed));
    }

    @Test
    public void distancesBetweenPointsAreKeptUnderTheirKeys() throws Exception {
        openSettings();
        Activity recording = next(tap("options_recordingparameters"), RecordingParameters.class);
        ListView list = ((RecordingParameters) recording).getListView();
        Preference distanceRecording = ((RecordingParameters) recording).findPreference("toggle_activeDistanceRecording");
        // The first click must store false under the key. The second click reverses it before the
        // distance entry is opened.
        click(list, distanceRecording, null);
        assertFalse(AppMain.preferences.getBoolean("toggle_activeDistanceRecording", true));
        click(list, distanceRecording, null);
        // Passing a null preference makes click match the entry by its localized title alone.
        Activity screen = next(click(list, null, "distancebetweenpoints"), DistanceOption.class);
        slide(screen, "list_DistanceA", 6);
        // Step 6 of this slider must store 500, and the label below must show the same number with
        // the locale's unit text for "m".
        assertEquals(500, AppMain.preferences.getInt("list_DistanceA", 0));
        assertEquals("500 " + AppMain.getLocaleManager().getString("m"), text(screen, R.id.txtDistanceA));
    }

    @Test
    public void routeColoursSetTheSpeedsThatTheMapColours() throws Exception {
        openSettings();
        // Reads the colour for 40 km/h before and after the change. The result differs once
        // list_speedgreen_new holds 30, which shows that getSpeedColor reads the stored limit.
        assertEquals(Color.parseColor("#46b4e7"), AppMain.getSpeedColor(40f));
        Activity screen = next(tap("options_coloredroutes_title"), RouteColors.class);
        slide(screen, "list_speedgreen_new", 2);   // up to 30 km/h
        assertEquals(30, AppMain.preferences.getInt("list_speedgreen_new", 0));
        assertEquals(Color.parseColor("#0c3f81"), AppMain.getSpeedColor(40f));
    }

    /** Opens Settings from the map screen's toolbar, shown for a stored account. */
    private void openSettings() throws InterruptedException {
        AppMain.preferences.edit().putString("edit_username", "anna@example.org").commit();
        main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // Robolectric only records the start that Main requested. The test therefore builds
        // RoutesService from that intent and delivers one start command with flags 0 and start id
        // 1.
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Advances the main looper by two seconds of simulated time, so work that Main and the
        // service posted with a delay has run before the toolbar is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.item_preferences).performClick();
        // Options is built from the intent that the preferences item started, so it receives that
        // intent's extras.
        options = Robolectric.buildActivity(Options.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    private Activity tap(String titleKey) {
        return click(options.getListView(), null, titleKey);
    }

    /** Taps the preference, or the one whose title is the text of the key, in a settings list. */
    private static Activity click(ListView list, Preference preference, String titleKey) {
        // Clicks every entry that matches, not only the first: either the same Preference object,
        // or a Preference whose title equals the localized text of titleKey. When nothing matches,
        // no click happens, and the caller's next() then fails on a null intent.
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item == preference || titleKey != null && item instanceof Preference
                    && AppMain.getLocaleManager().getString(titleKey).equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(null, i, items.getItemId(i));
            }
        }
        // Runs the click handlers queued on the main looper before the owning activity is
        // returned. next() reads that activity's started intents.
        shadowOf(Looper.getMainLooper()).idle();
        return (Activity) list.getContext();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the oldest started intent not yet read, so each call consumes one start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the activity from the started intent, so it gets the same extras the real start
        // would carry.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** Drags the slider of the key from its thumb to the step. */
    private static void slide(Activity screen, String key, int step) {
        // Runs pending main-thread work first, so any setup the screen posted is done before its
        // slider is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The bar is found by a view tag equal to the preference key it edits.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) screen.getWindow().getDecorView().findViewWithTag(key);
        float padding = ReflectionHelpers.getField(bar, "padding");
        // normalizedMax is the private thumb position in the range 0 to 1, read by reflection. The
        // drag starts there so that the touch grabs that thumb.
        double from = ReflectionHelpers.getField(bar, "normalizedMax");
        float width = bar.getWidth() - 2 * padding;
        // A zero width means the bar was never laid out; every touch position would then collapse
        // onto the padding.
        assertTrue(width > 0);
        long now = SystemClock.uptimeMillis();
        // Maps the step onto the track. For example, padding 10, width 300, step 2 and a max index
        // of 6 give 10 + 300 × 2 / 6 = 110.
        float to = padding + width * step / bar.getMaxIndex();
        // Sends down, move and up events 10 ms apart at y = 5, so the bar sees a complete drag
        // from the thumb to the target.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) (padding + from * width), 5, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, 5, 0));
        // Lets the listeners that store the new value run before the caller asserts it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int count(String query) {
        // try-with-resources closes the cursor even when the query fails; the result is the number
        // of rows the query returns.
        try (Cursor rows = RoutesService.database.query(query)) {
            return rows.getCount();
        }
    }
}
