/*
 * Tests the routes screen through Robolectric: the route list, the edit popup that opens on a
 * tapped row, and the toolbar actions for showing, deleting, creating, searching and exporting
 * routes. Routes are written straight into RoutesService.database with the route helpers. open
 * builds the screen, and row waits for the list's thread to fill a route's row, so most other
 * helpers call row before they tap anything. Tests run with the default time zone moved west of
 * UTC, and the shared static fields in AppMain and MapHelper are reset before and after each test.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The routes screen: the list, its edit popup and the list's toolbar actions. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * A start time in epoch seconds. Routes are stored in seconds and turned into milliseconds
     * wherever a Date or Calendar is built from them.
     */
    static final long T = 1700000000L;
    /**
     * This is captured when the class loads, before westOfUtc changes the default zone, so end can
     * put the original zone back.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        // Each test gets a new database object, so the routes it records start from empty tables.
        RoutesService.database = new RouteDatabase();
        fresh();
    }

    /** The screen's times in a zone west of UTC, where local and UTC dates differ. */
    @Before
    public void westOfUtc() {
        // Route times are stored as UTC seconds while the screen formats them in the default zone.
        // In New York the local date of a late UTC hour is still the day before, so any mix-up
        // between local and UTC dates would show.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void closeDatabase() {
        end();
    }

    /** Closes the database and leaves the routes' shared state as a new process of the app has it. */
    static void end() {
        TestSupport.closeDatabase();
        fresh();
        TimeZone.setDefault(ZONE);
    }

    /**
     * These static fields outlive a test in the same JVM. pendingConfirm and lastPollMillis
     * together mark a route as being recorded (see theRouteBeingRecordedIsNotDeleted), so a
     * leftover value would protect a route from deletion in a later test.
     */
    static void fresh() {
        AppMain.itemsByType.clear();
        AppMain.pendingConfirm = null;
        AppMain.lastPollMillis = 0L;
        MapHelper.overlayBitmap = null;
    }

    /** Records a route through the app's database: points {lat, lng, alt, speed, distance counter}, 60 s apart. */
    static int route(String name, long start, double[]... points) {
        // The end time is start + 60 × (points − 1) and the distance is the last point's counter.
        // Five points starting at T end at T + 240 with a distance equal to the fifth counter.
        long id = RoutesService.database.saveRoute(null, name, start, start + 60L * (points.length - 1),
                points[points.length - 1][4], null, null, null);
        for (int i = 0; i < points.length; i++) {
            double[] p = points[i];
            // Each point's time is start + 60 × i. Altitude is cast to long and speed to float, so
            // an altitude of 30.0 is stored as 30.
            RoutesService.database.recordPoint(id, start + 60L * i, p[0], p[1], (long) p[2], 0f, (float) p[3], 0, 1, 8, 5,
                    null, 0, 1, p[4], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        return (int) id;
    }

    /** A route of two points, 1.3 km and one minute long. */
    static int route(String name, long start) {
        // The second point's counter of 1300 gives the list's "1.3 km", and two points 60 s apart
        // give a duration of one minute.
        return route(name, start, p(52.52, 13.40, 30, 20, 0), p(52.53, 13.41, 42, 30, 1300));
    }

    static double[] p(double lat, double lng, double alt, double speed, double counter) {
        return new double[] {lat, lng, alt, speed, counter};
    }

    /** The routes screen as the toolbar's "My routes" opens it. */
    static Routes open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Routes.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return open(intent);
    }

    static Routes open(Intent intent) {
        return Robolectric.buildActivity(Routes.class, intent).setup().visible().get();
    }

    /** The list row of a route, once the list's thread has built it. */
    static TableRow row(Routes routes, int id) throws InterruptedException {
        TableLayout list = routes.findViewById(R.id.listOfRoutes);
        // The lambda can only capture effectively final variables, so the row it finds is passed
        // out through a one-element array.
        TableRow[] found = new TableRow[1];
        TestSupport.idleUntil("the row of route " + id, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The id is boxed and compared with equals, so a child whose tag is null or of
                // another type never matches.
                if (Integer.valueOf(id).equals(list.getChildAt(i).getTag())) found[0] = (TableRow) list.getChildAt(i);
            }
            // A row counts as ready only once its length text is filled, because the list's thread
            // can add the row before its texts are set.
            return found[0] != null && !text(found[0], R.id.route_length).isEmpty();
        });
        return found[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String string(String key) {
        return AppMain.getLocaleManager().getString(key);
    }

    static String name(int id) {
        try (Cursor c = RoutesService.database.query("SELECT name FROM Route WHERE ID=" + id)) {
            // Returns null once the route's row is gone, which is how the deletion tests check
            // that a route was removed.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static Intent nextScreen(Activity activity) {
        // Idling first runs whatever the click posted to the main looper, so the started activity
        // has been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps a row and returns the edit popup's content. */
    static View editPopup(Routes routes, int id) throws InterruptedException {
        row(routes, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(routes.popupWindow.isShowing());
        return routes.popupWindow.getContentView();
    }

    static void check(Routes routes, int... ids) throws InterruptedException {
        // Clicks the checkbox holder of each row, which selects the route for the toolbar's
        // "selected" actions.
        for (int id : ids) row(routes, id).findViewById(R.id.checkbox_holder).performClick();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a date and time into the fields prefix_day, _month, _year, _hour, _minute and _second. */
    static void type(View popup, String prefix, long seconds) {
        // The Calendar uses the default zone, New York during these tests, so the typed fields
        // show the local time the screen expects. Calendar months count from zero, hence the + 1.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        int[] values = {c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        String[] fields = {"day", "month", "year", "hour", "minute", "second"};
        for (int i = 0; i < 6; i++) {
            // Field ids are looked up by name, so the layout must have ids named like
            // datestart_day and dateend_second.
            int id = popup.getResources().getIdentifier(prefix + "_" + fields[i], "id", popup.getContext().getPackageName());
            ((EditText) popup.findViewById(id)).setText(Integer.toString(values[i]));
        }
    }

    /** Creates a custom route from the toolbar and returns the edit popup that then opens on it. */
    static View custom(Routes routes, long from, long to) throws InterruptedException {
        // The toast is reset first so the wait below cannot match a "created" toast left over from
        // an earlier call.
        ShadowToast.reset();
        tap(routes, R.id.item_routes_createcustomroute);
        View popup = routes.popupWindow.getContentView();
        type(popup, "datestart", from);
        type(popup, "dateend", to);
        popup.findViewById(R.id.btnOk).performClick();
        TestSupport.idleUntil("the new route", () -> string("routes_customroutecreated").equals(ShadowToast.getTextOfLatestToast()));
        // After the creation the same popup window is showing again, now with the new route's edit
        // view, which is why its content is read again.
        assertTrue(routes.popupWindow.isShowing());
        return routes.popupWindow.getContentView();
    }

    static void yes() throws InterruptedException {
        // Confirms the yes/no dialog opened by a delete action. The idle then runs the deletion
        // and the refresh it posts.
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsEachRouteWithItsPlacesFromTheMapScreen() throws InterruptedException {
        int ride = route("Morning ride", T);
        route("Evening walk", T + 100000, p(48.13, 11.57, 500, 5, 0), p(48.15, 11.59, 505, 6, 2500));
        // The geonotes lie near the route's first and last points, which lets the list fill in
        // "Home" and "Office" as the start and end places.
        RoutesService.database.insertGeonote("Home", "", null, 52.5201, 13.4001, 50d, true, false, false, false, 0L,
                false, false, null, null, null, null, 0, false, 0, 0);
        RoutesService.database.insertGeonote("Office", "", null, 52.5302, 13.4101, 80d, true, false, false, false, 0L,
                false, false, null, null, null, null, 0, false, 0, 0);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.item_myroutes).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Routes.class.getName(), next.getComponent().getClassName());
        Routes routes = open(next);

        TableRow row = row(routes, ride);
        // The format uses the default zone, New York here, just as the list does, so both sides
        // agree on the local date.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
        assertEquals("Morning ride", text(row, R.id.route_name));
        assertEquals(format.format(new Date(T * 1000)), text(row, R.id.route_datestart));
        assertEquals(format.format(new Date((T + 60) * 1000)), text(row, R.id.route_dateend));
        assertEquals("1.3 " + string("km"), text(row, R.id.route_distance));
        assertEquals("00:01:00", text(row, R.id.route_length));
        assertNotNull(((ImageView) row.findViewById(R.id.route_image)).getDrawable());
        // The title counts every route in the list, here the two recorded above.
        assertEquals(string("routes") + " (2)", routes.getTitle().toString());

        TestSupport.idleUntil("the start and end places", () -> text(row, R.id.to_address1).equals("Office"));
        assertEquals("Home", text(row, R.id.from_address1));
        // The places found for the list are also written back to the route's fromAddress and
        // toAddress columns.
        try (Cursor c = RoutesService.database.query("SELECT fromAddress, toAddress FROM Route WHERE ID=" + ride)) {
            c.moveToFirst();
            assertEquals("Home", c.getString(0));
            assertEquals("Office", c.getString(1));
        }
    }

    @Test
    public void editPopupRenamesTheRouteAndCountsItsPicturesAndPois() throws InterruptedException {
        int id = route("Ride", T);
        long picture = RoutesService.database.insertPicture("m", T * 1000, 52.52, 13.40, new byte[] {1}, new byte[] {1}, 0, "", 0);
        RoutesService.database.insertPictureToRoute((int) picture, id, 0);
        long cafe = RoutesService.database.insertPoi("Cafe", 52.52, 13.40, "", 0);
        long lake = RoutesService.database.insertPoi("Lake", 52.53, 13.41, "", 0);
        RoutesService.database.insertPoiToRoute((int) cafe, id);
        RoutesService.database.insertPoiToRoute((int) lake, id);

        Routes routes = open();
        View popup = editPopup(routes, id);
        assertEquals("1", text(popup, R.id.ivPictureNumber));
        assertEquals("2", text(popup, R.id.ivPoiNumber));
        assertEquals("Ride", text(popup, R.id.txtName));
        // The popup shows the duration with a single-digit hour, while the list row uses
        // "00:01:00".
        assertEquals("0:01:00", text(popup, R.id.txtDuration));

        ((EditText) popup.findViewById(R.id.txtName)).setText(" Ride to the lake ");
        // The spaces around the typed name are dropped when it is saved. Saving also closes the
        // popup and refreshes the list from its thread.
        popup.findViewById(R.id.btnSet).performClick();
        assertEquals("Ride to the lake", name(id));
        assertFalse(routes.popupWindow.isShowing());
        View list = routes.findViewById(R.id.listOfRoutes);
        TestSupport.idleUntil("the new name in the list", () -> TestSupport.textOf(list).contains("Ride to the lake"));
    }

    @Test
    public void editPopupActionsOpenTheirScreens() throws InterruptedException {
        int id = route("Ride", T);
        Routes routes = open();
        View popup = editPopup(routes, id);

        // graph, show on map, delete and export have tests of their own
        Object[][] actions = {{R.id.ivSend, SendRouteMap.class, "routeId"}, {R.id.ivRouteDetails, RouteDetails.class, "routeId"},
            {R.id.ivLegendSpeed, SpeedLegend.class, "routeId"}, {R.id.ivPoi, POI.class, "routeId"}, {R.id.ivPicture, Pictures.class, "id"}};
        for (Object[] action : actions) {
            popup.findViewById((Integer) action[0]).performClick();
            Intent next = nextScreen(routes);
            assertEquals(((Class<?>) action[1]).getName(), next.getComponent().getClassName());
            assertEquals(id, next.getIntExtra((String) action[2], 0));
        }
    }

    @Test
    public void showsSelectedAndAllRoutesOnTheMap() throws InterruptedException {
        int a = route("A", T);
        int b = route("B", T + 1000);
        int c = route("C", T + 2000);
        Routes routes = open();
        // Only a and c are selected, so b must not reach the map's items.
        check(routes, a, c);
        tap(routes, R.id.item_routes_showselectedonmap);
        // The screen finishes itself after starting the map, and the keys of itemsByType are the
        // ids of the routes that were handed over.
        TestSupport.idleUntil("the map screen", () -> routes.isFinishing());
        Intent map = nextScreen(routes);
        assertEquals(Main.class.getName(), map.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, map.getFlags());
        assertEquals(Set.of(a, c), AppMain.itemsByType.keySet());

        // The first screen has finished, so a fresh one is opened for "show all".
        Routes again = open();
        tap(again, R.id.item_routes_showallonmap);
        TestSupport.idleUntil("the map screen", () -> again.isFinishing());
        assertEquals(Set.of(a, b, c), AppMain.itemsByType.keySet());
    }

    @Test
    public void deletesOneSelectedAndAllRoutes() throws InterruptedException {
        int a = route("A", T);
        int b = route("B", T + 1000);
        int c = route("C", T + 2000);
        int d = route("D", T + 3000);
        Routes routes = open();
        editPopup(routes, a).findViewById(R.id.ivDelete).performClick();
        yes();
        assertEquals(null, name(a));
        // Deleting from the popup removes only that route; three of the four remain.
        assertEquals(3, RoutesService.database.countRows("Route"));

        check(routes, b, c);
        tap(routes, R.id.item_routes_deleteselected);
        yes();
        assertEquals(Arrays.asList(null, null, "D"), Arrays.asList(name(b), name(c), name(d)));

        tap(routes, R.id.item_routes_deleteall);
        yes();
        // Deleting all clears both the routes and their points. The empty list then shows the "no
        // recorded routes" text.
        assertEquals(0, RoutesService.database.countRows("Route") + RoutesService.database.countRows("RouteData"));
        View list = routes.findViewById(R.id.listOfRoutes);
        TestSupport.idleUntil("the empty list", () -> TestSupport.textOf(list).contains(string("norecordedroutes")));
    }

    @Test
    public void theRouteBeingRecordedIsNotDeleted() throws InterruptedException {
        int recording = route("Now", T);
        int old = route("Old", T - 5000);
        AppMain.pendingConfirm = true;
        // pendingConfirm set to true and lastPollMillis set to the route's id mark "Now" as the
        // route being recorded, which both delete paths then keep.
        AppMain.lastPollMillis = (long) recording;
        Routes routes = open();
        tap(routes, R.id.item_routes_deleteall);
        yes();
        assertEquals(null, name(old));
        assertEquals("Now", name(recording));
        assertEquals(string("activeroutedeletion"), ShadowToast.getTextOfLatestToast());

        // The toast is reset so the assertion below sees the toast from the popup's delete and not
        // the one from "delete all".
        ShadowToast.reset();
        editPopup(routes, recording).findViewById(R.id.ivDelete).performClick();
        yes();
        assertEquals("Now", name(recording));
        assertEquals(string("activeroutedeletion"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customRouteHoldsThePointsRecordedInTheTimeRange() throws InterruptedException {
        // Counters 0, 100, 250, 400 and 600 are recorded at T, T+60 … T+240.
        route("Day", T, p(52.50, 13.40, 30, 20, 0), p(52.51, 13.40, 30, 20, 100), p(52.52, 13.40, 30, 20, 250),
                p(52.53, 13.40, 30, 20, 400), p(52.54, 13.40, 30, 20, 600));
        Routes routes = open();
        // The range T+60 … T+180 takes the points with counters 100, 250 and 400, so the distance
        // is 400 − 100 = 300 and the first latitude is 52.51.
        View edit = custom(routes, T + 60, T + 180);

        // currentRouteId is the route the edit popup is open on, here the custom route just
        // created.
        int custom = routes.currentRouteId;
        try (Cursor c = RoutesService.database.query("SELECT startDate, endDate, distance FROM Route WHERE ID=" + custom)) {
            c.moveToFirst();
            assertEquals(T + 60, c.getLong(0));
            assertEquals(T + 180, c.getLong(1));
            assertEquals(300, c.getInt(2));   // the first point of the range adds nothing
        }
        try (Cursor c = RoutesService.database.query("SELECT lat FROM RouteData WHERE routeId=" + custom + " ORDER BY sat_time")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(52.51, c.getDouble(0), 1e-9);
        }
        // the edit popup opens on the new route, and its buttons act on it
        edit.findViewById(R.id.ivPoi).performClick();
        assertEquals(custom, nextScreen(routes).getIntExtra("routeId", 0));

        // a range from the route's first point, whose counter is 0, keeps the first leg
        routes.popupWindow.dismiss();
        // With a range starting at T the counters run from 0 to 400, so the distance is 400.
        custom(routes, T, T + 180);
        try (Cursor c = RoutesService.database.query("SELECT distance FROM Route WHERE ID=" + routes.currentRouteId)) {
            c.moveToFirst();
            assertEquals(400, c.getInt(0));
        }
    }

    @Test
    public void searchFindsRoutesByNameAndByDateRange() throws InterruptedException {
        int lake = route("Lake tour", T);
        route("City loop", T + 200000);
        Routes routes = open();
        View list = routes.findViewById(R.id.listOfRoutes);

        View popup = search(routes, lake);
        ((EditText) popup.findViewById(R.id.route_name)).setText("lake");
        popup.findViewById(R.id.btnOk).performClick();
        // The title changes to the results title once the search has run, which marks the list as
        // refreshed.
        TestSupport.idleUntil("the name's results", () -> routes.getTitle().equals(string("routes_search_results")));
        assertTrue(TestSupport.textOf(list).contains("Lake tour"));
        assertFalse(TestSupport.textOf(list).contains("City loop"));

        popup = search(routes, lake);
        popup.findViewById(R.id.btnRouteDate).performClick();
        // The range T+100000 … T+300000 contains City loop, which starts at T+200000, and excludes
        // Lake tour, which starts at T.
        type(popup, "datestart", T + 100000);
        type(popup, "dateend", T + 300000);
        popup.findViewById(R.id.btnOk).performClick();
        TestSupport.idleUntil("the dates' results",
                () -> TestSupport.textOf(list).contains("City loop") && !TestSupport.textOf(list).contains("Lake tour"));
    }

    @Test
    public void searchWithTheEndBeforeTheStartFindsNoRoute() throws InterruptedException {
        int lake = route("Lake tour", T);
        Routes routes = open();
        View list = routes.findViewById(R.id.listOfRoutes);
        View popup = search(routes, lake);
        popup.findViewById(R.id.btnRouteDate).performClick();
        // The end lies two hours before the start. The result is empty rather than an error.
        type(popup, "datestart", T + 3600);
        type(popup, "dateend", T - 3600);
        popup.findViewById(R.id.btnOk).performClick();
        TestSupport.idleUntil("an empty result", () -> TestSupport.textOf(list).contains(string("norecordedroutes")));
        assertFalse(TestSupport.textOf(list).contains("Lake tour"));
    }

    /** The device's search key (the window hands it to onSearchRequested) opens the search popup, once the list is there. */
    static View search(Routes routes, int lastRow) throws InterruptedException {
        row(routes, lastRow);
        // The list's thread is not run by the main looper. The real-time sleep gives it time to
        // post its last steps, and the idle then runs them before the search is requested.
        Thread.sleep(200);   // the list's thread posts its last two steps after the rows
        shadowOf(Looper.getMainLooper()).idle();
        routes.onSearchRequested();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(routes.popupWindow.isShowing());
        return routes.popupWindow.getContentView();
    }

    static String exported(String name) throws java.io.IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Export/" + name);
        // Returns null when no file was written, which is how the empty-route test sees that no
        // KML was exported.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    static void export(Routes routes, View popup, int format) {
        popup.findViewById(R.id.ivExport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The item index picks the export format, with 0 for KML and 1 for GPX as the tests use
        // them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportsTheRouteAsKmlAndGpx() throws Exception {
        int id = route("Lake", T);
        Routes routes = open();
        View popup = editPopup(routes, id);
        export(routes, popup, 0);
        String kml = exported("Lake.kml");
        // KML lists longitude,latitude,altitude with one point per line, and the altitudes appear
        // as whole numbers because route stores them as long.
        assertTrue(kml, kml.contains("13.4,52.52,30\n13.41,52.53,42"));
        assertTrue(kml.contains("<coordinates>13.41,52.53</coordinates>"));
        // After the export a dialog shows where the file was written, under the Export folder.
        assertTrue(TestSupport.textOf(TestSupport.dialogShown().getWindow().getDecorView()).contains(" /Export/Lake.kml"));

        export(routes, popup, 1);
        String gpx = exported("Lake.gpx");
        assertTrue(gpx, gpx.contains("<trkpt lat=\"52.52\" lon=\"13.4\">"));
        assertTrue(gpx.contains("<ele>42</ele>"));
        // The GPX time is written in UTC with a Z suffix, so the default New York zone does not
        // shift it.
        assertTrue(gpx.contains("<time>2023-11-14T22:13:20Z</time>"));
    }

    @Test
    public void exportedFileNamesLeaveOutTheCharactersFileNamesCannotHold() throws Exception {
        // Expected: ':' becomes '.', and <, >, |, ", *, ?, [, ], +, / and ' and the backslash are
        // dropped. For example, "Trip 12:30 <a|b>" becomes "Trip 12.30 ab".
        int id = route("Trip 12:30 <a|b> \"c*d?\" [e+f] g/h 'i\\j'", T);
        Routes routes = open();
        export(routes, editPopup(routes, id), 1);
        assertNotNull(exported("Trip 12.30 ab cd ef gh ij.gpx"));
    }

    @Test
    public void anEmptyRouteExportsNoKmlAndAGpxWithAnEmptyTrack() throws Exception {
        // no addresses looked up: the list stores the ones it finds, and each save deletes the empty routes
        AppMain.preferences.edit().putBoolean("toggle_dontusemap", true).commit();
        route("Day", T);
        Routes routes = open();
        // The range T+3600 … T+7200 lies after the route's only points at T and T+60, so the
        // custom route holds no points and its files are named "Route".
        View edit = custom(routes, T + 3600, T + 7200);

        export(routes, edit, 0);
        // An empty route produces no KML file at all, while the GPX export below still writes a
        // file whose track segment is empty.
        assertEquals(null, exported("Route.kml"));
        export(routes, edit, 1);
        String gpx = exported("Route.gpx");
        assertTrue(gpx, gpx.contains("<trkseg />") && !gpx.contains("trkpt"));
    }
}
