/*
 * A thin wrapper over android.util.Log; the start and stop markers are logged under the app's
 * package name as their tag.
 */
package com.obrolio.android.service.logging;

import android.content.Context;
import android.util.Log;

/**
 * Log of the PIN clock and its upload service, written to the Android log: each entry under its
 * tag with the level as the Android log priority (e.g. 4 = INFO), exceptions with their stack
 * trace. initialize() and stop() mark where a logging session starts and ends.
 */
public class Logger {

    private final String packageName;

    public Logger(Context context) {
        packageName = context.getPackageName();
    }

    public void initialize() {
        log(Log.INFO, packageName, "logging started");
    }

    public void stop() {
        log(Log.INFO, packageName, "logging stopped");
    }

    public void log(int level, String tag, String message) {
        // String.valueOf turns a null message into the text "null", because Log.println does not
        // accept a null message.
        Log.println(level, tag, String.valueOf(message));
    }

    /**
     * Logs the exception with its stack trace as an error of the given class and method.
     */
    public void logException(String className, String method, Throwable throwable) {
        // A null method name is logged as "null".
        Log.e(className, String.valueOf(method), throwable);
    }
}
