/*
 * Drives the app until some part without a screen starts the NonUIAlertDialog activity, then
 * builds that activity from the captured intent and checks its dialog's title, message and
 * buttons. Each test triggers one alert: refused blackbox credentials at app start, an expired
 * geonote, an overtime broadcast and a travelled-route download. alertStarted waits for the
 * intent, open builds and shows the activity, and closes checks the single button's label and that
 * a click finishes the activity. Every test starts from a fresh app and a reset StandInServer, and
 * closes the database afterwards.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.M2MHelperTest;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.preferenceactivities.Trackables;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The alerts that services, receivers and threads raise through NonUIAlertDialog: their texts and buttons. */
@RunWith(RobolectricTestRunner.class)
public class NonUIAlertDialogTest {

    /**
     * The Robolectric application, whose shadow records every activity the app starts;
     * alertStarted and the credentials test read that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() throws Exception {
        // Both resets run before each test, so no alert or recorded request from an earlier test
        // is left over.
        TestSupport.freshApp();
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void refusedBlackboxCredentialsLeadToTheirSettingsOrAreCleared() throws Exception {
        // Stores blackbox credentials before the app starts, so starting it raises the warning
        // alert this test expects.
        AppMain.preferences.edit().putString("edit_username_blackbox", "gone@example.org")
                .putString("edit_password_blackbox", "secret1").commit();
        M2MHelperTest.startApp(false);
        Intent warning = alertStarted();
        Dialog dialog = open(warning).dialog;
        assertEquals(AppMain.getLocaleManager().getString("warning_nonui_dialog_title"), text(dialog, R.id.txtTitle));
        assertEquals(AppMain.getLocaleManager().getString("warning_nonui_dialog_message"), text(dialog, R.id.txtMessage));
        // Yes opens the Trackables settings with the extra that asks it to show the blackbox
        // credentials.
        dialog.findViewById(R.id.btnYes).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Trackables.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("showblackboxcredentials", false));

        // The same intent builds a second, fresh alert; its No button clears both credentials to
        // empty strings rather than removing them, since getString with a null default returns
        // empty text here.
        Dialog again = open(warning).dialog;
        again.findViewById(R.id.btnNo).performClick();
        assertEquals("", AppMain.preferences.getString("edit_username_blackbox", null));
        assertEquals("", AppMain.preferences.getString("edit_password_blackbox", null));
    }

    @Test
    public void anExpiredGeonoteShowsItsMessage() throws Exception {
        M2MHelperTest.startApp(false);
        // One timestamp argument lies a second in the past, which makes the note count as expired
        // and raises the alert.
        RoutesService.database.insertGeonote("Gate", "Code 4711\nRing twice", "", 52.5, 13.4, 100.0, true, true, false,
                true, System.currentTimeMillis(), true, true, "1111111", "00:00", "23:59", System.currentTimeMillis() - 1000, 0,
                false, 0, 0);
        NonUIAlertDialog alert = open(alertStarted());
        Dialog dialog = alert.dialog;
        assertEquals(AppMain.getLocaleManager().getString("info_dialog_header"), text(dialog, R.id.txtTitle));
        // The message is the expiry sentence with the note's name, followed by the note's own text
        // with its newline kept.
        assertEquals("The geonote Gate has expired.\nCode 4711\nRing twice", text(dialog, R.id.txtMessage));
        closes(alert, "warning_nonui_dialog_button_cancel");
    }

    @Test
    public void overtimeOutsideALeisurePeriodExplainsWhy() throws Exception {
        // Only the broadcast is needed: no screen is started first, so the receiver raises the
        // alert by itself.
        app.sendBroadcast(new Intent("de.talrovik.android.inviu.routes.widget.displayOvertime"));
        NonUIAlertDialog alert = open(alertStarted());
        assertEquals(AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_message"),
                text(alert.dialog, R.id.txtMessage));
        closes(alert, "warning_nonui_dialog_button_cancel");
    }

    @Test
    public void aTravelledRouteDownloadShowsOneAlertThatCancelCloses() throws Exception {
        Main main = M2MHelperTest.startApp(false);
        // Opens the travelled-route dialog for route ID 7; its set button starts the download that
        // raises the alert.
        main.showTraveledRouteDialog(7);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSet).performClick();
        NonUIAlertDialog alert = open(alertStarted());
        assertEquals(AppMain.getLocaleManager().getString("blackbox_routepathdownload_message"),
                text(alert.dialog, R.id.txtMessage));
        // A second alert of the same type while the first is still showing must start nothing.
        AppMain.showAlert(NonUIAlertDialog.DialogType.BLACKBOXROUTEDATA, "", "");
        assertNull(shadowOf(app).getNextStartedActivity());   // one alert at a time
        closes(alert, "warning_nonui_dialog_button_cancel");
    }

    /** Waits for an alert that a non-screen part started and returns its intent. */
    private Intent alertStarted() throws InterruptedException {
        // Polls with 100 ms of main-looper time per round, draining the whole queue of started
        // activities each round and keeping the last NonUIAlertDialog intent; other screens
        // started meanwhile are dropped.
        Intent[] found = new Intent[1];
        TestSupport.idleUntil("an alert", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (started.getComponent().getClassName().equals(NonUIAlertDialog.class.getName())) found[0] = started;
            }
            return found[0] != null;
        });
        // The alert is started from a context that is not an activity, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((found[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return found[0];
    }

    private static NonUIAlertDialog open(Intent intent) {
        // setup runs create, start and resume, so the dialog is expected on screen at once.
        NonUIAlertDialog alert = Robolectric.buildActivity(NonUIAlertDialog.class, intent).setup().get();
        assertTrue(alert.dialog.isShowing());
        return alert;
    }

    private static void closes(NonUIAlertDialog alert, String label) {
        // The alert shows a single button under R.id.button; its label is compared with the
        // localized text, and the click must finish the activity.
        Button button = alert.dialog.findViewById(R.id.button);
        assertEquals(AppMain.getLocaleManager().getString(label), button.getText().toString());
        button.performClick();
        assertTrue(alert.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        // Casts without a check, so the id must name a TextView in the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
