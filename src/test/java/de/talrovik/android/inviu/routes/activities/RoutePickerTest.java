/*
 * Checks each screen that links items to a route: it must start Routes for a result, picking the
 * route's row must return the expected result code and routeId, and the caller must write the link
 * row once it gets that result. pick plays both sides of the exchange: it builds Routes from the
 * recorded intent, clicks the row and hands the result back with receiveResult. Lists are filled
 * on a thread, so rows are found by tag through listed, which waits for them.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.RoutesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The routes screen as a picker: the pictures, POI and group screens and the map pick a route and store the link. */
@RunWith(RobolectricTestRunner.class)
public class RoutePickerTest {

    /**
     * The route every test picks; its id is also the tag of its row in Routes.
     */
    int route;

    @Before
    public void freshStart() {
        new RoutesTest().freshStart();
        route = route("Lake", T);
    }

    @After
    public void closeDatabase() {
        end();
    }

    static <T extends Activity> T screen(Class<T> screen, Intent intent) {
        // setClass makes the test's bare intent explicit for the screen, and visible() attaches
        // the window so its view tree can be searched.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().visible().get();
    }

    /**
     * Depth-first search that starts at view itself. Tags are compared by toString, so a Long 7
     * and an Integer 7 both match as "7", and a group tag such as "12:0" matches a String. Returns
     * null when nothing matches.
     */
    static View tagged(View view, Object tag) {
        if (view.getTag() != null && view.getTag().toString().equals(tag.toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row of a list, once the screen's thread has added it. */
    static View listed(Activity screen, Object tag) throws InterruptedException {
        // Searched twice, once in the wait and once for the result, because the condition only
        // tells whether the row exists.
        TestSupport.idleUntil("the row " + tag, () -> tagged(screen.getWindow().getDecorView(), tag) != null);
        return tagged(screen.getWindow().getDecorView(), tag);
    }

    /** The routes screen that the caller started picks the route; its result goes back to the caller. */
    int pick(Activity caller, int expectedResult) throws InterruptedException {
        // The caller must have used startActivityForResult; a plain start leaves nothing to read
        // here.
        Intent toRoutes = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Resolving through the package manager checks that the intent reaches Routes, whether it
        // names the class or only an action.
        assertEquals(Routes.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(toRoutes, 0).activityInfo.name);
        // A copy, because screen() calls setClass on its argument and toRoutes must stay as
        // recorded for receiveResult to match it.
        Routes routes = screen(Routes.class, new Intent(toRoutes));
        // This title shows that Routes opened in its selecting mode.
        assertEquals(string("routes_click_to_select"), routes.getTitle().toString());
        row(routes, route).performClick();
        assertTrue(routes.isFinishing());
        // The expected code depends on the caller: 2002 for single pictures and POIs, 666 for
        // groups.
        assertEquals(expectedResult, shadowOf(routes).getResultCode());
        // Delivers the result to the caller the way the framework would, which is what makes the
        // caller store the link.
        shadowOf(caller).receiveResult(toRoutes, shadowOf(routes).getResultCode(), shadowOf(routes).getResultIntent());
        // 0 if the result has no routeId.
        return shadowOf(routes).getResultIntent().getIntExtra("routeId", 0);
    }

    static int links(String table, String where) {
        // Counts the matching rows; each test expects exactly one link after its pick.
        return RoutesService.database.query("SELECT * FROM " + table + " WHERE " + where).getCount();
    }

    @Test
    public void aPictureGetsARoute() throws InterruptedException {
        long picture = RoutesService.database.insertPicture("m", T * 1000, 52.52, 13.40, new byte[] {1}, new byte[] {1}, 1, "", 0);
        Pictures pictures = screen(Pictures.class, new Intent().putExtra("type", ""));
        listed(pictures, picture).performClick();
        // The popup appears only after the click has been handled, so the test waits for it before
        // reaching its button.
        TestSupport.idleUntil("the picture's popup", () -> pictures.popupWindow != null && pictures.popupWindow.isShowing());
        pictures.popupWindow.getContentView().findViewById(R.id.btnAssignRoute).performClick();
        assertEquals(route, pick(pictures, 2002));
        assertEquals(1, links("PictureToRoute", "IDPicture=" + picture + " AND IDRoute=" + route));
    }

    @Test
    public void aPoiGetsARoute() throws InterruptedException {
        long poi = RoutesService.database.insertPoi("Cafe", 52.52, 13.40, "", 0);
        POI pois = screen(POI.class, new Intent().putExtra("routeId", 0));
        listed(pois, poi).performClick();
        TestSupport.idleUntil("the POI's popup", () -> POI.editPopup != null && POI.editPopup.isShowing());
        POI.editPopup.getContentView().findViewById(R.id.btnAssignRoute).performClick();
        pick(pois, 2002);
        assertEquals(1, links("PoiToRoute", "IDPoi=" + poi + " AND IDRoute=" + route));
    }

    @Test
    public void aPoiOnTheMapGetsARoute() throws InterruptedException {
        long poi = RoutesService.database.insertPoi("Cafe", 52.52, 13.40, "", 0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // showPoiInfo opens navigateDialog on Main directly, without going through the POI list.
        main.showPoiInfo((int) poi);
        main.navigateDialog.findViewById(R.id.llAssignToRoute).performClick();
        pick(main, 2002);
        assertEquals(1, links("PoiToRoute", "IDPoi=" + poi + " AND IDRoute=" + route));
    }

    @Test
    public void aPoiGroupMovesToARoute() throws InterruptedException {
        // A second route that owns the group; the group is moved to route.
        int old = route("Old", T - 5000);
        long poi = RoutesService.database.insertPoi("Cafe", 52.52, 13.40, "", 0);
        // Links the POI to old first, so old shows up as a group with something to move.
        RoutesService.database.insertPoiToRoute((int) poi, old);
        PoiGroups groups = screen(PoiGroups.class, new Intent());
        listed(groups, old).performLongClick();
        groups.editPopup.getContentView().findViewById(R.id.btnAssignToRoute).performClick();
        pick(groups, 666);
        assertEquals(1, links("PoiToRoute", "IDPoi=" + poi + " AND IDRoute=" + route));
    }

    @Test
    public void aPictureGroupMovesToARoute() throws InterruptedException {
        int old = route("Old", T - 5000);
        long picture = RoutesService.database.insertPicture("m", T * 1000, 52.52, 13.40, new byte[] {1}, new byte[] {1}, 1, "", 0);
        RoutesService.database.insertPictureToRoute((int) picture, old, 0);
        PictureGroups groups = screen(PictureGroups.class, new Intent());
        // Picture groups are tagged with the route id followed by ":0", while POI groups carry the
        // bare id.
        listed(groups, old + ":0").performLongClick();
        groups.editPopup.getContentView().findViewById(R.id.btnAssignToRoute).performClick();
        pick(groups, 666);
        assertEquals(1, links("PictureToRoute", "IDPicture=" + picture + " AND IDRoute=" + route));
    }
}
