/*
 * Runs a background loop that repeatedly syncs PIN assignments and then sends pending messages,
 * pausing 30 seconds between passes, until the thread is interrupted. Each start command first
 * copies the upload settings from the intent into fields, then starts the loop only if none is
 * alive. onDestroy interrupts the loop. The logger shared through WidgetResources is set up in
 * onCreate.
 */
package com.talrovik.android.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talrovik.android.widget.database.MessageSender;
import com.talrovik.android.widget.database.WidgetResources;
import com.obrolio.android.service.logging.Logger;

/**
 * The android service to auto upload messages
 */
public class PINTrackerUploadService extends Service {

	/**
	 * Upload settings, refreshed by readExtras and read by the loop on every pass.
	 */
	String serial = "";
	String ssoUsername = "";
	String ssoPassword = "";
	boolean productionVersion = false;

	private Thread uploadThread;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public void onDestroy() {
		if (uploadThread != null) {
			uploadThread.interrupt();
			uploadThread = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The loop logs through this shared logger, so it is created once here, before any loop
		// runs.
		if (WidgetResources.logger == null) {
			WidgetResources.logger = new Logger(this);
    		WidgetResources.logger.initialize();
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		readExtras(intent);

		startUploadLoop();
		return START_STICKY;
	}

	/**
	 * start an endless loop that syncs PIN assignments and uploads messages every 30 seconds
	 */
	private void startUploadLoop() {
		// Later start commands update the settings without starting a second loop.
		if (uploadThread != null && uploadThread.isAlive()) {
			return;
		}
		uploadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				while(!Thread.currentThread().isInterrupted()){

					try {
						WidgetResources.logger.log(4, "startUpload()", "autoupload STARTED");
						// The separate try blocks keep a failed sync from skipping message
						// sending.
						try {
							WidgetResources.syncPinAssignments(ssoUsername, ssoPassword, !productionVersion);
						} catch (Exception ex) {
							WidgetResources.logger.logException("startUpload()", ex.getMessage(), ex);
						}

						try {
							MessageSender.getInstance().sendMessages3(serial, productionVersion);
						} catch (Exception ex) {
							WidgetResources.logger.logException("startUpload()", ex.getMessage(), ex);
						}
						// An interrupt during this sleep throws InterruptedException, which ends
						// the loop.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		uploadThread.start();
	}

	/**
	 * reads the upload settings from the intent extras
	 */
	private void readExtras(Intent intent) {

		// Without extras the previous values are kept; a missing key yields null or false.
		if (intent != null && intent.getExtras() != null) {
			serial = intent.getExtras().getString("talrovikSerial");
			productionVersion = intent.getExtras().getBoolean("productionVersion");
			ssoUsername = intent.getExtras().getString("SSOUsername");
			ssoPassword = intent.getExtras().getString("SSOPassword");
		}
	}
}
