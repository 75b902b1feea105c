/*
 * Exercises the geonotes screen through its real views under Robolectric, reaching it from Main's
 * toolbar and typing into the editor popup that the static Geonotes.popupWindow holds. Each test
 * builds geonotes either through that popup or directly with insertGeonote. It then checks the
 * saved row by name with longOf, doubleOf and describe, which read the Geonotes table. Time and
 * date fields go through the real picker dialogs, so each dialog needs looper idling to appear and
 * to apply its value. openFromToolbar and insertGeonote are package-visible and are reused by the
 * groups test.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.customcontrols.EditTextEx;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The geonotes screen: the list, the editor (days, times, expiry, sound, voice memo, friends), selection, map and delete. */
@RunWith(RobolectricTestRunner.class)
public class GeonotesTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Set before Main is built, since Main reads it when it is created.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void listsAllGeonotesOrThoseOfAPoiOrPicture() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int poi = RoutesService.database.insertPoi("Harbour", 53.54, 9.98, "", 0).intValue();
        int picture = RoutesService.database.insertPicture("Old town", new Date().getTime(), 53.55, 9.99,
                new byte[1], new byte[1], 0, "", 0).intValue();
        insertGeonote("Bakery", 0, 0);
        insertGeonote("Harbour gate", poi, 0);
        insertGeonote("Town hall", 0, picture);

        Geonotes all = openFromToolbar(main);
        // Three inserted geonotes plus the row listed as My own geonotes make four.
        assertEquals("Geonotes (4)", all.getTitle().toString());
        String list = TestSupport.textOf(all.findViewById(R.id.listOfGeonotes));
        assertTrue(list, list.contains("My own geonotes") && list.contains("Bakery")
                && list.contains("Harbour gate") && list.contains("Town hall"));

        // Each group opens a Geonotes screen that lists only that owner's geonotes, so the other
        // inserted names must be absent.
        String ofPoi = TestSupport.textOf(openGroup(all, "Geonotes of Harbour (1)").findViewById(R.id.listOfGeonotes));
        assertTrue(ofPoi, ofPoi.contains("Harbour gate") && !ofPoi.contains("Bakery") && !ofPoi.contains("Town hall"));
        String ofPicture = TestSupport.textOf(openGroup(all, "Geonotes for Old town (1)").findViewById(R.id.listOfGeonotes));
        assertTrue(ofPicture, ofPicture.contains("Town hall") && !ofPicture.contains("Harbour gate"));
    }

    @Test
    public void createsAGeonoteWithItsRulesAndEditsIt() {
        Geonotes screen = openFromToolbar(Robolectric.buildActivity(Main.class).setup().get());
        // Opens the editor popup for a new geonote. Geonotes.popupWindow is static, so its content
        // view is read again after each open.
        screen.findViewById(R.id.item_geonotes_addnewgeonote).performClick();
        View popup = Geonotes.popupWindow.getContentView();
        fill(popup, "Bakery", "52.52", "13.40", "80");
        ((EditText) popup.findViewById(R.id.txtMessage)).setText("Buy bread");
        ((CheckBox) popup.findViewById(R.id.chkOwnEnterNotification)).setChecked(true);
        ((CheckBox) popup.findViewById(R.id.chkSunday)).setChecked(false);
        // Each time goes through the real TimePickerDialog that the button opens.
        pickTime(popup.findViewById(R.id.timeFrom), 8, 0);
        pickTime(popup.findViewById(R.id.timeUntil), 18, 30);
        popup.findViewById(R.id.dateUntil).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2099, Calendar.JANUARY, 31);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date leaves a time picker as the latest dialog. pickTime is therefore
        // called with no button, and its 12:00 becomes the hour of the expiry checked below.
        pickTime(null, 12, 0);
        // After the sound icon is tapped and spinner position 1 is picked, the saved row reads
        // sound=0 and type=1 in the expected line.
        popup.findViewById(R.id.ivSoundIcon).performClick();
        ((Spinner) popup.findViewById(R.id.spinner)).setSelection(1);
        // Set writes the row, which is then found by its name.
        popup.findViewById(R.id.btnSet).performClick();

        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(longOf("Bakery", "activatedUntil"));
        // The expected line is built by describe, and the doubles print as Java shows them, so
        // 13.40 reads 13.4 and 80 reads 80.0. The day mask 0111111 has its only 0 first, where the
        // cleared Sunday box goes.
        assertEquals("Buy bread 52.52 13.4 80.0 ownEnter=1 ownLeave=0 0111111 08:00-18:30 sound=0 type=1 displayed=0",
                describe("Bakery"));
        // Packs year, month and day into one number: year × 10000 + month × 100 + day. MONTH
        // counts from zero, hence the +1, so January adds 100.
        assertEquals(20990131, until.get(Calendar.YEAR) * 10000 + (until.get(Calendar.MONTH) + 1) * 100
                + until.get(Calendar.DAY_OF_MONTH));
        // The time picked right after the date sets the hour of the expiry.
        assertEquals(12, until.get(Calendar.HOUR_OF_DAY));
        assertTrue(TestSupport.textOf(screen.findViewById(R.id.listOfGeonotes)).contains("Bakery"));

        // The ID is read as a double and cast. The same int tags the geonote's list row, which
        // rowOf finds.
        int id = (int) longOf("Bakery", "ID");
        // Tapping an existing row reopens the popup, filled from that row.
        rowOf(screen, id).performClick();
        popup = Geonotes.popupWindow.getContentView();
        assertEquals("Buy bread", ((EditText) popup.findViewById(R.id.txtMessage)).getText().toString());
        // The time button shows its value as text, and trim drops the surrounding whitespace
        // before the compare.
        assertEquals("08:00", TestSupport.textOf(popup.findViewById(R.id.timeFrom)).trim());
        ((EditText) popup.findViewById(R.id.txtName)).setText("Corner bakery");
        ((CheckBox) popup.findViewById(R.id.chkOwnLeaveNotification)).setChecked(true);
        popup.findViewById(R.id.btnSet).performClick();

        // The same ID under the new name shows that Set updated the row instead of adding one.
        assertEquals(id, longOf("Corner bakery", "ID"));
        assertEquals(1, longOf("Corner bakery", "ownLeave"));
        // Still one new row plus the row that was there from the start.
        assertEquals("Geonotes (2)", screen.getTitle().toString());
    }

    @Test
    public void refusesAnEndBeforeTheStartAndTooSmallARadius() throws InterruptedException {
        Geonotes screen = openFromToolbar(Robolectric.buildActivity(Main.class).setup().get());
        screen.findViewById(R.id.item_geonotes_addnewgeonote).performClick();
        View popup = Geonotes.popupWindow.getContentView();
        fill(popup, "Night shift", "52.52", "13.40", "80");
        pickTime(popup.findViewById(R.id.timeFrom), 22, 0);
        // An end before the start (22:00 to 06:00) is refused; the window is not taken to wrap
        // past midnight.
        pickTime(popup.findViewById(R.id.timeUntil), 6, 0);
        popup.findViewById(R.id.btnSet).performClick();
        // The error comes as a dialog, and its text is read from the dialog's decor view.
        assertTrue(TestSupport.textOf(TestSupport.dialogShown().getWindow().getDecorView())
                .contains("The end time must be after the start time."));

        // With the times now 22:00 to 23:00, the next refusal is the radius, because 20 is below
        // the 50 m minimum.
        pickTime(popup.findViewById(R.id.timeUntil), 23, 0);
        ((EditTextEx) popup.findViewById(R.id.txtRadius)).setTextWithAffixes("20");
        popup.findViewById(R.id.btnSet).performClick();
        assertTrue(TestSupport.textOf(TestSupport.dialogShown().getWindow().getDecorView())
                .contains("The radius must be at least 50 m."));
        // Only the row that was there before remains, so neither refused Set saved anything.
        assertEquals(1, RoutesService.database.countRows("Geonotes"));

        // no radius at all: assigning friends from the list saves nothing and opens no picker
        ((EditTextEx) popup.findViewById(R.id.txtRadius)).setTextWithAffixes("");
        // Cleared so the null check below sees only what the friends menu might start.
        shadowOf(screen).clearNextStartedActivities();
        // Tapping the enter box opens a menu popup whose items are tagged; tag 1000 is the item
        // for assigning from the list.
        popup.findViewById(R.id.chkEnterNotification).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewWithTag(1000).performClick();   // "assign from list"
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(1, RoutesService.database.countRows("Geonotes"));
    }

    @Test
    public void assignsFriendsFromTheFriendsPicker() throws InterruptedException {
        // An account name is stored before Main starts, so the friend assignment below runs with
        // it set.
        AppMain.preferences.edit().putString("edit_username_blackbox", "anna@example.org").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Two friends that differ only in name and number, so the picker should list two.
        RoutesService.database.insertFriend("Ben", "", "", 0, 0, "", 2, "273000000000002", 0, "", 1, "");
        RoutesService.database.insertFriend("Cleo", "", "", 0, 0, "", 2, "273000000000003", 0, "", 1, "");
        Geonotes screen = openFromToolbar(main);
        screen.findViewById(R.id.item_geonotes_addnewgeonote).performClick();
        View popup = Geonotes.popupWindow.getContentView();
        fill(popup, "School", "52.52", "13.40", "100");
        popup.findViewById(R.id.chkEnterNotification).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewWithTag(1000).performClick();   // "assign from list"

        // The row exists already at this point: assigning from the list saved the geonote first.
        // Its ID reaches the picker as the geonoteId2 extra.
        int id = (int) longOf("School", "ID");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(id, pick.getIntExtra("geonoteId2", 0));
        // The picker is built from the exact intent the screen started for a result, so it gets
        // that extra.
        Friends picker = Robolectric.buildActivity(Friends.class, pick).setup().get();
        TestSupport.idleUntil("the friends", () -> picker.getListView().getCount() == 2);
        picker.findViewById(R.id.item_friends_clearselected).performClick();   // select all
        // Idles so the selection is applied before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Back sets the picker's result, and receiveResult then hands it to the geonotes screen as
        // the answer to the same intent.
        picker.onBackPressed();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Both friends must be linked with enter=1 to the new geonote. The int ID is joined into
        // the SQL directly.
        try (Cursor links = RoutesService.database.query("SELECT friendId FROM FriendsToGeonote WHERE enter=1 AND geonoteId=" + id)) {
            assertEquals(2, links.getCount());
        }
        // Refreshes the popup's icons from the stored links: the enter side has friends and the
        // leave side has none.
        Geonotes.updateFriendIcons();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ivEnterNotification).getVisibility());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.ivLeaveNotification).getVisibility());
    }

    @Test
    public void recordsAVoiceMemoAndSavesItWithTheGeonote() {
        Geonotes screen = openFromToolbar(Robolectric.buildActivity(Main.class).setup().get());
        screen.findViewById(R.id.item_geonotes_addnewgeonote).performClick();
        View popup = Geonotes.popupWindow.getContentView();
        fill(popup, "Parking", "52.52", "13.40", "60");
        // Starting the recorder sets AppMain.isNavigating and swaps in the stop control.
        popup.findViewById(R.id.llSoundStartRecording).performClick();
        assertTrue(AppMain.isNavigating);   // the recorder runs
        assertEquals(View.VISIBLE, popup.findViewById(R.id.llSoundStopRecording).getVisibility());
        popup.findViewById(R.id.llSoundStopRecording).performClick();
        // Stopping clears the flag again and offers playback.
        assertFalse(AppMain.isNavigating);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.llSoundPlay).getVisibility());
        // The recording's file path is kept as the start control's tag, and that path is what Set
        // writes into soundFilePath.
        String memo = (String) popup.findViewById(R.id.llSoundStartRecording).getTag();
        assertTrue(memo, memo.endsWith(".3gpp"));
        popup.findViewById(R.id.btnSet).performClick();

        try (Cursor row = RoutesService.database.query("SELECT soundFilePath FROM Geonotes WHERE Name='Parking'")) {
            row.moveToFirst();
            assertEquals(memo, row.getString(0));
        }
    }

    @Test
    public void selectsShowsOnTheMapAndDeletesKeepingTheOwnGeonote() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Two inserted geonotes plus the row already in the table make three in the list.
        int bakery = insertGeonote("Bakery", 0, 0);
        int school = insertGeonote("School", 0, 0);
        Geonotes screen = openFromToolbar(main);

        screen.findViewById(R.id.item_geonotes_clearselected).performClick();   // select all
        assertTrue(((CheckBox) rowOf(screen, school).findViewById(R.id.geonotes_checkbox)).isChecked());
        // Shows the checked geonotes through routeOrder and starts Main.
        screen.findViewById(R.id.item_geonotes_showselectedonmap).performClick();
        assertTrue(AppMain.routeOrder.contains(bakery) && AppMain.routeOrder.contains(school));
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A new Geonotes instance, opened again through Main's toolbar, for the delete steps.
        screen = openFromToolbar(main);
        ((CheckBox) rowOf(screen, bakery).findViewById(R.id.geonotes_checkbox)).setChecked(true);
        screen.findViewById(R.id.item_geonotes_deleteselected).performClick();
        confirm();
        // Deleting one of three leaves two. It also empties routeOrder, which still held the
        // deleted geonote.
        assertEquals("Geonotes (2)", screen.getTitle().toString());
        assertTrue(AppMain.routeOrder.isEmpty());

        screen.findViewById(R.id.item_geonotes_deleteall).performClick();
        confirm();
        // Delete all keeps exactly one row, the one with myGeonotes=1.
        try (Cursor left = RoutesService.database.query("SELECT myGeonotes FROM Geonotes")) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals(1, left.getInt(0));
        }
        screen.findViewById(R.id.item_geonotes_showallonmap).performClick();
        // Only that remaining row goes into routeOrder.
        assertEquals(1, AppMain.routeOrder.size());
    }

    /**
     * getNextStartedActivity returns the oldest start not yet read, so Main must have no earlier
     * start pending when this taps the toolbar item.
     */
    static Geonotes openFromToolbar(Main main) {
        main.findViewById(R.id.item_mygeonotes).performClick();
        return Robolectric.buildActivity(Geonotes.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens the groups from the list's first row, then the geonotes of the group with the given label. */
    private static Geonotes openGroup(Geonotes all, String label) throws InterruptedException {
        ((TableLayout) all.findViewById(R.id.listOfGeonotes)).getChildAt(0).performClick();
        // The groups screen is built from the intent that the row tap started.
        GeonoteGroups groups = Robolectric.buildActivity(GeonoteGroups.class, shadowOf(all).getNextStartedActivity()).setup().get();
        TableLayout table = groups.findViewById(R.id.listOfGeonoteGroups);
        // The groups load asynchronously. Waiting on the label's text, not on a row count, lets
        // any label be asked for.
        TestSupport.idleUntil("the groups", () -> TestSupport.textOf(table).contains(label));
        // Every row whose text holds the label is tapped. With a unique label that is one row, and
        // its intent builds the returned screen.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (TestSupport.textOf(table.getChildAt(i)).contains(label)) table.getChildAt(i).performClick();
        }
        return Robolectric.buildActivity(Geonotes.class, shadowOf(groups).getNextStartedActivity()).setup().get();
    }

    private static View rowOf(Geonotes screen, int id) {
        // List rows are tagged with the geonote's int ID.
        return ((TableLayout) screen.findViewById(R.id.listOfGeonotes)).findViewWithTag(id);
    }

    /**
     * The name goes through plain setText, while the number fields are EditTextEx and take
     * setTextWithAffixes.
     */
    private static void fill(View popup, String name, String lat, String lng, String radius) {
        ((EditText) popup.findViewById(R.id.txtName)).setText(name);
        ((EditTextEx) popup.findViewById(R.id.txtLatitude)).setTextWithAffixes(lat);
        ((EditTextEx) popup.findViewById(R.id.txtLongitude)).setTextWithAffixes(lng);
        ((EditTextEx) popup.findViewById(R.id.txtRadius)).setTextWithAffixes(radius);
    }

    /** Taps the time button (unless the picker is open already) and sets the time in the picker. */
    private static void pickTime(View button, int hour, int minute) {
        if (button != null) button.performClick();
        // The picker dialog only exists after the click's work has run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the picked time reaches the button before the caller reads or saves it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() throws InterruptedException {
        // Waits for the confirm dialog and taps Yes; the caller checks the deletion's result.
        Dialog dialog = TestSupport.dialogShown();
        dialog.findViewById(R.id.btnYes).performClick();
    }

    /**
     * Inserts straight into the database with fixed coordinates, a 50 m radius, all seven days and
     * the whole day from 00:00 to 23:59. poi and picture are 0 for none; a nonzero ID puts the
     * geonote into that owner's group. Returns the new row ID.
     */
    static int insertGeonote(String name, int poi, int picture) {
        return RoutesService.database.insertGeonote(name, "", "", 52.52, 13.40, 50d, false, false, true, false,
                new Date().getTime(), true, true, "1111111", "00:00", "23:59", -1L, 0, false, poi, picture).intValue();
    }

    /**
     * Reads through doubleOf and truncates, so integer columns such as ID and the flags come out
     * exact.
     */
    static long longOf(String name, String column) {
        return (long) doubleOf(name, column);
    }

    static double doubleOf(String name, String column) {
        // The column name is pasted into the SQL, while the name is a bound argument. The first
        // matching row is used; with no match the cursor has no row and getDouble throws.
        try (Cursor row = RoutesService.database.query("SELECT " + column + " FROM Geonotes WHERE Name=?", new String[] {name})) {
            row.moveToFirst();
            return row.getDouble(0);
        }
    }

    private static String describe(String name) {
        // Builds one line from the first row with this name, in a fixed column order, so a whole
        // saved geonote is compared in one assert.
        try (Cursor g = RoutesService.database.query("SELECT * FROM Geonotes WHERE Name=?", new String[] {name})) {
            g.moveToFirst();
            return g.getString(g.getColumnIndex("message")) + " " + g.getDouble(g.getColumnIndex("lat")) + " "
                    + g.getDouble(g.getColumnIndex("lng")) + " " + g.getDouble(g.getColumnIndex("radius"))
                    + " ownEnter=" + g.getInt(g.getColumnIndex("ownEnter")) + " ownLeave=" + g.getInt(g.getColumnIndex("ownLeave"))
                    + " " + g.getString(g.getColumnIndex("activatedDays")) + " " + g.getString(g.getColumnIndex("activatedFrom"))
                    + "-" + g.getString(g.getColumnIndex("activatedTo")) + " sound=" + g.getInt(g.getColumnIndex("soundAlert"))
                    + " type=" + g.getInt(g.getColumnIndex("displayType")) + " displayed=" + g.getInt(g.getColumnIndex("displayed"));
        }
    }
}
