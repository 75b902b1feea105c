/*
 * Hosts a full-screen PinClockWidget for a clock-in and clock-out session and closes itself when
 * the widget reports that the session stopped or finished. onCreate builds the widget from 24
 * localized labels and wires its state callbacks. It then turns GPS on, gives the widget the
 * device serial and the stored username and password, and starts PINTrackerUploadService with the
 * same values. Lifecycle callbacks forward new intents and NFC pause and resume calls to the
 * widget, and GPS is switched off whenever the activity ends.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrovik.android.widget.PINTrackerUploadService;
import com.talrovik.android.widget.ClockStateListener;
import com.talrovik.android.widget.PinClockWidget;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.services.SerialManager;

import java.util.HashMap;

/**
 * The activity responsible for the virtual PIN clock.
 */
public class MyPin extends Activity {

	/** The main widget */
	PinClockWidget pinTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first in onCreate, before any label or preference below is read.
		AppMain.setConfiguration(this, getIntent());

		// Initialize the widget
		pinTracker = new PinClockWidget(this, collectLabels());
		// The same Main.initDone value is passed to the upload service as productionVersion.
		PinClockWidget.setUploadEnabled(Main.initDone);
		
		// Add ourselves as the listener for state changes: a clock-in changes the state, a clock-out
		// finishes the session and the widget's cancel and close buttons cancel
		pinTracker.addListener(new ClockStateListener() {
			@Override
			public void onStart() {
				// onStateChanged is empty, so a start event leaves the activity as it is.
				MyPin.this.onStateChanged();
			}

			@Override
			public void onStop() {
				// The widget's onStop goes to onFinish and its onFinish goes to onCancel; both
				// turn GPS off and then call finish().
				MyPin.this.onFinish();
			}

			@Override
			public void onFinish() {
				MyPin.this.onCancel();
			}
		});

		// GPS stays on while the activity lives. onCancel, onFinish and onDestroy each turn it
		// off, so a finish followed by destroy turns it off twice.
		pinTracker.setGpsEnabled(true);

		// Set the device serial number
		pinTracker.setRemark(SerialManager.getSerial());

		// Set the SSO info
		pinTracker.setReference(AppMain.preferences.getString("edit_username", ""));
		// Reference and notes are empty strings when the preferences are unset.
		pinTracker.setNotes(AppMain.preferences.getString("edit_password", ""));

		// Render
		setContentView(pinTracker);
		
