package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.M2MHelper;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.PhotoUploadService;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Main map activity of the application.
 */
public class Main extends MapHelper implements ContextMenuListener {

	// Static variables section
	public static int selectedIndex = -1;
	public static Boolean deferredInit;
	public static boolean busy = false;
	public static boolean manualRecording = false;
	public static Dialog activeDialog = null;
	
	ImageView addressBarHiddenIcon;
	ToolbarLayout toolbarLayout;
	SuggestionHandler delayedHandler;
	private RefreshHandler handler = new RefreshHandler();
	public int currentTab = 0;
	/**
	 * Refresh handler class.
	 * It is used for refreshing the status items/texts
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			// Update the UI components on the UI thread (required by Android).
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Debug info is refreshed only until initDone becomes true.
					if (!Main.initDone) {
						updateDebugInfo();
					}
					
					updateStatusViews();
					
					AppMain.checkStorageFull(Main.this);
					
			        AppMain.showRecordingLimitWarning(Main.this);

					// deferredInit is set in onResume before the first refresh; since it is a
					// Boolean, a null value here would throw on unboxing.
					if (Main.deferredInit) {
						showConnectionDialog();
						showPowerSavingDialog();
					}
				}
			});
		}

		/**
		 * Remove previously created messages from the message queue and schedule a new one to be sent out
		 * 
		 * @param delayMillis wait time before the message is sent out
		 */
		public void scheduleDelayed(long delayMillis) {
			// Only one refresh stays queued: the pending message is dropped before the new one is
			// posted, so repeated calls from updateStatusViews never stack up and the refresh runs
			// at most once per delay.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	
	public Handler uiHandler2 = new Handler();

	/**
	 * Search timer handler class.
	 * It is used for displaying a list of addresses (corresponding to the
	 * user-typed address) as the user types.
	 */
	class SuggestionHandler extends Handler {

		// The auto-complete box wherein the suggestion list will be typed in
		AutoCompleteTextView searchField;

		/**
		 * Create a new SuggestionHandler
		 * 
		 * @param searchField the auto-complete box wherein the suggestion list
		 * will be typed in
		 */
		SuggestionHandler(AutoCompleteTextView searchField) {
			this.searchField = searchField;
		}

		@Override
		public void handleMessage(Message msg) {

			// Search all addresses matching the user-typed address in a separate thread
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						// Search all geocoded addresses
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Main.this,
								R.layout.simple_dropdown_item_1line,
								de.talrovik.android.inviu.routes.services.RoutesService.searchAddresses(searchField.getText().toString()));

						// Show a dropdown list of the matching addresses on the UI thread
						uiHandler2.post(new Runnable() {

							@Override
							public void run() {

								try {
									// Failures are ignored on purpose, for example when the field
									// is no longer attached by the time the results arrive.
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

		/**
		 * Remove previously created messages from the message queue and schedule a new one to be sent out
		 * 
		 * @param delayMillis wait time before the message is sent out
		 */
		public void scheduleSearch(long delayMillis) {
			// The previous pending search is dropped, so a search starts only once typing has
			// paused for delayMillis; each keystroke restarts the wait.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	Dialog acceptDialog = null;
	Dialog routeDialog = null;
	Dialog acceptDialog2 = null;
	Dialog errorDialog = null;
	Dialog aboutDialog2 = null;
	Dialog clearMapDialog = null;
	Dialog backgroundLocationDialog = null;
	Dialog aboutDialog = null;

	boolean debugModeEnabled = false;
	boolean debugVisible = false;
	boolean friendsLoaded = false;
	boolean finishRequested = false;
	
	@Override
	public void onResume() {
		super.onResume();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Main.deferredInit = AppMain.isInviuNotInstalled(Main.this);
		
		RoutesOverlay.showLabels = AppMain.preferences.getBoolean("toggle_displaytimestamps", true);

		if (AppMain.preferences.getBoolean("toggle_dontusemap", false)) {
			// With the map disabled, this activity opens Options and finishes instead of setting
			// up the map.
			startActivityForResult(new Intent(Main.this, Options.class), 333);
			finish();
		} else {

			updateLabels();

			// Assign this map activity instance to the route service
			RoutesService.mainActivity = this;

			// Apply necessary settings
			AppMain.applySettings(this, getIntent());

			// Load the overlay data and refresh the map views asynchronously on a separate thread
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The overlay loaders run on a background thread and the map is invalidated
					// only after all of them finish; invalidate is posted back to the view's own
					// thread.
					if (mapView != null) {
						loadGeonotes();
						loadPoisFromDb();
						loadPictureMarkers();
						loadJobMarkers();
						loadFriends(Main.this);

						// Refresh the map view on the UI thread
						mapView.post(new Runnable() {

							@Override
							public void run() {
								mapView.invalidate();
							}
						});
					}
				}
			}).start();

			refreshFollowButtons();

			if (mapView != null) {
				updateZoomButtons(mapView);
				toggleScaleBar();
			}

			// Refresh the UI components
			refreshUi(true);
			Geonotes.updateFriendIcons();
			requestRoutePath();
		}
	}

	@Override
	public void onPause() {

		// Make sure this map activity instance isn't assigned to the route service
		// anymore
		RoutesService.mainActivity = null;

		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// getCurrentFocus may be null; the resulting exception is swallowed by the catch.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}

		super.onPause();
	}

	private void updateStatusViews() {
		AppMain.applySettings(this, null);

		try {
			if(center != null){
				mapView.post(new Runnable() {
					@Override
					public void run() {
						try {
							mapController.b(center);
							// Cleared after the first successful move, so the map recenters only
							// once per pending center value.
							center = null;
						} catch (Exception e) {
							AppMain.logException(e);
						}
					}
				});
			}

			if (M2MHelper.isConnected()) {
				((ImageView) findViewById(de.talrovik.android.inviu.routes.R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().b("icon_server_on"));
			} else {
				((ImageView) findViewById(de.talrovik.android.inviu.routes.R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().b("icon_server_off"));
			}

			TextView tvTransmission = (TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvTransmission);
			SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yyyy - H:mm:ss");
			String errorMessageNotAvail = AppMain.getLocaleManager().c("notavailable");
			// A stored value of 0 means no point has been uploaded yet, so "not available" is
			// shown instead of a 1970 date.
			tvTransmission.setText(AppMain.preferences.getLong("lastPointUploaded", 0) == 0 ? errorMessageNotAvail : format2.format(new Date(AppMain.preferences.getLong("lastPointUploaded", 0))));

			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvRecorded)).setText("" + AppMain.mapZoom);
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvUploaded)).setText("" + M2MHelper.sentCount);

			NumberFormat fmt = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
					getResources().getConfiguration().locale.getLanguage())));
			fmt.setMinimumFractionDigits(0);
			fmt.setMaximumFractionDigits(0);
			double latitude = AppMain.centerLatitude;

			// Meters are shown as feet for non-metric units
			String number = AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? fmt.format(latitude) : fmt.format(latitude
					* 3.2808398950131235);
			String unit = "";
			if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
				unit = AppMain.getLocaleManager().c("m");
			} else {
				unit = AppMain.getLocaleManager().c("ft");
			}
			String text = number + " " + unit;
			TextView tvAccuracy = (TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvAccuracy);
			if (tvAccuracy.getParent() instanceof TableRow) {
				// The width is fixed to the measured width of "000 " plus the unit, so a value of
				// up to three digits fits without the row resizing each second.
				TableRow.LayoutParams lp = new TableRow.LayoutParams((int) tvAccuracy.getPaint().measureText("000 " + unit), TableRow.LayoutParams.WRAP_CONTENT);
				tvAccuracy.setLayoutParams(lp);
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) tvAccuracy.getPaint().measureText("000 " + unit),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				tvAccuracy.setLayoutParams(lp);
			}
			tvAccuracy.setText(text);

			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvInView)).setText("" + AppMain.retryCount);
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvInUse)).setText("" + AppMain.routeMode);

			String ignition = RoutesService.ignitionFlags == 0 ? AppMain.getLocaleManager().c("map_details_ignition_off") : AppMain.getLocaleManager()
					.c("map_details_ignition_on");
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvIgnition)).setText(ignition);

			NumberFormat fmt2 = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
					getResources().getConfiguration().locale.getLanguage())));
			fmt2.setMinimumFractionDigits(1);
			fmt2.setMaximumFractionDigits(1);

			// Get speedText value
			float speedVal = AppMain.getStableSensorValue();

			// Convert m/s to km/h, or to mph for non-metric units
			if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
				// Converts m/s to km/h by multiplying by 3600 and dividing by 1000, e.g. 10 m/s
				// gives 36 km/h.
				speedVal = speedVal * 60 * 60 / 1000;
			} else {
				// Goes through km/h and then to miles per hour, e.g. 10 m/s gives 36 km/h, about
				// 22.4 mph.
				speedVal = (float) (speedVal * 60 * 60 / 1000 * 0.621371192237334);
			}

			long now = new Date().getTime();
			// Speed is forced to zero when the last poll is more than 5000 ms old, so a stale
			// reading is not shown as current motion. A null lastPollTime skips this check.
			if (AppMain.lastPollTime != null && AppMain.lastPollTime + 5000 < now)
				speedVal = 0;

			String speedText = AppMain.speedAvailable ? fmt2.format(speedVal) : AppMain.getLocaleManager().c("notavailable");
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvSpeed)).setText(speedText);

			// The speed holder is shown only above 0.9 in the displayed unit, so small jitter
			// while standing still keeps it hidden.
			if (speedVal > 0.9) {
				((LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.llSpeedHolder)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.llSpeedHolder)).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			AppMain.logException(e);
		} finally {
			// Rescheduled in finally so the once-per-second status loop keeps running even when a
			// step above throws; without it a single exception would stop all further status
			// updates.
			handler.scheduleDelayed(1000);
		}
	}

	private void checkRecording2() {
		AppMain.applySettings(this, null);

		// pendingConfirm is initialised only once, while it is still null; after that, later calls
		// keep the existing recording state.
		if (AppMain.pendingConfirm == null) {

			// Without location permissions, the method returns before touching the recording state
			// or the buttons.
			if (!ensureLocationPermissions()) {
				return;
			}

			if (AppMain.preferences.getBoolean("toggle_recordRouteOnStartUp", false)) {
				AppMain.pendingConfirm = true;
			}
			else {
				AppMain.pendingConfirm = AppMain.preferences.getBoolean("manualRecordRoute", false);
			}

			manualRecording = AppMain.pendingConfirm;

			// Recording cannot start with GPS off, so the flag is reset and saved, and the GPS
			// dialog is shown.
			if (AppMain.pendingConfirm && !isGpsEnabled(this)) {
				AppMain.pendingConfirm = false;
				AppMain.prefsEditor.putBoolean("manualRecordRoute", AppMain.pendingConfirm);
				AppMain.prefsEditor.commit();
				showGpsDialog();
			}
		}

		updateRecordingButtons();

		if (!AppMain.pendingConfirm) {
			((LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.llDistanceHolder)).setVisibility(View.INVISIBLE);
		}

		AppMain.updateAllWidgets(this);

		AppMain.logMessage("checkRecording() - recording=" + AppMain.pendingConfirm);
	}

	/**
	 * Reset all map data.
	 */
	private void resetMapData() {
		AppMain.itemsByType.clear();
		AppMain.selectedIds.clear();
		AppMain.poiNames.clear();
		AppMain.geoPoints2.clear();
		AppMain.bitmaps.clear();
		AppMain.mapItems.clear();
		RoutePlannerActivity.routePoints.clear();
		AppMain.geoNotePoints.clear();
		AppMain.errorCodes.clear();
		AppMain.overlayBitmaps.clear();
		AppMain.trackPoints.clear();
		AppMain.friendImageResIds.clear();
		AppMain.friendNames.clear();
		AppMain.friendPositions.clear();
		AppMain.bitmapById.clear();
		AppMain.countById.clear();
		AppMain.friendId = 0;
		AppMain.routeItems.clear();
		AppMain.routeOrder.clear();
		AppMain.waypoints.clear();
		AppMain.waypointNames.clear();
		AppMain.waypointDistances.clear();
		AppMain.waypointIndex = 0;
		AppMain.integerIds.clear();
		AppMain.friendPoints.clear();
		AppMain.friendPictures.clear();

		if (MapHelper.overlayBitmap != null) {
			MapHelper.overlayBitmap.recycle();
			MapHelper.overlayBitmap = null;
		}

		MapHelper.overlayBounds = null;

		// Only the first RoutesOverlay has its pending point cleared.
		for (int i = 0; i < mapView.b().size(); i++) {
			if (mapView.b().get(i) instanceof RoutesOverlay) {
				((RoutesOverlay) mapView.b().get(i)).setPendingPoint(null);
				break;
			}
		}

		SharedPreferences.Editor ed = AppMain.preferences.edit();
		ed.remove("widgetParkedCar");
		ed.commit();

		AppMain.homePosition = null;
		// Moves the map back to the point returned by mapView.n() after all items are cleared.
		mapController.b(mapView.n());
		mapView.invalidate();
		AppMain.updateAllWidgets(this);
	}

	/**
	 * Load all POI items from the database by selected IDs.
	 */
	public void loadPoisFromDb() {
		try {
			AppMain.geoPoints2.clear();
			AppMain.poiNames.clear();
			AppMain.bitmaps.clear();

			if(AppMain.selectedIds != null){
				if (AppMain.selectedIds.size() > 0) {

					// Sorting keeps the IN list stable; the selected IDs are sorted in place.
					Collections.sort(AppMain.selectedIds);
					// Load POI from database
					String selectedIdsString = AppMain.selectedIds.toString();

					// The brackets of List.toString are stripped, so [3, 5] becomes "3, 5", ready
					// for the SQL IN clause.
					if (selectedIdsString.length() > 0)
						selectedIdsString = selectedIdsString.substring(1, selectedIdsString.length() - 1);
					if (RoutesService.database == null) {
						RoutesService.database = new RouteDatabase();
					}
					Cursor c = RoutesService.database.query("select * from Poi where id IN (" + selectedIdsString + ") ORDER BY ID");

					if (c != null && c.getCount() != 0) {

						c.moveToFirst();

						do {
							int color;
							// A null colour column falls back to the highlight colour.
							if (c.isNull(c.getColumnIndex("color")))
								color = AppMain.highlightColor;
							else
								color = c.getInt(c.getColumnIndex("color"));
							// Coordinates are stored as microdegrees, e.g. 52.5 becomes 52500000.
							AppMain.geoPoints2.add(new GeoPoint((int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (c.getDouble(c
									.getColumnIndex("lng")) * 1E6)));
							AppMain.poiNames.add(c.getString(c.getColumnIndex("Name")));

							// Load the related picture from the database, if
							// applicable
							Cursor c2 = RoutesService.database.query("SELECT Pictures.thumbnail, Pictures.orientation FROM Pictures INNER JOIN PictureToPoi ON " +
									"Pictures.ID=PictureToPoi.IDPicture WHERE PictureToPoi.IDPoi=" + c.getInt(c.getColumnIndex("ID")) +
									" AND PictureToPoi.defaultPic IS NOT NULL ORDER BY PictureToPoi.defaultPic DESC");

							// A POI with no linked default picture, or a null thumbnail, gets the
							// generic POI icon drawn in its own colour; a photo thumbnail is
							// framed with no colour.
							if (c2.getCount() == 0) {
								AppMain.bitmaps.add(AppMain.scaleBitmap(makeMarkerIcon(((BitmapDrawable) AppMain.getLocaleManager().b("icon_poi2")).getBitmap(), AppMain.getLocaleManager()
										.b("icon_frame_poi"), true, color), 100.0F));
							} else {

								c2.moveToFirst();

								if (c2.isNull(c2.getColumnIndex("thumbnail"))) {
									AppMain.bitmaps.add(AppMain.scaleBitmap(makeMarkerIcon(((BitmapDrawable) AppMain.getLocaleManager().b("icon_poi2")).getBitmap(), AppMain.getLocaleManager()
											.b("icon_frame_poi"), true, color), 100.0F));
								} else {
									AppMain.bitmaps.add(AppMain.scaleBitmap(
											makeMarkerIcon(
													AppMain.decodePicture(c2.getBlob(c2.getColumnIndex("thumbnail")), 1, c2.getInt(c2.getColumnIndex("orientation"))), AppMain
															.getLocaleManager().b("icon_frame_poi"), true, null), 100.0F));
								}
							}

							c2.close();

						} while (c.moveToNext());
					}

					c.close();
				}
			}
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}


	@Override
	public void onNewIntent(Intent intent) {
		handleIntentExtras(intent);

		refreshAfterIntent();

		AppMain.applySettings(this, intent);
		super.onNewIntent(intent);
	}

	private void closeApplication2() {
		AppMain.logMessage("Method: " + this.getClass().getName() + ".closeApplication()");
		// Save map position
		saveMapPosition();

		// Close map activity
		finish();

		// Stop the services unless recording is to go on
		if (AppMain.preferences == null || !AppMain.preferences.getBoolean("toggle_recordRouteOnBoot", false) || AppMain.pendingConfirm == null || !AppMain.pendingConfirm) {

			// Update widgets
			AppMain.updateRoutePlannerWidget(this);
			AppMain.updateToggleRecordingWidget(this);
			AppMain.update4x1IconsWidget(this);
			AppMain.update4x2Widget(this);

			stopService(new Intent(this, RoutesService.class));

			AppMain.logMessage("RECORD POINT ACTION: event = 2");
			AppMain.logMessage("RECORDING POINT from: closeApplication()");
			// A final point with event 2 is recorded before shutdown.
			RoutesService.recordPoint2(2, true);

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.MAX_VALUE);

			// Stop M2M service
			stopService(new Intent(this, M2MHelper.class));

			// Reset ignition
			RoutesService.resetIgnition();

			stopService(new Intent(this, PhotoUploadService.class));

			try {
				// The two-second wait comes before the process is killed, so the service stops and
				// the final point above have time to be handled.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("", e.getMessage(), e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Handle intent extras.
	 * @param i
	 *            Intent used to open the activity.
	 */
	@SuppressWarnings("deprecation")
	private void handleIntentExtras(Intent i) {
		Bundle extras = i.getExtras();
		// Only the first matching extra in this chain is handled, so the order of the checks sets
		// which extra wins.
		if (extras != null && extras.getBoolean("finishActivity")) {
			closeApplication2();
		} else if (extras != null && extras.getBoolean("startInBackground")) {
			this.moveTaskToBack(true);

		} else if (extras != null && (extras.getString("bugReport") != null)) {
			// The error reporting preference decides the flow: "Always" sends without asking,
			// "Ask" shows a yes/no dialog, and any other value only shows a notice.
			if (AppMain.preferences.getString("list_errorreporting", "Ask").equals("Always")) {
				Toast.makeText(Main.this, AppMain.getLocaleManager().c("bugreport_dialogheader"), Toast.LENGTH_LONG).show();
				de.talrovik.android.inviu.routes.CrashHandler.sendBugReport(extras.getString("bugReport"), Main.this);
			} else if (AppMain.preferences.getString("list_errorreporting", "Ask").equals("Ask")) {
				final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

				LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
				linearLayout.setBackgroundDrawable(AppMain.getLocaleManager().b("editroute_border"));

				TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
				textTitle.setText(AppMain.getLocaleManager().c("bugreport_dialogheader"));

				TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
				textMessage.setText(AppMain.getLocaleManager().c("options_bugreport_question"));

				Button buttonCancel = (Button) dialog.findViewById(R.id.btnNo);
				buttonCancel.setBackgroundDrawable(AppMain.getLocaleManager().b("button_cancel"));
				buttonCancel.setText(AppMain.getLocaleManager().c("options_bugreport_dontsend"));
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					}
				});

				Button buttonOk = (Button) dialog.findViewById(R.id.btnYes);
				buttonOk.setBackgroundDrawable(AppMain.getLocaleManager().b("button_ok"));
				buttonOk.setText(AppMain.getLocaleManager().c("options_bugreport_send"));
				buttonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						de.talrovik.android.inviu.routes.CrashHandler.sendBugReport(extras.getString("bugReport"), Main.this);
						try {
							dialog.dismiss();
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					}
				});

				dialog.show();

			} else {
				final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(R.layout.dialogex_dialog);

				LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
				linearLayout.setBackgroundDrawable(AppMain.getLocaleManager().b("editroute_border"));

				TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
				textTitle.setText(AppMain.getLocaleManager().c("bugreport_dialogheader"));

				TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
				textMessage.setText(AppMain.getLocaleManager().c("options_bugreport_neversendmessage"));

				Button buttonOk = (Button) dialog.findViewById(R.id.button);
				buttonOk.setBackgroundDrawable(AppMain.getLocaleManager().b("button_cancel"));
				buttonOk.setText(AppMain.getLocaleManager().c("options_bugreport_ok"));
				buttonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					}
				});

				dialog.show();
			}
		}

		else if (extras != null && extras.getInt("geonotesId") != 0) {

			// A geonote id is added only once, and the filter is reset to show all items so the
			// new note becomes visible.
			if (!AppMain.routeOrder.contains(extras.getInt("geonotesId"))) {
				AppMain.routeOrder.add(extras.getInt("geonotesId"));

				AppMain.visibleFilter = AppMain.MapFilter.ALL;
			}

			loadGeonotes();
			mapView.postInvalidate();

		} else if (extras != null && extras.getBoolean("startCamera")) {
			finishRequested = true;
			LinearLayout dashboardLayout = (LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.dashboard_layout);
			ToolbarButton takePicture = (ToolbarButton) dashboardLayout.findViewById(R.id.item_camera);
			takePicture(takePicture);
		} else if (extras != null && extras.getBoolean("createPOI")) {
			debugVisible = true;
			finishRequested = true;
		} else if (extras != null && extras.getBoolean("widgetToggleRecording")) {
			finishRequested = true;
			friendsLoaded = true;
		} else if (extras != null && extras.getBoolean("widgetParkedCar")) {
			AppMain.isLoading = true;
		} else if (extras != null && extras.getBoolean("widgetDisplayParkedCar")) {
			AppMain.isVisible = true;
		} else if(extras != null && extras.getBoolean("displayTrackablePosition")){
			AppMain.vibrateEnabled = true;
		}
		else if (extras != null && extras.getBoolean("findlocation")) {

			showSearchBar();

		} else if (extras != null && extras.getBoolean("startCamera2")) {
			LinearLayout dashboardLayout = (LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.dashboard_layout);
			ToolbarButton takePicture = (ToolbarButton) dashboardLayout.findViewById(R.id.item_camera);
			takePicture(takePicture);
		}
	}
}
