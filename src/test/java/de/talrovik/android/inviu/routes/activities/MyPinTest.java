/*
 * Drives the PIN clock screen MyPin under Robolectric against StandInServer. Each test starts from
 * a fresh app and a server that holds one account, its roles and a device serial. It opens the
 * clock through the map's toolbar, then types PINs on the keypad, hands the clock NFC tag intents
 * or runs its upload service by hand. Assignments flow from the server's persons list through the
 * upload service into PinCodeDatabase. Clock events flow from stored reports to the server's
 * m2m_text list, which received() reads back. The uploadService field links clockAfterTheSync to
 * later sync calls, and stopUploadLoops has to run after every test because the service keeps
 * looping on its own thread.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.M2MHelperTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import com.talrovik.android.widget.ClockSession;
import com.talrovik.android.widget.PINTrackerUploadService;
import com.talrovik.android.widget.database.MessageSender;
import com.talrovik.android.widget.database.PinCodeDatabase;
import com.talrovik.android.widget.database.WidgetResources;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** The PIN clock (toolbar PIN clock, shown with the PIN role): keypad, tags, assignment sync, clock events, stored state. */
@RunWith(RobolectricTestRunner.class)
public class MyPinTest {

    /**
     * The account's username. Every server post and the person_identifiers check use it, so it
     * must match the edit_username that openClock stores.
     */
    private static final String NAME = "anna@example.org";
    /**
     * The device serial registered with the server in freshStart. Sent clock events are asserted
     * to carry it, and insertPinReport is given it directly.
     */
    private static final String SERIAL = "273000000123456";

    /** The upload service's start, as the clock asked for it. */
    private Intent uploadService;

