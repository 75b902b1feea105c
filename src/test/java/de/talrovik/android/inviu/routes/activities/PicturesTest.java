package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.Environment;
import android.os.SystemClock;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);   // free storage
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void cameraButtonOnTheMapStoresThePictureAtTheLastFix() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        startRoutesService(main);
        allowLocation(main);
        fix(52.52, 13.405);
        installCamera();

        main.findViewById(R.id.item_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        takePhoto();
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());

        TestSupport.idleUntil("the picture row", () -> count("SELECT ID FROM Pictures") == 1);
        Cursor c = RoutesService.database.query("SELECT lat, lng, thumbnail FROM Pictures");
        c.moveToFirst();
        assertEquals(52.52, c.getDouble(0), 1e-6);
        assertEquals(13.405, c.getDouble(1), 1e-6);
        assertTrue(c.getBlob(2).length > 0);
        c.close();
    }

    @Test
    public void addMenuTakesAPictureAndImportsOneFromTheGallery() throws Exception {
        installCamera();
        Pictures pictures = openPictures();

        menuItem(pictures, "pictures_by_camera").performClick();
        Intent capture = shadowOf(pictures).getNextStartedActivityForResult().intent;
        takePhoto();
        shadowOf(pictures).receiveResult(capture, Activity.RESULT_OK, new Intent());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Harbour");
        popup.findViewById(R.id.btnSet).performClick();

        menuItem(pictures, "pictures_import_from_system").performClick();
        Intent choose = shadowOf(pictures).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        writeJpeg(photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,8/1,1392/100");   // 48.1372
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "11/1,34/1,3216/100");   // 11.5756
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
        exif.saveAttributes();
        shadowOf(pictures).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.txtName)).setText("Market");
        popup.findViewById(R.id.btnSet).performClick();

        TestSupport.idleUntil("two rows", () -> rows(pictures) == 2);
        String list = TestSupport.textOf(pictures.findViewById(R.id.listOfPictures));
        assertTrue(list, list.contains("Harbour") && list.contains("Market") && list.contains("01.05.2024"));
        Cursor c = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE Matchcode='Market'");
        c.moveToFirst();
        assertEquals(48.1372, c.getDouble(0), 1e-4);
        c.close();
    }

    /** Opens the pictures screen from the map's toolbar, as a user does. */
    static Pictures openPictures() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.item_mypictures).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(Pictures.class.getName())) intent = shadowOf(main).getNextStartedActivity();
        Pictures pictures = Robolectric.buildActivity(Pictures.class, intent).setup().get();
        TestSupport.idleUntil("the list", () -> ((TableLayout) pictures.findViewById(R.id.listOfPictures)).getChildCount() > 0);
        return pictures;
    }

    static View menuItem(Pictures pictures, String key) {
        pictures.findViewById(R.id.item_pictures_add).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.llBorder);
        String text = AppMain.getLocaleManager().getString(key);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(text)) return menu.getChildAt(i);
        }
        throw new AssertionError("no menu item " + text);
    }

    static int rows(Activity screen) {
        TableLayout table = screen.findViewById(R.id.listOfPictures);
        int n = 0;
        for (int i = 0; i < table.getChildCount(); i++) if (table.getChildAt(i).getTag() instanceof Integer) n++;
        return n;
    }

    static void startRoutesService(Activity main) {
        for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(RoutesService.class.getName())) {
                Robolectric.buildService(RoutesService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** The user allows location in the dialog the map shows; the system hands the result back. */
    static void allowLocation(Main main) throws InterruptedException {
        TestSupport.dialogShown().findViewById(R.id.btnYes).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main.onRequestPermissionsResult(99, asked, new int[asked.length]);
        shadowOf(main).clearNextStartedActivities();
    }

    static void fix(double lat, double lng) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder sats = new GnssStatus.Builder();
        for (int i = 1; i <= 6; i++) sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10, 10, true, true, true, false, 0, false, 0);
        shadowOf(lm).simulateGnssStatus(sats.build());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        TestSupport.idleUntil("the fix", () -> AppMain.emptyLocation.getLatitude() == lat);
    }

    static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(camera, filter);
    }

    /** What the camera app does: it writes a JPEG with EXIF where the app asked. */
    static void takePhoto() throws Exception {
        writeJpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TMPFILE"));
    }

    static void writeJpeg(File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface exif = new ExifInterface(out.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Camera");
        exif.saveAttributes();
    }

    static int count(String sql) {
        Cursor c = RoutesService.database.query(sql);
        int n = c.getCount();
        c.close();
        return n;
    }
}
