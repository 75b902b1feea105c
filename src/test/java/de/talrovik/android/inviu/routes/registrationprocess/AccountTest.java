package de.talrovik.android.inviu.routes.registrationprocess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.StandInServer;
import de.talrovik.android.inviu.routes.TestSupport;

/** The account jobs of the first start and the account settings, against the stand-in sign-in service and web API. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void freshStart() throws Exception {
        TestSupport.freshApp();
        StandInServer.reset();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void loginSavesTheCredentialsAndOpensRegistration() throws Exception {
        StandInServer.post("/stand-in/accounts", "{\"username\":\"anna@example.org\",\"password\":\"secret1\"}");

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("anna@example.org");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();

        TestSupport.idleUntil("the registration screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna@example.org", AppMain.preferences.getString("edit_username", ""));
        assertEquals("secret1", AppMain.preferences.getString("edit_password", ""));
        assertEquals(1, StandInServer.received("login").length());
    }
}
