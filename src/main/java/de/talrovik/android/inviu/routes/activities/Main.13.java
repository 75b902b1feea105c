package de.talrovik.android.inviu.routes.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.util.DialogHelper;
import de.talrovik.android.inviu.routes.util.PermissionHelper;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarLayout;
import java.util.Date;

public class Main extends MapHelper implements ContextMenuListener {
	public static Dialog activeDialog;
	public static int selectedIndex = -1;


	ToolbarLayout toolbarLayout;

	ImageView imageView;

	Dialog acceptDialog2 = null;
	Dialog secondaryDialog = null;
	RelativeLayout rootLayout;

	float density;

	private void showGpsWaitingDialog(String text) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Nothing is shown when the GPS provider is off; the caller gets no signal either way.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AppMain.applySettings(this, (Intent) null);
			activeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			activeDialog.setContentView(R.layout.waiting_dialog_gps);

			LinearLayout llBorder = (LinearLayout) activeDialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getResourceProvider().getDrawable("editroute_border"));

			ImageView ivClose = (ImageView) activeDialog.findViewById(R.id.ivExit);
			ivClose.setImageDrawable(AppMain.getResourceProvider().getDrawable("icon_exit_cross"));

			LinearLayout btnClose = (LinearLayout) activeDialog.findViewById(R.id.btnClose);
			// 60 dp touch target, converted to pixels with the screen density (for example 60 *
			// 2.0 = 120 px).
			btnClose.getLayoutParams().width = (int) (60.0f * density);
			btnClose.getLayoutParams().height = (int) (60.0f * density);

			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						activeDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			TextView message = (TextView) activeDialog.findViewById(R.id.message);
			message.setText(text);

			final ImageView spinner = (ImageView) activeDialog.findViewById(R.id.ivSpinner);
			// The frame animation is started in a posted runnable because it needs the view
			// attached to a window first.
			spinner.post(new Runnable() {
				@Override
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
					if (!frameAnimation.isRunning()) {
						frameAnimation.start();
					}
				}
			});
			activeDialog.show();
		}
	}


	/**
	 * Closes the open toolbar menu when the back key is released
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes an open toolbar menu and consumes the key; otherwise normal back handling
		// runs.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
            if (toolbarLayout != null && toolbarLayout.isMenuOpen()) {
                toolbarLayout.closeMenu();
                return true;
            }
        }
		return super.onKeyUp(keyCode,event);
	}

	// Refresh handler
	private RefreshHandler handler = new RefreshHandler();

	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
            // The work runs through runOnUiThread because it touches views; the handler itself may
            // run on a thread other than the UI thread.
            Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// initDone and deferredInit are Boolean objects, so reading them before they
					// are assigned throws on unboxing.
					if (!initDone)
						updateDebugInfo();
					updateStatusViews();
					AppMain.checkStorageFull(Main.this);
					AppMain.showRecordingLimitWarning(Main.this);

					if (deferredInit) {
						showConnectionDialog();
						showPowerSavingDialog();
					}
				}
			});
		}

		public void scheduleDelayed(long millis) {
			// Only one refresh is pending at a time: a new request replaces any message that is
			// still waiting.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), millis);
		}
	}

	public static Boolean deferredInit;
	public static Boolean initDone;
	public static boolean searchActive;
	public static boolean manualRecording;

	// Current selected tab (top buttons)
	public int currentTab = 0;

	public Handler uiHandler2 = new Handler();

	boolean debugModeEnabled = false;

	public void showPowerSavingDialog() {
		AppMain.setLocationAccuracy(AppMain.preferences.getInt("seekGPSPowerSaving_new", 50));

		// Milliseconds since the dialog was last shown; a missing timestamp defaults to 0, so the
		// first check always passes the 24-hour gap (24 * 60 * 60 * 1000 = 86,400,000 ms).
		long delta = (new Date().getTime() - AppMain.preferences.getLong("showPowerSavingModeMessage_timestamp", 0));

		// The dialog is shown at most once a day, only while the service runs, only if the user
		// has not opted out, and only when elapsedMillis is positive.
		if (RoutesService.isRunning() && AppMain.preferences.getBoolean("powersavingdialog_dontshow2", false) == false &&
			AppMain.isLoggedIn == false && AppMain.elapsedMillis > 0 && delta > 24 * 60 * 60 * 1000) {

			// The timestamp is saved before the dialog is built, so the 24-hour wait starts even
			// if showing the dialog fails.
			SharedPreferences.Editor ed = AppMain.preferences.edit();
			ed.putLong("showPowerSavingModeMessage_timestamp", new Date().getTime());
			ed.commit();

			clearMapDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			clearMapDialog.setContentView(R.layout.powersavingmode_dialog);
			LinearLayout llBorder = (LinearLayout) clearMapDialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getResourceProvider().getDrawable("editroute_border"));
			
			TextView message = (TextView) clearMapDialog.findViewById(R.id.txtMessage);
			message.setText(AppMain.getResourceProvider().formatText("powersaving_dialogmessage", null, "" +  AppMain.elapsedMillis));
			Button buttonBtnNo = (Button) clearMapDialog.findViewById(R.id.btnNo);
			buttonBtnNo.setBackgroundDrawable(AppMain.getResourceProvider().getDrawable("button_cancel"));
			buttonBtnNo.setText(AppMain.getResourceProvider().getText("powersaving_dialogbutton_dontshow"));
			buttonBtnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppMain.prefsEditor.putBoolean("powersavingdialog_dontshow2", true);
					AppMain.prefsEditor.commit();
					try {
						clearMapDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Button buttonBtnYes = (Button) clearMapDialog.findViewById(R.id.btnYes);
			buttonBtnYes.setBackgroundDrawable(AppMain.getResourceProvider().getDrawable("button_ok"));
			buttonBtnYes.setText(AppMain.getResourceProvider().getText("powersaving_dialogbutton_ok"));
			buttonBtnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						clearMapDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			clearMapDialog.show();
			// Setting this flag stops showPowerSavingDialog from showing the dialog again while
			// the flag stays true.
			AppMain.isLoggedIn = true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		// The menu key opens the app item menu instead of the system options menu.
		case KeyEvent.KEYCODE_MENU:
            AppMain.triggerAppItemClick(Main.this, toolbarLayout);
			return true;
		}
		return super.onKeyDown(keycode, e);
	}

    boolean debugVisible = false;

	Dialog clearMapDialog = null;



	private boolean ensureLocationPermissions() {
		String[] allPermissions;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			// On Android 10 and below the background location permission is not requested, so only
			// fine and coarse location decide the result.
			allPermissions = new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			};
		} else {
			allPermissions = new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION
			};
		}
		final String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};

		// Returns false while any permission is missing and shows the dialog at most once at a
		// time; the caller gets true only when every permission in allPermissions is granted.
		if (!PermissionHelper.arePermissionsGranted(this, allPermissions)) {
			if (backgroundLocationDialog == null || !backgroundLocationDialog.isShowing()) {
				this.backgroundLocationDialog = DialogHelper.showYesNoDialog(this,
					AppMain.getResourceProvider().getText("dialog_background_location_access_title"),
					AppMain.getResourceProvider().getText("dialog_background_location_access_message"),
					AppMain.getResourceProvider().getText("dialog_background_location_access_button_enable"),
					null,
					AppMain.getResourceProvider().getText("dialog_background_location_access_button_close"),
					null);
				this.backgroundLocationDialog.findViewById(R.id.btnYes).setOnClickListener(view -> {

					// Foreground location must be granted before background location can be
					// requested, so the first tap asks for fine and coarse and a later tap asks
					// for background alone.
					if(!PermissionHelper.arePermissionsGranted(this, locationPermissions)) {
						PermissionHelper.requestPermissions(this, 99, locationPermissions);
					}else{
						final String[] android11BackgroundPermission = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
						PermissionHelper.requestPermissions(this , 99, android11BackgroundPermission);
					}

				}
				);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (String permission : permissions) {
			switch (permission) {
				case Manifest.permission.ACCESS_FINE_LOCATION:
					if (PermissionHelper.isPermissionMissing(this, permission)) {
						PermissionHelper.showManualPermissionDialog(this, permission);
					}
					else {
						// After fine location is granted, background location is requested right
						// away when a rationale may be shown, and the dialog and GPS are left
						// unchanged until that result arrives.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
							PermissionHelper.requestPermissions(this,
								99,
								new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
							// Returns instead of breaking, so any permissions after this one in
							// the result are not handled.
							return;
						}
						backgroundLocationDialog.dismiss();

						//restarting GPS
						RoutesService.locationTracker.disableGps();
						RoutesService.locationTracker.enableGps();
					}
					break;
				case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
					if (PermissionHelper.isPermissionMissing(this, permission)) {
						PermissionHelper.showManualPermissionDialog(this, permission);
					}
					else {
						backgroundLocationDialog.dismiss();

						//restarting GPS
						RoutesService.locationTracker.disableGps();
						RoutesService.locationTracker.enableGps();
					}
					break;
				default:
					break;
			}
		}
	}

	Dialog backgroundLocationDialog = null;

	/* Inner classes *********************************************************************************/

	class SuggestionHandler extends Handler {

		AutoCompleteTextView searchField;

		SuggestionHandler(AutoCompleteTextView searchField) {
			super();
			this.searchField = searchField;
		}

		@Override
		public void handleMessage(Message message) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Suggestions are fetched on a new thread, and the adapter is applied
						// through uiHandler2 on the thread that created it.
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Main.this, R.layout.simple_dropdown_item_1line, RoutesService.getSuggestions(searchField.getText().toString()));
						uiHandler2.post(new Runnable() {
							@Override
							public void run() {
								try {
									searchField.setAdapter(adapter);
									searchField.showDropDown();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}).start();
		}

		public void scheduleSearch(long delay) {
			// Debounces typing: each call cancels the pending search, so only the last input
			// within the delay triggers a lookup.
			this.removeMessages(0);
			this.sendMessageDelayed(obtainMessage(0), delay);
		}
	}

}
