/*
 * Sends broadcasts through Robolectric's application and checks what the app's receivers do with
 * each one. A device boot starts RoutesService only when "toggle_recordRouteOnBoot" is set. A SIM
 * serial that differs from the stored one replaces it and removes the stored username and
 * password. The global-settings action copies its extras into preferences. broadcast idles the
 * main looper after sending, because Robolectric delivers broadcasts on that looper, and each test
 * starts from freshApp with external storage reported as mounted.
 */
package de.talrovik.android.inviu.routes.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The broadcasts that the app receives: the device's start, a changed SIM card and global settings. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Reports external storage as mounted for every receiver and service that these tests
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void bootStartsRecordingWhenRecordOnBootIsSet() {
        AppMain.preferences.edit().putBoolean("toggle_recordRouteOnBoot", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric records the service start without running it. The test checks the intent's
        // class and action, then runs the start itself and expects AppMain.pendingConfirm to be
        // set afterwards.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RoutesService.class.getName(), started.getComponent().getClassName());
        assertEquals(RoutesService.ACTION_FOREGROUND, started.getAction());
        Robolectric.buildService(RoutesService.class, started).create().startCommand(0, 1);
        assertTrue(AppMain.pendingConfirm);
    }

    @Test
    public void bootWithoutTheSettingStartsNothing() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // null means that no service start was recorded at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changedSimSerialRemovesTheStoredCredentials() {
        AppMain.preferences.edit().putString("sim_serial", "8949001").putString("edit_username", "anna@example.org")
                .putString("edit_password", "secret1").commit();
        // The stored serial is 8949001 and the device now reports 8949002. The receiver must store
        // the new serial and remove both credentials.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8949002");
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        assertEquals("8949002", AppMain.preferences.getString("sim_serial", ""));
        assertFalse(AppMain.preferences.contains("edit_username"));
        assertFalse(AppMain.preferences.contains("edit_password"));
    }

    @Test
    public void globalSettingsAreCopiedIntoTheSettings() {
        // Two extras are stored under other keys: "language" goes to "list_language" and
        // "fontscale" to "settingkey_general_fontscale". The rest keep their own names.
        broadcast(new Intent("de.talrovik.android.inviu.action.setGlobalSettings").putExtra("edit_maxdatabasesize", "50")
                .putExtra("language", "de").putExtra("fontscale", 1.2f).putExtra("list_unit", "Imperial")
                .putExtra("toggle_screenstate", true));
        assertEquals("50", AppMain.preferences.getString("edit_maxdatabasesize", ""));
        assertEquals("de", AppMain.preferences.getString("list_language", ""));
        // A delta of 0 demands the exact float that was sent.
        assertEquals(1.2f, AppMain.preferences.getFloat("settingkey_general_fontscale", 0), 0);
        assertEquals("Imperial", AppMain.preferences.getString("list_unit", ""));
        assertTrue(AppMain.preferences.getBoolean("toggle_screenstate", false));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
