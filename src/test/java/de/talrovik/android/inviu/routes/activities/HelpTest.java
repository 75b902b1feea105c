/*
 * Opens Help from Main's app menu and checks the page it loads. The HTML given to the WebView
 * through loadDataWithBaseURL must be one whole document holding a localized help text, and the
 * screen title must be the app name.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.TestSupport;

/** Help from the app menu: the help page. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        AppMain.preferences.edit().putBoolean("firstime", false).commit();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void theAppMenusHelpShowsTheHelpPage() {
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        // The app item opens the navigation panel, and the help item sits inside it.
        main.findViewById(R.id.item_app).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_layout).getVisibility());
        main.findViewById(R.id.item_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());

        Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
        // The WebView is the first child that the Help screen adds to its linGlavni layout.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.linGlavni)).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<html>"));
        // The page must contain this localized string, read through the same locale manager the
        // app uses.
        assertTrue(html.contains(AppMain.getLocaleManager().getString("help_message_390_part3")));
        assertTrue(html.endsWith("</html>"));
        // No backslash may be left in the page text.
        assertFalse(html.contains("\\"));
        // The title comes from the locale manager as well.
        assertEquals(AppMain.getLocaleManager().getString("app_name"), screen.getTitle().toString());
    }
}
