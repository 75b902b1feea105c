/*
 * Drives the map screen through Robolectric to check geonotes. Each test starts a fresh app with
 * Main at a fixed centre and zoom 16, then feeds synthetic touch events to Main.mapView and clicks
 * context-menu entries found by their tag in the latest popup window. It then fills in and saves
 * the Geonotes popup. Results are read back from the database through GeonotesTest helpers and
 * from AppMain's static lists. Every event and click is followed by idling the main looper, so
 * posted work such as the long-press timer and the popup showing has run before the next step or
 * assertion.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.osmdroid.util.GeoPoint;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** Geonotes on the map screen: created and edited from its context menu, dragged, created from a job, POI or picture. */
@RunWith(RobolectricTestRunner.class)
public class MainGeonotesTest {

    private Main main;

    @Before
    public void startMap() {
        TestSupport.freshApp();
        // Committed before the activity is built, so the value is already stored for every
        // lifecycle call that setup() makes on Main.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // A fixed zoom and centre keep the pixel-to-coordinate conversions in the tests repeatable
        // from run to run.
        Main.mapView.getController().setZoom(16);
        Main.mapView.getController().setCenter(new GeoPoint(52.52, 13.40));
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void createsAGeonoteFromTheContextMenuAndOpensItForEditing() {
        int x = Main.mapView.getWidth() / 2 + 40;
        int y = Main.mapView.getHeight() / 2;
        // The press point is converted to coordinates before the press, so the saved geonote can
        // be compared with exactly where the finger went down, 40 px right of the centre.
        GeoPoint pressed = (GeoPoint) Main.mapView.getProjection().fromPixels(x, y);
        longPress(x, y);
        menuItem(1);   // "create geonote"
        View popup = Geonotes.popupWindow.getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Gate");
        popup.findViewById(R.id.btnSet).performClick();

        // The saved geonote is found by the name typed into the popup, and the 1e-6 tolerance
        // allows a small difference between the projected point and the stored one.
        int id = (int) GeonotesTest.longOf("Gate", "ID");
        assertEquals(pressed.getLatitude(), GeonotesTest.doubleOf("Gate", "lat"), 1e-6);
        assertEquals(pressed.getLongitude(), GeonotesTest.doubleOf("Gate", "lng"), 1e-6);
        // The new geonote joins AppMain.routeOrder and becomes the single point in
        // searchResultPoints.
        assertTrue(AppMain.routeOrder.contains(id));
        assertEquals(1, AppMain.searchResultPoints.size());

        // The same spot now hits the new geonote's marker, so this long press opens that geonote's
        // menu with its edit entry.
        longPress(x, y);
        menuItem(3002);   // "edit geonote"
        // The edit entry starts Geonotes through an intent, and that intent is replayed into a new
        // Geonotes activity so the editor it opens can be inspected.
        org.robolectric.android.controller.ActivityController<Geonotes> editor =
                Robolectric.buildActivity(Geonotes.class, shadowOf(main).getNextStartedActivity()).setup();
        // Focus is given before the name field of the editor's popup is read, and by then it holds
        // the saved name.
        editor.windowFocusChanged(true);
        assertEquals("Gate", ((EditText) Geonotes.popupWindow.getContentView().findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void backingOutOfTheFriendsPickerKeepsTheMapOpen() {
        longPress(Main.mapView.getWidth() / 2 + 40, Main.mapView.getHeight() / 2);
        menuItem(1);   // "create geonote"
        View popup = Geonotes.popupWindow.getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Gate");
        popup.findViewById(R.id.chkEnterNotification).performClick();
        menuItem(1000);   // "assign from list"
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Friends.class.getName(), pick.intent.getComponent().getClassName());
        // The friends picker is cancelled with no data, and the map screen must take that result
        // without finishing.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void draggingAGeonoteSavesItsNewPlace() {
        // Both geonotes go into routeOrder so that loadGeonotes puts them on the map, but only
        // Gate is moved to a point 0.001° north of the centre.
        int kiosk = GeonotesTest.insertGeonote("Kiosk", 0, 0);
        int id = GeonotesTest.insertGeonote("Gate", 0, 0);
        RoutesService.database.updateGeonoteLocation(id, 52.521, 13.40);
        AppMain.routeOrder.add(id);
        AppMain.routeOrder.add(kiosk);
        main.loadGeonotes();
        // Gate's pixel position, where both the long press and the drag start.
        android.graphics.Point at = Main.mapView.getProjection().toPixels(new GeoPoint(52.521, 13.40), null);

        longPress(at.x, at.y);
        menuItem(3000);   // "drag geonote"
        // All events share one down time, so they form one gesture: the moves step to +30,+10 and
        // then +60,+20 px from the start, and the up event ends where the last move did.
        long down = SystemClock.uptimeMillis();
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        dispatch(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, at.x + 30, at.y + 10, 0));
        dispatch(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, at.x + 60, at.y + 20, 0));
        dispatch(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, at.x + 60, at.y + 20, 0));

        // The expected spot is the pixel where the drag ended, converted back to coordinates with
        // the same projection.
        GeoPoint dropped = (GeoPoint) Main.mapView.getProjection().fromPixels(at.x + 60, at.y + 20);
        assertEquals(dropped.getLatitude(), GeonotesTest.doubleOf("Gate", "lat"), 1e-6);
        assertEquals(dropped.getLongitude(), GeonotesTest.doubleOf("Gate", "lng"), 1e-6);
        assertEquals(52.52, GeonotesTest.doubleOf("Kiosk", "lat"), 1e-9);
    }

