/*
 * Covers the trackables screen Friends and the paths that fill its Friends table: the menu
 * refresh, the map's refresh, the M2MHelper poll, the credentials settings and direct calls to
 * loadBlackBoxes and fetchDevices. freshStart registers an account with two devices and their
 * positions at StandInServer, stores the same credentials in the preferences, builds Main and sets
 * the own last fix. Tests open Friends through open(), which either follows Main's menu or uses a
 * given intent. They read rows through the list adapter with row(), text() and item(), and check
 * stored data with SQL through value() and count(). Preference keys such as idFollowedFriends and
 * listOfSelectedFriends carry the follow and pin state between screens.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteItem;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The trackables (friends) screen: list, refresh from the servers, add and edit, follow, pins, pickers. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * The same account name is used for the server account, the devices and the stored
     * credentials, so every refresh path finds both devices.
     */
    private static final String NAME = "fleet@example.org";
    /**
     * This is in Unix seconds; it is multiplied by 1000 wherever a Date is built.
     */
    private static final long ANNA_TIME = 1765700000L;   // seconds
    /**
     * Built in freshStart; open() launches Friends from it and several tests use its menu and
     * dialogs.
     */
    private Main main;

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        StandInServer.post("/stand-in/accounts", "{\"username\":\"" + NAME + "\",\"password\":\"secret1\"}");
        // This device lies north of 50 degrees, so device() gives it a speed of 30.
        device("273000000000011", "Berg, Anna", 52.52, 13.405, ANNA_TIME);
        // It is 100 seconds newer than the first device, which the sort test relies on to put it
        // first.
        device("273000000000012", "Van 2", 48.137, 11.575, ANNA_TIME + 100);
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_username_blackbox", NAME)
                .putString("edit_password_blackbox", "secret1").commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The own fix shares the first device's longitude 0.52 degrees further south, giving 0.52
        // × about 111 km ≈ 58 km, the distance asserted below.
        AppMain.emptyLocation.setLatitude(52.0);   // the last fix of the own position
        AppMain.emptyLocation.setLongitude(13.405);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void refreshListsTheTrackablesWithDistanceTimeAndPosition() throws Exception {
        Friends friends = open(null);
        friends.onItemClick(friends.findViewById(R.id.item_refreshtrackables));
        // Rows appear only after the refresh's server round trip, so the count is polled.
        TestSupport.passTimeUntil("two trackables", () -> rows(friends) == 2);
        View anna = row(friends, 0);
        assertEquals("Berg, Anna", text(anna, R.id.fullname));
        assertEquals("58 km", text(anna, R.id.distance));
        // The date is formatted in the local time zone, the same way the row is expected to show
        // it.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(ANNA_TIME * 1000)), text(anna, R.id.date));
        assertEquals("Van 2", text(row(friends, 1), R.id.fullname));
        // The address arrives after the row itself; row() builds a new view each time it is
        // polled, so the newest text is read.
        TestSupport.passTimeUntil("the address", () -> text(row(friends, 0), R.id.address).startsWith("Alexanderplatz 1"));
        // Views from row() are never laid out and have zero width, so the width check uses the
        // list's own attached child.
        View shown = friends.getListView().getChildAt(0);   // on screen, the texts keep their width beside the photo
        assertTrue(shown.findViewById(R.id.fullname).getWidth() > 0);
    }

    @Test
    public void searchAndSortOrderTheList() throws Exception {
        Friends friends = refreshed();
        friends.onItemClick(friends.findViewById(R.id.item_friends_searchtrackable));
        ((EditText) friends.findViewById(R.id.search)).setText("Van");
        // Filtering is asynchronous, so both the count and the remaining name are polled.
        TestSupport.passTimeUntil("the search result", () -> rows(friends) == 1 && "Van 2".equals(text(row(friends, 0), R.id.fullname)));

        ((EditText) friends.findViewById(R.id.search)).setText("");
        TestSupport.passTimeUntil("the whole list", () -> rows(friends) == 2);
        friends.onItemClick(friends.findViewById(R.id.item_friends_sorttrackables));
        // The sort controls live in sortPopup's content view; here the timestamp option and its
        // ascending control are picked before Set is pressed.
        View timestamp = friends.sortPopup.getContentView().findViewById(R.id.timestamp);
        friends.clickRadioSelection(timestamp.findViewById(R.id.radio_selection));
        friends.clickSortOrder(timestamp.findViewById(R.id.sortorderascending));
        friends.sortPopup.getContentView().findViewById(R.id.btnSet).performClick();
        // The second device has the later timestamp, so it must now be the first row.
        TestSupport.passTimeUntil("newest first", () -> rows(friends) == 2 && "Van 2".equals(text(row(friends, 0), R.id.fullname)));
    }

    @Test
    public void editingATrackableSavesIt() throws Exception {
        Friends friends = refreshed();
        // A configuration change with a copy of the current configuration stands for rotating the
        // device; the list must fill again in the new layout.
        friends.onConfigurationChanged(new android.content.res.Configuration(friends.getResources().getConfiguration()));   // turned
        TestSupport.passTimeUntil("the list in the new layout", () -> rows(friends) == 2);
        // Clicking a row opens friendPopup, already filled with that trackable's stored values.
        friends.getListView().performItemClick(row(friends, 0), 0, 0);
        View popup = friends.friendPopup.getContentView();
        assertEquals("Berg, Anna", ((EditText) popup.findViewById(R.id.txtFullName)).getText().toString());
        ((EditText) popup.findViewById(R.id.txtMyNickName)).setText("Anna");
        popup.findViewById(R.id.btnSet).performClick();
        TestSupport.passTimeUntil("the new name in the list", () -> "Anna".equals(text(row(friends, 0), R.id.mynickname)));
        // The nickname must reach the database, not only the list row.
        assertEquals("Anna", value("SELECT myNickName FROM Friends WHERE serial='273000000000011'"));
    }

    @Test
    public void anInvitationIsPrefilledAndSavedAndATakenSerialIsRefused() throws Exception {
        AppMain.preferences.edit().putString("edit_myownname", "Me").commit();
        File invitation = new File(RuntimeEnvironment.getApplication().getFilesDir(), "invitation.routes");
        try (FileWriter out = new FileWriter(invitation)) {
            // The invitation holds a header line, then the serial, full name and nickname on their
            // own lines; the popup must take the full name from it.
            out.write("routes\n273000000000077\nCarla Stein\nCarla\n");
        }
        Friends friends = open(new Intent().setData(Uri.fromFile(invitation)));
        // The popup is read only after window focus arrives, which is when this test expects it to
        // exist.
        friends.onWindowFocusChanged(true);
        View popup = friends.friendPopup.getContentView();
        assertEquals("Carla Stein", ((EditText) popup.findViewById(R.id.txtFullName)).getText().toString());
        popup.findViewById(R.id.btnSet).performClick();
        assertEquals("Carla Stein", value("SELECT fullName FROM Friends WHERE serial='273000000000077'"));

        // The scan result carries the same serial as the saved invitation, separated by
        // semicolons, so saving it must be refused.
        Intent scan = new Intent().putExtra("SCAN_RESULT", "273000000000077;Carla Stein;Carla");
        friends.onActivityResult(0, Activity.RESULT_OK, scan);
        friends.friendPopup.getContentView().findViewById(R.id.btnSet).performClick();
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("friends_unique_serial_message"));
        // After the refusal the serial is still stored only once.
        assertEquals("1", value("SELECT COUNT(*) FROM Friends WHERE serial='273000000000077'"));
    }

    @Test
    public void followPinsAndShowOnTheMapAreKeptInTheSettings() throws Exception {
        Friends friends = refreshed();
        // getIndex gives the value that the follow and pin preferences store for each trackable.
        int anna = item(friends, 0).getIndex();
        int van = item(friends, 1).getIndex();
        // A click on the photo follows the trackable, and its index is stored as text.
        row(friends, 0).findViewById(R.id.photo).performClick();
        assertEquals(String.valueOf(anna), AppMain.preferences.getString("idFollowedFriends", ""));
        // A long click on the photo pins the trackable, which adds it to friendImageResIds.
        row(friends, 1).findViewById(R.id.photo).performLongClick();
        assertTrue(AppMain.friendImageResIds.containsKey(van));

        row(friends, 0).findViewById(R.id.checkbox_holder).performClick();
        friends.onItemClick(friends.findViewById(R.id.item_friends_follow));   // anna is followed: unfollow
        // The default x makes a missing key fail; unfollowing must leave an empty string stored.
        assertEquals("", AppMain.preferences.getString("idFollowedFriends", "x"));

        row(friends, 1).findViewById(R.id.checkbox_holder).performClick();
        friends.onItemClick(friends.findViewById(R.id.item_friends_showselectedonmap));
        assertTrue(AppMain.friendImageResIds.containsKey(van));
        // Showing the selection on the map starts Main.
        assertEquals(Main.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());

        // A new Friends instance proves the state lives in the settings rather than in the old
        // activity.
        Friends again = open(null);
        TestSupport.passTimeUntil("the list", () -> rows(again) == 2);
        again.onItemClick(again.findViewById(R.id.item_friends_showallonmap));
        assertEquals(2, AppMain.friendImageResIds.size());
        String pinned = AppMain.preferences.getString("listOfSelectedFriends", "");
        // Both indices must appear in listOfSelectedFriends after Show all.
        assertTrue(pinned, pinned.contains(String.valueOf(anna)) && pinned.contains(String.valueOf(van)));
    }

    @Test
    public void mapRefreshAndTheFleetLinksPollLoadTheTrackables() throws Exception {
        main.onItemClick(main.findViewById(R.id.item_refreshtrackables));
        TestSupport.passTimeUntil("the trackables from the map's refresh", () -> count() == 2);

        // A new database with an empty Friends table ensures the count of 2 below can only come
        // from the fleet link's poll.
        TestSupport.closeDatabase();
        RoutesService.database = new de.talrovik.android.inviu.routes.RouteDatabase();
        RoutesService.database.execute("DELETE FROM Friends");
        de.talrovik.android.inviu.routes.M2MHelper link = Robolectric.buildService(de.talrovik.android.inviu.routes.M2MHelper.class).create().get();
        // A delay of 0 makes the poll run as soon as time passes, rather than after the normal
        // interval.
        de.talrovik.android.inviu.routes.M2MHelper.blackboxHandler.scheduleDelayed(0);
        TestSupport.passTimeUntil("the trackables from the fleet link's poll", () -> count() == 2);
        // The service is destroyed so it does not carry into later tests.
        link.onDestroy();
    }

    @Test
    public void theTrackablesSettingsCheckTheCredentials() throws Exception {
        // Without stored credentials the settings screen starts as for a new user.
        AppMain.preferences.edit().remove("edit_username_blackbox").remove("edit_password_blackbox").commit();
        ActivityController<de.talrovik.android.inviu.routes.preferenceactivities.Trackables> settings =
                Robolectric.buildActivity(de.talrovik.android.inviu.routes.preferenceactivities.Trackables.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        settings.get().showCredentialsDialog("", "", false);
        shadowOf(Looper.getMainLooper()).idle();
        credentials(NAME, "wrong");
        // A wrong password must produce the localized ticketerror_26 dialog.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("ticketerror_26"));

        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();   // back to the credentials
        shadowOf(Looper.getMainLooper()).idle();
        credentials(NAME, "secret1");
        // The credentials are stored only after the server accepts them, so the wait is on the
        // preference.
        TestSupport.idleUntil("the stored credentials", () -> NAME.equals(AppMain.preferences.getString("edit_username_blackbox", "")));
        // Accepted credentials also load the trackables.
        TestSupport.passTimeUntil("the trackables", () -> count() == 2);
    }

    @Test
    public void theTravelledRouteIsLoadedForATimeRange() throws Exception {
        // A second position 60 seconds after ANNA_TIME, at 52.53 with speed 40, gives the first
        // device a route of two points.
        StandInServer.post("/stand-in/positions", "{\"serial\":\"273000000000011\",\"lat\":52.53,\"lon\":13.41,\"time\":"
                + (ANNA_TIME + 60) + ",\"speed\":40,\"bearing\":90}");
        main.onItemClick(main.findViewById(R.id.item_refreshtrackables));
        TestSupport.passTimeUntil("the trackables", () -> count() == 2);
        // The travelled-route dialog takes the database ID, not the serial.
        int anna = Integer.parseInt(value("SELECT ID FROM Friends WHERE serial='273000000000011'"));

        // The range from ANNA_TIME minus 60 to ANNA_TIME plus 120 encloses both positions, even
        // with seconds dropped by the dialog's minute format, so two route items are expected.
        travelledRoute(anna, ANNA_TIME - 60, ANNA_TIME + 120);
        TestSupport.passTimeUntil("the way points", () -> AppMain.routeItems.size() == 2);
        assertEquals(52.53, AppMain.routeItems.get(1).location.getLatitude(), 1e-6);
        assertEquals(40, AppMain.routeItems.get(1).speed);
        JSONObject asked = StandInServer.received("way_points").getJSONObject(0);
        // The first way_points request must name the device by its serial.
        assertEquals("273000000000011", asked.getString("trackableSerials"));

        // No positions lie one to two hours later, so an error dialog appears and the route items
        // are cleared.
        travelledRoute(anna, ANNA_TIME + 3600, ANNA_TIME + 7200);
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("map_traveledroute_unexpected_error"));
        assertEquals(0, AppMain.routeItems.size());
    }

    @Test
    public void pickersReturnTheChosenTrackables() throws Exception {
        refreshed();
        // The route-planner mode returns the tapped trackable's index as friendId with RESULT_OK.
        Friends planner = open(new Intent().putExtra("calledFromRoutePlanner", true));
        TestSupport.passTimeUntil("the list", () -> rows(planner) == 2);
        planner.getListView().performItemClick(row(planner, 1), 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(planner).getResultCode());
        assertEquals(item(planner, 1).getIndex(), shadowOf(planner).getResultIntent().getIntExtra("friendId", 0));

        // The geonote mode returns the checked trackables as a string in friendIds when Back is
        // pressed, with result code 4.
        Friends geonote = open(new Intent().putExtra("calledFromGeonotes", true).putExtra("geonoteId2", 7).putExtra("geonoteEnter2", true));
        TestSupport.passTimeUntil("the list", () -> rows(geonote) == 2);
        row(geonote, 0).findViewById(R.id.checkbox_holder).performClick();
        geonote.onBackPressed();
        assertEquals(4, shadowOf(geonote).getResultCode());
        assertEquals(String.valueOf(item(geonote, 0).getIndex()), shadowOf(geonote).getResultIntent().getStringExtra("friendIds"));

        // The widget mode stores the tapped trackable's index in the preference
        // trackablePositionId and finishes at once.
        Friends widget = open(new Intent().putExtra("calledFromTrackablePositionWidget", true));
        TestSupport.passTimeUntil("the list", () -> rows(widget) == 2);
        widget.getListView().performItemClick(row(widget, 0), 0, 0);
        assertEquals(item(widget, 0).getIndex(), AppMain.preferences.getInt("trackablePositionId", 0));
        assertTrue(widget.isFinishing());
    }

    @Test
    public void aNameWithACommaComesWholeFromTheTrackingService() throws Exception {
        AppMain.preferences.edit().putBoolean("toggle_inviuWeb", false).commit();   // no device status list
        // Loading directly must keep a full name that contains a comma as one value.
        assertTrue(AppMain.loadBlackBoxes(main, NAME, "secret1", true, false));
        assertEquals("Berg, Anna", value("SELECT fullName FROM Friends WHERE serial='273000000000011'"));
        // Columns are read back as text, so the latitude compares as the string 48.137.
        assertEquals("48.137", value("SELECT lat FROM Friends WHERE serial='273000000000012'"));
    }

    @Test
    public void anEmptyAnswerChangesNothing() throws Exception {
        refreshed();
        // This second account has no devices registered, so its answers are empty.
        StandInServer.post("/stand-in/accounts", "{\"username\":\"empty@example.org\",\"password\":\"secret2\"}");
        assertTrue(de.talrovik.android.inviu.routes.ServerConfig.fetchDevices(main, "empty@example.org", "secret2", false));
        assertTrue(AppMain.loadBlackBoxes(main, "empty@example.org", "secret2", true, false));
        // Both calls succeed, yet the two stored rows and their positions must stay as they were.
        assertEquals(2, count());
        assertEquals("52.52", value("SELECT lat FROM Friends WHERE serial='273000000000011'"));
    }

    /**
     * Registers a device for NAME and one position; devices north of 50 degrees get speed 30, the
     * others 0.
     */
    private static void device(String serial, String name, double lat, double lon, long time) throws Exception {
        StandInServer.post("/stand-in/devices", "{\"username\":\"" + NAME + "\",\"serial\":\"" + serial + "\",\"name\":\"" + name + "\"}");
        StandInServer.post("/stand-in/positions", "{\"serial\":\"" + serial + "\",\"lat\":" + lat + ",\"lon\":" + lon
                + ",\"time\":" + time + ",\"speed\":" + (lat > 50 ? 30 : 0) + "}");
    }

    /**
     * Opens the list through the menu, refreshes it and waits for both rows, so tests start from a
     * filled table.
     */
    private Friends refreshed() throws Exception {
        Friends friends = open(null);
        friends.onItemClick(friends.findViewById(R.id.item_refreshtrackables));
        TestSupport.passTimeUntil("two trackables", () -> rows(friends) == 2);
        return friends;
    }

    /**
     * Without extras, the intent is the one Main's menu actually starts; with extras, only the
     * target class is set on the given intent. Making the activity visible gives the list a
     * layout, and idling runs the posted loading.
     */
    private Friends open(Intent extras) {
        Intent intent;
        if (extras == null) {
            AppMain.handleMenuClick(main.findViewById(R.id.item_myblackboxes), main);
            intent = shadowOf(main).getNextStartedActivity();
        } else {
            intent = extras.setClass(main, Friends.class);
        }
        ActivityController<Friends> controller = Robolectric.buildActivity(Friends.class, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void travelledRoute(int friendId, long from, long to) {
        // The dialog's date and time buttons are filled with formatted text; the minute format
        // drops the seconds of from and to.
        main.showTraveledRouteDialog(friendId);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.dateFrom)).setText(day.format(new Date(from * 1000)));
        ((Button) dialog.findViewById(R.id.timeFrom)).setText(time.format(new Date(from * 1000)));
        ((Button) dialog.findViewById(R.id.dateUntil)).setText(day.format(new Date(to * 1000)));
        ((Button) dialog.findViewById(R.id.timeUntil)).setText(time.format(new Date(to * 1000)));
        dialog.findViewById(R.id.btnSet).performClick();
    }

    /**
     * Fills the latest dialog's username and password and presses Set.
     */
    private static void credentials(String name, String password) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnSet).performClick();
    }

    private static int rows(Friends friends) {
        return friends.getListView().getAdapter().getCount();
    }

    private static RouteItem item(Friends friends, int position) {
        return (RouteItem) friends.getListView().getAdapter().getItem(position);
    }

    /**
     * Passing no view to reuse builds a fresh, detached row from the adapter's current data on
     * every call.
     */
    private static View row(Friends friends, int position) {
        ListView list = friends.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    private static int count() {
        return Integer.parseInt(value("SELECT COUNT(*) FROM Friends"));
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row;
     * try-with-resources closes the cursor.
     */
    private static String value(String sql) {
        try (Cursor cursor = RoutesService.database.query(sql)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
