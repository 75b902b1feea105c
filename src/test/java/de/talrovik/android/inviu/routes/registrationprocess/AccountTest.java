/*
 * Runs the first-start account screens against StandInServer and checks both the requests the app
 * sends and the dialogs and screens that follow. Tests set up the server's side with createAccount
 * or StandInServer.post, and they read what the app sent with StandInServer.received. The helpers
 * signUpForm, login and register fill and submit one screen each. Server answers arrive
 * asynchronously, so results are awaited with TestSupport.idleUntil or dialogSays. Registration
 * and the final Main start depend on a device serial, which startWithSerial obtains first.
 */
package de.talrovik.android.inviu.routes.registrationprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** The first start's account jobs: sign up, log in, password reset, device registration, roles and serial. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String NAME = "anna@example.org";

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        // Resets the server before each test, so each received() count sees only this test's
        // requests.
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void signUpMakesTheAccountAndLeadsToLogin() throws Exception {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        View form = signUpForm(first, NAME, "secret1", "secret1");
        form.findViewById(R.id.btnSet).performClick();

        TestSupport.dialogSays("The account " + NAME + " was created");
        // The first signup request must carry the name and the first and last names that
        // signUpForm typed.
        JSONObject sent = StandInServer.received("signup").getJSONObject(0);
        assertEquals(NAME, sent.getString("username"));
        assertEquals("Anna", sent.getString("firstName"));
        assertEquals("Berg", sent.getString("lastName"));

        // Closing the success dialog starts LoginActivity. Its intent carries the new name and
        // password, which prefill the login fields.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        Intent login = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(NAME, ((EditText) loginScreen.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("secret1", ((EditText) loginScreen.findViewById(R.id.txtPassword)).getText().toString());
    }

    @Test
    public void signUpRefusesDifferentPasswordsAndATakenName() throws Exception {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        signUpForm(first, NAME, "secret1", "secret2").findViewById(R.id.btnSet).performClick();
        // Mismatched passwords are refused inside the app: the check-password text is shown and no
        // signup request reaches the server.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("createinviuaccount_checkpassword"));
        assertEquals(0, StandInServer.received("signup").length());

        // The name now exists on the server. After the retyped password is corrected, the same
        // form is sent again and must show the message for code 10.
        createAccount(NAME, "other");
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) first.popupWindow.getContentView().findViewById(R.id.txtRetypePassword)).setText("secret1");
        first.popupWindow.getContentView().findViewById(R.id.btnSet).performClick();
        TestSupport.dialogSays(AppMain.getSignupErrorMessage(first, 10));
    }

    @Test
    public void loginSavesTheCredentialsAndOpensRegistration() throws Exception {
        createAccount(NAME, "secret1");
        Activity login = login(NAME, "secret1");

        // Login finishes asynchronously, so the test waits until some activity has been started
        // before taking that intent.
        TestSupport.idleUntil("the registration screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NAME, next.getStringExtra("username"));
        assertEquals(NAME, AppMain.preferences.getString("edit_username", ""));
        assertEquals("secret1", AppMain.preferences.getString("edit_password", ""));
    }

    @Test
    public void loginWithAWrongPasswordOrUnknownNameShowsTheSignInError() throws Exception {
        createAccount(NAME, "secret1");
        Activity login = login(NAME, "wrong");
        // A wrong password shows ticketerror_1 and stores no username.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("ticketerror_1"));
        assertEquals("", AppMain.preferences.getString("edit_username", ""));

        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("nobody@example.org");
        login.findViewById(R.id.btnLogin).performClick();
        // An unknown name shows ticketerror_3, and no next screen is started.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("ticketerror_3"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithNoServerReachableShowsTheConnectionError() throws Exception {
        // With the server stopped, the test waits until the app has recorded an error message and
        // the dialog shows it. The finally block restarts the server even when an assertion fails.
        StandInServer.stop();
        try {
            Activity login = login(NAME, "secret1");
            TestSupport.idleUntil("the connection error", () -> AppMain.lastErrorMessage != null
                    && TestSupport.dialogText().contains(AppMain.lastErrorMessage));
            assertEquals(null, shadowOf(login).getNextStartedActivity());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void passwordResetSendsTheNameAndTellsTheResult() throws Exception {
        createAccount(NAME, "secret1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(NAME);
        login.findViewById(R.id.forgotpassword).performClick();
        // A known name yields the formatted success text, and the reset request carries the typed
        // name.
        TestSupport.dialogSays(AppMain.getLocaleManager().getFormattedString("registration_resetpassword_success", null, NAME));
        assertEquals(NAME, StandInServer.received("reset_password").getJSONObject(0).getString("username"));

        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("nobody@example.org");
        login.findViewById(R.id.forgotpassword).performClick();
        TestSupport.dialogSays("No account is named \"nobody@example.org\".");
    }

    @Test
    public void registeringTheDeviceNamesItAndFinishesTheFirstStart() throws Exception {
        // Obtains a serial first, because the register request below must carry it.
        startWithSerial();
        createAccount(NAME, "secret1");
        Activity register = register(NAME, "secret1", "Anna's phone");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialogsuccess_message"));

        // The first device request is a registration with the current serial. The last one sets
        // the device name under body.attributes.name.
        JSONArray device = StandInServer.received("device");
        String serial = SerialManager.getSerial();
        assertEquals("register", device.getJSONObject(0).getString("action"));
        assertEquals(serial, device.getJSONObject(0).getString("serial"));
        JSONObject renamed = device.getJSONObject(device.length() - 1);
        assertEquals("attributes", renamed.getString("action"));
        assertEquals("Anna's phone", renamed.getJSONObject("body").getJSONObject("attributes").getString("name"));

        // Closing the dialog leads to FinishActivity, which shows the device name. Its OK button
        // stores false under "firstime" and starts Main.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        Intent finish = shadowOf(register).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        Activity finishScreen = Robolectric.buildActivity(FinishActivity.class, finish).setup().get();
        assertTrue(TestSupport.textOf(finishScreen.findViewById(R.id.message)).contains("Anna's phone"));
        finishScreen.findViewById(R.id.btnOk).performClick();
        assertFalse(AppMain.preferences.getBoolean("firstime", true));
        assertEquals(Main.class.getName(), shadowOf(finishScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeringADeviceOfAnotherAccountShowsTheCodesMessage() throws Exception {
        startWithSerial();
        createAccount("bert@example.org", "secret2");
        register("bert@example.org", "secret2", "Bert's phone");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("registration_registeractivity_registerdialogsuccess_message"));

        // A second account registering the same device must get the 5008 message instead of
        // success.
        createAccount(NAME, "secret1");
        register(NAME, "secret1", "Anna's phone");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("registerdeviceinviu_error_5008"));
    }

    @Test
    public void rolesOfTheAccountShowTheMessagesAndPinButtons() throws Exception {
        createAccount(NAME, "secret1");
        // After roles are posted for the account, Main is started with stored credentials. The
        // test waits until it has stored the role flags: messenger true, pin false.
        StandInServer.post("/stand-in/roles", "{\"username\":\"" + NAME + "\",\"roles\":[15]}");
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_username", NAME)
                .putString("edit_password", "secret1").commit();

        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        TestSupport.idleUntil("the roles", () -> AppMain.preferences.contains("isMessengerRoleActivated"));
        assertTrue(AppMain.preferences.getBoolean("isMessengerRoleActivated", false));
        assertFalse(AppMain.preferences.getBoolean("isPinRoleActivated", true));

        // After a pause, stop, restart and resume cycle, the toolbar must show the messages item
        // and hide the pin item.
        main.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.item_mymessages).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.item_mypin).getVisibility());
    }

    @Test
    public void theStartAsksForASerialAndKeepsOnlyOneTheCodeAccepts() throws Exception {
        StandInServer.post("/stand-in/serials", "{\"serial\":\"12345\"}");
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        Robolectric.buildActivity(Main.class).setup();
        // On the first start, the offered serial must not be kept: no serial file is written and
        // getSerial stays empty.
        TestSupport.idleUntil("the serial request", () -> received("serial_request") == 1);
        Thread.sleep(1000);   // the answer reaches the app on a thread of its own
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), SerialManager.SERIAL_FILE).exists());
        assertEquals("", SerialManager.getSerial());

        // A second start, with the database closed in between, asks again. This time the test
        // waits for a serial of 15 characters that starts with "273".
        TestSupport.closeDatabase();
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.idleUntil("a serial", () -> !SerialManager.getSerial().isEmpty());
        assertTrue(SerialManager.getSerial().startsWith("273"));
        assertEquals(15, SerialManager.getSerial().length());
    }

    @Test
    public void aboutShowsItsTextAndCloses() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.aboutInViuRoutes).performClick();
        Intent about = shadowOf(login).getNextStartedActivity();
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The About text sits in a WebView, which is the first child of the ScrollView. The check
        // reads the data passed to loadDataWithBaseURL.
        WebView page = (WebView) ((ScrollView) aboutScreen.findViewById(R.id.sView)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Record your routes"));
        aboutScreen.findViewById(R.id.btnOk).performClick();
        // OK only finishes the activity; no next screen is started.
        assertTrue(aboutScreen.isFinishing());
    }

    private static int received(String kind) {
        // Turns any exception from StandInServer.received into an AssertionError, so the condition
        // lambda needs no exception handling and a failure still ends the test.
        try {
            return StandInServer.received(kind).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void createAccount(String name, String password) throws Exception {
        // The values are placed into the JSON text unescaped, so they must contain no quote or
        // backslash.
        StandInServer.post("/stand-in/accounts", "{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}");
    }

    private static View signUpForm(FirstActivity first, String name, String password, String retyped) {
        first.findViewById(R.id.btnSignUp).performClick();
        // Idles the main looper so the click that opens the popup has run before its content view
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View form = first.popupWindow.getContentView();
        ((EditText) form.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) form.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) form.findViewById(R.id.txtRetypePassword)).setText(retyped);
        ((EditText) form.findViewById(R.id.txtFirstName)).setText("Anna");
        ((EditText) form.findViewById(R.id.txtLastName)).setText("Berg");
        return form;
    }

    private static Activity login(String name, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // Returns right after the click; the login result arrives later and must be awaited by the
        // caller.
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The first start asks the server for the device's serial before the account screens. */
    private static void startWithSerial() throws InterruptedException {
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.idleUntil("a serial", () -> !SerialManager.getSerial().isEmpty());
    }

    private static Activity register(String name, String password, String deviceName) {
        // Builds RegisterActivity with the same username and password extras that a login would
        // pass on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("username", name).putExtra("password", password);
        Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) register.findViewById(R.id.txtName)).setText(deviceName);
        register.findViewById(R.id.btnOk).performClick();
        // Confirms the dialog that OK opens; the registration result is shown in the next dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        return register;
    }
}
