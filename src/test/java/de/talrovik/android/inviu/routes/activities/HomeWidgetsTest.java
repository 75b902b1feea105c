/*
 * Places each home-screen widget as a launcher would, from its provider's manifest metadata, and
 * drives it through Robolectric's AppWidgetManager shadow. Most tests first bring up the map with
 * a position through RoutePlannerTest or openMapWithoutFix, because the widgets show app state:
 * the route, parked car, recording, trackable and overtime. A tap either starts a screen, which
 * tap returns and the test builds as the launched activity, or works in place and returns null.
 * Widget updates arrive asynchronously, hence a wait before each check.
 */
package de.talrovik.android.inviu.routes.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.homewidgets.*;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The home-screen widgets, placed as a home screen places them: what they show and what their taps do. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The widget host shared by every helper; widget IDs only mean something within this manager.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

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
    public void routePlannerWidgetsShowThePlannedRouteStopByStop() throws Exception {
        // Opens the map at the start position; the two stops are then chosen from the POI list.
        Main main = RoutePlannerTest.mapAt(52.520008, 13.404954);
        RoutePlannerActivity planner = RoutePlannerTest.openPlanner(main);
        pickPoi(planner, R.id.spinnerVia, "Friedrichstraße", 52.507538, 13.390391);
        pickPoi(planner, R.id.spinnerTo, "Potsdamer Platz", 52.509669, 13.376294);
        planner.findViewById(R.id.btnOk).performClick();
        // The planner shows its info panel once the route has come back.
        TestSupport.idleUntil("the route", () -> planner.findViewById(R.id.tlInfoHolder).getVisibility() == View.VISIBLE);

        // Both sizes are placed after the route exists and must show it from their first update.
        int small = place(RoutePlannerWidgetProvider.class);
        int big = place(RoutePlannerWidgetProvider4x2.class);
        for (int widget : new int[] {small, big}) {
            shows(widget, "Friedrichstraße 43,  10117 Berlin, Germany", "1.7 km", "00:02");
            // The ETA is now plus the two-minute leg. Allowing 2 or 3 covers the clock passing a
            // minute boundary between the route's calculation and this check.
            assertTrue(minutesFromNow(text(widget, R.id.eta)) == 2 || minutesFromNow(text(widget, R.id.eta)) == 3);
            assertEquals(View.VISIBLE, view(widget, R.id.imageLeft).getVisibility());
            tap(widget, R.id.imageRight);
            shows(widget, "Potsdamer Platz 1,  10785 Berlin, Germany", "2.7 km", "00:03");
            tap(widget, R.id.imageRight);   // from the last stop round to the first
            shows(widget, "Friedrichstraße 43,  10117 Berlin, Germany", "1.7 km", "00:02");
            // Going left from the first stop wraps round to the last.
            tap(widget, R.id.imageLeft);
            shows(widget, "Potsdamer Platz 1,  10785 Berlin, Germany", "2.7 km", "00:03");
        }
        assertEquals("Travel time", text(big, R.id.remainingTravellingTimeLabel));

        // Stopping from a newly opened planner clears the route on both widgets.
        RoutePlannerTest.openPlanner(main).findViewById(R.id.btnStop).performClick();
        TestSupport.idleUntil("no route", () -> text(small, R.id.header).equals("No route planned")
                && text(big, R.id.header).equals("No route planned"));
        // With no route, the big widget hides its bottom part.
        assertEquals(View.INVISIBLE, view(big, R.id.bottomHolder).getVisibility());
    }

    @Test
    public void iconWidgetsShowTheStatesAndTheirButtonsOpenTheMapOrWorkInPlace() throws Exception {
        RoutePlannerTest.mapAt(52.520008, 13.404954);
        // The four-by-one icon widget and the big one carry the same buttons, so the loop checks
        // both.
        int icons = place(RoutePlannerWidgetProvider4x1Icons.class);
        int big = place(RoutePlannerWidgetProvider4x2.class);
        for (int widget : new int[] {icons, big}) {
            assertEquals(R.drawable.marked_position_inactive, icon(widget, R.id.parkedCar));
            assertEquals(R.drawable.icon_start_recording, icon(widget, R.id.toggleRecording));
            // Camera and POI taps only open Main with a flag, whichever widget is tapped.
            assertTrue(tap(widget, R.id.takePicture).getBooleanExtra("startCamera", false));
            assertTrue(tap(widget, R.id.createPOI).getBooleanExtra("createPOI", false));
        }
        // On the icon widget, with the map in use, the recording toggle also goes through Main.
        assertTrue(tap(icons, R.id.toggleRecording).getBooleanExtra("widgetToggleRecording", false));

        // the parked car: the last fix is saved at once, the next tap shows it on the map
        assertNull(tap(icons, R.id.parkedCar));
        // The last position is saved as two integers of degrees × 1e6, joined by a comma:
        // 52.520008 becomes 52520008.
        assertEquals("52520008,13404954", AppMain.preferences.getString("widgetParkedCar", null));
        iconBecomes(icons, R.id.parkedCar, R.drawable.marked_position_active);
        // Both placed widgets update, not only the tapped one.
        iconBecomes(big, R.id.parkedCar, R.drawable.marked_position_active);
        // With a car saved, the tap opens Main to display it.
        assertTrue(tap(big, R.id.parkedCar).getBooleanExtra("widgetDisplayParkedCar", false));

        // recording without the map: started in place, and every widget shows it
        AppMain.preferences.edit().putBoolean("toggle_dontusemap", true).commit();
        // Cleared so the service check below sees only the start caused by this tap.
        shadowOf(app).clearStartedServices();
        assertNull(tap(big, R.id.toggleRecording));
        assertTrue(AppMain.pendingConfirm);
        assertEquals(RoutesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        iconBecomes(icons, R.id.toggleRecording, R.drawable.icon_stop_recording);
        iconBecomes(big, R.id.toggleRecording, R.drawable.icon_stop_recording);
    }

    @Test
    public void cameraAndPoiWidgetsOpenTheMapThatSavesThePictureAndThePoi() throws Exception {
        RoutePlannerTest.mapAt(52.52, 13.405);
        // Sets up the camera the same way PicturesTest does, before Main requests a capture.
        PicturesTest.installCamera();
        int camera = place(RoutePlannerWidgetProvider1x1Camera.class);
        // Main is built from the widget's intent and at once starts the capture for a result.
        Main forPicture = Robolectric.buildActivity(Main.class, tap(camera, R.id.takePicture)).setup().get();
        Intent capture = shadowOf(forPicture).getNextStartedActivityForResult().intent;
        PicturesTest.takePhoto();
        // The photo comes back as a successful capture; Main saves it at the map position and
        // finishes.
        shadowOf(forPicture).receiveResult(capture, Activity.RESULT_OK, new Intent());
        TestSupport.idleUntil("the picture", () -> PicturesTest.count("SELECT ID FROM Pictures WHERE lat=52.52") == 1);
        assertTrue(forPicture.isFinishing());

        int poi = place(RoutePlannerWidgetProvider1x1CreatePOI.class);
        // The POI editor popup is read from POI.editPopup after the window is shown and focused.
        Main forPoi = Robolectric.buildActivity(Main.class, tap(poi, R.id.createPOI)).setup().visible().windowFocusChanged(true).get();
        View popup = POI.editPopup.getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Parking");
        popup.findViewById(R.id.btnSet).performClick();
        // The POI is stored at the current map position under the typed name.
        assertEquals(1, PicturesTest.count("SELECT ID FROM Poi WHERE Name='Parking' AND lat=52.52"));
        assertTrue(forPoi.isFinishing());
    }

    @Test
    public void parkedCarWidgetWaitsForAFixThenShowsTheCarUntilTheMapIsCleared() throws Exception {
        openMapWithoutFix();
        int car = place(RoutePlannerWidgetProvider1x1ParkedCar.class);
        // Starts inactive, with no car saved.
        assertEquals(R.drawable.marked_position_inactive, icon(car, R.id.parkedCar));

        // no position yet: the map opens and waits for the GPS; its first fix is the parked car
        Intent park = tap(car, R.id.parkedCar);
        // Without a position, the tap opens Main with widgetParkedCar instead of saving at once.
        assertTrue(park.getBooleanExtra("widgetParkedCar", false));
        Robolectric.buildActivity(Main.class, park).setup().visible().windowFocusChanged(true);
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("map_waitingforgps"));
        // The first position after the wait becomes the car: 52.5 and 13.375 are saved as 52500000
        // and 13375000.
        RoutePlannerTest.fix(52.5, 13.375);
        iconBecomes(car, R.id.parkedCar, R.drawable.marked_position_active);
        assertEquals("52500000,13375000", AppMain.preferences.getString("widgetParkedCar", null));

        // the next tap shows it
        fixLater(52.5, 13.40625);
        Main shown = Robolectric.buildActivity(Main.class, tap(car, R.id.parkedCar)).setup().visible().windowFocusChanged(true).get();
        // Gives the map 600 ms of looper time to move before its centre is read. The centre must
        // stay on the car, not on the newer position.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(52.5, Main.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.001);
        assertEquals(13.375, Main.mapView.getMapCenter().getLongitudeE6() / 1e6, 0.001);

        // Clearing the map also forgets the car, so the icon goes back to inactive.
        shown.findViewById(R.id.item_clearmap).performClick();
        iconBecomes(car, R.id.parkedCar, R.drawable.marked_position_inactive);
    }

    @Test
    public void toggleRecordingWidgetStartsThroughTheMapAndStopsAndStartsInPlace() throws Exception {
        RoutePlannerTest.mapAt(52.5, 13.375);
        int widget = place(RoutePlannerWidgetProvider1x1ToggleRecording.class);
        assertEquals(R.drawable.icon_start_recording, icon(widget, R.id.toggleRecording));
        // With the map in use, the tap starts recording through Main, which finishes at once.
        Main fromWidget = Robolectric.buildActivity(Main.class, tap(widget, R.id.toggleRecording))
                .setup().visible().windowFocusChanged(true).get();
        assertTrue(AppMain.pendingConfirm);
        assertTrue(fromWidget.isFinishing());
        iconBecomes(widget, R.id.toggleRecording, R.drawable.icon_stop_recording);
        // Two later positions, half a minute apart, give the recording its points.
        fixLater(52.5, 13.390625);
        fixLater(52.5, 13.40625);

        AppMain.preferences.edit().putBoolean("toggle_dontusemap", true).commit();
        // Now the toggle works in place: it stops the recording without a screen and writes a
        // status=2 row at the last longitude.
        assertNull(tap(widget, R.id.toggleRecording));
        assertFalse(AppMain.pendingConfirm);
        assertEquals(1, PicturesTest.count("SELECT * FROM RouteData WHERE status=2 AND lng=13.40625"));   // the stop
        iconBecomes(widget, R.id.toggleRecording, R.drawable.icon_start_recording);

        // The next tap starts recording again, still in place.
        assertNull(tap(widget, R.id.toggleRecording));
        assertTrue(AppMain.pendingConfirm);
        iconBecomes(widget, R.id.toggleRecording, R.drawable.icon_stop_recording);
    }

    @Test
    public void withASecurityCodeTheToggleStartsARecordingBeforeTheAppRan() throws Exception {
        // No Main is built in this test; with a security code set, the toggle still starts
        // recording in place.
        AppMain.preferences.edit().putBoolean("toggle_dontusemap", true).putString("securitycode", "1234").commit();
        int widget = place(RoutePlannerWidgetProvider1x1ToggleRecording.class);
        // Returns null because no screen is started.
        assertNull(tap(widget, R.id.toggleRecording));
        assertTrue(AppMain.pendingConfirm);
        iconBecomes(widget, R.id.toggleRecording, R.drawable.icon_stop_recording);
    }

    @Test
    public void trackableWidgetWarnsWithoutAFleetAccountAndShowsThePickedTrackable() throws Exception {
        openMapWithoutFix();
        int widget = place(RoutePlannerWidgetProvider1x1TrackablePosition.class);
        assertEquals(R.drawable.trackable_position_inactive, icon(widget, R.id.trackablePosition));
        // The tap's intent opens NonUIAlertDialog, which warns because no trackable is set for
        // this widget.
        Robolectric.buildActivity(NonUIAlertDialog.class, tap(widget, R.id.trackablePosition)).setup();
        TestSupport.dialogSays("No trackable is chosen for this widget.");

        // With fleet credentials and one located friend, the next tap opens the Friends picker
        // instead.
        AppMain.preferences.edit().putString("edit_username_blackbox", "fleet@example.org")
                .putString("edit_password_blackbox", "secret1").commit();
        int anna = RoutesService.database.insertFriend("Van", "", "", null, null, "", 1, "273000000000011", 1, null, 1, null).intValue();
        RoutesService.database.updateFriendLocation(anna, System.currentTimeMillis() / 1000, 48.137, 11.575, 0, 0, 0);
        Friends picker = Robolectric.buildActivity(Friends.class, tap(widget, R.id.trackablePosition)).setup().get();
        // Waits until the picker lists exactly the one friend.
        TestSupport.passTimeUntil("the trackables", () -> picker.getListView().getAdapter().getCount() == 1);
        // Clicking that row chooses it for this widget, which turns the icon active.
        picker.getListView().performItemClick(picker.getListView().getAdapter().getView(0, null, picker.getListView()), 0, 0);
        iconBecomes(widget, R.id.trackablePosition, R.drawable.trackable_position_active);

        // The next tap opens Main centred on the chosen friend's stored position.
        Robolectric.buildActivity(Main.class, tap(widget, R.id.trackablePosition)).setup().visible().windowFocusChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(48.137, Main.mapView.getMapCenter().getLatitudeE6() / 1e6, 0.001);
    }

    @Test
    public void leisureWidgetShowsWhetherOvertimeIsActiveAndOpensItsDialog() throws Exception {
        openMapWithoutFix();
        int widget = place(LeisureModeWidgetProvider1x1.class);
        // The overtime image is compared pixel by pixel with the inactive drawable.
        assertTrue(showsImage(widget, "icon_overtime_inactive"));
        Intent status = tap(widget, R.id.leisureOvertime);
        // Without overtime, the tap opens NonUIAlertDialog as its status dialog type.
        assertEquals(NonUIAlertDialog.class.getName(), status.getComponent().getClassName());
        assertEquals(NonUIAlertDialog.DialogType.STATUSDIALOG, status.getSerializableExtra("type"));

        // a leisure period now, with recording on boot: the home screen's next update shows overtime
        AppMain.preferences.edit().putBoolean("toggle_recordRouteOnBoot", true).commit();
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // A period from a day ago to a day ahead, on every day and for the whole day, so now falls
        // inside it.
        RoutesService.database.insertLeisureMode("Always", now, "1111111", now - day, now + day, "00:00", "23:59", true);
        // The update broadcast is sent by hand to this provider, for this widget only.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, LeisureModeWidgetProvider1x1.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        shadowOf(getMainLooper()).idle();
        assertTrue(showsImage(widget, "icon_overtime_active"));
        // With overtime active, the tap opens LeisureOvertimeDialog instead.
        assertEquals(LeisureOvertimeDialog.class.getName(), tap(widget, R.id.leisureOvertime).getComponent().getClassName());
    }

    /** The map screen of a started app whose GPS is on but has no fix yet. */
    private void openMapWithoutFix() throws InterruptedException {
        // The flag, the permissions and the battery state are all set before Main is built, since
        // Main reads them at start.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A sticky battery broadcast at 100 of 100 and charging, so any later receiver for battery
        // changes gets it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // Main starts RoutesService. The service is built from that intent and its start command
        // is run by hand.
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Lets time pass until the service reports the GPS as enabled.
        TestSupport.passTimeUntil("the GPS", () -> RoutesService.isGpsEnabled());
    }

    /** A fix half a minute after the last one was handled (at whole millionths of a degree, which the app may round or cut). */
    private static void fixLater(double lat, double lon) throws Exception {
        // Waits until no earlier position is still being handled, so the new one is not handled
        // alongside it.
        TestSupport.idleUntil("the last fix handled", () -> !TestSupport.locationBusy());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        RoutePlannerTest.fix(lat, lon);
    }

    private void pickPoi(RoutePlannerActivity planner, int spinner, String name, double lat, double lon) throws Exception {
        // The POI is inserted just before picking, so the list built next holds it.
        int poi = RoutesService.database.insertPoi(name, lat, lon, "", 0).intValue();
        ((android.widget.Spinner) planner.findViewById(spinner)).setSelection(4);
        // Spinner position 4 opens the POI list; its start intent is taken here.
        Intent pick = shadowOf(planner).getNextStartedActivity();
        POI list = Robolectric.buildActivity(POI.class, pick).setup().get();
        // POI list rows are tagged with their IDs, and the row appears once loading finishes.
        TestSupport.idleUntil("the POI list", () -> list.findViewById(R.id.listOfPoi).findViewWithTag(poi) != null);
        list.findViewById(R.id.listOfPoi).findViewWithTag(poi).performClick();
        // The list's result reaches the planner as the answer to the same intent.
        shadowOf(planner).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** Places a widget as a home screen does: from the provider's info in the manifest, with its first layout. */
    private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        // The provider's receiver metadata names its appwidget-provider XML resource.
        int info = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser xml = app.getResources().getXml(info);
        // Skips to the root element, which holds initialLayout. A missing attribute gives 0.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // createWidget inflates that layout and runs the provider's update, then returns the new
        // widget ID.
        return home.createWidget(provider, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
    }

    private View view(int widget, int id) {
        // The view tree Robolectric keeps for the widget, refreshed whenever the app pushes new
        // views.
        return home.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    /** Waits until the widget shows the stop and no route request of the app is left (a late answer would overwrite a newer one). */
    private void shows(int widget, String header, String distance, String time) throws InterruptedException {
        // Scans every live thread's stack: while any frame is in MapHelper or in a class of the
        // homewidgets package, a request may still be running.
        TestSupport.idleUntil(header, () -> text(widget, R.id.header).equals(header) && Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().startsWith(MapHelper.class.getName())
                        || frame.getClassName().contains(".homewidgets.")));
        assertEquals(distance, text(widget, R.id.remainingDistance));
        assertEquals(time, text(widget, R.id.remainingTravellingTime));
    }

    private static int minutesFromNow(String time) {
        Calendar now = Calendar.getInstance();
        // Parses HH:MM into minutes since midnight and subtracts now; adding 1440 and taking
        // modulo 1440 wraps past midnight. Example: 00:01 at 23:59 gives (1 − 1439 + 1440) % 1440
        // = 2.
        int minutes = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
        return (minutes - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1440) % 1440;
    }

    private int icon(int widget, int id) {
        // The resource ID the ImageView's drawable was created from, as Robolectric records it.
        return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
    }

    private void iconBecomes(int widget, int id, int drawable) throws InterruptedException {
        // Waits instead of checking once, because widget updates arrive later.
        TestSupport.idleUntil("the widget's icon", () -> icon(widget, id) == drawable);
    }

    private boolean showsImage(int widget, String key) {
        // Compares the shown bitmap's pixels with the drawable for the key, converted by
        // AppMain.drawableToBitmap.
        return ((BitmapDrawable) ((ImageView) view(widget, R.id.leisureOvertime)).getDrawable()).getBitmap()
                .sameAs(AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable(key)));
    }

    /** Taps a view of the widget and returns the screen that the tap started (null for none). */
    private Intent tap(int widget, int id) {
        view(widget, id).performClick();
        // Idles so the click's work, including any intent it sends, has run before the started
        // screen is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
