/*
 * Provokes an uncaught exception while Main runs, then takes the Main intent with a bugReport
 * extra that is started in response. It restarts Main with that intent under each
 * list_errorreporting setting. Always must hand the report to a mail chooser at once, Ask must
 * show a question and send only after Yes, and Never must show a notice and send nothing. Each
 * test is wrapped by TestSupport.freshApp before and closeDatabase after.
 */
package de.talrovik.android.inviu.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.activities.Main;

/** Crash report: an uncaught error is kept by CrashHandler and offered by Main as list_errorreporting says. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void theReportIsSentOrAskedForOrOnlyMentioned() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        // Thrown on its own thread so the uncaught-exception handler, not the test, catches it;
        // join waits until the handler has run on that thread.
        Thread broken = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        broken.start();
        broken.join();
        Intent report = null;
        // Drains every started activity and keeps the last one that carries bugReport.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.hasExtra("bugReport")) report = started;
        }
        assertEquals(Main.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("bugReport").contains("broken on purpose"));

        AppMain.preferences.edit().putString("list_errorreporting", "Always").commit();
        // Always sends at once, with the exception class and message in the text.
        assertTrue(sent(restart(report)).contains("IllegalStateException: broken on purpose"));

        AppMain.preferences.edit().putString("list_errorreporting", "Ask").commit();
        Activity asking = restart(report);
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("options_bugreport_question"));
        // Nothing is sent while the question is open.
        assertNull(shadowOf(asking).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(sent(asking).contains("broken on purpose"));

        AppMain.preferences.edit().putString("list_errorreporting", "Never").commit();
        Activity never = restart(report);
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("options_bugreport_neversendmessage"));
        // Never only shows the message and starts no activity.
        assertNull(shadowOf(never).getNextStartedActivity());
    }

    private static Activity restart(Intent report) {
        // A new Main is built with the crash intent, and idling runs the work it posts while
        // handling the report.
        Activity main = Robolectric.buildActivity(Main.class, report).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The text of the report that the mail app got. */
    private static String sent(Activity main) {
        // The mail intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }
}
