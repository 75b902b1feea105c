/*
 * Checks the statistics screen built from a route's stored points, first in the default units and
 * again after list_unit is set to Imperial. It also checks that Main's menu opens the screen for
 * the route whose id the test puts into AppMain. Setup and teardown come from RoutesTest, and so
 * do the helpers that create routes and read texts.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.RoutesTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;

/** The statistics of one route. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsTest {

    @Before
    public void freshStart() {
        new RoutesTest().freshStart();
    }

    @After
    public void closeDatabase() {
        end();
    }

    /** The details screen as the routes screen's edit popup opens it. */
    static Activity details(int id) {
        // routeId is the only extra the screen is given, and setup() runs it through create, start
        // and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteDetails.class).putExtra("routeId", id);
        return Robolectric.buildActivity(RouteDetails.class, intent).setup().get();
    }

    /**
     * Joins the shown texts with single spaces and trims the trailing one, so the string reads in
     * the order the ids are passed.
     */
    static String shown(Activity details, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) text.append(text(details.getWindow().getDecorView(), id)).append(' ');
        return text.toString().trim();
    }

    @Test
    public void detailsComputeTheStatisticsOfThePointsInMetricAndImperialUnits() {
        // a climb of 300 m distance, a descent of 500 m, then a stop: 3 minutes, 1 of them moving between two speeds
        int id = route("Hill", T, p(52.50, 13.40, 30, 0, 0), p(52.50, 13.41, 40, 20, 300),
                p(52.50, 13.42, 35, 30, 800), p(52.50, 13.43, 35, 0, 800));
        Activity details = details(id);
        assertEquals("Hill 0:03 :00 0.8 km 4", shown(details, R.id.routename, R.id.duration, R.id.durationseconds,
                R.id.distance, R.id.distanceunit, R.id.waypoints));
        // 16 km/h is 0.8 km over the 3 minutes (0.8 / 0.05 h); the 48 on the next line is the same
        // 0.8 km over the one moving minute.
        assertEquals("0 30 16 km/h", shown(details, R.id.minspeed, R.id.maxspeed, R.id.averagespeed, R.id.averagespeedunit));
        assertEquals("0:01 :00 48", shown(details, R.id.movingtime, R.id.movingtimeseconds, R.id.averagemovingspeed));
        assertEquals("30 40 35 m", shown(details, R.id.minaltitude, R.id.maxaltitude, R.id.averagealtitude, R.id.averagealtitudeunit));
        assertEquals("0.3 0.5 km", shown(details, R.id.climbdistance, R.id.descentdistance, R.id.descentdistanceunit));

        // commit() writes at once, so the screen built next already reads Imperial.
        AppMain.preferences.edit().putString("list_unit", "Imperial").commit();
        details = details(id);
        // Converted from the metric values: 0.8 km is about 0.497 mi, 30 km/h about 18.6 mph and
        // 16 km/h about 9.9 mph, each rounded as shown.
        assertEquals("0.5 mi 19 10 mph", shown(details, R.id.distance, R.id.distanceunit, R.id.maxspeed, R.id.averagespeed,
                R.id.averagespeedunit));
        // 40 m is about 131.2 ft, and 0.3 km and 0.5 km are about 0.19 mi and 0.31 mi.
        assertEquals("131 ft 0.2 0.3", shown(details, R.id.maxaltitude, R.id.maxaltitudeunit, R.id.climbdistance, R.id.descentdistance));
    }

    @Test
    public void theMapsMenuOpensTheDetailsOfTheRouteBeingRecorded() {
        int id = route("Now", T, p(52.50, 13.40, 30, 0, 0), p(52.50, 13.41, 40, 20, 300));
        // The test stores the route id in AppMain.lastPollMillis; menu item 4 of Main then starts
        // the details screen for that route.
        AppMain.lastPollMillis = (long) id;
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onMenuItemSelected(4);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(RouteDetails.class, intent).setup().get();
        assertEquals("Now 0.3", shown(details, R.id.routename, R.id.distance));
    }
}