    /**
     * Order matters here: the server is reset before account() registers the login, and the roles
     * and serial are posted for that same username. A test that resets the server again must call
     * account() once more, as the sync test does.
     */
    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        account();
        StandInServer.post("/stand-in/roles", "{\"username\":\"" + NAME + "\",\"roles\":[13]}");
        StandInServer.post("/stand-in/serials", "{\"serial\":\"" + SERIAL + "\"}");
    }

    @After
    public void stopUploadLoops() throws InterruptedException {
        // the service's loop runs until its thread is interrupted, as the end of the process would end it
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Every live thread's stack is scanned. A frame whose class name starts with the
            // service's name marks a thread running the upload loop; the prefix also covers the
            // service's nested and anonymous classes.
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(PINTrackerUploadService.class.getName())) {
                    // Interrupting the thread ends its loop. The join waits at most 10 s, so a
                    // stuck thread cannot hang the suite, and break moves on to the next thread
                    // once this one is handled.
                    thread.interrupt();
                    thread.join(10000);
                    break;
                }
            }
        }
        // Runs only after the loops have been stopped, so no loop is still storing assignments
        // when the database goes.
        TestSupport.closeDatabase();
    }

    @Test
    public void keypadFillsTheBoxesAndAnUnknownPinIsRefused() throws Exception {
        MyPin clock = openClock().get();
        KeyboardView keypad = clock.findViewById(R.id.keyboard_view);
        // Key 11, the keypad's twelfth key, must carry the localized login label.
        assertEquals(AppMain.getLocaleManager().getString("keyboard_button_login"),
                keypad.getKeyboard().getKeys().get(11).label);
        // Hides the keypad first, so the touch on the first PIN box is shown to be what brings it
        // back.
        keypad.setVisibility(View.GONE);
        clock.findViewById(R.id.pin1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Each char is widened to its character code when passed as the int key code; for example,
        // '5' becomes 53. The boxes must then show the digits themselves.
        for (char digit : "5678".toCharArray()) press(clock, keypad, digit);
        assertEquals("5678", pinBoxes(clock));

        // No persons were posted in this test, so no PIN is assigned and DONE must be refused with
        // the error dialog.
        press(clock, keypad, Keyboard.KEYCODE_DONE);
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("staff_tracker_error_2"));
        // A refused PIN clears all four boxes and stores no clock report.
        assertEquals("", pinBoxes(clock));
        assertEquals(0, reports());
    }

    @Test
    public void tagsAreReadWithVibrationAndTheSameTagIsHeldBackForTheReadInterval() throws Exception {
        ActivityController<MyPin> controller = openClock();
        ShadowVibrator vibrator = shadowOf(controller.get().getSystemService(Vibrator.class));
        // Three id bytes and no NDEF message make a plain tag read. It vibrates for 250 ms and,
        // with no person assigned, ends in the error dialog.
        controller.newIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {4, (byte) 0xA1, (byte) 0xB2}));
        assertEquals(250, vibrator.getMilliseconds());
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("staff_tracker_error_2"));

        // Clears the vibrator's record, so the next assertion of 0 ms shows that the held-back
        // read did not vibrate at all.
        ShadowVibrator.reset();
        controller.newIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {4, (byte) 0xA1, (byte) 0xB2}));
        // The same id read again at once is held back. The dialog shows the same-tag message
        // followed by " 5 ".
        TestSupport.dialogSays(controller.get().getString(R.string.nfcServiceMsgNoReadIntervalPart1SameTag) + " 5 ");
        assertEquals(0, vibrator.getMilliseconds());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // another tag is read within the interval, also one whose record is of a kind the NDEF parser rejects
        Intent ndef = tag(NfcAdapter.ACTION_NDEF_DISCOVERED, new byte[] {4, 0x11, 0x22});
        // The NDEF message holds one record of unknown type. The read still vibrates and is
        // refused like the first one, so a different id is not held back by the interval.
        ndef.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(
                new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0], new byte[0], "C-7".getBytes()))});
        controller.newIntent(ndef);
        assertEquals(250, vibrator.getMilliseconds());
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("staff_tracker_error_2"));
    }

    @Test
    public void assignmentSyncSignsInOnceReusesTheTicketEvery30sAndSignsInAgainWhenItIsRejected() throws Exception {
        // One person with a PIN identifier is enough here, because the test checks the requests
        // rather than what is stored.
        StandInServer.post("/stand-in/persons", "{\"username\":\"" + NAME + "\",\"persons\":[{\"firstName\":\"Carl\","
                + "\"lastName\":\"Berg\",\"matchCode\":\"D1\",\"identifiers\":[{\"identifierType\":\"PIN\",\"identifier\":\"1234\"}]}]}");
        openClock();
        // openClock drained the map's services, so the next started service is the one the clock
        // itself asked for.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PINTrackerUploadService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from that intent and
        // started by hand with startId 1.
        Robolectric.buildService(PINTrackerUploadService.class, start).create().startCommand(0, 1);
        // Waits for exactly one person_identifiers request. It must name the account and ask for
        // both identifier types, PIN and NFC.
        synced(1);
        assertEquals(NAME, received("person_identifiers").getJSONObject(0).getString("username"));
        assertEquals("PIN,NFC", received("person_identifiers").getJSONObject(0).getString("identifierTypes"));
        // Remembers the logins so far, so the second round can be shown to add none.
        int logins = received("login").length();

        // The 25 s sleep plus synced(2)'s own wait cover the loop's next round, which the test
        // name places 30 s after the first.
        Thread.sleep(25000);
        synced(2);
        assertEquals(NAME, received("person_identifiers").getJSONObject(1).getString("username"));
        // The second round checked the kept ticket once and did not sign in again.
        assertEquals(1, received("checkticket").length());
        assertEquals(logins, received("login").length());

        // the server forgets its tickets; the clock opened again starts the loop again and signs in again
        StandInServer.reset();
        account();
        // After the reset the server knows the account again but none of its tickets. A fresh
        // service instance, started with startId 2, then makes one request, one ticket check and
        // one new login, since the counts restarted with the server.
        Robolectric.buildService(PINTrackerUploadService.class, start).create().startCommand(0, 2);
        synced(1);
        assertEquals(NAME, received("person_identifiers").getJSONObject(0).getString("username"));
        assertEquals(1, received("checkticket").length());
        assertEquals(1, received("login").length());
    }

    @Test
    public void anAssignedPinClocksInThenOutWithTheTimeAndThePosition() throws Exception {
        ActivityController<MyPin> controller = clockAfterTheSync();
        MyPin clock = controller.get();
        // The fix is in place before any PIN is typed, so both the clock-in and the clock-out
        // events carry this position.
        position(clock, 52.52, 13.405);
        KeyboardView keypad = clock.findViewById(R.id.keyboard_view);
        for (char digit : "9999".toCharArray()) press(clock, keypad, digit);   // assigned to nobody
        press(clock, keypad, Keyboard.KEYCODE_DONE);
        // The unassigned PIN is refused and sends nothing, which the final count of two messages
        // confirms.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("staff_tracker_error_2"));
        for (char digit : "1234".toCharArray()) press(clock, keypad, digit);
        // Taken in seconds just before DONE, so the event's timestamp at index 3 can be checked to
        // within 30 s.
        long now = System.currentTimeMillis() / 1000;
        press(clock, keypad, Keyboard.KEYCODE_DONE);
        // The worker-name view exists only once the status view is shown, so the test waits for it
        // rather than idling once.
        TestSupport.idleUntil("the status", () -> clock.findViewById(R.id.workerName) != null);
        assertEquals("Carl Berg", text(clock, R.id.workerName));
        assertEquals(AppMain.getLocaleManager().getString("clock_in_success_message"), ShadowToast.getTextOfLatestToast());
        // Fields of the event: 0 is the code, "71" for this clock-in; 1 is the PIN and 2 its
        // identifier type; 3 is the time in seconds; 5 and 6 are the latitude and longitude from
        // position().
        JSONArray in = event(0);
        assertEquals("71", in.getString(0));
        assertEquals("1234", in.getString(1));
        assertEquals("PIN", in.getString(2));
        assertEquals(now, in.getLong(3), 30);
        assertEquals(52.52, in.getDouble(5), 1e-9);
        assertEquals(13.405, in.getDouble(6), 1e-9);

        // Logging out asks for confirmation first. Its yes button clocks out and finishes the
        // clock, which the test awaits through isFinishing.
        clock.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("clocked out", clock::isFinishing);
        assertEquals(AppMain.getLocaleManager().getString("clock_out_success_message"), ShadowToast.getTextOfLatestToast());
        // The clock-out event carries code "72", the same PIN and the same position.
        JSONArray out = event(1);
        assertEquals("72", out.getString(0));
        assertEquals("1234", out.getString(1));
        assertEquals(52.52, out.getDouble(5), 1e-9);

        // logging out once more on the closing clock finds nobody clocked in
        clock.findViewById(R.id.btnLogout).performClick();
        // Only the clock-in and the clock-out were sent. The second logout produced only the error
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("staff_tracker_error_2"));
        assertEquals(2, received("m2m_text").length());
    }

    @Test
    public void anAssignedTagClocksInAndOutTheSameTagAtOnceIsHeldBackAndAnotherPersonIsRefused() throws Exception {
        ActivityController<MyPin> controller = clockAfterTheSync();
        MyPin clock = controller.get();
        // A position different from the PIN test's, so the event's latitude proves it came from
        // this fix.
        position(clock, 48.137, 11.575);
        // The first read of the assigned tag starts the clock-in.
        controller.newIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {4, (byte) 0xA1, (byte) 0xB2}));
        // the same person twice in a row: the second read is held back within the read interval
        controller.newIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {4, (byte) 0xA1, (byte) 0xB2}));
        // Only the message's first part is matched here, unlike the " 5 " check in the tag test.
        TestSupport.dialogSays(controller.get().getString(R.string.nfcServiceMsgNoReadIntervalPart1SameTag));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the status view of the clock-in that the first read started.
        TestSupport.idleUntil("the status", () -> clock.findViewById(R.id.workerName) != null);
        assertEquals("Carl Berg", text(clock, R.id.workerName));
        JSONArray in = event(0);
        assertEquals("71", in.getString(0));
        // The id bytes 4, 0xA1, 0xB2 are sent as the upper-case hex string "04A1B2", although the
        // server listed the tag as "0004A1B2".
        assertEquals("04A1B2", in.getString(1));
        assertEquals("NFC", in.getString(2));
        assertEquals(48.137, in.getDouble(5), 1e-9);

        // another person cannot clock Carl out
        controller.newIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {0x11, (byte) 0xAA, 0x22}));
        // These bytes are the second person's tag, assigned by clockAfterTheSync. While the first
        // person is clocked in, the read is refused and the status keeps the first name.
        TestSupport.dialogSays(AppMain.getLocaleManager().getString("staff_tracker_error_2"));
        assertEquals("Carl Berg", text(clock, R.id.workerName));

        // A third read of the first tag, after the other tag's read, clocks out and finishes the
        // clock.
        controller.newIntent(tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {4, (byte) 0xA1, (byte) 0xB2}));
        TestSupport.idleUntil("clocked out", clock::isFinishing);
        JSONArray out = event(1);
        assertEquals("72", out.getString(0));
        assertEquals("04A1B2", out.getString(1));
        assertEquals(2, received("m2m_text").length());   // the refused and the held-back reads sent nothing
    }

    @Test
    public void theSyncReplacesTheStoredAssignments() throws Exception {
        // clockAfterTheSync stored two persons. The server's list is then replaced by one kept
        // person, with the same PIN and tag, and one new person.
        clockAfterTheSync();
        persons(person("Carl", "Berg", "1234", "0004A1B2"), person("Erik", "Holm", "9012", "00C3D4E5"));
        // The wait ends only when the new PIN 9012 is found and the dropped PIN 5678 is gone. The
        // count of 2 then rules out leftover rows, so the round replaced the rows rather than
        // adding to them.
        sync(2, () -> PinCodeDatabase.getInstance().findPinAssignment("9012", "PIN") != null
                && PinCodeDatabase.getInstance().findPinAssignment("5678", "PIN") == null);
        assertEquals(2, assignments());
        // The tag the server listed as "00C3D4E5" is found under "C3D4E5".
        assertEquals("Erik", PinCodeDatabase.getInstance().findPinAssignment("C3D4E5", "NFC").getFirstName());
        assertEquals("Berg", PinCodeDatabase.getInstance().findPinAssignment("1234", "PIN").getLastName());
    }

    @Test
    public void clockEventsAreSentAndKeptUntilTheServerAcknowledgesThem() throws Exception {
        // The clock is opened only to set up the app. The reports are inserted directly, without
        // the keypad.
        openClock();
        WidgetResources.FixType fix = WidgetResources.FixType.FIX3D;
        // Stores two reports for the registered serial, a clock-in (71) and a clock-out (72).
        // sendMessages3 sends them, and the counts below show that only acknowledged reports leave
        // the table.
        PinCodeDatabase.getInstance().insertPinReport("1234", "PIN", 71, 1700000000, 1699999990, 52.52, 13.4, fix, 36, 90, 7, 5, 35, 0, 0, 0, SERIAL);
        PinCodeDatabase.getInstance().insertPinReport("1234", "PIN", 72, 1700003600, 1700003590, 52.53, 13.41, fix, 0, 0, 6, 4, 36, 0, 0, 0, SERIAL);

        // With one frame held, one text reaches the server, yet both reports are still stored
        // afterwards.
        StandInServer.post("/stand-in/m2m/hold", "{\"frames\":1}");
        MessageSender.getInstance().sendMessages3(SERIAL, true);
        assertEquals(1, received("m2m_text").length());
        assertEquals(2, reports());

        // no network: nothing answers, the events stay
        StandInServer.stop();
        MessageSender.getInstance().sendMessages3(SERIAL, true);
        assertEquals(2, reports());

        // With the server back, both are sent and acknowledged, and the table is empty.
        StandInServer.start();
        MessageSender.getInstance().sendMessages3(SERIAL, true);
        assertEquals(0, reports());
        // The received fields mirror the inserted values: code "71", the first timestamp
        // 1700000000 at index 3 as text, and the latitude and longitude at indexes 5 and 6.
        JSONArray texts = received("m2m_text");
        assertEquals(2, texts.length());
        assertEquals(SERIAL, texts.getJSONObject(0).getString("serial"));
        JSONArray clockIn = texts.getJSONObject(0).getJSONArray("fields");
        assertEquals("71", clockIn.getString(0));
        assertEquals("1700000000", clockIn.getString(3));
        assertEquals(52.52, clockIn.getDouble(5), 1e-9);
        assertEquals(13.4, clockIn.getDouble(6), 1e-9);
        assertEquals("3", clockIn.getString(7));
        assertEquals("72", texts.getJSONObject(1).getJSONArray("fields").getString(0));
    }

    @Test
    public void aStoredClockInOpensOnTheStatusViewAfterARestartAndKeepsTicking() throws Exception {
        // A stored clock-in as a ClockSession. The PIN goes in the username field, its type in the
        // password field and the display name in the token. The start time is 65 min 20 s ago.
        ClockSession session = new ClockSession();
        session.setUsername("1234");
        session.setPassword("PIN");
        session.setTimestamp(new Date(System.currentTimeMillis() - (65 * 60 + 20) * 1000L));
        session.setToken("Carl Berg");
        // Written under "status" in PINTRACKER_WIDGET_PREFS with commit(), so it is stored before
        // the clock opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("PINTRACKER_WIDGET_PREFS", Context.MODE_PRIVATE)
                .edit().putString("status", session.serialize()).commit();

        ActivityController<MyPin> first = openClock();
        // The first clock is closed and destroyed. Its booking time is then blanked, and 2 s of
        // main-looper time pass.
        first.get().findViewById(R.id.btnClose).performClick();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        ((TextView) first.get().findViewById(R.id.txtBookingTime)).setText("");
        // The field stays empty, so the destroyed clock no longer rewrites it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(first.get(), R.id.txtBookingTime));   // a closed clock is no longer refreshed

        // A new clock built from a plain intent restores the stored session. Its status shows the
        // name, and 65 min 20 s show as "01:05", hours and minutes without the seconds.
        MyPin clock = Robolectric.buildActivity(MyPin.class, new Intent()).setup().get();
        assertEquals("Carl Berg", text(clock, R.id.workerName));
        assertEquals("01:05", text(clock, R.id.txtBookingTime));
        ((TextView) clock.findViewById(R.id.txtBookingTime)).setText("");
        // Blanked again, the field is written back within 1 s of looper time, so the open clock
        // refreshes it at least once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:05", text(clock, R.id.txtBookingTime));
    }

    /** Opens the PIN clock as a user with the PIN role does: from the map's toolbar. */
    private static ActivityController<MyPin> openClock() throws Exception {
        // Turns off the first-start flow and activates the PIN role, using the same credentials
        // that account() registers.
        AppMain.preferences.edit().putBoolean("firstime", false).putBoolean("isPinRoleActivated", true)
                .putString("edit_username", NAME).putString("edit_password", "secret1").commit();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The toolbar's PIN button is checked only once SerialManager has a serial.
        TestSupport.idleUntil("a serial", () -> !SerialManager.getSerial().isEmpty());
        View button = main.findViewById(R.id.item_mypin);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The empty loop pops every service the map started. After this method, the next started
        // service a caller reads is then one that the clock started.
        while (shadowOf(app).getNextStartedService() != null) {
            // the map's own services
        }
        // The clock is built from the intent that the toolbar click started.
        return Robolectric.buildActivity(MyPin.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The clock opened with two persons assigned on the server (Carl Berg: PIN 1234, tag 04A1B2; Dora Lind), once its sync has stored them. */
    private ActivityController<MyPin> clockAfterTheSync() throws Exception {
        // Both persons get a PIN identifier and an NFC identifier from person().
        persons(person("Carl", "Berg", "1234", "0004A1B2"), person("Dora", "Lind", "5678", "0011AA22"));
        ActivityController<MyPin> controller = openClock();
        // Keeps the clock's own service intent in the field for later sync() calls.
        uploadService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Waits until both persons are stored.
        sync(1, () -> assignments() == 2);
        return controller;
    }

    private static String person(String firstName, String lastName, String pin, String tag) {
        // Builds one server person with matchCode D1, one PIN and one NFC identifier. The values
        // are pasted in without escaping, so they must not contain quotes.
        return "{\"firstName\":\"" + firstName + "\",\"lastName\":\"" + lastName + "\",\"matchCode\":\"D1\",\"identifiers\":["
                + "{\"identifierType\":\"PIN\",\"identifier\":\"" + pin + "\"},{\"identifierType\":\"NFC\",\"identifier\":\"" + tag + "\"}]}";
    }

    private static void persons(String... persons) throws Exception {
        // Replaces the server's persons list for NAME with the given person objects, joined into
        // one JSON array.
        StandInServer.post("/stand-in/persons", "{\"username\":\"" + NAME + "\",\"persons\":[" + String.join(",", persons) + "]}");
    }

    /** The clock's upload service started with the clock's own intent, until its sync has stored what it should. */
    private void sync(int startId, java.util.function.BooleanSupplier stored) throws InterruptedException {
        // Each call builds a new service instance from the same intent. The wait then polls stored
        // until it holds, so the condition must describe the state after this round.
        Robolectric.buildService(PINTrackerUploadService.class, uploadService).create().startCommand(0, startId);
        TestSupport.idleUntil("the assignments stored", stored);
    }

    private static int assignments() {
        // try-with-resources closes the cursor even if getCount throws.
        try (Cursor rows = PinCodeDatabase.getInstance().getPinAssignments()) {
            return rows.getCount();
        }
    }

    /** A GPS fix of four satellites with its altitude, as the clock's GPS service gets it. */
    private static void position(MyPin clock, double latitude, double longitude) {
        LocationManager gps = clock.getSystemService(LocationManager.class);
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        // All four satellites are marked as used in the fix. The status is sent before the
        // location, and idle() delivers both to the clock's listeners.
        for (int i = 1; i <= 4; i++) satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(gps).simulateGnssStatus(satellites.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(35);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fields of the n-th clock event that the fleet server received. */
    private static JSONArray event(int n) throws Exception {
        // Waits until at least n+1 messages have arrived, then returns the fields of the one at
        // index n.
        TestSupport.idleUntil("clock event " + n, () -> received("m2m_text").length() > n);
        return received("m2m_text").getJSONObject(n).getJSONArray("fields");
    }

    private static void account() throws Exception {
        StandInServer.post("/stand-in/accounts", "{\"username\":\"" + NAME + "\",\"password\":\"secret1\"}");
    }

    /** A tag as the system hands it to the clock: a new intent whose action is not the constant's own string. */
    private static Intent tag(String action, byte[] id) {
        // A mock tag with the given id bytes and one technology entry with empty extras.
        Tag tag = Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0);
        // new String gives an equal but distinct instance, so the action matches only if the clock
        // compares it by content.
        return new Intent(new String(action)).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static void synced(int times) throws InterruptedException {
        // Waits for equality, not "at least": a count past times keeps the wait going instead of
        // passing. The 500 ms sleep follows once the count is reached.
        TestSupport.idleUntil("the assignments asked for " + times + " times",
                () -> received("person_identifiers").length() == times);
        Thread.sleep(500);
    }

    /** A key of the keypad pressed: the keypad hands its code to its listener (the host tells the focused view). */
    private static void press(MyPin clock, KeyboardView keypad, int code) {
        // Sets the activity's current focus to the view that actually holds focus, because the
        // listener writes into the view the host reports as focused.
        shadowOf(clock).setCurrentFocus(clock.getWindow().getDecorView().findFocus());
        // The getter is protected on KeyboardView, so it is called through reflection.
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keypad, "getOnKeyboardActionListener");
        // Passes one key code in the codes array, the same as the primary code.
        listener.onKey(code, new int[] {code});
    }

    private static String pinBoxes(MyPin clock) {
        // Joins the four boxes, so "" means all four are empty.
        return text(clock, R.id.pin1) + text(clock, R.id.pin2) + text(clock, R.id.pin3) + text(clock, R.id.pin4);
    }

    private static String text(MyPin clock, int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    private static int reports() {
        // Counts the stored clock reports, which stay in the table until the server acknowledges
        // them.
        try (Cursor rows = PinCodeDatabase.getInstance().getPinReports()) {
            return rows.getCount();
        }
    }
}
