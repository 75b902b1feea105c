/*
 * Callers push the latest values through the three setters, and filter() reads them at call time,
 * so a Result reflects whatever was set last; all three values start at 0.
 */
package com.obrolio.android.gps.location.filter;

import android.app.Activity;
import android.location.Location;

/**
 * Judges a GPS location by the satellites used in the fix and the dilution of precision of the
 * latest NMEA data: a fix is three-dimensional when at least four satellites are used and the
 * location has an altitude, unless the NMEA data gave a horizontal precision (HDOP) without a
 * vertical one (VDOP), which a receiver reports for a two-dimensional fix only.
 */
public class GpsFilter {

    private int satelliteCount;
    private double hdop;
    private double vdop;

    public GpsFilter(Activity activity) {
        // the judgement needs nothing from the activity
        super();
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    public void setVdop(double vdop) {
        this.vdop = vdop;
    }

    public Result filter(Location location) {
        // For example, 5 satellites, an altitude, hdop 1.2 and vdop 0 give false. With vdop 1.8,
        // or with hdop also 0, the same inputs give true.
        return new Result(satelliteCount >= 4 && location.hasAltitude() && !(hdop > 0 && vdop == 0));
    }

    /**
     * The judgement of one location.
     */
    public static class Result {
        /**
         * Fixed at construction; the package-private constructor means only GpsFilter creates
         * results.
         */
        private final boolean fix3D;

        Result(boolean fix3D) {
            this.fix3D = fix3D;
        }

        public boolean isFix3D() {
            return fix3D;
        }
    }
}
