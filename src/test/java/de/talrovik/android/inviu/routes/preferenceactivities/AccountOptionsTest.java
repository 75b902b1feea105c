/*
 * Tests the account options screen opened from the map screen's My account item: it shows the
 * serial, creates accounts, and links the device to an account and unlinks it. Setup creates one
 * account on StandInServer (NAME with password secret1) and sets a device name. It then waits for
 * SerialManager to have a serial before opening the screen through AppMain.handleMenuClick. Tests
 * read the requests the screen sent with StandInServer.received by name. Preferences are found by
 * their localized title, and click() calls a preference's listener directly, idling the main
 * looper before and after so that the dialogs it opens are shown.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** My account (toolbar My account): serial, device name, create account, link and remove the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountOptionsTest {

    /**
     * The account that setup creates on the server; the linking tests sign in with it.
     */
    private static final String NAME = "anna@example.org";

    private AccountOptions screen;

    @Before
    public void openFromTheMap() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        StandInServer.post("/stand-in/accounts", "{\"username\":\"" + NAME + "\",\"password\":\"secret1\"}");
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_myownname", "Anna's phone").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The serial is filled in asynchronously, and the screen reads it for a preference
        // summary, so it must exist before the screen opens.
        TestSupport.idleUntil("a serial", () -> !SerialManager.getSerial().isEmpty());
        AppMain.handleMenuClick(main.findViewById(R.id.item_myaccount), main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent started by the menu click is used to build AccountOptions.
        screen = Robolectric.buildActivity(AccountOptions.class, intent).setup().get();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void showsTheSerialAndCreatesAnAccount() throws Exception {
        // The serial preference's summary must show the same serial that SerialManager reports.
        TestSupport.idleUntil("the serial", () -> SerialManager.getSerial().equals(summary("options_serialnumber_title")));

        click("createinviuaccount_title");
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.txtUsername)).setText("bert@example.org");
        ((EditText) form.findViewById(R.id.txtPassword)).setText("secret2");
        ((EditText) form.findViewById(R.id.txtRetypePassword)).setText("secret2");
        form.findViewById(R.id.btnSet).performClick();
        // The success dialog carries the new user name, formatted into the localized message.
        TestSupport.dialogSays(AppMain.getLocaleManager().getFormattedString("createinviuaccount_success", null, "bert@example.org"));
        // The first signup request must carry the username typed into the form.
        assertEquals("bert@example.org", StandInServer.received("signup").getJSONObject(0).getString("username"));
    }

    @Test
    public void linkingRegistersTheDeviceAndRemovingUnregistersIt() throws Exception {
        // Gives the account roles on the server, so that after linking isPinRoleActivated can be
        // set.
        StandInServer.post("/stand-in/roles", "{\"username\":\"" + NAME + "\",\"roles\":[13]}");
        click("link_account");
        enterCredentials(NAME, "secret1");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("register_with_inviu_successful"));
        // Linking stores the account name in edit_username.
        assertEquals(NAME, AppMain.preferences.getString("edit_username", ""));
        TestSupport.idleUntil("the roles", () -> AppMain.preferences.getBoolean("isPinRoleActivated", false));
        JSONArray device = StandInServer.received("device");
        // Linking sends a status request and then a register request, and the register carries the
        // device name from edit_myownname.
        assertEquals("status", device.getJSONObject(0).getString("action"));
        assertEquals("register", device.getJSONObject(1).getString("action"));
        assertEquals("Anna's phone", lastAttributes().getString("name"));

        ShadowDialog.getLatestDialog().dismiss();
        // Calling the change listener directly stands in for saving a new device name, which must
        // reach the server as a new attributes body.
        screen.getPreferenceScreen().findPreference("edit_myownname").getOnPreferenceChangeListener()
                .onPreferenceChange(screen.getPreferenceScreen().findPreference("edit_myownname"), "Anna's car");
        TestSupport.idleUntil("the new name on the server", () -> lastAttributesName().equals("Anna's car"));

        click("link_account_remove");
        // Removing asks for confirmation, which btnYes gives.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("the unregistration", () -> lastDeviceAction().equals("unregister"));
        // The default "x" makes this pass only if edit_username was written as empty, not merely
        // left unset.
        assertEquals("", AppMain.preferences.getString("edit_username", "x"));
        // After unlinking, the entry's title returns to link_account.
        assertEquals(AppMain.getLocaleManager().getString("link_account"), preference("link_account").getTitle());
    }

    @Test
    public void linkingAnAlreadyRegisteredDeviceOnlyChecksTheCredentials() throws Exception {
        // Registering the device first makes linking only check the credentials, which shows the
        // check_credentials_valid message instead of registering again.
        AppMain.registerDevice(NAME, "secret1");   // registered before, e.g. by an earlier installation
        click("link_account");
        enterCredentials(NAME, "secret1");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("check_credentials_valid"));
        assertEquals(NAME, AppMain.preferences.getString("edit_username", ""));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        click("link_account");
        enterCredentials(NAME, "wrong");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("ticketerror_1"));
        // A refused password must leave edit_username empty.
        assertEquals("", AppMain.preferences.getString("edit_username", ""));
    }

    private void enterCredentials(String name, String password) {
        // Idling first lets the credentials dialog posted by click appear, so that getLatestDialog
        // returns it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(password);
        dialog.findViewById(R.id.btnSet).performClick();
    }

    /**
     * Scans the device requests from newest to oldest and returns the attributes of the latest one
     * that has a body. If none has, it returns an empty object, so optString then gives "".
     */
    private static JSONObject lastAttributes() throws Exception {
        JSONArray device = StandInServer.received("device");
        for (int i = device.length() - 1; i >= 0; i--) {
            if (device.getJSONObject(i).has("body")) return device.getJSONObject(i).getJSONObject("body").getJSONObject("attributes");
        }
        return new JSONObject();
    }

    /**
     * Turns checked exceptions into AssertionError, so the method can be used inside idleUntil
     * conditions.
     */
    private static String lastAttributesName() {
        try {
            return lastAttributes().optString("name");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the action of the newest device request. With no requests the index is -1, the JSON
     * lookup throws, and the error surfaces as an AssertionError.
     */
    private static String lastDeviceAction() {
        try {
            JSONArray device = StandInServer.received("device");
            return device.getJSONObject(device.length() - 1).getString("action");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches only the first group of the preference screen and compares each title with the
     * localized text. If nothing matches, it throws an AssertionError naming the title.
     */
    private Preference preference(String titleKey) {
        String title = AppMain.getLocaleManager().getString(titleKey);
        PreferenceGroup account = (PreferenceGroup) screen.getPreferenceScreen().getPreference(0);
        for (int i = 0; i < account.getPreferenceCount(); i++) {
            if (title.equals(String.valueOf(account.getPreference(i).getTitle()))) return account.getPreference(i);
        }
        throw new AssertionError("no preference " + title);
    }

    private String summary(String titleKey) {
        return String.valueOf(preference(titleKey).getSummary());
    }

    /**
     * Calls the click listener directly instead of clicking a row in the list view.
     */
    private void click(String titleKey) {
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = preference(titleKey);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