		// Start the 'staff tracker' upload service
		Intent uploadService = new Intent(this, PINTrackerUploadService.class);
		// The service gets the serial, the initDone flag and the stored username and password as
		// extras, and startService is called on every onCreate.
		uploadService.putExtra("talrovikSerial", SerialManager.getSerial());
		uploadService.putExtra("productionVersion", Main.initDone);
		uploadService.putExtra("SSOUsername", AppMain.preferences.getString("edit_username", ""));
		uploadService.putExtra("SSOPassword", AppMain.preferences.getString("edit_password", ""));
		startService(uploadService);
	}

	@Override
	protected void onPause() {
		super.onPause();
		pinTracker.resumeNfc();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents delivered to the running activity are handed to the widget.
		pinTracker.handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		pinTracker.pauseNfc();
	}

	@Override
	protected void onDestroy() {
		pinTracker.setGpsEnabled(false);
		super.onDestroy();
	}

	public void onCancel() {
		pinTracker.setGpsEnabled(false);
		finish();
	}

	public void onFinish() {
		pinTracker.setGpsEnabled(false);
		finish();
	}

	/**
	 * Does nothing; it is only the target of the widget's onStart callback.
	 */
	public void onStateChanged() {
	}
	
	/** Returns the various GUI labels in a map indexed by key. */
	private HashMap<String, String> collectLabels() {
		// Logs every label value, one per line, before the map is built. The log and the map fetch
		// each key separately, so a new label has to be added in both places to appear in both.
		AppMain.logMessage("staff-tracker resources:\n"
				+ AppMain.getLocaleManager().getString("clock_in_label") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_label") + "\n"
				+ AppMain.getLocaleManager().getString("pincode_label") + "\n"
				+ AppMain.getLocaleManager().getString("clock_in_button_cancel") + "\n"
				+ AppMain.getLocaleManager().getString("clock_in_button_login") + "\n"
				+ AppMain.getLocaleManager().getString("warning_dialog_title") + "\n"
				+ AppMain.getLocaleManager().getString("warning_dialog_close") + "\n"
				+ AppMain.getLocaleManager().getString("pinstatus_login_error") + "\n"
				+ AppMain.getLocaleManager().getString("booking_time_label") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_button_close") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_button_logout") + "\n"
				+ AppMain.getLocaleManager().getString("keyboard_button_login") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_dialog_title") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_dialog_message") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_dialog_logout") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_dialog_cancel") + "\n"
				+ AppMain.getLocaleManager().getString("clock_in_success_message") + "\n"
				+ AppMain.getLocaleManager().getString("clock_out_success_message") + "\n"
				+ AppMain.getLocaleManager().getString("staff_tracker_error_1") + "\n"
				+ AppMain.getLocaleManager().getString("staff_tracker_error_2") + "\n"
				+ AppMain.getLocaleManager().getString("staff_tracker_error_3") + "\n"
				+ AppMain.getLocaleManager().getString("staff_tracker_error_4") + "\n"
				+ AppMain.getLocaleManager().getString("staff_tracker_error_5") + "\n"
				+ AppMain.getLocaleManager().getString("staff_tracker_error_6") );
		// There are 24 entries, each stored under the same key name it is fetched with from the
		// locale manager.
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("clock_in_label", AppMain.getLocaleManager().getString("clock_in_label"));
		labels.put("clock_out_label", AppMain.getLocaleManager().getString("clock_out_label"));
		labels.put("pincode_label", AppMain.getLocaleManager().getString("pincode_label"));
		labels.put("clock_in_button_cancel", AppMain.getLocaleManager().getString("clock_in_button_cancel"));
		labels.put("clock_in_button_login", AppMain.getLocaleManager().getString("clock_in_button_login"));
		labels.put("warning_dialog_title", AppMain.getLocaleManager().getString("warning_dialog_title"));
		labels.put("warning_dialog_close", AppMain.getLocaleManager().getString("warning_dialog_close"));
		labels.put("pinstatus_login_error", AppMain.getLocaleManager().getString("pinstatus_login_error"));
		labels.put("booking_time_label", AppMain.getLocaleManager().getString("booking_time_label"));
		labels.put("clock_out_button_close", AppMain.getLocaleManager().getString("clock_out_button_close"));
		labels.put("clock_out_button_logout", AppMain.getLocaleManager().getString("clock_out_button_logout"));
		labels.put("keyboard_button_login", AppMain.getLocaleManager().getString("keyboard_button_login"));
		labels.put("clock_out_dialog_title", AppMain.getLocaleManager().getString("clock_out_dialog_title"));
		labels.put("clock_out_dialog_message", AppMain.getLocaleManager().getString("clock_out_dialog_message"));
		labels.put("clock_out_dialog_logout", AppMain.getLocaleManager().getString("clock_out_dialog_logout"));
		labels.put("clock_out_dialog_cancel", AppMain.getLocaleManager().getString("clock_out_dialog_cancel"));
		labels.put("clock_in_success_message", AppMain.getLocaleManager().getString("clock_in_success_message"));
		labels.put("clock_out_success_message", AppMain.getLocaleManager().getString("clock_out_success_message"));
		labels.put("staff_tracker_error_1", AppMain.getLocaleManager().getString("staff_tracker_error_1"));
		labels.put("staff_tracker_error_2", AppMain.getLocaleManager().getString("staff_tracker_error_2"));
		labels.put("staff_tracker_error_3", AppMain.getLocaleManager().getString("staff_tracker_error_3"));
		labels.put("staff_tracker_error_4", AppMain.getLocaleManager().getString("staff_tracker_error_4"));
		labels.put("staff_tracker_error_5", AppMain.getLocaleManager().getString("staff_tracker_error_5"));
		labels.put("staff_tracker_error_6", AppMain.getLocaleManager().getString("staff_tracker_error_6"));

		return labels;
	}
}
