/*
 * Drives the geonote groups screen end to end under Robolectric. The test writes one POI with two
 * geonotes, one picture with one geonote and one geonote with no owner straight into the database,
 * then reaches the groups screen through the geonotes list's first row. It checks the group
 * labels, shows one group and then all groups on the map through AppMain.routeOrder, and deletes
 * first the picture's group and then everything. It reads the Geonotes table after each step. The
 * steps share the same rows in order, so each count depends on the deletions before it.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TableLayout;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The geonote groups: the POIs and pictures that have geonotes, shown on the map and deleted. */
@RunWith(RobolectricTestRunner.class)
public class GeonoteGroupsTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Written before any activity is built, so Main reads false for this flag when it starts.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void listsShowsOnTheMapAndDeletesTheGroupsGeonotes() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int poi = RoutesService.database.insertPoi("Harbour", 53.54, 9.98, "", 0).intValue();
        // Calendar months count from zero, so the month argument 2 appears as 03 in the picture
        // group's label asserted below.
        long taken = new GregorianCalendar(2026, 2, 14, 10, 30).getTimeInMillis();
        int picture = RoutesService.database.insertPicture("Old town", taken, 53.55, 9.99, new byte[1], new byte[1], 0, "", 0).intValue();
        int gate = GeonotesTest.insertGeonote("Harbour gate", poi, 0);
        int quay = GeonotesTest.insertGeonote("Quay", poi, 0);
        int hall = GeonotesTest.insertGeonote("Town hall", 0, picture);
        // A geonote with neither a POI nor a picture belongs to no group. The All label counts
        // these four plus one row the table already held, which gives 5.
        GeonotesTest.insertGeonote("Bakery", 0, 0);

        Geonotes list = GeonotesTest.openFromToolbar(main);
        ((TableLayout) list.findViewById(R.id.listOfGeonotes)).getChildAt(0).performClick();
        GeonoteGroups groups = Robolectric.buildActivity(GeonoteGroups.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TableLayout table = groups.findViewById(R.id.listOfGeonoteGroups);
        // The rows are filled in asynchronously, so the test idles until all six table children
        // exist before it reads their text.
        TestSupport.idleUntil("the groups", () -> table.getChildCount() == 6);
        String text = TestSupport.textOf(table);
        assertTrue(text, text.contains("All geonotes (5)") && text.contains("Geonotes of Harbour (2)")
                && text.contains("Geonotes for Old town (1)") && text.contains("14/03/2026 10:30:00"));

        // Group rows are tagged with the owner's ID and a suffix: :1 for this POI group and :0 for
        // the picture group further down. Tapping the image of the POI group loads exactly its two
        // geonotes, in insert order, into routeOrder and closes the screen.
        table.findViewWithTag(poi + ":1").findViewById(R.id.group_image).performClick();
        assertEquals(Arrays.asList(gate, quay), AppMain.routeOrder);
        assertTrue(groups.isFinishing());

        // A fresh instance without an intent, because the previous one is finishing. It must load
        // the same six rows again.
        groups = Robolectric.buildActivity(GeonoteGroups.class).setup().get();
        TableLayout reloaded = groups.findViewById(R.id.listOfGeonoteGroups);
        TestSupport.idleUntil("the groups", () -> reloaded.getChildCount() == 6);
        groups.findViewById(R.id.item_geonotegroups_showallonmap).performClick();
        // Showing all groups on the map puts only the three grouped geonotes into routeOrder. The
        // geonote with no owner is left out.
        assertEquals(Arrays.asList(gate, quay, hall), AppMain.routeOrder);
        assertEquals(Main.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());

        ((CheckBox) reloaded.findViewWithTag(picture + ":0").findViewById(R.id.group_checkbox)).setChecked(true);
        groups.findViewById(R.id.item_geonotegroups_deleteselected).performClick();
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        // Removing the picture's group removes two table children (6 to 4) but only its one
        // geonote (5 to 4 rows).
        TestSupport.idleUntil("the picture's group gone", () -> reloaded.getChildCount() == 4);
        assertEquals(4, RoutesService.database.countRows("Geonotes"));

        groups.findViewById(R.id.item_geonotegroups_deleteall).performClick();
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        // Deleting all leaves two rows, and the All label and countRows both report that number.
        TestSupport.idleUntil("no groups", () -> TestSupport.textOf(reloaded).contains("All geonotes (2)"));
        assertEquals(2, RoutesService.database.countRows("Geonotes"));
    }
}
