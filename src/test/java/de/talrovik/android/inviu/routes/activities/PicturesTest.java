/*
 * Exercises the pictures feature end to end in Robolectric: taking a picture from the map or the
 * pictures screen, importing one with EXIF data, editing, linking, deleting, showing on the map,
 * sharing and uploading. Tests build the screens with Robolectric and drive them by clicking their
 * views, then check the database through count, the started intents through the activity shadows
 * and the server's requests through StandInServer. The static helpers at the bottom create
 * pictures and routes, open screens the way the app does, simulate the camera, permissions and a
 * GPS fix, and are shared with PictureGalleryTest and PictureGroupsTest. Every test starts from a
 * fresh app with a new RouteDatabase and closes it afterwards.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** Taking and importing pictures, the pictures screen and its popup, sharing and uploading them. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    /** When the pictures that the tests store were taken: an hour ago, to the second. */
    static final long TAKEN = (System.currentTimeMillis() - 3_600_000L) / 1000 * 1000;

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        // Registers 100,000 blocks as total, free and available on the data directory, so storage
        // checks pass.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);   // free storage
        RoutesService.database = new RouteDatabase();   // as each screen opens it
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void cameraButtonOnTheMapStoresThePictureAtTheLastFix() throws Exception {
        // The map comes first: it requests RoutesService, shows the location dialog and owns the
        // camera button.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Robolectric only records started services, so the service is run by hand before the fix
        // arrives.
        startRoutesService(main);
        allowLocation(main);
        fix(52.52, 13.405);
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so the camera button has
        // something to start.
        installCamera();

        main.findViewById(R.id.item_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo file must exist before the result comes back, as the camera would have written
        // it.
        takePhoto();
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());

        // The row appears after the result is handled, so the test polls for it.
        TestSupport.idleUntil("the picture row", () -> count("SELECT ID FROM Pictures") == 1);
        Cursor c = RoutesService.database.query("SELECT lat, lng, thumbnail FROM Pictures");
        c.moveToFirst();
        // The picture takes the position of the last fix from fix(52.52, 13.405), within 1e-6
        // degrees.
        assertEquals(52.52, c.getDouble(0), 1e-6);
        assertEquals(13.405, c.getDouble(1), 1e-6);
        assertTrue(c.getBlob(2).length > 0);
        c.close();
        // Opening the list from the same map shows exactly one picture row.
        assertEquals(1, rows(openPictures(main)));
    }

    @Test
    public void addMenuTakesAPictureAndImportsOneFromTheGallery() throws Exception {
        installCamera();
        Pictures pictures = openPictures();

        menuItem(pictures, "pictures_by_camera").performClick();
        Intent capture = shadowOf(pictures).getNextStartedActivityForResult().intent;
        takePhoto();
        shadowOf(pictures).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // After a capture the screen asks for a name in a popup; setting it stores the picture
        // under that name.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Harbour");
        popup.findViewById(R.id.btnSet).performClick();

        menuItem(pictures, "pictures_import_from_system").performClick();
        Intent choose = shadowOf(pictures).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeJpeg(photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Latitude as degree, minute and second rationals: 48 + 8/60 + 13.92/3600 = 48.1372; the
        // longitude works out as 11 + 34/60 + 32.16/3600 = 11.5756.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,8/1,1392/100");   // 48.1372
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "11/1,34/1,3216/100");   // 11.5756
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // The EXIF date becomes the picture's date, shown day first with dots in the list checked
        // below.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
        exif.saveAttributes();
        // The gallery hands back a file URI, from which the screen reads the image and its EXIF
        // tags.
        shadowOf(pictures).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Market");
        popup.findViewById(R.id.btnSet).performClick();

        TestSupport.idleUntil("two rows", () -> rows(pictures) == 2);
        String list = TestSupport.textOf(pictures.findViewById(R.id.listOfPictures));
        assertTrue(list, list.contains("Harbour") && list.contains("Market") && list.contains("01.05.2024"));
        Cursor c = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE Matchcode='Market'");
        c.moveToFirst();
        // Checked to 1e-4 degrees, enough for the rounded 48.1372.
        assertEquals(48.1372, c.getDouble(0), 1e-4);
        c.close();
    }

    @Test
    public void editPopupRenamesAndLinksToAPoiAndARoute() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        int poi = RoutesService.database.insertPoi("Cafe", 52.0, 13.0, "", 0).intValue();
        int route = route("Tour");
        picture("Market", 48.1, 11.5);
        Pictures pictures = openPictures("", 0);
        Robolectric.buildActivity(Pictures.class, new Intent().putExtra("type", "ROUTE").putExtra("id", route))
                .setup().destroy();   // a route's list opened from the groups and left again

        View popup = editPopup(pictures, harbour);
        // The popup of a picture in the full list offers linking to a POI.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btnAssignPOI).getVisibility());
        ((EditText) popup.findViewById(R.id.txtName)).setText("Old harbour");
        ((EditText) popup.findViewById(R.id.txtRemark)).setText("Boats");
        popup.findViewById(R.id.btnSet).performClick();
        // Matching with the newline makes sure the name itself changed, as a line of its own.
        TestSupport.idleUntil("the new name", () -> TestSupport.textOf(pictures.findViewById(R.id.listOfPictures)).contains("Old harbour\n"));
        assertTrue(TestSupport.textOf(pictures.findViewById(R.id.listOfPictures)).contains("Boats"));

        editPopup(pictures, harbour).findViewById(R.id.btnAssignPOI).performClick();
        // pick takes the POI screen the button asked for, taps the POI's row and returns the
        // result, which links the picture.
        pick(pictures, POI.class, R.id.listOfPoi, poi);
        editPopup(pictures, harbour).findViewById(R.id.btnAssignRoute).performClick();
        pick(pictures, Routes.class, R.id.listOfRoutes, route);
        assertEquals(1, count("SELECT * FROM PictureToPoi WHERE IDPicture=" + harbour + " AND IDPoi=" + poi));
        assertEquals(1, count("SELECT * FROM PictureToRoute WHERE IDPicture=" + harbour + " AND IDRoute=" + route));

        // The POI's and the route's lists each show only the linked picture, not Market.
        Pictures ofPoi = openPictures("POI", poi);
        assertEquals(1, rows(ofPoi));
        assertTrue(TestSupport.textOf(ofPoi.findViewById(R.id.listOfPictures)).contains("Old harbour"));
        assertEquals(1, rows(openPictures("ROUTE", route)));
    }

    @Test
    public void deletesTheSelectedThenAllAndAPoiListOnlyUnlinks() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        int market = picture("Market", 48.1, 11.5);
        int poi = RoutesService.database.insertPoi("Cafe", 52.0, 13.0, "", 0).intValue();
        RoutesService.database.insertPictureToPoi(harbour, poi, 0);

        // The POI's list is opened and stopped first, then the full list opens over it and is
        // destroyed, then the POI's list resumes; the test checks the resumed list still acts on
        // its POI.
        org.robolectric.android.controller.ActivityController<Pictures> poiList = Robolectric.buildActivity(Pictures.class,
                new Intent(RuntimeEnvironment.getApplication(), Pictures.class).putExtra("type", "POI").putExtra("id", poi)).setup();
        poiList.pause().stop();
        Robolectric.buildActivity(Pictures.class).setup().pause().stop().destroy();   // the full list, opened over it and closed
        Pictures ofPoi = poiList.start().resume().get();
        // Delete all in a POI's list only unlinks: both pictures stay in Pictures.
        ofPoi.findViewById(R.id.item_pictures_deleteall).performClick();
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        assertEquals(0, count("SELECT * FROM PictureToPoi"));
        assertEquals(2, count("SELECT * FROM Pictures"));

        Pictures pictures = openPictures("", 0);
        TestSupport.idleUntil("two rows", () -> rows(pictures) == 2);
        ((CompoundButton) row(pictures.findViewById(R.id.listOfPictures), market).findViewById(R.id.pictures_checkbox)).setChecked(true);
        // Delete selected removes only the checked Market, and the test waits for the list to drop
        // to one row.
        pictures.findViewById(R.id.item_pictures_deleteselected).performClick();
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("one row", () -> rows(pictures) == 1);
        assertEquals(1, count("SELECT * FROM Pictures WHERE ID=" + harbour));

        // Delete all in the full list removes every picture, and the list then shows the
        // no-pictures text.
        pictures.findViewById(R.id.item_pictures_deleteall).performClick();
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        assertEquals(0, count("SELECT * FROM Pictures"));
        assertTrue(TestSupport.textOf(pictures.findViewById(R.id.listOfPictures))
                .contains(AppMain.getLocaleManager().getString("pictures_no_existing_pictures")));
    }

    @Test
    public void showsTheSelectedThenAllAsMarkersOnTheMap() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        int market = picture("Market", 48.1, 11.5);
        // The map is built before the list so it exists to receive the markers when resumed.
        ActivityController<Main> map = Robolectric.buildActivity(Main.class).setup();

        Pictures pictures = openPictures("", 0);
        ((CompoundButton) row(pictures.findViewById(R.id.listOfPictures), harbour).findViewById(R.id.pictures_checkbox)).setChecked(true);
        // Show selected starts the map and finishes the list.
        pictures.findViewById(R.id.item_pictures_showselectedpictures).performClick();
        assertEquals(Main.class.getName(), shadowOf(pictures).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pictures.isFinishing());
        // The map picks up the markers on resume, so it is paused and resumed as when the user
        // comes back to it.
        map.pause().resume();
        TestSupport.idleUntil("a marker", () -> AppMain.trackPoints.size() == 1);
        // Latitudes are kept in millionths of a degree: 52.5 × 1,000,000 = 52,500,000.
        assertEquals(52_500_000, AppMain.trackPoints.get(0).getLatitudeE6());

        openPictures("", 0).findViewById(R.id.item_pictures_showallpictures).performClick();
        map.pause().resume();
        TestSupport.idleUntil("two markers", () -> AppMain.trackPoints.size() == 2);
        // Showing all puts Market's ID into AppMain.errorCodes as well.
        assertTrue(AppMain.errorCodes.contains(market));
    }

    public static int picture(String name, double lat, double lng) throws Exception {
        // Every call overwrites the same p.jpg in the cache, so the file only carries bytes into
        // the row.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        writeJpeg(file);
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // Stores the same JPEG bytes for both byte-array arguments, with time TAKEN, and returns
        // the new row ID.
        return RoutesService.database.insertPicture(name, TAKEN, lat, lng, bytes, bytes, 1, "", 0).intValue();
    }

    /** A recorded route with one point (the routes screen drops routes without points). */
    static int route(String name) {
        // The route runs 600 seconds from its start; its one point is recorded at that start in
        // milliseconds.
        Long id = RoutesService.database.saveRoute(null, name, 1_700_000_000L, 1_700_000_600L, 0d, null, null, null);
        RoutesService.database.recordPoint(id, 1_700_000_000_000L, 52.5, 13.4, 0L, 0f, 0f, 0, 1, 6, 5, "", 0, 0, 0d,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0);
        return id.intValue();
    }

    /** Taps a picture's row and returns the edit popup that opens. */
    static View editPopup(Pictures pictures, int id) throws InterruptedException {
        // The list fills after opening, so the row is waited for before the tap.
        TestSupport.idleUntil("the row", () -> row(pictures.findViewById(R.id.listOfPictures), id) != null);
        row(pictures.findViewById(R.id.listOfPictures), id).performClick();
        // Waits until the screen's popupWindow exists and shows, then returns its content.
        TestSupport.idleUntil("the popup", () -> pictures.popupWindow != null && pictures.popupWindow.isShowing());
        return pictures.popupWindow.getContentView();
    }

    public static View row(TableLayout table, Object tag) {
        // Compares with equals, so an int ID matches only rows tagged with an Integer, and string
        // tags must match exactly; returns null when no row has the tag.
        for (int i = 0; i < table.getChildCount(); i++) if (tag.equals(table.getChildAt(i).getTag())) return table.getChildAt(i);
        return null;
    }

    /** Opens the picker screen that the caller asked for, taps the row and hands its result back. */
    static void pick(Activity caller, Class<? extends Activity> picker, int list, Object tag) throws InterruptedException {
        // Takes the latest activity the caller started for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        // The picker is built from a copy of that intent with its extras.
        Activity screen = Robolectric.buildActivity(picker, new Intent(asked.intent)).setup().get();
        TestSupport.idleUntil("the picker's row", () -> row(screen.findViewById(list), tag) != null);
        row(screen.findViewById(list), tag).performClick();
        // The result goes back under the original intent, by which the shadow finds the request
        // code the caller used.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void sharesOnePictureAndSendsTheSelectedWithTheirPositionInExif() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        // A position south and west of zero checks that the negative signs survive into EXIF.
        int market = picture("Market", -33.9, -70.6);
        int poi = RoutesService.database.insertPoi("Cafe", 52.0, 13.0, "", 0).intValue();
        RoutesService.database.insertPictureToPoi(harbour, poi, 0);
        RoutesService.database.insertPictureToPoi(market, poi, 0);
        Pictures pictures = openPictures("", 0);

        editPopup(pictures, harbour).findViewById(R.id.ivSend).performClick();
        // The send button starts a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(pictures).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared file carries the picture's position as EXIF GPS tags.
        assertPosition(share.getParcelableExtra(Intent.EXTRA_STREAM), 52.5, 13.4);

        Pictures ofPoi = openPictures("POI", poi);
        for (int id : new int[] {harbour, market}) {
            ((CompoundButton) row(ofPoi.findViewById(R.id.listOfPictures), id).findViewById(R.id.pictures_checkbox)).setChecked(true);
        }
        ofPoi.findViewById(R.id.item_pictures_sendselectedpictures).performClick();
        // Sending the checked pictures of a POI's list builds one mail with both files and the
        // POI's name in the subject.
        Intent mail = shadowOf(ofPoi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Cafe"));
        java.util.ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Files come in list order, Harbour then Market.
        assertPosition(files.get(0), 52.5, 13.4);
        assertPosition(files.get(1), -33.9, -70.6);
    }

    @Test
    public void aPictureWithoutPositionIsSharedWithoutGpsTags() throws Exception {
        // A picture stored at 0,0 is treated as having no position.
        int nowhere = picture("Nowhere", 0, 0);
        Pictures pictures = openPictures("", 0);

        editPopup(pictures, nowhere).findViewById(R.id.ivSend).performClick();
        Intent share = shadowOf(pictures).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ExifInterface exif = new ExifInterface(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The Make tag from writeJpeg shows the file's own EXIF is kept, while no GPS tag is
        // added.
        assertEquals("Camera", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    }

    @Test
    public void uploadsTheSelectedAndARefusedPictureStaysToBeSentAgain() throws Exception {
        // Clears the requests recorded in earlier tests, so indices 0 and 1 below are this test's
        // uploads.
        StandInServer.reset();
        AppMain.preferences.edit().putString("edit_username", "anna@example.org").commit();   // signed in
        int harbour = picture("Harbour", 52.5, 13.4);
        // Sketch is stored as PNG bytes; the test expects the server to refuse it with status 400.
        int sketch = RoutesService.database.insertPicture("Sketch", TAKEN, 1.0, 2.0, png(), png(), 1, "", 0).intValue();
        Pictures pictures = openPictures();
        // The upload carries the device serial, so it must be known first.
        TestSupport.idleUntil("the serial", () -> !SerialManager.getSerial().isEmpty());

        for (int id : new int[] {harbour, sketch}) {
            ((CompoundButton) row(pictures.findViewById(R.id.listOfPictures), id).findViewById(R.id.pictures_checkbox)).setChecked(true);
        }
        // The upload button shows here because a username is set.
        assertEquals(View.VISIBLE, pictures.findViewById(R.id.item_uploadphotos).getVisibility());
        pictures.findViewById(R.id.item_uploadphotos).performClick();

        // Both uploads and the Sketch notification arrive after the click, so the test polls for
        // all of them.
        TestSupport.idleUntil("two uploads", () -> received("photo").length() == 2 && notifications().contains("Sketch"));
        JSONObject photo = received("photo").getJSONObject(0);
        assertEquals("Harbour.jpg", photo.getString("filename"));
        assertEquals(SerialManager.getSerial(), photo.getString("trackableSerial"));
        // imageDate is TAKEN in UTC as year-month-day, T, time and Z; since TAKEN has no
        // milliseconds the formatted values match exactly.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(new java.util.Date(TAKEN)), photo.getString("imageDate"));
        assertEquals("inviu_routes", photo.getString("clientName"));
        // The second recorded upload got status 400; Sketch stays with uploaded NULL so it can be
        // sent again, while Harbour is marked 1.
        assertEquals(400, received("photo").getJSONObject(1).getInt("status"));
        assertEquals(1, count("SELECT * FROM Pictures WHERE uploaded=1 AND ID=" + harbour));
        assertEquals(1, count("SELECT * FROM Pictures WHERE uploaded IS NULL AND ID=" + sketch));
        // Each picture gets a notification of its name followed by the finished or failed text.
        assertTrue(notifications(), notifications().contains("Harbour " + AppMain.getLocaleManager().getString("photoupload_notification_uploadfinished")));
        assertTrue(notifications(), notifications().contains("Sketch " + AppMain.getLocaleManager().getString("photoupload_notification_uploadfailed")));
    }

    static JSONArray received(String kind) {
        // Wraps checked exceptions in an AssertionError so the call works inside the polling
        // lambdas and still fails the test with its cause.
        try {
            return StandInServer.received(kind);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the notifications the app shows. */
    public static String notifications() {
        StringBuilder texts = new StringBuilder();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Appends each notification's text and a newline; a notification without text adds the
        // word null.
        for (Notification n : shadowOf(manager).getAllNotifications()) texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        return texts.toString();
    }

    static byte[] png() {
        // An 8×8 bitmap compressed to PNG, a format other than the JPEG that picture() stores.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    static void assertPosition(Uri file, double lat, double lng) throws Exception {
        float[] position = new float[2];
        // getLatLong returns false when the file has no GPS tags, failing with the URI as message.
        assertTrue(file.toString(), new ExifInterface(file.getPath()).getLatLong(position));
        // Within 0.001 degrees of what was stored.
        assertEquals(lat, position[0], 0.001);
        assertEquals(lng, position[1], 0.001);
    }

    /** Opens the pictures screen from the map's toolbar, as a user does. */
    static Pictures openPictures() throws InterruptedException {
        // Each call builds a new map.
        return openPictures(Robolectric.buildActivity(Main.class).setup().get());
    }

    static Pictures openPictures(Main main) throws InterruptedException {
        // The toolbar button may start other activities before Pictures, so the loop skips to the
        // first Pictures intent.
        main.findViewById(R.id.item_mypictures).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(Pictures.class.getName())) intent = shadowOf(main).getNextStartedActivity();
        return openPictures(intent);
    }

    /** Opens the pictures screen as the toolbar (type "") or a POI's or route's screen (type and id) opens it. */
    static Pictures openPictures(String type, int id) throws InterruptedException {
        // Type empty and id 0 give the full list; POI or ROUTE with an id gives that owner's
        // pictures.
        return openPictures(new Intent(RuntimeEnvironment.getApplication(), Pictures.class).putExtra("type", type).putExtra("id", id));
    }

    static Pictures openPictures(Intent intent) throws InterruptedException {
        Pictures pictures = Robolectric.buildActivity(Pictures.class, intent).setup().get();
        // Waits until the list has any child; rows() counts only picture rows, so this also passes
        // when the list holds only its message text.
        TestSupport.idleUntil("the list", () -> ((TableLayout) pictures.findViewById(R.id.listOfPictures)).getChildCount() > 0);
        return pictures;
    }

    public static View menuItem(Pictures pictures, String key) {
        // Opens the add popup; its llBorder layout holds one TextView per item.
        pictures.findViewById(R.id.item_pictures_add).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llBorder);
        String text = AppMain.getLocaleManager().getString(key);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Compares with the localized label for the key; a missing item fails the test.
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(text)) return menu.getChildAt(i);
        }
        throw new AssertionError("no menu item " + text);
    }

    static int rows(Activity screen) {
        TableLayout table = screen.findViewById(R.id.listOfPictures);
        int n = 0;
        // Only rows tagged with an Integer ID count as pictures; rows with other tags are skipped.
        for (int i = 0; i < table.getChildCount(); i++) if (table.getChildAt(i).getTag() instanceof Integer) n++;
        return n;
    }

    static void startRoutesService(Activity main) {
        // Drains the queue of started services and creates and starts each RoutesService intent
        // with flags 0 and start ID 1.
        for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(RoutesService.class.getName())) {
                Robolectric.buildService(RoutesService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** The user allows location in the dialog the map shows; the system hands the result back. */
    static void allowLocation(Main main) throws InterruptedException {
        // The map first shows its own dialog; yes leads to the system permission request.
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, which is PERMISSION_GRANTED for each permission; 99 is the
        // request code passed along.
        main.onRequestPermissionsResult(99, asked, new int[asked.length]);
        // Drops any activity the grant started, so later reads of the queue see only what the test
        // triggers.
        shadowOf(main).clearNextStartedActivities();
    }

    static void fix(double lat, double lng) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder sats = new GnssStatus.Builder();
        // Six GPS satellites with a 30 dB-Hz signal, all marked used in the fix, reported before
        // the location arrives.
        for (int i = 1; i <= 6; i++) sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10, 10, true, true, true, false, 0, false, 0);
        shadowOf(lm).simulateGnssStatus(sats.build());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both the wall clock time and the elapsed-realtime clock are set to now, so the fix
        // carries current times.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Waits until AppMain.emptyLocation shows the new latitude.
        TestSupport.idleUntil("the fix", () -> AppMain.emptyLocation.getLatitude() == lat);
    }

    static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // An implicit startActivity only resolves activities with CATEGORY_DEFAULT, so the filter
        // needs it alongside ACTION_IMAGE_CAPTURE.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** What the camera app does: it writes a JPEG with EXIF where the app asked. */
    static void takePhoto() throws Exception {
        // Writes TMPFILE in the app's external pictures folder, where the capture result is read
        // from.
        writeJpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TMPFILE"));
    }

    static void writeJpeg(File out) throws Exception {
        // A 64×48 blue bitmap saved as JPEG at quality 90, then tagged with Make Camera so tests
        // can see whether EXIF survives.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface exif = new ExifInterface(out.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Camera");
        exif.saveAttributes();
    }

    public static int count(String sql) {
        Cursor c = RoutesService.database.query(sql);
        // getCount gives the number of rows the query returns; the cursor is closed before
        // returning.
        int n = c.getCount();
        c.close();
        return n;
    }
}
