/*
 * Appends each message as its own line to nominatim.csv in the app's files folder, but only while
 * Main.initDone is false. The writer is opened lazily in append mode, reused across calls and
 * flushed after each line. Any failure is logged instead of thrown.
 */
package de.talrovik.android.inviu.routes.logging;

import android.util.Log;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.activities.Main;

import java.io.File;
import java.io.FileWriter;

public class NominatimLogger {
	private static File logFile;
	private static FileWriter writer;
	
	public static void log(String msg) {
		
		try{

		if (!Main.initDone) {
			if (!logFileExists()) {
				openLogFile();
			}

			getWriter().write(msg +"\n");
			getWriter().flush();
		}

	} catch (Exception e) {
		Log.e(NominatimLogger.class.getName(), "Error writing to the Log file",
				e);
	}
}

private static void openLogFile() {
	try {
		logFile = new File(AppMain.appContext.getFilesDir(), "nominatim.csv");
		writer = new FileWriter(logFile, true);

	} catch (Exception e) {
		Log.e(NominatimLogger.class.getName(), "Error checking the Log file", e);
	}
}

private static FileWriter getWriter() {
	if (writer == null) {
		openLogFile();
	}

	return writer;
}

/**
 * Creates the File object on the first call and reuses it afterwards; returns false if the check
 * throws.
 */
private static Boolean logFileExists() {
	try {
		if (logFile == null) {
			logFile = new File(AppMain.appContext.getFilesDir(), "nominatim.csv");
		}

		return logFile.exists();

	} catch (Exception e) {
		Log.e(AppMain.class.getName(), "Error checking the Log file", e);
	}

	return false;
}
}
