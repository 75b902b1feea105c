/*
 * Checks the map screen's toolbar through whole Main activities: dashboard switches, dragging a
 * button to the secondary panel, a button's own image from the gallery, and the layout sent by
 * e-mail. Persistence tests run one Main, change the toolbar, then pause, stop and destroy it so
 * its state is saved. They then start a second Main and read that state back. NATIVE graphics mode
 * makes bitmaps compress, decode and draw for real, which the pixel checks in iconColour need.
 */
package de.talrovik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;

/** The toolbar of the screens (here the map screen's): dashboard switches, drag and drop, own images, layout by e-mail (mirror and rotate: ToolbarLayoutTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void dashboardSwitchesAreKeptForTheNextStart() {
        ActivityController<Main> first = start();
        MainPanelLayout panel = first.get().findViewById(R.id.main_panel_layout);
        // Record is the recording button's label while button text is shown.
        assertEquals("Record", text(first.get()));
        click(first.get(), R.id.item_dots);
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.dashboard_layout).getVisibility());
        // The secondary panel is switched on here, which the second start checks.
        click(first.get(), R.id.dashboard_properties_visible_secondary_panel_button);
        click(first.get(), R.id.dashboard_properties_text_visibility_button);
        assertEquals("", text(first.get()));
        click(first.get(), R.id.dashboard_properties_panel_visibility_button);
        // The hidden panel stays in the layout but measures zero wide.
        assertEquals(0, panel.getWidth());
        // Pause, stop and destroy let the activity keep the switches before the next Main starts.
        first.pause().stop().destroy();

        Main next = start().get();
        panel = next.findViewById(R.id.main_panel_layout);
        assertEquals(0, panel.getWidth());   // hidden: only the dots are left
        ToolbarLayout toolbar = next.findViewById(R.id.toolbar_layout);
        View dots = toolbar.getChildAt(1);   // the standalone dots, beside the main panel
        assertEquals(R.id.item_dots, dots.getId());
        assertTrue(dots.getWidth() > 0);
        // Clicking the standalone dots opens the dashboard, so the panel switch can show the panel
        // again.
        dots.performClick();
        click(next, R.id.dashboard_properties_panel_visibility_button);
        assertTrue(panel.getWidth() > 0);
        assertEquals(View.VISIBLE, next.findViewById(R.id.secondary_panel).getVisibility());
        // Text stays hidden and the secondary panel stays visible from the first start.
        assertEquals("", text(next));
    }

    @Test
    public void aButtonDraggedToTheSecondaryPanelStaysThere() {
        ActivityController<Main> first = start();
        Main main = first.get();
        click(main, R.id.item_dots);
        click(main, R.id.dashboard_properties_visible_secondary_panel_button);
        DragAndDropLinearLayout secondary = ((PanelLayout) main.findViewById(R.id.secondary_panel)).dragAndDropLayout;
        // The secondary panel starts empty, so any child found there later came from the drag.
        assertEquals(0, secondary.getChildCount());

        // The long click starts the drag; the move and up events then drop the button at the
        // secondary panel's centre.
        main.findViewById(R.id.item_camera).performLongClick();
        int[] at = new int[2];
        secondary.getLocationOnScreen(at);
        // Screen coordinates from getLocationOnScreen, sent through the toolbar layout that tracks
        // the drag.
        touch(main, MotionEvent.ACTION_MOVE, at[0] + secondary.getWidth() / 2, at[1] + secondary.getHeight() / 2);
        touch(main, MotionEvent.ACTION_UP, at[0] + secondary.getWidth() / 2, at[1] + secondary.getHeight() / 2);
        assertEquals(secondary, main.findViewById(R.id.item_camera).getParent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.item_camera).getVisibility());
        first.pause().stop().destroy();

        Main next = start().get();
        // After a restart the camera button is still in the secondary panel, and the recording
        // button has stayed in the main panel.
        assertEquals(R.id.secondary_panel_drag_and_drop_linear_layout,
                ((View) next.findViewById(R.id.item_camera).getParent()).getId());
        assertEquals(R.id.main_panel_drag_and_drop_linear_layout,
                ((View) next.findViewById(R.id.item_recording).getParent()).getId());
    }

    @Test
    public void aLongHeldButtonTakesAnImageFromTheGallery() throws Exception {
        ActivityController<Main> first = start();
        Main main = first.get();
        main.findViewById(R.id.item_camera).performLongClick();
        // Two long-press timeouts of main-looper time let the delayed long-press handling run and
        // start the image picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // A file that is not an image must leave the icon as it was.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no image".getBytes());
        }
        // Read before the result, so the check below does not rest on what the default icon looks
        // like.
        int before = iconColour(main, R.id.item_camera);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(before, iconColour(main, R.id.item_camera));   // no image: the icon stays

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "own.png");
        // An all-red 200 × 200 PNG makes the icon's centre pixel red whatever scaling is applied.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(Color.RED, iconColour(main, R.id.item_camera));
        first.pause().stop().destroy();

        Main next = start().get();
        // The image belongs to the camera button only: after a restart it is still red, and the
        // recording button is not.
        assertEquals(Color.RED, iconColour(next, R.id.item_camera));
        assertNotEquals(Color.RED, iconColour(next, R.id.item_recording));
    }

    @Test
    public void theLayoutIsSentByEmail() {
        Main main = start().get();
        click(main, R.id.item_dots);
        click(main, R.id.item_email_conf);

        // The started activity is a chooser that carries the ACTION_SEND intent as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("activity: Main"));
        // The body lists the main panel's buttons as include lines, with recording directly
        // followed by camera.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                "    <include layout=\"@layout/item_recording\" />\n    <include layout=\"@layout/item_camera\" />"));
    }

    private static ActivityController<Main> start() {
        // Returns the controller so a test can take the activity through pause, stop and destroy;
        // idle() runs the work the activity posted while starting.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so that posted view changes apply before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Activity activity, int action, int x, int y) {
        // Events go to toolbar_layout rather than to the view under the point, so the layout that
        // tracks the drag receives them.
        activity.findViewById(R.id.toolbar_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity) {
        // The recording button's label, which shows whether button text is turned on.
        return ((ToolbarButton) activity.findViewById(R.id.item_recording)).getText().toString();
    }

    /** The colour in the middle of a button's icon (drawn above its text). */
    private static int iconColour(Activity activity, int id) {
        // Index 1 is the top compound drawable, where the icon sits above the text.
        Drawable icon = ((ToolbarButton) activity.findViewById(id)).getCompoundDrawables()[1];
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new android.graphics.Canvas(bitmap));
        // Drawn at 48 × 48 and read at the centre (24, 24), so a solid image returns its own
        // colour.
        return bitmap.getPixel(24, 24);
    }
}
