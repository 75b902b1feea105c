/*
 * Exercises the map screen Main end to end under Robolectric with native graphics, so the map is
 * really drawn into a bitmap whose pixels can be checked. Each test fills the database and
 * AppMain's static lists through put, then starts Main with openMap, which waits until every list
 * of loaded markers matches its source list. It then drives the screen with synthetic touches,
 * clicks and key events. The tap helpers convert coordinates to pixels through the current
 * projection, so they stay right after zoom, pan or rotation. The action and menuItem helpers
 * report what a click brought up: a screen name, an intent action, popup or dialog text, or
 * "nothing".
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.util.BatteryMonitor;

/** The map screen: its items, follow, zoom, popups, context menu, toolbar, dialogs, rotation and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    /**
     * drawMap sets this colour on the tiles overlay for tiles still loading, so any pixel of
     * another colour was drawn by an item, a route or a marker.
     */
    private static final int BACKGROUND = Color.rgb(242, 239, 233);

    private Application app;
    private ActivityController<Main> controller;
    /**
     * ids keeps only the last database ID for each kind, so a second put of the same kind replaces
     * it, while points keeps every put position in call order for the tests to index.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    private final List<GeoPoint> points = new ArrayList<>();

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);   // free storage
        // A fresh RouteDatabase is placed on RoutesService before any put, since put writes
        // through this static instance.
        RoutesService.database = new RouteDatabase();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    /** One item of each kind: two columns of three, and a middle column (tap boxes stay apart). */
    private void putOneOfEachKind() {
        // The call order gives points the indices poi 0, picture 1, job 2, friend 3, geonote 4 and
        // car 5, which the popup tests rely on; rows are 0.03° apart in latitude and columns 0.06°
        // in longitude.
        put("poi", 52.50, 13.38);
        put("picture", 52.50, 13.44);
        put("job", 52.53, 13.38);
        put("friend", 52.53, 13.44);
        put("geonote", 52.56, 13.38);
        put("car", 52.56, 13.44);
    }

    /** Puts an item into the database and onto the list that the map shows, as its list screen does. */
    private void put(String kind, double lat, double lng) {
        RouteDatabase db = RoutesService.database;
        long now = System.currentTimeMillis();
        GeoPoint point = new GeoPoint(lat, lng);
        int id = 0;
        // Each kind is written to its own table and its ID is added to the AppMain list that
        // openMap compares with the map's loaded points: POIs to selectedIds, pictures to
        // errorCodes, jobs to integerIds, friends to friendImageResIds and geonotes to routeOrder.
        if (kind.equals("poi")) {
            AppMain.selectedIds.add(id = db.insertPoi("Mill " + lat, lat, lng, "", Color.GREEN).intValue());
        } else if (kind.equals("picture")) {
            // An 8×8 PNG filled red serves as both image blobs, so the picture marker has real
            // pixels to draw.
            Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
            AppMain.errorCodes.add(id = db.insertPicture("Photo", now, lat, lng, png.toByteArray(), png.toByteArray(), 1, "", 0).intValue());
        } else if (kind.equals("job")) {
            AppMain.integerIds.add(id = db.insertJob("J", "J-7", "t" + lat, "Parcel", "Deliver", lat, lng, 0, 1, "", "", false, 0).intValue());
        } else if (kind.equals("friend")) {
            id = db.insertFriend("Anna " + lat, "Anna", "anna", null, null, "anna@example.org", null, "S" + lat, 0, null, 0, null).intValue();
            // The location update gives the friend the same point that put records for it.
            db.updateFriendLocation(id, now, lat, lng, 0, 0, 600);
            AppMain.friendImageResIds.put(id, id);
        } else if (kind.equals("geonote")) {
            AppMain.routeOrder.add(id = db.insertGeonote("Gate " + lat, "Hello", "", lat, lng, 50.0, true, false, false, false, now,
                    false, false, "1111111", "00:00", "23:59", 0L, 0, false, 0, 0).intValue());
        } else {
            // The car gets no row, so the ID recorded for it stays 0.
            AppMain.homePosition = point;   // the parked car
        }
        ids.put(kind, id);
        points.add(point);
    }

    /** Starts the map screen as the app does and waits for the items it loads on resume. */
    private Main openMap(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(Main.class, intent).setup().visible();
        // Each pair compares a list the map fills on resume with the list of IDs that put filled:
        // locations with selectedIds, trackPoints with errorCodes, friendPoints with integerIds,
        // searchResultPoints with routeOrder, and bitmapById with friendImageResIds.
        TestSupport.idleUntil("the map's items", () -> AppMain.locations.size() == AppMain.selectedIds.size()
                && AppMain.trackPoints.size() == AppMain.errorCodes.size() && AppMain.friendPoints.size() == AppMain.integerIds.size()
                && AppMain.searchResultPoints.size() == AppMain.routeOrder.size()
                && AppMain.bitmapById.size() == AppMain.friendImageResIds.size());
        // The window focus and the 600 ms idle after it let work that needs a laid-out, focused
        // window run before the test looks at the map.
        controller.windowFocusChanged(true);
        idle(600);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The pixel position depends on the current zoom and centre, so callers compute it again after
     * every change.
     */
    private static Point at(IGeoPoint point) {
        return Main.mapView.getProjection().toPixels(point, null);
    }

    /**
     * The upper bounds are strict, so x equal to the width or y equal to the height counts as off
     * screen.
     */
    private static boolean onScreen(Point p) {
        return p.x >= 0 && p.y >= 0 && p.x < Main.mapView.getWidth() && p.y < Main.mapView.getHeight();
    }

    private static Bitmap drawMap() {
        // tiles still loading (none are fetched here) are drawn in the background colour
        Main.mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(BACKGROUND);
        Main.mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(BACKGROUND);
        Bitmap map = Bitmap.createBitmap(Main.mapView.getWidth(), Main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        Main.mapView.draw(new Canvas(map));
        return map;
    }

    /** Whether the map shows something other than its background at the point or just above it. */
    private static boolean drawnAt(Bitmap map, Point p) {
        // Markers stand above their point, so the scan covers a box 7 px wide (x-3..x+3) and 13 px
        // tall (y-12..y), clipped to the bitmap; for example, a point at (100, 200) checks x
        // 97..103 and y 188..200.
        for (int x = Math.max(0, p.x - 3); x <= Math.min(map.getWidth() - 1, p.x + 3); x++) {
            for (int y = Math.max(0, p.y - 12); y <= Math.min(map.getHeight() - 1, p.y); y++) {
                if (map.getPixel(x, y) != BACKGROUND) return true;
            }
        }
        return false;
    }

    private static void touch(int action, Point p, long down) {
        // The event time is now while the down time stays that of the gesture, so a down and an up
        // made with the same value belong to one gesture.
        Main.mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    /** A tap on the marker standing on the point. */
    private static void tap(IGeoPoint point) {
        // 25 px above the point lands on the body of the marker, which stands above its anchor.
        tap(new Point(at(point).x, at(point).y - 25));
    }

    private static void tap(Point p) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        touch(MotionEvent.ACTION_UP, p, down);
        // Gives 500 ms for the tap handling and for the dialog or popup it opens.
        idle(500);
    }

    private static void longPress(Point p) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p, down);
        // Holding for 800 ms between down and up is long enough for the long-press handling to
        // open the context menu.
        idle(800);
        touch(MotionEvent.ACTION_UP, p, down);
        idle(100);
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Explicit intents report their short class name, while implicit ones such as chooser or
        // geo view intents report their action, and an empty queue reports "nothing".
        return next == null ? "nothing" : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
    }

    /** Taps the action of the popup that the tap on the point opens, and tells what came up. */
    private String action(IGeoPoint point, int action) {
        tap(point);
        Dialog info = ShadowDialog.getLatestDialog();
        // The popup shown before the click is kept, so only a popup opened by the click counts.
        PopupWindow before = popup();
        // Drains activities started earlier, so nextScreen reports only what this click started.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        info.findViewById(action).performClick();
        idle(100);
        // The results are checked in order: a started screen, then a newly showing popup, then a
        // new showing dialog other than the info dialog itself.
        String screen = nextScreen();
        if (!screen.equals("nothing")) return screen;
        if (popup() != before && popup().isShowing()) return TestSupport.textOf(popup().getContentView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != info && dialog.isShowing() ? TestSupport.textOf(dialog.getWindow().getDecorView()) : "nothing";
    }

    @Test
    public void mapDrawsTheItemsOfEveryKindWithTheAllFilter() throws Exception {
        putOneOfEachKind();
        // The extra items fill a middle column at 13.41, each at a latitude between or beside
        // those of the outer columns.
        put("poi", 52.515, 13.41);
        put("picture", 52.545, 13.41);
        put("job", 52.50, 13.41);
        put("friend", 52.56, 13.41);
        put("geonote", 52.53, 13.41);
        ArrayList<GeoPoint> route = new ArrayList<>(Arrays.asList(new GeoPoint(52.51, 13.39), new GeoPoint(52.52, 13.43)));
        // itemsByType key 1 gets six parallel lists of two entries each, the first two holding the
        // route's two points.
        AppMain.itemsByType.put(1, new ArrayList<>(Arrays.asList(route, route, new ArrayList<>(Arrays.asList(1, 1)),
                new ArrayList<>(Arrays.asList(0f, 0f)), new ArrayList<>(Arrays.asList(20f, 20f)), new ArrayList<>(Arrays.asList("a", "b")))));
        points.addAll(route);
        AppMain.filterMap = AppMain.MapFilter.ALL;   // as the list screens set it when they show items on the map
        openMap(null);

        drawMap();   // the routes are drawn off the main thread
        idle(10);
        // The first draw starts the route rendering, and the test waits for
        // MapHelper.overlayBitmap to exist and then draws again, so the routes are in the checked
        // bitmap.
        TestSupport.idleUntil("the routes", () -> MapHelper.overlayBitmap != null);
        Bitmap map = drawMap();
        for (GeoPoint point : points) {
            assertTrue("on screen: " + at(point), onScreen(at(point)));
            // The car's point is only required to be on screen and is not checked for drawn
            // pixels.
            if (point != AppMain.homePosition) assertTrue("drawn at " + at(point), drawnAt(map, at(point)));
        }
    }

    @Test
    public void theParkedCarFilterHidesTheOtherKinds() throws Exception {
        putOneOfEachKind();
        // The widgetDisplayParkedCar extra makes the map open on the parked car.
        openMap(new Intent(app, Main.class).putExtra("widgetDisplayParkedCar", true));

        Point car = at(AppMain.homePosition);
        // The car must sit within 2 px of the centre, and every other item must be off screen.
        assertTrue(Math.abs(car.x - Main.mapView.getWidth() / 2) < 2 && Math.abs(car.y - Main.mapView.getHeight() / 2) < 2);
        for (GeoPoint point : points) {
            if (point != AppMain.homePosition) assertFalse(onScreen(at(point)));
        }
    }

    @Test
    public void followCentresOnTheOwnPositionAsFixesComeAndOnFollowedFriends() throws Exception {
        put("friend", 52.513, 13.401);
        // GPS is enabled and a sticky charging broadcast (level 80 of 100) is sent before the map
        // opens, so that BatteryMonitor can later see a charger.
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Main main = openMap(null);
        // RoutesService is built from the intent that Main started and given a start command,
        // because the shadow does not run the service by itself.
        Robolectric.buildService(RoutesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Each try idles another 100 ms until a location listener is registered and charging is
        // reported.
        TestSupport.idleUntil("the GPS and the charger", () -> {
            idle(100);
            return !shadowOf(locations).getLocationUpdateListeners().isEmpty() && BatteryMonitor.isCharging();
        });
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // Five GPS satellites used in the fix are reported, and the waiting-for-GPS dialog is then
        // expected once the window has focus.
        for (int i = 1; i <= 5; i++) satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(locations).simulateGnssStatus(satellites.build());
        controller.windowFocusChanged(true);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.textOf(waiting.getWindow().getDecorView()).contains(app.getString(R.string.map_waitingforgps)));

        // The first fix closes the waiting dialog.
        fix(locations, 0);
        assertFalse(waiting.isShowing());
        Main.mapView.getController().setCenter(new GeoPoint(50.0, 8.0));   // the user moves the map away
        // The follow button centres the map on the last own position, even after the map was moved
        // away.
        main.findViewById(R.id.item_ibfollowmarker).performClick();
        assertEquals(AppMain.lastGeoPoint.getLatitudeE6(), Main.mapView.getMapCenter().getLatitudeE6(), 50);   // within a pixel
        fix(locations, 1);
        // The second fix (n=1, latitude 52.511) arrives while following and keeps the own position
        // exactly on the centre pixel; the details bar shows it with six decimals and the fix's
        // 90° bearing.
        assertEquals(new Point(Main.mapView.getWidth() / 2, Main.mapView.getHeight() / 2), at(AppMain.lastGeoPoint));
        assertEquals("52.511000", ((TextView) main.findViewById(R.id.tvLatitude)).getText().toString());   // the details bar
        assertEquals("90°", ((TextView) main.findViewById(R.id.tvBearing)).getText().toString());
        assertTrue(drawnAt(drawMap(), at(AppMain.lastGeoPoint)));

        // Choosing follow in the friend's dialog makes the follow button centre on the friend
        // instead of the own position.
        tap(AppMain.friendPositions.get(ids.get("friend")));
        ShadowDialog.getLatestDialog().findViewById(R.id.llFollow).performClick();
        main.findViewById(R.id.item_ibfollowmarker).performClick();
        assertEquals(AppMain.friendPositions.get(ids.get("friend")).getLatitudeE6(), Main.mapView.getMapCenter().getLatitudeE6(), 50);
    }

    /** A GPS fix north of the last, 30 s later, and waits until the app took it. */
    private static void fix(LocationManager locations, int n) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Fix n lies at 52.51 + n·0.001, so n=1 gives 52.511, and its time is n·30 s ahead, so
        // each fix is newer than the last.
        fix.setLatitude(52.51 + n * 0.001);
        fix.setLongitude(13.4);
        fix.setAccuracy(5);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis() + n * 30000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Waits until lastGeoPoint is within one millionth of a degree of the fix (52510000 +
        // n·1000 in E6) and TestSupport reports no location work in progress.
        TestSupport.idleUntil("fix " + n, () -> AppMain.lastGeoPoint != null && Math.abs(AppMain.lastGeoPoint.getLatitudeE6() - 52510000 - n * 1000) <= 1
                && !TestSupport.locationBusy());
        idle(100);
    }

    @Test
    public void zoomButtonsScaleBarAndTileDownloadSwitch() throws Exception {
        put("poi", 52.50, 13.38);
        put("poi", 52.56, 13.44);
        Main main = openMap(null);
        // Zoom steps are counted from the level that openMap left.
        int zoom = Main.mapView.getZoomLevel();

        MapHelper.zoomInButton.performClick();
        assertEquals(zoom + 1, Main.mapView.getZoomLevel());
        MapHelper.zoomOutButton.performClick();
        MapHelper.zoomOutButton.performClick();
        assertEquals(zoom - 1, Main.mapView.getZoomLevel());
        // ready is cleared first so the test can show that the long click sets it.
        AppMain.ready = false;
        MapHelper.zoomInButton.performLongClick();
        assertEquals(Main.mapView.getMaxZoomLevel(), Main.mapView.getZoomLevel(), 0);
        assertTrue(AppMain.ready);   // follows the own position again
        // At maximum zoom the two POIs, 0.06° apart in both directions, cannot both be on screen,
        // and a long click on zoom-out must bring both back.
        assertFalse(onScreen(at(points.get(0))) && onScreen(at(points.get(1))));
        MapHelper.zoomOutButton.performLongClick();   // fits every item
        assertTrue(onScreen(at(points.get(0))) && onScreen(at(points.get(1))));

        AppMain.preferences.edit().putBoolean("toggle_displayscalebar", true).putString("list_unit", "Imperial").commit();
        // Pause and resume make the screen apply the changed preferences: the scale bar follows
        // the unit, and it is removed when switched off.
        controller.pause().resume();
        assertEquals(ScaleBarOverlay.UnitsOfMeasure.imperial, scaleBar().getUnitsOfMeasure());
        AppMain.preferences.edit().putBoolean("toggle_displayscalebar", false).commit();
        controller.pause().resume();
        assertNull(scaleBar());

        assertFalse(Main.mapView.useDataConnection());   // none until the first check
        // After 1.1 s the first check has had time to run, and tile downloads are expected to turn
        // on.
        idle(1100);
        TestSupport.idleUntil("tiles on", () -> Main.mapView.useDataConnection());
        AppMain.preferences.edit().putBoolean("toggle_wifiData", true).commit();   // and no Wi-Fi here
        shadowOf(main.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_WIFI))
                .setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // Each try idles another second, which gives the next check time to notice that Wi-Fi is
        // lost while Wi-Fi-only data is on.
        TestSupport.idleUntil("tiles off", () -> {
            idle(1000);
            return !Main.mapView.useDataConnection();
        });
    }

    /**
     * Returns the first ScaleBarOverlay among the map's overlays, or null when none is installed.
     */
    private static ScaleBarOverlay scaleBar() {
        for (Overlay overlay : Main.mapView.getOverlays()) {
            if (overlay instanceof ScaleBarOverlay) return (ScaleBarOverlay) overlay;
        }
        return null;
    }

    /** A field that the app keeps to itself (a static one when the owner is a class). */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void poiAndPicturePopupsOpenFromTheirMarkersWithTheirActions() throws Exception {
        putOneOfEachKind();
        openMap(null);
        GeoPoint poi = points.get(0);
        GeoPoint picture = points.get(1);
        // A geo-capable activity must exist for the open-in-other-app action to start a view
        // intent.
        installMapApp();

        tap(poi);
        // The POI's info dialog starts with the name that put gave it.
        assertTrue(TestSupport.textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Mill 52.5"));
        assertEquals("de.talrovik.android.inviu.routes.activities.Routes", action(poi, R.id.llAssignToRoute));
        assertEquals(Intent.ACTION_CHOOSER, action(poi, R.id.llSend));
        assertTrue(action(poi, R.id.llCreateGeonote).contains("Radius"));
        assertEquals(Intent.ACTION_VIEW, action(poi, R.id.llOpenGeoIntent));

        assertEquals(".activities.PictureGallery", action(picture, R.id.llFullScreen));
        assertEquals(Intent.ACTION_CHOOSER, action(picture, R.id.llSend));
        assertTrue(action(picture, R.id.llCreateGeonote).contains("Radius"));
        assertTrue(action(picture, R.id.llCreatePoi).contains("Lat: 52.5"));
        assertEquals(Intent.ACTION_VIEW, action(picture, R.id.llOpenGeoIntent));
        // Close starts nothing and leaves the info dialog hidden.
        assertTrue(action(picture, R.id.btnClose).equals("nothing") && !ShadowDialog.getLatestDialog().isShowing());

        // Navigate-to plans a route from the own position to the item; the picture case runs
        // first, and after the POI case, with no fix yet, a toast asks for a fix.
        routeTo(picture, R.id.llNavigateTo, AppMain.ItemType.PICTURE);
        routeTo(poi, R.id.llNavigateTo, AppMain.ItemType.POI);
        assertEquals(app.getString(R.string.checkfixposition), ShadowToast.getTextOfLatestToast());   // the route waits for a fix
    }

    /** A map app on the device, for the geo links of "open in other app". */
    private void installMapApp() throws Exception {
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        // Registers an activity with a VIEW filter for the geo scheme, so geo intents resolve to
        // it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    /** Taps a "route to" action: the route planned leads from the own position to the item. */
    private void routeTo(IGeoPoint point, int action, AppMain.ItemType item) {
        action(point, action);
        // The first two map items must be the own position followed by the item that was tapped.
        assertEquals(Arrays.asList(AppMain.ItemType.MYSELF, item), Arrays.asList(AppMain.mapItems.get(0).type, AppMain.mapItems.get(1).type));
    }

    @Test
    public void friendAndJobPopupsOpenFromTheirMarkersWithTheirActions() throws Exception {
        putOneOfEachKind();
        // A second job in the middle column becomes points index 6 and the job ID kept in ids.
        put("job", 52.515, 13.41);
        openMap(null);
        GeoPoint friend = points.get(3);
        GeoPoint job = points.get(2);
        GeoPoint secondJob = points.get(6);
        installMapApp();

        assertEquals(".activities.Friends", action(friend, R.id.llEditTrackable));
        assertTrue(action(friend, R.id.llTraveledRoute).contains("Traveled route"));
        assertTrue(action(friend, R.id.llCreatePoi).contains("Anna 52.53"));
        assertTrue(action(friend, R.id.llCreateGeonote).contains("Radius"));
        assertEquals(Intent.ACTION_VIEW, action(friend, R.id.llOpenGeoIntent));
        action(friend, R.id.llFollow);
        assertTrue(AppMain.visibleFriendIds.contains(ids.get("friend")));

        assertEquals(".activities.StatusTextConversation", action(job, R.id.llSend));
        assertTrue(action(job, R.id.llCreateGeonote).contains("Radius"));
        assertTrue(action(job, R.id.llCreatePOI).contains("Lat: 52.53"));
        assertEquals(Intent.ACTION_VIEW, action(job, R.id.llOpenGeoIntent));
        assertTrue(action(job, R.id.ivAccept).contains("Accept this job?"));
        // Yes confirms the first job, whose ID is one below the kept one, which relies on the two
        // job rows getting consecutive IDs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(2, jobState(ids.get("job") - 1));
        action(secondJob, R.id.ivAccept);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();   // rejects it
        // The latest dialog is now the one that follows the rejection, and it is confirmed with
        // yes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(3, jobState(ids.get("job")));
        // After the rejection, only the first job's ID remains in integerIds and only one job
        // point remains on the map.
        assertEquals(Arrays.asList(ids.get("job") - 1), AppMain.integerIds);
        assertEquals(1, AppMain.friendPoints.size());

        routeTo(friend, R.id.llRoutePath, AppMain.ItemType.TRACKABLE);
        routeTo(job, R.id.llNavigateToMessage, AppMain.ItemType.MESSAGE);
    }

    /**
     * Reads the state column of one job row and closes the cursor before returning.
     */
    private int jobState(int id) {
        android.database.Cursor job = RoutesService.database.query("SELECT state FROM Jobs WHERE ID=" + id);
        job.moveToFirst();
        int state = job.getInt(0);
        job.close();
        return state;
    }

    @Test
    public void aTapBesideEveryItemOpensNothing() throws Exception {
        putOneOfEachKind();
        openMap(null);

        for (GeoPoint point : points) {
            // 15 px below each point is outside its marker, which stands above the point, so
            // neither a dialog nor a popup may open.
            tap(new Point(at(point).x, at(point).y + 15));
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(popup());
        }
    }

    @Test
    public void longPressOpensTheContextMenuWithItsItems() throws Exception {
        openMap(null);
        Point spot = new Point(Main.mapView.getWidth() / 2, Main.mapView.getHeight() / 3);

        assertTrue(menuItem(spot, "Create POI").contains("Lat: "));
        // Create POI must have taken the long-pressed coordinate as AppMain.latitudeBase.
        assertEquals(AppMain.latitudeBase, ((GeoPoint) Main.mapView.getProjection().fromPixels(spot.x, spot.y)).getLatitude(), 1e-6);
        assertTrue(menuItem(spot, "Create geonote").contains("Radius"));
        assertEquals(".activities.RoutePlannerActivity", menuItem(spot, "Route planner"));
        assertTrue(menuItem(spot, "Send location").contains("Map image"));
        clickText(popup().getContentView(), "Coordinates");   // without a fix there is no position to send
        assertEquals(app.getString(R.string.checkfixposition), ShadowToast.getTextOfLatestToast());
        AppMain.lastGeoPoint = new GeoPoint(52.5, 13.4);
        AppMain.emptyLocation.setLatitude(52.5);   // the own position, as a fix sets it
        AppMain.emptyLocation.setLongitude(13.4);
        menuItem(spot, "Send location");
        clickText(popup().getContentView(), "Coordinates");
        // Sending the coordinates starts a chooser, and the intent it wraps carries the position
        // in its text.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("52.5, 13.4"));
    }

    /** Long-presses the spot, taps the menu item with the text, and tells what came up. */
    private String menuItem(Point spot, String text) {
        longPress(spot);
        PopupWindow menu = popup();
        assertTrue(menu.isShowing());
        while (shadowOf(app).getNextStartedActivity() != null) { }
        clickText(menu.getContentView(), text);
        idle(100);
        String screen = nextScreen();
        // A started screen comes first; otherwise the result is the text of a new popup that
        // replaced the menu, or "nothing".
        return !screen.equals("nothing") ? screen : popup() != menu ? TestSupport.textOf(popup().getContentView()) : "nothing";
    }

    /**
     * Clicks the first touchable TextView whose text matches exactly, and fails with the view's
     * whole text when none does.
     */
    private static void clickText(View view, String text) {
        for (View item : view.getTouchables()) {
            if (item instanceof TextView && ((TextView) item).getText().toString().equals(text)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + TestSupport.textOf(view));
    }

    @Test
    public void clearMapRemovesTheItemsAndTheParkedCarAndUpdatesTheWidgets() throws Exception {
        putOneOfEachKind();
        // A stored parked-car position, matching the car put at 52.56, 13.44 in millionths of a
        // degree, which the clear must remove.
        AppMain.preferences.edit().putString("widgetParkedCar", "52560000,13440000").commit();
        AppMain.filterMap = AppMain.MapFilter.ALL;
        Main main = openMap(null);
        IGeoPoint centre = Main.mapView.getMapCenter();
        // Earlier broadcasts are cleared so the widget-update check sees only broadcasts sent by
        // the clear.
        shadowOf(app).clearBroadcastIntents();

        main.findViewById(R.id.item_clearmap).performClick();
        assertTrue(AppMain.selectedIds.isEmpty() && AppMain.locations.isEmpty() && AppMain.trackPoints.isEmpty()
                && AppMain.friendPoints.isEmpty() && AppMain.friendPositions.isEmpty() && AppMain.searchResultPoints.isEmpty());
        assertNull(AppMain.homePosition);
        assertFalse(AppMain.preferences.contains("widgetParkedCar"));
        // The clear must leave the map centre where it was.
        assertEquals(centre.getLatitudeE6(), Main.mapView.getMapCenter().getLatitudeE6(), 50);
        Bitmap map = drawMap();
        // No put point may keep any drawn pixel near it.
        for (GeoPoint point : points) assertFalse(drawnAt(map, at(point)));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.appwidget.action.APPWIDGET_UPDATE".equals(i.getAction())));
    }

    @Test
    public void toolbarAppMenuButtonsOpenTheirScreens() throws Exception {
        Main main = openMap(null);
        // The menu key shows the navigation layout, and a back key-up hides it again.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_layout).getVisibility());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.navigation_layout).getVisibility());

        String[][] buttons = {{"item_mymap", ".activities.Main"}, {"item_myroutes", ".activities.Routes"},
                {"item_mypoi", ".activities.POI"}, {"item_mymessages", ".activities.Messages"},
                {"item_mygeonotes", ".activities.Geonotes"}, {"item_myblackboxes", ".activities.Friends"},
                {"item_mypictures", ".activities.Pictures"}, {"item_myofflinemaps", ".offlinemaps.RegionActivity"},
                {"item_routeplanner", ".activities.RoutePlannerActivity"}, {"item_myleisuremode", ".preferenceactivities.LeisureMode"},
                {"item_help", ".activities.Help"}, {"item_preferences", ".preferenceactivities.Options"},
                {"item_myaccount", ".preferenceactivities.AccountOptions"}, {"item_mypin", ".activities.MyPin"}};
        // Each button is looked up by its resource name, must start the screen paired with it, and
        // uses its name as the failure message.
        for (String[] button : buttons) {
            main.findViewById(main.getResources().getIdentifier(button[0], "id", main.getPackageName())).performClick();
            assertEquals(button[0], button[1], nextScreen());
        }
        main.findViewById(R.id.item_findlocation).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlSearch).getVisibility());

        // Debug mode shows and then hides the debug panel on successive clicks.
        main.findViewById(R.id.item_debugmode).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlDebugData).getVisibility());
        main.findViewById(R.id.item_debugmode).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rlDebugData).getVisibility());

        // The overtime button starts NonUIAlertDialog as a status dialog.
        main.findViewById(R.id.item_leisuremode_overtime).performClick();
        Intent overtime = shadowOf(app).getNextStartedActivity();
        assertEquals(NonUIAlertDialog.class.getName(), overtime.getComponent().getClassName());
        assertEquals(NonUIAlertDialog.DialogType.STATUSDIALOG, overtime.getSerializableExtra("type"));
    }

    @Test
    public void connectionAndPowerSavingDialogsShowOnceADay() throws Exception {
        AppMain.preferences.edit().putString("edit_username", "anna@example.org").commit();
        openMap(null);
        // The service is only created, not given a start command.
        Robolectric.buildService(RoutesService.class, shadowOf(app).getNextStartedService()).create();

        // After 1.1 s, both the connection dialog and the power-saving dialog have been shown;
        // their texts are joined for a single failure message.
        idle(1100);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        String texts = "";
        for (Dialog dialog : shown) texts += TestSupport.textOf(dialog.getWindow().getDecorView());
        assertTrue(texts, texts.contains(app.getString(R.string.connectiontoserver_title)));
        assertTrue(texts, texts.contains(app.getString(R.string.powersaving_dialogbutton_dontshow)));
        int count = shown.size();
        idle(2100);
        assertEquals(count, ShadowDialog.getShownDialogs().size());   // not again the same day

        // Yes on the dialog that carries the don't-show text turns the connectiontoserver_message
        // preference off.
        for (Dialog dialog : shown) {
            if (TestSupport.textOf(dialog.getWindow().getDecorView()).contains(app.getString(R.string.connectiontoserver_dontshow))) {
                dialog.findViewById(R.id.btnYes).performClick();
            }
        }
        assertFalse(AppMain.preferences.getBoolean("connectiontoserver_message", true));
    }

    @Test
    public void ratingPromptShowsWhenTheExecutionCounterRunsOut() throws Exception {
        AppMain.preferences.edit().putInt("appExecutionCounter", 1).commit();
        openMap(null);   // this start counts down to 0

        assertTrue(TestSupport.textOf(popup().getContentView()).contains(app.getString(R.string.rating_title1)));
        popup().getContentView().findViewById(R.id.btnLater).performClick();
        assertFalse(popup().isShowing());
        // Later hides the prompt and resets the execution counter to 5.
        assertEquals(5, AppMain.getExecutionCounter());

        // showRatingPopup is called directly to reach the Yes button, which opens the store page
        // for the app's package.
        controller.get().showRatingPopup();
        popup().getContentView().findViewById(R.id.btnYes).performClick();
        assertEquals("market://details?id=de.talrovik.android.inviu.routes", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void rotationRebuildsTheScreenWithItsOpenPopupAndKeepsTheVisiblePoints() throws Exception {
        putOneOfEachKind();
        AppMain.filterMap = AppMain.MapFilter.ALL;
        openMap(null);
        tap(points.get(0));
        Dialog before = ShadowDialog.getLatestDialog();
        Object mapBefore = Main.mapView;

        // The landscape qualifier and configurationChange recreate the activity with a new
        // MapView.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle(600);

        assertNotEquals(mapBefore, Main.mapView);
        // The old info dialog is gone, and the new screen shows one for the same POI.
        assertFalse(before.isShowing());
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after.isShowing() && TestSupport.textOf(after.getWindow().getDecorView()).startsWith("Mill 52.5"));
        assertTrue(Main.mapView.getWidth() > Main.mapView.getHeight());
        // Every item stays on screen on the wider landscape map.
        for (GeoPoint point : points) assertTrue("on screen: " + at(point), onScreen(at(point)));
    }

    @Test
    public void exitSavesTheMapPositionForTheNextStartAndStopsTheServices() throws Exception {
        Main main = openMap(null);
        Main.mapView.getController().setCenter(new GeoPoint(48.137, 11.575));
        Main.mapView.getController().setZoom(12);
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Exit starts an intent to Main itself, and delivering it through newIntent finishes the
        // screen, kills the process and stops the three services.
        main.findViewById(R.id.item_exitapp).performClick();
        Intent exit = shadowOf(app).getNextStartedActivity();
        controller.newIntent(exit);   // the screen is the task's only Main (singleTask)

        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        List<String> stopped = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(service.getComponent().getShortClassName());
        assertTrue(stopped.toString(), stopped.containsAll(Arrays.asList(".services.RoutesService", ".M2MHelper", ".services.PhotoUploadService")));

        // The kill record is cleared and the app is reset to act as the next process, which must
        // open at the saved centre and zoom within 300 millionths of a degree.
        ShadowProcess.clearKilledProcesses();
        TestSupport.freshApp();   // the next process
        openMap(null);
        assertEquals(48137000, Main.mapView.getMapCenter().getLatitudeE6(), 300);   // within a pixel at zoom 12
        assertEquals(11575000, Main.mapView.getMapCenter().getLongitudeE6(), 300);
        assertEquals(12, Main.mapView.getZoomLevel());
    }

    @Test
    public void exitKeepsTheServicesWhileRecordingOnBoot() throws Exception {
        // With recording on boot, manual recording and GPS all on, the map starts in the
        // pendingConfirm state.
        AppMain.preferences.edit().putBoolean("toggle_recordRouteOnBoot", true).putBoolean("manualRecordRoute", true).commit();
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Main main = openMap(null);
        assertTrue(AppMain.pendingConfirm);

        // A finishActivity intent finishes the screen without killing the process or stopping any
        // service.
        controller.newIntent(new Intent(app, Main.class).putExtra("finishActivity", true));
        assertTrue(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
