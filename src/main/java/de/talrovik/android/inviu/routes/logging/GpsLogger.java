/*
 * Appends one semicolon-separated row per location fix to gpsdata.csv in the app's files folder,
 * and writes a header row first when the file is empty. Logging happens only while Main.initDone
 * is false. Each row compares the fix with the previously logged one held in lastLocation, adding
 * the time gap, distance, an average speed and an acceleration estimate. A fix with no predecessor
 * produces no row and only becomes the reference for the next one. The writer is opened lazily in
 * append mode and flushed after every call.
 */
package de.talrovik.android.inviu.routes.logging;

import android.location.Location;
import android.util.Log;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.GpsParser;
import de.talrovik.android.inviu.routes.activities.Main;

import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;

public class GpsLogger {
	
	/**
	 * Formats the time gap with at most four decimals, so 1500 ms is written as 1.5.
	 */
	private static NumberFormat formatter = NumberFormat.getInstance();
	public static Location lastLocation;
	private static File logFile;
	private static FileWriter writer;
	
	static {
		formatter.setMaximumFractionDigits(4);
	}

	public static void log(Location location, boolean isUsed) {

		if (!Main.initDone) {
			try {

				if (!logFileExists()) {
					openLogFile();
				}

				// A null location is the header request from openLogFile; that nested call also
				// sets lastLocation to null.
				if (location == null) {
					getWriter().write(
							"GPS Time; Time difference (to previous point); Latitude; " +
							"Longitude; Bearing; Speed (km/h); Accuracy; Altitude; Provider; NMEA fix; " +
							"HDOP; VDOP; PDOP; SatCount; SatUsedInfix; Distance to previous received GPS coordinate (meters); " +
							"Calculated average speed between this coord and the previous coord;"+
							" Calculated acceleration necessary to reach this speed after 50% of the time gap between this coord and the previous coord; " +
							"Recorded" +
							"\n");
					
				} else if(lastLocation!=null) {
				
				
				// Speed is converted from m/s to km/h, so 10 m/s is written as 36.0. The trailing
				// helpers each append their own separator, and isUsed adds "true" or nothing.
				getWriter().write(location.getTime()+";"+
						formatter.format(((double)(location.getTime()-lastLocation.getTime()))/1000) + ";"+
						location.getLatitude()+ ";"+
						location.getLongitude()+ ";"+
						location.getBearing()+ ";"+
						(location.getSpeed() * 60 * 60 / 1000f)+ ";"+
						location.getAccuracy()+ ";"+
						location.getAltitude()+ ";"+
						location.getProvider()+ ";"+
						GpsParser.getSatelliteCount()+ ";"+
						GpsParser.getHdop()+ ";"+
						GpsParser.getVdop()+ ";"+
						GpsParser.getPdop()+ ";"+
						AppMain.retryCount+ ";"+
						AppMain.routeMode+ ";"+
						distanceSincePrevious(location)+
						averageSpeed(location)+
						requiredAcceleration(location)+
						(isUsed?isUsed:"") +
						"\n"
				);
				
				}
				getWriter().flush();

			} catch (Exception e) {
				Log.e(GpsLogger.class.getName(), "Error writing to the Log file",
						e);
			}
			
			// This runs even when no row was written, so the first fix becomes the reference for
			// the next one.
			lastLocation=location;
		}
	}

	private static void openLogFile() {
		try {
			logFile = new File(AppMain.appContext.getFilesDir(), "gpsdata.csv");
			writer = new FileWriter(logFile, true);

			// An empty file, whether new or existing, gets the header row through log(null,
			// false).
			if (logFile.length() == 0) {
				log(null, false);
			}
		} catch (Exception e) {
			Log.e(GpsLogger.class.getName(), "Error checking the Log file", e);
		}
	}

	private static FileWriter getWriter() {
		if (writer == null) {
			openLogFile();
		}

		return writer;
	}

	private static Boolean logFileExists() {
		try {
			if (logFile == null) {
				logFile = new File(AppMain.appContext.getFilesDir(), "gpsdata.csv");
			}

			return logFile.exists();

		} catch (Exception e) {
			Log.e(AppMain.class.getName(), "Error checking the Log file", e);
		}

		return false;
	}
	
	private static String distanceSincePrevious(Location current){
		try{
			return Float.toString(Math.abs(current.distanceTo(lastLocation)))+";";
		} catch(Exception e){
			AppMain.logException(e);
			return "INVALID;";
		}
	}
	
	private static String averageSpeed(Location current){
		try{
			// Counts whole seconds only: 100 m over 4900 ms counts as 4 s and gives 25.0 m/s.
			int timeElapsed = (int) ((current.getTime()-lastLocation.getTime())/1000);
			return Float.toString(Math.abs(current.distanceTo(lastLocation))/timeElapsed)+";";
		} catch(Exception e){
			AppMain.logException(e);
			return "INVALID;";
		}
	}
	
	private static String requiredAcceleration(Location current){
		try{
			// Half of the whole-second gap: 4900 ms gives 2.0 s. With 100 m and a previous speed
			// of 10 m/s the result is |(100 / 2 - 10) / 2| = 20.0.
			float timeElapsed = (float) ((current.getTime()-lastLocation.getTime())/1000/2f);
			return Float.toString(Math.abs(((int) current.distanceTo(lastLocation)/timeElapsed-lastLocation.getSpeed())/timeElapsed))+";";
		} catch(Exception e){
			AppMain.logException(e);
			return "INVALID;";
		}
	}
	
}
