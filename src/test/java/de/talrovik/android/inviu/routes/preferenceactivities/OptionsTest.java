/*
 * Drives the Settings screen under Robolectric as a user with a stored account reaches it from the
 * map screen: language, font scale, units, switches, the database size limit, the security code,
 * maintenance codes typed into the promotional-code field, and settings export and import. open()
 * builds the map screen, starts RoutesService from the intent it issued, and lets two seconds pass
 * before reopen() taps the Settings button and builds Options from the started intent. The tap,
 * choose and enter helpers click preferences and then work the dialog shown last, draining the
 * main looper after each step so changes are visible at once. Activities that an action starts are
 * built by hand from the recorded intent, because Robolectric only records the start.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** Settings (toolbar Settings): options, security code, maintenance codes, settings import. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller rather than an activity so tests can pause and resume the map screen.
     */
    private ActivityController<Main> main;
    /**
     * The Options screen in use; reopen() and a few tests replace it with one built from the
     * latest started intent.
     */
    private Options options;

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Skips the first-start flow; every test grants location permissions up front.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void theLanguageIsKeptAndTheScreenComesBackInIt() throws Exception {
        open();
        // Choosing Deutsch stores "de" and restarts the screen, so the next Options is built from
        // the intent it started and must have a German locale and a summary naming the language.
        tap("list_language");
        choose("Deutsch");
        assertEquals("de", AppMain.preferences.getString("list_language", ""));
        options = Robolectric.buildActivity(Options.class, shadowOf(options).getNextStartedActivity()).setup().get();
        assertEquals("de", options.getResources().getConfiguration().locale.getLanguage());
        assertEquals(AppMain.getLocaleManager().getFormattedString("language_summary2", null, "Deutsch"),
                options.findPreference("list_language").getSummary());
    }


    @Test
    public void fontScaleFromTheGlobalSettingsReachesTheNextScreen() throws Exception {
        // A global-settings broadcast with fontscale 1.3 is sent before anything opens; after the
        // looper delivers it, both Options and the next screen it opens must carry 1.3, checked
        // within 0.001 because it is a float.
        app.sendBroadcast(new Intent("de.talrovik.android.inviu.action.setGlobalSettings").putExtra("fontscale", 1.3f));
        shadowOf(Looper.getMainLooper()).idle();
        open();
        assertEquals(1.3f, options.getResources().getConfiguration().fontScale, 0.001f);
        // A null preference makes tap() match by localized title instead of key.
        tap(null, "options_recordingparameters");
        RecordingParameters next = Robolectric.buildActivity(RecordingParameters.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        assertEquals(1.3f, next.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void unitsChangeTheMapScreensSpeed() throws Exception {
        // A sticky battery state (80 of 100, charging) is in place before the map screen opens, so
        // a receiver registered for ACTION_BATTERY_CHANGED gets it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        tap("list_unit");
        choose(AppMain.getLocaleManager().getString("imperial"));
        // The dialog entry is the localized name, but the stored value is always "Imperial".
        assertEquals("Imperial", AppMain.preferences.getString("list_unit", ""));

        // Waits until the app has registered for GPS updates, since fixes sent before that would
        // not reach it.
        TestSupport.idleUntil("the GPS on", () -> !shadowOf(gps).getLocationUpdateListeners().isEmpty());
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // Four GPS satellites, each with ephemeris, almanac and marked used in the fix.
        for (int i = 1; i <= 4; i++) satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(gps).simulateGnssStatus(satellites.build());
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {   // three fixes at 10 m/s: the speed shown is steady
            // Each fix is 0.001° further north and 10 s later than the one before, always at 10
            // m/s with 5 m accuracy.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.5 + i / 1000.0);
            fix.setLongitude(13.4);
            fix.setSpeed(10);
            fix.setAccuracy(5);
            fix.setTime(start + i * 10000);
            shadowOf(gps).simulateLocation(fix);
            TestSupport.idleUntil("the fix taken", () -> AppMain.emptyLocation.getLatitude() == fix.getLatitude()
                    && !TestSupport.locationBusy());   // one that comes meanwhile is dropped
            String latitude = String.format(java.util.Locale.ROOT, "%.6f", fix.getLatitude());
            // Advances the clock one second at a time until the map screen shows this fix's
            // latitude to six decimals, so the next fix is only sent after this one is displayed.
            TestSupport.idleUntil("the fix shown", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return latitude.equals(text(R.id.tvLatitude));
            });
        }
        // 10 m/s is 36 km/h, and 36 / 1.609 is about 22.37 mph, shown rounded to one decimal.
        assertEquals("22.4", text(R.id.tvSpeed));   // 36 km/h in mph
    }

    @Test
    public void switchesAreKeptAndTakeEffect() throws Exception {
        open();
        // The switch is stored and the Options window itself gets FLAG_KEEP_SCREEN_ON at once.
        tap("toggle_screenstate");
        assertTrue(AppMain.preferences.getBoolean("toggle_screenstate", false));
        assertTrue((options.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The list stores the fixed value "Always" while the summary shows the localized entry.
        tap("list_errorreporting");
        choose(AppMain.getLocaleManager().getString("options_bugreport_alwayssend"));
        assertEquals("Always", AppMain.preferences.getString("list_errorreporting", ""));
        assertTrue(options.findPreference("list_errorreporting").getSummary().toString()
                .contains(AppMain.getLocaleManager().getString("options_bugreport_alwayssend")));

        tap("toggle_dontusemap");
        main.pause().resume();   // back to the map: without the map, settings open instead
        assertEquals(Options.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void theDatabaseSizeIsShownAndItsLimitKept() throws Exception {
        open();
        // Turned on first so another non-default setting exists to be checked after the size limit
        // changes.
        tap("toggle_screenstate");
        String shown = String.valueOf(options.findPreference("edit_maxdatabasesize").getSummary());
        // The summary shows the current size with exactly two decimals in the default locale, then
        // the limit, 10 MB by default.
        java.text.NumberFormat format = java.text.NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        assertTrue(AppMain.getDatabaseSizeMb() > 0);
        assertEquals(AppMain.getLocaleManager().getString("maxdatabasesizemessage") + " " + format.format(AppMain.getDatabaseSizeMb())
                + " MB / 10 MB", shown);

        tap("edit_maxdatabasesize");
        // A new limit of 50 is stored and shows in the summary at once.
        enter("50");
        assertEquals("50", AppMain.preferences.getString("edit_maxdatabasesize", ""));
        assertTrue(String.valueOf(options.findPreference("edit_maxdatabasesize").getSummary()).endsWith(" MB / 50 MB"));
        assertTrue(AppMain.preferences.getBoolean("toggle_screenstate", false));   // the broadcast keeps the other settings

        tap("edit_maxdatabasesize");
        // An oversized limit is refused with a dialog (only the message's first 20 characters are
        // matched) and the stored value stays 50.
        enter("999999999");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("maxdatabasesizemessage2").substring(0, 20));
        assertEquals("50", AppMain.preferences.getString("edit_maxdatabasesize", ""));
    }


    @Test
    public void aSecurityCodeIsAskedForAtTheNextOpeningAndAWrongOneRefused() throws Exception {
        open();
        // Recording on boot is turned on first because the security code and leisure mode need it.
        tap("toggle_recordRouteOnBoot");   // the security code and leisure mode need recording on boot
        tap(null, "leisuremode_title");
        assertEquals(LeisureMode.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        tap(null, "options_usesecuritycode");
        // A two-digit code is refused as too short, and a differing repeat is refused as unequal;
        // only a matching pair is stored and Settings then closes.
        setCode("12", "12");
        assertTrue(ShadowToast.showedToast(AppMain.getLocaleManager().getString("options_securitycode_minlength")));
        setCode("4711", "4712");
        assertTrue(ShadowToast.showedToast(AppMain.getLocaleManager().getString("options_securitycode_notequal")));
        setCode("4711", "4711");
        assertEquals("4711", AppMain.preferences.getString("securitycode", ""));
        assertTrue(options.isFinishing());

        // Each later opening asks for the code: a wrong one shows a toast and No closes Settings;
        // the right one keeps it open and dismisses the dialog.
        reopen();
        unlock("1234");
        assertTrue(ShadowToast.showedToast(AppMain.getLocaleManager().getString("options_securitycode_unlock_notequal")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertTrue(options.isFinishing());
        reopen();
        unlock("4711");
        assertFalse(options.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void maintenanceCodesDoTheirWorkAndAnUnknownCodeIsRefused() throws Exception {
        open();
        // The log-size setting is absent until file logging is turned on by a code.
        assertNull(options.findPreference("edit_maxlogsize"));
        // Turning logging on shows a confirmation and creates contactsdata.cts in the files dir;
        // turning it off deletes that file again.
        code("activateLogToFile");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("options_promotionalcode_logtofileactive"));
        assertTrue(new File(app.getFilesDir(), "contactsdata.cts").exists());
        // The screen is rebuilt so the log-size preference appears.
        reopen();   // logging on: the log size can be set
        tap("edit_maxlogsize");
        enter("50");
        assertEquals("50", AppMain.preferences.getString("edit_maxlogsize", ""));
        code("deactivateLogToFile");
        assertFalse(new File(app.getFilesDir(), "contactsdata.cts").exists());

        // A newSerial code sets the serial to the digits after the prefix.
        code("newSerial273000000000042");
        assertEquals("273000000000042", SerialManager.getSerial());
        // A code matching none of the known ones gets the wrong-key dialog.
        code("12345");
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("options_promotionalcode_wrongkey"));
    }

    @Test
    public void settingsShowForAStoredAccountOnEveryStartAndNotWithout() throws Exception {
        // The power-saving hint is suppressed so it does not open over the map screen.
        AppMain.preferences.edit().putBoolean("powersavingdialog_dontshow2", true).commit();
        main = Robolectric.buildActivity(Main.class).setup().visible();
        // Without a stored account the map screen hides its Settings button.
        assertEquals(View.GONE, main.get().findViewById(R.id.item_preferences).getVisibility());

        AppMain.preferences.edit().putString("edit_username", "anna@example.org").commit();
        main = Robolectric.buildActivity(Main.class).setup().visible();   // a later start: no power-saving hint
        // With an account the button is visible, which reopen() asserts, and the full options list
        // is there.
        reopen();
        assertNotNull(options.findPreference("list_language"));
        assertNotNull(options.findPreference("toggle_dontusemap"));
    }

    @Test
    public void theFileLogRotatesAtItsSizeAndRunsAfterARestart() throws Exception {
        open();
        // The limit is 1 MB for the two files together, so 600,000 bytes in the first file is over
        // half of it whether a MB is 1,000,000 or 1,048,576 bytes.
        AppMain.preferences.edit().putString("edit_maxlogsize", "1").commit();   // MB, shared by the two files
        code("activateLogToFile");
        try (FileWriter log = new FileWriter(new File(app.getFilesDir(), "routes1.log"))) {
            log.write(new String(new char[600000]).replace('\0', 'x'));
        }
        // Two seconds pass so the logger's periodic check sees the oversized file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the log's tick
        // Logs a message on every round until the second file has content, showing the log rotated
        // and kept writing.
        TestSupport.idleUntil("the next log file", () -> {
            AppMain.logMessage("after the rotation");
            return new File(app.getFilesDir(), "routes2.log").length() > 0;
        });

        // a new process reads the switch once the app is created
        Main.loggingEnabled = false;   // as the class loads, before the app has a context
        ((AppMain) app).onCreate();
        // With the static switch cleared and the application's onCreate run again, a new map
        // screen's title must show that logging is enabled.
        assertTrue(Robolectric.buildActivity(Main.class).setup().get().getTitle().toString().endsWith(" - LOGGING ENABLED"));
        // Turns logging off again so the log file does not outlive the test.
        code("deactivateLogToFile");
    }

    @Test
    public void theSettingsExportAsksForAFolderOnceAndWritesTheSettingsFile() throws Exception {
        open();
        // With no export folder stored, the export code first asks for a folder through
        // OPEN_DOCUMENT_TREE.
        code("config_setting2014");
        Intent picker = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The returned tree URI is stored as externalDirectory.
        shadowOf(options).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackup")));
        assertNotNull(AppMain.preferences.getString("externalDirectory", null));

        // With a folder stored, the same code asks for nothing and writes exactly one
        // settings_*.txt, here into the files dir.
        code("config_setting2014");
        assertNull(shadowOf(options).getNextStartedActivity());
        File[] written = app.getFilesDir().listFiles((dir, name) -> name.startsWith("settings_") && name.endsWith(".txt"));
        assertEquals(1, written.length);
    }

    @Test
    public void theExportedSettingsFileRestoresTheSettingsItHolds() throws Exception {
        // Values of four types (String, boolean, int, float) plus an export folder are set before
        // export.
        AppMain.preferences.edit().putString("list_unit", "Imperial").putBoolean("toggle_wifiData", true)
                .putInt("rng_addressUpdate_new", 90).putFloat("settingkey_general_fontscale", 1.3f)
                .putString("externalDirectory", "content://com.android.externalstorage.documents/tree/primary%3ABackup").commit();
        open();
        // A copy taken before export, to compare each key after the import.
        java.util.Map<String, ?> exported = new java.util.HashMap<>(AppMain.preferences.getAll());
        code("config_setting2014");
        File[] written = app.getFilesDir().listFiles((dir, name) -> name.startsWith("settings_") && name.endsWith(".txt"));
        assertEquals(1, written.length);

        // Cleared and set to different values, so each match below can only come from the file.
        AppMain.preferences.edit().clear().putString("list_unit", "Metric").putBoolean("toggle_wifiData", false).commit();
        // Opening Options with the file URI imports it and shows the success toast.
        Robolectric.buildActivity(Options.class, new Intent(app, Options.class).setData(Uri.fromFile(written[0]))).setup();
        assertEquals(AppMain.getLocaleManager().getString("settings_import_success"), ShadowToast.getTextOfLatestToast());
        // edit_username and firstime were written by open(), so they must come back too.
        for (String key : new String[] {"list_unit", "toggle_wifiData", "rng_addressUpdate_new", "settingkey_general_fontscale",
                "edit_username", "firstime"}) {
            assertEquals(key, exported.get(key), AppMain.preferences.getAll().get(key));
        }
        // The preferences were cleared and the folder is not in the file, so it stays unset.
        assertNull(AppMain.preferences.getString("externalDirectory", null));   // not exported
    }

    @Test
    public void aDamagedSettingsFileOrOneOfAnotherFormatIsRefused() throws Exception {
        AppMain.preferences.edit().putString("list_unit", "Imperial").commit();
        open();
        // Neither a damaged file nor a JSON file of another format is imported: each gives the
        // failure toast and list_unit stays Imperial.
        for (String content : new String[] {"0f3a9c",
                "{\"routes_settings\":[{\"name\":\"list_unit\",\"type\":\"String\",\"value\":\"Metric\"}]}"}) {
            File file = new File(app.getCacheDir(), "settings.txt");
            try (FileWriter out = new FileWriter(file)) {
                out.write(content);
            }
            Robolectric.buildActivity(Options.class, new Intent(app, Options.class).setData(Uri.fromFile(file))).setup();
            assertEquals(AppMain.getLocaleManager().getString("settings_import_failed"), ShadowToast.getTextOfLatestToast());
            assertEquals("Imperial", AppMain.preferences.getString("list_unit", ""));
        }
    }

    /**
     * Maintenance codes are entered through the promotional-code preference.
     */
    private void code(String code) {
        tap("edit_promotionalcode");
        enter(code);
    }

    private void setCode(String code, String repeated) {
        // Drains first so the code dialog opened by the previous tap is the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtSecurityCode1)).setText(code);
        ((EditText) dialog.findViewById(R.id.txtSecurityCode2)).setText(repeated);
        dialog.findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void unlock(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtSecurityCode1)).setText(code);
        dialog.findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Reads a text view from the map screen, not from Settings.
        return ((android.widget.TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Opens Settings as a user with a stored account does. */
    private void open() throws InterruptedException {
        AppMain.preferences.edit().putString("edit_username", "anna@example.org").commit();
        main = Robolectric.buildActivity(Main.class).setup().visible();
        Robolectric.buildService(RoutesService.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
        // Two seconds let the service and the map screen finish their posted start-up work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        reopen();
    }

    /** Taps Settings in the map screen's toolbar. */
    private void reopen() {
        View settings = main.get().findViewById(R.id.item_preferences);
        // Fails at once if the button is hidden, instead of clicking a view the user cannot see.
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        options = Robolectric.buildActivity(Options.class, shadowOf(main.get()).getNextStartedActivity()).setup().visible().get();
    }

    private void tap(String key) {
        tap(options.findPreference(key), null);
    }

    /** Taps the preference, or the one whose title has the text of the key. */
    private void tap(Preference preference, String titleKey) {
        ListView list = options.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            // Matches by identity, or by localized title when a title key is given; every match is
            // clicked, and the click uses no view.
            if (item == preference || titleKey != null && item instanceof Preference
                    && AppMain.getLocaleManager().getString(titleKey).equals(String.valueOf(((Preference) item).getTitle()))) list.performItemClick(null, i, items.getItemId(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an entry in the list dialog shown last. */
    private static void choose(String entry) {
        // Matches each row's trimmed text exactly and clicks every match.
        View rows = ShadowDialog.getLatestDialog().findViewById(R.id.entry_list);
        for (int i = 0; i < ((android.view.ViewGroup) rows).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) rows).getChildAt(i);
            if (TestSupport.textOf(row).trim().equals(entry)) row.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters a text in the text dialog shown last and confirms it. */
    private static void enter(String text) {
        // Fills the latest dialog's text field and confirms with Yes; the idle lets the change and
        // anything it triggers finish.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        dialog.findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