    @Test
    public void createsGeonotesFromAJobAPoiAndAPicture() {
        // The job, the POI and the picture get distinct coordinates, so each geonote's source can
        // be told apart in the assertions.
        int job = RoutesService.database.insertJob("J", "17", "", "Deliver", "Parcel", 52.53, 13.41, 0, 1, "", "", false, 0).intValue();
        int poi = RoutesService.database.insertPoi("Harbour", 53.54, 9.98, "", 0).intValue();
        int picture = RoutesService.database.insertPicture("Old town", System.currentTimeMillis(), 53.55, 9.99,
                new byte[1], new byte[1], 0, "", 0).intValue();

        // Each show…Info call opens an info dialog, and saveFromInfoPopup creates and names a
        // geonote from it before the next one opens.
        main.showMessageInfo(job);
        saveFromInfoPopup("Parcel note");
        main.showPoiInfo(poi);
        saveFromInfoPopup("Harbour note");
        main.showPictureInfo(picture);
        saveFromInfoPopup("Old town note");

        assertEquals(52.53, GeonotesTest.doubleOf("Parcel note", "lat"), 1e-9);
        // The job's note takes the job's latitude, while the POI and picture notes are linked to
        // their source by ID; the picture note's latitude stays 0, as asserted.
        assertEquals(poi, GeonotesTest.longOf("Harbour note", "poiID"));
        assertEquals(picture, GeonotesTest.longOf("Old town note", "pictureID"));
        assertEquals(0, GeonotesTest.doubleOf("Old town note", "lat"), 0);
    }

    private void saveFromInfoPopup(String name) {
        // Runs the pending main-looper work so the info dialog is shown before it is fetched as
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.llCreateGeonote).performClick();
        View popup = Geonotes.popupWindow.getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText(name);
        popup.findViewById(R.id.btnSet).performClick();
    }

    private void longPress(int x, int y) {
        long down = SystemClock.uptimeMillis();
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A full second of looper time between down and up lets the view's long-press timeout fire
        // and open the context menu, which a plain tap would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Runs whatever the map posted for the event, so each step sees the effect of the previous
     * one.
     */
    private static void dispatch(MotionEvent event) {
        Main.mapView.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Entries are matched by the integer tag they carry in the most recent popup window, and if no
     * view has that tag, findViewWithTag returns null and performClick throws.
     */
    private static void menuItem(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
