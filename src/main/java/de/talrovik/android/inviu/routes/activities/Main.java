package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.util.CameraHelper;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.customcontrols.EditTextEx;
import de.talrovik.android.inviu.routes.RouteNavigationConnection;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.registrationprocess.FirstActivity;
import de.talrovik.android.inviu.routes.services.PhotoUploadService;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.library.routes.resources.locale.ResourcesInitializerService;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.Date;

public class Main extends MapHelper implements ContextMenuListener {

	public static int selectedIndex = -1;
	public static Boolean deferredInit = true;
	public static Boolean loggingEnabled = AppMain.isLoggingEnabled();
	public static final Boolean initDone = true;
	private static Boolean gpsDialogVisible = false;
	private static String languageCode = "en";

	SuggestionHandler suggestionHandler;

	public Handler uiHandler = new Handler();

	private RefreshHandler handler = new RefreshHandler();
	public int currentTab = 0;

	public static Dialog activeDialog2;

	boolean debugModeEnabled = false;

	public static boolean searchActive = false;

	public LinearLayout addressBar;

	public static boolean busy = false;

	public static boolean manualRecording = false;


	static Dialog activeDialog = null;


	Dialog gpsDialog = null;

	Dialog acceptDialog = null;

	Dialog navigateDialog = null;

	Dialog friendDialog = null;

	Dialog routeDialog = null;

	Dialog acceptDialog2 = null;

	Dialog errorDialog = null;

	Dialog aboutDialog2 = null;

	Dialog clearMapDialog = null;

	Dialog backgroundLocationDialog = null;

	Dialog aboutDialog = null;

	ImageView addressBarHiddenIcon;

	RelativeLayout rootLayout;

	boolean debugVisible = false;

	boolean layoutReady = false;

	PopupWindow popupWindow;

	float density;

	ToolbarLayout toolbarLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppMain.initSession();

