/*
 * Exercises leisure mode end to end under Robolectric: the template screen opened from the map
 * screen's toolbar, the LeisureMode rows it writes, the security-code lock that makes it
 * read-only, and the alarm that starts or stops recording and tracks overtime. Each test starts
 * from a fresh app with recording on boot enabled and location permissions granted. Most first
 * build the map screen and start RoutesService from the intent it issued, because the helpers read
 * and write templates through that service's static database. The alarm helper fires the next
 * scheduled alarm and drains the main looper, so the receiver's effects can be asserted straight
 * after the call.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.activities.LeisureOvertimeDialog;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** Leisure mode: recording schedules, the alarm that starts and stops recording, overtime. */
@RunWith(RobolectricTestRunner.class)
public class LeisureModeTest {

    /**
     * Robolectric's application; its shadow records granted permissions and the services and
     * activities started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startService or openFromTheToolbar; the toolbar clicks in the overtime tests need it
     * built first.
     */
    private Main main;

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // popupWindow is static, so a window left by an earlier test would otherwise reach popup()
        // and make the read-only test's null check fail.
        LeisureMode.popupWindow = null;
        // Marks the first start as done and turns on recording on boot, which the security code
        // and leisure mode need.
        AppMain.preferences.edit().putBoolean("firstime", false).putBoolean("toggle_recordRouteOnBoot", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void closeDatabase() {
        // Runs after every test, failing ones too, so the next freshApp does not meet a database
        // left open by this test's service.
        TestSupport.closeDatabase();
    }

    @Test
    public void templatesAreAddedEditedAndDeleted() throws Exception {
        // A new template keeps all seven days and starts inactive; the stored row below shows
        // both.
        LeisureMode screen = openFromTheToolbar();
        screen.findViewById(R.id.item_leisuremode_add).performClick();
        ((EditText) popup(R.id.txtName)).setText("Weekend");
        pickTime(R.id.timeFrom, 8, 0);
        pickTime(R.id.timeUntil, 17, 30);
        popup(R.id.btnSet).performClick();
        assertTrue(list(screen).contains("Weekend"));
        assertTrue(list(screen).contains("08:00 - 17:30"));
        // rows() joins columns with commas and ends each row with a semicolon, so one row reads
        // name, the seven day flags, both times as HH:mm, then active = 0.
        assertEquals("Weekend,1111111,08:00,17:30,0;", rows("SELECT Name, activatedDays, timeFrom, timeUntil, active FROM LeisureMode"));

        // Tapping a template row reopens the popup in edit mode for that template.
        rowsOf(screen).getChildAt(0).performClick();
        ((EditText) popup(R.id.txtName)).setText("Evenings");
        // Simulates a rotation while the edit popup is open; Set must still update the one
        // existing row, which the two counts of 1 check, instead of inserting a second.
        screen.onConfigurationChanged(new android.content.res.Configuration(screen.getResources().getConfiguration()));   // turned
        popup(R.id.btnSet).performClick();
        assertTrue(list(screen).contains("Evenings"));
        assertEquals(1, count("SELECT * FROM LeisureMode WHERE Name='Evenings'"));
        assertEquals(1, count("SELECT * FROM LeisureMode"));

        // Tapping a row's image is what sets the template active.
        rowsOf(screen).getChildAt(0).findViewById(R.id.leisuremode_image).performClick();
        assertEquals(1, count("SELECT * FROM LeisureMode WHERE active=1"));
        screen.findViewById(R.id.item_leisuremode_add).performClick();
        ((EditText) popup(R.id.txtName)).setText("Nights");
        pickTime(R.id.timeFrom, 22, 0);
        pickTime(R.id.timeUntil, 23, 0);
        popup(R.id.btnSet).performClick();
        assertEquals(2, count("SELECT * FROM LeisureMode"));

        ((CheckBox) rowsOf(screen).getChildAt(2).findViewById(R.id.leisuremode_checkbox)).setChecked(true);
        // Only the checkbox in child 2 (the Nights row) is ticked; delete-selected asks for
        // confirmation, and after Yes only Evenings is left.
        screen.findViewById(R.id.item_leisuremode_deleteselected).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("Evenings;", rows("SELECT Name FROM LeisureMode"));
        // Delete-all also confirms first; with no rows the list shows the no-templates text.
        screen.findViewById(R.id.item_leisuremode_deleteall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(0, count("SELECT * FROM LeisureMode"));
        assertTrue(list(screen).contains(AppMain.getLocaleManager().getString("leisuremode_no_existing_templates")));
    }

    @Test
    public void withASecurityCodeTheToolbarOpensItReadOnlyUntilUnlocked() throws Exception {
        // A stored security code makes the screen ask for it as soon as it opens.
        AppMain.preferences.edit().putString("securitycode", "4711").commit();
        LeisureMode screen = openFromTheToolbar();
        // A wrong code shows a toast; No then leaves the screen open but read-only.
        unlock("1234");
        assertTrue(ShadowToast.showedToast(AppMain.getLocaleManager().getString("options_securitycode_unlock_notequal")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        screen.findViewById(R.id.item_leisuremode_add).performClick();
        // In read-only mode, add shows a message and no popup is created.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("leisuremode_readonly_message"));
        assertNull(LeisureMode.popupWindow);
        // Cleared so the null check below can only see an activity started by the import button.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.item_leisuremode_import).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());   // no import either

        // A new opening from the toolbar asks for the code again; the right one unlocks and add
        // shows the popup.
        AppMain.handleMenuClick(main.findViewById(R.id.item_myleisuremode), main);
        screen = Robolectric.buildActivity(LeisureMode.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        unlock("4711");
        screen.findViewById(R.id.item_leisuremode_add).performClick();
        assertTrue(LeisureMode.popupWindow.isShowing());
    }

    /**
     * Fills the latest dialog's code field and presses Yes; unlike OptionsTest's version it does
     * not drain the looper afterwards.
     */
    private static void unlock(String code) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtSecurityCode1)).setText(code);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    @Test
    public void theAlarmStartsRecordingInsideAnActivePeriodAndStopsItOutside() throws Exception {
        startService();
        // The period runs from an hour ago to an hour ahead, so the alarm finds now inside it and
        // starts the service in the foreground.
        long id = template(-60, 60);
        alarm();
        assertTrue(startedServices().contains(RoutesService.ACTION_FOREGROUND));
        // startService reset pendingConfirm to false, so true here can only come from this alarm.
        assertTrue(AppMain.pendingConfirm);

        // With the only template inactive, now is outside every active period, so the next alarm
        // clears the flag again.
        RoutesService.database.updateLeisureModeActive((int) id, false);
        alarm();
        assertFalse(AppMain.pendingConfirm);
    }

    @Test
    public void aPeriodOverMidnightCoversTheLateEveningAndTheEarlyMorning() {
        // When the start is later than the end, the period wraps midnight: 23:30 and 01:00 fall
        // inside, 12:00 does not; the ordinary 08:00–17:00 period excludes 18:00.
        assertTrue(LeisureAlarmReceiver.isWithinLeisureTime("22:00", "02:00", at(23, 30)));
        assertTrue(LeisureAlarmReceiver.isWithinLeisureTime("22:00", "02:00", at(1, 0)));
        assertFalse(LeisureAlarmReceiver.isWithinLeisureTime("22:00", "02:00", at(12, 0)));
        assertFalse(LeisureAlarmReceiver.isWithinLeisureTime("08:00", "17:00", at(18, 0)));
    }

    @Test
    public void overtimeFromTheToolbarExtendsThePeriodAndItsNotificationCounts() throws Exception {
        startService();
        // clock() drops the seconds, so the true time left is between 9 and 10 minutes, which is
        // why the text may show either.
        template(-120, 10);   // ends in 10 minutes
        alarm();
        android.app.Notification shown = overtimeNotification();
        assertTrue(shadowOf(shown).getContentText().toString().matches(".* (9|10) minutes."));
        // Sending the notification's content intent opens the overtime dialog.
        shown.contentIntent.send();
        assertEquals(LeisureOvertimeDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.item_leisuremode_overtime).performClick();
        // The toolbar click's work is posted, so the looper is drained before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LeisureOvertimeDialog.class.getName(), intent.getComponent().getClassName());
        LeisureOvertimeDialog dialog = Robolectric.buildActivity(LeisureOvertimeDialog.class, intent).setup().get();
        dialog.findViewById(R.id.btn30min).performClick();
        // The 30-minute button stores 30 in the overtime preference; with about 10 minutes left,
        // the next alarm sees about 40 and posts no notification.
        assertEquals(30, AppMain.preferences.getInt("leisureovertime", 0));
        alarm();
        assertNull(overtimeNotification());   // 40 minutes left
    }

    @Test
    public void overtimeEndsAtThePeriodsEndAndRecordingStops() throws Exception {
        startService();
        // With overtime at 15 and the end 10 minutes past, about 5 minutes remain, so the alarm
        // keeps recording.
        template(-120, -10);   // ended 10 minutes ago
        AppMain.preferences.edit().putInt("leisureovertime", 15).commit();
        alarm();
        assertTrue(AppMain.pendingConfirm);

        // At 5 minutes the overtime is already used up: recording stops, the preference is removed
        // and the notification goes away.
        AppMain.preferences.edit().putInt("leisureovertime", 5).commit();
        alarm();
        assertFalse(AppMain.pendingConfirm);
        assertFalse(AppMain.preferences.contains("leisureovertime"));
        assertNull(overtimeNotification());
    }

    @Test
    public void outsideAPeriodTheOvertimeButtonExplains() throws Exception {
        startService();
        // No template exists, so now is outside any period and the button opens an alert dialog
        // instead of the overtime dialog.
        main.findViewById(R.id.item_leisuremode_overtime).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NonUIAlertDialog.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * Builds the map screen, then starts RoutesService with the intent the map screen issued
     * (flags 0, startId 1); this also makes RoutesService.database available to the helpers.
     */
    private void startService() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Cleared so a later true can only have been set by an alarm.
        AppMain.pendingConfirm = false;
    }

    /** An active template for every day, from and until the given minutes from now. */
    private static long template(int fromMinutes, int untilMinutes) {
        // Seconds and milliseconds keep their current values, so yesterday and tomorrow are
        // midnight plus those, which still puts today well inside the range.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.add(Calendar.DATE, -1);
        long yesterday = day.getTimeInMillis();
        day.add(Calendar.DATE, 2);
        // The template's date range spans yesterday to tomorrow and all seven days, so only the
        // clock times decide; at 14:37, template(-60, 60) gives 13:37 to 15:37.
        return RoutesService.database.insertLeisureMode("Work", System.currentTimeMillis(), "1111111", yesterday,
                day.getTimeInMillis(), clock(fromMinutes), clock(untilMinutes), true);
    }

    /**
     * Formats now plus the offset as HH:mm in Locale.ROOT so the digits are always ASCII; near
     * midnight it wraps, so 23:30 plus 60 gives 00:30 and the period spans midnight.
     */
    private static String clock(int minutesFromNow) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesFromNow);
        return String.format(Locale.ROOT, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    /**
     * Today's date at the given hour and minute; only the time of day matters to
     * isWithinLeisureTime here.
     */
    private static java.util.Date at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.getTime();
    }

    private String startedServices() {
        StringBuilder actions = new StringBuilder();
        // Drains every started-service intent and concatenates their actions, so contains() finds
        // an action regardless of order; a null action is appended as "null".
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) actions.append(started.getAction());
        return actions.toString();
    }

    /** The leisure alarm goes off. */
    private void alarm() throws Exception {
        // Throws if no alarm is scheduled; the idle lets the receiver and any work it posts finish
        // before the test asserts.
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.app.Notification overtimeNotification() {
        // Returns null when nothing is posted under that notification id, which the overtime tests
        // use to assert that no notification is shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(56550);
    }

    /**
     * Unlike startService it leaves pendingConfirm alone; visible() is needed so the popup window
     * can show.
     */
    private LeisureMode openFromTheToolbar() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        AppMain.handleMenuClick(main.findViewById(R.id.item_myleisuremode), main);
        return Robolectric.buildActivity(LeisureMode.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    private static View popup(int id) {
        // Only valid after a popup has been shown; otherwise popupWindow is null and this throws.
        return LeisureMode.popupWindow.getContentView().findViewById(id);
    }

    private static void pickTime(int button, int hour, int minute) {
        popup(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining lets the picker's callback write the chosen time into the popup before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TableLayout rowsOf(LeisureMode screen) {
        return screen.findViewById(R.id.listOfTemplates);
    }

    private static String list(LeisureMode screen) {
        // Drains posted work first so the text includes a pending list refresh.
        shadowOf(Looper.getMainLooper()).idle();
        return TestSupport.textOf(rowsOf(screen));
    }

    private static int count(String query) {
        // try-with-resources closes the cursor even when a query fails.
        try (Cursor rows = RoutesService.database.query(query)) {
            return rows.getCount();
        }
    }

    private static String rows(String query) {
        StringBuilder s = new StringBuilder();
        try (Cursor rows = RoutesService.database.query(query)) {
            while (rows.moveToNext()) {
                for (int i = 0; i < rows.getColumnCount(); i++) s.append(i > 0 ? "," : "").append(rows.getString(i));
                s.append(';');
            }
        }
        return s.toString();
    }
}
