/*
 * Drives the map screen from a POI marker's popup to a routed target, and then checks the
 * remaining distance and the requests the router received. poiPopup stores a POI, puts it on the
 * map through the POI list, taps its marker and returns the popup that opens. Both tests share the
 * app's static state in AppMain and the request log of StandInServer. freshStart resets both
 * before each test, and the database is closed after each one, so no test sees another's route.
 */
package de.talrovik.android.inviu.routes.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** A route from the own position to a target chosen on the map: its remaining distance, time and arrival, and no route. */
@RunWith(RobolectricTestRunner.class)
public class RouteToTargetTest {

    @Before
    public void freshStart() throws Exception {
        // The app is reset before StandInServer, so that nothing the fresh app sends is left in
        // the server's log of received requests.
        TestSupport.freshApp();
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void routesToAPoiFromItsPopupAndRefreshesWhatRemains() throws Exception {
        AppMain.preferences.edit().putInt("list_routepathtime_new", 5).commit();
        Main main = RoutePlannerTest.mapAt(52.520008, 13.404954);
        Dialog popup = poiPopup(main, 52.5215, 13.4030);
        popup.findViewById(R.id.llNavigateTo).performClick();
        // passTimeUntil advances time until the condition holds. Two geo note points show that the
        // router's answer has been turned into a route on the map.
        TestSupport.passTimeUntil("the route", () -> AppMain.geoNotePoints.size() == 2);
        assertEquals("Alexanderplatz 1,  10178 Berlin", AppMain.searchText);

        RoutePlannerActivity planner = RoutePlannerTest.openPlanner(main);
        TableLayout summary = planner.findViewById(R.id.tlInfoHolder);
        // The summary table only becomes visible once the planner has a remaining distance to
        // show, so the assertion below waits for it.
        TestSupport.passTimeUntil("what remains", () -> summary.getVisibility() == View.VISIBLE);
        assertEquals("212 m", RoutePlannerTest.text(planner, R.id.distance));

        // closer to the target: the next refresh asks the router again from there
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));   // the drive: a fix 380 m on in a few seconds is a jump
        // The fix lies between the start and the target. The refresh must then measure from here,
        // which brings the distance down from 212 m to 175 m.
        RoutePlannerTest.fix(52.5225, 13.4010);
        TestSupport.passTimeUntil("the refresh", () -> RoutePlannerTest.text(planner, R.id.distance).equals("175 m"));
        JSONArray asked = StandInServer.received("route");
        // The router takes coordinates as longitude,latitude pairs separated by semicolons. A last
        // request starting with the new fix proves that the refresh routed from the moved position
        // and not from the first one.
        assertTrue(asked.getJSONObject(asked.length() - 1).getString("coordinates").startsWith("13.401,52.5225;"));
    }

    @Test
    public void aTargetTheRouterCannotReachClearsTheRouteWithNoRoute() throws Exception {
        Main main = RoutePlannerTest.mapAt(52.520008, 13.404954);
        // The target is registered as unroutable before the click, so every route request for it
        // fails.
        StandInServer.post("/stand-in/unroutable", "{\"lat\":52.5215,\"lon\":13.4030}");
        poiPopup(main, 52.5215, 13.4030).findViewById(R.id.llNavigateTo).performClick();

        String noRoute = AppMain.getLocaleManager().getString("routeplanner_noroute");
        TestSupport.passTimeUntil("no route", () -> TestSupport.textOf(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(noRoute));
        // After the failure, neither map items nor geo note points are left over from the
        // attempted route.
        assertTrue(AppMain.mapItems.isEmpty() && AppMain.geoNotePoints.isEmpty());
        // The count of route requests made for the unreachable target is pinned at eight.
        assertEquals(8, StandInServer.received("route").length());
    }

    /** Puts a new POI on the map from the POI list (long press on its image) and taps its marker. */
    static Dialog poiPopup(Main main, double lat, double lon) throws Exception {
        // The POI list tags each row with this id, which is how the row is found below.
        Long poi = RoutesService.database.insertPoi("Target", lat, lon, "", 0);
        main.findViewById(R.id.item_mypoi).performClick();
        // The map screen only starts the POI list through an intent, so the list activity is built
        // from the intent it recorded.
        POI list = Robolectric.buildActivity(POI.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil("the POI list", () -> list.findViewById(R.id.listOfPoi).findViewWithTag(poi.intValue()) != null);
        list.findViewById(R.id.listOfPoi).findViewWithTag(poi.intValue()).findViewById(R.id.poi_image).performLongClick();
        list.finish();
        // The list is finished first and the POIs are then reloaded from the database, so the
        // marker set by the long press appears on the map; a single bitmap means that marker is
        // drawn.
        main.loadPoisFromDb();
        TestSupport.idleUntil("the marker", () -> AppMain.bitmaps.size() == 1);
        Point at = new Point();
        Main.mapView.getProjection().toPixels(new GeoPoint(lat, lon), at);
        // The tap lands 20 px plus half the marker bitmap's height above the projected point. With
        // a 40 px bitmap, for example, that is 40 px above the point.
        int y = at.y - 20 - AppMain.bitmaps.get(0).getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        Main.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, y, 0));
        // The up event comes 50 ms after the down event at the same spot, so the map treats the
        // pair as a tap.
        Main.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, y, 0));
        // The 400 ms of idle time lets the tap's handling finish and show the popup before
        // dialogShown looks for it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        return TestSupport.dialogShown();
    }
}
