/*
 * Helpers shared by the Robolectric tests. freshApp puts the app's static state back to how a new
 * process starts, endLastFleetLink stops the fleet link left over from the previous test, and
 * waitFor, with idleUntil and passTimeUntil, runs the main looper while the app's own threads post
 * their results to it. The remaining helpers read dialogs and view text, check that the map is
 * centred, switch the network state and set private statics through reflection. Tests call
 * freshApp in @Before and closeDatabase in @After.
 */
package de.talrovik.android.inviu.routes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.obrolio.android.nfcservice.NfcReaderService;
import com.talrovik.android.widget.PinClockWidget;
import com.talrovik.android.widget.database.PinCodeDatabase;
import com.talrovik.android.widget.database.WidgetResources;

import de.talrovik.android.inviu.routes.activities.Friends;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.MapHelper;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.activities.RoutePlannerActivity;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider4x2;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.android.inviu.routes.util.BatteryMonitor;

/** What the tests share: the state a new process of the app starts with, and waiting for the app's threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric keeps static fields from one test to the next; a new process of the app starts
     * without them. Also allows what the splash screen asks for.
     */
    public static void freshApp() {
        // This must come first: a link still running from the last test would write into the state
        // reset below.
        endLastFleetLink();
        Application app = RuntimeEnvironment.getApplication();
        // Binds the preferences to this test's application object.
        AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Both editor fields share one editor.
        AppMain.prefsEditor = AppMain.preferencesEditor = AppMain.preferences.edit();   // as the services make it
        AppMain.stringCache.clear();
        AppMain.lastErrorCode = null;
        AppMain.lastErrorMessage = null;
        AppMain.pendingRequestId = null;
        // GeonoteAlarmsTest sorts notifications by ID and relies on them counting up from here.
        AppMain.notificationId = 10000;   // notifications are numbered from here in a new process
        FilterMode.lastFixTime = 0;
        // An empty serial makes startApp wait until the app has fetched its serial again.
        setStatic(SerialManager.class, "cachedSerial", "");
        // endLastFleetLink has already read this handler and cleared its messages, so setting it
        // to null leaves the next link to make its own.
        setStatic(M2MHelper.class, "uploadHandler", null);
        setStatic(M2MHelper.class, "connected", false);
        M2MHelper.blackboxHandler = null;
        M2MHelper.blackboxDialogShown = false;
        AppMain.refreshHandler = null;   // the crash handler of an earlier test's app
        // Clears the default uncaught exception handler so that it does not reach into an earlier
        // test's app.
        Thread.setDefaultUncaughtExceptionHandler(null);
        NonUIAlertDialog.currentActivity = null;
        M2MHelper.sentCount = 0;
        M2MHelper.notificationIds.clear();
        setStatic(Messages.class, "sortField", "timestamp");
        setStatic(Messages.class, "sortOrder", 1);
        setStatic(PinCodeDatabase.class, "instance", null);
        setStatic(PinCodeDatabase.class, "stDatabase", null);
        setStatic(WidgetResources.class, "ssoToken", null);
        setStatic(WidgetResources.class, "localeManager", null);
        setStatic(PinClockWidget.class, "clockOutTimer", null);
        NfcReaderService.alertShown = false;
        // The device has free storage (Robolectric reports none), which the database writes check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        try {   // the file provider's roots name the folders of the last test
            // FileProvider caches its path roots statically in sCache, so without this clear they
            // would still point at the previous test's folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // no position, address, planned route or route request yet
        AppMain.mainActivity = null;
        AppMain.lastPollTime = null;
        AppMain.currentPath = "";
        RoutePlannerActivity.routePoints.clear();
        setStatic(MapHelper.class, "routeLoading", false);
        setStatic(BatteryMonitor.class, "charging", false);
        setStatic(BatteryMonitor.class, "belowThreshold", false);
        // the map's items, view and once-per-process flags
        for (Collection<?> items : Arrays.asList(AppMain.selectedIds, AppMain.errorCodes, AppMain.integerIds,
                AppMain.routeOrder, AppMain.visibleFriendIds, AppMain.mapItems, AppMain.geoNotePoints,
                AppMain.itemsByType.keySet(), AppMain.friendImageResIds.keySet(), AppMain.locations, AppMain.trackPoints,
                AppMain.friendPoints, AppMain.searchResultPoints, AppMain.bitmapById.keySet())) {
            items.clear();
        }
        AppMain.homePosition = null;
        AppMain.lastMapCenter = null;
        AppMain.defaultZoomLevel = 15;
        AppMain.filterMap = AppMain.MapFilter.NONE;
        AppMain.ready = true;
        AppMain.isLoggedIn = false;
        Main.searchActive = false;
        Main.busy = false;
        setStatic(Main.class, "activeDialog", null);
        setStatic(AppMain.class, "counterDecremented", false);
        setStatic(RoutesService.class, "gpsEnabled", false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // recording: no route, no fix, no running service, GPS off, timer stopped
        AppMain.pendingConfirm = false;
        RoutesService.scheduleRecordingTimer(0);
        AppMain.pendingConfirm = null;
        // A new Location with an empty provider; GeonoteAlarmsTest watches its latitude to see
        // when a fix has been handled.
        AppMain.emptyLocation = new Location("");
        AppMain.lastLocation = null;
        AppMain.lastGeoPoint = null;
        AppMain.lastPollMillis = 0L;
        AppMain.distanceTraveled = AppMain.centerLongitude = 0;
        AppMain.markerByte = 0;
        AppMain.startDate = null;
        AppMain.retryCount = AppMain.routeMode = 0;
        AppMain.mapZoom = 0;
        AppMain.flagJ = false;   // no speed shown before the first fix
        RoutesService.instance = null;
        RoutesService.ignitionFlags = RoutesService.lastIgnitionValue = 0;
        setStatic(RoutesService.class, "locationManager", null);
        setStatic(RoutesService.class, "gpsEnabled", false);
        setStatic(RoutesService.class, "lastRecordedPoint", null);
        setStatic(RoutesService.class, "locationBusy", false);   // no fix being handled, no geonote check running
        AppMain.checkingOwnGeonotes = AppMain.checkingOtherGeonotes = false;
        setStatic(GpsParser.class, "fixTime", null);
        setStatic(GpsParser.class, "hdop", 0d);
        setStatic(GpsParser.class, "vdop", 0d);
        FilterMode.setLastRecordedLocation(null);
        setStatic(Friends.class, "sortColumn", "trackablename");
        setStatic(Friends.class, "sortReversed", 0);
        AppMain.routeItems.clear();
        // the home-screen widgets: the first stop, no trackable chosen, no parked car or trackable to show
        setStatic(RoutePlannerWidgetProvider.class, "currentIndex", 1);
        setStatic(RoutePlannerWidgetProvider4x2.class, "routeIndex", 1);
        AppMain.batteryLevel = 0;
        AppMain.isLoading = AppMain.isVisible = AppMain.vibrateEnabled = false;
        AppMain.latitudeBase = AppMain.cachedDouble = null;   // no point pressed on the map
        // settings and leisure mode: no leisure alarm yet, the power-saving hint not yet shown
        AppMain.alarmReceiver = null;
        LeisureAlarmReceiver.leisureModeActive = false;
        // Every network starts connected.
        online(true);
    }

    /**
     * Waits until the fleet link of the last test's app has ended the cycle it was in, and drops the next
     * cycles that it left on the main looper: a new process has none, and an old link would take the
     * stand-in's texts for this test into this test's database.
     */
    static void endLastFleetLink() {
        // Polls every 25 ms while any thread has a frame in M2MHelper or one of its inner classes
        // (the part of the class name before the first $), and fails after 2400 polls, which is 60
        // s.
        for (int i = 0; Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().split("\\$")[0].equals(M2MHelper.class.getName()))); i++) {
            if (i == 2400) throw new AssertionError("the last test's fleet link still runs after 60 s");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Then removes every pending message from both handlers, so that no cycle left posted
        // comes due under the next test's clock. A null handler is skipped.
        for (Handler cycles : Arrays.asList((Handler) ReflectionHelpers.getStaticField(M2MHelper.class, "uploadHandler"),
                M2MHelper.blackboxHandler)) {
            if (cycles != null) cycles.removeCallbacksAndMessages(null);
        }
    }

    /** Whether the service still handles the last fix: one that comes meanwhile is dropped. */
    public static boolean locationBusy() {
        // Reads the private static through reflection; the result is unboxed as a boolean.
        return ReflectionHelpers.getStaticField(RoutesService.class, "locationBusy");
    }

    /** The device's networks as the app reads them (Robolectric's have no type names). */
    public static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives each network a type name (WIFI or MOBILE) and sets it to connected or
        // disconnected.
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Closes the database that the services opened, as the end of the process would. */
    public static void closeDatabase() {
        // The field is set to null afterwards, so no later code gets the closed handle.
        if (RoutesService.database != null) RoutesService.database.close();
        RoutesService.database = null;
    }

    /** Runs the main looper until the condition holds: the app's threads post their results to it. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // With a zero step, idle() runs only messages that are already due; the looper's clock
        // does not move.
        waitFor(what, condition, Duration.ZERO, 400);
    }

    /** Like idleUntil, but lets the main looper's clock run on, so that delayed messages (timers) come due. */
    public static void passTimeUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, Duration.ofMillis(250), 400);
    }

    /** Runs the main looper, its clock going on by the step each time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition, Duration step, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            if (step.isZero()) shadowOf(Looper.getMainLooper()).idle();
            else shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            // The real sleep lets background threads make progress between rounds.
            Thread.sleep(25);
        }
        // The message gives the real time (400 × 25 ms = 10 s) and the app's time (step × steps,
        // for example 250 ms × 400 = 100 s for passTimeUntil and 0 s for idleUntil).
        throw new AssertionError("waited " + steps * 25 / 1000 + " s (" + step.multipliedBy(steps).getSeconds()
                + " s of the app's time) for " + what);
    }

    /** Waits for a dialog to be shown and returns it. */
    public static Dialog dialogShown() throws InterruptedException {
        // The latest dialog may be an old one that has been dismissed, so it must also be showing.
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the dialog shown last ("" when none is showing). */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Collects the text of the whole window, buttons and message together.
        return dialog != null && dialog.isShowing() ? textOf(dialog.getWindow().getDecorView()) : "";
    }

    /** Waits until the dialog shown last holds the text. */
    public static void dialogSays(String text) throws InterruptedException {
        try {
            idleUntil("a dialog saying " + text, () -> dialogText().contains(text));
        } catch (AssertionError e) {
            // Rethrows the failure with the dialog's current text attached, so the failure shows
            // what was on screen instead.
            throw new AssertionError(e.getMessage() + "; the dialog shows: " + dialogText());
        }
    }

    /** Whether the point lies in the middle of the map, to the pixel. */
    public static boolean centredOn(org.osmdroid.views.MapView map, org.osmdroid.api.IGeoPoint point) {
        android.graphics.Point p = map.getProjection().toPixels(point, null);
        // Within 1 pixel of the middle, using integer halves: for a width of 481, the middle is
        // pixel 240.
        return Math.abs(p.x - map.getWidth() / 2) <= 1 && Math.abs(p.y - map.getHeight() / 2) <= 1;
    }

    /** All the text that a view shows, its children's included. */
    public static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        // Appends a TextView's text with a newline, then walks a ViewGroup's children depth first,
        // in child order.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on owner itself, not inherited ones. The
            // null target means the field must be static, and any failure becomes an
            // AssertionError.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
