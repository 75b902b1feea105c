package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.M2MHelperTest.count;
import static de.talrovik.android.inviu.routes.M2MHelperTest.nextCycle;
import static de.talrovik.android.inviu.routes.M2MHelperTest.queue;
import static de.talrovik.android.inviu.routes.M2MHelperTest.received;
import static de.talrovik.android.inviu.routes.M2MHelperTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPackageManager;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.M2MHelperTest;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The Messages screen: jobs and messages from the fleet server, their popup, answers and deletion. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
    }

    /**
     * Closes the database that the app opened, so the next test's freshApp starts without a
     * leftover open connection.
     */
    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    /**
     * Two jobs arrive in one cycle. The first is opened from its notification and accepted, and
     * the second is opened from the list and rejected. The next cycle sends both answers to the
     * server.
     */
    @Test
    public void openedJobIsReadAcceptIsSentAndOffersTheRouteRejectIsSentAndHidden() throws Exception {
        M2MHelperTest.startApp(true);
        queue("56F", "T-1", "3600", "Deliver pallets", "J-1", "Dock 4");
        queue("NGF", "T-1", "1340500", "5252000");
        queue("56F", "T-2", "3600", "Collect boxes", "J-2", "");
        nextCycle();
        until("two jobs", () -> count("SELECT * FROM Jobs WHERE type='J'") == 2);
        // Looks up T-1's row ID while both rows exist, so the later state checks can target that
        // job by ID.
        int accepted = id("T-1");

        // the user taps the job's notification
        Intent tapped = shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Building the screen with the notification's saved intent opens the job that the
        // notification belongs to, not just the plain list.
        ActivityController<Messages> controller = Robolectric.buildActivity(Messages.class, tapped).setup();
        Messages messages = controller.get();
        TestSupport.idleUntil("the list", () -> rows(messages) == 2);
        // Focus is delivered before the popup check, because the popup is only asserted to be
        // showing after the window has gained focus.
        controller.windowFocusChanged(true);
        assertTrue(Messages.messagePopup.isShowing());
        assertEquals(1, count("SELECT * FROM Jobs WHERE state=1 AND ID=" + accepted));

        popup(R.id.ivAccept).performClick();
        // The accept button asks for confirmation first. Only after Yes is the row state 2 with
        // serverState CONFIRMED.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(1, count("SELECT * FROM Jobs WHERE state=2 AND serverState='CONFIRMED' AND ID=" + accepted));
        // Once accepting is confirmed, the newest dialog is a second one that offers a route to
        // the job. Yes adds two map items and starts Main.
        Dialog planRoute = ShadowDialog.getLatestDialog();
        assertTrue(planRoute.isShowing());
        planRoute.findViewById(R.id.btnYes).performClick();
        assertEquals(2, AppMain.mapItems.size());
        assertEquals(Main.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());

        // the other job is opened from the list and rejected
        ActivityController<Messages> again = Robolectric.buildActivity(Messages.class).setup();
        TestSupport.idleUntil("the list", () -> rows(again.get()) == 2);
        row(again.get(), id("T-2")).performClick();
        popup(R.id.ivAccept).performClick();
        // No on the first dialog does not simply cancel. It leads to a further dialog, and Yes
        // there rejects the job, which takes it off the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("the list without it", () -> rows(again.get()) == 1);

        nextCycle();
        // Both answers count as taken once their rows reach PROCESSED or DELETED. The rejected row
        // stays in the table with state 6 and is hidden from the list.
        until("both answers taken", () -> count("SELECT * FROM Jobs WHERE serverState IN ('PROCESSED', 'DELETED')") == 2);
        String sent = received("m2m_text").toString();
        assertTrue(sent, sent.contains("[\"56F\",\"T-1\",\"CONFIRMED\"]"));
        assertTrue(sent, sent.contains("[\"56F\",\"T-2\",\"REJECTED\"]"));
        assertEquals(1, count("SELECT * FROM Jobs WHERE state=6 AND ID=" + id("T-2")));
    }

    /**
     * Logs in a user who holds the messenger role, opens the list from Main's toolbar, and checks
     * one icon per type and state. It then sorts by text through the sort popup.
     */
    @Test
    public void toolbarOpensTheListWithIconsByTypeAndStateAndTheSortPopupReorders() throws Exception {
        StandInServer.post("/stand-in/accounts", "{\"username\":\"anna@example.org\",\"password\":\"secret1\"}");
        StandInServer.post("/stand-in/roles", "{\"username\":\"anna@example.org\",\"roles\":[15]}");
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_username", "anna@example.org")
                .putString("edit_password", "secret1").commit();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // The role flag is set from the server's answer. Pausing and resuming Main afterwards
        // makes the toolbar pick up the flag, so the messages button is visible.
        TestSupport.idleUntil("the messenger role", () -> AppMain.preferences.getBoolean("isMessengerRoleActivated", false));
        main.pause().resume();
        // Seven rows are inserted, but the list is expected to show five. The S row and the
        // rejected job are not listed.
        int newJob = insert("J", "Delta", 0, null);
        int acceptedJob = insert("J", "Alpha", 2, "CONFIRMED");
        int newMessage = insert("M", "Charlie", 0, null);
        int readMessage = insert("M", "Echo", 1, null);
        int sending = insert("CM", "Bravo", 1, "SEND");
        insert("S", "Status", 0, null);
        insert("J", "Rejected", 3, "REJECTED");

        View button = main.get().findViewById(R.id.item_mymessages);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Opens Messages with exactly the intent that Main started, so the test follows the
        // toolbar's path.
        Messages messages = Robolectric.buildActivity(Messages.class, opened).setup().get();
        TestSupport.idleUntil("the list", () -> rows(messages) == 5);
        assertEquals(R.drawable.icon_routes_job_new, icon(messages, newJob));
        assertEquals(R.drawable.icon_routes_job_accepted_glow, icon(messages, acceptedJob));
        assertEquals(R.drawable.icon_routes_message_new, icon(messages, newMessage));
        assertEquals(R.drawable.icon_routes_message, icon(messages, readMessage));
        assertEquals(R.drawable.icon_routes_send_message, icon(messages, sending));

        messages.findViewById(R.id.item_messages_sortmessages).performClick();
        View text = messages.sortPopup.getContentView().findViewById(R.id.text);
        // Chooses the text option in the sort popup. After Set, the rows come out alphabetically:
        // Alpha, Bravo, Charlie, Delta, Echo.
        text.findViewById(R.id.radio_selection).performClick();
        messages.sortPopup.getContentView().findViewById(R.id.btnSet).performClick();
        TestSupport.idleUntil("the sorted list", () -> rows(messages) == 5 && texts(messages).startsWith("Alpha"));
        assertEquals("Alpha Bravo Charlie Delta Echo", texts(messages));
    }

    /**
     * Deletes one row from its popup, then the checked rows, then all rows. New and accepted jobs
     * survive both bulk deletes, and the unlisted S row is never touched.
     */
    @Test
    public void deleteOneSelectedAndAllKeepNewAndAcceptedRows() throws Exception {
        // A database of its own, without starting the app, so only the rows inserted here exist.
        RoutesService.database = new RouteDatabase();
        int newJob = insert("J", "new job", 0, null);
        insert("J", "accepted job", 2, "CONFIRMED");
        int readJob = insert("J", "read job", 1, null);
        int first = insert("M", "first", 1, null);
        insert("M", "second", 1, null);
        insert("S", "status", 0, null);
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        TestSupport.idleUntil("the list", () -> rows(messages) == 5);

        row(messages, first).performClick();
        popup(R.id.btnDelete).performClick();
        TestSupport.idleUntil("one row less", () -> rows(messages) == 4);

        // Checks both the new and the read job. After the confirmed delete only the read one is
        // gone: the list drops from 4 rows to 3, and the new job's row is still in the table.
        row(messages, newJob).findViewById(R.id.checkbox_holder).performClick();
        row(messages, readJob).findViewById(R.id.checkbox_holder).performClick();
        messages.findViewById(R.id.item_messages_deleteselected).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("the read job gone", () -> rows(messages) == 3);
        assertEquals(1, count("SELECT * FROM Jobs WHERE ID=" + newJob));

        // Delete-all leaves 2 of the 3 listed rows. The remaining message goes, while the new and
        // the accepted job stay.
        messages.findViewById(R.id.item_messages_deleteall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        TestSupport.idleUntil("the new and accepted jobs only", () -> rows(messages) == 2);
        assertTrue(texts(messages).contains("new job") && texts(messages).contains("accepted job"));
        assertEquals(1, count("SELECT * FROM Jobs WHERE type='S'"));
    }

    /**
     * One job with a position, opened again for each popup action. The actions are map, geonote,
     * POI, geo intent and reply.
     */
    @Test
    public void popupShowsTheJobOnTheMapAndMakesAGeonoteAPoiAGeoIntentAndAReply() throws Exception {
        // Marks the app as set up before Main is built from the map intent further down.
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
        RoutesService.database = new RouteDatabase();
        // Position 52.52, 13.405 and state 1. These coordinates are what the map, POI and geo
        // checks below expect to see again.
        int job = RoutesService.database.insertJob("J", "J-1", "T-1", "Deliver", "Dock 4", 52.52, 13.405, 3600, 1, "", null, false, 0).intValue();
        // Registers an activity that views geo: URIs, so there is a handler for the navigation
        // button's intent.
        installMapsApp();

        // Each action starts from a freshly built screen and a new row click, so every button is
        // pressed on a newly shown popup.
        Messages messages = open(job);
        popup(R.id.ivShow).performClick();
        Intent map = shadowOf(messages).getNextStartedActivity();
        assertEquals(Main.class.getName(), map.getComponent().getClassName());
        Robolectric.buildActivity(Main.class, map).setup();
        TestSupport.idleUntil("the job's marker", () -> AppMain.friendPoints.size() == 1);
        // The marker stores microdegrees: 52.52 times 1,000,000 gives 52520000.
        assertEquals(52520000, AppMain.friendPoints.get(0).getLatitudeE6());

        messages = open(job);
        popup(R.id.btnCreateGeonote).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        messages = open(job);
        popup(R.id.btnCreatePOI).performClick();
        assertEquals(52.52, AppMain.latitudeBase, 0.000001);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        messages = open(job);
        popup(R.id.btnStartNavigon).performClick();
        Intent geo = shadowOf(messages).getNextStartedActivity();
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:52.52,13.405"));

        messages = open(job);
        popup(R.id.ivSend).performClick();
        Intent reply = shadowOf(messages).getNextStartedActivity();
        assertEquals(StatusTextConversation.class.getName(), reply.getComponent().getClassName());
        // The reply screen receives the job's row ID as parentId, which ties the conversation to
        // this job.
        assertEquals(job, reply.getIntExtra("parentId", 0));
    }

    /**
     * Routing to a job from its popup makes the next cycle send an ETA record for that job.
     */
    @Test
    public void aRouteToAJobSendsItsEtaOnTheCycle() throws Exception {
        M2MHelperTest.startApp(true);
        queue("56F", "T-9", "3600", "Pick up", "J-9", "");
        queue("NGF", "T-9", "1340500", "5252000");
        nextCycle();
        // Waits until the position record has been applied to the row, because routing needs the
        // job's coordinates.
        until("the job and its position", () -> count("SELECT * FROM Jobs WHERE lat=52.52") == 1);

        Messages messages = open(id("T-9"));
        popup(R.id.btnNavigateToMessage2).performClick();
        assertEquals(Main.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, AppMain.mapItems.size());
        nextCycle();
        until("the ETA line", () -> received("m2m_text").toString().contains("ETA"));
        // The first m2m_text object is the ETA. Its fields hold the T-number at index 1, a
        // fourteen-digit value at index 2 and "100" at index 4.
        JSONArray eta = received("m2m_text").getJSONObject(0).getJSONArray("fields");
        assertEquals("T-9", eta.getString(1));
        assertTrue(eta.getString(2), eta.getString(2).matches("\\d{14}"));
        assertEquals("100", eta.getString(4));
    }

    /**
     * With a limit of 1 second, the job queued with "1" in place of "3600" expires, and the job
     * set to state 4 is old enough to drop. Opening the list removes both rows and their
     * notifications.
     */
    @Test
    public void expiredRowsAndLongDoneRowsLeaveTheListWithTheirNotifications() throws Exception {
        AppMain.preferences.edit().putInt("list_deletejobstime_new", 1).commit();
        M2MHelperTest.startApp(true);
        queue("56F", "T-1", "1", "Expires at once", "J-1", "");
        queue("56F", "T-2", "3600", "Stays", "J-2", "");
        queue("56F", "T-3", "3600", "Done", "J-3", "");
        nextCycle();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        until("three jobs", () -> count("SELECT * FROM Jobs WHERE type='J'") == 3
                && shadowOf(notifications).getAllNotifications().size() >= 3);   // each is shown after its row
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        RoutesService.database.updateJobStateById(id("T-3"), 4);
        // Waits past the 1-second limit, so both the expiring job and the done job are over it
        // when the list loads.
        Thread.sleep(1500);

        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        TestSupport.idleUntil("the list", () -> rows(messages) == 1);
        assertEquals("Stays", ((TextView) row(messages, id("T-2")).findViewById(R.id.message_description)).getText().toString());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * 30 * 24 * 60 * 60 is 2,592,000 seconds. A done job inserted just now is far inside that
     * limit, so it stays both listed and stored.
     */
    @Test
    public void aDoneJobIsKeptFor30DaysWhenThatIsChosen() throws Exception {
        RoutesService.database = new RouteDatabase();
        AppMain.preferences.edit().putInt("list_deletejobstime_new", 30 * 24 * 60 * 60).commit();
        int done = insert("J", "Done", 4, null);
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        TestSupport.idleUntil("the list", () -> rows(messages) == 1);
        assertEquals(1, count("SELECT * FROM Jobs WHERE ID=" + done));
    }

    /**
     * Stores the text in both the third and the fifth argument, so the row shows it whichever
     * field the row reads. Coordinates are 0, the 3600 is fixed, and the state and serverState
     * come from the caller. Returns the new row's ID.
     */
    static int insert(String type, String text, int state, String serverState) {
        return RoutesService.database.insertJob(type, "", text, "", text, 0, 0, 3600, state, "", serverState, false, 0).intValue();
    }

    /**
     * Waits only until at least one row is shown, then clicks the job's row, which sets
     * Messages.messagePopup for popup() to use.
     */
    static Messages open(int job) throws InterruptedException {
        Messages messages = Robolectric.buildActivity(Messages.class).setup().get();
        TestSupport.idleUntil("the list", () -> rows(messages) > 0);
        row(messages, job).performClick();
        return messages;
    }

    /** Another app on the device that shows geo: places. */
    static void installMapsApp() {
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(maps, geo);
    }

    /**
     * Returns the resource ID the row's image drawable was created from, so icons are compared as
     * resource IDs rather than as bitmaps.
     */
    static int icon(Messages messages, int id) {
        return shadowOf(((ImageView) row(messages, id).findViewById(R.id.message_image)).getDrawable())
                .getCreatedFromResId();
    }

    /** The texts of the rows, in the order the list shows them. */
    static String texts(Messages messages) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list(messages).getChildCount(); i++) {
            // Separators carry no tag and are skipped, so only job rows add text, joined with
            // single spaces.
            if (list(messages).getChildAt(i).getTag() == null) continue;
            texts.append(texts.length() == 0 ? "" : " ")
                    .append(((TextView) list(messages).getChildAt(i).findViewById(R.id.message_text)).getText());
        }
        return texts.toString();
    }

    /**
     * Finds a row by its tno column and returns the first match's ID. The try-with-resources block
     * closes the cursor after it is read.
     */
    static int id(String tno) {
        try (Cursor job = RoutesService.database.query("SELECT ID FROM Jobs WHERE tno='" + tno + "'")) {
            job.moveToFirst();
            return job.getInt(0);
        }
    }

    /** The list of the screen (Messages or StatusText). */
    static TableLayout list(Activity screen) {
        View messages = screen.findViewById(R.id.messagelist);
        return (TableLayout) (messages != null ? messages : screen.findViewById(R.id.statuslist));
    }

    /** The rows a list shows (each tagged with its job's ID; the separators have no tag). */
    static int rows(Activity screen) {
        // Runs pending main-looper work first, so rows posted by the screen are in the layout
        // before they are counted. Inside idleUntil this is what lets the count change between
        // polls.
        shadowOf(Looper.getMainLooper()).idle();
        int rows = 0;
        for (int i = 0; i < list(screen).getChildCount(); i++) if (list(screen).getChildAt(i).getTag() != null) rows++;
        return rows;
    }

    static View row(Activity screen, int id) {
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            // Tags are compared as Integer objects, so a row only matches when its tag is an
            // Integer equal to the job ID.
            if (Integer.valueOf(id).equals(list(screen).getChildAt(i).getTag())) return list(screen).getChildAt(i);
        }
        // Fails the test with the job ID when no row carries that tag, instead of returning null
        // to the caller.
        throw new AssertionError("no row for job " + id);
    }

    /**
     * Reads the static Messages.messagePopup, so it looks in the popup last shown by any Messages
     * screen, which is the one the preceding row click opened.
     */
    static View popup(int id) {
        return Messages.messagePopup.getContentView().findViewById(id);
    }
}
