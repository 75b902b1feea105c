/*
 * Drives the route planner from the map screen. Stops are chosen through the POI list and the map
 * location picker and reordered by dragging; OK asks StandInServer for a route and shows a
 * summary, a second OK closes the planner, and Stop clears the plan. Each picker is built from the
 * intent the planner started, and its result is handed back with receiveResult. Addresses arrive
 * later, so the test waits for row labels instead of reading them at once. mapAt and fix set up
 * what the planner needs: first start done, location permissions, a charging battery, free
 * storage, a running RoutesService and a GPS fix. The second test checks that OK refuses bad start
 * and destination choices without reaching the router.
 */
package de.talrovik.android.inviu.routes.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The route planner: stops chosen from its rows, the route asked of the router, its summary, Stop, and OK's checks. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void plansARouteThroughTheChosenStopsDrawsItAndShowsItsSummary() throws Exception {
        // The GPS fix at this place becomes the start, which is why the router coordinates below
        // begin with it.
        Main main = mapAt(52.520008, 13.404954);
        Long poi = RoutesService.database.insertPoi("Shop", 52.507538, 13.390391, "", 0);
        RoutePlannerActivity planner = openPlanner(main);
        // Opened from a map that has a fix, the start spinner is already at index 1.
        assertEquals(1, ((Spinner) planner.findViewById(R.id.spinnerFrom)).getSelectedItemPosition());

        // via: a POI picked from the POI list
        ((Spinner) planner.findViewById(R.id.spinnerVia)).setSelection(4);
        Intent pickPoi = shadowOf(planner).getNextStartedActivity();
        POI poiList = Robolectric.buildActivity(POI.class, pickPoi).setup().get();
        TableLayout rows = poiList.findViewById(R.id.listOfPoi);
        // The list's tags are Integer, so the Long id is narrowed with intValue to match.
        TestSupport.idleUntil("the POI list", () -> rows.findViewWithTag(poi.intValue()) != null);
        rows.findViewWithTag(poi.intValue()).performClick();
        shadowOf(planner).receiveResult(pickPoi, shadowOf(poiList).getResultCode(), shadowOf(poiList).getResultIntent());
        // Row key 1 is the first via row; its label switches from the waiting text to the address
        // once the lookup returns.
        TestSupport.idleUntil("the via address", () -> labelOf(planner, 1).equals("Friedrichstraße 43,  10117 Berlin, Germany"));

        // one more via row, left unset
        planner.findViewById(R.id.viaAdd).performClick();
        assertEquals(2, ((LinearLayout) planner.findViewById(R.id.llViaHolder)).getChildCount());

        // to: a point of the location picker's map, found by its search and pressed long
        ((Spinner) planner.findViewById(R.id.spinnerTo)).setSelection(7);
        Intent pickPoint = shadowOf(planner).getNextStartedActivity();
        MapLocationPicker picker = Robolectric.buildActivity(MapLocationPicker.class, pickPoint).setup().visible().get();
        TextView search = picker.findViewById(R.id.txtSearch);
        search.setText("Potsdamer Platz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search answers asynchronously, so the test waits until the map centre is within 50
        // E6 units (0.00005 degrees) of the found latitude.
        TestSupport.idleUntil("the found place", () -> Math.abs(picker.mapView.getMapCenter().getLatitudeE6() - 52509669) < 50);
        // Pixel 170, 250 inside the map; the returned point is what the picker is expected to send
        // back.
        GeoPoint pressed = longPress(picker.findViewById(R.id.mapView), 170, 250);
        picker.findViewById(R.id.btnSet).performClick();
        // The picker returns result code 54321 and the latitude as an E6 int extra.
        assertEquals(54321, shadowOf(picker).getResultCode());
        assertEquals(pressed.getLatitudeE6(), shadowOf(picker).getResultIntent().getIntExtra("lat", 0));
        shadowOf(planner).receiveResult(pickPoint, 54321, shadowOf(picker).getResultIntent());
        // Integer.MAX_VALUE is the destination row's key, looked up by labelOf like any other row.
        TestSupport.idleUntil("the destination address", () -> labelOf(planner, Integer.MAX_VALUE).equals("Potsdamer Platz 1,  10785 Berlin, Germany"));

        // the destination row dragged onto the via row: they change places
        drag(planner, planner.findViewById(R.id.toMove), planner.findViewById(R.id.viaMove));
        TestSupport.idleUntil("the rows swapped", () -> labelOf(planner, 1).equals("Potsdamer Platz 1,  10785 Berlin, Germany")
                && labelOf(planner, Integer.MAX_VALUE).equals("Friedrichstraße 43,  10117 Berlin, Germany"));

        planner.findViewById(R.id.btnOk).performClick();
        TableLayout summary = planner.findViewById(R.id.tlInfoHolder);
        TestSupport.idleUntil("the route summary", () -> summary.getVisibility() == View.VISIBLE);
        assertEquals("3.3 km", text(planner, R.id.distance));
        assertEquals("00:03", text(planner, R.id.travelTime));
        Calendar now = Calendar.getInstance();
        int arrival = Integer.parseInt(text(planner, R.id.arrival).replace(":", ""));
        // Turns both times into minutes of the day and takes the difference mod 1440, so a trip
        // across midnight still works: arriving at 00:02 at 23:59 gives 2 - 1439 + 1440 = 3. Both
        // 3 and 4 are accepted because the minute may roll over while the test runs.
        int minutes = (arrival / 100 * 60 + arrival % 100 - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1440) % 1440;
        assertTrue(minutes == 3 || minutes == 4);
        // the router got the stops in the planner's order, and the route's points are the map's route line
        assertEquals("13.404954,52.520008;" + pressed.getLongitudeE6() / 1e6 + "," + pressed.getLatitudeE6() / 1e6 + ";13.390391,52.507538",
                StandInServer.received("route").getJSONObject(0).getString("coordinates"));
        // One point per stop, with the pressed point in the middle.
        assertEquals(3, AppMain.geoNotePoints.size());
        assertEquals(pressed.getLatitudeE6(), AppMain.geoNotePoints.get(1).getLatitudeE6());

        // With a route shown, a second OK closes the planner instead of planning again.
        planner.findViewById(R.id.btnOk).performClick();
        assertTrue(planner.isFinishing());

        // Stop clears the planned route
        RoutePlannerActivity again = openPlanner(main);
        String waiting = AppMain.getLocaleManager().getString("routeplanner_textview_pleasewait");
        // The reopened planner looks its stops up again, so the label shows the waiting text until
        // the address arrives.
        TestSupport.idleUntil("the stop's address", () -> !labelOf(again, 1).equals(waiting));   // looked up again
        assertEquals("Potsdamer Platz 1,  10785 Berlin, Germany", labelOf(again, 1));
        again.findViewById(R.id.btnStop).performClick();
        // Stop empties all three lists, so nothing of the plan is left.
        assertTrue(AppMain.mapItems.isEmpty() && AppMain.geoNotePoints.isEmpty() && RoutePlannerActivity.routePoints.isEmpty());
    }

    @Test
    public void okNeedsAStartAndADestinationThatAreNotBothMyself() throws Exception {
        // Built directly rather than through mapAt, so there is no GPS fix and no running service.
        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        Spinner from = planner.findViewById(R.id.spinnerFrom);
        Spinner to = planner.findViewById(R.id.spinnerTo);

        // The spinners as built are refused with error 2.
        assertRefused(planner, "routeplanner_error_2");
        from.setSelection(0);
        to.setSelection(1);
        assertRefused(planner, "routeplanner_error_1");
        // The destination is still at index 1, so both spinners now point to index 1, which is
        // refused with error 3.
        from.setSelection(1);
        assertRefused(planner, "routeplanner_error_3");
        // None of the refusals adds map items or sends a request to the router.
        assertTrue(AppMain.mapItems.isEmpty());
        assertEquals(0, StandInServer.received("route").length());
    }

    private static void assertRefused(RoutePlannerActivity planner, String error) throws Exception {
        planner.findViewById(R.id.btnOk).performClick();
        // The dialog's text must contain the localised message for the given key.
        assertTrue(TestSupport.textOf(TestSupport.dialogShown().getWindow().getDecorView())
                .contains(AppMain.getLocaleManager().getString(error)));
        // Dismissed so that the next press's dialog becomes the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        // A refused OK never shows the summary.
        assertEquals(View.GONE, planner.findViewById(R.id.tlInfoHolder).getVisibility());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drags from the middle of one view to the middle of another, as a finger does. */
    static void drag(Activity activity, View from, View to) {
        // getLocationOnScreen gives top-left corners, so half the width and height are added to
        // press at the centres.
        int[] a = new int[2], b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        float x1 = a[0] + from.getWidth() / 2f, y1 = a[1] + from.getHeight() / 2f;
        float x2 = b[0] + to.getWidth() / 2f, y2 = b[1] + to.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // One gesture with a shared down time: DOWN at the source, a single MOVE to the target 100
        // ms later, and UP there at 200 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x2, y2, 0));
        // idle() runs whatever the drop posted, so the swap is visible to the test.
        shadowOf(getMainLooper()).idle();
    }

    /** The text of a row's label (the row's holder, spinner and label carry the row's key as tag). */
    static String labelOf(RoutePlannerActivity planner, int key) {
        // findViewWithTag checks the parent before its children, so the row holder is found rather
        // than its spinner or label, which is why the cast holds.
        LinearLayout holder = planner.findViewById(R.id.llHolder).findViewWithTag(key);
        for (int i = 0; i < holder.getChildCount(); i++) {
            // The first TextView child is the label; the spinner is not a TextView and is skipped.
            // Returns null if the row has no label.
            if (holder.getChildAt(i) instanceof TextView) return ((TextView) holder.getChildAt(i)).getText().toString();
        }
        return null;
    }

    /** Presses the map long at the pixel and returns the point there. */
    static GeoPoint longPress(MapView map, int x, int y) {
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout lets the map register a long press before UP arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The same pixel converted with the map's current projection, so it matches the point the
        // picker placed.
        return (GeoPoint) map.getProjection().fromPixels(x, y);
    }

    static RoutePlannerActivity openPlanner(Main main) {
        // Built from the intent Main recorded when its route planner item was clicked.
        main.findViewById(R.id.item_routeplanner).performClick();
        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        return planner;
    }

    /** The map screen after a first start (the phone charging), with the service it starts and a GPS fix at the place given. */
    static Main mapAt(double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the first start as done, so Main does not open the walkthrough.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Sent sticky so a receiver registered later still gets it: battery full and charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Gives the data directory free space to report.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // Main only records the service start, so the test creates the service and runs
        // startCommand itself.
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        fix(lat, lon);
        return main;
    }

    /** A GPS fix with five satellites in use, once the service listens. */
    static void fix(double lat, double lon) throws Exception {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // A fix sent before the service registers its location listener would reach no one, so
        // time is passed until a listener exists.
        TestSupport.passTimeUntil("the GPS", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int i = 1; i <= 5; i++) {
            // Five GPS satellites, each marked as used in the fix.
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 72f * i, 45f, true, true, true, false, 0f, false, 0f);
        }
        shadowOf(locations).simulateGnssStatus(sky.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis() + SystemClock.elapsedRealtime());   // runs on with the app's clock
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Compared in E6 units, so for example 52.520008 becomes 52520008.
        TestSupport.passTimeUntil("the fix", () -> AppMain.lastGeoPoint != null   // and taken: a fix while busy is dropped
                && AppMain.lastGeoPoint.getLatitudeE6() == (int) (lat * 1000000) && AppMain.lastGeoPoint.getLongitudeE6() == (int) (lon * 1000000)
                && !TestSupport.locationBusy());
    }
}
