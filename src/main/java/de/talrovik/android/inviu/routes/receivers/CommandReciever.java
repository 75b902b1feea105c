/*
 * Starts route recording after the device has booted, and rechecks the SIM whenever its state
 * changes. Two static flags record a completed boot and mounted external storage across
 * broadcasts. Only when both are set does the receiver install the crash handler, load
 * preferences, optionally open the database and start RoutesService, and then start the leisure
 * alarm. The flags are reset before that work runs, so it happens once per boot.
 */
package de.talrovik.android.inviu.routes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.CrashHandler;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class CommandReciever extends BroadcastReceiver {
	/**
	 * Static, so the flags outlive this receiver instance; mediaMounted is only set inside the
	 * boot branch.
	 */
	private static boolean mediaMounted = false, bootCompleted = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("routes broadcast ACTION", intent.getAction());
	
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			bootCompleted = true;
			Log.e("onReceive", "CommandReciever = BOOT_COMPLETED");
			// Storage may mount later than the boot broadcast, so this blocks and polls before
			// going on.
			if(isExternalStorageMounted()) {
				mediaMounted = true;
				Log.e("onReceive", "CommandReciever = MEDIA_MOUNTED");
			}
		}
		
		if(mediaMounted && bootCompleted) {
			Log.e("onReceive", "CommandReciever = MEDIA_MOUNTED|BOOT_COMPLETED");
			mediaMounted = false;
			// Cleared first, so a later broadcast does not repeat the boot work.
			bootCompleted = false;
			
			if(AppMain.refreshHandler == null) {
				AppMain.refreshHandler = new CrashHandler(context);
				Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
			}
			
			if(AppMain.preferences == null) {
				AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			}
			
			if(AppMain.preferences.getBoolean("toggle_recordRouteOnBoot", false)) {
				//open the database, if not already open
				if(RoutesService.database == null) {
					RoutesService.database = new RouteDatabase();
				}
				// Both flags tell RoutesService and the leisure alarm that recording started
				// because of the boot.
				RoutesService.firstStart = true;
				LeisureAlarmReceiver.leisureModeActive = true;
				Intent i = new Intent("com.example.android.apis.FOREGROUND");
				i.setClass(context, RoutesService.class);
				// From Android O on, a background receiver must use startForegroundService, and
				// the service then has to call startForeground promptly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
				
			}
			AppMain.checkSimSerial(context);
			AppMain.startLeisureAlarm(context);
		}
		
		if(intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
			Log.e("onReceive", "CommandReciever = SIM_STATE_CHANGED");
			AppMain.checkSimSerial(context);
		}
	}
	
	private boolean isExternalStorageMounted() {
		int maxWaitingTime = 15;
		String state = Environment.getExternalStorageState();
		// Polls once a second and returns false after about 15 seconds, or at once if the sleep is
		// interrupted.
		while(!state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
				return false;
			}
			state = Environment.getExternalStorageState();
			if(--maxWaitingTime <= 0) {
				return false;
			}
		}
		return true;
	}
}
