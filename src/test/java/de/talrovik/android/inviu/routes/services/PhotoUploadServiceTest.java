/*
 * Checks that the photo upload started from the map screen sends only pictures that are not yet
 * uploaded, and only while Wi-Fi is connected. freshStart gives the app free storage, a new
 * RouteDatabase and preferences for a signed-in user with automatic upload on Wi-Fi only. The test
 * stores two pictures, marks one as already uploaded and lets Main start. It then builds
 * PhotoUploadService from Main's recorded start, once with Wi-Fi off and once with Wi-Fi on, and
 * compares what StandInServer received and which rows are marked uploaded.
 */
package de.talrovik.android.inviu.routes.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.PicturesTest;

/** The automatic photo upload that the map screen starts, against the stand-in's photo upload. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadServiceTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);   // free storage
        // Each test gets a new RouteDatabase, which PicturesTest.picture and the service both
        // write through.
        RoutesService.database = new RouteDatabase();
        // signed in; the settings' check boxes: upload automatically, on Wi-Fi only
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_username", "anna@example.org")
                .putBoolean("toggle_uploadPhotosAutomatically", true).putBoolean("toggleUploadPhotosWIFI", true).commit();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void uploadsThePicturesNotYetSentOnlyOverWifi() throws Exception {
        int harbour = PicturesTest.picture("Harbour", 52.5, 13.4);
        int market = PicturesTest.picture("Market", 48.1, 11.5);
        // Only Harbour is left to upload, so exactly one photo request is expected.
        RoutesService.database.setPictureUploaded(market, true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Waits for the serial before reading the started services.
        TestSupport.idleUntil("the serial", () -> !SerialManager.getSerial().isEmpty());
        Intent service = shadowOf(main).getNextStartedService();
        while (!service.getComponent().getClassName().equals(PhotoUploadService.class.getName())) service = shadowOf(main).getNextStartedService();

        // With Wi-Fi disconnected, two seconds pass with no photo request at all.
        wifi(false);
        Robolectric.buildService(PhotoUploadService.class, service).create();
        Thread.sleep(2000);
        assertEquals(0, StandInServer.received("photo").length());

        wifi(true);
        // Builds the service again from the same intent once Wi-Fi is connected, then waits until
        // both pictures count as uploaded.
        Robolectric.buildService(PhotoUploadService.class, service).create();   // its next round
        TestSupport.idleUntil("the upload", () -> PicturesTest.count("SELECT * FROM Pictures WHERE uploaded=1") == 2);
        assertEquals(1, StandInServer.received("photo").length());
        // The single request carries Harbour's file name. Its row is marked uploaded, and a
        // notification names it.
        assertEquals("Harbour.jpg", StandInServer.received("photo").getJSONObject(0).getString("filename"));
        assertEquals(1, PicturesTest.count("SELECT * FROM Pictures WHERE uploaded=1 AND ID=" + harbour));
        assertTrue(PicturesTest.notifications().contains("Harbour"));
    }

    private static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The state and the connected flag follow the argument; the network is always reported as
        // available.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }
}
