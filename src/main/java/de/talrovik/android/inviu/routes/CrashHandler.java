/*
 * The constructor captures the application context and whatever default handler is installed at
 * that moment, so the object must be created before it is itself installed as the default.
 * uncaughtException logs through AppMain, builds a report from the stack trace and AppMain's
 * parameter text, starts Main with it and finally delegates. sendBugReport is a separate step that
 * shares a report through a chooser.
 */
package de.talrovik.android.inviu.routes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.talrovik.android.inviu.routes.activities.Main;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default handler for exceptions that nothing catches, installed by the screens and services
 * that start first. It writes the exception to the app's log file, hands the report to Main (extra
 * "bugReport", where the preference list_errorreporting decides whether it is sent) and then lets
 * the handler that was there before end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Context context) {
		// The application context outlives any activity that created the handler, and with
		// FLAG_ACTIVITY_NEW_TASK it can start activities.
		this.context = context.getApplicationContext();
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		AppMain.logUnhandledException(ex);
		try {
			StringWriter stackTrace = new StringWriter();
			ex.printStackTrace(new PrintWriter(stackTrace));
			// The parameter text is appended only when AppMain.preferences is set, so a crash
			// before the preferences load still yields the stack trace.
			String report = stackTrace + "\n" + (AppMain.preferences != null ? AppMain.getParamsText(false) : "");
			Intent intent = new Intent(context, Main.class);
			intent.putExtra("bugReport", report);
			// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
			// brings an existing Main forward instead of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			// A failure to start Main is only logged, so the previous handler still runs.
			AppMain.logException(e);
		}
		// This is null when no default handler existed at construction; then Main is started but
		// the process is not ended here.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Offers the report to the user's mail app.
	 */
	public static void sendBugReport(String report, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject reads "<app name> - <dialog header>", both taken from the locale manager's
		// strings.
		intent.putExtra(Intent.EXTRA_SUBJECT, AppMain.getLocaleManager().getString("app_name") + " - "
				+ AppMain.getLocaleManager().getString("bugreport_dialogheader"));
		intent.putExtra(Intent.EXTRA_TEXT, report);
		// The chooser asks the user for a target app, with the dialog header as its title.
		activity.startActivity(Intent.createChooser(intent, AppMain.getLocaleManager().getString("bugreport_dialogheader")));
	}
}
