/*
 * Walks the app's first screens under Robolectric, starting each test from a fresh app. The splash
 * screen sends the user to the EULA until it is accepted, then to the privacy policy, then to
 * Main, and a denied permission is explained in a dialog before that hop. Other tests check that
 * Main's first start opens the registration screens, that starting Main creates the database
 * tables, and that the map screen has its toolbar and status fields. nextScreen idles the main
 * looper before it reads the next started activity, so work posted to the looper has run.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

/** The app's start: splash, EULA, privacy policy, first start and the map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void eulaLeadsOnOnlyWhenAccepted() {
        // With no flags set, the splash leads to the EULA.
        assertEquals(EULAActivity.class.getName(), nextScreen(splash()).getComponent().getClassName());

        Activity left = Robolectric.buildActivity(EULAActivity.class).setup().get();
        // Back on the EULA finishes it without starting anything and leaves showEULA untouched, so
        // the splash still leads to the EULA.
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertNull(shadowOf(left).getNextStartedActivity());
        assertEquals(EULAActivity.class.getName(), nextScreen(splash()).getComponent().getClassName());

        Activity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        // Only the confirm button moves on to the privacy policy and stores showEULA as false.
        eula.findViewById(R.id.btnConfirm).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextScreen(eula).getComponent().getClassName());
        assertFalse(AppMain.preferences.getBoolean("showEULA", true));
    }

    @Test
    public void aDeniedPermissionIsExplainedBeforeTheNextScreenOpens() throws InterruptedException {
        // RECORD_AUDIO is denied up front, so the splash requests that permission and no other.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity splash = splash();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(splash).getNextStartedActivity();   // the system's prompt
        // the system's answer: denied, and not to be asked again
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The denial must show the manual-enable hint and hold the splash: it is not finishing and
        // has started no screen.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableAudioState"));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Dismissing the hint resumes the flow: the EULA opens and the splash finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        assertEquals(EULAActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void privacyPolicyLeadsOnOnlyWhenAccepted() throws InterruptedException {
        // The EULA is already accepted, so the splash starts at the privacy policy.
        AppMain.preferences.edit().putBoolean("showEULA", false).commit();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextScreen(splash()).getComponent().getClassName());

        Activity left = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // Back starts nothing and leaves showPrivacyPolicy set.
        left.onBackPressed();
        assertNull(shadowOf(left).getNextStartedActivity());
        assertTrue(AppMain.preferences.getBoolean("showPrivacyPolicy", true));

        Activity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        privacy.findViewById(R.id.btnConfirm).performClick();
        Intent next = null;
        // Polls at most 100 times, every 20 ms, for about 2 s in all. If no screen comes, next
        // stays null and the assertion on it fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);   // the acceptance is saved on a thread of its own
            next = shadowOf(privacy).getNextStartedActivity();
        }
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertFalse(AppMain.preferences.getBoolean("showPrivacyPolicy", true));
        // Both flags are now false, so the splash goes straight to Main.
        assertEquals(Main.class.getName(), nextScreen(splash()).getComponent().getClassName());
    }

    @Test
    public void firstStartOpensFirstActivityAndSignUpLaterLeadsToTheMap() {
        // firstime is not set to false here, so Main takes its first-start path.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        Intent first = nextScreen(main.get());
        assertEquals("de.talrovik.android.inviu.routes.registrationprocess.FirstActivity",
                first.getComponent().getClassName());
        // Both started screens are taken off the queue, so the null check after the restart sees
        // only new starts.
        assertEquals(Promotion.class.getName(), nextScreen(main.get()).getComponent().getClassName());   // beneath it

        main.pause().stop();
        Activity firstActivity = Robolectric.buildActivity(
                de.talrovik.android.inviu.routes.registrationprocess.FirstActivity.class, first).setup().get();
        // Sign up later closes the registration screen.
        firstActivity.findViewById(R.id.signUpLater).performClick();
        assertTrue(firstActivity.isFinishing());

        // Returning to Main after the registration screen starts no further screen.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void appStartCreatesTheDatabase() {
        // Skips the first-start screens, so Main goes through its normal start.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        Robolectric.buildActivity(Main.class).setup();

        // Opens the file read-only by its path, apart from the app's own handle. The finally block
        // closes it even when the assertion fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("EGT.db3").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // All seven named tables must exist; a missing one lowers the count.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('Route', 'RouteData', 'Poi', 'Pictures', 'Geonotes', 'Friends', 'Jobs')", null)) {
            assertEquals(7, tables.getCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void mapScreenShowsToolbarAndStatusFields() {
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        // visible() attaches the window, so the views can be clicked as on screen.
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        Intent service = shadowOf(main).getNextStartedService();
        // Robolectric does not start services on its own, so the RoutesService that Main asked for
        // is created and started by hand.
        Robolectric.buildService(RoutesService.class, service).create().startCommand(0, 1);

        assertTrue(main.findViewById(R.id.toolbar_layout) instanceof ToolbarLayout);
        assertEquals("Record", ((ToolbarButton) main.findViewById(R.id.item_recording)).getText().toString());

        // The details bar starts hidden, and a click on the collapsed bar shows it.
        View details = main.findViewById(R.id.rlAddressBar);
        assertEquals(View.GONE, details.getVisibility());
        main.findViewById(R.id.rlAddressBarHidden).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        // With no fix yet, the speed field shows the localized not-available text.
        assertEquals(AppMain.getLocaleManager().getString("notavailable"),
                ((TextView) main.findViewById(R.id.tvSpeed)).getText().toString());
    }

    private static Activity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    private static Intent nextScreen(Activity activity) {
        // Idles the main looper so posted work runs first. Returns null when no screen was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
