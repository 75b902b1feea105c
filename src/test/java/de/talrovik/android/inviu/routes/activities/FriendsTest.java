package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;

/** The trackables (friends) screen: list, refresh from the servers, add and edit, follow, pins, pickers. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private static final String NAME = "fleet@example.org";
    private Main main;

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
        StandInServer.post("/stand-in/accounts", "{\"username\":\"" + NAME + "\",\"password\":\"secret1\"}");
        StandInServer.post("/stand-in/devices", "{\"username\":\"" + NAME + "\",\"serial\":\"273000000000011\",\"name\":\"Berg, Anna\"}");
        StandInServer.post("/stand-in/devices", "{\"username\":\"" + NAME + "\",\"serial\":\"273000000000012\",\"name\":\"Van 2\"}");
        StandInServer.post("/stand-in/positions", "{\"serial\":\"273000000000011\",\"lat\":52.52,\"lon\":13.405,\"time\":1765700000,\"speed\":30}");
        StandInServer.post("/stand-in/positions", "{\"serial\":\"273000000000012\",\"lat\":48.137,\"lon\":11.575,\"time\":1765700100}");
        AppMain.preferences.edit().putBoolean("firstime", false).putString("edit_username_blackbox", NAME)
                .putString("edit_password_blackbox", "secret1").commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void refreshListsTheTrackablesOfTheAccount() throws Exception {
        Friends friends = open();
        friends.onItemClick(friends.findViewById(R.id.item_refreshtrackables));
        TestSupport.idleUntil("two trackables", () -> friends.getListView().getAdapter().getCount() == 2);
        ListView list = friends.getListView();
        String shown = TestSupport.textOf(list);
        assertTrue(shown, shown.contains("Berg, Anna"));
        assertTrue(shown, shown.contains("Van 2"));
    }

    private Friends open() {
        AppMain.handleMenuClick(main.findViewById(R.id.item_myblackboxes), main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Friends.class.getName(), intent.getComponent().getClassName());
        ActivityController<Friends> controller = Robolectric.buildActivity(Friends.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
