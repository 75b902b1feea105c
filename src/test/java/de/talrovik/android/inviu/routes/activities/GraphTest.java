/*
 * Opens the graph of a three-point route and checks the per-point lists it loads, its drawing at
 * normal and doubled scale, and the JPEG it shares. Setup, teardown, route building and opening
 * all go through RoutesTest's static helpers, which are imported wholesale. Native graphics mode
 * makes Canvas draw real pixels, so the drawing widths and the decoded shared picture have real
 * sizes.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.RoutesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.customcontrols.DrawView;

/** The graph of a route's speed and altitude over time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTest {

    @Before
    public void freshStart() {
        // Reuses RoutesTest's setup, so this test starts from the same state as the routes tests.
        new RoutesTest().freshStart();
    }

    @After
    public void closeDatabase() {
        end();
    }

    /** Draws the graph as the screen would and waits for its picture. */
    static int drawn(Graph graph, DrawView drawView) throws InterruptedException {
        View screen = graph.getWindow().getDecorView();
        shadowOf(android.os.Looper.getMainLooper()).idle();   // the layout pass before the drawing
        // Drawing the whole window into an offscreen bitmap of the window's size runs the graph
        // view's drawing, which prepares its picture.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Waits for the view to flag its bitmap as ready, then returns the picture's width, which
        // grows with the zoom.
        TestSupport.idleUntil("the graph", () -> drawView.bitmapReady && drawView.getDrawable() != null);
        return drawView.getDrawable().getIntrinsicWidth();
    }

    @Test
    public void graphZoomsAndSharesItsPicture() throws InterruptedException {
        // The third and fourth p arguments of each point show up below in bearings and accuracies,
        // in point order.
        int id = route("Ride", T, p(52.52, 13.40, 30, 20, 0),
                p(52.53, 13.41, 80, 60, 1300), p(52.54, 13.42, 50, 40, 2300));
        Routes routes = open();
        editPopup(routes, id).findViewById(R.id.ivGraph).performClick();
        Graph graph = Robolectric.buildActivity(Graph.class, nextScreen(routes)).setup().visible().get();
        assertEquals(Arrays.asList(20f, 60f, 40f), AppMain.accuracies);
        assertEquals(Arrays.asList(30f, 80f, 50f), AppMain.bearings);
        DrawView drawView = graph.findViewById(R.id.drawview2);
        int width = drawn(graph, drawView);
        // At scale 1 the picture is exactly as wide as the view.
        assertEquals(drawView.getWidth(), width);

        graph.findViewById(R.id.ivZoomIn).performClick();
        assertEquals(2, drawView.scale);
        // Doubling the scale draws the picture wider than before; zooming out brings back the
        // first width exactly.
        assertTrue(drawn(graph, drawView) > width);
        graph.findViewById(R.id.ivZoomOut).performClick();
        assertEquals(width, drawn(graph, drawView));

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The content URI the shared image is expected at. Registering a stream for it captures
        // the bytes the app writes there.
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(graph.getContentResolver()).registerOutputStream(uri, image);
        // Menu item 1 shares the picture. The started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        shadowOf(graph).clickMenuItem(1);
        Intent send = shadowOf(graph).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap shared = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        // Once decoded, the shared JPEG has the view's size.
        assertEquals(drawView.getWidth(), shared.getWidth());
        assertEquals(drawView.getHeight(), shared.getHeight());
    }
}
