/*
 * Puts a three-point route on the map screens with native graphics and reads pixel colours back to
 * check that each segment gets its speed colour. All points lie on the line that latAt gives, so
 * each map is expected to centre on the middle point. colourBetween samples the pixel halfway
 * between two projected points, which only works after layout has set the projection. The legend
 * and send screens are opened directly with a routeId; the map screen is reached through the
 * routes screen's edit popup.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.RoutesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;

/** One route on a map: the speed legend, sending the route's map and the map screen showing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteMapsTest {

    /**
     * The route created in freshStart, passed as routeId to every screen.
     */
    int id;

    @Before
    public void freshStart() {
        // Runs RoutesTest's setup first, so the route is added to a fresh database.
        new RoutesTest().freshStart();
        // north-eastwards: 30 km/h, then 120 km/h, then 200 km/h at the end
        id = route("Lake", T, p(latAt(13.40), 13.40, 30, 30, 0), p(latAt(13.42), 13.42, 30, 120, 1400), p(latAt(13.44), 13.44, 30, 200, 2800));
    }

    @After
    public void closeDatabase() {
        end();
    }

    /** A screen as the routes screen's edit popup opens it, with the routeId extra. */
    static <T extends Activity> T screen(Class<T> screen, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("routeId", id);
        // visible() attaches the window so the MapView is laid out with a size and a projection;
        // idle() then runs the work posted during setup.
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The colour the map shows halfway between two points. */
    static int colourBetween(MapView map, Bitmap drawn, double lng1, double lng2) {
        // toPixels uses the map's current projection, so the result only means something after the
        // map has been laid out.
        Point a = map.getProjection().toPixels(new GeoPoint(latAt(lng1), lng1), new Point());
        Point b = map.getProjection().toPixels(new GeoPoint(latAt(lng2), lng2), new Point());
        // Integer midpoint of the two pixels: for a.x 100 and b.x 201 the sample is taken at x
        // 150.
        return drawn.getPixel((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /** The route's latitude at a longitude: a straight line through 52.50, 13.42. */
    static double latAt(double lng) {
        // Slope 1/40: latAt(13.40) is 52.4995 and latAt(13.44) is 52.5005, so the middle point is
        // exactly 52.50, 13.42.
        return 52.50 + (lng - 13.42) / 40;
    }

    @Test
    public void speedLegendColoursTheTrackBySpeedBands() {
        // With bands at 40 and 160, the labels below show 100, halfway between them, as the band
        // in the middle.
        AppMain.preferences.edit().putInt("list_speedgreen_new", 40).putInt("list_speedred_new", 160).commit();
        SpeedLegend legend = screen(SpeedLegend.class, id);
        View screen = legend.getWindow().getDecorView();
        assertEquals("\u2264 40 km/h \u2264 100 km/h \u2264 160 km/h > 160 km/h", text(screen, R.id.speed1) + " "
                + text(screen, R.id.speed2) + " " + text(screen, R.id.speed3) + " " + text(screen, R.id.speed4));
        // 117 is the mean of 30, 120 and 200 (116.67), rounded.
        assertEquals("30 km/h 200 km/h 117 km/h", text(screen, R.id.minspeed) + " " + text(screen, R.id.maxspeed) + " "
                + text(screen, R.id.averagespeed));

        MapView map = legend.findViewById(R.id.mapView);
        assertTrue(TestSupport.centredOn(map, new GeoPoint(52.50, 13.42)));
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        // The segment starting at the 30 km/h point must have the colour AppMain gives for 30
        // km/h; the next segment is checked against a fixed colour.
        assertEquals(AppMain.getSpeedColor(30f), colourBetween(map, drawn, 13.40, 13.42));
        assertEquals(Color.parseColor("#e21523"), colourBetween(map, drawn, 13.42, 13.44));
    }

    @Test
    public void sendRouteMapSharesTheMapWithTheRoutesTitleAndText() {
        SendRouteMap send = screen(SendRouteMap.class, id);
        MapView map = send.findViewById(R.id.mapView);
        assertTrue(TestSupport.centredOn(map, new GeoPoint(52.50, 13.42)));

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The image is expected as the first row of the external images table; registering an
        // output stream for that Uri captures the bytes the screen writes.
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(send.getContentResolver()).registerOutputStream(uri, image);
        send.findViewById(R.id.btnSend).performClick();
        // The started activity carries the send intent inside EXTRA_INTENT, so the share is
        // unwrapped from there.
        Intent share = shadowOf(send).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Route: Lake", share.getStringExtra(Intent.EXTRA_TITLE));
        String message = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(message, message.contains("Route: Lake") && message.contains(AppMain.getLocaleManager().getString("download_link")));
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap shared = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        // Matching the map's width shows that the saved picture is the drawn map.
        assertEquals(map.getWidth(), shared.getWidth());
        assertTrue(send.isFinishing());
    }

    @Test
    public void mapScreenDrawsTheRouteShownOnIt() throws InterruptedException {
        Routes routes = open();
        editPopup(routes, id).findViewById(R.id.ivShow).performClick();
        TestSupport.idleUntil("the map screen", () -> routes.isFinishing());
        // windowFocusChanged(true) and the one-second idle let the map screen finish starting
        // before it is drawn.
        Main main = Robolectric.buildActivity(Main.class, nextScreen(routes)).setup().visible().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapView map = main.findViewById(R.id.mapView);
        assertTrue(TestSupport.centredOn(map, new GeoPoint(52.50, 13.42)));
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        // the map's overlay draws the routes into a picture of their own, on a thread
        for (int i = 0; i < 400 && MapHelper.overlayBitmap == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(25);
        }
        // Drawn again so the sampled pixels come from a draw made after the wait for
        // MapHelper.overlayBitmap.
        map.draw(new Canvas(drawn));
        assertEquals(AppMain.getSpeedColor(30f), colourBetween(map, drawn, 13.40, 13.42));
        // Unlike the legend, this screen colours the second segment with AppMain's colour for 120
        // km/h.
        assertEquals(AppMain.getSpeedColor(120f), colourBetween(map, drawn, 13.42, 13.44));
    }
}
