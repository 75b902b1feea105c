/*
 * All state is static and shared by every caller. isValid runs check, which stores the rejection
 * reason, the measured acceleration and altitude change and the time offset. getTimeOffset reads
 * that offset back, so it belongs to the fix last passed to isValid. The comparison with the
 * previous fix depends on lastFixTime, which the caller updates after a valid fix. shouldRecord
 * depends only on the point given to setLastRecordedLocation.
 */
package de.talrovik.android.inviu.routes;

import android.location.Location;
import android.os.SystemClock;

/**
 * Filter for the GPS fixes that RoutesService receives. isValid decides whether a fix is used at
 * all and keeps the reason of the last rejection (and the acceleration and altitude change it
 * measured) for the debug view of Main; shouldRecord decides whether a valid fix may become a
 * route point; getTimeOffset corrects the fix time of receivers that report dates a whole GPS week
 * rollover (1024 weeks) in the past.
 */
public class FilterMode {

	/**
	 * NONE means the fix was accepted; any other value names the first test in check that failed,
	 * in the order POSITION0, FIX, ACCURACY, DOP, TIME, DISTANCE, ACCELERATION, ALTITUDE.
	 */
	public static enum RejectionReason {NONE, POSITION0, FIX, DISTANCE, ACCURACY, TIME, ACCELERATION, ALTITUDE, DOP};

	/** A 3D fix (position and altitude) needs at least four satellites. */
	private static final int MIN_SATELLITES = 4;
	/** Fixes less accurate than this (m) are not used. */
	private static final float MAX_ACCURACY = 100f;
	/** HDOP and VDOP above this are "poor"; 0 means that no NMEA GSA sentence was read yet. */
	private static final double MAX_DOP = 20;
	/** Speed (m/s, 300 km/h) that no jump between two fixes may need, accuracy of both aside. */
	private static final double MAX_SPEED = 300 / 3.6;
	/** Change of speed (m/s per s, about 1 g) that no vehicle reaches. */
	private static final double MAX_ACCELERATION = 10;
	/** Change of altitude (m per s) that no vehicle reaches. */
	private static final double MAX_CLIMB = 50;
	/** A previous valid fix older than this (ms, elapsed time) is not compared with the new one. */
	private static final long MAX_FIX_GAP = 60 * 1000;
	/** One GPS week number rollover, 1024 weeks in ms. */
	private static final long ROLLOVER = 1024L * 7 * 24 * 60 * 60 * 1000;

	/** Elapsed time (SystemClock.elapsedRealtime) of the last valid fix, set by RoutesService. */
	public static long lastFixTime = 0;
	/**
	 * Result of the latest isValid call, NONE after an accepted fix.
	 */
	public static RejectionReason rejectionReason = RejectionReason.NONE;
	/** Change of speed (m/s per s) between the last two fixes that were compared. */
	public static double acceleration = 0;
	/** Change of altitude (m) between the last two fixes that were compared. */
	public static double altitude = 0;

	/**
	 * Set by check only for fixes that pass the single-fix tests; fixes rejected before that leave
	 * the value of an earlier fix.
	 */
	private static long timeOffset = 0;
	/**
	 * null until the first point is recorded and again after setLastRecordedLocation(null), which
	 * makes shouldRecord accept any fix.
	 */
	private static Location lastRecordedLocation;

	/**
	 * Checks the new fix on its own (position, satellites used in the fix, accuracy, DOP) and, when
	 * the previous valid fix is known and recent, against it (time, distance, acceleration,
	 * altitude).
	 */
	public static boolean isValid(Location previous, Location location, int satellitesInFix, double hdop, double vdop) {
		rejectionReason = check(previous, location, satellitesInFix, hdop, vdop);
		return rejectionReason == RejectionReason.NONE;
	}

	private static RejectionReason check(Location previous, Location location, int satellitesInFix, double hdop, double vdop) {
		if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) return RejectionReason.POSITION0;
		if (satellitesInFix < MIN_SATELLITES) return RejectionReason.FIX;
		// A fix that reports no accuracy is not rejected here.
		if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY) return RejectionReason.ACCURACY;
		// A DOP of 0 (no GSA read yet) always passes.
		if (hdop > MAX_DOP || vdop > MAX_DOP) return RejectionReason.DOP;

		// whole rollover periods that the fix time lies behind the device clock
		long behind = System.currentTimeMillis() - location.getTime();
		// Only a lag above half a rollover counts, rounded to whole rollovers: a lag of one
		// rollover plus 5 s gives Math.round(1.00000…) = 1, an offset of 619315200000 ms; a few
		// seconds' lag, or a fix time ahead of the clock, gives 0.
		timeOffset = behind > ROLLOVER / 2 ? Math.round((double) behind / ROLLOVER) * ROLLOVER : 0;

		// The previous fix is unknown at 0/0 (AppMain.emptyLocation before the first fix) or when
		// the last valid fix is too old to compare, e.g. after GPS was switched off to save power.
		if (previous == null || (previous.getLatitude() == 0.0 && previous.getLongitude() == 0.0)
				|| SystemClock.elapsedRealtime() - lastFixTime > MAX_FIX_GAP) {
			return RejectionReason.NONE;
		}
		double seconds = (location.getTime() - previous.getTime()) / 1000.0;
		// A fix with the same or an earlier time than the previous one is rejected before its time
		// span is used as a divisor below.
		if (seconds <= 0) return RejectionReason.TIME;
		// Both accuracies count in the jump's favour: 2 s apart allow 166.7 m, so 200 m with 10 m
		// accuracy each leaves 180 m and is rejected, while 20 m each leaves 160 m and passes.
		if (previous.distanceTo(location) - location.getAccuracy() - previous.getAccuracy() > MAX_SPEED * seconds) {
			return RejectionReason.DISTANCE;
		}
		// Measured only when both fixes report a speed, otherwise 0; e.g. 5 to 30 m/s in 2 s is
		// 12.5 m/s² and is rejected.
		acceleration = location.hasSpeed() && previous.hasSpeed() ? Math.abs(location.getSpeed() - previous.getSpeed()) / seconds : 0;
		if (acceleration > MAX_ACCELERATION) return RejectionReason.ACCELERATION;
		altitude = location.hasAltitude() && previous.hasAltitude() ? Math.abs(location.getAltitude() - previous.getAltitude()) : 0;
		// The field keeps the whole change while the limit scales with time: 60 m in 1 s is
		// rejected, in 2 s it passes.
		if (altitude > MAX_CLIMB * seconds) return RejectionReason.ALTITUDE;
		return RejectionReason.NONE;
	}

	/**
	 * A valid fix is recorded unless it lies within its own accuracy of the last recorded point,
	 * so that a standing vehicle does not record the scatter of its fixes.
	 */
	public static boolean shouldRecord(Location location) {
		// E.g. a fix 8 m from the last point with 10 m accuracy is skipped, and at 15 m it is
		// recorded.
		return lastRecordedLocation == null || lastRecordedLocation.distanceTo(location) > location.getAccuracy();
	}

	/**
	 * Correction (ms) to add to the fix time of the last checked fix: a whole number of GPS week
	 * rollovers, or 0 when the fix time agrees with the device clock.
	 */
	public static long getTimeOffset() {
		return timeOffset;
	}

	/**
	 * The location of the point just recorded, or null when the route has ended.
	 */
	public static void setLastRecordedLocation(Location location) {
		lastRecordedLocation = location;
	}
}
