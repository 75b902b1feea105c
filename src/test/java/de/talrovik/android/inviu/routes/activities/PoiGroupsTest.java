/*
 * Drives the POI groups screen under Robolectric. Setup seeds three POIs and three routes, linking
 * two POIs to one route, one to another and none to the third. Each test builds the screen and
 * waits for its table to fill. It then acts through clicks, long presses and the edit popup, and
 * checks the link table, AppMain.selectedIds or the next started activity. The database, the
 * seeding helpers and the waiting helpers are PoiTest's static methods, and setup reuses PoiTest's
 * fresh start, so every test begins from a reset app.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.PoiTest.confirm;
import static de.talrovik.android.inviu.routes.activities.PoiTest.count;
import static de.talrovik.android.inviu.routes.activities.PoiTest.db;
import static de.talrovik.android.inviu.routes.activities.PoiTest.poi;
import static de.talrovik.android.inviu.routes.activities.PoiTest.route;
import static de.talrovik.android.inviu.routes.activities.PoiTest.rowWithTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;

/** The POI groups screen: the routes that have POIs, their POIs on the map, and their links. */
@RunWith(RobolectricTestRunner.class)
public class PoiGroupsTest {

    /**
     * Row IDs of the seeded POIs and routes, refilled before each test; tests find rows by these
     * tags and build SQL conditions from them.
     */
    private int bakery, museum, zoo, morning, evening, lunch;

