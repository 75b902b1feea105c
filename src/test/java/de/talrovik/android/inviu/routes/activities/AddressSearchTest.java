/*
 * Drives the address search in Main's search bar and in MapLocationPicker, and the
 * reverse-geocoded address bar, against StandInServer's geocoding answers. Each test types into an
 * AutoCompleteTextView through suggestions(), which waits until the adapter has been replaced and
 * the server has recorded a search for exactly that text. The test then picks a suggestion, fires
 * the search action and polls until the map centre reaches the expected point. freshStart resets
 * the app and StandInServer before every test, so the request records that the last test compares
 * start empty.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** Addresses: the map's search bar, the location picker's search, and the address of the own position. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    /**
     * Resetting StandInServer here keeps the counts of received geocoding requests limited to the
     * current test.
     */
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
    public void searchBarSuggestsAsTheUserTypesAndCentresTheMapOnThePickedAddress() throws Exception {
        // The first-start flag is cleared before Main is built, so the activity opens straight on
        // the map.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        main.findViewById(R.id.item_findlocation).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlSearch).getVisibility());
        AutoCompleteTextView search = main.findViewById(R.id.txtSearch);

        // List.equals compares order too, so the geocoder's order of results is part of the
        // expectation, as is the double space before each postcode.
        assertEquals(List.of("Pariser Platz 1,  10117 Berlin, Germany", "Platz der Republik 1,  11011 Berlin, Germany",
                "Potsdamer Platz 1,  10785 Berlin, Germany"), suggestions(search, "platz berlin"));
        // Selecting row 0 and completing copies that suggestion into the field, so the search
        // below runs on the full address rather than the typed words.
        search.setListSelection(0);
        search.performCompletion();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Coordinates are in microdegrees, so a tolerance of 50 allows 0.00005 degrees; the map
        // moves after the answer arrives, so the centre is polled rather than read once.
        TestSupport.idleUntil("the found address", () -> Math.abs(Main.mapView.getMapCenter().getLatitudeE6() - 52516275) < 50);   // within a pixel
        // The longitude is checked only after the latitude has arrived, with the same tolerance.
        assertEquals(13377704, Main.mapView.getMapCenter().getLongitudeE6(), 50);
        // A successful search hides the search bar again, so the next test step has to reopen it.
        assertEquals(View.GONE, main.findViewById(R.id.rlSearch).getVisibility());

        // an address that the geocoder does not know: no suggestions, and the search says so
        main.findViewById(R.id.item_findlocation).performClick();
        // An empty list still needs the adapter to be replaced, because suggestions() waits for a
        // new adapter as well as for the recorded search.
        assertEquals(List.of(), suggestions(search, "Atlantis"));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The error toast is compared with the localized text, so the test does not depend on the
        // device language.
        TestSupport.idleUntil("the error", () -> AppMain.getLocaleManager().getString("map_findalocation_error").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void locationPickerSearchReturnsThePickedAddressesPoint() throws Exception {
        // The picker's start point is given as integer microdegrees, for example 52520008 for
        // 52.520008 degrees.
        MapLocationPicker picker = Robolectric.buildActivity(MapLocationPicker.class, new Intent()
                .putExtra("latitude", 52520008).putExtra("longitude", 13404954)).setup().visible().get();
        AutoCompleteTextView search = picker.findViewById(R.id.txtSearch);

        assertEquals(List.of("Europaplatz 1,  10557 Berlin, Germany"), suggestions(search, "Europa"));
        search.setListSelection(0);
        search.performCompletion();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The picker has its own mapView field, unlike Main's static one, so the wait reads the
        // instance.
        TestSupport.idleUntil("the found address", () -> Math.abs(picker.mapView.getMapCenter().getLatitudeE6() - 52525083) < 50);
        picker.findViewById(R.id.btnSet).performClick();

        assertEquals(54321, shadowOf(picker).getResultCode());
        // The result extras are microdegree integers; the default of 0 makes a missing extra fail
        // the assertion.
        assertEquals(52525083, shadowOf(picker).getResultIntent().getIntExtra("lat", 0));
        assertEquals(13369402, shadowOf(picker).getResultIntent().getIntExtra("lon", 0));
    }

    @Test
    public void addressBarShowsTheNearestPlaceAndNoneWithoutMapUse() throws Exception {
        Main main = RoutePlannerTest.mapAt(52.5201, 13.4049);
        // The address lookup has to produce a current path before a fix can show the bar.
        TestSupport.passTimeUntil("the address", () -> !AppMain.currentPath.equals(""));
        RoutePlannerTest.fix(52.5202, 13.4050);   // the next fix shows it
        TextView address = main.findViewById(R.id.tvAddress);
        TestSupport.passTimeUntil("the address bar", () -> address.getVisibility() == View.VISIBLE);
        // The expected bar text keeps the same double-space format as the suggestions but has no
        // country.
        assertEquals("Alexanderplatz 1,  10178 Berlin", address.getText().toString());

        // With toggle_dontusemap set, reverseGeocode must answer with an empty string without
        // contacting the server, which the count taken before and after the call proves.
        AppMain.preferences.edit().putBoolean("toggle_dontusemap", true).commit();
        int asked = StandInServer.received("geocoding").length();
        assertEquals("", RoutesService.reverseGeocode(new GeoPoint(52516275, 13377704), false, false, false));
        assertEquals(asked, StandInServer.received("geocoding").length());
    }

    /** Types the text and returns the suggestions that the search field then offers. */
    private static List<String> suggestions(AutoCompleteTextView search, String text) throws Exception {
        // The old adapter is kept so the wait can tell a fresh set of suggestions from the one
        // left by earlier typing.
        ListAdapter before = search.getAdapter();
        search.setText(text);
        // Both conditions are needed: a replaced adapter alone could belong to an earlier, shorter
        // text, and a recorded search alone could arrive before the adapter is set.
        TestSupport.passTimeUntil("the suggestions for " + text, () -> search.getAdapter() != before && searched(text));
        List<String> offered = new ArrayList<>();
        // Each item is turned into text with toString, so the comparison sees what the dropdown
        // displays.
        for (int i = 0; i < search.getAdapter().getCount(); i++) offered.add(search.getAdapter().getItem(i).toString());
        return offered;
    }

    /**
     * Looks for the exact JSON fragment {"search":"<text>"} in the recorded requests; the text is
     * inserted unescaped, so it must contain no characters that JSON would escape, such as quotes.
     * Checked exceptions are wrapped in AssertionError because the method runs inside the wait's
     * lambda.
     */
    private static boolean searched(String text) {
        try {
            return StandInServer.received("geocoding").toString().contains("{\"search\":\"" + text + "\"}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
