/*
 * Walks the offline-map search reached from the map screen's app menu. RegionActivity forwards
 * straight to FindLocation, whose around-me action and address search record a point in
 * AppMain.trackScreenPoints and open OfflineMapLocationPicker. Searches finish asynchronously, so
 * each check waits until the result shows as a map centre, a suggestion list, a cleared field or a
 * toast. Setting firstime to false before each test keeps Main from opening its first-start
 * screens. The findLocation helper builds each activity from the intent captured from the one
 * before.
 */
package de.talrovik.android.inviu.routes.offlinemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;

/** Offline maps from the app menu: finding a location around me or by address, and the map picker. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void aroundMeOpensTheMapPickerWhoseSearchMovesTheMap() throws Exception {
        FindLocation find = findLocation();
        // The last known position is set before the click, because around me works from it.
        AppMain.lastGeoPoint = new GeoPoint(52.52, 13.405);
        find.findViewById(R.id.aroundroutelabel).performClick();
        assertNull(shadowOf(find).getNextStartedActivity());   // only "around me" acts
        find.findViewById(R.id.aroundmelabel).performClick();
        // The point stores degrees times 1,000,000 as integers, so 52.52 becomes 52520000 and
        // 13.405 becomes 13405000.
        assertEquals(List.of(new Point(52520000, 13405000)), AppMain.trackScreenPoints);
        Intent picking = shadowOf(find).getNextStartedActivity();
        assertEquals(OfflineMapLocationPicker.class.getName(), picking.getComponent().getClassName());

        OfflineMapLocationPicker picker = Robolectric.buildActivity(OfflineMapLocationPicker.class, picking).setup().visible().get();
        MapView map = picker.findViewById(R.id.mapView);
        search(picker, R.id.txtSearch, "Pariser Platz");
        GeoPoint found = new GeoPoint(52.516275, 13.377704);
        // The picker's search moves the map asynchronously, so the test waits until the map is
        // centred on the found coordinates.
        TestSupport.idleUntil("the found place", () -> TestSupport.centredOn(map, found));
        search(picker, R.id.txtSearch, "Atlantis");
        TestSupport.idleUntil("the error", () -> AppMain.getLocaleManager().getString("map_findalocation_error").equals(ShadowToast.getTextOfLatestToast()));
        // A failed search shows the error toast and leaves the map where the last good search put
        // it.
        assertTrue(TestSupport.centredOn(map, found));

        picker.findViewById(R.id.btnSet).performClick();
        assertFalse(picker.isFinishing());   // Set keeps the picker open
        picker.findViewById(R.id.btnCancel).performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void anAddressIsSuggestedAndFound() throws Exception {
        FindLocation find = findLocation();
        AutoCompleteTextView address = find.findViewById(R.id.areabyaddress);
        address.setText("Alexander");
        // The test waits, with time advancing, until the field's adapter offers at least one
        // suggestion.
        TestSupport.passTimeUntil("suggestions", () -> address.getAdapter() != null && address.getAdapter().getCount() > 0);
        assertTrue(address.getAdapter().getItem(0).toString().contains("Alexanderplatz"));

        search(find, R.id.areabyaddress, "Atlantis");
        TestSupport.idleUntil("the error", () -> AppMain.getLocaleManager().getString("map_findalocation_error").equals(ShadowToast.getTextOfLatestToast()));
        // A failed search keeps the typed text in the field.
        assertEquals("Atlantis", address.getText().toString());
        search(find, R.id.areabyaddress, "Alexanderplatz");
        // A successful search clears the field, and the test uses that as its sign of success.
        TestSupport.idleUntil("the found address", () -> address.getText().toString().equals(""));
        assertEquals(1, AppMain.trackScreenPoints.size());
        // The tolerance of 1 allows for rounding when degrees become integer millionths.
        assertEquals(52520008, AppMain.trackScreenPoints.get(0).x, 1);
        assertEquals(13404954, AppMain.trackScreenPoints.get(0).y, 1);
        // The found address opens the map picker, just as around me does.
        assertEquals(OfflineMapLocationPicker.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens My offline maps from the map screen's app menu. */
    private static FindLocation findLocation() {
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        main.findViewById(R.id.item_app).performClick();
        main.findViewById(R.id.item_myofflinemaps).performClick();
        Intent offlineMaps = shadowOf(main).getNextStartedActivity();
        Activity region = Robolectric.buildActivity(RegionActivity.class, offlineMaps).setup().get();
        // RegionActivity finishes at once and only forwards to FindLocation.
        assertTrue(region.isFinishing());
        Intent find = shadowOf(region).getNextStartedActivity();
        return Robolectric.buildActivity(FindLocation.class, find).setup().get();
    }

    private static void search(Activity screen, int field, String text) {
        AutoCompleteTextView box = screen.findViewById(field);
        box.setText(text);
        // Fires the keyboard's search action on the field, then idles so the work it posts starts.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