    @Before
    public void routesWithPois() {
        // Resets the app and makes sure a database exists before the inserts below, which all
        // write through it.
        new PoiTest().freshStart();
        bakery = poi("Bakery", "", Color.BLUE);
        museum = poi("Museum", "", Color.BLUE);
        zoo = poi("Zoo", "", Color.BLUE);
        morning = route("Morning walk");
        evening = route("Evening ride");
        lunch = route("Lunch");
        // Morning walk gets two POIs, Evening ride one and Lunch none, so two route groups are
        // listed and the all-POIs row counts three.
        db().insertPoiToRoute(bakery, morning);
        db().insertPoiToRoute(museum, morning);
        db().insertPoiToRoute(zoo, evening);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void listsTheRoutesThatHavePoisAndOpensARoutesPois() throws Exception {
        // Reaches the groups screen as a user would: the first row of the POI list opened for
        // route 0 starts PoiGroups, and that intent builds it.
        POI all = PoiTest.poiScreen(0);
        PoiTest.listed(all, "Zoo");
        PoiTest.list(all).getChildAt(0).performClick();
        Intent next = shadowOf(all).getNextStartedActivity();
        PoiGroups groups = Robolectric.buildActivity(PoiGroups.class, next).setup().get();
        String text = shown(groups, "Evening ride");
        // The bracketed numbers are linked POI counts: 2 for Morning walk and 3 for all POIs;
        // Lunch has no links and must not appear.
        assertTrue(text, text.contains("Morning walk (2)") && text.contains("All POIs (3)"));
        assertFalse(text.contains("Lunch"));

        // a long press opens the group's popup only, not the route's POIs as well
        View row = rowWithTag(table(groups), morning);
        // The down event is held for a second of main-looper time so the long-press timeout fires
        // before the up; the up reuses the down time so both belong to one gesture.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The popup shows and nothing was started, so the up after the long press was not also
        // taken as a click.
        assertTrue(groups.editPopup.isShowing());
        assertNull(shadowOf(groups).getNextStartedActivity());

        // A plain click on the same row opens the POI screen for that route: Bakery and Museum,
        // but not Zoo, which is on Evening ride.
        row.performClick();
        POI routePois = Robolectric.buildActivity(POI.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        PoiTest.listed(routePois, "Museum");
        assertFalse(PoiTest.listed(routePois, "Bakery").contains("Zoo"));
    }

    @Test
    public void showAllOrSelectedGroupsOnTheMap() throws Exception {
        PoiGroups groups = groupsScreen();
        // Show all selects every linked POI, 3 here, and closes the screen.
        groups.findViewById(R.id.item_poigroups_showallonmap).performClick();
        assertEquals(3, AppMain.selectedIds.size());
        assertTrue(groups.isFinishing());

        // The selection is a static list, so it is emptied before the second half or the first
        // half's IDs would still count.
        AppMain.selectedIds.clear();
        groups = groupsScreen();
        // Only Evening ride is checked, so the selection is just its one POI, Zoo, and Main is
        // started.
        rowWithTag(table(groups), evening).findViewById(R.id.group_checkbox).performClick();
        groups.findViewById(R.id.item_poigroups_showselectedonmap).performClick();
        assertEquals(zoo, (int) AppMain.selectedIds.get(0));
        assertEquals(1, AppMain.selectedIds.size());
        assertEquals(Main.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupPopupSharesMovesAndDeletesTheLinks() throws Exception {
        PoiGroups groups = groupsScreen();
        // Sharing the Morning walk group puts both POI names and a map link into the text wrapped
        // in a chooser intent.
        View popup = longPress(groups, morning);
        popup.findViewById(R.id.ivSend).performClick();
        Intent chooser = shadowOf(groups).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Bakery") && text.contains("Museum") && text.contains("https://www.poimap.example/osm?b=52.52&l=13.405"));

        popup = longPress(groups, morning);
        popup.findViewById(R.id.btnAssignToRoute).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(groups).getNextStartedActivityForResult();
        Activity routes = Robolectric.buildActivity(Routes.class, request.intent).setup().get();
        // The routes list fills later, so the test idles until the Lunch row exists before
        // clicking it.
        TestSupport.idleUntil("the routes", () -> rowWithTag(routes.findViewById(R.id.listOfRoutes), lunch) != null);
        rowWithTag(routes.findViewById(R.id.listOfRoutes), lunch).performClick();
        // The picker's result is handed back by hand; after it Lunch holds both links and Morning
        // walk none, so the group's links were moved, not copied.
        groups.onActivityResult(request.requestCode, shadowOf(routes).getResultCode(), shadowOf(routes).getResultIntent());
        assertEquals(2, count("PoiToRoute WHERE IDRoute=" + lunch));
        assertEquals(0, count("PoiToRoute WHERE IDRoute=" + morning));

        // A new screen lists Lunch as a group; deleting that group removes its links while all
        // three POI rows remain.
        groups = groupsScreen();
        longPress(groups, lunch).findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals(0, count("PoiToRoute WHERE IDRoute=" + lunch));
        assertEquals(3, count("Poi"));
    }

    @Test
    public void deleteSelectedOrAllGroupsRemovesOnlyTheirLinks() throws Exception {
        // A second link for Zoo, on Lunch, shows that deleting Evening ride's group keeps Zoo's
        // other link: 4 links minus 1 leaves 3.
        db().insertPoiToRoute(zoo, lunch);
        PoiGroups groups = groupsScreen();
        rowWithTag(table(groups), evening).findViewById(R.id.group_checkbox).performClick();
        groups.findViewById(R.id.item_poigroups_deleteselected).performClick();
        confirm();
        assertEquals(0, count("PoiToRoute WHERE IDRoute=" + evening));
        assertEquals(3, count("PoiToRoute"));

        // Delete all removes every link but keeps the POIs, and the list then shows the no-groups
        // message.
        groups.findViewById(R.id.item_poigroups_deleteall).performClick();
        confirm();
        assertEquals(0, count("PoiToRoute"));
        assertEquals(3, count("Poi"));
        shown(groups, AppMain.getLocaleManager().getString("nopoigroups"));   // beneath the all-POIs row
    }

    /**
     * Builds the screen without extras and returns only after the Evening ride row is shown, so
     * callers get a filled table.
     */
    private static PoiGroups groupsScreen() throws InterruptedException {
        PoiGroups groups = Robolectric.buildActivity(PoiGroups.class).setup().get();
        shown(groups, "Evening ride");
        return groups;
    }

    private static TableLayout table(PoiGroups groups) {
        return groups.findViewById(R.id.listOfPoiGroups);
    }

    /**
     * Idles until the table text contains the name, then returns the whole table text so callers
     * can check more of it.
     */
    private static String shown(PoiGroups groups, String name) throws InterruptedException {
        TestSupport.idleUntil(name + " in the list", () -> TestSupport.textOf(table(groups)).contains(name));
        return TestSupport.textOf(table(groups));
    }

    /**
     * rowWithTag returns null for a route that is not listed, so a missing group fails here with a
     * NullPointerException; the popup comes from the screen's editPopup field.
     */
    private static View longPress(PoiGroups groups, int route) {
        rowWithTag(table(groups), route).performLongClick();
        return groups.editPopup.getContentView();
    }
}
