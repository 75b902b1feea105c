/*
 * Opens PictureGroups from the first row of the full pictures list and works through one POI group
 * and one route group: their rows and counts, uploading a group's pictures, deleting a group by
 * long press, and showing a group on the map. The groups table tags each row with the owner's ID
 * plus a suffix as a string, and the test finds rows by those tags through PicturesTest.row. Setup
 * marks a user as signed in and resets StandInServer, whose recorded requests show what the upload
 * sent.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.PicturesTest.count;
import static de.talrovik.android.inviu.routes.activities.PicturesTest.picture;
import static de.talrovik.android.inviu.routes.activities.PicturesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** The routes and POIs that have pictures, opened from the first row of the pictures list. */
@RunWith(RobolectricTestRunner.class)
public class PictureGroupsTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        // Sets a username so the app treats a user as signed in, which the upload needs.
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_username", "anna@example.org").commit();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);   // free storage
        RoutesService.database = new RouteDatabase();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void listsTheGroupsUploadsOneUnlinksOneAndShowsOneOnTheMap() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        int market = picture("Market", 48.1, 11.5);
        // A picture at 0,0 counts as having no position, which the map step at the end relies on.
        int nowhere = picture("Nowhere", 0, 0);
        int poi = RoutesService.database.insertPoi("Cafe", 52.0, 13.0, "", 0).intValue();
        int route = PicturesTest.route("Tour");
        RoutesService.database.insertPictureToPoi(harbour, poi, 0);
        RoutesService.database.insertPictureToRoute(market, route, 0);
        RoutesService.database.insertPictureToRoute(nowhere, route, 0);
        Pictures pictures = PicturesTest.openPictures();
        // The upload sends the device serial, so the test waits until SerialManager has one.
        TestSupport.idleUntil("the serial", () -> !SerialManager.getSerial().isEmpty());

        ((TableLayout) pictures.findViewById(R.id.listOfPictures)).getChildAt(0).performClick();
        PictureGroups groups = Robolectric.buildActivity(PictureGroups.class, shadowOf(pictures).getNextStartedActivity()).setup().get();
        TableLayout table = groups.findViewById(R.id.listOfPictureGroups);
        // Group rows fill in after setup; the POI's row is tagged with its ID and :1, the route's
        // with its ID and :0, both as strings.
        TestSupport.idleUntil("two groups", () -> row(table, poi + ":1") != null && row(table, route + ":0") != null);
        String text = TestSupport.textOf(table);
        // Each group's title names its owner and the number of its pictures: one for the POI, two
        // for the route.
        assertTrue(text, text.contains("Pictures of POI Cafe (1)") && text.contains("Pictures of route Tour (2)"));

        ((CompoundButton) row(table, poi + ":1").findViewById(R.id.group_checkbox)).setChecked(true);
        groups.findViewById(R.id.item_uploadphotos).performClick();
        // Only the checked POI group's picture, Harbour, is marked uploaded, and the server saw it
        // as Harbour.jpg.
        TestSupport.idleUntil("the upload", () -> count("SELECT * FROM Pictures WHERE uploaded=1") == 1);
        assertEquals("Harbour.jpg", StandInServer.received("photo").getJSONObject(0).getString("filename"));

        // A long press opens the edit popup instead of the group's picture list.
        longPress(row(table, poi + ":1"));
        assertNull("the long press opens no list", shadowOf(groups).getNextStartedActivity());
        groups.editPopup.getContentView().findViewById(R.id.ivDelete).performClick();
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        // Deleting the group removes only its links: PictureToPoi empties while all three pictures
        // stay.
        TestSupport.idleUntil("the POI gone", () -> row(table, route + ":0") != null && row(table, poi + ":1") == null);
        assertEquals(0, count("SELECT * FROM PictureToPoi"));
        assertEquals(3, count("SELECT * FROM Pictures"));

        longPress(row(table, route + ":0"));
        groups.editPopup.getContentView().findViewById(R.id.ivShow).performClick();
        // Showing the route's group hands the map only Market's ID, and the groups screen
        // finishes.
        assertEquals(List.of(market), AppMain.errorCodes);   // the picture without position has no marker
        assertTrue(groups.isFinishing());
    }

    /** A finger held on the view, then lifted. */
    static void longPress(View view) {
        // Down at time 0, then a second of main-looper time, longer than the platform's long-press
        // timeout, so the view's long-click fires before the up event at 1000 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs any work the up event posted before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
