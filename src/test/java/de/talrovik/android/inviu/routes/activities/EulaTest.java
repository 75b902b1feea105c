/*
 * Exercises the Save button of EULAActivity, which downloads the licence PDF that StandInServer
 * serves and stores it as eula.pdf in the app's files folder. serve() registers the file on the
 * server and save() opens a fresh activity, taps Save and runs the main looper. The test then
 * waits for either the result dialog or a specific localized toast. The saved file is deleted
 * before each test and the server is restarted after each one, so the file's existence and the
 * download count reflect only the current test.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;

/** The EULA screen's Save: the licence PDF fetched from download_url into the files folder, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    /**
     * The served body, read back from disk as UTF-8, must equal this string exactly.
     */
    private static final String PDF = "%PDF-1.4 licence agreement of the test";

    /**
     * This is the file Save is expected to write; deleting it in freshStart lets the last test
     * prove that failed saves leave nothing behind.
     */
    private final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eula.pdf");

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        saved.delete();
    }

    @After
    public void startStandIn() throws Exception {
        // Running after every test, this restarts the server even when an assertion failed before
        // a stop was undone.
        StandInServer.start();   // the connection test stops it
    }

    @Test
    public void saveFetchesThePdfIntoTheFilesFolder() throws Exception {
        serve("{\"path\":\"/downloads/eula.pdf\",\"content\":\"" + PDF + "\"}");
        save();

        // The progress dialog is shown while the download runs, so the result counts as ready once
        // the latest dialog is some other AlertDialog.
        TestSupport.idleUntil("the result", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the localized saved_ok text with the file's path part appended.
        assertEquals(AppMain.getLocaleManager().getString("saved_ok") + "/eula.pdf",
                shadowOf(result).getMessage().toString());
        assertEquals(PDF, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Exactly one download request is expected, which means Save made no retries.
        assertEquals(1, StandInServer.received("download").length());
    }

    @Test
    public void noSpaceNoConnectionAndABrokenTransferEachSayWhy() throws Exception {
        serve("{\"path\":\"/downloads/eula.pdf\",\"content\":\"" + PDF + "\"}");
        // Zero free and zero available blocks on the data directory make the space check fail
        // before any download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0);
        save();
        toastSays("no_sdcard_space");
        // Restoring plenty of free space lets the next two cases get past the space check to the
        // network.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);

        // The same file is served with a sent value of 10, and this case must end in the
        // save_error toast.
        serve("{\"path\":\"/downloads/eula.pdf\",\"content\":\"" + PDF + "\",\"sent\":10}");
        save();
        toastSays("save_error");

        // With the server stopped the request cannot connect; startStandIn brings it back for the
        // next test.
        StandInServer.stop();
        save();
        toastSays("connection_error");
        // None of the three failures may leave a partial eula.pdf.
        assertFalse(saved.exists());
    }

    private static void serve(String file) throws Exception {
        StandInServer.post("/stand-in/downloads", file);
    }

    /** Opens the EULA as the first start does and taps Save. */
    private static void save() {
        // Clearing the toasts first ensures toastSays sees only a toast raised by this save.
        ShadowToast.reset();
        Activity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        eula.findViewById(R.id.btnSave).performClick();
        // Idling the main looper runs the work the click posted, so the progress dialog or toast
        // exists before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toastSays(String key) throws InterruptedException {
        String text = AppMain.getLocaleManager().getString(key);
        // The wait compares the latest toast with the text for the given key in the current
        // locale.
        TestSupport.idleUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