		// obtain the application uid
		try {
			selectedIndex = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).applicationInfo.uid;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		// close this instance if it was only started to bring the task to front
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			this.finish();
			return;
		}

		// ///////////////
		// show position on map from external app
		// ///////////////
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			AppMain.targetPosition = AppMain.geoUriToLocation(getIntent().getDataString());

			if (AppMain.targetPosition == null) {
				AppMain.showMessage(this, AppMain.resources().getString("geouri2location_error"));
			}

		}

		// ///////////////
		// register for crash management
		// ///////////////
		if (AppMain.refreshHandler == null) {
			AppMain.refreshHandler = new de.talrovik.android.inviu.routes.CrashHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
		}

		// ///////////////
		// INITIALIZE SHARED PREFERENCES
		// ///////////////
		if (AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();
		}

		// ///////////////
		// INITIALIZE RES BUNDLE LANGUAGE
		// ///////////////
		if (initDone) {


			ResourcesInitializerService.initialize(this,
					"lang_support_codes", "language_names",
					"lang_support_urls2", AppMain.preferences
							.getString("liferay_domains",
									"routes-general"), false);
		}

		AppMain.initMap(-1);

		// ///////////////
		// INIT LANGUAGE SETTINGS
		// ///////////////
		languageCode = AppMain.preferences.getString("list_language",
				getResources().getConfiguration().locale.getLanguage());

		// ///////////////
		// SET WINDOW TITLE
		// ///////////////
		setTitle(AppMain.resources().getString("app_name"));
		if (!initDone) {
			setTitle(getTitle() + " - TEST");
		} else {
			if (loggingEnabled) {
				setTitle(getTitle() + " - LOGGING ENABLED");
			}
		}

		// ///////////////
		// READ SCREEN DENSITY
		// ///////////////
		density = getResources().getDisplayMetrics().density;

		handleIntentExtras(getIntent());
		AppMain.processIntent(Main.this, getIntent());

		initDetailsLabels();

		// ////////
		// INITIALIZE VIBRATOR SERVICE
		// ///////

		AppMain.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		AppMain.mainActivity = this;


		loadFollowedFriends();

		// ///////
		// SHOW ONGOING NOTIFICATION
		// //////
		showNotification(AppMain.resources().getString("statusbarmessage"),
				RoutesService.notificationId);

		// ///////
		// Register the address bar for the context menu
		// ///////
		addressBar = (LinearLayout) findViewById(R.id.rlAddressBar);
		registerForContextMenu(addressBar);

		// ///////
		// Adjust the padding of the address panel if a font scale below 1 is set
		// ///////
		float fontScale = AppMain.preferences.getFloat("settingkey_general_fontscale", -1f);
		if (fontScale < 1f && fontScale != -1f) {
			addressBar.setPadding(20, 0, (int) (26.66 * density), 60);
		}

		// ///////
		// Show/Hide the address bar
		// ///////
		addressBarHiddenIcon = (ImageView) findViewById(R.id.rlAddressBarHidden);
		if (AppMain.preferences.getBoolean("show_details", false)) {
			addressBar.setVisibility(View.VISIBLE);
			addressBarHiddenIcon.setVisibility(View.GONE);
		} else {
			addressBar.setVisibility(View.GONE);
			addressBarHiddenIcon.setVisibility(View.VISIBLE);
		}

		resizeLabels();

		// ////////
		// START ROUTES SERVICE WITH BACKGROUND ACTION
		// ///////
		Intent intent = new Intent("com.example.android.apis.BACKGROUND");
		intent.setClass(this, RoutesService.class);

		startService(intent);

		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}

		rootLayout = (RelativeLayout) findViewById(R.id.rlDebugData);

		RouteNavigationConnection.bind(this);



		startService(new Intent(this, PhotoUploadService.class));
		ensureLocationPermissions();

	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.removeMessages(0);
		}


		AppMain.unregister(this);
		super.onDestroy();
	}

	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Show the debug data in test builds
					if (!initDone) {
						updateDebugInfo();
					}

					updateStatusViews();

					AppMain.refreshState(Main.this);
					AppMain.refreshViews(Main.this);


					if (deferredInit) {
						showConnectionDialog();
						showPowerSavingDialog();
					}

				}
			});
		}

		public void scheduleDelayed(long millis) {

			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), millis);
		}
	}

	class SuggestionHandler extends Handler {
		AutoCompleteTextView searchField;

		SuggestionHandler(AutoCompleteTextView searchField) {
			super();
			this.searchField = searchField;
		}

		@Override
		public void handleMessage(Message msg) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final ArrayAdapter<String> adapter = new ArrayAdapter<>(Main.this, R.layout.simple_dropdown_item_1line, RoutesService.searchAddresses(searchField.getText().toString()));

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									searchField.setAdapter(adapter);
									searchField.showDropDown();
								} catch (Exception ex) {
								}
							}
						});

					} catch (Exception ex) {
					}
				}
			}).start();

		}

		public void scheduleSearch(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	boolean finishRequested = false;

	public boolean keepScreenOn = false;

	/**
	 * Callback for results from different intents
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		if (toolbarLayout != null) {
			toolbarLayout.handleActivityResult(requestCode, resultCode, data);
		}

		AppMain.processIntent(Main.this, null);

		switch (resultCode) {
		case RESULT_OK:

			if (requestCode == 200) {

				Thread imageThread = new Thread(new Runnable() {

					@Override
					public void run() {
						AppMain.processIntent(Main.this,
								null);
						try {

							CameraHelper.storePicture(data);

							// STORE IN DATABASE
							int geoPicId = RoutesService.database
									.insertPicture(
											"",
											new Date().getTime(),
											AppMain.emptyLocation.getLatitude(),
											AppMain.emptyLocation
													.getLongitude(),
													AppMain.pendingPicture,
											AppMain.pendingThumbnail, 1, "",
											AppMain.pictureChecksum(AppMain.pendingPicture));

							AppMain.pendingPicture = null;

							// ADD PICTURE ID TO CURRENT HISTORY SESSION
							if (AppMain.pendingConfirm) {
								RoutesService.database.insertPictureToRoute(
										geoPicId, AppMain.lastPollMillis, 0);
							}

						} catch (Exception ex) {
							Log.e("Camera", ex.toString());
						}

					}
				});
				imageThread.setPriority(Thread.MAX_PRIORITY);
				imageThread.start();

			}
			break;
		case RESULT_CANCELED:

			if (requestCode == 200) {

				Thread imageThread = new Thread(new Runnable() {

					@Override
					public void run() {

						AppMain.processIntent(Main.this,
								null);
						try {

							// READ THUMBNAIL
							File r = new File(
									AppMain.appContext.getFilesDir(),
									"TMPFILE");
							AppMain.pendingPicture = AppMain
									.readFile(r);
							ExifInterface exif = new ExifInterface(
									r.getCanonicalPath());

							byte[] imageData = exif.getThumbnail();
							r.delete();

							Bitmap p = AppMain.scaleBitmap(
									AppMain.decodeBitmap(imageData, 1, null), 100.0F);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							p.compress(Bitmap.CompressFormat.PNG, 100, bos);
							imageData = bos.toByteArray();
							p.recycle();

							// STORE IN DATABASE
							int geoPicId = RoutesService.database
									.insertPicture(
											"",
											new Date().getTime(),
											AppMain.emptyLocation.getLatitude(),
											AppMain.emptyLocation
													.getLongitude(),
													AppMain.pendingPicture,
											imageData, 1, "",
											AppMain.pictureChecksum(AppMain.pendingPicture));

							AppMain.pendingPicture = null;

							// ADD PICTURE ID TO CURRENT HISTORY SESSION
							if (AppMain.pendingConfirm) {
								RoutesService.database.insertPictureToRoute(
										geoPicId, AppMain.lastPollMillis, 0);
							}
						} catch (Exception ex) {
							Log.e("Camera", ex.toString());
						}

					}
				});
				imageThread.setPriority(Thread.MAX_PRIORITY);
				imageThread.start();

			} else if (requestCode != 333 && requestCode != 54321 && requestCode != 2002) {

				this.closeApplication2();

			}

			break;

		case 4:

			for (String friendId : data.getExtras()
					.getString("friendIds").split(",")) {
				if (!RoutesService.database.isFriendToGeonoteExists(
						Integer.parseInt(friendId), data.getExtras()
								.getInt("geonoteId"), data
								.getExtras().getBoolean(
										"geonoteEnter"))) {
					RoutesService.database
							.insertFriendToGeonote(
									Integer.parseInt(friendId),
									data.getExtras().getInt(
											"geonoteId"),
									data.getExtras().getBoolean(
											"geonoteEnter"), false);

				}

			}

			break;

		case 333:

			if (AppMain.preferences
					.getBoolean("toggle_dontusemap", false)) {
				this.finish();
			}

			break;

		case 2002:

			try {
				int idRoute = data.getExtras().getInt("routeId");
				int idPOI = data.getExtras().getInt("poiId");
				Cursor c = RoutesService.database
						.query("SELECT * FROM PoiToRoute WHERE IDPoi="
								+ idPOI + " AND IDRoute=" + idRoute);
				if (c != null && c.getCount() > 0) {
					Toast.makeText(this,
							AppMain.resources().getString("poi_routealreadyassigned"),
							Toast.LENGTH_LONG).show();
					c.close();
				} else {
					if (c != null) {
						c.close();
					}
					RoutesService.database
							.insertPoiToRoute(idPOI, idRoute);
					try {
						this.navigateDialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} catch (Exception e) {
				AppMain.logException(e);
			}

			break;

		case 54321:

			NumberFormat f = NumberFormat.getInstance();
			f.setMinimumIntegerDigits(2);
			f.setMinimumFractionDigits(6);
			f.setMaximumFractionDigits(8);

			((EditTextEx) POI.editPopup.getContentView()
					.findViewById(R.id.txtLatitude)).setValue(f
							.format(data.getExtras().getInt("lat") / 1E6));
			((EditTextEx) POI.editPopup.getContentView()
					.findViewById(R.id.txtLongitude)).setValue(f
							.format(data.getExtras().getInt("lon") / 1E6));

			break;

		default:

			break;
		}

		if (finishRequested) {
			finishRequested = false;
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Shows the ongoing app notification
	 */
	public void showNotification(String text, int notificationId) {

		AppMain.processIntent(Main.this,
				null);
		Notification notification = null;
		CharSequence contentTitle = AppMain.resources().getString(
				"app_name");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, "inViuRoutesChannel")
				.setContentTitle(AppMain.resources().getString("app_name"))
				.setSmallIcon(R.drawable.icon_routes_notification);

		notification = notificationCompat.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(notificationId, notification);


	}

	/**
	 * Shows a hint and returns false if no position fix is available
	 */
	public boolean ensurePositionFixed() {
		if (AppMain.lastGeoPoint == null) {
			Toast.makeText(this, AppMain.resources().getString("checkfixposition"),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Saves a screenshot of the map view to the media store
	 * 
	 * @return the url of the stored image, or null on failure
	 */
	public String saveMapImage() {

		String url = null;
		try {

			Bitmap b = null;
			if (mapView.isShown()) {
				b = Bitmap.createBitmap(mapView.getWidth(),
						mapView.getHeight(), Bitmap.Config.RGB_565);
				Canvas bitmapCanvas = new Canvas(b);

				RelativeLayout OSMRelativeLayout = (RelativeLayout) findViewById(R.id.OSMRelativeLayout);
				OSMRelativeLayout.draw(bitmapCanvas);
			}

			// save screenshot to the gallery
			url = MediaStore.Images.Media.insertImage(
					getContentResolver(),
					b,
					"TalroVik_" + new Date().getTime(),
					AppMain.resources()
							.getString("app_name"));

		} catch (Exception e) {
			Log.e(getClass().getName(), "Error conversion mapview to image", e);
			AppMain.logException(e);
		}

		return url;
	}

	@Override
	public void onStart() {

		AppMain.log("Method: " + getClass().getName() + ".onStart()");
		Options.applyScreenState(
				this,
				AppMain.preferences.getBoolean(
						"toggle_screenstate", false));

		AppMain.processIntent(Main.this, getIntent());

		super.onStart();

		
		
		// SHOW FIRST ACTIVITY AND RETURN IF APP IS STARTED FIRST TIME
		if (AppMain.preferences.getBoolean("firstime", true)) {
			if (Promotion.pageIndex != 0) {
				Promotion.pageIndex--;
			}

			startActivity(new Intent(this, FirstActivity.class));
			return;
		}

		AppMain.log(AppMain
				.buildParamsString(false));

		refreshUi(true);

		if (gpsDialogVisible) {
			AppMain.pendingConfirm = gpsDialogVisible;
		}

		// ////////
		// STOP RECORDING IF GPS IS NOT AVAILABLE
		// ///////
		if (AppMain.pendingConfirm != null) {
			if (AppMain.pendingConfirm) {

				if (!isGpsEnabled(this)) {

					AppMain.log("RECORDING POINT from: onStart()");

					RoutesService.recordPoint2(2, true);
					AppMain.pendingConfirm = !AppMain.pendingConfirm;

					AppMain.prefsEditor.putBoolean("manualRecordRoute",
							AppMain.pendingConfirm);
					AppMain.prefsEditor.commit();

					showGpsDialog();
				}

			}

		}

		checkRecording2();

		updateStatusViews();

		if (!AppMain.preferences.getString("edit_username", "").equals("")) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					AppMain.checkMessengerRole2(
							AppMain.preferences.getString(
									"edit_username", ""),
									AppMain.preferences.getString(
											"edit_password", ""));
				}
			}).start();

		}

	}

	/**
	 * Hides the zoom controls and refreshes the toolbar icons of all panels
	 */
	public void requestRoutePath() {

		zoomHolder.setVisibility(View.GONE);
		zoomHolder.clearAnimation();

		AppMain.processIntent(Main.this,
				null);
		final LinearLayout panel = (LinearLayout) findViewById(R.id.main_panel_layout);
		if (panel != null) {
			setupToolbarButtons(panel);
		}

		final LinearLayout secondary_panel = (LinearLayout) findViewById(R.id.secondary_panel);
		if (secondary_panel != null) {
			setupToolbarButtons(secondary_panel);
		}

		// also update icons for subpanels (dashboard etc)
		final LinearLayout dashboardPanel = (LinearLayout) findViewById(R.id.dashboard_layout);
		if (dashboardPanel != null) {
			setupToolbarButtons(dashboardPanel);
		}

		final LinearLayout navigationPanel = (LinearLayout) findViewById(R.id.navigation_layout);
		if (navigationPanel != null) {
			setupToolbarButtons(navigationPanel);
		}

	}

	private void setupToolbarButtons(LinearLayout panel) {

		final ToolbarButton toolbarButton0 = (ToolbarButton) panel.findViewById(R.id.item_ibfollowmarker);
		if (toolbarButton0 != null) {
			toolbarButton0.setIcon(R.drawable.icon_mb_bullseye_disabled, AppMain.resources().getDrawable("icon_mb_bullseye_disabled"));
			toolbarButton0.setBackgroundResource(R.drawable.icon_mb_bullseye_disabled);
			toolbarButton0.setLabel(AppMain.resources().getString("main_button_follow"));
		}

		final ToolbarButton toolbarButton1 = (ToolbarButton) panel.findViewById(R.id.item_camera);
		if (toolbarButton1 != null) {
			toolbarButton1.setIcon(R.drawable.icon_mb_camera, AppMain.resources().getDrawable("icon_mb_camera"));
			toolbarButton1.setBackgroundResource(R.drawable.icon_mb_camera);
			toolbarButton1.setLabel(AppMain.resources().getString("main_button_camera"));

		}

		final ToolbarButton toolbarButton2 = (ToolbarButton) panel.findViewById(R.id.item_recording);
		if (toolbarButton2 != null) {
			if ((AppMain.pendingConfirm != null) && AppMain.pendingConfirm) {
				toolbarButton2.setIcon(R.drawable.icon_mb_stop_recording, AppMain.resources().getDrawable("icon_mb_stop_recording"));
				toolbarButton2.setBackgroundResource(R.drawable.icon_mb_stop_recording);
			} else {
				toolbarButton2.setIcon(R.drawable.icon_mb_start_recording, AppMain.resources().getDrawable("icon_mb_start_recording"));
				toolbarButton2.setBackgroundResource(R.drawable.icon_mb_start_recording);
			}
			toolbarButton2.setLabel(AppMain.resources().getString("main_button_record"));
		}

		final ToolbarButton toolbarButton3 = (ToolbarButton) panel.findViewById(R.id.item_clearmap);
		if (toolbarButton3 != null) {
			toolbarButton3.setIcon(R.drawable.icon_mb_clear_map, AppMain.resources().getDrawable("icon_mb_clear_map"));
			toolbarButton3.setBackgroundResource(R.drawable.icon_mb_clear_map);
			toolbarButton3.setLabel(AppMain.resources().getString("clearmap"));
		}

		final ToolbarButton toolbarButton = (ToolbarButton) panel.findViewById(R.id.item_refreshtrackables);

		if (toolbarButton != null) {
			toolbarButton.setIcon(R.drawable.icon_mb_update, AppMain.resources().getDrawable("icon_mb_update"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_update);
			toolbarButton.setLabel(AppMain.resources().getString("map_button_refreshtrackables"));

			 if (AppMain.preferences.getString("edit_username_blackbox","").equals("") && AppMain.preferences.getString("edit_password_blackbox", "").equals("")) {
				 toolbarButton.setVisibility(View.GONE);
			 } else {
				 toolbarButton.setVisibility(View.VISIBLE);
			 }

		}

		// Hide debug menu in user mode
		final ToolbarButton toolbarButton5 = (ToolbarButton) panel.findViewById(R.id.item_debugmode);
		if (toolbarButton5 != null) {
			toolbarButton5.setIcon(R.drawable.icon_mb_debug_active, AppMain.resources().getDrawable("icon_mb_debug_active"));
			toolbarButton5.setBackgroundResource(R.drawable.icon_mb_debug_active);
			toolbarButton5.setLabel(AppMain.resources().getString("mainscreen_debugmode"));

			if (initDone)
				toolbarButton5.setVisibility(View.GONE);
		}

		// share own conf
		final ToolbarButton toolbarButton6 = (ToolbarButton) panel.findViewById(R.id.item_email_conf);
		if (toolbarButton6 != null) {
			toolbarButton6.setIcon(android.R.drawable.ic_menu_share, AppMain.resources().getDrawable("ic_menu_share"));
			toolbarButton6.setBackgroundResource(android.R.drawable.ic_menu_share);
			toolbarButton6.setLabel(AppMain.resources().getString("export_mb_settings"));

			if (initDone)
				toolbarButton6.setVisibility(View.GONE);
		}

		// leisure overtime
		final ToolbarButton toolbarButton7 = (ToolbarButton) panel.findViewById(R.id.item_leisuremode_overtime);
		if (toolbarButton7 != null) {
			toolbarButton7.setIcon(R.drawable.icon_mb_overtime_active, AppMain.resources().getDrawable("icon_mb_overtime_active"));
			toolbarButton7.setBackgroundResource(R.drawable.icon_mb_overtime_active);
			toolbarButton7.setLabel(AppMain.resources().getString("map_button_overtime"));
		}




		AppMain.applyPanelStyle(this, panel);

	}

}
