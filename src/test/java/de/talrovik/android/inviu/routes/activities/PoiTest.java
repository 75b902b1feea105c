/*
 * Exercises the POI screen under Robolectric. It covers listing and search, creating and editing
 * in the edit popup, the popup's share, route, geofence, picture, navigation and show actions,
 * colour picking, map selection and deletion. Each test starts from a reset app with the
 * first-start flag off, empty static selection and map lists, and a RouteDatabase on
 * RoutesService. Rows are seeded straight through that database, and results are checked by SQL
 * counts, by list text or by the intent the screen started. Screens started for a result are built
 * from the recorded intent and their result is passed back with answer. The static helpers are
 * shared with PoiGroupsTest.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import com.larswerkman.holocolorpicker.ColorPicker;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.customcontrols.EditTextEx;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The POI screen: list, search, create and edit, the popup's actions, colour, map selection and deleting. */
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    /**
     * Public, so PoiGroupsTest can call it from its own setup.
     */
    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // The firstime flag is set to false so the screens built below skip their first-start
        // path.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        // These lists are static and outlive a test, so they are emptied here.
        AppMain.selectedIds.clear();
        AppMain.mapItems.clear();
        // Creates a database only when RoutesService has none; every helper below reads and writes
        // through this field.
        if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void listShowsColourNameTagAndDefaultPictureAndSearchFilters() throws Exception {
        int bakery = poi("Bakery", "bread", Color.BLUE);
        int pictureId = picture("Shop window");
        // The third argument 1 links the picture to Bakery as its default, so Bakery's row shows
        // it while Museum falls back to the default icon.
        db().insertPictureToPoi(pictureId, bakery, 1);
        poi("Museum", "art", Color.GREEN);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Takes whatever Main started on creation off the queue, so the next intent read is the
        // one the POI toolbar item starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.item_mypoi).performClick();
        POI screen = Robolectric.buildActivity(POI.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String list = listed(screen, "Museum");

        // A name is matched with a following line break; tags are only checked as contained text.
        assertTrue(list.contains("Bakery\n") && list.contains("bread") && list.contains("art"));
        assertEquals("POIs (2)", screen.getTitle().toString());
        ImageView museumImage = row(screen, "Museum").findViewById(R.id.poi_image);
        // Compared by identity: Museum has no picture, so its image must be the very defaultIcon
        // bitmap, and its background carries the POI colour.
        assertSame(screen.defaultIcon, ((BitmapDrawable) museumImage.getDrawable()).getBitmap());
        assertEquals(Color.GREEN, ((ColorDrawable) museumImage.getBackground()).getColor());
        ImageView bakeryImage = row(screen, "Bakery").findViewById(R.id.poi_image);
        assertNotSame(screen.defaultIcon, ((BitmapDrawable) bakeryImage.getDrawable()).getBitmap());

        // Search opens a dialog; typing part of a name and pressing Yes filters the list, which is
        // awaited because the list refreshes later.
        screen.onSearchRequested();
        View search = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) search.findViewById(R.id.txtEdit)).setText("mus");
        search.findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("the search result", () -> !TestSupport.textOf(list(screen)).contains("Bakery")
                && TestSupport.textOf(list(screen)).contains("Museum\n"));
    }

    @Test
    public void newPoiFromToolbarTakesPickedPositionColourAndPicture() throws Exception {
        int pictureId = picture("Shop window");
        // Route 0 opens the plain POI list, not the list of one route.
        POI screen = poiScreen(0);
        screen.findViewById(R.id.item_newpoi).performClick();
        View popup = POI.editPopup.getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Bakery");
        ((EditText) popup.findViewById(R.id.txtTag)).setText("bread");
        // Coordinates are typed before the map opens, so the picker starts at them: 52.52 travels
        // as 52520000, degrees times a million.
        type(popup, "52.52", "13.405");

        popup.findViewById(R.id.btnMap).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(52520000, pick.intent.getIntExtra("latitude", 0));
        Activity picker = Robolectric.buildActivity(MapLocationPicker.class, pick.intent).setup().get();
        // Set in the picker returns its position, and answer puts it back into the popup.
        picker.findViewById(R.id.btnSet).performClick();
        answer(screen, pick, picker);

        popup.findViewById(R.id.color_image).performClick();
        int colour = pickRed();
        assertEquals(colour, ((ColorDrawable) popup.findViewById(R.id.color_valueimage).getBackground()).getColor());

        // The tile is taken from the grid's adapter and clicked as position 0, which picks the
        // only stored picture.
        popup.findViewById(R.id.ivPicture).performClick();
        IntentForResult gridRequest = shadowOf(screen).getNextStartedActivityForResult();
        Activity grid = Robolectric.buildActivity(PicturesGrid.class, gridRequest.intent).setup().get();
        GridView pictures = grid.findViewById(R.id.gridview);
        View tile = pictures.getAdapter().getView(0, null, pictures);
        pictures.performItemClick(tile, 0, 0);
        answer(screen, gridRequest, grid);
        ViewGroup strip = popup.findViewById(R.id.llPictures);
        // The strip holds one entry per chosen picture.
        assertEquals(1, strip.getChildCount());
        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();   // makes it the default picture

        popup.findViewById(R.id.btnSet).performClick();
        listed(screen, "Bakery");
        // Coordinates are compared to within 1e-6 since they are stored as doubles; the picker
        // returned 52.52 and 13.405 unchanged.
        try (Cursor poi = db().query("SELECT * FROM Poi")) {
            poi.moveToFirst();
            assertEquals(52.52, poi.getDouble(poi.getColumnIndex("lat")), 1e-6);
            assertEquals(13.405, poi.getDouble(poi.getColumnIndex("lng")), 1e-6);
            assertEquals(colour, poi.getInt(poi.getColumnIndex("color")));
            assertEquals("bread", poi.getString(poi.getColumnIndex("tag")));
        }
        // The picture link must carry defaultPic 1 after the strip entry was tapped.
        assertEquals(1, count("PictureToPoi WHERE defaultPic=1 AND IDPicture=" + pictureId));
    }

    @Test
    public void editingSavesTheChangesAndABadLatitudeIsRefused() throws Exception {
        int id = poi("Bakery", "bread", Color.BLUE);
        POI screen = poiScreen(0);
        listed(screen, "Bakery");
        row(screen, "Bakery").performClick();
        View popup = POI.editPopup.getContentView();
        assertEquals("Bakery", ((EditText) popup.findViewById(R.id.txtName)).getText().toString());

        ((EditText) popup.findViewById(R.id.txtName)).setText("Corner bakery");
        // A latitude that does not parse is refused: an error dialog shows the latitude error text
        // and the popup stays open for another try.
        type(popup, "no number", "13.4");
        popup.findViewById(R.id.btnSet).performClick();
        assertTrue(TestSupport.textOf(TestSupport.dialogShown().getWindow().getDecorView())
                .contains(AppMain.getLocaleManager().getString("poi_create_laterror")));
        assertTrue(POI.editPopup.isShowing());

        // Valid values then save the new name and latitude; the colour was not changed, so it
        // stays blue.
        type(popup, "48.1", "11.6");
        popup.findViewById(R.id.btnSet).performClick();
        listed(screen, "Corner bakery");
        try (Cursor poi = db().query("SELECT * FROM Poi WHERE ID=" + id)) {
            poi.moveToFirst();
            assertEquals("Corner bakery", poi.getString(poi.getColumnIndex("Name")));
            assertEquals(48.1, poi.getDouble(poi.getColumnIndex("lat")), 1e-6);
            assertEquals(Color.BLUE, poi.getInt(poi.getColumnIndex("color")));
        }
    }

    @Test
    public void mapContextMenuAndWidgetOpenTheNewPoiPopup() throws Exception {
        // visible() gives the map a size, which the long press needs to land inside it.
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        View map = Main.mapView;
        // Half the width and a third of the height is a point inside the map; the long press there
        // opens a context menu as a popup window.
        longPress(map, map.getWidth() / 2f, map.getHeight() / 3f);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText(menu.getContentView(), AppMain.getLocaleManager().getString("map_createpoi"));
        View popup = POI.editPopup.getContentView();
        // The new POI's latitude field holds AppMain.latitudeBase; getStrippedText drops the
        // field's affixes before parsing.
        assertEquals(AppMain.latitudeBase, Double.valueOf(((EditTextEx) popup.findViewById(R.id.txtLatitude)).getStrippedText().toString()));
        ((EditText) popup.findViewById(R.id.txtName)).setText("Lake view");
        popup.findViewById(R.id.btnSet).performClick();
        assertEquals(1, count("Poi WHERE Name='Lake view'"));
        // The saved POI, the highest ID in Poi, is added to the map selection.
        assertTrue(AppMain.selectedIds.contains(lastId("Poi")));

        // Sends the widget's action to the provider class by name; once the looper is idle the
        // provider has started an activity whose intent carries createPOI true.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("de.talrovik.android.inviu.routes.widget.createPOI1")
                .setClassName(RuntimeEnvironment.getApplication(),
                        "de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1CreatePOI"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("createPOI", false));
        // This Main, built from the widget intent and given window focus, opens the new-POI popup
        // at once; saving then finishes it.
        Main fromWidget = Robolectric.buildActivity(Main.class, start).setup().visible().windowFocusChanged(true).get();
        popup = POI.editPopup.getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Parking");
        type(popup, "50.1", "8.6");
        popup.findViewById(R.id.btnSet).performClick();
        assertEquals(1, count("Poi WHERE Name='Parking'"));
        assertTrue(fromWidget.isFinishing());
    }

    @Test
    public void popupActionsOfASavedPoi() throws Exception {
        int id = poi("Bakery", "bread", Color.BLUE);
        int route = route("Morning walk");
        POI screen = poiScreen(0);
        listed(screen, "Bakery");

        View popup = openPopup(screen, "Bakery");
        popup.findViewById(R.id.ivSend).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The share text holds the name and a map link built from the stored coordinates.
        assertTrue(text, text.contains("Bakery") && text.contains("https://www.maps.example/osm?b=52.52&l=13.405"));

        popup = openPopup(screen, "Bakery");
        popup.findViewById(R.id.btnAssignRoute).performClick();
        IntentForResult routesRequest = shadowOf(screen).getNextStartedActivityForResult();
        Activity routes = Robolectric.buildActivity(Routes.class, routesRequest.intent).setup().get();
        // The routes list fills later, so the test idles until the route's row exists.
        TestSupport.idleUntil("the route", () -> rowWithTag(routes.findViewById(R.id.listOfRoutes), route) != null);
        rowWithTag(routes.findViewById(R.id.listOfRoutes), route).performClick();
        answer(screen, routesRequest, routes);
        assertEquals(1, count("PoiToRoute WHERE IDPoi=" + id + " AND IDRoute=" + route));

        popup = openPopup(screen, "Bakery");
        // The geofence action starts Geonotes with type POI and this POI's ID.
        popup.findViewById(R.id.ivGeofence).performClick();
        Intent geonote = shadowOf(screen).getNextStartedActivity();
        assertEquals(Geonotes.class.getName(), geonote.getComponent().getClassName());
        assertEquals("POI", geonote.getStringExtra("type"));
        assertEquals(id, geonote.getIntExtra("id", 0));

        // The popup is still open after Geonotes starts, so the same view serves the picture and
        // navigation actions.
        popup.findViewById(R.id.ivPicture).performClick();
        Intent pictures = shadowOf(screen).getNextStartedActivity();
        assertEquals(Pictures.class.getName(), pictures.getComponent().getClassName());
        assertEquals(id, pictures.getIntExtra("id", 0));

        // Navigation fills the map items with the user first and this POI second, then starts
        // Main.
        popup.findViewById(R.id.btnNavigateToPoi).performClick();
        assertEquals(2, AppMain.mapItems.size());
        assertEquals(AppMain.ItemType.MYSELF, AppMain.mapItems.get(0).type);
        assertEquals(id, (int) AppMain.mapItems.get(1).poiId);
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Show is tried on a new screen: it adds the POI to the selection and finishes the screen.
        screen = poiScreen(0);
        listed(screen, "Bakery");
        openPopup(screen, "Bakery").findViewById(R.id.ivShow).performClick();
        assertTrue(AppMain.selectedIds.contains(id));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void colourPickedForTheCheckedPoisIsSavedToEach() throws Exception {
        int bakery = poi("Bakery", "", Color.BLUE);
        int museum = poi("Museum", "", Color.BLUE);
        int zoo = poi("Zoo", "", Color.BLUE);
        POI screen = poiScreen(0);
        listed(screen, "Zoo");
        // Only Bakery and Zoo are checked, so Museum must keep its blue, which shows the colour is
        // written only to checked rows.
        check(screen, "Bakery");
        check(screen, "Zoo");

        screen.findViewById(R.id.item_colorpicker).performClick();
        int colour = pickRed();
        assertEquals(colour, colourOf(bakery));
        assertEquals(colour, colourOf(zoo));
        assertEquals(Color.BLUE, colourOf(museum));
    }

    @Test
    public void showAllOrSelectedOnTheMapAndSelectAll() throws Exception {
        int bakery = poi("Bakery", "", Color.BLUE);
        int museum = poi("Museum", "", Color.BLUE);
        POI screen = poiScreen(0);
        listed(screen, "Museum");
        screen.findViewById(R.id.item_showallpoi).performClick();
        // The whole selection must equal bakery then museum, with nothing else in it.
        assertEquals(java.util.Arrays.asList(bakery, museum), AppMain.selectedIds);
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The static selection is emptied so the next check sees only this screen's choice.
        AppMain.selectedIds.clear();
        POI second = poiScreen(0);
        listed(second, "Museum");
        check(second, "Museum");
        second.findViewById(R.id.item_poi_showselectedonmap).performClick();
        assertEquals(museum, (int) AppMain.selectedIds.get(0));
        assertEquals(1, AppMain.selectedIds.size());

        POI third = poiScreen(0);
        listed(third, "Museum");
        // Select all checks every POI row and relabels its own item to the deselect-all text.
        third.findViewById(R.id.item_selectallrows).performClick();
        assertTrue(((CheckBox) row(third, "Bakery").findViewById(R.id.poi_checkbox)).isChecked());
        assertTrue(((CheckBox) row(third, "Museum").findViewById(R.id.poi_checkbox)).isChecked());
        assertTrue(TestSupport.textOf(third.findViewById(R.id.item_selectallrows)).contains(
                AppMain.getLocaleManager().getString("routes_deselectall")));
        // Emptied again so the assertion below counts only what this screen selects.
        AppMain.selectedIds.clear();
        third.findViewById(R.id.item_poi_showselectedonmap).performClick();   // the all-POIs row is no POI
        assertEquals(java.util.Arrays.asList(bakery, museum), AppMain.selectedIds);
    }

    @Test
    public void deletingPoisRemovesTheirLinksToRoutesAndPictures() throws Exception {
        int bakery = poi("Bakery", "", Color.BLUE);
        int museum = poi("Museum", "", Color.BLUE);
        int zoo = poi("Zoo", "", Color.BLUE);
        int route = route("Morning walk");
        int pictureId = picture("Shop window");
        // Every POI is on the route and linked, with flag 0, to one shared picture.
        for (int id : new int[] { bakery, museum, zoo }) {
            db().insertPoiToRoute(id, route);
            db().insertPictureToPoi(pictureId, id, 0);
        }
        POI screen = poiScreen(0);
        listed(screen, "Zoo");

        // Bakery is deleted from its popup and Museum by checkbox and toolbar; both paths must
        // drop the POI's links, while Zoo's link stays.
        openPopup(screen, "Bakery").findViewById(R.id.ivDelete).performClick();
        confirm();
        check(screen, "Museum");
        screen.findViewById(R.id.item_deleteselectedpoi).performClick();
        confirm();
        // Waits because the list refreshes after the delete.
        TestSupport.idleUntil("the list without Museum", () -> !TestSupport.textOf(list(screen)).contains("Museum"));
        assertEquals(0, count("Poi WHERE ID IN (" + bakery + "," + museum + ")"));
        assertEquals(0, count("PoiToRoute WHERE IDPoi IN (" + bakery + "," + museum + ")"));
        assertEquals(0, count("PictureToPoi WHERE IDPoi IN (" + bakery + "," + museum + ")"));
        assertEquals(1, count("PictureToPoi WHERE IDPoi=" + zoo));

        screen.findViewById(R.id.item_deleteallpoi).performClick();
        confirm();
        // Delete all empties Poi and both link tables but keeps the picture itself, 1 row in
        // Pictures.
        assertEquals(0, count("Poi") + count("PoiToRoute") + count("PictureToPoi"));
        assertEquals(1, count("Pictures"));
    }

    @Test
    public void inARouteTheExistingPoiIsLinkedAndDeletingOnlyUnlinks() throws Exception {
        int bakery = poi("Bakery", "", Color.BLUE);
        int route = route("Morning walk");
        // A route with no POIs lists the empty-route message instead of rows.
        POI screen = poiScreen(route);
        TestSupport.idleUntil("the empty route", () -> TestSupport.textOf(list(screen)).contains(
                AppMain.getLocaleManager().getString("route_no_existing_poi")));

        // Inside a route, new POI opens a menu; its existing-POI entry starts another POI screen
        // for a result, which serves as a picker.
        screen.findViewById(R.id.item_newpoi).performClick();
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                AppMain.getLocaleManager().getString("poigroup_use_existing_poi"));
        IntentForResult pickRequest = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<POI> picker = Robolectric.buildActivity(POI.class, pickRequest.intent).setup();
        listed(picker.get(), "Bakery");
        row(picker.get(), "Bakery").performClick();
        answer(screen, pickRequest, picker.get());
        // Ends the picker's lifecycle once its result has been handed back.
        picker.pause().stop().destroy();
        assertEquals(1, count("PoiToRoute WHERE IDPoi=" + bakery + " AND IDRoute=" + route));

        // Delete all inside a route only unlinks: no links remain, yet the POI row stays.
        screen.findViewById(R.id.item_deleteallpoi).performClick();
        confirm();
        assertEquals(0, count("PoiToRoute"));
        assertEquals(1, count("Poi"));
    }

    /** Hands the result that the started screen set back to the POI screen that asked for it. */
    static void answer(POI opener, IntentForResult request, Activity started) {
        // Idles the main looper after the hand-over so work the screen posts has run before the
        // caller checks.
        opener.onActivityResult(request.requestCode, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All helpers go through the database that freshStart placed on RoutesService.
     */
    static RouteDatabase db() {
        return RoutesService.database;
    }

    static int poi(String name, String tag, int colour) {
        // Every POI sits at 52.52, 13.405, which the share-link and position checks rely on; the
        // new ID is returned as an int.
        return db().insertPoi(name, 52.52, 13.405, tag, colour).intValue();
    }

    /** A picture as the Pictures screen stores it: the image and its thumbnail as PNG. */
    static int picture(String name) {
        // One encoded 64 by 48 PNG is stored as both the image and the thumbnail.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return db().insertPicture(name, System.currentTimeMillis(), 52.52, 13.405, png.toByteArray(), png.toByteArray(), 0, "", 0).intValue();
    }

    /** A recorded route: its row and one point of it. */
    static int route(String name) {
        db().execute("INSERT INTO Route (name, startDate, endDate, distance) VALUES ('" + name + "', 1700000000, 1700003600, 1200)");
        // The new route's ID is read as the largest ID, so the point row below belongs to it.
        int id = lastId("Route");
        db().execute("INSERT INTO RouteData (routeId, sat_time, lat, lng, alt, angle) VALUES (" + id + ", 1700000000, 52.52, 13.405, 0, 0)");
        return id;
    }

    /**
     * MAX(ID) gives the newest row as long as each insert gets a larger ID than the ones before
     * it.
     */
    static int lastId(String table) {
        try (Cursor c = db().query("SELECT MAX(ID) FROM " + table)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Takes everything after FROM, the table and an optional WHERE, so callers write count("Poi
     * WHERE ...").
     */
    static int count(String from) {
        try (Cursor c = db().query("SELECT COUNT(*) FROM " + from)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static int colourOf(int id) {
        try (Cursor c = db().query("SELECT color FROM Poi WHERE ID=" + id)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The POI screen as the toolbar (route 0) or a route's group row opens it. */
    static POI poiScreen(int routeId) {
        // The routeId extra picks the list: 0 for all POIs, otherwise that route's POIs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POI.class).putExtra("routeId", routeId);
        return Robolectric.buildActivity(POI.class, intent).setup().get();
    }

    static TableLayout list(POI screen) {
        return screen.findViewById(R.id.listOfPoi);
    }

    /** Waits until the list shows the name and returns all its text. */
    static String listed(POI screen, String name) throws InterruptedException {
        // The name must be followed by a line break, so "Bakery" does not match inside a longer
        // label such as "Bakery shop".
        TestSupport.idleUntil(name + " in the list", () -> TestSupport.textOf(list(screen)).contains(name + "\n"));
        return TestSupport.textOf(list(screen));
    }

    static TableRow row(POI screen, String name) {
        // Compares the poi_name label exactly; rows without that label, such as a message row, are
        // skipped.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            TextView label = list(screen).getChildAt(i).findViewById(R.id.poi_name);
            if (label != null && label.getText().toString().equals(name)) return (TableRow) list(screen).getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Rows carry an Integer ID as tag, and equals is false for untagged rows; null when none
     * matches, so callers can poll until the row appears.
     */
    static TableRow rowWithTag(TableLayout table, int tag) {
        for (int i = 0; i < table.getChildCount(); i++) {
            if (Integer.valueOf(tag).equals(table.getChildAt(i).getTag())) return (TableRow) table.getChildAt(i);
        }
        return null;
    }

    private static void check(POI screen, String name) {
        row(screen, name).findViewById(R.id.poi_checkbox).performClick();
    }

    /**
     * A click on a row opens the edit popup, which POI keeps in a static field.
     */
    private static View openPopup(POI screen, String name) {
        row(screen, name).performClick();
        return POI.editPopup.getContentView();
    }

    /**
     * Fills both coordinate fields through setTextWithAffixes; the popup parses them when Set is
     * pressed.
     */
    private static void type(View popup, String latitude, String longitude) {
        ((EditTextEx) popup.findViewById(R.id.txtLatitude)).setTextWithAffixes(latitude);
        ((EditTextEx) popup.findViewById(R.id.txtLongitude)).setTextWithAffixes(longitude);
    }

    /** Taps Yes on the confirmation dialog that is shown. */
    static void confirm() throws InterruptedException {
        // Idling after Yes lets the work the dialog started finish before the caller counts rows.
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first: it clicks every TextView whose text equals the label, does not descend into a
     * match and goes on over siblings, so duplicates are all clicked.
     */
    static void clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Taps the red of the ring in the colour picker that is shown; returns the colour that it stands for. */
    static int pickRed() {
        ColorPicker picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.picker);
        // Gives the picker a fixed 400 by 400 size so touch points are meaningful; the assert
        // below checks that x 375, y 200 yields hue 0 within one degree.
        picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // Down, move and up at one point pick the colour there.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 375, 200, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 375, 200, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 375, 200, 0));
        float[] hsv = new float[3];
        Color.colorToHSV(picker.getColor(), hsv);
        assertEquals(0, hsv[0], 1);   // red
        return picker.getColor();
    }

    static void longPress(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time lets the long-press timeout fire before the up event, which
        // reuses the down time so both belong to one gesture.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
