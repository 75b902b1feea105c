/*
 * Checks that RoutesService raises "Geonote alarm" notifications when the device's own fixes, or a
 * friend's position, cross a geonote placed at 52.52, 13.40, and that the day masks, time windows
 * and expiry hold those alarms back or replace them with an expiry notice. startService builds the
 * app and the service on Robolectric, waits for the GPS request and hands the service a satellite
 * sky. fix() then pushes a fix through the shadow location manager and waits both for the fix
 * handling and for the geonote check threads it starts. alarm() and alarms() read the shown
 * notifications back in the order they were created.
 */
package de.talrovik.android.inviu.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.talrovik.android.inviu.routes.activities.Geonotes;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

/** Geonote alarms: own and friends' positions entering or leaving geonotes, their days, times and expiry. */
@RunWith(RobolectricTestRunner.class)
public class GeonoteAlarmsTest {

    /**
     * The Robolectric application: its shadow hands out started activities and services and serves
     * as the context for the system managers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every source the shadowed media player was asked to play, in call order; the first test
     * looks for the default notification sound among them.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Timestamp of the next fix; fix() adds 30 s to it each time, so every fix is newer than the
     * one before.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void startService() throws InterruptedException {
        // freshApp must run before anything else, because it puts back the static state that the
        // previous test's app left behind.
        TestSupport.freshApp();
        AppMain.preferences.edit().putBoolean("firstime", false).putInt("seekGPSPowerSaving_new", 0).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {   // the device's speaker plays what it is given
            played.add(source);
            // Robolectric MediaInfo: a 500 ms duration and no preparation delay, so playback can
            // start at once.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // Sent as sticky, so a receiver registered later still reads a level of 80 on a scale of
        // 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));   // the device's battery
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Robolectric only records the service intent that Main starts, so it is built, created
        // and started here by hand.
        Robolectric.buildService(RoutesService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // the service turns the GPS on about a second after it starts
        for (int i = 0; i < 100 && shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        GnssStatus.Builder sky = new GnssStatus.Builder();
        // Five GPS satellites at 40 dB-Hz, all flagged as used in the fix (the eighth argument),
        // so the service already has a sky before the first fix arrives.
        for (int i = 1; i <= 5; i++) sky.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40, 10, 10, false, false, true, false, 0, false, 0);
        shadowOf(locationManager()).simulateGnssStatus(sky.build());
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void ownPositionEnteringAndLeavingAGeonoteNotifiesWithItsNoteAndSound() throws InterruptedException {
        // Active on all seven days, for the whole day, and with no expiry (-1).
        geonote("Bakery", "Buy bread", "1111111", "00:00", "23:59", -1);
        // 52.53 lies about 1.1 km north of the note (0.01° of latitude is about 1.11 km), and
        // 52.5201 lies about 11 m north of it. Entering therefore needs an earlier fix outside.
        fix(52.53);
        fix(52.5201);
        assertEquals("You entered the area of geonote Bakery", alarm(1));
        assertTrue(played.contains(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))));
        Intent detail;
        // Steps through the started activities until it reaches one that carries a "message"
        // extra; the note's detail screen ends with the note's text.
        do detail = shadowOf(app).getNextStartedActivity(); while (detail.getStringExtra("message") == null);
        assertTrue(detail.getStringExtra("message").endsWith("Buy bread"));
        // Moving back out to about 1.1 km gives the second alarm, which is the leave alarm.
        fix(52.53);
        assertEquals("You left the area of geonote Bakery", alarm(2));
    }

    @Test
    public void friendNearTheOwnPositionEntersTheOwnGeonote() throws InterruptedException {
        // The device gets a serial of its own, different from Ben's.
        SerialManager.saveSerial("273000000000001");
        int ben = RoutesService.database.insertFriend("Ben", "", "", 0, 0, "", 2, "273000000000002", 0, "", 1, "").intValue();
        // Ben stands right at 52.52, 13.40, with the current time as the time of his position.
        RoutesService.database.updateFriendLocation(ben, new Date().getTime(), 52.52, 13.40, 0, 0, 0);
        RoutesService.database.execute("UPDATE Geonotes SET Enter=1 WHERE myGeonotes=1");
        RoutesService.database.insertFriendToGeonote(ben, 1, true, false);
        // The own fix moves from about 2.2 km to about 111 m north of Ben. The test expects that
        // this move of the own position alone brings the alarm about Ben, and the expected text
        // ends with an empty geonote name.
        fix(52.54);
        fix(52.521);
        assertEquals("Ben entered the area of geonote ", alarm(1));
    }

    @Test
    public void friendLeavingAGeonoteNotifiesWithoutAnEntry() throws InterruptedException {
        int ben = RoutesService.database.insertFriend("Ben", "", "", 0, 0, "", 2, "273000000000002", 0, "", 1, "").intValue();
        int school = geonote("School", "", "1111111", "00:00", "23:59", -1);
        // Turns on both the Enter and Leave columns directly in the table, so the link's own flags
        // decide which alarm appears.
        RoutesService.database.execute("UPDATE Geonotes SET Enter=1, Leave=1, displayType=0 WHERE ID=" + school);
        RoutesService.database.insertFriendToGeonote(ben, school, false, false);   // told when Ben leaves only
        // inside lies about 11 m north of the note and outside about 1.1 km north of it.
        double[] inside = {52.5201, 13.40};
        double[] outside = {52.53, 13.40};

        // The third argument is the earlier position and the fourth the new one: going from inside
        // to outside gives "left".
        AppMain.checkGeonotesEntryExit(app, ben, inside, outside);
        assertEquals("Ben left the area of geonote School", alarm(1));
        AppMain.checkGeonotesEntryExit(app, ben, outside, inside);
        // A second exit after re-entering must bring no new alarm, and the entry in between must
        // bring none either.
        AppMain.checkGeonotesEntryExit(app, ben, inside, outside);   // shown once: the link is done
        // The real sleep and the idle give any late alarm thread time to post before the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
    }

    @Test
    public void noAlarmOutsideItsDaysOrTimesOrOnceExpiredWhichIsNotified() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Puts a 0 at index DAY_OF_WEEK - 1 (Sunday is 1, so the mask starts with Sunday). On a
        // Tuesday (3) this gives "1101111".
        String notToday = "1111111".substring(0, now.get(Calendar.DAY_OF_WEEK) - 1) + "0" + "1111111".substring(now.get(Calendar.DAY_OF_WEEK));
        // The window is 00:00–00:59 from 02:00 onward and 03:00–03:59 before that, so the current
        // time always lies outside it.
        String from = now.get(Calendar.HOUR_OF_DAY) >= 2 ? "00:00" : "03:00";
        geonote("Other days", "", notToday, "00:00", "23:59", -1);
        geonote("Other hours", "", "1111111", from, from.replace(":00", ":59"), -1);
        // Expired one minute ago.
        int expired = geonote("Expired", "", "1111111", "00:00", "23:59", now.getTimeInMillis() - 60000);
        geonote("Today", "", "1111111", "00:00", "23:59", -1);
        fix(52.53);
        fix(52.5201);
        assertEquals("You entered the area of geonote Today", alarm(1));
        // After the wait only the "Today" alarm exists, so the three other notes stayed silent on
        // entry.
        Thread.sleep(300);
        assertEquals(1, alarms().size());

        // The expiry notice comes only from this timed check and not from the fixes, so the test
        // lets the looper's clock pass a full minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // the service's minute check
        assertEquals("The geonote Expired has expired.", alarm(2));
        // The expired note ends up with displayed set to 1 in its row.
        try (android.database.Cursor row = RoutesService.database.query("SELECT displayed FROM Geonotes WHERE ID=" + expired)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void activeDaysAndTimeRangesHoldAtMidnightAndAtTheirEdges() {
        // A Saturday one second before midnight, and the Sunday midnight that follows it.
        Date saturdayNight = new GregorianCalendar(2026, Calendar.MARCH, 14, 23, 59, 59).getTime();
        Date sundayMidnight = new GregorianCalendar(2026, Calendar.MARCH, 15, 0, 0, 0).getTime();
        // The mask starts with Sunday: "1000000" is Sunday only and "0000001" is Saturday only.
        assertFalse(Geonotes.isActiveOn("1000000", saturdayNight));
        assertTrue(Geonotes.isActiveOn("1000000", sundayMidnight));
        assertTrue(Geonotes.isActiveOn("0000001", saturdayNight));

        // The end is checked to the second: 23:59 admits 23:59:00 but not 23:59:59, just as 17:30
        // admits 17:30:00 and rejects 17:30:01.
        assertTrue(Geonotes.isWithinTimeRange("00:00", "23:59", sundayMidnight));
        assertFalse(Geonotes.isWithinTimeRange("00:00", "23:59", saturdayNight));
        // A window from 22:00 to 06:00, which runs over midnight, is not taken as active at 23:00.
        assertFalse(Geonotes.isWithinTimeRange("22:00", "06:00", new GregorianCalendar(2026, Calendar.MARCH, 14, 23, 0).getTime()));
        assertTrue(Geonotes.isWithinTimeRange("08:00", "17:30", new GregorianCalendar(2026, Calendar.MARCH, 16, 8, 0).getTime()));
        assertTrue(Geonotes.isWithinTimeRange("08:00", "17:30", new GregorianCalendar(2026, Calendar.MARCH, 16, 17, 30).getTime()));
        assertFalse(Geonotes.isWithinTimeRange("08:00", "17:30", new GregorianCalendar(2026, Calendar.MARCH, 16, 7, 59, 59).getTime()));
        assertFalse(Geonotes.isWithinTimeRange("08:00", "17:30", new GregorianCalendar(2026, Calendar.MARCH, 16, 17, 30, 1).getTime()));
        // An end equal to the start does not count as after it.
        assertFalse(Geonotes.isEndAfterStart("08:00", "08:00"));
    }

    /**
     * Every note sits at 52.52, 13.40 and gets its own days, its time window and its expiry time
     * in milliseconds (-1 for none); the call returns the new row's ID.
     */
    private static int geonote(String name, String message, String days, String from, String until, long expiry) {
        return RoutesService.database.insertGeonote(name, message, "", 52.52, 13.40, 50d, false, false, true, false,
                new Date().getTime(), true, true, days, from, until, expiry, 1, false, 0, 0).intValue();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at the latitude (longitude 13.40), 30 s after the last one, handled by the service with its geonote checks. */
    private void fix(double latitude) throws InterruptedException {
        // The threads alive before the fix, so the check threads that the service starts for this
        // fix can be told apart from them.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(13.40);
        fix.setAccuracy(5);
        fix.setTime(fixTime += 30000);
        shadowOf(locationManager()).simulateLocation(fix);
        // First waits until the service has stored this latitude and is no longer busy with the
        // fix.
        TestSupport.idleUntil("the fix", () -> AppMain.emptyLocation.getLatitude() == latitude && !TestSupport.locationBusy());
        // the checks run on threads of their own, which the service has started by now
        TestSupport.idleUntil("the checks", () -> !AppMain.checkingOwnGeonotes && !AppMain.checkingOtherGeonotes
                && Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before.contains(thread.getKey())
                        && (thread.getValue().length == 0 || Arrays.stream(thread.getValue())
                                .anyMatch(frame -> frame.getClassName().startsWith(AppMain.class.getName() + "$")))));
    }

    /** The texts of the geonote alarms shown, oldest first. */
    private List<String> alarms() {
        List<String> texts = new ArrayList<>();
        StatusBarNotification[] shown = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        // The IDs count up from 10000 (set in freshApp), so sorting by ID gives the order of
        // creation. The IDs are small, so the subtraction cannot overflow.
        Arrays.sort(shown, (a, b) -> a.getId() - b.getId());
        for (StatusBarNotification one : shown) {
            Bundle extras = one.getNotification().extras;
            // Only notifications with this title count; every other notification the app shows is
            // skipped.
            if ("Geonote alarm".equals(String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                texts.add(String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        return texts;
    }

    /** Waits for the count-th geonote alarm and gives its text. */
    private String alarm(int count) throws InterruptedException {
        // Polls with idleUntil and fails after 400 rounds; the count is 1-based, so alarm(2)
        // returns alarms().get(1).
        TestSupport.idleUntil("alarm " + count, () -> alarms().size() >= count);
        return alarms().get(count - 1);
    }
}
