/*
 * Drives the first start end to end: Main gets a serial from StandInServer and then starts the
 * registration screen and the walkthrough, and the test pages through Promotion with its OK
 * button. Pages are read through the scroll view, so page() and field() rely on each page being
 * one ViewGroup inside R.id.sView. Sign-up goes through an AlertDialog, and device registration is
 * checked against the JSON that StandInServer received. Each step idles the main looper so that
 * posted work and popups run before the next assertion.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** The first start's walkthrough: its pages, sign-up and device registration from it, close. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * The sign-up name, which is also expected as the username in the sign-up request, the device
     * registration and the stored preference.
     */
    private static final String NAME = "ben@example.org";
    private static final String SERIAL = "273000000654321";

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        // Reset before anything is queued, so one test's queued answers and received requests
        // never reach the next test.
        StandInServer.reset();
        // Queued before Main starts, so its serial request gets this answer; the test then waits
        // for SerialManager to hold it.
        StandInServer.post("/stand-in/serials", "{\"serial\":\"" + SERIAL + "\"}");
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void theFirstStartWalksThroughSignUpAndRegistration() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main records its started activities only after the serial arrives, so reading them
        // earlier would find none.
        TestSupport.idleUntil("a serial", () -> !SerialManager.getSerial().equals(""));
        // getNextStartedActivity hands out the recorded starts in order, so the registration
        // screen comes out first and the walkthrough second.
        assertEquals("de.talrovik.android.inviu.routes.registrationprocess.FirstActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());   // on top
        Intent walkthrough = shadowOf(main).getNextStartedActivity();
        assertEquals(Promotion.class.getName(), walkthrough.getComponent().getClassName());

        // Built from the recorded intent so the walkthrough gets exactly what Main passed it.
        Promotion promotion = Robolectric.buildActivity(Promotion.class, walkthrough).setup().get();
        assertEquals("Getting started (1/5)", promotion.getTitle().toString());
        // The first page is a WebView loaded with HTML data, so its content is checked through the
        // last loaded data.
        assertTrue(shadowOf((WebView) page(promotion)).getLastLoadDataWithBaseURL().data.contains("<h3>Routes</h3>"));
        next(promotion);

        ((EditText) field(promotion, 1)).setText("Ben's van ");
        next(promotion);
        assertEquals("Ben's van", AppMain.preferences.getString("edit_myownname", ""));

        // The sign-up button is on the third page, reached by the two OK presses above.
        promotion.findViewById(R.id.btnSignup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog signUp = ShadowAlertDialog.getLatestAlertDialog();
        type(signUp, R.id.txtUsername, NAME);
        type(signUp, R.id.txtPassword, "secret2");
        type(signUp, R.id.txtRetypePassword, "secret2");
        type(signUp, R.id.txtFirstName, "Ben");
        signUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog naming the new user must appear before the request and the page are checked.
        TestSupport.dialogSays(NAME);
        assertEquals(NAME, StandInServer.received("signup").getJSONObject(0).getString("username"));
        assertEquals(NAME, ((EditText) field(promotion, 1)).getText().toString());   // page 3 again, filled in

        next(promotion);
        // Moves the looper clock 600 ms so the delayed popup is shown before the wait for the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // the waiting popup
        Button close = promotion.findViewById(R.id.btnOk);
        // The close button becomes visible only after registration has answered, so the device
        // request has reached StandInServer once this wait ends.
        TestSupport.idleUntil("the close button", () -> close.getVisibility() == View.VISIBLE);
        assertEquals(AppMain.getLocaleManager().getString("promotion4_close"), close.getText().toString());
        JSONObject registered = StandInServer.received("device").getJSONObject(0);
        assertEquals(SERIAL, registered.getString("serial"));
        assertEquals("register", registered.getString("action"));
        assertEquals(NAME, registered.getString("username"));
        assertEquals(NAME, AppMain.preferences.getString("edit_username", ""));
        // Field 0 of the last page is a WebView whose loaded HTML names the signed-in user.
        assertTrue(shadowOf((WebView) field(promotion, 0)).getLastLoadDataWithBaseURL().data.contains(NAME));

        close.performClick();
        assertTrue(promotion.isFinishing());
        // Closing sets firstime to false, so later starts no longer open the walkthrough.
        assertFalse(AppMain.preferences.getBoolean("firstime", true));
    }

    /**
     * The idle() after each press lets the next page be built before the test reads it.
     */
    private static void next(Promotion promotion) {
        promotion.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page shows: the scroll view's only child. */
    private static View page(Promotion promotion) {
        return ((ViewGroup) promotion.findViewById(R.id.sView)).getChildAt(0);
    }

    /**
     * index counts children of the page's ViewGroup: on the name pages 1 is the EditText, and on
     * the last page 0 is the WebView.
     */
    private static View field(Promotion promotion, int index) {
        return ((ViewGroup) page(promotion)).getChildAt(index);
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
