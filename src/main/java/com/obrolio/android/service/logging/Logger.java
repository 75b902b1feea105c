package com.obrolio.android.service.logging;

import android.content.Context;
import android.util.Log;

/**
 * Log of the PIN clock and its upload service. Between initialize() and stop() each entry goes to
 * the Android log under its tag, with the level as the Android log priority (e.g. 4 = INFO);
 * entries made while the logger is stopped are dropped.
 */
public class Logger {

    private final String packageName;
    private boolean running;

    public Logger(Context context) {
        packageName = context.getPackageName();
    }

    public void initialize() {
        running = true;
        log(Log.INFO, packageName, "logging started");
    }

    public void stop() {
        log(Log.INFO, packageName, "logging stopped");
        running = false;
    }

    public void log(int level, String tag, String message) {
        if (running) {
            Log.println(level, tag, String.valueOf(message));
        }
    }

    /**
     * Logs the exception with its stack trace as an error of the given class and method.
     */
    public void logException(String className, String method, Throwable throwable) {
        if (running) {
            Log.e(className, String.valueOf(method), throwable);
        }
    }
}
