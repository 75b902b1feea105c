package de.talrovik.android.inviu.routes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** What the tests share: the state a new process of the app starts with, and waiting for the app's threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric keeps static fields from one test to the next; a new process of the app starts
     * without them. Also allows what the splash screen asks for.
     */
    public static void freshApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(app);
        AppMain.stringCache.clear();
        AppMain.lastErrorCode = null;
        AppMain.lastErrorMessage = null;
        AppMain.pendingRequestId = null;
        setStatic(SerialManager.class, "cachedSerial", "");
        AppMain.prefsEditor = AppMain.preferences.edit();
        // the map's items, view and once-per-process flags
        for (Collection<?> items : Arrays.asList(AppMain.selectedIds, AppMain.errorCodes, AppMain.integerIds,
                AppMain.routeOrder, AppMain.visibleFriendIds, AppMain.mapItems, AppMain.geoNotePoints,
                AppMain.itemsByType.keySet(), AppMain.friendImageResIds.keySet(), AppMain.locations, AppMain.trackPoints,
                AppMain.friendPoints, AppMain.searchResultPoints, AppMain.bitmapById.keySet())) {
            items.clear();
        }
        AppMain.lastGeoPoint = null;
        AppMain.emptyLocation = new Location("");
        AppMain.homePosition = null;
        AppMain.lastMapCenter = null;
        AppMain.defaultZoomLevel = 15;
        AppMain.filterMap = AppMain.MapFilter.NONE;
        AppMain.ready = true;
        AppMain.pendingConfirm = null;
        AppMain.isLoggedIn = false;
        Main.searchActive = false;
        Main.busy = false;
        setStatic(Main.class, "activeDialog", null);
        setStatic(AppMain.class, "counterDecremented", false);
        setStatic(RoutesService.class, "gpsEnabled", false);
        RoutesService.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Closes the database that the services opened, as the end of the process would. */
    public static void closeDatabase() {
        if (RoutesService.database != null) RoutesService.database.close();
        RoutesService.database = null;
    }

    /** Runs the main looper until the condition holds: the app's threads post their results to it. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("waited 10 s for " + what);
    }

    /** Waits for a dialog to be shown and returns it. */
    public static Dialog dialogShown() throws InterruptedException {
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** All the text that a view shows, its children's included. */
    public static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
