/*
 * Drives the app's main map screen: an activity built on MapHelper that shows an osmdroid map with
 * markers for POIs, pictures, jobs, geonotes and tracked friends, a details bar of live values,
 * toolbar panels and info popups. Most state is shared through static fields of AppMain,
 * RoutesService and this class, so onCreate must set up AppMain.preferences and the route database
 * before other methods read them. Marker data is read from the database into parallel AppMain
 * lists on background threads, and the map is invalidated afterwards. A RefreshHandler loop
 * updates the status views once per second. Recording state lives in AppMain.pendingConfirm and is
 * mirrored to the "manualRecordRoute" preference.
 */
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

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import de.talrovik.android.inviu.routes.M2MHelper;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import org.osmdroid.util.GeoPoint;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenu;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.view.Display;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import java.util.ArrayList;
import android.content.SharedPreferences.Editor;
import android.view.View.OnClickListener;
import android.widget.ImageView.ScaleType;
import de.talrovik.android.inviu.routes.RouteItem;
import de.talrovik.android.inviu.routes.FilterMode;
import de.talrovik.android.inviu.routes.GpsParser;
import java.util.TimeZone;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout.LayoutParams;
import java.util.Calendar;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import de.talrovik.android.inviu.routes.ServerConfig;
import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import androidx.core.app.ActivityCompat;
import de.talrovik.android.inviu.routes.util.DialogHelper;
import de.talrovik.android.inviu.routes.util.PermissionHelper;

/**
 * Main map activity of the application.
 */
public class Main extends MapHelper implements ContextMenuListener {

	/**
	 * Static, so the value survives across activity instances. onCreate overwrites it with the
	 * app's uid from PackageManager. If that lookup fails, it keeps the value it already had,
	 * which starts at -1.
	 */
	public static int selectedIndex = -1;
	/**
	 * Boxed Boolean. onResume replaces it with the result of an AppMain check. While it is true,
	 * every refresh tick calls showConnectionDialog and showPowerSavingDialog, and each of those
	 * applies its own once-a-day limit before showing anything.
	 */
	public static Boolean deferredInit = true;
	/**
	 * Evaluated once, when the class is loaded, from AppMain.contactsFileExists(). When true,
	 * onCreate appends a logging suffix to the window title.
	 */
	public static Boolean loggingEnabled = AppMain.contactsFileExists();
	public static boolean loggedIn;
	/**
	 * A constant true, so every branch in this class that tests it takes the same path. The
	 * language resources are always initialised in onCreate, the debug and settings-export toolbar
	 * buttons are always hidden, and the refresh handler never calls updateDebugInfo.
	 */
	public static final Boolean initDone = true;
	/**
	 * Static, so it survives a new activity instance. showGpsDialog sets it, while the dialog's
	 * close button and a stopped recording clear it. onStart turns a true value into
	 * AppMain.pendingConfirm = true before it checks GPS again.
	 */
	private static Boolean gpsDialogVisible = false;
	/**
	 * Filled in onCreate from the "list_language" preference. When that is missing, the device
	 * locale's language code is used.
	 */
	private static String languageCode = "en";

	SuggestionHandler suggestionHandler;

	public Handler uiHandler = new Handler();

	/**
	 * Drives the once-per-second status loop. updateStatusViews reschedules it in its finally
	 * block, and onDestroy removes the pending message so the loop ends with the activity.
	 */
	private RefreshHandler handler = new RefreshHandler();
	/**
	 * Chooses which item set showContextMenu builds. Values 5 and 6 open a screen directly instead
	 * of a menu, and any value outside 1 to 7 gives a menu with no items.
	 */
	public int currentTab = 0;

	/**
	 * Static so that the static updateRoutePlannerInfo can reach the route planner dialog and
	 * refresh it while it shows. onConfigurationChanged rebuilds the dialog when it was open.
	 */
	public static Dialog activeDialog2;

	/**
	 * Flipped by the debug dock item in onItemClick. onConfigurationChanged reapplies it to the
	 * newly inflated debug panel, so the panel keeps its state across rotation.
	 */
	boolean debugModeEnabled = false;

	/**
	 * True while the search bar is open. onConfigurationChanged reopens the bar in the new layout
	 * when this is set. A finished search and an empty search action both clear it.
	 */
	public static boolean searchActive = false;

	/**
	 * The details bar. onConfigurationChanged replaces it whenever it inflates a new layout and
	 * registers it again for the context menu.
	 */
	public LinearLayout addressBar;

	/**
	 * Static flag read on each window focus gain. When it is true, a GPS waiting dialog opens if
	 * activeDialog is null and RoutesService reports GPS enabled.
	 */
	public static boolean busy = false;

	/**
	 * A copy of AppMain.pendingConfirm. checkRecording takes it on first initialisation, and
	 * toggleRecording takes it again after every toggle.
	 */
	public static boolean manualRecording = false;


	/**
	 * Holds the GPS waiting dialog built by showGpsWaitingDialog. onWindowFocusChanged opens a new
	 * one only while this is null.
	 */
	static Dialog activeDialog = null;


	/**
	 * Holds the friend info popup built by showFriendInfo. onConfigurationChanged reads the friend
	 * id back from the popup's photo view tag, then dismisses and rebuilds it.
	 */
	Dialog gpsDialog = null;

	/**
	 * Holds the job or message popup from showMessageInfo. The accept and reject dialogs reach
	 * back into it to swap the accept icon or to close it.
	 */
	Dialog acceptDialog = null;

	/**
	 * Holds the POI popup from showPoiInfo. onActivityResult also dismisses it after a POI has
	 * been assigned to a route.
	 */
	Dialog navigateDialog = null;

	/**
	 * Holds the picture popup from showPictureInfo. The picture id is kept on its llSend tag so
	 * the popup can be rebuilt after a configuration change.
	 */
	Dialog friendDialog = null;

	/**
	 * Holds the traveled-route date range dialog from showTraveledRouteDialog. Its buttons dismiss
	 * it through this field.
	 */
	Dialog routeDialog = null;

	/**
	 * Holds the accept confirmation that opens from a job popup's accept icon.
	 */
	Dialog acceptDialog2 = null;

	/**
	 * Holds the reject confirmation that opens from the accept confirmation's "no" button.
	 */
	Dialog errorDialog = null;

	/**
	 * Holds the follow-up dialog that offers to plan a route once a job has been accepted.
	 */
	Dialog aboutDialog2 = null;

	/**
	 * Holds the power saving notice from showPowerSavingDialog. Both of its buttons dismiss it
	 * through this field.
	 */
	Dialog clearMapDialog = null;

	/**
	 * Holds the location permission dialog. ensureLocationPermissions checks it so a second dialog
	 * never stacks over a visible one. The permission result handler dismisses it once access is
	 * granted.
	 */
	Dialog backgroundLocationDialog = null;

	Dialog aboutDialog = null;

	/**
	 * Shown in place of the details bar while the bar is hidden. Tapping it goes through
	 * clickDetails, which tells it apart from other views by its ImageView type.
	 */
	ImageView addressBarHiddenIcon;

	/**
	 * The debug data panel (rlDebugData). The debug dock item shows or hides it, and
	 * onConfigurationChanged looks it up again after each layout change.
	 */
	RelativeLayout rootLayout;

	/**
	 * Set by the "createPOI" intent extra. The next window focus gain opens dialog 1, the POI
	 * editor, and then clears this flag.
	 */
	boolean debugVisible = false;

	boolean layoutReady = false;

	/**
	 * Holds the rating popup. showAcceptJobDialog2 also dismisses it when it starts a route to a
	 * job.
	 */
	PopupWindow popupWindow;

	/**
	 * Screen density, read once in onCreate. It is multiplied with dp sizes to give pixel widths
	 * and heights; for example, 48 dp at density 1.5 gives 72 px.
	 */
	float density;

	/**
	 * May be null when the layout has no toolbar. onActivityResult and onKeyUp check it before
	 * use, and onConfigurationChanged looks it up again after inflating a new layout.
	 */
	ToolbarLayout toolbarLayout;

	/**
	 * Sets up shared process state, title, details bar, notification and services in a fixed
	 * order. An intent that only brings the task to the front finishes before any of this runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Called first so the route service state exists when later steps of onCreate read it.
		AppMain.initRoutesService();

		// obtain the application uid
		try {
			// The uid lands in the static selectedIndex. On NameNotFoundException the stack trace
			// is printed and setup continues with the old value.
			selectedIndex = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).applicationInfo.uid;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		// The lookup may return null. Every later use is guarded, and onConfigurationChanged
		// repeats the lookup after a layout change.
		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);

		// close this instance if it was only started to bring the task to front
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Finishing here skips everything below, including the notification and the service
			// starts. The existing instance keeps running.
			this.finish();
			return;
		}

		// ///////////////
		// show position on map from external app
		// ///////////////
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// The parsed position is picked up on the next window focus gain, which centres the
			// map on it at maximum zoom and then clears it. A URI that cannot be parsed gives null
			// and shows an error dialog instead.
			AppMain.targetPosition = AppMain.parseGeoUri(getIntent().getDataString());

			if (AppMain.targetPosition == null) {
				AppMain.showInfoDialog(this, AppMain.getLocaleManager().getString("geouri2location_error"));
			}

		}

		// ///////////////
		// register for crash management
		// ///////////////
		if (AppMain.refreshHandler == null) {
			// Installed once per process: AppMain.refreshHandler is static and only set while
			// null, so later activity instances reuse the same handler.
			AppMain.refreshHandler = new de.talrovik.android.inviu.routes.CrashHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
		}

		// ///////////////
		// INITIALIZE SHARED PREFERENCES
		// ///////////////
		if (AppMain.preferences == null) {
			// Created once per process. Every later step reads AppMain.preferences, so this block
			// must stay above them.
			AppMain.preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();
		}

		// ///////////////
		// INITIALIZE RES BUNDLE LANGUAGE
		// ///////////////
		if (initDone) {


			// Because initDone is constant true, this always runs. The last string argument comes
			// from a stored domain preference that has a fixed default.
			ResourcesInitializerService.initialize(this,
					"lang_support_codes", "language_names",
					"lang_support_urls2", AppMain.preferences
							.getString("liferay_domains",
									"routes-general"), false);
		}

		// Passes -1 to the execution counter. onWindowFocusChanged later shows the rating popup
		// only while getExecutionCounter returns 0.
		AppMain.updateExecutionCounter(-1);

		// ///////////////
		// INIT LANGUAGE SETTINGS
		// ///////////////
		languageCode = AppMain.preferences.getString("list_language",
				getResources().getConfiguration().locale.getLanguage());

		// ///////////////
		// SET WINDOW TITLE
		// ///////////////
		setTitle(AppMain.getLocaleManager().getString("app_name"));
		// With initDone constant true, the test suffix is never added. The logging suffix depends
		// only on loggingEnabled.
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

		// Extras are handled this early, so a "finishActivity" extra closes the app, and camera or
		// search extras start, before the rest of setup has run.
		handleIntentExtras(getIntent());
		// Applied after the extras so the locale and settings reflect this launch intent.
		AppMain.setConfiguration(Main.this, getIntent());

		// Every details view gets its label or "not available" here, before the first status tick
		// writes real values.
		initDetailsLabels();

		// ////////
		// INITIALIZE VIBRATOR SERVICE
		// ///////

		AppMain.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Static reference that routeToJob, routeToPoi and showPictureOnMap use to reach this
		// activity's map and context.
		AppMain.mainActivity = this;


		// Must run before anything that reads AppMain.visibleFriendIds or friendImageResIds, such
		// as the friend loading started in onResume.
		loadFollowedFriends();

		// ///////
		// SHOW ONGOING NOTIFICATION
		// //////
		showNotification(AppMain.getLocaleManager().getString("statusbarmessage"),
				RoutesService.notificationId);

		// ///////
		// Register the address bar for the context menu
		// ///////
		addressBar = (LinearLayout) findViewById(R.id.rlAddressBar);
		// Gives the address bar its long-press context menu. onConfigurationChanged repeats this
		// for the new view.
		registerForContextMenu(addressBar);

		// ///////
		// Adjust the padding of the address panel if a font scale below 1 is set
		// ///////
		float fontScale = AppMain.preferences.getFloat("settingkey_general_fontscale", -1f);
		// A stored value of -1 means no font scale was chosen. Only an explicit scale below 1
		// changes the padding; its right edge is 26.66 dp, so density 2 gives (int) 53.32 = 53 px.
		if (fontScale < 1f && fontScale != -1f) {
			addressBar.setPadding(20, 0, (int) (26.66 * density), 60);
		}

		// ///////
		// Show/Hide the address bar
		// ///////
		addressBarHiddenIcon = (ImageView) findViewById(R.id.rlAddressBarHidden);
		// The "show_details" preference defaults to false, so on a first start only the small
		// hidden-bar icon is visible.
		if (AppMain.preferences.getBoolean("show_details", false)) {
			addressBar.setVisibility(View.VISIBLE);
			addressBarHiddenIcon.setVisibility(View.GONE);
		} else {
			addressBar.setVisibility(View.GONE);
			addressBarHiddenIcon.setVisibility(View.VISIBLE);
		}

		// MapHelper's label sizing runs after the bar's visibility is known.
		resizeLabels();

		// ////////
		// START ROUTES SERVICE WITH BACKGROUND ACTION
		// ///////
		Intent intent = new Intent("com.example.android.apis.BACKGROUND");
		// The explicit class picks the target service. The action string differs from the one
		// toggleRecording uses when it starts recording.
		intent.setClass(this, RoutesService.class);

		startService(intent);

		// Created here if the service has not yet made a database, so loaders that run right after
		// onCreate always find one.
		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}

		rootLayout = (RelativeLayout) findViewById(R.id.rlDebugData);

		// Binds the navigation connection to this activity once per onCreate.
		RouteNavigationConnection.bind(this);



		// The photo upload service is started on every onCreate. closeApplication stops it again
		// when it shuts everything down.
		startService(new Intent(this, PhotoUploadService.class));
		// The returned flag is ignored here. A missing permission only opens the permission
		// dialog, and checkRecording checks again later.
		ensureLocationPermissions();

	}

	/**
	 * The queued refresh message is removed before unregistering. Otherwise the handler could
	 * still run updateStatusViews, which would queue yet another tick for a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.removeMessages(0);
		}


		AppMain.unregister(this);
		super.onDestroy();
	}
	/**
	 * Refresh handler class.
	 * It is used for refreshing the status items/texts
	 */
	class RefreshHandler extends Handler {
		/**
		 * Runs on the looper of the thread that created the handler, which is the main thread for
		 * this field. Each tick reaches updateStatusViews, whose finally block queues the next
		 * tick, so the loop keeps itself alive until onDestroy.
		 */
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
					
					// The storage and recording-limit checks run on every tick, so they repeat
					// once per second while the map is alive.
					AppMain.checkFreeStorage(Main.this);
					
			        AppMain.showRecordingLimitWarning(Main.this);

					// deferredInit is set in onResume before the first refresh; since it is a
					// Boolean, a null value here would throw on unboxing.
					if (Main.deferredInit) {
						// Both dialogs are also gated by their own stored timestamps, so a true
						// flag does not bring them up every second.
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
			// Message code 0 is the only one used, so removeMessages(0) above clears exactly the
			// previous tick.
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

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
			// The field is fixed per handler. showSearchBar creates a new handler for each search
			// bar it opens.
			this.searchField = searchField;
		}

		/**
		 * Each message starts a new worker thread. The thread reads the field's current text, runs
		 * the address search there and posts the adapter to uiHandler2, so the search work stays
		 * off the UI thread.
		 */
		@Override
		public void handleMessage(Message msg) {

			// Search all addresses matching the user-typed address in a separate thread
			new Thread(new Runnable() {

				@Override
				public void run() {

					// Any failure during the search is swallowed, so no dropdown appears and
					// nothing is logged.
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
			// Message code 0 matches the removeMessages(0) call above.
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	/**
	 * Set by the startCamera, createPOI and widgetToggleRecording extras. onActivityResult and
	 * toggleRecording finish the activity and clear it, and onCreateDialog passes it to the POI
	 * popup.
	 */
	boolean finishRequested = false;

	public boolean keepScreenOn = false;

	/**
	 * Callback for results from different intents
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		// The toolbar sees every result first, whatever the codes are.
		if (toolbarLayout != null) {
			toolbarLayout.onActivityResult(requestCode, resultCode, data);
		}

		AppMain.setConfiguration(Main.this, null);

		// Switches on resultCode, not on requestCode. The RESULT_OK and RESULT_CANCELED branches
		// then look at the request code, while cases 4, 333, 2002 and 54321 match result codes set
		// by other screens.
		switch (resultCode) {
		case RESULT_OK:

			// With request code 200 and RESULT_OK, the picture is stored on a separate thread at
			// maximum priority, so decoding and the database insert do not block the UI thread.
			if (requestCode == 200) {

				Thread imageThread = new Thread(new Runnable() {

					@Override
					public void run() {
						AppMain.setConfiguration(Main.this,
								null);
						try {

							// The insert below stores AppMain.pendingPicture and
							// AppMain.pendingData with the current time in ms and
							// AppMain.emptyLocation's coordinates. The orientation is read from
							// the pendingPicture bytes.
							CameraHelper.loadThumbnail(data);

							// STORE IN DATABASE
							int geoPicId = RoutesService.database
									.insertPicture(
											"",
											new Date().getTime(),
											AppMain.emptyLocation.getLatitude(),
											AppMain.emptyLocation
													.getLongitude(),
													AppMain.pendingPicture,
											AppMain.pendingData, 1, "",
											AppMain.readOrientation(AppMain.pendingPicture)).intValue();

							// Cleared so a later result cannot store the same bytes a second time.
							AppMain.pendingPicture = null;

							// ADD PICTURE ID TO CURRENT HISTORY SESSION
							if (AppMain.pendingConfirm) {
								// The new picture is linked to the current route only while
								// recording is on. The route id used is AppMain.lastPollMillis as
								// an int, the same id that item 4 opens in RouteDetails.
								RoutesService.database.insertPictureToRoute(
										geoPicId, AppMain.lastPollMillis.intValue(), 0);
							}

						} catch (Exception ex) {
							// Any failure, for example a database error, is logged under the
							// "Camera" tag, and the picture is not stored.
							Log.e("Camera", ex.toString());
						}

					}
				});
				imageThread.setPriority(Thread.MAX_PRIORITY);
				imageThread.start();

			}
			break;
		// A cancelled result with request code 200 is still treated as a capture. The picture is
		// read from a temporary file in the app's files directory.
		case RESULT_CANCELED:

			if (requestCode == 200) {

				Thread imageThread = new Thread(new Runnable() {

					@Override
					public void run() {

						AppMain.setConfiguration(Main.this,
								null);
						try {

							// READ THUMBNAIL
							File r = new File(
									AppMain.appContext.getFilesDir(),
									"TMPFILE");
							// The whole file becomes AppMain.pendingPicture. Only its EXIF
							// thumbnail, not the full image, is scaled for the marker.
							AppMain.pendingPicture = AppMain
									.readFileBytes(r);
							ExifInterface exif = new ExifInterface(
									r.getCanonicalPath());

							byte[] imageData = exif.getThumbnail();
							// The temporary file is deleted once both the bytes and the thumbnail
							// have been read from it.
							r.delete();

							// The thumbnail is decoded with factor 1 and no orientation, then
							// scaled with 100.0F, the same value the marker loaders pass.
							Bitmap p = AppMain.scaleBitmap(
									AppMain.getPicture(imageData, 1, null), 100.0F);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// Re-encoded as PNG so the stored thumbnail has one fixed format. PNG
							// is lossless, so the quality of 100 has no effect.
							p.compress(Bitmap.CompressFormat.PNG, 100, bos);
							imageData = bos.toByteArray();
							// Recycled once its bytes are copied, which frees the bitmap's pixel
							// memory at once.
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
											AppMain.readOrientation(AppMain.pendingPicture)).intValue();

							AppMain.pendingPicture = null;

							// ADD PICTURE ID TO CURRENT HISTORY SESSION
							if (AppMain.pendingConfirm) {
								RoutesService.database.insertPictureToRoute(
										geoPicId, AppMain.lastPollMillis.intValue(), 0);
							}
						} catch (Exception ex) {
							Log.e("Camera", ex.toString());
						}

					}
				});
				imageThread.setPriority(Thread.MAX_PRIORITY);
				imageThread.start();

			} else if (requestCode != 333 && requestCode != 54321 && requestCode != 2002 && requestCode != 4 && requestCode != 1234 && requestCode != 0x40000001) {

				// A cancelled result from any other request closes the whole application. The
				// request codes listed above are exempt, so backing out of those screens keeps the
				// map open.
				this.closeApplication();

			}

			break;

		// Result code 4 carries the friends picked for a geonote, as a comma-separated id string.
		case 4:

			// Each id is added only if that friend, geonote id and enter flag combination is not
			// yet stored, so repeating the same result adds no duplicates.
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

			// With result code 333, if the map is still switched off in the settings, the activity
			// finishes instead of showing it.
			if (AppMain.preferences
					.getBoolean("toggle_dontusemap", false)) {
				this.finish();
			}

			break;

		case 2002:

			try {
				// The Routes screen returns a route id and a POI id. The pair is inserted only
				// when PoiToRoute does not already hold it; otherwise a toast reports the
				// duplicate.
				int idRoute = data.getExtras().getInt("routeId");
				int idPOI = data.getExtras().getInt("poiId");
				Cursor c = RoutesService.database
						.query("SELECT * FROM PoiToRoute WHERE IDPoi="
								+ idPOI + " AND IDRoute=" + idRoute);
				if (c != null && c.getCount() > 0) {
					Toast.makeText(this,
							AppMain.getLocaleManager().getString("poi_routealreadyassigned"),
							Toast.LENGTH_LONG).show();
					c.close();
				} else {
					if (c != null) {
						c.close();
					}
					RoutesService.database
							.insertPoiToRoute(idPOI, idRoute);
					try {
						// The POI popup closes only after a successful insert. A failure to close
						// it is printed.
						this.navigateDialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} catch (Exception e) {
				// Any failure in this block, for example missing extras, is logged and the result
				// is dropped.
				AppMain.logException(e);
			}

			break;

		case 54321:

			// The picked position arrives as int microdegrees. Dividing by 1E6 and formatting with
			// 2 integer and 6 to 8 fraction digits turns 48137154 into "48.137154" in an English
			// locale, and the text is written into the open POI edit popup.
			NumberFormat f = NumberFormat.getInstance();
			f.setMinimumIntegerDigits(2);
			f.setMinimumFractionDigits(6);
			f.setMaximumFractionDigits(8);

			((EditTextEx) POI.editPopup.getContentView()
					.findViewById(R.id.txtLatitude)).setTextWithAffixes(f
							.format(data.getExtras().getInt("lat") / 1E6));
			((EditTextEx) POI.editPopup.getContentView()
					.findViewById(R.id.txtLongitude)).setTextWithAffixes(f
							.format(data.getExtras().getInt("lon") / 1E6));

			break;

		default:

			break;
		}

		// A finish requested by an intent extra waits until a result has been handled, so a camera
		// picture is stored before the activity closes.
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

		// Builds the ongoing notification on the app's channel. Using the same notificationId
		// replaces an earlier notification instead of adding a second one.
		AppMain.setConfiguration(Main.this,
				null);
		Notification notification = null;
		CharSequence contentTitle = AppMain.getLocaleManager().getString(
				"app_name");

		// FLAG_IMMUTABLE is required for PendingIntents on current Android versions. Tapping the
		// notification opens this activity with request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, "inViuRoutesChannel")
				.setContentTitle(AppMain.getLocaleManager().getString("app_name"))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.icon_routes_notification);

		notification = notificationCompat.build();
		// The ongoing flag is added to the built notification, so the user cannot swipe it away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(notificationId, notification);


	}

	/**
	 * Shows a hint and returns false if no position fix is available
	 */
	public boolean ensurePositionFixed() {
		// A null AppMain.lastGeoPoint means no position has been received yet. Callers skip their
		// action when this returns false.
		if (AppMain.lastGeoPoint == null) {
			Toast.makeText(this, AppMain.getLocaleManager().getString("checkfixposition"),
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

		// Starts from a null URL, so any failure below returns null.
		String url = null;
		try {

			Bitmap b = null;
			if (mapView.isShown()) {
				// RGB_565 needs half the memory of ARGB_8888. It keeps no alpha channel, and the
				// map image has no transparency to keep.
				b = Bitmap.createBitmap(mapView.getWidth(),
						mapView.getHeight(), Bitmap.Config.RGB_565);
				Canvas bitmapCanvas = new Canvas(b);

				RelativeLayout OSMRelativeLayout = (RelativeLayout) findViewById(R.id.OSMRelativeLayout);
				// The map is drawn through its parent layout, so markers and controls inside that
				// layout appear in the image too.
				OSMRelativeLayout.draw(bitmapCanvas);
			}

			// save screenshot to the gallery
			url = MediaStore.Images.Media.insertImage(
					getContentResolver(),
					b,
					"TalroVik_" + new Date().getTime(),
					AppMain.getLocaleManager()
							.getString("app_name"));

		} catch (Exception e) {
			Log.e(getClass().getName(), "Error conversion mapview to image", e);
			AppMain.logException(e);
		}

		// Callers must expect null. onMenuItemSelected item 3 passes the result to Uri.parse
		// inside its own try.
		return url;
	}

	/**
	 * Applies start-up settings, shows the first-run screens when needed, and otherwise checks GPS
	 * against the recording state before the status loop starts.
	 */
	@Override
	public void onStart() {

		AppMain.logMessage("Method: " + getClass().getName() + ".onStart()");
		// Keep-screen-on follows the "toggle_screenstate" preference on every start, so a change
		// made in Options takes effect when the map returns.
		Options.setKeepScreenOn(
				this,
				AppMain.preferences.getBoolean(
						"toggle_screenstate", false));

		AppMain.setConfiguration(Main.this, getIntent());

		// super.onStart runs after the configuration is applied, so setup there sees the current
		// settings.
		super.onStart();

		
		
		// SHOW FIRST ACTIVITY AND RETURN IF APP IS STARTED FIRST TIME
		if (AppMain.preferences.getBoolean("firstime", true)) {
			// The walkthrough page index is stepped back by one but never goes below 0.
			if (Promotion.pageIndex != 0) {
				Promotion.pageIndex--;
			}

			// The walkthrough, whose page was stepped back above, waits beneath the first screen.
			startActivity(new Intent(this, Promotion.class));
			// Started last so the first-run screen sits on top and the walkthrough appears once it
			// closes.
			startActivity(new Intent(this, FirstActivity.class));
			// On a first start, everything below, including the recording checks, waits until the
			// user has finished the first-run screens.
			return;
		}

		AppMain.logMessage(AppMain
				.getParamsText(false));

		// Refreshes the map views first, so later status updates draw on current data.
		refreshUi(true);

		// A GPS dialog that was still open means recording had been requested. The flag becomes
		// recording = true, so the block below checks GPS again.
		if (gpsDialogVisible) {
			AppMain.pendingConfirm = gpsDialogVisible;
		}

		// ////////
		// STOP RECORDING IF GPS IS NOT AVAILABLE
		// ///////
		if (AppMain.pendingConfirm != null) {
			// A null pendingConfirm means recording was never initialised. checkRecording below
			// sets it up in that case.
			if (AppMain.pendingConfirm) {

				if (!isGpsEnabled(this)) {

					AppMain.logMessage("RECORDING POINT from: onStart()");

					// Event 2 ends the current recording with a final point. The flag is then
					// flipped to false and saved, so a restart does not resume recording.
					RoutesService.recordPoint(2, true);
					AppMain.pendingConfirm = !AppMain.pendingConfirm;

					AppMain.prefsEditor.putBoolean("manualRecordRoute",
							AppMain.pendingConfirm);
					AppMain.prefsEditor.commit();

					// The GPS dialog is shown again, since recording was stopped only because GPS
					// is off.
					showGpsDialog();
				}

			}

		}

		// Runs after the GPS check, so the toolbar shows the final recording state.
		checkRecording();

		// Starts or restarts the once-per-second loop. scheduleDelayed drops any queued tick, so
		// repeated onStart calls never run two loops side by side.
		updateStatusViews();

		// The messenger role is checked over the network only when a user name is stored. It runs
		// on its own thread, so onStart does not wait for the reply.
		if (!AppMain.preferences.getString("edit_username", "").equals("")) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					AppMain.checkMessengerRole(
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

		// Called after onResume, dock clicks, searches and label setup. The zoom controls are
		// hidden first, and each of the four panels is then skipped when the current layout lacks
		// it.
		zoomHolder.setVisibility(View.GONE);
		zoomHolder.clearAnimation();

		AppMain.setConfiguration(Main.this,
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

	/**
	 * Gives each known button in the panel its icon and label, then hands the panel to
	 * AppMain.setupToolbar. Buttons missing from this panel are skipped one by one.
	 */
	private void setupToolbarButtons(LinearLayout panel) {

		final ToolbarButton toolbarButton0 = (ToolbarButton) panel.findViewById(R.id.item_ibfollowmarker);
		if (toolbarButton0 != null) {
			// Each button gets the locale manager's drawable passed to cacheDrawable under its
			// resource id, and the same resource set as its background.
			toolbarButton0.cacheDrawable(R.drawable.icon_mb_bullseye_disabled, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_disabled"));
			toolbarButton0.setBackgroundResource(R.drawable.icon_mb_bullseye_disabled);
			toolbarButton0.setSharedText(AppMain.getLocaleManager().getString("main_button_follow"));
		}

		final ToolbarButton toolbarButton1 = (ToolbarButton) panel.findViewById(R.id.item_camera);
		if (toolbarButton1 != null) {
			toolbarButton1.cacheDrawable(R.drawable.icon_mb_camera, AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
			toolbarButton1.setBackgroundResource(R.drawable.icon_mb_camera);
			toolbarButton1.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));

		}

		final ToolbarButton toolbarButton2 = (ToolbarButton) panel.findViewById(R.id.item_recording);
		if (toolbarButton2 != null) {
			// A null recording state counts as "not recording", so the start icon is shown.
			if ((AppMain.pendingConfirm != null) && AppMain.pendingConfirm) {
				toolbarButton2.cacheDrawable(R.drawable.icon_mb_stop_recording, AppMain.getLocaleManager().getDrawable("icon_mb_stop_recording"));
				toolbarButton2.setBackgroundResource(R.drawable.icon_mb_stop_recording);
			} else {
				toolbarButton2.cacheDrawable(R.drawable.icon_mb_start_recording, AppMain.getLocaleManager().getDrawable("icon_mb_start_recording"));
				toolbarButton2.setBackgroundResource(R.drawable.icon_mb_start_recording);
			}
			toolbarButton2.setSharedText(AppMain.getLocaleManager().getString("main_button_record"));
		}

		final ToolbarButton toolbarButton3 = (ToolbarButton) panel.findViewById(R.id.item_clearmap);
		if (toolbarButton3 != null) {
			toolbarButton3.cacheDrawable(R.drawable.icon_mb_clear_map, AppMain.getLocaleManager().getDrawable("icon_mb_clear_map"));
			toolbarButton3.setBackgroundResource(R.drawable.icon_mb_clear_map);
			toolbarButton3.setSharedText(AppMain.getLocaleManager().getString("clearmap"));
		}

		final ToolbarButton toolbarButton = (ToolbarButton) panel.findViewById(R.id.item_refreshtrackables);

		if (toolbarButton != null) {
			toolbarButton.cacheDrawable(R.drawable.icon_mb_update, AppMain.getLocaleManager().getDrawable("icon_mb_update"));
			toolbarButton.setBackgroundResource(R.drawable.icon_mb_update);
			toolbarButton.setSharedText(AppMain.getLocaleManager().getString("map_button_refreshtrackables"));

			 // The refresh button is hidden only when both the stored blackbox user name and
			 // password are empty. Setting either one shows it.
			 if (AppMain.preferences.getString("edit_username_blackbox","").equals("") && AppMain.preferences.getString("edit_password_blackbox", "").equals("")) {
				 toolbarButton.setVisibility(View.GONE);
			 } else {
				 toolbarButton.setVisibility(View.VISIBLE);
			 }

		}

		// Hide debug menu in user mode
		final ToolbarButton toolbarButton5 = (ToolbarButton) panel.findViewById(R.id.item_debugmode);
		if (toolbarButton5 != null) {
			toolbarButton5.cacheDrawable(R.drawable.icon_mb_debug_active, AppMain.getLocaleManager().getDrawable("icon_mb_debug_active"));
			toolbarButton5.setBackgroundResource(R.drawable.icon_mb_debug_active);
			toolbarButton5.setSharedText(AppMain.getLocaleManager().getString("mainscreen_debugmode"));

			// With initDone constant true, the debug button is hidden in every panel.
			if (initDone)
				toolbarButton5.setVisibility(View.GONE);
		}

		// share own conf
		final ToolbarButton toolbarButton6 = (ToolbarButton) panel.findViewById(R.id.item_email_conf);
		if (toolbarButton6 != null) {
			toolbarButton6.cacheDrawable(android.R.drawable.ic_menu_share, AppMain.getLocaleManager().getDrawable("ic_menu_share"));
			toolbarButton6.setBackgroundResource(android.R.drawable.ic_menu_share);
			toolbarButton6.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));

			if (initDone)
				toolbarButton6.setVisibility(View.GONE);
		}

		// leisure overtime
		final ToolbarButton toolbarButton7 = (ToolbarButton) panel.findViewById(R.id.item_leisuremode_overtime);
		if (toolbarButton7 != null) {
			toolbarButton7.cacheDrawable(R.drawable.icon_mb_overtime_active, AppMain.getLocaleManager().getDrawable("icon_mb_overtime_active"));
			toolbarButton7.setBackgroundResource(R.drawable.icon_mb_overtime_active);
			toolbarButton7.setSharedText(AppMain.getLocaleManager().getString("map_button_overtime"));
		}




		// Runs after the per-button setup, so AppMain.setupToolbar sees the finished icons and
		// labels.
		AppMain.setupToolbar(this, panel);

	}
	/**
	 * Replaced each time showSearchBar runs. The previous handler has its pending lookup removed
	 * first.
	 */
	SuggestionHandler delayedHandler;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads, such
	 * as search results and the progress dialog dismiss, run on the UI thread.
	 */
	public Handler uiHandler2 = new Handler();
	/**
	 * Set by the "widgetToggleRecording" extra. On the next window focus gain, recording is
	 * toggled once and this flag is cleared.
	 */
	boolean friendsLoaded = false;
	
	/**
	 * Reapplies the settings and reloads all marker data each time the map comes to the front. The
	 * loaders run on a worker thread while buttons and labels are refreshed on the UI thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Keeps the soft keyboard hidden when the map reappears, even if a text field had focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Updated on every resume, so the daily dialogs it gates follow the current result of that
		// check.
		Main.deferredInit = AppMain.isInviuNotInstalled(Main.this);
		
		// The route overlay's timestamp labels follow the "toggle_displaytimestamps" preference
		// and are shown by default.
		RoutesOverlay.showLabels = AppMain.preferences.getBoolean("toggle_displaytimestamps", true);

		if (AppMain.preferences.getBoolean("toggle_dontusemap", false)) {
			// With the map disabled, this activity opens Options and finishes instead of setting
			// up the map.
			startActivityForResult(new Intent(Main.this, Options.class), 333);
			finish();
		} else {

			// Labels are refreshed first, because the language may have changed in Options.
			updateLabels();

			// Assign this map activity instance to the route service
			RoutesService.mainActivity = this;

			// Apply necessary settings
			AppMain.setConfiguration(this, getIntent());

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
						// The instance loadFriends rebuilds the whole friend cache from
						// friendImageResIds. The static overload with an id refreshes one friend
						// only.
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

			// The follow buttons depend on AppMain.ready and on the current position, and either
			// may have changed while the map was paused.
			refreshFollowButtons();

			if (mapView != null) {
				// The zoom buttons and the scale bar are updated only when a map view exists.
				updateZoomButtons(mapView);
				toggleScaleBar();
			}

			// Refresh the UI components
			refreshUi(true);
			// The friend icons in the geonote editor are refreshed as well, since friend data may
			// have changed.
			Geonotes.updateFriendIcons();
			// Toolbar icons are refreshed last, after the recording and follow state are current.
			requestRoutePath();
		}
	}

	/**
	 * Clearing the service's back-reference first means the static refresh paths that call
	 * RoutesService.mainActivity.refreshUi meet null while paused, and their own catch blocks
	 * absorb that.
	 */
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

		// super.onPause runs last, once the keyboard is already hidden.
		super.onPause();
	}

	/**
	 * One tick of the status loop. It reads shared AppMain, RoutesService and M2MHelper values,
	 * writes them into the details views, and converts units according to the "list_unit"
	 * preference.
	 */
	private void updateStatusViews() {
		AppMain.setConfiguration(this, null);

		try {
			// The center field is inherited from MapHelper and filled elsewhere. It is applied on
			// the map's own thread.
			if(center != null){
				mapView.post(new Runnable() {
					@Override
					public void run() {
						try {
							mapController.setCenter(center);
							// Cleared after the first successful move, so the map recenters only
							// once per pending center value.
							center = null;
						} catch (Exception e) {
							AppMain.logException(e);
						}
					}
				});
			}

			// The server icon follows M2MHelper.isConnected on every tick.
			if (M2MHelper.isConnected()) {
				((ImageView) findViewById(de.talrovik.android.inviu.routes.R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_on"));
			} else {
				((ImageView) findViewById(de.talrovik.android.inviu.routes.R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_off"));
			}

			TextView tvTransmission = (TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvTransmission);
			// Uses the default locale and time zone. H has no leading zero, so nine o'clock
			// appears as 9:05:00.
			SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yyyy - H:mm:ss");
			String errorMessageNotAvail = AppMain.getLocaleManager().getString("notavailable");
			// A stored value of 0 means no point has been uploaded yet, so "not available" is
			// shown instead of a 1970 date.
			tvTransmission.setText(AppMain.preferences.getLong("lastPointUploaded", 0) == 0 ? errorMessageNotAvail : format2.format(new Date(AppMain.preferences.getLong("lastPointUploaded", 0))));

			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvRecorded)).setText("" + AppMain.mapZoom);
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvUploaded)).setText("" + M2MHelper.sentCount);

			// The number format uses the language stored in "list_language", so decimal and
			// grouping marks follow the app language rather than the device locale.
			NumberFormat fmt = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
					getResources().getConfiguration().locale.getLanguage())));
			fmt.setMinimumFractionDigits(0);
			// No fraction digits, with NumberFormat's default half-even rounding, so 12.5 shows as
			// "12" and 13.5 as "14".
			fmt.setMaximumFractionDigits(0);
			// AppMain.centerLatitude is the value shown in the accuracy field. In feet, 10 becomes
			// 32.8 and is shown as "33".
			double latitude = AppMain.centerLatitude;

			// Meters are shown as feet for non-metric units
			String number = AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? fmt.format(latitude) : fmt.format(latitude
					* 3.2808398950131235);
			String unit = "";
			if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
				unit = AppMain.getLocaleManager().getString("m");
			} else {
				unit = AppMain.getLocaleManager().getString("ft");
			}
			// The shown text joins the rounded number and the localized unit, for example "33 ft".
			String text = number + " " + unit;
			TextView tvAccuracy = (TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvAccuracy);
			// The field's parent differs between the four layouts, so the layout params must be of
			// the parent's own type.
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
			// The text is set after the width has been fixed.
			tvAccuracy.setText(text);

			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvInView)).setText("" + AppMain.retryCount);
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvInUse)).setText("" + AppMain.routeMode);

			// Any non-zero ignition flag counts as "on".
			String ignition = RoutesService.ignitionFlags == 0 ? AppMain.getLocaleManager().getString("map_details_ignition_off") : AppMain.getLocaleManager()
					.getString("map_details_ignition_on");
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvIgnition)).setText(ignition);

			NumberFormat fmt2 = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
					getResources().getConfiguration().locale.getLanguage())));
			// One fixed decimal, so a speed of 36 shows as "36.0" in English and "36,0" in German.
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

			// Wall-clock time in ms, compared with AppMain.lastPollTime below.
			long now = new Date().getTime();
			// Speed is forced to zero when the last poll is more than 5000 ms old, so a stale
			// reading is not shown as current motion. A null lastPollTime skips this check.
			if (AppMain.lastPollTime != null && AppMain.lastPollTime + 5000 < now)
				speedVal = 0;

			// When AppMain.flagJ is false the speed reads "not available", but the speed holder
			// below still follows speedVal.
			String speedText = AppMain.flagJ ? fmt2.format(speedVal) : AppMain.getLocaleManager().getString("notavailable");
			((TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvSpeed)).setText(speedText);

			// The speed holder is shown only above 0.9 in the displayed unit, so small jitter
			// while standing still keeps it hidden.
			if (speedVal > 0.9) {
				((LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.llSpeedHolder)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.llSpeedHolder)).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			// An error in one tick is logged, and the finally block still queues the next tick.
			AppMain.logException(e);
		} finally {
			// Rescheduled in finally so the once-per-second status loop keeps running even when a
			// step above throws; without it a single exception would stop all further status
			// updates.
			handler.scheduleDelayed(1000);
		}
	}

	/**
	 * Sets AppMain.pendingConfirm once, from the start-up preferences and the GPS state, then
	 * brings the recording buttons, the distance row and the widgets in line with it.
	 */
	private void checkRecording() {
		AppMain.setConfiguration(this, null);

		// pendingConfirm is initialised only once, while it is still null; after that, later calls
		// keep the existing recording state.
		if (AppMain.pendingConfirm == null) {

			// Without location permissions, the method returns before touching the recording state
			// or the buttons.
			if (!ensureLocationPermissions()) {
				return;
			}

			// Recording on start-up takes priority over the last manual choice. Without it, the
			// saved "manualRecordRoute" value is restored.
			if (AppMain.preferences.getBoolean("toggle_recordRouteOnStartUp", false)) {
				AppMain.pendingConfirm = true;
			}
			else {
				AppMain.pendingConfirm = AppMain.preferences.getBoolean("manualRecordRoute", false);
			}

			// The static copy matches the state chosen above, before the GPS check below may turn
			// it off.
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

		// pendingConfirm is non-null from here on, because the block above assigns it whenever it
		// was null and returns early otherwise.
		updateRecordingButtons();

		// This method only hides the distance row; it never shows it again while recording.
		if (!AppMain.pendingConfirm) {
			((LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.llDistanceHolder)).setVisibility(View.INVISIBLE);
		}

		// Widgets are updated after the buttons, so home-screen widgets show the same recording
		// state.
		AppMain.updateAllWidgets(this);

		AppMain.logMessage("checkRecording() - recording=" + AppMain.pendingConfirm);
	}

	/**
	 * Reset all map data.
	 */
	private void resetMapData() {
		// Empties every shared marker, route, search and friend collection so the map is blank.
		// These are static on AppMain, so the change reaches every overlay and widget at once.
		AppMain.itemsByType.clear();
		AppMain.selectedIds.clear();
		AppMain.poiNames.clear();
		AppMain.locations.clear();
		AppMain.bitmaps.clear();
		AppMain.mapItems.clear();
		RoutePlannerActivity.routePoints.clear();
		AppMain.geoNotePoints.clear();
		AppMain.errorCodes.clear();
		AppMain.mapBitmaps.clear();
		AppMain.trackPoints.clear();
		AppMain.friendImageResIds.clear();
		AppMain.friendNames.clear();
		AppMain.friendPositions.clear();
		AppMain.bitmapById.clear();
		AppMain.countById.clear();
		// AppMain.friendId goes back to 0, the same value loadFriends uses when the selected
		// friend drops out.
		AppMain.friendId = 0;
		AppMain.routeItems.clear();
		AppMain.routeOrder.clear();
		AppMain.searchResultPoints.clear();
		AppMain.searchResultNames.clear();
		AppMain.searchResultDistances.clear();
		AppMain.searchResultIndex = 0;
		AppMain.integerIds.clear();
		AppMain.friendPoints.clear();
		AppMain.friendPictures.clear();

		// The cached overlay bitmap is recycled before the reference is dropped, which frees its
		// pixel memory at once.
		if (MapHelper.overlayBitmap != null) {
			MapHelper.overlayBitmap.recycle();
			MapHelper.overlayBitmap = null;
		}

		// The overlay bounds are cleared together with the bitmap they belong to.
		MapHelper.overlayBounds = null;

		// Only the first RoutesOverlay has its pending point cleared.
		for (int i = 0; i < mapView.getOverlays().size(); i++) {
			if (mapView.getOverlays().get(i) instanceof RoutesOverlay) {
				((RoutesOverlay) mapView.getOverlays().get(i)).setPendingPoint(null);
				break;
			}
		}

		// The "widgetParkedCar" key is removed with a fresh editor and committed at once.
		SharedPreferences.Editor ed = AppMain.preferences.edit();
		ed.remove("widgetParkedCar");
		ed.commit();

		// With homePosition cleared, the parked car branch in onWindowFocusChanged, which needs a
		// non-null home position, no longer zooms to it.
		AppMain.homePosition = null;
		// Moves the map back to the point returned by mapView.getMapCenter() after all items are cleared.
		mapController.setCenter(mapView.getMapCenter());
		mapView.invalidate();
		// Widgets are told to refresh so they drop the cleared data too.
		AppMain.updateAllWidgets(this);
	}

	/**
	 * Load all POI items from the database by selected IDs.
	 */
	public void loadPoisFromDb() {
		// Fills AppMain.locations, poiNames and bitmaps with one entry per Poi row whose id is in
		// AppMain.selectedIds. Every row adds to all three lists, so they share one index per POI.
		try {
			// The lists are emptied first. An empty selection therefore leaves no POI markers, and
			// an error partway leaves only the rows loaded so far.
			AppMain.locations.clear();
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
					// Created on demand because this runs on the worker thread started in
					// onResume, possibly before the service has made a database.
					if (RoutesService.database == null) {
						RoutesService.database = new RouteDatabase();
					}
					// ORDER BY ID matches the sorted id list, so rows come back in ascending id
					// order.
					Cursor c = RoutesService.database.query("select * from Poi where id IN (" + selectedIdsString + ") ORDER BY ID");

					// A cursor with no rows adds nothing, and the lists stay empty.
					if (c != null && c.getCount() != 0) {

						c.moveToFirst();

						do {
							int color;
							// A null colour column falls back to the highlight colour.
							if (c.isNull(c.getColumnIndex("color")))
								color = AppMain.HIGHLIGHT_COLOR;
							else
								color = c.getInt(c.getColumnIndex("color"));
							// Coordinates are stored as microdegrees, e.g. 52.5 becomes 52500000.
							AppMain.locations.add(new GeoPoint((int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (c.getDouble(c
									.getColumnIndex("lng")) * 1E6)));
							// The marker name comes from the "Name" column.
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
								// Without a linked default picture, the generic POI icon is framed
								// on the POI's colour and scaled like a photo thumbnail.
								AppMain.bitmaps.add(AppMain.scaleBitmap(makeMarkerIcon(((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_poi2")).getBitmap(), AppMain.getLocaleManager()
										.getDrawable("icon_frame_poi"), true, color), 100.0F));
							} else {

								c2.moveToFirst();

								if (c2.isNull(c2.getColumnIndex("thumbnail"))) {
									AppMain.bitmaps.add(AppMain.scaleBitmap(makeMarkerIcon(((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_poi2")).getBitmap(), AppMain.getLocaleManager()
											.getDrawable("icon_frame_poi"), true, color), 100.0F));
								} else {
									// A linked thumbnail is decoded with its stored orientation,
									// cropped to fill the frame and drawn with no background
									// colour.
									AppMain.bitmaps.add(AppMain.scaleBitmap(
											makeMarkerIcon(
													AppMain.getPicture(c2.getBlob(c2.getColumnIndex("thumbnail")), 1, c2.getInt(c2.getColumnIndex("orientation"))), AppMain
															.getLocaleManager().getDrawable("icon_frame_poi"), true, null), 100.0F));
								}
							}

							// The picture cursor is closed for every POI row before the loop moves
							// on.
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


	/**
	 * Extras are handled first. setIntent then makes the new intent what getIntent returns in
	 * onStart and onResume.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		handleIntentExtras(intent);

		setIntent(intent);

		// Settings are applied again with the new intent.
		AppMain.setConfiguration(this, intent);
		super.onNewIntent(intent);
	}

	private void closeApplication() {
		// Saves the map view and finishes. When recording may continue in the background it stops
		// there; otherwise it shuts the services down, records a last point and kills the process.
		AppMain.logMessage("Method: " + this.getClass().getName() + ".closeApplication()");
		// Save map position
		saveMapPosition();

		// Close map activity
		finish();

		// Stop the services unless recording is to go on
		if (AppMain.preferences == null || !AppMain.preferences.getBoolean("toggle_recordRouteOnBoot", false) || AppMain.pendingConfirm == null || !AppMain.pendingConfirm) {

			// Update widgets
			AppMain.updateRoutePlannerWidget(this);
			// This block is skipped only when preferences exist, "toggle_recordRouteOnBoot" is set
			// and recording is on. In that one case the service keeps running after finish().
			AppMain.updateToggleRecordingWidget(this);
			AppMain.update4x1IconsWidget(this);
			AppMain.update4x2Widget(this);

			// The service is stopped first; the final point below goes through RoutesService's
			// static method.
			stopService(new Intent(this, RoutesService.class));

			AppMain.logMessage("RECORD POINT ACTION: event = 2");
			AppMain.logMessage("RECORDING POINT from: closeApplication()");
			// A final point with event 2 is recorded before shutdown.
			RoutesService.recordPoint(2, true);

			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Integer.MAX_VALUE);

			// Stop M2M service
			stopService(new Intent(this, M2MHelper.class));

			// Reset ignition
			RoutesService.resetIgnition();

			// The photo upload service started in onCreate is stopped as well.
			stopService(new Intent(this, PhotoUploadService.class));

			try {
				// The two-second wait comes before the process is killed, so the service stops and
				// the final point above have time to be handled.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("", e.getMessage(), e);
			}
			// Killing the process ends every component in it, so any state held only in memory is
			// lost.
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
		// Checks the launch extras in a fixed order and handles only the first that matches. A
		// null bundle matches nothing and leaves everything unchanged.
		Bundle extras = i.getExtras();
		// Only the first matching extra in this chain is handled, so the order of the checks sets
		// which extra wins.
		if (extras != null && extras.getBoolean("finishActivity")) {
			// "finishActivity" closes the application, which may kill the whole process.
			closeApplication();
		} else if (extras != null && extras.getBoolean("startInBackground")) {
			// Sends the whole task to the back, so the app keeps running without a visible screen.
			this.moveTaskToBack(true);

		} else if (extras != null && (extras.getString("bugReport") != null)) {
			// The error reporting preference decides the flow: "Always" sends without asking,
			// "Ask" shows a yes/no dialog, and any other value only shows a notice.
			if (AppMain.preferences.getString("list_errorreporting", "Ask").equals("Always")) {
				Toast.makeText(Main.this, AppMain.getLocaleManager().getString("bugreport_dialogheader"), Toast.LENGTH_LONG).show();
				// With "Always", the report is sent without asking, and a toast shows the bug
				// report title.
				de.talrovik.android.inviu.routes.CrashHandler.sendBugReport(extras.getString("bugReport"), Main.this);
			} else if (AppMain.preferences.getString("list_errorreporting", "Ask").equals("Ask")) {
				// A translucent dialog without a title bar, with yes and no buttons; "no" only
				// closes it.
				final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

				LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
				linearLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

				TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
				textTitle.setText(AppMain.getLocaleManager().getString("bugreport_dialogheader"));

				TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
				textMessage.setText(AppMain.getLocaleManager().getString("options_bugreport_question"));

				Button buttonCancel = (Button) dialog.findViewById(R.id.btnNo);
				buttonCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				buttonCancel.setText(AppMain.getLocaleManager().getString("options_bugreport_dontsend"));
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
				buttonOk.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
				buttonOk.setText(AppMain.getLocaleManager().getString("options_bugreport_send"));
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
				// Any other setting only shows a notice with a single button that closes it; no
				// report is sent.
				final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(R.layout.dialogex_dialog);

				LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.llBorder);
				linearLayout.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

				TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
				textTitle.setText(AppMain.getLocaleManager().getString("bugreport_dialogheader"));

				TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
				textMessage.setText(AppMain.getLocaleManager().getString("options_bugreport_neversendmessage"));

				Button buttonOk = (Button) dialog.findViewById(R.id.button);
				buttonOk.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				buttonOk.setText(AppMain.getLocaleManager().getString("options_bugreport_ok"));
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
				// AppMain.routeOrder holds the ids of the geonotes to show.
				AppMain.routeOrder.add(extras.getInt("geonotesId"));

				AppMain.filterMap = AppMain.MapFilter.ALL;
			}

			// loadGeonotes rebuilds the waypoint lists, and postInvalidate redraws the map from
			// any thread.
			loadGeonotes();
			mapView.postInvalidate();

		} else if (extras != null && extras.getBoolean("startCamera")) {
			// The activity finishes after onActivityResult has handled the camera result.
			finishRequested = true;
			LinearLayout dashboardLayout = (LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.dashboard_layout);
			// The dashboard's camera button is passed as the view. takePicture only forwards to
			// CameraHelper.
			ToolbarButton takePicture = (ToolbarButton) dashboardLayout.findViewById(R.id.item_camera);
			takePicture(takePicture);
		} else if (extras != null && extras.getBoolean("createPOI")) {
			// The POI editor opens on the next window focus gain, and the activity finishes once
			// the editor returns.
			debugVisible = true;
			finishRequested = true;
		} else if (extras != null && extras.getBoolean("widgetToggleRecording")) {
			finishRequested = true;
			// The recording toggle waits for the next window focus gain, and the activity finishes
			// once toggleRecording has run.
			friendsLoaded = true;
		} else if (extras != null && extras.getBoolean("widgetParkedCar")) {
			// Only sets AppMain.isLoading. No further step is taken here.
			AppMain.isLoading = true;
		} else if (extras != null && extras.getBoolean("widgetDisplayParkedCar")) {
			// On the next focus gain, the map is zoomed to what the parked car filter shows.
			AppMain.isVisible = true;
		} else if(extras != null && extras.getBoolean("displayTrackablePosition")){
			// On the next focus gain, the filter switches to all items and the map zooms to fit,
			// once AppMain.batteryLevel is non-zero.
			AppMain.vibrateEnabled = true;
		}
		else if (extras != null && extras.getBoolean("findlocation")) {

			// The search bar opens at once, with the keyboard.
			showSearchBar();

		} else if (extras != null && extras.getBoolean("startCamera2")) {
			// Same as "startCamera" but without finishRequested, so the map stays open after the
			// picture.
			LinearLayout dashboardLayout = (LinearLayout) findViewById(de.talrovik.android.inviu.routes.R.id.dashboard_layout);
			ToolbarButton takePicture = (ToolbarButton) dashboardLayout.findViewById(R.id.item_camera);
			takePicture(takePicture);
		}
	}


    public void clickDetails(View view) {
        // Tapping the hidden-bar icon (an ImageView) reopens the details bar, while any other view
        // hides it; the choice is saved under "show_details" so it persists.
        if (!(view instanceof ImageView)) {
            addressBar.setVisibility(View.GONE);
            addressBarHiddenIcon.setVisibility(View.VISIBLE);

            AppMain.prefsEditor.putBoolean("show_details", false);
            AppMain.prefsEditor.commit();
        } else {
            addressBar.setVisibility(View.VISIBLE);
            addressBarHiddenIcon.setVisibility(View.GONE);

            AppMain.prefsEditor.putBoolean("show_details", true);
            AppMain.prefsEditor.commit();

            // The bearing text view is captured now; the delayed task reads the icon's size when
            // it runs.
            final TextView bearingText = (TextView) findViewById(de.talrovik.android.inviu.routes.R.id.tvBearing);
            // The bearing text is resized to match the icon holder, but the holder has no size
            // until the address bar has been laid out after becoming visible, so the resize is
            // delayed by 100 ms.
            uiHandler2.postDelayed(new Runnable() {

                @Override
                public void run() {
                    final ImageView iv = (ImageView) findViewById(de.talrovik.android.inviu.routes.R.id.ivIconBearingHolder);

                    // A width of 0 means layout has not happened yet; the resize is skipped rather
                    // than giving the text a zero-sized box.
                    if (iv.getWidth() != 0) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv.getWidth(), iv.getHeight());
                        bearingText.setLayoutParams(params);
                    }
                }
            }, 100);
        }
    }

    /**
     * Starts or stops recording. It is guarded by the security code, the GPS state, the leisure
     * period and the location permissions, then it stores the new state and updates the buttons.
     */
    public void toggleRecording(View view) {
        // With a security code set, stopping a running recording from the UI needs an unlock
        // first. A null view marks a call from code, which bypasses the unlock.
        if (!AppMain.preferences.getString("securitycode", "").equals("") && Boolean.TRUE.equals(AppMain.pendingConfirm)
                && (view != null)) {
            // The unlock dialog from Options is shown instead, and the recording is left
            // unchanged.
            Options.showUnlockDialog(this, true, AppMain.getLocaleManager().getString("securitycodeunlock_stoprecording"));
        } else if (!Boolean.TRUE.equals(AppMain.pendingConfirm) && !isGpsEnabled(this)) {
            // Starting with GPS off only shows the GPS dialog; nothing else changes.
            showGpsDialog();
        } else {
            if (Boolean.TRUE.equals(AppMain.pendingConfirm)) {
                // While the leisure period is active, stopping is refused and the recording stays
                // on.
                if (LeisureAlarmReceiver.isInLeisurePeriod(this)) {
                    AppMain.showInfoDialog(this, AppMain.getLocaleManager()
                            .getString("leisuremode_active_message"));
                    return;
                } else {
                    AppMain.logMessage("RECORDING POINT from: toggleRecording()");
                    // One last point is recorded before the state flips to stopped, so the route
                    // ends at the current position.
                    RoutesService.recordPoint(2, true);
                    AppMain.pendingConfirm = !AppMain.pendingConfirm;
                    // Clearing this flag keeps onStart from switching recording back on.
                    gpsDialogVisible = false;
                }
            } else {

                // If location permission is missing, nothing is changed, so the route lists are
                // not cleared until recording can really start.
                if (!ensureLocationPermissions()) {
                    return;
                }
                // All route buffers are emptied together before a new recording starts, so no
                // points from an earlier route carry over.
                AppMain.geoPoints.clear();
                AppMain.idList.clear();
                AppMain.distances.clear();
                AppMain.routeNames.clear();
                AppMain.floatValues.clear();
                AppMain.pendingConfirm = true;

                // Start location logging service:
                if (RoutesService.instance == null) {
                    // The service is started only when it has no instance, using the foreground
                    // action.
                    Intent startIntent = new Intent("com.example.android.apis.FOREGROUND");
                    startIntent.setClass(this, RoutesService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8 and above require startForegroundService when a service must
                        // keep running in the foreground.
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                }

            }
            // pendingConfirm is not null here, so checkRecording only refreshes the buttons, the
            // distance row and the widgets.
            checkRecording();

            // The saved preference, the static manualRecording flag and pendingConfirm all end up
            // holding the same recording state.
            AppMain.prefsEditor.putBoolean("manualRecordRoute", AppMain.pendingConfirm);
            AppMain.prefsEditor.commit();

            manualRecording = AppMain.pendingConfirm;

            // Any toggle made here ends the leisure mode flag.
            LeisureAlarmReceiver.leisureModeActive = false;


            if (view != null) {
                // Hiding the keyboard throws when no view has focus; that case is ignored on
                // purpose.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // Hide softkeyboard
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                    // ignore exception
                }
            }
        }

        // A finish that was requested earlier is carried out only after the toggle has run, so the
        // recording state is saved before the activity closes.
        if (finishRequested) {
            finishRequested = false;
            finish();
        }
    }

    /**
     * Hides the keyboard, then moves the map to the own position or to the followed friends, and
     * marks the map as following.
     */
    public void toggleFollow(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Hide softkeyboard
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            // ignore exception
        }
        // The map moves only when a position is known and the map is visible.
        if ((AppMain.lastGeoPoint != null) && (mapView != null)
                && mapView.isShown()) {
            // When friends are being followed, the zoom is set to frame them; otherwise the map
            // only centers on the last own position.
            if (AppMain.visibleFriendIds.size() > 0) {
                zoomToFollow();
            } else if (AppMain.lastGeoPoint != null) {
                mapController.setCenter(AppMain.lastGeoPoint);
            }
        }

        // Set even when the map could not be moved, so later refreshes treat the screen as ready.
        AppMain.ready = true;

        // The follow icons change to match the new ready state.
        refreshFollowButtons();
    }

    // Builds and shows the context menu that matches currentTab
    public void showContextMenu(LinearLayout loc) {

        // Logs entry with an error-level tag on every call.
        Log.e("onCreateContextMenu()", "ENTER!!!");
        // The zoom controls are hidden before the menu opens so the two do not overlap.
        zoomHolder.setVisibility(View.GONE);
        zoomHolder.clearAnimation();
        AppMain.setConfiguration((Activity) this, (Intent) null);

        // The menu is anchored to the map view.
        ContextMenu m = new ContextMenu(this, mapView);
        // Each tab has its own item set. Tabs 5 and 6 open a screen instead of a menu and return
        // before m.show(). Any other tab value shows an empty menu.
        if (currentTab == 1) {
            // The item ids here must match the branches of onMenuItemSelected, where each choice
            // is handled.
            m.addItem(AppMain.getLocaleManager().getString("map_createpoi"), 500);

            m.addItem(AppMain.getLocaleManager().getString("map_creategeonote"), 1);

            m.addItem(AppMain.getLocaleManager().getString("map_send_location"), 10001);

            // With two or more map items a route plan is already under way, so the entry reads as
            // "stop" rather than "start"; both use item 10000.
            if (AppMain.mapItems.size() >= 2) {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title_stop"), 10000);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title"), 10000);
            }
            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);
        } else if (currentTab == 2) {
            m.addItem(AppMain.getLocaleManager().getString("map_createpoi"), 500);

            m.addItem(AppMain.getLocaleManager().getString("map_creategeonote"), 1);

            m.addItem(AppMain.getLocaleManager().getString("map_send_location"), 10001);

            // Route details are offered only while recording.
            if (AppMain.pendingConfirm) {
                m.addItem(AppMain.getLocaleManager().getString("routedetails"), 4);
            }

            if (AppMain.mapItems.size() >= 2) {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title_stop"), 10000);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title"), 10000);
            }

            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);
        } else if (currentTab == 3) {

            // The entry toggles: it offers to stop following when the active route id is already
            // followed (item 7), and to start following otherwise (item 6).
            if (AppMain.visibleFriendIds.contains(AppMain.activeRouteId)) {
                m.addItem(AppMain.getLocaleManager().getString("mainactivity_stopfollowme"), 7);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("mainactivity_followme"), 6);
            }
        } else if (currentTab == 4) {

            // Tab 4 offers assigning friends to the geonote being edited, and copying them between
            // its enter and leave lists.
            m.addItem(AppMain.getLocaleManager().getString("friends_assignfromlist"), 1000);

            if (Geonotes.enterMode) {
                m.addItem(AppMain.getLocaleManager().getString("friends_copyfromleave"), 1001);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("friends_copyfromenter"), 1002);
            }
        } else if (currentTab == 5) {
            // Tab 5 opens the POI popup for AppMain.pendingPoiId at once.
            showPoiInfo(AppMain.pendingPoiId.intValue());
            return;
        } else if (currentTab == 6) {
            // Tab 6 opens the gallery at AppMain.pendingPictureId, with id 0 and an empty type.
            Intent intent = new Intent(this, PictureGallery.class);
            intent.putExtra("id", 0);
            intent.putExtra("type", "");
            intent.putExtra("pictureId", AppMain.pendingPictureId);
            startActivity(intent);
            return;
        } else if (currentTab == 7) {
            // Tab 7 adds the geonote drag, delete and edit actions to the general map items.
            m.addItem(AppMain.getLocaleManager().getString("map_createpoi"), 500);

            m.addItem(AppMain.getLocaleManager().getString("map_creategeonote"), 1);

            m.addItem(AppMain.getLocaleManager().getString("map_send_location"), 10001);

            if (AppMain.mapItems.size() >= 2) {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title_stop"), 10000);
            } else {
                m.addItem(AppMain.getLocaleManager().getString("routeplanner_context_title"), 10000);
            }
            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);
            m.addItem(AppMain.getLocaleManager().getString("map_drag_geonote"), 3000);
            m.addItem(AppMain.getLocaleManager().getString("map_delete_geonote"), 3001);
            m.addItem(AppMain.getLocaleManager().getString("map_edit_geonote"), 3002);
        }
        // Only the menu tabs reach show(). An unknown tab shows a menu with no items.
        m.show();
    }

    /**
     * Carries out one context menu item by its id and returns true for every id it handles.
     */
    @Override
    public boolean onMenuItemSelected(int item) {
        AppMain.setConfiguration((Activity) this, (Intent) null);
        // Item ids come from showContextMenu and from the 10001 submenu; any id not listed returns
        // false.
        if (item == 500) {
            // showDialog(1) reaches onCreateDialog, which opens the POI editor itself and returns
            // null.
            showDialog(1);
        } else if (item == 1) // New Geonote
        {
            // Dialog 2 opens the geonote editor at AppMain.latitudeBase and AppMain.cachedDouble.
            showDialog(2);
        } else if (item == 2) {
            try {
                // Coordinates are only shared once a position fix exists.
                if (ensurePositionFixed()) {
                    // The text gives the coordinates of AppMain.emptyLocation twice, once plain
                    // and once inside a map link, with dots as the decimal separator.
                    String body = AppMain.getLocaleManager().getString("mycurrentlocation") + "  "
                            + AppMain.emptyLocation.getLatitude() + ", "
                            + AppMain.emptyLocation.getLongitude() + "  -  https://maps.example/osm?b="
                            + Double.toString(AppMain.emptyLocation.getLatitude()).replace(",", ".") + "&l="
                            + Double.toString(AppMain.emptyLocation.getLongitude()).replace(",", ".");

                    // A plain text share goes through the system chooser, so the user picks the
                    // receiving app.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent
                            .putExtra(Intent.EXTRA_SUBJECT, AppMain.getLocaleManager()
                                    .getString("mycurrentlocation"));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(sendIntent, AppMain.getLocaleManager().getString(
                            "sendlocation")));
                }
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Error location sending", ex);
            }
        } else if (item == 3) {
            try {
                String body = "";
                // Without a last point, a hint to get a fix replaces the coordinates, but the map
                // image is still sent.
                if (AppMain.lastGeoPoint != null) {
                    body = AppMain.getLocaleManager().getString("mycurrentlocation") + "  "
                            + AppMain.emptyLocation.getLatitude() + ", "
                            + AppMain.emptyLocation.getLongitude() + "  -  https://maps.example/osm?b="
                            + Double.toString(AppMain.emptyLocation.getLatitude()).replace(",", ".") + "&l="
                            + Double.toString(AppMain.emptyLocation.getLongitude()).replace(",", ".");
                } else {
                    body = AppMain.getLocaleManager().getString("checkfixposition");
                }
                // A null result makes Uri.parse throw below; the catch logs it, so nothing is
                // shared.
                String imageUri = saveMapImage();

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The receiving app needs read access to the saved image URI.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The text goes both into "sms_body" and into EXTRA_TEXT, so messaging apps and
                // other receivers both see it.
                sendIntent.putExtra("sms_body", body);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppMain.getLocaleManager().getString(
                        "currentlocation_send_title"));
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                // The shared stream is declared as image/jpeg.
                sendIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(sendIntent, AppMain.getLocaleManager().getString(
                        "sendmapimage")));
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Error image sending", ex);
            }
        } else if (item == 4) {
            // Item 4 opens the details of the route being recorded.
            Intent intent = new Intent(this, RouteDetails.class);
            intent.putExtra("routeId", AppMain.lastPollMillis.intValue());
            startActivity(intent);
        } else if (item == 6) {
            // The friend id joins the followed set, the set is saved at once, and that friend is
            // then reloaded.
            AppMain.visibleFriendIds.add(AppMain.activeRouteId);

            SharedPreferences.Editor editor = AppMain.preferences.edit();
            // The set's toString looks like "[3, 7]"; cutting off the brackets stores "3, 7". An
            // empty set is stored as an empty string.
            editor.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,
                    AppMain.visibleFriendIds.toString().length() - 1));

            editor.commit();

            // The static loadFriends refreshes only this friend and redraws the map.
            loadFriends(this, AppMain.activeRouteId.intValue());

            // The active route id is cleared after use, so a later item 6 or 7 without a new
            // selection would fail on intValue().
            AppMain.activeRouteId = null;
        } else if (item == 7) {
            // Item 7 mirrors item 6, removing the friend from the followed set instead.
            AppMain.visibleFriendIds.remove(AppMain.activeRouteId);

            SharedPreferences.Editor editor = AppMain.preferences.edit();
            editor.putString("idFollowedFriends", AppMain.visibleFriendIds.toString().substring(1,
                    AppMain.visibleFriendIds.toString().length() - 1));

            editor.commit();

            loadFriends(this, AppMain.activeRouteId.intValue());

            AppMain.activeRouteId = null;
        } else if (item == 28) {
            // Dialog 3 shows the route planner info.
            showDialog(3);
        } else if (item == 1000) {
            // Friends can only be attached to a saved geonote, so a new one is saved first and its
            // id is stored on the name field's tag.
            if (Geonotes.geonoteId != 0) {
                // The Friends screen is started with request code 4. The selected ids come back
                // through onActivityResult's case 4.
                Intent intentFriends = new Intent(this, Friends.class);
                intentFriends.putExtra("calledFromGeonotes", true);
                intentFriends.putExtra("geonoteEnter2", Geonotes.enterMode);
                intentFriends.putExtra("geonoteId2", Geonotes.geonoteId);
                startActivityForResult(intentFriends, 4);
            } else {
                int result;
                try {
                    // saveGeonote is called with the geonote's POI and picture ids. An exception
                    // is shown as a toast and turned into -1.
                    result = Geonotes.saveGeonote(this, Geonotes.poiId, Geonotes.pictureId, true);
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), "Error during Geonotes saving", e);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    result = -1;
                }

                // A result of -1 means the save failed, and the friends list is then not opened.
                if (result != -1) {
                    Geonotes.geonoteId = result;

                    EditText txt = (EditText) Geonotes.popupWindow.getContentView().findViewById(
                            de.talrovik.android.inviu.routes.R.id.txtName);
                    txt.setTag(Geonotes.geonoteId);

                    Intent intentFriends = new Intent(this, Friends.class);
                    intentFriends.putExtra("calledFromGeonotes", true);
                    intentFriends.putExtra("geonoteEnter2", Geonotes.enterMode);
                    intentFriends.putExtra("geonoteId2", Geonotes.geonoteId);
                    startActivityForResult(intentFriends, 4);
                }
            }
        } else if (item == 1001) // Leave to Enter
        {
            // Copies the friends assigned for the other direction into the current one. The inner
            // query skips friends who are already assigned, so repeated use adds no duplicates.
            Cursor cursor = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId="
                    + Geonotes.geonoteId + " AND enter=" + (!Geonotes.enterMode ? 1 : 0));

            // Both a null cursor and an empty one mean there is nothing to copy.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Cursor cursorDup = RoutesService.database.query("SELECT * FROM " +
                                "FriendsToGeonote WHERE geonoteId="
                                + cursor.getInt(cursor.getColumnIndex("geonoteId")) + " AND "
                                + "friendId=" + cursor.getInt(cursor.getColumnIndex("friendId")) +
                                " AND enter=" + (Geonotes.enterMode ? 1 : 0));
                        if (cursorDup != null) {
                            if (cursorDup.getCount() == 0) {
                                RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                        cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                            }
                            cursorDup.close();
                        } else {
                            RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                    cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // The friend icons in the editor are refreshed after copying.
            Geonotes.updateFriendIcons();
        } else if (item == 1002) // Enter to Leave
        {
            // Same body as item 1001: both copy from the list opposite to Geonotes.enterMode into
            // the current one, and showContextMenu decides which of the two ids is offered.
            Cursor cursor = RoutesService.database.query("SELECT * FROM FriendsToGeonote WHERE geonoteId="
                    + Geonotes.geonoteId + " AND enter=" + (!Geonotes.enterMode ? 1 : 0));

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Cursor cursorDup = RoutesService.database.query("SELECT * FROM " +
                                "FriendsToGeonote WHERE geonoteId="
                                + cursor.getInt(cursor.getColumnIndex("geonoteId")) + " AND "
                                + "friendId=" + cursor.getInt(cursor.getColumnIndex("friendId")) +
                                " AND enter=" + (Geonotes.enterMode ? 1 : 0));
                        if (cursorDup != null) {
                            if (cursorDup.getCount() == 0) {
                                RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                        cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                            }
                            cursorDup.close();
                        } else {
                            RoutesService.database.insertFriendToGeonote(cursor.getInt(cursor.getColumnIndex("friendId")),
                                    cursor.getLong(cursor.getColumnIndex("geonoteId")), Geonotes.enterMode, false);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            Geonotes.updateFriendIcons();
        } else if (item == 10000) {
            // Starts the route planner with the map items as they are now.
            final Intent routePlannerIntent = new Intent(this, RoutePlannerActivity.class);
            startActivity(routePlannerIntent);
        } else if (item == 10001) {
            // A submenu offers coordinates, a map image or an external app. Its ids come back
            // through this same method.
            ContextMenu m = new ContextMenu(this, mapView);

            m.addItem(AppMain.getLocaleManager().getString("coordinates"), 2);
            m.addItem(AppMain.getLocaleManager().getString("mapimage"), 3);
            m.addItem(AppMain.getLocaleManager().getString("map_contextmenu_externalapp"), 20000);

            m.show();
        } else if (item == 20000) {
            // AppMain.latitudeBase and AppMain.cachedDouble are narrowed to floats for the
            // external map app.
            AppMain.openMapLocation(this, AppMain.latitudeBase.floatValue(), AppMain.cachedDouble.floatValue());
        } else if (item == 3000) {
            // The same item both starts and cancels drag editing.
            if (RoutesOverlay.isEditing() == false) {
                int index = 0;

                // If the selected id is not in routeOrder, the index stays 0.
                for (int i = 0; i < AppMain.routeOrder.size(); i++) {
                    if (AppMain.selectedRouteId.equals(AppMain.routeOrder.get(i))) {
                        index = i;
                        break;
                    }
                }

                RoutesOverlay.startEditing(AppMain.selectedRouteId.intValue(), index);
            } else {
                // Choosing the same item a second time cancels editing.
                RoutesOverlay.reset();
            }
        } else if (item == 3001) {
            // Deleting a geonote asks first, and only "yes" touches the database.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(de.talrovik.android.inviu.routes.R.layout.dialogex_dialog_yesno_textview);

            LinearLayout llBorder = (LinearLayout) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

            // Title:
            TextView textViewTitle = (TextView) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.txtTitle);
            textViewTitle.setText(AppMain.getLocaleManager().getString("warning"));

            TextView textViewMessage = (TextView) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.txtMessage);
            textViewMessage.setText(AppMain.getLocaleManager().getString("map_delete_geonote_message"));

            // No button:
            Button btnNo = (Button) dialog.findViewById(de.talrovik.android.inviu.routes.R.id.btnNo);
            btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
            btnNo.setText(AppMain.getLocaleManager().getString("map_delete_geonote_message_no"));

            // The "no" button ends the dialog
            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {

                        dialog.dismiss();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Yes button:
            Button btnYes = (Button) dialog
                    .findViewById(de.talrovik.android.inviu.routes.R.id.btnYes);
            btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
            btnYes.setText(AppMain.getLocaleManager().getString("map_delete_geonote_message_yes"));

            // The "yes" button deletes the geonote and ends the dialog
            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The query only matches geonotes whose myGeonotes is not 1, so those are
                    // never deleted here.
                    Cursor geoNote = RoutesService.database.query("select * from Geonotes where id="
                            + AppMain.selectedRouteId + " AND myGeonotes<>1");
                    if ((geoNote != null) && (geoNote.getCount() != 0)) {
                        geoNote.moveToFirst();

                        // Remove marker from order array:
                        if (AppMain.routeOrder.contains(AppMain.selectedRouteId)) {
                            AppMain.routeOrder.remove(AppMain.routeOrder.indexOf(AppMain.selectedRouteId));
                        }

                        // Friend links are deleted before the geonote itself so that no rows are
                        // left pointing at it.
                        RoutesService.database.execute("delete from " +
                                "FriendsToGeonote where geonoteId=" + AppMain.selectedRouteId);
                        RoutesService.database.execute("delete from " +
                                "Geonotes where id=" + AppMain.selectedRouteId);
                        mapView.invalidate();
                    }
                    geoNote.close();
                    // The selection is cleared and geonotes reloaded whether or not a delete took
                    // place.
                    AppMain.selectedRouteId = null;
                    loadGeonotes();
                    try {

                        dialog.dismiss();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            dialog.show();
        } else if (item == 3002) {
            // The geonote screen opens to edit the selected id, and the selection is cleared once
            // it has started.
            Intent geonotesIntent = new Intent(this, Geonotes.class);
            geonotesIntent.putExtra("editGeonoteId", AppMain.selectedRouteId);
            startActivity(geonotesIntent);
            AppMain.selectedRouteId = null;
        } else {
            // Unknown ids are not handled, so false tells the caller the item was not used.
            return false;
        }
        return true;
    }


    public void takePicture(View view) {
        // The capture result arrives later in onActivityResult.
        CameraHelper.startImageCapture(this);
    }
  Dialog infoDialog = null;

  public int currentMode = 0;
  boolean handled = false;

  /**
   * Posted to uiHandler2, so the check and the dialog run on the UI thread in a later message.
   */
  private void showConnectionDialog() {
    uiHandler2.post(new Runnable() {
      @Override
      public void run() {
        AppMain.setConfiguration(Main.this, null);
        
        // Milliseconds since the dialog was last shown; 86400000 is 24 hours, so it appears at
        // most once a day, and only for a user with a stored name who has not turned it off.
        final long difference = (new Date().getTime() - AppMain.preferences.getLong("showConnectionToServerMessage_timestamp", 0));
        // Example: a stored timestamp 90 000 000 ms in the past passes the 86 400 000 ms limit,
        // while one 3 600 000 ms old does not.
        if (!AppMain.preferences.getString("edit_username", "").equals("") && AppMain.preferences.getBoolean("connectiontoserver_message", true) && difference > 86400000) {
          SharedPreferences.Editor editor = AppMain.preferences.edit();
          // The timestamp is written before the dialog is shown, so closing it with either button
          // still waits another day.
          editor.putLong("showConnectionToServerMessage_timestamp", new Date().getTime());
          editor.commit();

          // AppMain.isOnline is set to true whenever the dialog is about to show.
          AppMain.isOnline = true;
          
          final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
          dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

          LinearLayout layoutBackground = (LinearLayout) dialog.findViewById(R.id.llBorder);
          layoutBackground.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

          TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
          textTitle.setText(AppMain.getLocaleManager().getString("connectiontoserver_title"));
          TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
          textMessage.setText(AppMain.getLocaleManager().getString("connectiontoserver_message"));

          Button buttonNo = (Button) dialog.findViewById(R.id.btnNo);
          buttonNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          buttonNo.setText(AppMain.getLocaleManager().getString("connectiontoserver_close"));

          // The close button leaves the preference as it is, so the message comes back after
          // another day.
          buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                dialog.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });

          Button buttonYes = (Button) dialog.findViewById(R.id.btnYes);
          buttonYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
          buttonYes.setText(AppMain.getLocaleManager().getString("connectiontoserver_dontshow"));

          buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Uses the shared editor, unlike the local editor above; "don't show" turns the
              // message off permanently.
              SharedPreferences.Editor editor = AppMain.prefsEditor;
              editor.putBoolean("connectiontoserver_message", false);
              editor.commit();

              try {
                dialog.dismiss();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });

          dialog.show();

        }
      }
    });
  };

  /**
   * Saves the map center in degrees and the zoom level, so onWindowFocusChanged can restore the
   * view on a later start.
   */
  private void saveMapPosition() {
    // The shared editor is created lazily, so it exists before the first write.
    if (AppMain.prefsEditor == null) {
      AppMain.prefsEditor = AppMain.preferences.edit();
    }

    // The map center is held in integer microdegrees and is stored in degrees, for example
    // 48137154 becomes 48.137154.
    AppMain.prefsEditor.putFloat("lastLat", (float) (((double) mapView.getMapCenter().getLatitudeE6()) / 1.0E6));
    AppMain.prefsEditor.putFloat("lastLng", (float) (((double) mapView.getMapCenter().getLongitudeE6()) / 1.0E6));
    // The zoom is read back in onWindowFocusChanged, with 1 as the default.
    AppMain.prefsEditor.putInt("lastZoom", mapView.getZoomLevel());
    AppMain.prefsEditor.commit();

  }

  @Override
  public Dialog onCreateDialog(int id) {
    AppMain.setConfiguration(Main.this, null);

    // Every case returns null, so the framework keeps no managed dialog and each helper shows its
    // own.
    switch (id) {
      case 1:
        // The POI editor opens with id 0 and the current route id.
        POI.showPoiEditPopup(this, 0, finishRequested, null, AppMain.lastPollMillis, null);
        // The flag is used for one dialog only and is cleared after it is passed on.
        finishRequested = false;
        return null;

      case 2:
        // The geonote dialog opens at AppMain.latitudeBase and AppMain.cachedDouble.
        Geonotes.showGeonoteDialog(this, 0, AppMain.latitudeBase, AppMain.cachedDouble, 0, 0);
        return null;
      case 3:
        // The route planner popup builds itself and is stored in activeDialog2.
        showRoutePlannerInfo();
        return null;

      default:
        return null;

    }

  };

  /**
   * Posted to uiHandler2, so it may be called from code that is not on the UI thread.
   */
  private void showGpsDialog() {
    uiHandler2.post(new Runnable() {
      @Override
      public void run() {
        AppMain.setConfiguration(Main.this, null);
        // Set before showing, and cleared only by the close button; choosing the settings button
        // leaves it true.
        gpsDialogVisible = true;

        final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
        // Not cancelable, so the dialog can be left only through one of its two buttons.
        dialog.setCancelable(false);

        LinearLayout layoutBackground = (LinearLayout) dialog.findViewById(R.id.llBorder);
        layoutBackground.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        TextView textTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        textTitle.setText(AppMain.getLocaleManager().getString("gpsmessage_title"));
        TextView textMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        textMessage.setText(AppMain.getLocaleManager().getString("gpsmessage_message"));

        Button buttonNo = (Button) dialog.findViewById(R.id.btnNo);
        buttonNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        buttonNo.setText(AppMain.getLocaleManager().getString("gpsmessage_close"));

        buttonNo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            gpsDialogVisible = false;
            try {
              dialog.dismiss();

            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        Button buttonYes = (Button) dialog.findViewById(R.id.btnYes);
        buttonYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        buttonYes.setText(AppMain.getLocaleManager().getString("gpsmessage_enablegps"));

        buttonYes.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // New task flag because the settings screen is started from inside a dialog callback.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens the system location settings screen.
            startActivity(intent);

            try {
              dialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });

        dialog.show();

      }
    });

  };

  /**
   * Runs whenever the window gains or loses focus. It sizes the bearing text, then on gain opens
   * pending popups, runs a deferred recording toggle and moves the map after 500 ms.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Logs every focus change with an error-level tag.
    Log.e("onWindowFocusChanged", hasFocus + "");

    ImageView iconBg = (ImageView) findViewById(R.id.ivIconBearingHolder);
    TextView tvBearing = (TextView) findViewById(R.id.tvBearing);
    // The bearing text gets the size of its icon holder; this runs on every focus change, because
    // only after layout do the views have real sizes.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconBg.getWidth(), iconBg.getHeight());
    tvBearing.setLayoutParams(layoutParams);

    if (hasFocus) {
      // The rating popup is considered only on the first execution.
      if (AppMain.getExecutionCounter() == 0) {
        // A counter value of 0 opens the rating popup, and its buttons change the counter.
        showRatingPopup();
      }

      if (busy == true) {
        // The waiting dialog opens only when none is held and RoutesService reports GPS enabled.
        if (activeDialog == null && RoutesService.isGpsEnabled()) {
          showGpsWaitingDialog(AppMain.getLocaleManager().getString("map_waitingforgps"));
        }
      }

      // The POI editor opens once, and the flag is then cleared.
      if (debugVisible) {
        showDialog(1);
        debugVisible = false;
      } else if (friendsLoaded) {
        friendsLoaded = false;

        LinearLayout dashboard = (LinearLayout) findViewById(R.id.dashboard_layout);
        ToolbarButton recording = (ToolbarButton) dashboard.findViewById(R.id.item_recording);

        // The dashboard's recording button is passed as the view, so toggleRecording treats this
        // as a user tap.
        toggleRecording(recording);
      }

      // The follow buttons are refreshed on every focus gain.
      refreshFollowButtons();

      if (mapView != null) {
        // Delayed by 500 ms so the map has a size and is shown before it is moved to a position.
        mapView.postDelayed(new Runnable() {

          @Override
          public void run() {
            try {
              if (mapView != null) {
                // Priority order: an explicit target, then the parked car filter, then the all
                // filter, then a default centering; only the first matching branch runs.
                if (AppMain.targetPosition != null) {
                  // Clearing ready stops the map from following the own position after it has been
                  // moved to a chosen point.
                  AppMain.ready = false;
                  mapController.setCenter(AppMain.targetPosition);
                  mapController.setZoom(mapView.getMaxZoomLevel());
                  // The target is cleared after use, so it centres the map only once.
                  AppMain.targetPosition = null;
                } else if (AppMain.isVisible) {
                  if (mapView != null && mapView.isShown() && AppMain.homePosition != null) {
                    // The flag is cleared only when the map is visible and a home position exists,
                    // so otherwise the zoom is retried on a later focus gain.
                    AppMain.isVisible = false;


                    AppMain.ready = false;
                    AppMain.filterMap = AppMain.MapFilter.PARKEDCAR;
                    // zoomToSpan frames the items that the parked car filter allows.
                    zoomToSpan();

                  }
                } else if (AppMain.vibrateEnabled) {
                  if (mapView != null && mapView.isShown() && AppMain.batteryLevel != 0) {
                    AppMain.vibrateEnabled = false;

                    AppMain.ready = false;
                    AppMain.filterMap = AppMain.MapFilter.ALL;
                    zoomToSpan();

                  }
                } else if (!zoomToSpan()
                    && (AppMain.ready || (mapView.getMapCenter().getLatitudeE6() == 0 && mapView.getMapCenter().getLongitudeE6() == 0))) {
                  // Reached only when zoomToSpan, which the condition above calls whenever the
                  // earlier branches do not match, returned false and the map is following or sits
                  // at 0,0.
                  if (mapView != null && mapView.isShown()) {
                  if (AppMain.visibleFriendIds.size() > 0) {
                    zoomToFollow();
                  } else if (AppMain.lastGeoPoint == null) {
                      LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                      // The network provider's last location is used only when no map position was
                      // saved.
                      Location myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                      // A stored position of exactly 0 in either coordinate counts as none and
                      // falls through to the network location.
                      if (AppMain.preferences.getFloat("lastLat", 0) != 0 && AppMain.preferences.getFloat("lastLng", 0) != 0) {
                        mapController.setCenter(new GeoPoint((float) (AppMain.preferences.getFloat("lastLat", 0)), (float) (AppMain.preferences.getFloat("lastLng", 0))));
                        // The saved zoom defaults to 1 when it is missing.
                        mapController.setZoom(AppMain.preferences.getInt("lastZoom", 1));

                      } else if (myLocation != null) {
                        mapController.setCenter(new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude()));
                      }
                    
                  } else {
                    // With a known own position, the map centres on it.
                    mapController.setCenter(AppMain.lastGeoPoint);
                  }

                  }

                }

                // Redrawn whether or not the view moved.
                mapView.postInvalidate();
              }

            } catch (Exception e) {
              AppMain.logException(e);
            }
          }
        }, 500);
      }
    }

    // super runs after the custom handling.
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Fills AppMain.trackPoints and mapBitmaps with one entry per Pictures row whose id is in
   * AppMain.errorCodes.
   */
  private void loadPictureMarkers() {
    try {
      AppMain.trackPoints.clear();
      AppMain.mapBitmaps.clear();
      if (AppMain.errorCodes != null && AppMain.errorCodes.size() > 0) {
        Collections.sort(AppMain.errorCodes);
        String codesList = AppMain.errorCodes.toString();

        if (codesList.length() > 0) {
          // Joining a sorted List's toString() gives "[3, 7, 12]"; stripping the first and last
          // characters leaves "3, 7, 12" for the SQL IN clause. The list is non-empty here, so the
          // string always has at least the two brackets.
          codesList = codesList.substring(1, codesList.length() - 1);
        }

        // The IN list is built straight from the error code values, so they must be numeric ids;
        // the sort above together with ORDER BY id keeps trackPoints and overlayBitmaps in the
        // same order as the ids.
        Cursor c = RoutesService.database.query("select lat, lng, thumbnail, orientation from Pictures where id IN (" + codesList + ") ORDER BY id");
        if (c != null && c.getCount() != 0) {
          c.moveToFirst();
          do {
            // Coordinates are stored as degrees and converted to integer microdegrees, for example
            // 52.520008 becomes 52520008.
            AppMain.trackPoints.add(new GeoPoint((int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (c.getDouble(c.getColumnIndex("lng")) * 1E6)));
            // Each thumbnail is decoded with factor 1 and its stored orientation, framed with the
            // picture frame and cropped to fill it, then scaled with 100.0F.
            Bitmap m = AppMain.getPicture(c.getBlob(c.getColumnIndex("thumbnail")), 1, c.getInt(c.getColumnIndex("orientation")));
            Bitmap m0 = makeMarkerIcon(m, AppMain.getLocaleManager().getDrawable("icon_frame_picture"), true, null);
            Bitmap m1 = AppMain.scaleBitmap(m0, 100.0F);
            AppMain.mapBitmaps.add(m1);
          } while (c.moveToNext());
        }

        // If query returns null this close throws, and the exception is logged by the catch below,
        // leaving both marker lists empty.
        c.close();

      }

    } catch (Exception e) {
      AppMain.logException(e);
    }

  }

  /**
   * Fills AppMain.friendPoints and friendPictures from the Jobs rows whose ids are in
   * AppMain.integerIds.
   */
  private void loadJobMarkers() {
    try {
      AppMain.friendPoints.clear();
      AppMain.friendPictures.clear();
      if (AppMain.integerIds != null && AppMain.integerIds.size() > 0) {
        Collections.sort(AppMain.integerIds);
        String codesList = AppMain.integerIds.toString();

        // Same bracket stripping as for pictures: "[1, 5]" becomes "1, 5" for the IN clause.
        if (codesList.length() > 0) {
          codesList = codesList.substring(1, codesList.length() - 1);
        }

        // friendPoints and friendPictures are filled in pairs, one per row, so their indices stay
        // aligned.
        Cursor c = RoutesService.database.query("select * from Jobs where id IN (" + codesList + ") ORDER BY id");
        if (c != null && c.getCount() != 0) {
          c.moveToFirst();
          do {
            AppMain.friendPoints.add(new GeoPoint((int) (c.getDouble(c.getColumnIndex("lat")) * 1E6), (int) (c.getDouble(c.getColumnIndex("lng")) * 1E6)));
            // Rows of type "J" get the job icon; every other type, including unknown ones, gets
            // the message icon. A null type throws and aborts the whole load through the catch.
            if (c.getString(c.getColumnIndex("type")).equals("J")) {
              // Job and message markers use fixed icons, drawn at their own size because
              // expandBitmap is false.
              Bitmap m = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_frame_job_58")).getBitmap();
              Bitmap m1 = makeMarkerIcon(m, AppMain.getLocaleManager().getDrawable("icon_frame_58"), false, null);
              Bitmap m2 = AppMain.scaleBitmap(m1, 100.0F);
              AppMain.friendPictures.add(m2);
            } else {
              Bitmap m = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_frame_message_58")).getBitmap();
              Bitmap m1 = makeMarkerIcon(m, AppMain.getLocaleManager().getDrawable("icon_frame_58"), false, null);
              Bitmap m2 = AppMain.scaleBitmap(m1, 100.0F);
              AppMain.friendPictures.add(m2);
            }

          } while (c.moveToNext());
        }

        c.close();
      }
    } catch (Exception e) {
      AppMain.logException(e);
    }

  }

  /**
   * Returns null when src is null, so callers that scale the result must handle a null bitmap.
   */
  private Bitmap makeMarkerIcon(Bitmap src, Drawable frame, boolean expandBitmap, Integer bgColor) {
    // Draws src into a canvas the size of the blue frame, cropped to fill it when asked, over an
    // optional colour, and then draws the given frame on top.
    Bitmap bitmap = null;

    // Inset of the picture inside the frame in pixels, for example density 1.5 gives 4 + 1 = 5.
    int offset = (int) (density * 3) + 1;

    if (src != null) {
      // The blue frame only sets the canvas size and the picture area; it is not drawn itself.
      Bitmap frameBitmap = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_frame_blue")).getBitmap();

      try {
        // The output canvas always takes the size of the blue frame, whichever frame drawable is
        // passed in.
        bitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);

      } catch (OutOfMemoryError e) {
        // A single retry after a collection request; if the second allocation also fails the error
        // propagates to the caller.
        System.gc();
        bitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        AppMain.logException(e);
      }

      Canvas canvas = new Canvas(bitmap);

      Paint paint = new Paint();
      // Anti-aliasing smooths the edges of the scaled picture and of the frame.
      paint.setAntiAlias(true);

      Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
      // With a 60 px frame at density 2, offset is 7, so the picture area runs from 7 to 51 on
      // both axes. The frame is later drawn from its 53 px top-left square into a 52 px square.
      Rect dstRect = new Rect(offset, offset, frameBitmap.getWidth() - (offset + 2), frameBitmap.getHeight() - (offset + 2));

      if (expandBitmap) {
        // The source rectangle is cropped to fit the inset destination; the destination is reset
        // afterwards in case the helper changed it.
        srcRect = AppMain.scaleRectCentered(srcRect, dstRect);
        dstRect.set(offset, offset, frameBitmap.getWidth() - (offset + 2), frameBitmap.getHeight() - (offset + 2));
      } else {
        // Without expanding, the image is drawn at its own size from the top left corner
        dstRect = srcRect;
      }
      
      // The background fills only the picture area, so it must be drawn before the picture and the
      // frame.
      if (bgColor != null) {
        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(bgColor);
        canvas.drawRect(dstRect, bgPaint);
      }
      // Draws the picture into dstRect: either the cropped part filling the frame, or the whole
      // source at its own size from the top-left corner.
      canvas.drawBitmap(src, srcRect, dstRect, paint);
      // The frame is drawn last so its border covers the edges of the picture.
      canvas.drawBitmap(((BitmapDrawable) frame).getBitmap(), new Rect(0, 0, frameBitmap.getWidth() - (offset + 2) + 2, frameBitmap.getHeight() - (offset + 2) + 2), new Rect(0, 0, frameBitmap.getWidth() - (offset + 2) + 1, frameBitmap.getHeight() - (offset + 2) + 1), paint);

      // Only the blue frame bitmap fetched here is recycled; src and frame stay owned by the
      // caller.
      frameBitmap.recycle();
    }

    // The caller receives a new ARGB_8888 bitmap, or null when src was null.
    return bitmap;
  }

  /**
   * Updates the follow button in each of the four panels present in the current layout.
   */
  public void refreshFollowButtons() {
    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_panel_layout);

    if (mainLayout != null) {
      updateFollowButton(mainLayout);
    }

    LinearLayout addressbarSecondaryPanel = (LinearLayout) findViewById(R.id.secondary_panel);

    if (addressbarSecondaryPanel != null) {
      updateFollowButton(addressbarSecondaryPanel);
    }

    LinearLayout dashboard = (LinearLayout) findViewById(R.id.dashboard_layout);

    if (dashboard != null) {
      updateFollowButton(dashboard);
    }

    LinearLayout navigationPanel = (LinearLayout) findViewById(R.id.navigation_layout);

    if (navigationPanel != null) {
      updateFollowButton(navigationPanel);
    }
  }

  /**
   * Picks one of three bullseye icons for the panel's follow button. Its label is always
   * "main_button_follow".
   */
  private void updateFollowButton(LinearLayout layout) {
    ToolbarButton imfollowmarker = (ToolbarButton) layout.findViewById(R.id.item_ibfollowmarker);

    if (imfollowmarker != null) {
      // When following, the button shows the disabled state; otherwise it shows enabled only when
      // GPS is on and a fix exists, and the no-GPS icon in all other cases.
      if (AppMain.ready) {
        if (AppMain.lastGeoPoint != null) {
          imfollowmarker.cacheDrawable(R.drawable.icon_mb_bullseye_disabled, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_disabled"));
          imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_disabled);
          imfollowmarker.setSharedText(AppMain.getLocaleManager().getString("main_button_follow"));
        } else {
          imfollowmarker.cacheDrawable(R.drawable.icon_mb_bullseye_nogps, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_nogps"));
          imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_nogps);
          imfollowmarker.setSharedText(AppMain.getLocaleManager().getString("main_button_follow"));
        }
      } else {

        // GPS enabled with no position yet still shows the no-GPS icon.
        if (isGpsEnabled(this)) {
          if (AppMain.lastGeoPoint != null) {
            imfollowmarker.cacheDrawable(R.drawable.icon_mb_bullseye_enabled, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_enabled"));
            imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_enabled);
            imfollowmarker.setSharedText(AppMain.getLocaleManager().getString("main_button_follow"));
          } else {
            imfollowmarker.cacheDrawable(R.drawable.icon_mb_bullseye_nogps, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_nogps"));
            imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_nogps);
            imfollowmarker.setSharedText(AppMain.getLocaleManager().getString("main_button_follow"));
          }
        } else {
          imfollowmarker.cacheDrawable(R.drawable.icon_mb_bullseye_nogps, AppMain.getLocaleManager().getDrawable("icon_mb_bullseye_nogps"));
          imfollowmarker.setBackgroundResource(R.drawable.icon_mb_bullseye_nogps);
          imfollowmarker.setSharedText(AppMain.getLocaleManager().getString("main_button_follow"));
        }
      }

    }
  }

	/**
	 * Rebuilds the screen for a new orientation or font scale. It keeps the map center and zoom,
	 * inflates the matching layout, looks up every view again, sets up a new map and overlay, and
	 * reopens any popup that was showing.
	 */
	@Override
	public void onConfigurationChanged(Configuration new_config) {		
		// Labels are updated on the old views before the layout is replaced.
		updateLabels();
		// Defaults used when no map exists yet: centre 0,0 and zoom 14. They are read before
		// setContentView replaces the map view.
		GeoPoint mapCenter = new GeoPoint(0, 0);
		int zoomLevel = 14;
		if (mapView != null) {
			mapCenter = (GeoPoint) mapView.getMapCenter();
			zoomLevel = mapView.getZoomLevel();
			// Called while the old map still exists. zoomToPoints runs 500 ms after the new layout
			// is in place.
			collectVisiblePoints();
		}
		// -1 marks an unset font scale; it still selects the normal layouts because -1 <= 1.0.
		float fontScale = AppMain.preferences.getFloat("settingkey_general_fontscale", -1);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Orientation is taken from the display size, not from new_config.
		boolean isLandscape = d.getWidth() > d.getHeight();
		// Four layouts are possible: landscape or portrait, each in a normal version and one for
		// font scales above 1.
		if (isLandscape) {
			if (fontScale <= 1.0f) {
				setContentView(R.layout.main_land);
			} else {
				setContentView(R.layout.main_land_25_50);
			}
		} else {
			if (fontScale <= 1.0f) {
				setContentView(R.layout.main);
			} else {
				setContentView(R.layout.main_25_50);
			}
		}
		// Every view reference is looked up again, because setContentView replaced all of them.
		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);
		zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
		zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
		zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		addressBarHiddenIcon = (ImageView) findViewById(R.id.rlAddressBarHidden);
		addressBarHiddenIcon.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("map_details_picture_closed"));
		addressBar = (LinearLayout) findViewById(R.id.rlAddressBar);
		((ImageView) findViewById(R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_off"));
		ImageView ivIconServerOff = ((ImageView) findViewById(R.id.ivIconServerOff));
		// This icon is checked for null because only some of the four layouts contain it.
		if (ivIconServerOff != null) {
			ivIconServerOff.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_off"));
		}
		((ImageView) findViewById(R.id.ivIconBearingHolder)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_bearing_holder"));
		// The details labels are reset, which also schedules the bearing resize and refreshes the
		// toolbars.
		initDetailsLabels();
		rootLayout = (RelativeLayout) findViewById(R.id.rlDebugData);
		// The debug panel keeps its visibility across the layout change.
		if (debugModeEnabled) {
			rootLayout.setVisibility(View.VISIBLE);
		} else {
			rootLayout.setVisibility(View.GONE);
		}
		// The new layout brings a new MapView, so all map settings are applied again.
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setTag("mapView");
		mapView.setBuiltInZoomControls(false);
		mapView.setVisibility(View.VISIBLE);
		mapView.setMultiTouchControls(true);
		// With the data connection off, the map does not download tiles from the network.
		mapView.setUseDataConnection(false);
		// Both branches set the same tile source: zoom levels 0 to 18, 256 px tiles, png.
		if (initDone) {
			mapView.setTileSource(
					new XYTileSource(
							"ExampleMaps",
							0,
							18,
							256,
							".png",
							new String[] { "https://tiles.example/osm/" } ));	
		} else {
			mapView.setTileSource(
					new XYTileSource(
							"ExampleMaps",
							0,
							18,
							256,
							".png",
							new String[] { "https://tiles.example/osm/" } ));
		}
		mapController = mapView.getController();
		// The fixed zoom of 15 is temporary; the saved zoom is set again further down.
		mapController.setZoom(15);
		// A new overlay bound to this activity is created with every layout.
		RoutesOverlay j = new RoutesOverlay(Main.this);
		// A fresh layout has no overlays, so the overlay is added. Otherwise slot 1 is replaced,
		// which needs at least two overlays to be present.
		if (mapView.getOverlays().size() == 0) {
			mapView.getOverlays().add(j);
		} else {
			mapView.getOverlays().set(1, j);
		}
		// The scale bar is applied to the new map.
		toggleScaleBar();
		mapView.invalidate();
		// Centre and zoom are restored after the fixed zoom of 15, so the saved view wins.
		mapController.setCenter(mapCenter);
		mapController.setZoom(zoomLevel);
		findViewById(R.id.tvOSMLicense).setVisibility(View.VISIBLE);
		zoomHolder = (LinearLayout) findViewById(R.id.zoomHolder);
		// The zoom buttons of the new layout get their listeners.
		setZoomListeners();
		// The address bar view was recreated with the layout, so it is registered again for its
		// context menu.
		unregisterForContextMenu(addressBar);
		registerForContextMenu(addressBar);
		if (fontScale < 1.0f && fontScale != -1) {
			addressBar.setPadding(20, 0, (int) (26.66 * density), 60);
		}
		if (AppMain.preferences.getBoolean("show_details", false)) {
			addressBar.setVisibility(View.VISIBLE);
			addressBarHiddenIcon.setVisibility(View.GONE);
		} else {
			addressBar.setVisibility(View.GONE);
			addressBarHiddenIcon.setVisibility(View.VISIBLE);
		}
		// The status views of the new layout are filled at once, and the loop is rescheduled
		// without running twice.
		updateStatusViews();
		resizeLabels();
		// checkRecording brings the recording buttons of the new layout in line with the current
		// state.
		checkRecording();
		// false is passed here, unlike onStart and onResume, which pass true.
		refreshUi(false);
		// Each open dialog is dismissed and rebuilt for the new layout. The id it showed is read
		// from a view tag before the dismiss. Dismiss failures are only printed, so the reopen
		// still happens.
		if (gpsDialog != null && gpsDialog.isShowing()) {
			// The friend id that showFriendInfo stored on the photo view's tag.
			int messageId = ((Integer) ((ImageView) gpsDialog.findViewById(R.id.photo)).getTag()).intValue();
			try {
				gpsDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showFriendInfo(messageId);
		}
		// The route planner dialog has no id to read back, so it is simply rebuilt.
		if (activeDialog2 != null && activeDialog2.isShowing()) {
			try {
				activeDialog2.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showRoutePlannerInfo();
		}
		if (friendDialog != null && friendDialog.isShowing()) {
			// The picture id stored on the popup's llSend tag.
			int pictureId = ((Integer) ((LinearLayout) friendDialog.findViewById(R.id.llSend)).getTag()).intValue();
			try {
				friendDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPictureInfo(pictureId);
		}
		if (navigateDialog != null && navigateDialog.isShowing()) {
			// The POI id stored on the llNavigateTo tag.
			int poiId = ((Integer) ((LinearLayout) navigateDialog.findViewById(R.id.llNavigateTo)).getTag()).intValue();
			try {
				navigateDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPoiInfo(poiId);
		}
		if (acceptDialog != null && acceptDialog.isShowing()) {
			// The job id stored on the accept icon's tag.
			int messageId = ((Integer) ((ImageView) acceptDialog.findViewById(R.id.ivAccept)).getTag()).intValue();
			try {
				acceptDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showMessageInfo(messageId);
		}
		// The search bar reopens in the new layout.
		if (searchActive) {
			showSearchBar();
		}
		// Zooming to the points is delayed 500 ms, after the new layout has had time to measure
		// the map.
		uiHandler2.postDelayed(new Runnable() {

			@Override
			public void run() {
				zoomToPoints();
			}
		}, 500);
		// super.onConfigurationChanged runs last.
		super.onConfigurationChanged(new_config);
	}

	/**
	 * Sets the details label texts for the current language. The value fields are left as they
	 * are.
	 */
	private void updateLabels() {
		AppMain.setConfiguration(this, null);
		((TextView)findViewById(R.id.tvRecordedLabel)).setText(AppMain.getLocaleManager().getString("recordedLabel"));
		((TextView)findViewById(R.id.tvUploadedLabel)).setText(AppMain.getLocaleManager().getString("map_details_uploadedLabel"));
		((TextView)findViewById(R.id.tvIgnitionLabel)).setText(AppMain.getLocaleManager().getString("map_details_ignition"));
		((TextView)findViewById(R.id.tvTransmissionLabel)).setText(AppMain.getLocaleManager().getString("map_details_lastupload"));
		((TextView)findViewById(R.id.tvAltitudeLabel)).setText(AppMain.getLocaleManager().getString("altitudeLabel"));
		((TextView)findViewById(R.id.tvLatitudeLabel)).setText(AppMain.getLocaleManager().getString("map_details_latitude"));
		((TextView)findViewById(R.id.tvLongitudeLabel)).setText(AppMain.getLocaleManager().getString("map_details_longitude"));
		((TextView)findViewById(R.id.tvInViewLabel)).setText(AppMain.getLocaleManager().getString("map_details_inview"));
		((TextView)findViewById(R.id.tvInUseLabel)).setText(AppMain.getLocaleManager().getString("map_details_inuse"));
		((TextView)findViewById(R.id.tvAccuracyLabel)).setText(AppMain.getLocaleManager().getString("map_details_accuracy"));
	}

	// Reloads a tracked friend by serial: name, position, marker icon and status, then redraws the map.
	public static void refreshFriend(Context context, String serial) {
		if (AppMain.friendImageResIds != null) {
			try {
				// Single quotes in the serial are doubled, so a value a'b is sent as 'a''b' inside
				// the quoted literal.
				Cursor cursor = RoutesService.database.query("Select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.blackbox, Friends.ignition, Friends.timeout, Pictures.thumbnail, Pictures.orientation, Groups.fileName FROM Friends LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID LEFT JOIN Groups ON Friends.groupId=Groups.ID WHERE Friends.serial='"
						+ String.valueOf(serial).replace("'", "''") + "'");
				// A query with no rows leaves the caches unchanged.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Rows are only refreshed for friends already present in trackedFriends; an
					// unknown serial leaves every map untouched, but the cursor is still closed
					// below.
					if (AppMain.friendImageResIds.containsKey(cursor.getInt(cursor.getColumnIndex("ID"))) && cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							try {
								int timeout;
								if (cursor.isNull(cursor.getColumnIndex("timeout"))) {
									// A missing timeout is treated as 600 before computing the
									// status.
									timeout = 600;
								} else {
									timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
								}
								int friendId = cursor.getInt(cursor.getColumnIndex("ID"));
								long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
								Integer blackbox = cursor.getInt(cursor.getColumnIndex("blackbox"));
								Integer ignition = cursor.getInt(cursor.getColumnIndex("ignition"));
								// The visibility state computed here decides how the marker icon
								// looks.
								int status = AppMain.getFriendVisibilityState(context, friendId, timestamp, blackbox, ignition, Integer.valueOf(timeout));
								AppMain.friendNames.put(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("fullName")));
								// Coordinates are stored as integer microdegrees, e.g. lat
								// 52.520008 becomes 52520008; the cast truncates toward zero.
								AppMain.friendPositions.put(cursor.getInt(cursor.getColumnIndex("ID")),
										new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E06),
												(int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E06)));
								// Icon precedence is photo thumbnail first, then a numbered friend
								// icon, then the group's file-based icon, then the generic
								// no-photo icon. Only the thumbnail path passes true to
								// createMarkerIcon.
								if (cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null) {
									AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createFriendBitmap(context,
													AppMain.getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1,
															Integer.valueOf(cursor.getInt(cursor.getColumnIndex("orientation")))),
													Integer.valueOf(status), true), 100.0F));
								} else if (!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
									int iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
									AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createFriendBitmap(context,
													BitmapFactory.decodeResource(context.getResources(),
															context.getResources().getIdentifier("icon_friends" + iconId, "drawable",
																	"de.talrovik.android.inviu.routes")),
													Integer.valueOf(status), false), 100.0F));
								} else if (!cursor.isNull(cursor.getColumnIndex("fileName"))
										&& !cursor.getString(cursor.getColumnIndex("fileName")).equals("")) {
									String iconName = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
									AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createFriendBitmap(context,
													BitmapFactory.decodeResource(context.getResources(),
															context.getResources().getIdentifier(iconName, "drawable",
																	"de.talrovik.android.inviu.routes")),
													Integer.valueOf(status), false), 100.0F));
								} else {
									AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createFriendBitmap(context,
													((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap(),
													Integer.valueOf(status), false), 100.0F));
								}
								int rowId = cursor.getInt(cursor.getColumnIndex("ID"));
								long rowTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
								int rowBlackbox = cursor.getInt(cursor.getColumnIndex("blackbox"));
								try {
									// The status is recomputed off the UI thread and stored in
									// friendStatuses; this is separate from the synchronous status
									// used for the marker icon above.
									updateFriendStatusAsync(context, rowId, rowTimestamp, rowBlackbox,
											cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
						} while (cursor.moveToNext());
					}
					// The cursor is closed only when it returned rows; an empty cursor is left
					// open.
					cursor.close();
				}
			} catch (Exception e) {
				// A query or cursor error is logged, and the redraw below still runs.
				AppMain.logException(e);
			}
			// The redraw runs even when the query failed, so the map always reflects whatever
			// state the maps now hold.
			try {
				// mapView is read inside a static method, so it is a class-wide field shared by
				// all instances.
				if (mapView != null && mapView.isShown()) {
					if (AppMain.ready) {
						// The UI listener refresh is posted to the map view's thread because this
						// method can be called from any thread.
						mapView.post(new Runnable() {
							@Override
							public void run() {
								try {
									RoutesService.mainActivity.refreshUi(true);
								} catch (Exception e) {
								}
							}
						});
					}
					mapView.postInvalidate();
				}
			} catch (Exception e) {
				AppMain.logException(e);
			}
		}
	}

	/**
	 * Starts one thread per call. The thread stores the visibility state in AppMain.countById
	 * under the friend id and drops any exception.
	 */
	private static void updateFriendStatusAsync(final Context context, final int friendId, final long timestamp, final int blackbox, final int ignition, final int timeout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppMain.countById.put(friendId, AppMain.getFriendVisibilityState(context, friendId, timestamp,
							Integer.valueOf(blackbox), Integer.valueOf(ignition), Integer.valueOf(timeout)));
				} catch (Exception e) {
				}
			}
		}).start();
	}

    /**
     * Rebuilds the friend caches. It removes entries for friends no longer in friendImageResIds,
     * then loads every listed friend with one query.
     */
    public void loadFriends(Context context) {
        Cursor cursor = null;
        int timeout;
        int visibility;
        Bitmap orig;
        Bitmap src;
        int iconId;
        String iconName;
        String text;

        try {
            // With no friends to show, all four caches are emptied so no stale markers remain, and
            // no query runs.
            if(AppMain.friendImageResIds== null || AppMain.friendImageResIds.size() <= 0) {
                AppMain.friendNames.clear();
                AppMain.friendPositions.clear();
                AppMain.bitmapById.clear();
                AppMain.countById.clear();
                return;
            }

            // Drop cached data of friends that are no longer shown
            for (int text2 : new ArrayList<Integer>(AppMain.friendNames.keySet())) {
                // A friend whose id is no longer a key loses its name, position, marker and state.
                if(!AppMain.friendImageResIds.containsKey(text2)) {
                    AppMain.friendNames.remove(text2);
                    AppMain.friendPositions.remove(text2);
                    AppMain.bitmapById.remove(text2);
                    AppMain.countById.remove(text2);
                    // If the removed friend was the selected one, the selection resets to 0 and
                    // its route items are cleared.
                    if(AppMain.friendId == text2) {
                        AppMain.friendId = 0;
                        AppMain.routeItems.clear();
                    }
                }
            }

            text = "";
            for (int i : AppMain.friendImageResIds.keySet()) {
                // Builds the comma list for the SQL IN clause from the map values, e.g. values 4
                // and 9 give "4,9,"; the trailing comma is cut below.
                text += String.valueOf(AppMain.friendImageResIds.get(i))+",";
            }
            if(text.length() > 0)
                text = text.substring(0, text.length() - 1);

            String query = "Select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.blackbox, Friends.ignition, Friends.timeout, Pictures.thumbnail, Pictures.orientation, Groups.fileName "
                    + "FROM Friends "
                    + "LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID "
                    + "LEFT JOIN Groups ON Friends.groupId=Groups.ID WHERE Friends.ID IN (" + text + ")";
            // The IN list comes from the friendImageResIds values, which loadFollowedFriends sets
            // equal to their keys.
            cursor = RoutesService.database.query(query);

            if(cursor != null && cursor.getCount()!= 0) {
                // moveToFirst is safe here because the count was checked to be non-zero; the
                // do-while then visits every row once.
                cursor.moveToFirst();
                do {
                    // Each row has its own try so one bad row is logged and skipped while the
                    // remaining rows still load.
                    try {
                        // A NULL timeout column falls back to 600; any other value, including
                        // zero, is used as stored.
                        if(cursor.isNull(cursor.getColumnIndex("timeout")))
                            timeout = 600;
                        else
                            timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

                        // The visibility state is computed from the stored timestamp, blackbox,
                        // ignition and timeout values.
                        visibility = AppMain.getFriendVisibilityState(context, cursor.getInt(cursor.getColumnIndex("ID")),
                                cursor.getLong(cursor.getColumnIndex("timestamp")),
                                cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")), timeout);

                        // Names and positions are keyed by the friend's row ID, like the bitmaps
                        // and states.
                        AppMain.friendNames.put(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("fullName")));
                        // Coordinates are stored as doubles and converted to integer microdegrees,
                        // e.g. 52.520008 becomes 52520008; the cast truncates toward zero.
                        AppMain.friendPositions.put(cursor.getInt(cursor.getColumnIndex("ID")), new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6)));

                        // Marker image: photo, then own icon, then group icon, then placeholder
                        if(cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null) {
                            orig = AppMain.getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1, cursor.getInt(cursor.getColumnIndex("orientation")));
                            AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap(context, orig, visibility, true), 100.0f));
                        } else {
                            // An iconId of 0 counts as no icon, the same as NULL, and falls
                            // through to the group icon.
                            if(!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
                                iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
                                // The drawable is looked up by name, so iconId 3 resolves to
                                // "icon_friends3"; a name with no matching resource gives id 0.
                                src = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("icon_friends" + iconId, "drawable", "de.talrovik.android.inviu.routes"));
                                AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap(context, src, visibility, false), 100.0f));
                            } else if (!cursor.isNull(cursor.getColumnIndex("fileName")) && !cursor.getString(cursor.getColumnIndex("fileName")).equals("")) {
                                iconName = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
                                AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap(context, BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", "de.talrovik.android.inviu.routes")), visibility, false), 100.0f));
                            } else
                                AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")), AppMain.scaleBitmap(AppMain.createFriendBitmap(context, ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap(), visibility, false), 100.0f));
                        }

                        // A second state computation runs in the background and fills countById.
                        updateFriendStatusAsync(context,
                                cursor.getInt(cursor.getColumnIndex("ID")), cursor.getLong(cursor.getColumnIndex("timestamp")), cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
                    } catch (Exception e) {
                        AppMain.logException(e);
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors outside a single row abort loading silently
            return;
        }
        // The cursor is closed only on the normal path; the outer catch returns before reaching
        // this block.
        try {
            if(cursor != null)
                cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds and shows the friend info popup for one friend id. It wires buttons for follow,
     * route, traveled route, external map, edit, new geonote and new POI.
     */
    public void showFriendInfo(int friendId) {

        final int id = friendId;

        // buildFriendItem returns null when the friend is missing or its query fails.
        final RouteItem route = buildFriendItem(friendId);

        // If buildFriendItem finds nothing for this id, no dialog is built or shown.
        if (route != null) {
            // The gpsDialog field is replaced, so later handlers and onConfigurationChanged use
            // this popup.
            gpsDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            gpsDialog.setContentView(R.layout.map_friends_info);

            LinearLayout llBorder = (LinearLayout) gpsDialog.findViewById(R.id.llBorder);
            llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
            ImageView ivExit = (ImageView) gpsDialog.findViewById(R.id.ivExit);
            ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

            final ImageView btnTrack = (ImageView) gpsDialog.findViewById(R.id.photo);

            // The friend id on the photo view's tag lets onConfigurationChanged reopen this popup.
            btnTrack.setTag(friendId);
            // Sizes are in density-independent units converted to pixels. For example, 60 ×
            // density 2.0 gives a 120 px square.
            btnTrack.getLayoutParams().width = (int) (60.f * density);
            btnTrack.getLayoutParams().height = (int) (60.f * density);
            btnTrack.setScaleType(ScaleType.FIT_CENTER);
            // The photo shows the scaled marker image that buildFriendItem prepared.
            btnTrack.setImageBitmap(route.getImage());

            // The small angle view shows the rotated direction arrow.
            ImageView ivThumb = (ImageView) gpsDialog.findViewById(R.id.angle);
            ivThumb.getLayoutParams().width = (int) (20.f * density);
            ivThumb.getLayoutParams().height = (int) (20.f * density);
            ivThumb.setImageBitmap(route.getThumbnail());

            // The angle view is hidden when there is no thumbnail, so it takes up no layout space.
            if (route.getThumbnail() == null)
                ivThumb.setVisibility(View.GONE);
            else
                ivThumb.setVisibility(View.VISIBLE);

            TextView tvAuthor = (TextView) gpsDialog.findViewById(R.id.fullname);
            tvAuthor.setText(route.getTitle());
            // Each text field is hidden (GONE) when its value is empty, so blank rows collapse.
            // The same rule applies to the link, description, address and notes fields below.
            if (tvAuthor.getText().equals(""))
                tvAuthor.setVisibility(View.GONE);
            else
                tvAuthor.setVisibility(View.VISIBLE);

            TextView tvLink = (TextView) gpsDialog.findViewById(R.id.mynickname);
            tvLink.setText(route.getUrl());
            if (tvLink.getText().equals(""))
                tvLink.setVisibility(View.GONE);
            else
                tvLink.setVisibility(View.VISIBLE);

            TextView tvDescription = (TextView) gpsDialog.findViewById(R.id.tags);
            tvDescription.setText(route.getDescription());
            if (tvDescription.getText().equals(""))
                tvDescription.setVisibility(View.GONE);
            else
                tvDescription.setVisibility(View.VISIBLE);

            TextView tvEmail = (TextView) gpsDialog.findViewById(R.id.distanceLabel);
            // The distance label comes from a formatted locale string with an empty argument.
            tvEmail.setText(AppMain.getLocaleManager().getFormattedString("trackable_distancedescription", null, ""));

            TextView tvPublic = (TextView) gpsDialog.findViewById(R.id.distance);
            tvPublic.setText(route.getSummary());
            // The distance label and its value are shown or hidden together, based only on the
            // summary.
            if (route.getSummary().equals("")) {
                tvPublic.setVisibility(View.GONE);
                tvEmail.setVisibility(View.GONE);
            }
            else {
                tvPublic.setVisibility(View.VISIBLE);
                tvEmail.setVisibility(View.VISIBLE);
            }

            TextView tvUpdated = (TextView) gpsDialog.findViewById(R.id.date);
            tvUpdated.setText(route.getAddress());
            if (tvUpdated.getText().equals(""))
                tvUpdated.setVisibility(View.GONE);
            else
                tvUpdated.setVisibility(View.VISIBLE);

            TextView tvTrackableId = (TextView) gpsDialog.findViewById(R.id.address);
            tvTrackableId.setText(route.getNotes());
            if (tvTrackableId.getText().equals(""))
                tvTrackableId.setVisibility(View.GONE);
            else
                tvTrackableId.setVisibility(View.VISIBLE);

            // No fraction digits and no grouping, so 1234.6 is formatted as "1235" rather than
            // "1,234.6".
            NumberFormat numberFormat = NumberFormat.getInstance();
            // Zero fraction digits with half-even rounding, so 62.5 would show as "62".
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setGroupingUsed(false);

            // The speed row is filled only when a Friends row exists for this index. Otherwise the
            // speed view keeps whatever text the layout gives it.
            Cursor cursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + route.getIndex());
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // The speed view is filled only when a Friends row exists.
                    TextView tvSpeed = (TextView) gpsDialog.findViewById(R.id.speed);
                    String strSpeed;
                    // Any unit setting other than "Metric", including a missing key, falls back to
                    // the default "Metric". Only an explicitly different value switches to mph.
                    if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                        strSpeed = numberFormat.format(cursor.getFloat(cursor.getColumnIndex("speed"))) + " "
                                + AppMain.getLocaleManager().getString("kmh");
                    }
                    else {
                        // Converts the stored km/h speed to mph. For example, 100 km/h ×
                        // 0.621371192237334 ≈ 62.14, which numberFormat renders as "62".
                        double d = (cursor.getFloat(cursor.getColumnIndex("speed")) * 0.621371192237334);
                        strSpeed = numberFormat.format(d) + " " + AppMain.getLocaleManager().getString("mph");
                    }
                    tvSpeed.setText(strSpeed);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }

            // The speed label text is set even when no row was found.
            TextView tvSpeedLabel = (TextView) gpsDialog.findViewById(R.id.speedLabel);
            tvSpeedLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_speed"));

            // The close button is 60 dp square.
            LinearLayout btnClose = (LinearLayout) gpsDialog.findViewById(R.id.btnClose);
            btnClose.getLayoutParams().width = (int) (60.f * density);
            btnClose.getLayoutParams().height = (int) (60.f * density);
            btnClose.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A failing dismiss is only printed, so closing never throws out of the click
                    // handler.
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ImageView btnFollow;
            btnFollow = (ImageView) gpsDialog.findViewById(R.id.ivFollow);
            // This icon is set first and then replaced according to the follow state below.
            btnFollow.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_follow"));
            btnFollow.getLayoutParams().width = (int) (48.f * density);
            btnFollow.getLayoutParams().height = (int) (48.f * density);

            // The follow button starts with the icon and label matching the current follow state.
            // The click handler below flips both.
            if (AppMain.visibleFriendIds.contains(route.getIndex())) {
                btnFollow.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_unfollow"));

                TextView tv = (TextView) gpsDialog.findViewById(R.id.ivFollowLabel);
                tv.setText(AppMain.getLocaleManager().getString("map_trackableinfo_stopfollowing"));
            }
            else {
                btnFollow.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_follow"));

                TextView tv = (TextView) gpsDialog.findViewById(R.id.ivFollowLabel);
                tv.setText(AppMain.getLocaleManager().getString("map_trackableinfo_followtrackable"));
            }

            // The whole llFollow row reacts to taps, not just the icon.
            LinearLayout btnFollow2 = (LinearLayout) gpsDialog.findViewById(R.id.llFollow);
            btnFollow2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles follow state: the id is added if absent and removed otherwise. The
                    // preference is rewritten right away with commit().
                    if (!AppMain.visibleFriendIds.contains(route.getIndex())) {
                        AppMain.visibleFriendIds.add(route.getIndex());
                        Editor e = AppMain.preferences.edit();
                        // Stores the followed ids as the list's toString() with the surrounding
                        // brackets cut off. For example, [3, 7] becomes "3, 7", and an empty list
                        // ("[]") becomes "". Whatever reads "idFollowedFriends" back has to parse
                        // this comma-and-space form.
                        e.putString(
                                "idFollowedFriends",
                                AppMain.visibleFriendIds.toString().substring(1,
                                        AppMain.visibleFriendIds.toString().length() - 1));
                        e.commit();

                        ((ImageView) gpsDialog.findViewById(R.id.ivFollow)).setImageDrawable(AppMain.getLocaleManager().getDrawable(
                                "icon_unfollow"));

                        ((TextView) gpsDialog.findViewById(R.id.ivFollowLabel)).setText(AppMain.getLocaleManager().getString(
                                "map_trackableinfo_stopfollowing"));
                    }
                    else {
                        AppMain.visibleFriendIds.remove(route.getIndex());
                        Editor e = AppMain.preferences.edit();
                        e.putString(
                                "idFollowedFriends",
                                AppMain.visibleFriendIds.toString().substring(1,
                                        AppMain.visibleFriendIds.toString().length() - 1));
                        e.commit();

                        ((ImageView) gpsDialog.findViewById(R.id.ivFollow)).setImageDrawable(AppMain.getLocaleManager().getDrawable(
                                "icon_follow"));

                        ((TextView) gpsDialog.findViewById(R.id.ivFollowLabel)).setText(AppMain.getLocaleManager().getString(
                                "map_trackableinfo_followtrackable"));
                    }

                    // Friends are reloaded after the follow set changes, before the dialog closes.
                    loadFriends(Main.this, route.getIndex());

                    // The photo is refreshed from the shared bitmap cache for this friend.
                    btnTrack.setImageBitmap(AppMain.bitmapById.get(route.getIndex()));

                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ImageView btnRoute;
            // The route button starts a route from the own position to this friend.
            btnRoute = (ImageView) gpsDialog.findViewById(R.id.ivRoutePath);
            btnRoute.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_trackable"));
            btnRoute.getLayoutParams().width = (int) (48.f * density);
            btnRoute.getLayoutParams().height = (int) (48.f * density);

            // The whole row is the tap target.
            LinearLayout btnRoute2 = (LinearLayout) gpsDialog.findViewById(R.id.llRoutePath);
            btnRoute2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // All existing map items, planned route points and geonote points are cleared,
                    // so the new route contains only these two items.
                    AppMain.mapItems.clear();
                    RoutePlannerActivity.routePoints.clear();
                    AppMain.geoNotePoints.clear();

                    // MYSELF is added first and the trackable second. Together they give the start
                    // and end of the route to the friend.
                    AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
                    AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.TRACKABLE, route.getIndex()));

                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The route is drawn from the handler 1 ms later, after the dialog has been
                    // dismissed, instead of inside this click.
                    MapHelper.routePathHandler.scheduleRoutePath(1L);
                }
            });

            ImageView btnTraveledRoute;
            btnTraveledRoute = (ImageView) gpsDialog.findViewById(R.id.ivTraveledRoute);
            btnTraveledRoute.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_travelled_route"));
            btnTraveledRoute.getLayoutParams().width = (int) (48.f * density);
            btnTraveledRoute.getLayoutParams().height = (int) (48.f * density);

            // The traveled-route row keeps the friend id in its tag.
            LinearLayout btnTraveledRoute2 = (LinearLayout) gpsDialog.findViewById(R.id.llTraveledRoute);
            // The friend id travels in the view tag and is read back with an Integer cast. Any tag
            // set here must therefore stay an Integer.
            btnTraveledRoute2.setTag(id);
            btnTraveledRoute2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The keyboard is hidden using the tapped view's window token.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The soft keyboard is hidden before the traveled-route dialog opens for the
                    // tagged friend.
                    showTraveledRouteDialog((Integer) v.getTag());
                }
            });

            TextView btnViewLocation;
            // The external map label uses the same locale string as the POI and picture popups.
            btnViewLocation = (TextView) gpsDialog.findViewById(R.id.btnOpenGeoIntentLabel);
            btnViewLocation.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));

            ImageView btnOpenGeoIntent = (ImageView) gpsDialog.findViewById(R.id.btnOpenGeoIntent);
            btnOpenGeoIntent.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
            btnOpenGeoIntent.getLayoutParams().width = (int) (48.f * density);
            btnOpenGeoIntent.getLayoutParams().height = (int) (48.f * density);
            // The external map row keeps the friend id in its tag.
            LinearLayout btnOpenGeoIntent2 = (LinearLayout) gpsDialog.findViewById(R.id.llOpenGeoIntent);
            btnOpenGeoIntent2.setTag(id);
            btnOpenGeoIntent2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The outer catch turns any failure in the lookup or the map launch into an
                    // info dialog. The inner try keeps a failing dismiss from stopping the launch.
                    try {
                        try {
                            gpsDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Coordinates are read fresh from the Friends row for the tagged id. If no
                        // row matches, nothing opens and the dialog is already closed.
                        Cursor cursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + v.getTag());
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                AppMain.openMapLocation(Main.this,
                                        cursor.getFloat(cursor.getColumnIndex("lat")),
                                        cursor.getFloat(cursor.getColumnIndex("lng")));
                            }
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        AppMain.showInfoDialog(Main.this, ex.getMessage());
                    }
                }
            });

            // The edit button opens the Friends screen for this friend.
            ImageView btnEditTrackable = (ImageView) gpsDialog.findViewById(R.id.btnEditTrackable);
            btnEditTrackable.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_edittrackable"));
            btnEditTrackable.getLayoutParams().width = (int) (48.f * density);
            btnEditTrackable.getLayoutParams().height = (int) (48.f * density);
            LinearLayout btnEditTrackable2 = (LinearLayout) gpsDialog.findViewById(R.id.llEditTrackable);
            btnEditTrackable2.setTag(id);
            btnEditTrackable2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // The Friends screen opens without expecting a result.
                    Intent trackablesIntent = new Intent(Main.this, Friends.class);
                    // Friends opens with "editFriendId" set to the tagged id, so it can go
                    // straight to that friend.
                    trackablesIntent.putExtra("editFriendId", (Integer) v.getTag());
                    startActivity(trackablesIntent);
                }
            });

            // The geonote and POI buttons get their icons here; their rows are wired below.
            final ImageView btnCreateGeoNote = (ImageView) gpsDialog.findViewById(R.id.btnCreateGeonote);
            btnCreateGeoNote.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

            // The POI button icon.
            final ImageView btnCreatePoi = (ImageView) gpsDialog.findViewById(R.id.btnCreatePoi);
            btnCreatePoi.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi"));

            LinearLayout btnCreateGeoNote2 = (LinearLayout) gpsDialog.findViewById(R.id.llCreateGeonote);
            btnCreateGeoNote2.setTag(id);
            btnCreateGeoNote2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Unlike the other buttons, this one dismisses the dialog only when a
                        // Friends row is found. If the row is missing, the dialog stays open.
                        Cursor cursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + v.getTag());
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                try {
                                    gpsDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // The geonote dialog is opened at the friend's stored lat/lng.
                                Geonotes.showGeonoteDialog(Main.this, 0,
                                        cursor.getDouble(cursor.getColumnIndex("lat")),
                                        cursor.getDouble(cursor.getColumnIndex("lng")), 0, 0);
                            }
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        AppMain.showInfoDialog(Main.this, ex.getMessage());
                    }
                }
            });

            LinearLayout btnCreatePoi2 = (LinearLayout) gpsDialog.findViewById(R.id.llCreatePoi);
            btnCreatePoi2.setTag(id);
            btnCreatePoi2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dismiss happens before the popup opens. If opening the popup fails, the
                    // error is shown in an info dialog.
                    try {
                        gpsDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // The tagged int id is widened to long for the POI popup.
                        POI.showPoiEditPopup(Main.this, 0, false, null, null, ((Integer) v.getTag()).longValue());
                    } catch (Exception ex) {
                        AppMain.showInfoDialog(Main.this, ex.getMessage());
                    }
                }
            });

            // The action labels are set from locale strings after all the buttons are wired.
            TextView ivRoutePathLabel = (TextView) gpsDialog.findViewById(R.id.ivRoutePathLabel);
            ivRoutePathLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_routetotrackable"));

            TextView btnTraveledRouteLabel = (TextView) gpsDialog.findViewById(R.id.ivTraveledRouteLabel);
            btnTraveledRouteLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_showtraveledroute"));

            TextView btnCreateGeoNoteLabel = (TextView) gpsDialog.findViewById(R.id.btnCreateGeonoteLabel);
            btnCreateGeoNoteLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_creategeonote"));

            TextView btnPoiLabel = (TextView) gpsDialog.findViewById(R.id.btnCreatePoiLabel);
            btnPoiLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_createpoi"));

            // The edit label.
            TextView btnEditAssetLabel = (TextView) gpsDialog.findViewById(R.id.btnEditTrackableLabel);
            btnEditAssetLabel.setText(AppMain.getLocaleManager().getString("map_trackableinfo_edittrackable"));

            // show() is called only after every view and listener has been set up.
            gpsDialog.show();
        }
    }
    boolean isLongPressActive = false;

    /**
     * Opens a translucent popup for the POI row with this ID. If the query returns no cursor or no
     * rows, nothing is shown. The cursor is closed after the dialog is built, so click handlers
     * never read from it. They reread what they need using the ID stored in each view's tag.
     */
    public void showPoiInfo(int poiId) {
        // Settings are applied so the popup texts use the current language.
        AppMain.setConfiguration(this, null);

        // The ID is an int, so the concatenated query can only hold a number.
        String query = "SELECT * FROM POI WHERE ID=" + poiId;
        // Selects every POI column; only Name, created and address are read here.
        Cursor c = RoutesService.database.query(query);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                // The dialog is kept in a field so the click handlers can dismiss it later.
                // Calling this again replaces the reference, and the earlier dialog can then no
                // longer be dismissed through it.
                navigateDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                // Uses the POI layout with its own set of actions.
                navigateDialog.setContentView(R.layout.map_poi_info);

                LinearLayout llBorder = (LinearLayout) navigateDialog.findViewById(R.id.llBorder);
                llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

                // The header icon marks this as a POI popup.
                ImageView ivIcon = (ImageView) navigateDialog.findViewById(R.id.ivIcon);
                ivIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("map_info_icon_poi"));

                ImageView ivExit = (ImageView) navigateDialog.findViewById(R.id.ivExit);
                ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

                // The share icon.
                ImageView imgView = (ImageView) navigateDialog.findViewById(R.id.ivSend);
                imgView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));

                ImageView imgNav = (ImageView) navigateDialog.findViewById(R.id.btnNavigateTo);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_pois_navigate_to"));

                imgNav = (ImageView) navigateDialog.findViewById(R.id.btnCreateGeonote);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

                imgNav = (ImageView) navigateDialog.findViewById(R.id.btnAssignToRoute);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_poi_assign_route"));

                TextView tvSend = (TextView) navigateDialog.findViewById(R.id.tvName);

                // The POI name comes from the "Name" column.
                tvSend.setText(c.getString(c.getColumnIndex("Name")));

                // H is the hour of day from 0 to 23 with no leading zero. For example, 5 April
                // 2013 at 14:03:07 local time is shown as 05/04/2013 14:03:07.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");

                // The created column is read as epoch milliseconds and formatted in the device's
                // default time zone.
                String dateStr = sdf.format(new Date(c.getLong(c.getColumnIndex("created"))));

                tvSend = (TextView) navigateDialog.findViewById(R.id.poi_date);

                // The creation date is written into the popup's date field.
                tvSend.setText(dateStr);

                tvSend = (TextView) navigateDialog.findViewById(R.id.poi_address);

                // The address comes from the "address" column as stored.
                tvSend.setText(c.getString(c.getColumnIndex("address")));

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnNavigateToLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_routetopoi"));

                tvSend = (TextView) navigateDialog.findViewById(R.id.ivSendLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_sharepoi"));

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnAssignToRouteLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_assignpoitoroute"));

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnCreateGeonoteLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_poiinfo_creategeonote"));

                LinearLayout llNavigateTo = (LinearLayout) navigateDialog.findViewById(R.id.llNavigateTo);
                // The POI ID travels in the view tag as an Integer. The handler turns it back into
                // an int with parseInt(toString()).
                llNavigateTo.setTag(poiId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Cleared before routing, so that routeToPoi starts from an empty geonote
                        // point list.
                        AppMain.geoNotePoints.clear();

                        routeToPoi(Integer.parseInt(v.getTag().toString()));

                        // Routing happens before the dismiss. Any exception from dismiss is only
                        // printed, so the route still runs.
                        if (navigateDialog != null) {
                            try {
                                navigateDialog.dismiss();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                // The share row sends this POI's location through POI.sendPoiLocation.
                LinearLayout llSend = (LinearLayout) navigateDialog.findViewById(R.id.llSend);
                llSend.setTag(poiId);
                llSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The tag is unboxed straight to the POI id.
                        POI.sendPoiLocation(Main.this, (Integer) v.getTag());
                    }
                });

                // The assign row opens the Routes screen for this POI.
                LinearLayout llAssignToRoutes = (LinearLayout) navigateDialog.findViewById(R.id.llAssignToRoute);
                llAssignToRoutes.setTag(poiId);
                llAssignToRoutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Starts the Routes activity through an implicit action string. Request
                        // code 2002 identifies this result when it comes back to the activity.
                        Intent i = new Intent("de.talrovik.android.inviu.routes.activities.Routes");

                        i.putExtra("calledFromMainPoi", true);
                        i.putExtra("poiId", (Integer) v.getTag());

                        // The answer comes back through onActivityResult's case 2002.
                        startActivityForResult(i, 2002);
                    }
                });

                LinearLayout llCreateGeonote = (LinearLayout) navigateDialog.findViewById(R.id.llCreateGeonote);
                llCreateGeonote.setTag(poiId);
                llCreateGeonote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The popup is closed first, so the geonote dialog does not open on top of
                        // it. A failure to dismiss is only logged.
                        try {
                            navigateDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Only the poiId argument is set here. The picture popup passes a
                            // picture ID in the argument before it and 0 in this one.
                            Geonotes.showGeonoteDialog(Main.this, 0, 0.0, 0.0, 0, poiId);
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                // The close button is 60 dp square.
                LinearLayout llClose = (LinearLayout) navigateDialog.findViewById(R.id.btnClose);

                // This writes to the existing LayoutParams object in place, so no setLayoutParams
                // call follows it.
                llClose.getLayoutParams().width = (int) (60 * density);
                llClose.getLayoutParams().height = (int) (60 * density);
                llClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            navigateDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                tvSend = (TextView) navigateDialog.findViewById(R.id.btnOpenGeoIntentLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));

                // The external map icon is 48 dp square.
                ImageView ivNavigation = (ImageView) navigateDialog.findViewById(R.id.btnOpenGeoIntent);
                ivNavigation.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
                ivNavigation.getLayoutParams().width = (int) (48 * density);
                ivNavigation.getLayoutParams().height = (int) (48 * density);

                // The local variable is reused for the external map row.
                llNavigateTo = (LinearLayout) navigateDialog.findViewById(R.id.llOpenGeoIntent);
                llNavigateTo.setTag(poiId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            navigateDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // The tag is concatenated directly into the query. It holds the int
                            // poiId set above.
                            String query = "SELECT * FROM POI WHERE ID=" + v.getTag();
                            Cursor c = RoutesService.database.query(query);

                            // If the row is missing, the external map is not opened and no message
                            // is shown. Any exception, including one from the query, is reported
                            // in an info dialog.
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();

                                    // lat and lng are read as float, so the coordinates lose
                                    // precision beyond float's range of about 7 significant
                                    // digits.
                                    AppMain.openMapLocation(Main.this, c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lng")));
                                }

                                c.close();
                            }
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                // The dialog is shown only when a row was found.
                navigateDialog.show();
            }

            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }

    /**
     * Picture counterpart of showPoiInfo. It selects only ID, Matchcode, timestamp and address.
     * Handlers that need lat and lng query the row again.
     */
    public void showPictureInfo(int pictureId) {
        // Settings are applied so the popup texts use the current language.
        AppMain.setConfiguration(this, null);

        // Selects only the four columns shown in the popup.
        String query = "SELECT ID, Matchcode, timestamp, address FROM Pictures WHERE ID=" + pictureId;
        Cursor c = RoutesService.database.query(query);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                // The friendDialog field is replaced, so the handlers and onConfigurationChanged
                // use this popup.
                friendDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                friendDialog.setContentView(R.layout.map_picture_info);

                LinearLayout llBorder = (LinearLayout) friendDialog.findViewById(R.id.llBorder);
                llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

                ImageView ivIcon = (ImageView) friendDialog.findViewById(R.id.ivIcon);
                // The stored bitmap is loaded only when AppMain.errorCodes is non-null. Otherwise
                // a generic picture icon is shown.
                if (AppMain.errorCodes != null) {
                    // A framed copy of the stored picture replaces the header icon.
                    Bitmap bmp = AppMain.loadFramedPicture(this, c.getInt(c.getColumnIndex("ID")));

                    ivIcon.setImageBitmap(bmp);
                }
                else ivIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_list_pics2"));

                ImageView ivExit = (ImageView) friendDialog.findViewById(R.id.ivExit);
                ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

                ImageView imgView = (ImageView) friendDialog.findViewById(R.id.ivSend);
                imgView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_share_with_friend"));

                ImageView imgNav = (ImageView) friendDialog.findViewById(R.id.btnNavigateTo);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_pois_navigate_to"));

                imgNav = (ImageView) friendDialog.findViewById(R.id.btnCreateGeonote);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote"));

                imgNav = (ImageView) friendDialog.findViewById(R.id.btnCreatePoi);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi"));

                imgNav = (ImageView) friendDialog.findViewById(R.id.btnFullScreen);
                imgNav.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_fullsize"));

                TextView tvSend = (TextView) friendDialog.findViewById(R.id.tvName);

                // The name shown is the picture's Matchcode.
                tvSend.setText(c.getString(c.getColumnIndex("Matchcode")));

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");

                // The timestamp is read as epoch milliseconds, with the same format and zone as
                // the POI date.
                String dateStr = sdf.format(new Date(c.getLong(c.getColumnIndex("timestamp"))));

                tvSend = (TextView) friendDialog.findViewById(R.id.pictures_date);

                tvSend.setText(dateStr);

                tvSend = (TextView) friendDialog.findViewById(R.id.pictures_address);

                tvSend.setText(c.getString(c.getColumnIndex("address")));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnFullScreenLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_fullsize"));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnNavigateToLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_routetopicture"));

                tvSend = (TextView) friendDialog.findViewById(R.id.ivSendLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_sharepicture"));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnCreateGeonoteLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_creategeonote"));

                tvSend = (TextView) friendDialog.findViewById(R.id.btnCreatePoiLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_picturesinfo_createpoi"));

                // Full screen opens the gallery at this picture.
                LinearLayout llFullScreen = (LinearLayout) friendDialog.findViewById(R.id.llFullScreen);
                llFullScreen.setTag(pictureId);
                llFullScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent i = new Intent(Main.this, PictureGallery.class);

                        // id 0 and an empty type are passed along with the picture ID. How
                        // PictureGallery treats them is up to PictureGallery.
                        i.putExtra("id", 0);
                        i.putExtra("type", "");
                        i.putExtra("pictureId", (Integer) v.getTag());

                        startActivity(i);
                    }
                });

                // The share row passes the picture id to Pictures.sharePicture.
                LinearLayout llSend = (LinearLayout) friendDialog.findViewById(R.id.llSend);
                llSend.setTag(pictureId);
                llSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Shares without closing the popup.
                        Pictures.sharePicture(Main.this, (Integer) v.getTag());
                    }
                });


                // The navigate row draws a route to the picture.
                LinearLayout llNavigateTo = (LinearLayout) friendDialog.findViewById(R.id.llNavigateTo);
                llNavigateTo.setTag(pictureId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        AppMain.geoNotePoints.clear();

                        // The picture is shown on the map before the popup is dismissed, as in the
                        // POI routing handler.
                        showPictureOnMap(Integer.parseInt(v.getTag().toString()));

                        if (friendDialog != null) {
                            try {
                                friendDialog.dismiss();
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });


                LinearLayout llCreateGeonote = (LinearLayout) friendDialog.findViewById(R.id.llCreateGeonote);
                llCreateGeonote.setTag(pictureId);
                llCreateGeonote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // The picture ID goes in the argument before the final one. The POI
                            // popup passes its ID in the final argument instead.
                            Geonotes.showGeonoteDialog(Main.this, 0, 0.0, 0.0, pictureId, 0);
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                // The create-POI row opens the POI editor for this picture.
                LinearLayout llCreatePoi = (LinearLayout) friendDialog.findViewById(R.id.llCreatePoi);
                llCreatePoi.setTag(pictureId);
                llCreatePoi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Opens the POI editor with ID 0 and the picture ID, so the new POI is
                            // based on this picture.
                            POI.showPoiEditPopup(Main.this, 0, false, pictureId, null, null);
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                // The close button is 60 dp square.
                LinearLayout llClose = (LinearLayout) friendDialog.findViewById(R.id.btnClose);

                llClose.getLayoutParams().width = (int) (60 * density);
                llClose.getLayoutParams().height = (int) (60 * density);
                llClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                tvSend = (TextView) friendDialog.findViewById(R.id.btnOpenGeoIntentLabel);
                tvSend.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));

                // The external map icon is 48 dp square.
                ImageView ivNavigation = (ImageView) friendDialog.findViewById(R.id.btnOpenGeoIntent);
                ivNavigation.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
                ivNavigation.getLayoutParams().width = (int) (48 * density);
                ivNavigation.getLayoutParams().height = (int) (48 * density);

                llNavigateTo = (LinearLayout) friendDialog.findViewById(R.id.llOpenGeoIntent);
                llNavigateTo.setTag(pictureId);
                llNavigateTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            friendDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // Queries the row again for coordinates, because the outer cursor did
                            // not select lat or lng and is already closed.
                            String query = "SELECT Matchcode, lat, lng FROM Pictures WHERE ID=" + v.getTag();
                            Cursor c = RoutesService.database.query(query);

                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();

                                    AppMain.openMapLocation(Main.this, c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lng")));
                                }

                                c.close();
                            }
                        }
                        catch (Exception ex) {
                            AppMain.showInfoDialog(Main.this, ex.getMessage());
                        }
                    }
                });

                friendDialog.show();
            }

            c.close();
        }
    }

	boolean optionEnabled = false;

	/**
	 * Creates a new RouteItem from the DB with the friend information. The item
	 * holds the friend's picture, names, distance and bearing, last update
	 * time and coordinates.
	 * 
	 * @param id
	 *            friend id
	 * @return RouteItem
	 */
	private RouteItem buildFriendItem(int id) {
		// Returns null when no row matches or the query fails. Otherwise the returned item has its
		// image, texts, distance summary, arrow and coordinates set.
		RouteItem result = null;
		Cursor cursor = null;

		// The friend id is concatenated into the SQL text; it is an int, so only digits and a sign
		// can appear. Pictures is joined twice: P2 through the group and the unaliased one through
		// the friend, so "thumbnail" is the friend's own picture and "groupThumbnail" the group's.
		String query = "select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, "
				+ "Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, "
				+ "Friends.iconId, Friends.address, Friends.blackbox, Friends.ignition, Friends.timeout, "
				+ "Groups.name as groupName, Groups.fileName as fileName, Pictures.thumbnail, Pictures.orientation, P2.thumbnail as groupThumbnail from Friends "
				+ "LEFT JOIN Groups ON Friends.groupId=Groups.ID LEFT JOIN Pictures AS P2 ON Groups.pictureId=P2.ID LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID WHERE "
				+ "Friends.ID=" + id;

		try {
			// Only this friend's row is queried, with both thumbnails joined in.
			cursor = RoutesService.database.query(query);

			if (cursor != null && cursor.getCount() > 0) {
				// query has worked.
				cursor.moveToFirst();

				// A null timeout column falls back to 600 before the visibility state is computed.
				int nTimeout = 600;
				if (!cursor.isNull(cursor.getColumnIndex("timeout"))) {
					nTimeout = cursor.getInt(cursor.getColumnIndex("timeout"));
				}

				// The state is needed before the image, because createFriendBitmap draws it into
				// the marker.
				int nFriendVisibilityState = AppMain.getFriendVisibilityState(
						Main.this, cursor.getInt(cursor.getColumnIndex("ID")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("blackbox")),
						cursor.getInt(cursor.getColumnIndex("ignition")),
						nTimeout);

				// Built only after a row exists, so null signals "not found".
				result = new RouteItem();

				// The friend's row ID becomes the item's index.
				result.setIndex(cursor.getInt(cursor.getColumnIndex("ID")));

				// Bitmap, get from BLOB in DB, otherwise from res
				byte[] bitmapBytes = cursor.getBlob(cursor
						.getColumnIndex("thumbnail"));
				// Picture priority: the friend's stored thumbnail, then the numbered icon
				// resource, then the group's icon file, then the generic no-photo icon. Only the
				// stored thumbnail is passed true to createFriendBitmap.
				if (bitmapBytes != null) {
					Bitmap bitmap = AppMain.getPicture(cursor.getBlob(cursor
							.getColumnIndex("thumbnail")), 1, cursor
							.getInt(cursor.getColumnIndex("orientation")));

					bitmap = AppMain.createFriendBitmap(this, bitmap,
							nFriendVisibilityState, true);
					bitmap = AppMain.scaleBitmap(bitmap, 100.0f);
					result.setImage(bitmap);

				} else {
					if (!cursor.isNull(cursor.getColumnIndex("iconId"))
							&& cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
						int id2 = cursor.getInt(cursor.getColumnIndex("iconId"));
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								getResources().getIdentifier("icon_friends"
										+ id2, "drawable",
										"de.talrovik.android.inviu.routes"));
						bitmap = AppMain.createFriendBitmap(this, bitmap,
								nFriendVisibilityState, false);
						bitmap = AppMain.scaleBitmap(bitmap, 100.0f);
						result.setImage(bitmap);
					} else if (!cursor.isNull(cursor.getColumnIndex("fileName"))
							&& !cursor.getString(
									cursor.getColumnIndex("fileName")).equals(
									"")) {
						String group = "icon_"
								+ cursor.getString(cursor
										.getColumnIndex("fileName"));
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								getResources().getIdentifier(group, "drawable",
										"de.talrovik.android.inviu.routes"));
						bitmap = AppMain.createFriendBitmap(this, bitmap,
								nFriendVisibilityState, false);
						bitmap = AppMain.scaleBitmap(bitmap, 100.0f);
						result.setImage(bitmap);
					} else {
						Drawable drawable = AppMain.getLocaleManager()
								.getDrawable("icon_no_photo");
						Bitmap icon0 = ((BitmapDrawable) drawable).getBitmap();
						icon0 = AppMain.createFriendBitmap(this, icon0,
								nFriendVisibilityState, false);
						icon0 = AppMain.scaleBitmap(icon0, 100.0f);
						result.setImage(icon0);
					}
				}

				// The title is fullName, the url field holds myNickName, the description holds
				// nickName and the notes hold the address.
				result.setTitle(cursor.getString(cursor
						.getColumnIndex("fullName")));
				result.setUrl(cursor.getString(cursor
						.getColumnIndex("myNickName")));
				result.setDescription(cursor.getString(cursor
						.getColumnIndex("nickName")));
				result.setNotes(cursor.getString(cursor
						.getColumnIndex("address")));

				// No icon or subtitle is used.
				result.setIcon((Bitmap) null);

				result.setSubtitle(null);

				// The own position comes from AppMain.emptyLocation.
				Location p1 = new Location("");
				p1.setLatitude(AppMain.emptyLocation.getLatitude());
				p1.setLongitude(AppMain.emptyLocation.getLongitude());

				// The friend's position comes from the row.
				Location p2 = new Location("");
				p2.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
				p2.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));

				// Distance and bearing are shown only when both the own position and the friend
				// position are non-zero; a 0/0 pair on either side counts as unknown and leaves
				// summary and arrow empty.
				if (AppMain.emptyLocation.getLatitude() == 0.0
						&& AppMain.emptyLocation.getLongitude() == 0.0
						|| (cursor.getDouble(cursor.getColumnIndex("lat")) == 0.0 && cursor
								.getDouble(cursor.getColumnIndex("lng")) == 0.0)) {
					result.setSummary("");
					result.setThumbnail((Bitmap) null);
				} else {

					// The distance is in metres and is formatted according to the language and the
					// unit preference.
					result.setSummary(formatDistance(this,
							distanceMeters(p1, p2)));
					// The bearing is made relative to the own heading, so the arrow points the way
					// the friend lies from the current direction of travel.
					Float bearing = bearingOffset(p1, p2);

					// The arrow is the map marker icon, rotated by the bearing and scaled with
					// 30.0f.
					Bitmap arrow = AppMain.rotateAndScaleBitmap(
							((BitmapDrawable) AppMain.getLocaleManager()
									.getDrawable("icon_map_marker")).getBitmap(), 30.0f,
							bearing);
					result.setThumbnail(arrow);
				}

				// HH is the 24-hour clock with a leading zero, so 9 o'clock shows as 09.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				sdf.setTimeZone(TimeZone.getDefault());

				// A null or zero timestamp means the friend never reported, so no update time is
				// shown.
				if (cursor.isNull(cursor.getColumnIndex("timestamp"))
						|| cursor.getDouble(cursor.getColumnIndex("timestamp")) == 0) {

					result.setAddress("");
				} else {
					result.setAddress(sdf.format(new Date(cursor.getLong(cursor
							.getColumnIndex("timestamp")))));
				}

				// The number format follows the app language.
				final NumberFormat nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
						getResources().getConfiguration().locale.getLanguage())));
				// Coordinates always show exactly six decimals and at least two integer digits,
				// e.g. 8.5 becomes "08.500000" before the separator fix below.
				nf.setMinimumIntegerDigits(2);
				nf.setMinimumFractionDigits(6);
				nf.setMaximumFractionDigits(6);

				// The coordinate labels come from locale strings.
				String strFriendsLat = AppMain.getLocaleManager().getString("friends_lat");
				String strFriendsLng = AppMain.getLocaleManager().getString("friends_lng");
				String strLatAndLngSummaries = strFriendsLat
						+ ":"
						+ nf.format(cursor.getFloat(cursor.getColumnIndex("lat")))
						+ " "
						+ strFriendsLng
						+ ":"
						+ nf.format(cursor.getFloat(cursor.getColumnIndex("lng")));

				// The separator is forced regardless of what the locale produced: comma for
				// German, dot for every other language, so "52.1" is shown as "52,1" under "de".
				if (!AppMain.preferences.getString("list_language",
						getResources().getConfiguration().locale.getLanguage())
						.equals("de")) {
					strLatAndLngSummaries = strLatAndLngSummaries.replace(",", ".");
				} else {
					strLatAndLngSummaries = strLatAndLngSummaries.replace(".", ",");
				}
				// Coordinates are shown only for friends that have reported at least once.
				if (cursor.getDouble(cursor.getColumnIndex("timestamp")) != 0) {
					result.setPhone(strLatAndLngSummaries);
				}

				// A friend whose ID is a key in friendImageResIds is marked selected;
				// loadFollowedFriends fills that map with the followed IDs.
				if (AppMain.friendImageResIds != null
						&& AppMain.friendImageResIds.get(cursor
								.getInt(cursor.getColumnIndex("ID"))) != null) {
					// The selected flag marks a followed friend.
					result.setSelected(true);
				}

			}

			// The cursor is closed only on the normal path; an exception thrown before this point
			// leaves it open.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		} catch (Exception ex) {
			// Any failure is logged and returns null, or whatever item was built so far is
			// discarded only if the exception happened before assignment; callers must handle
			// null.
			Log.e("BACKGROUND_PROC", "", ex);
		}

		// The result is null if nothing was found.
		return result;
	}

	/**
	 * Distance in meters between two locations.
	 * 
	 * @param l1
	 *            Location 1
	 * @param l2
	 *            Location 2
	 * @return Distance in meters
	 */
	private static Float distanceMeters(final Location l1, final Location l2) {
		// Location.distanceTo gives the approximate distance in metres on the WGS84 ellipsoid,
		// boxed as a Float.
		Float distance = l1.distanceTo(l2);

		return distance;
	}

	/**
	 * Formats a distance in metres for display, using the app language and the unit preference.
	 */
	private static String formatDistance(Context context, Float distance) {
		NumberFormat df = null;
		df = NumberFormat.getInstance(new Locale(AppMain.preferences.getString(
				"list_language", context.getResources().getConfiguration().locale
						.getLanguage())));
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);

		// Starts empty; the branches below always assign it.
		String strDistance = "";
		// Under 1 km the raw meters are shown, or feet for non-metric; from 1000 m on, kilometres
		// or miles. No decimals are kept, e.g. 1499 m shows "1 km" and 800 m non-metric shows
		// "2625 ft".
		if (distance < 1000) {
			if (AppMain.preferences.getString("list_unit", "Metric").equals(
					"Metric")) {
				strDistance = df.format(distance) + " " + "m";
			} else {
				strDistance = df.format(distance.floatValue() * 3.2808398950131235D) + " " + "ft";
			}
		} else {
			if (AppMain.preferences.getString("list_unit", "Metric").equals(
					"Metric")) {
				strDistance = df.format(distance / 1000) + " " + AppMain.getLocaleManager().getString("km");
			} else {
				strDistance = df.format(((float) distance) / 1000.f * 0.621371192237334D) + " "
						+ AppMain.getLocaleManager().getString("miles");
			}

		}
		return strDistance;
	}

	private static Float bearingOffset(final Location l1, final Location l2) {
		Float result = 0F;
		// The own bearing from AppMain.emptyLocation is subtracted without normalising, so a
		// friend at 10 degrees seen with a heading of 350 gives -340, the same rotation as +20.
		result = (l1.bearingTo(l2) - AppMain.emptyLocation.getBearing());
		return result;
	}

	/**
	 * Loads the geonotes with the stored IDs from the database into the
	 * waypoint lists.
	 */
	public void loadGeonotes() {

		// Fills AppMain.searchResultPoints, searchResultNames and searchResultDistances from the
		// geonotes in routeOrder, and sets searchResultIndex to the flagged own geonote.
		try {
			// The lists are cleared first so an empty or missing routeOrder leaves no stale
			// waypoints behind.
			AppMain.searchResultPoints.clear();
			AppMain.searchResultNames.clear();
			AppMain.searchResultDistances.clear();
			AppMain.searchResultIndex = 0;

			if (AppMain.routeOrder == null || AppMain.routeOrder.size() <= 0) {
				return;
			}

			// routeOrder is sorted in place; the query below also orders by ID, so waypoints come
			// out in ascending ID order, not in the stored route order.
			Collections.sort(AppMain.routeOrder);

			// build list of all ID's
			String strIDs = AppMain.routeOrder.toString();

			if (strIDs.length() > 0) {
				// List.toString gives "[1, 2, 3]"; stripping the brackets leaves "1, 2, 3" for the
				// IN clause.
				strIDs = strIDs.substring(1, strIDs.length() - 1);
			}

			// The outer cursor is declared here and closed after the loop.
			Cursor cursor = null;

			if (RoutesService.database == null) {
				RoutesService.database = new RouteDatabase();
			}

			// Every geonote column is selected, including the link columns that are checked below.
			cursor = RoutesService.database.query("select * from Geonotes where id IN (" + strIDs
					+ ") ORDER BY ID");

			// A null cursor leaves the lists empty and returns.
			if (cursor == null) {
				return;
			} else if (cursor.getCount() == 0) {
				// nothing found
			} else {
				// The loop runs once per geonote row.
				cursor.moveToFirst();

				do {
					Cursor currentCursor = null;

					// A geonote linked to a Poi or a Picture takes its position from that row but
					// name and radius from the geonote. If the linked row is missing, no waypoint
					// is added, so the three lists stay aligned.
					if (cursor.getColumnIndex("poiID") != -1
							&& cursor.getInt(cursor.getColumnIndex("poiID")) != 0) {
						currentCursor = RoutesService.database.query("SELECT lat, lng FROM Poi WHERE ID="
								+ cursor.getInt(cursor.getColumnIndex("poiID")));

						if (currentCursor != null) {
							if (currentCursor.getCount() > 0) {
								currentCursor.moveToFirst();

								AppMain.searchResultPoints
										.add(new GeoPoint(
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lat")) * 1e6),
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lng")) * 1e6)));

								String strName = cursor.getString(cursor
										.getColumnIndex("Name"));
								AppMain.searchResultNames.add(strName);
								// The stored radius is doubled, e.g. a radius of 50 gives a
								// distance entry of 100.
								AppMain.searchResultDistances.add(cursor.getFloat(cursor
										.getColumnIndex("radius")) * 2);
							}

							currentCursor.close();
							currentCursor = null;
						}
					} else if (cursor.getColumnIndex("pictureID") != -1
							&& cursor.getInt(cursor.getColumnIndex("pictureID")) != 0) {
						currentCursor = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE ID="
								+ cursor.getInt(cursor.getColumnIndex("pictureID")));

						if (currentCursor != null) {
							if (currentCursor.getCount() > 0) {
								currentCursor.moveToFirst();

								AppMain.searchResultPoints
										.add(new GeoPoint(
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lat")) * 1e6),
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lng")) * 1e6)));

								String strName = cursor.getString(cursor
										.getColumnIndex("Name"));
								AppMain.searchResultNames.add(strName);
								AppMain.searchResultDistances.add(cursor.getFloat(cursor
										.getColumnIndex("radius")) * 2);
							}

							currentCursor.close();
							currentCursor = null;
						}
					} else {/* if geonote */
						AppMain.searchResultPoints.add(new GeoPoint((int) (cursor
								.getDouble(cursor.getColumnIndex("lat")) * 1e6),
								(int) (cursor.getDouble(cursor
										.getColumnIndex("lng")) * 1e6)));
						String strName = cursor.getString(cursor
								.getColumnIndex("Name"));
						AppMain.searchResultNames.add(strName);
						AppMain.searchResultDistances.add(cursor.getFloat(cursor
								.getColumnIndex("radius")) * 2);

						if (cursor.getInt(cursor.getColumnIndex("myGeonotes")) == 1) {
							// waypointIndex is the 1-based position of the last geonote flagged
							// myGeonotes, taken after its name is added; 0 means none was flagged.
							AppMain.searchResultIndex = AppMain.searchResultNames.size();
							Log.e("myGeonotesRowId:",
									Integer.toString(AppMain.searchResultIndex));
						}
					}

				} while (cursor.moveToNext());
			}

			// Closed after every row has been read.
			cursor.close();
			cursor = null;

		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

	/**
	 * Writes current app state variables into UI values.
	 */
	private void updateDebugInfo() {
		// Writes filter, GPS and ignition values into the debug panel. Any error is logged.
		AppMain.setConfiguration(Main.this, null);

		try {
			// Two-digit hours in 24-hour format.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			((TextView) findViewById(R.id.txtDebugLastValidLocationTime))
					.setText(sdf.format(
							new Date(AppMain.emptyLocation.getTime())).toString());
			((TextView) findViewById(R.id.txtDebugAccuracy)).setText(""
					+ (int) AppMain.centerLatitude);
			((TextView) findViewById(R.id.txtDebugFix)).setText(""
					+ AppMain.routeMode);
			((TextView) findViewById(R.id.txtDebugAcceleration))
					.setText("" + FilterMode.acceleration);
			((TextView) findViewById(R.id.txtDebugAltitude))
					.setText("" + FilterMode.altitude);

			((TextView) findViewById(R.id.txtDebugHDOP))
					.setText("" + GpsParser.getHdop());
			((TextView) findViewById(R.id.txtDebugVDOP))
					.setText("" + GpsParser.getVdop());
			((TextView) findViewById(R.id.txtDebugPDOP))
					.setText("" + GpsParser.getPdop());

			TextView ignitionStatus = (TextView) findViewById(R.id.txtDebugIgnitionStatus);
			// AppMain.markerByte 3 shows "ON" and 4 shows "OFF"; any other value leaves the field
			// empty.
			if (AppMain.markerByte == (byte) 3) {
				ignitionStatus.setText("ON");
			} else if (AppMain.markerByte == (byte) 4) {
				ignitionStatus.setText("OFF");
			} else {
				ignitionStatus.setText("");
			}

			// The time field stays empty while the status is empty or no start date exists.
			TextView ignitionTime = (TextView) findViewById(R.id.txtDebugIgnitionTime);
			if (ignitionStatus.getText().toString().equals("") || AppMain.startDate == null) {
				ignitionTime.setText("");
			} else {
				long now = new Date().getTime();
				long start = AppMain.startDate.getTime();
				// Seconds left until ignitionPreferenceTime (in seconds) has passed since
				// startDate; negative once it has elapsed.
				long diff = (start + RoutesService.ignitionPreferenceTime * 1000L) - now;

				ignitionTime.setText("" + (diff / 1000));
			}

			TextView rejectReason = (TextView) findViewById(R.id.txtDebugFailedValidation);

			// Each filter rejection reason gets a fixed label, and NONE clears the field.
			switch (FilterMode.rejectionReason) {
			case NONE:
				rejectReason.setText("");
				break;

			case POSITION0:
				rejectReason.setText("LAT and LNG 0");
				break;

			case FIX:
				rejectReason.setText("FIX");
				break;

			case DISTANCE:
				rejectReason.setText("DISTANCE");
				break;

			case ACCURACY:
				rejectReason.setText("ACCURACY");
				break;

			case TIME:
				rejectReason.setText("TIME");
				break;

			case ACCELERATION:
				rejectReason.setText("ACCELERATION");
				break;

			case ALTITUDE:
				rejectReason.setText("ALTITUDE");
				break;

			case DOP:
				rejectReason.setText("DOP");
				break;
			}

			// Left empty while AppMain.endDate is null.
			TextView idleTimeView = (TextView) findViewById(R.id.txtDebugIgnitionIdleTime);
			if (AppMain.endDate != null) {
				long now = new Date().getTime();
				// Seconds left of the ignition-off idle time counted from endDate; negative once
				// it has elapsed.
				idleTimeView.setText("" + ((AppMain.endDate.getTime() + RoutesService.ignitionOffIdleTime*1000) - now) / 1000);
			} else {
				idleTimeView.setText("");
			}

		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

	/**
	 * This method loads the followed friend list into an internal list that
	 * will be later used to highlight followed friends on the friends list.
	 */
	private void loadFollowedFriends() {
		// Reads the followed friend ids saved in "idFollowedFriends" into visibleFriendIds and
		// friendImageResIds.
		try {
			// Followed friends are read from preferences only while the in-memory list is empty,
			// so repeated calls do not add duplicates.
			if (AppMain.visibleFriendIds.size() == 0) {
				// A missing preference gives an empty string, so nothing is added.
				String idFollowedFriends = AppMain.preferences.getString("idFollowedFriends", "");
				// The preference holds comma-separated IDs; blank entries are skipped and an
				// unparsable entry is logged and skipped without stopping the rest.
				String friendsIds[] = idFollowedFriends.split(",");

				for (String idFriend : friendsIds) {
					try {
						if (idFriend.trim().equals("") != true) {
							AppMain.visibleFriendIds.add(Integer.parseInt(idFriend.trim()));
							// Each id is also its own value in friendImageResIds. The key set
							// decides who is loaded, and the values form the IN list in
							// loadFriends.
							AppMain.friendImageResIds.put(Integer.parseInt(idFriend.trim()), Integer.parseInt(idFriend.trim()));
						}
					} catch (Exception e) {
						AppMain.logException(e);
					}
				}
			}

		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

	public int state = 0;

	boolean active = false;

	/**
	 * Shows the rating popup centred over the map. Its buttons change the execution counter that
	 * decides whether the popup appears again.
	 */
	public void showRatingPopup() {
		AppMain.setConfiguration(Main.this, null);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();

		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// This local density comes fresh from the display metrics and hides the field.
		float density = metrics.density;

		// Inflated without a parent, so the popup window itself sets the size.
		View view = inflater.inflate(R.layout.ratingpopup_portrait, null, false);

		// The width is 309.33 dp changed to pixels; the final true makes the popup focusable.
		popupWindow = new PopupWindow(view, (int) (density * 309.33), LayoutParams.WRAP_CONTENT, true);

		Resources localResources = getResources();
		Theme localTheme3 = localResources.newTheme();
		// A translucent theme's window background is given to the popup. A PopupWindow needs a
		// background drawable before it will close on an outside touch.
		localTheme3.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray localTypedArray3 = localTheme3.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });

		popupWindow.setBackgroundDrawable(localTypedArray3.getDrawable(0));

		// Showing can throw, for example while the activity window is not ready; the error is
		// logged and the views are still set up.
		try {
			// Centred over the map view.
			popupWindow.showAtLocation(mapView, Gravity.CENTER, 0, 0);
		} catch (Exception e6) {
			AppMain.logException(e6);
		}

		final LinearLayout popupContainer = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder);
		popupContainer.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		ImageView ivRatingIcon = (ImageView) popupWindow.getContentView().findViewById(R.id.ivRatingIcon);
		ivRatingIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("rating_icon"));

		ImageView ivRatingStars = (ImageView) popupWindow.getContentView().findViewById(R.id.ivRatingStars);
		ivRatingStars.setImageDrawable(AppMain.getLocaleManager().getDrawable("rating_stars"));

		TextView tvRatingTitle1Label = (TextView) popupWindow.getContentView().findViewById(R.id.ratingTitle1);
		tvRatingTitle1Label.setText(AppMain.getLocaleManager().getString("rating_title1"));

		TextView tvRatingTitle2Label = (TextView) popupWindow.getContentView().findViewById(R.id.ratingTitle2);
		tvRatingTitle2Label.setText(AppMain.getLocaleManager().getString("rating_title2"));

		TextView tvRatingMessageLabel = (TextView) popupWindow.getContentView().findViewById(R.id.ratingMessage);
		tvRatingMessageLabel.setText(AppMain.getLocaleManager().getString("rating_message"));

		// The yes button opens the app's store page.
		final Button yesButton = (Button) popupWindow.getContentView().findViewById(R.id.btnYes);
		yesButton.setText(AppMain.getLocaleManager().getString("rating_yes"));
		yesButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("rating_yes_button"));
		yesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					try {
						popupWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any failure to open the store, such as no app to handle market links, is
					// shown to the user as a toast.
					Intent browserIntent = new Intent("android.intent.action.VIEW",
							Uri.parse("market://details?id=de.talrovik.android.inviu.routes"));
					// NO_HISTORY keeps the store screen out of the back stack once the user leaves
					// it.
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					Main.this.startActivity(browserIntent);
					// A counter value of 3 is also used by the "never" button, so choosing to rate
					// and choosing never end up in the same state.
					AppMain.updateExecutionCounter(3);
				} catch (Exception e) {
					Toast.makeText(Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		// The later button keeps the popup for another time.
		final Button laterButton = (Button) popupWindow.getContentView().findViewById(R.id.btnLater);
		laterButton.setText(AppMain.getLocaleManager().getString("rating_later"));
		laterButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("rating_no_button"));
		laterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// "Later" moves the stored step up by one rather than setting a fixed value.
				AppMain.updateExecutionCounter(AppMain.preferences.getInt("appExecutionCounterStep", 0) + 1);

				try {
					popupWindow.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The never button uses the same counter value as rating.
		final Button neverButton = (Button) popupWindow.getContentView().findViewById(R.id.btnNever);
		neverButton.setText(AppMain.getLocaleManager().getString("rating_dontask"));
		neverButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("rating_no_button"));
		neverButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppMain.updateExecutionCounter(3);

				try {
					popupWindow.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Refreshes the cache for one friend id and redraws the map, handling each row the same way as
	 * the instance loadFriends.
	 */
	public static void loadFriends(Context context, int i) {
		// Nothing is loaded until friendImageResIds exists. A friend whose ID is not a key in it
		// is never cached or saved.
		if (AppMain.friendImageResIds != null) {
			// The query fetches only the friend with id i.
			Cursor cursor = RoutesService.database
					.query("Select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, "
							+ "Friends.blackbox, Friends.ignition, Friends.timeout, Pictures.thumbnail, Pictures.orientation, Groups.fileName "
							+ "FROM Friends LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID LEFT JOIN Groups ON Friends.groupId=Groups.ID WHERE Friends.ID="
							+ i);

			// An empty result skips the cache update but still redraws.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// A friend that is not a key in friendImageResIds is left out of the cache.
				if (AppMain.friendImageResIds.containsKey(cursor.getInt(cursor.getColumnIndex("ID"))) && cursor != null
						&& cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						int timeout;
						try {
							// A null timeout is treated as 600.
							timeout = cursor.isNull(cursor.getColumnIndex("timeout")) ? 600 : cursor.getInt(cursor.getColumnIndex("timeout"));
							int state = AppMain.getFriendVisibilityState(context, cursor.getInt(cursor.getColumnIndex("ID")),
									cursor.getLong(cursor.getColumnIndex("timestamp")),
									cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")),
									timeout);
							AppMain.friendNames.put(cursor.getInt(cursor.getColumnIndex("ID")),
									cursor.getString(cursor.getColumnIndex("fullName")));
							// Coordinates are stored as integer microdegrees, e.g. 52.5 becomes
							// 52500000.
							AppMain.friendPositions.put(cursor.getInt(cursor.getColumnIndex("ID")), new GeoPoint(
									(int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor
											.getDouble(cursor.getColumnIndex("lng")) * 1E6)));
							// Picture order: a stored thumbnail first, then a numbered friend
							// icon, then the group's icon file, and last the no-photo drawable.
							if (cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null) {
								Bitmap bitmap = AppMain.getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1,
										cursor.getInt(cursor.getColumnIndex("orientation")));
								Bitmap friendImage = AppMain.createFriendBitmap(context, bitmap, state, true);
								AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(friendImage, 100.0F));
							} else if (!cursor.isNull(cursor.getColumnIndex("iconId"))
									&& cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
								AppMain.bitmapById.put(
										cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(
												AppMain.createFriendBitmap(
														context,
														BitmapFactory.decodeResource(
																context.getResources(),
																context.getResources().getIdentifier(
																		"icon_friends" + cursor.getInt(cursor.getColumnIndex("iconId")),
																		"drawable", "de.talrovik.android.inviu.routes")), state, false),
												100.0F));
							} else if (!cursor.isNull(cursor.getColumnIndex("fileName"))
									&& !cursor.getString(cursor.getColumnIndex("fileName")).equals(""))
								AppMain.bitmapById.put(
										cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(
												AppMain.createFriendBitmap(
														context,
														BitmapFactory.decodeResource(
																context.getResources(),
																context.getResources().getIdentifier(
																		"icon_" + cursor.getString(cursor.getColumnIndex("fileName")),
																		"drawable", "de.talrovik.android.inviu.routes")), state, false),
												100.0F));
							else
								AppMain.bitmapById.put(
										cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(
												AppMain.createFriendBitmap(context,
														((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo"))
																.getBitmap(), state, false),
												100.0F));
						} catch (Exception e) {
							// A friend that fails to load is skipped and not saved
							continue;
						}
						// Saving failures are ignored so the map refresh below still runs.
						try {
							updateFriendStatusAsync(context, cursor.getInt(cursor.getColumnIndex("ID")),
									cursor.getLong(cursor.getColumnIndex("timestamp")),
									cursor.getInt(cursor.getColumnIndex("blackbox")),
									cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
						} catch (Exception e) {
						}

					} while (cursor.moveToNext());
				}
				// Closed after the row loop.
				cursor.close();
			}

			// The redraw part runs even when the friend was not found.
			try {
				// The map is only touched while it is on screen; the distance refresh is posted to
				// its UI thread, and only once AppMain.ready is set.
				if (mapView != null && mapView.isShown()) {
					if (AppMain.ready)
						mapView.post(new Runnable() {

							@Override
							public void run() {
								try {
									RoutesService.mainActivity.refreshUi(true);
								} catch (Exception ex) {

								}

							}
						});

					mapView.postInvalidate();
				}
			} catch (Exception e) {
				AppMain.logException(e);
			}
		}
	}

	/**
	 * Builds the route planner popup, fills it through updateRoutePlannerInfo with force set, and
	 * shows it.
	 */
	public void showRoutePlannerInfo() {
		AppMain.setConfiguration(Main.this, null);

		// Stored in the static field so later refreshes can find it.
		activeDialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		activeDialog2.setContentView(R.layout.map_routeplanner_info);

		final LinearLayout editrouteContainer = (LinearLayout) activeDialog2.findViewById(R.id.llBorder);
		editrouteContainer.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		ImageView ivExit = (ImageView) activeDialog2.findViewById(R.id.ivExit);
		ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

		// The close button only dismisses the dialog.
		LinearLayout closeBtn = (LinearLayout) activeDialog2.findViewById(R.id.btnClose);
		// The close button is 40 dp square, sized with this activity's density field.
		closeBtn.getLayoutParams().width = (int) (density * 40.0F);
		closeBtn.getLayoutParams().height = (int) (density * 40.0F);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					activeDialog2.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// force = true fills the views even though the dialog is not showing yet.
		updateRoutePlannerInfo(this, true);

		activeDialog2.show();
	}

	/**
	 * Fills the planner popup: the remaining distance from AppMain.totalBytes in metres, the
	 * remaining time and ETA from AppMain.freeBytes in seconds, and the header from
	 * AppMain.searchText.
	 */
	public static void updateRoutePlannerInfo(final Context context, boolean force) {
		try {
			// Unless forced, this only refreshes a dialog that is already on screen. The forced
			// call from showRoutePlannerInfo fills the views before show().
			if (!force && (activeDialog2 == null || !activeDialog2.isShowing()))
				return;

			// The three labels are set on every refresh.
			final TextView tvRemainingDistanceLabel = (TextView) activeDialog2.findViewById(R.id.remainingDistanceLabel);
			final TextView tvRemainingTravellingTimeLabel = (TextView) activeDialog2.findViewById(R.id.remainingTravellingTimeLabel);
			final TextView tvEtaLabel = (TextView) activeDialog2.findViewById(R.id.etaLabel);

			tvRemainingDistanceLabel.setText(AppMain.getLocaleManager().getString("routeplannerwidget_distance"));
			tvRemainingTravellingTimeLabel.setText(AppMain.getLocaleManager().getString("routeplannerwidget_time"));
			tvEtaLabel.setText(AppMain.getLocaleManager().getString("routeplannerwidget_eta"));

			// Uses the default locale for the distance number.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			// Grouping is off so a long distance reads as "1234.5" rather than with a thousands
			// separator; at most one decimal is shown.
			nf.setGroupingUsed(false);

			// Stays empty when preferences are not set up, and an empty distance field is shown.
			String distance = "";
			if (AppMain.preferences != null) {
				// The distance value is in metres: under 1000 it is shown as metres or feet (1 m =
				// 3.2808 ft), otherwise as kilometres or miles, e.g. 2500 gives "2.5 km" or "1.6
				// miles".
				if (AppMain.totalBytes < 1000) {
					if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
						distance = nf.format((double) AppMain.totalBytes) + " " + AppMain.getLocaleManager().getString("m");
					else
						distance = nf.format(((double) AppMain.totalBytes) * 3.2808398950131235D) + " "
								+ AppMain.getLocaleManager().getString("ft");
				} else if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
					distance = nf.format(((double) AppMain.totalBytes) / 1000.0D) + " " + AppMain.getLocaleManager().getString("km");
				else
					distance = nf.format(((double) AppMain.totalBytes) / 1000.0D * 0.621371192237334D) + " "
							+ AppMain.getLocaleManager().getString("miles");
			}

			// The distance text is written even when it is empty.
			final TextView tvRemainingDistance = (TextView) activeDialog2.findViewById(R.id.remainingDistance);
			tvRemainingDistance.setText(distance);

			// The time fields also use the default locale.
			NumberFormat nfTime = NumberFormat.getInstance();
			// Two integer digits keep hours and minutes zero-padded, so 5 minutes shows as "05".
			nfTime.setMinimumIntegerDigits(2);

			// A fresh Calendar in the default time zone.
			Calendar calendarTime = Calendar.getInstance();
			// The time is counted from midnight on the first day of a month so that hours and
			// minutes can be read straight off the calendar; every day past the first adds 24
			// hours.
			calendarTime.set(1900, 0, 1, 0, 0, 0);
			// AppMain.freeBytes is added as a number of seconds.
			calendarTime.add(Calendar.SECOND, (int) (AppMain.freeBytes));
			int days = 0;
			// Example: 90061 seconds lands on day 2 at 01:01, which gives days = 1 and a text of
			// "25:01". A span past the end of the month wraps and drops days.
			if (calendarTime.get(Calendar.DAY_OF_MONTH) > 1)
				days = calendarTime.get(Calendar.DAY_OF_MONTH) - 1;
			// Hours include whole days, so the text can exceed 24.
			String time = nfTime.format(calendarTime.get(Calendar.HOUR_OF_DAY) + days * 24) + ":"
					+ nfTime.format(calendarTime.get(Calendar.MINUTE));

			final TextView tvRemainingTravellingTime = (TextView) activeDialog2.findViewById(R.id.remainingTravellingTime);
			tvRemainingTravellingTime.setText("" + time);

			// The ETA is the current local time plus the same number of seconds, showing only hour
			// and minute, so it does not say whether arrival falls on a later day.
			Calendar calendarEta = Calendar.getInstance();
			// The ETA starts from now.
			calendarEta.add(Calendar.SECOND, (int) (AppMain.freeBytes));

			// Shows only hour and minute, each padded to two digits.
			String eta = nfTime.format(calendarEta.get(Calendar.HOUR_OF_DAY)) + ":" + nfTime.format(calendarEta.get(Calendar.MINUTE));

			final TextView tvEta = (TextView) activeDialog2.findViewById(R.id.eta);
			// For example, 14:05 now plus 3600 seconds shows "15:05".
			tvEta.setText(eta);

			final TextView tvHeader = (TextView) activeDialog2.findViewById(R.id.header);
			tvHeader.setText(AppMain.searchText);

		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Gives every details view its label or "not available" before the first status tick writes
	 * values.
	 */
	private void initDetailsLabels() {
		final TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeed.setText(AppMain.getLocaleManager().getString("notavailable"));
		TextView tvSpeedLabel = (TextView) findViewById(R.id.tvSpeedLabel);
		// The speed unit label starts as km/h.
		tvSpeedLabel.setText(AppMain.getLocaleManager().getString("kmh"));
		TextView osmLicense = (TextView) this.findViewById(R.id.tvOSMLicense);
		// The map license text comes from a locale string.
		osmLicense.setText(AppMain.getLocaleManager().getString("osmlicense"));

		final TextView tvUploaded = (TextView) findViewById(R.id.tvRecordedLabel);
		tvUploaded.setText(AppMain.getLocaleManager().getString("recordedLabel"));

		final TextView tvTransmissionLabel = (TextView) findViewById(R.id.tvUploadedLabel);
		tvTransmissionLabel.setText(AppMain.getLocaleManager().getString("map_details_uploadedLabel"));

		final TextView tvIgnitionLabel = (TextView) findViewById(R.id.tvIgnitionLabel);
		tvIgnitionLabel.setText(AppMain.getLocaleManager().getString("map_details_ignition"));

		final TextView tvIgnition = (TextView) findViewById(R.id.tvIgnition);
		tvIgnition.setText(AppMain.getLocaleManager().getString("map_details_ignition_off"));

		final TextView tvTransmissionTitleLabel = (TextView) findViewById(R.id.tvTransmissionLabel);
		tvTransmissionTitleLabel.setText(AppMain.getLocaleManager().getString("map_details_lastupload"));

		final TextView tvTransmission = (TextView) findViewById(R.id.tvTransmission);
		tvTransmission.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvBearing = (TextView) findViewById(R.id.tvBearing);
		tvBearing.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvAltitudeLabel = (TextView) findViewById(R.id.tvAltitudeLabel);
		tvAltitudeLabel.setText(AppMain.getLocaleManager().getString("altitudeLabel"));

		final TextView tvLatitudeLabel = (TextView) findViewById(R.id.tvLatitudeLabel);
		tvLatitudeLabel.setText(AppMain.getLocaleManager().getString("map_details_latitude"));

		final TextView tvLongitudeLabel = (TextView) findViewById(R.id.tvLongitudeLabel);
		tvLongitudeLabel.setText(AppMain.getLocaleManager().getString("map_details_longitude"));

		final TextView tvAltitude = (TextView) findViewById(R.id.tvAltitude);
		tvAltitude.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvLatitude = (TextView) findViewById(R.id.tvLatitude);
		tvLatitude.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvLongitude = (TextView) findViewById(R.id.tvLongitude);
		tvLongitude.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvInViewLabel = (TextView) findViewById(R.id.tvInViewLabel);
		tvInViewLabel.setText(AppMain.getLocaleManager().getString("map_details_inview"));

		final TextView tvInUseLabel = (TextView) findViewById(R.id.tvInUseLabel);
		tvInUseLabel.setText(AppMain.getLocaleManager().getString("map_details_inuse"));

		final TextView tvAccuracyLabel = (TextView) findViewById(R.id.tvAccuracyLabel);
		tvAccuracyLabel.setText(AppMain.getLocaleManager().getString("map_details_accuracy"));

		final TextView tvInView = (TextView) findViewById(R.id.tvInView);
		tvInView.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvInUse = (TextView) findViewById(R.id.tvInUse);
		tvInUse.setText(AppMain.getLocaleManager().getString("notavailable"));

		final TextView tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);
		tvAccuracy.setText(AppMain.getLocaleManager().getString("notavailable"));

		// The icon has no size until it has been laid out, so the bearing text is sized after a
		// 100 ms delay. If the width is still 0, it is left unchanged.
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				ImageView icon = (ImageView) findViewById(R.id.ivIconBearingHolder);

				if (icon.getWidth() != 0)
					tvBearing.setLayoutParams(new LayoutParams(icon.getWidth(), icon.getHeight()));
			}
		};

		uiHandler2.postDelayed(task, 100L);

		// The toolbars are refreshed after the labels.
		requestRoutePath();
	}
    boolean messagesLoaded = false;


    /**
     * Builds and shows the popup for one Jobs row: an icon chosen by type and state, text fields,
     * and buttons for reply, route, new POI, new geonote and external map.
     */
    public void showMessageInfo(int id) {
        // The id is an int, so the query text only holds a number.
        Cursor c = RoutesService.database.query("SELECT * FROM Jobs WHERE ID=" + id);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                // The new dialog replaces the acceptDialog field, and the accept and reject flows
                // later read that field to change or close this popup.
                acceptDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                // Uses the message layout.
                acceptDialog.setContentView(R.layout.map_message_info);
                LinearLayout llBorder = (LinearLayout)acceptDialog.findViewById(R.id.llBorder);
                llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
                ImageView ivExit = (ImageView)acceptDialog.findViewById(R.id.ivExit);
                ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

                final ImageView ivAccept = (ImageView)acceptDialog.findViewById(R.id.ivAccept);
                // The row id travels in each view's tag so the click handlers can reload the row
                // by id when clicked, rather than reading from this cursor, which is closed once
                // the popup is shown.
                ivAccept.setTag((int) id);
                // The accept icon is 60 dp square.
                ivAccept.getLayoutParams().width = (int) (60*density);
                ivAccept.getLayoutParams().height = (int) (60*density);
                ivAccept.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Rows of type "J" show the job number row and a state icon.
                if (c.getString(c.getColumnIndex("type")).equals("J")) {
                    acceptDialog.findViewById(R.id.message_jobnumberholder).setVisibility(View.VISIBLE);
                    // The server state decides the icon and whether the accept action is offered.
                    int serverState = c.getInt(c.getColumnIndex("state"));
                    // Only states 0 and 1 get a click listener on the accept icon; every other
                    // state just shows an icon, so the job can no longer be answered from this
                    // popup.
                    if (serverState == 0 || serverState == 1) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_accept_job_popup"));
                        ivAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try
                                {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                    // The row is read again on click, so the dialog receives the
                                    // stored ID even if the row changed after the popup opened; if
                                    // the row is gone nothing happens.
                                    Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                                    if (c != null) {
                                        if (c.getCount() > 0) {
                                            c.moveToFirst();
                                            showAcceptJobDialog(c.getInt(c.getColumnIndex("ID")));
                                        }
                                        c.close();
                                    }
                                }
                                catch (Exception e)
                                {
                                    AppMain.showInfoDialog(Main.this, e.getMessage());
                                }
                            }
                        });
                    } else if (serverState == 2) {
                        // State 2 shows the accepted icon with no click action.
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow"));
                    } else if (serverState == 3) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_not_decided"));
                    } else if (serverState == 4) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
                    } else {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job"));
                    }
                } else if (c.getString(c.getColumnIndex("type")).equals("M")) {
                    // Type "M" shows the message icon.
                    ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message"));
                } else if (c.getString(c.getColumnIndex("type")).equals("S")) {
                    // Type "S" shows the status text icon.
                    ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_status_text"));
                } else if (c.getString(c.getColumnIndex("type")).equals("CM")) {
                    // Type "CM" shows the send icon while serverState is "SEND", and the sent icon
                    // otherwise.
                    if (c.getString(c.getColumnIndex("serverState")).equals("SEND")) {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message_popup"));
                    } else {
                        ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_sent_message"));
                    }
                }

                // The reply icon.
                ImageView ivSend = (ImageView)acceptDialog.findViewById(R.id.ivSend);
                ivSend.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_send_message_popup"));
                final LinearLayout llSend = (LinearLayout)acceptDialog.findViewById(R.id.llSend);
                llSend.setTag((int) id);
                // The reply row opens the conversation for this row.
                llSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The row id is passed as parentId, and any failure is ignored.
                            Intent rte = new Intent(Main.this, StatusTextConversation.class);
                            rte.putExtra("parentId", (Integer) llSend.getTag());
                            startActivity(rte);
                        } catch (Exception e) {

                        }
                    }
                });

                ImageView btnNavigateToMessage = (ImageView)acceptDialog.findViewById(R.id.btnNavigateToMessage);
                // Jobs and messages use different navigate icons.
                if (c.getString(c.getColumnIndex("type")).equals("J")) {
                    btnNavigateToMessage.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_navigate_to_popup"));
                } else {
                    btnNavigateToMessage.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_message_navigate_to_popup"));
                }
                final LinearLayout llNavigateToMessage = (LinearLayout)acceptDialog.findViewById(R.id.llNavigateToMessage);
                llNavigateToMessage.setTag((int) id);
                llNavigateToMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // The route selection is cleared first so the route contains only this
                        // job.
                        AppMain.mapItems.clear();
                        // Tags are set as Integer, so toString followed by parseInt gives back the
                        // same id.
                        routeToJob(Integer.parseInt(v.getTag().toString()));

                        if (acceptDialog != null) {
                            try {
                                acceptDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // The create-POI icon.
                ImageView btnCreatePOI = (ImageView)acceptDialog.findViewById(R.id.btnCreatePOI);
                btnCreatePOI.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_route_assigned_to_poi_popup"));
                final LinearLayout llCreatePOI = (LinearLayout)acceptDialog.findViewById(R.id.llCreatePOI);
                llCreatePOI.setTag((int) id);
                llCreatePOI.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the next screen opens; a dismiss failure
                        // is only printed, and the inner catch around printStackTrace is the only
                        // path that returns early.
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                AppMain.showInfoDialog(Main.this, ex.getMessage());
                                return;
                            }
                        }

                        try
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    // The POI editor takes its start position from these shared
                                    // AppMain fields instead of parameters, so they have to be set
                                    // before showPoiEditPopup is called.
                                    AppMain.latitudeBase = c.getDouble(c.getColumnIndex("lat"));
                                    AppMain.cachedDouble = c.getDouble(c.getColumnIndex("lng"));
                                    POI.showPoiEditPopup(Main.this, 0, false, null, null, null);
                                }
                                c.close();
                            }
                        }
                        catch (Exception e)
                        {
                            AppMain.showInfoDialog(Main.this, e.getMessage());
                        }
                    }
                });

                // The geonote icon.
                ImageView btnCreateGeonote = (ImageView)acceptDialog.findViewById(R.id.btnCreateGeonote);
                btnCreateGeonote.setImageDrawable(AppMain.getLocaleManager().getDrawable("list_geonote_popup"));
                final LinearLayout llCreateGeonote = (LinearLayout)acceptDialog.findViewById(R.id.llCreateGeonote);
                llCreateGeonote.setTag((int) id);
                llCreateGeonote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                AppMain.showInfoDialog(Main.this, ex.getMessage());
                                return;
                            }
                        }

                        try
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    Geonotes.showGeonoteDialog(Main.this, 0, c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lng")), 0, 0);
                                }
                                c.close();
                            }
                        }
                        catch (Exception e)
                        {
                            AppMain.showInfoDialog(Main.this, e.getMessage());
                        }
                    }
                });

                // The external map label.
                TextView btnOpenGeoIntentLabel = (TextView)acceptDialog.findViewById(R.id.btnOpenGeoIntentLabel);
                btnOpenGeoIntentLabel.setText(AppMain.getLocaleManager().getString("map_location_externalapp"));
                ImageView btnOpenGeoIntent = (ImageView)acceptDialog.findViewById(R.id.btnOpenGeoIntent);
                btnOpenGeoIntent.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_navigation"));
                btnOpenGeoIntent.getLayoutParams().width = (int) (48*density);
                btnOpenGeoIntent.getLayoutParams().height = (int) (48*density);
                final LinearLayout llOpenGeoIntent = (LinearLayout)acceptDialog.findViewById(R.id.llOpenGeoIntent);
                llOpenGeoIntent.setTag((int) id);
                llOpenGeoIntent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            try {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                AppMain.showInfoDialog(Main.this, ex.getMessage());
                                return;
                            }
                        }

                        try
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            Cursor c = RoutesService.database.query("select * from Jobs where id=" + v.getTag());
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    // Unlike the POI and geonote actions, coordinates are read as
                                    // float here, which carries fewer significant digits than the
                                    // stored double.
                                    AppMain.openMapLocation(Main.this, c.getFloat(c.getColumnIndex("lat")), c.getFloat(c.getColumnIndex("lng")));
                                }
                                c.close();
                            }
                        }
                        catch (Exception e)
                        {
                            AppMain.showInfoDialog(Main.this, e.getMessage());
                        }
                    }
                });

                // The action labels are set from locale strings.
                TextView btnNavigateToMessageLabel = (TextView)acceptDialog.findViewById(R.id.btnNavigateToMessageLabel);
                btnNavigateToMessageLabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_routetojob"));
                TextView ivSendLabel = (TextView)acceptDialog.findViewById(R.id.ivSendLabel);
                ivSendLabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_sharepoi"));
                TextView btnCreatePOILabel = (TextView)acceptDialog.findViewById(R.id.btnCreatePOILabel);
                btnCreatePOILabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_createpoi"));
                TextView btnCreateGeonoteLabel = (TextView)acceptDialog.findViewById(R.id.btnCreateGeonoteLabel);
                btnCreateGeonoteLabel.setText(AppMain.getLocaleManager().getString("map_jobinfo_creategeonote"));


                // The message text comes from the "messageText" column.
                TextView message_text =(TextView) acceptDialog.findViewById(R.id.message_text);
                message_text.setText(c.getString(c.getColumnIndex("messageText")));
                // Empty fields are hidden so the popup does not show blank rows; a null column
                // leaves the text empty and is hidden the same way.
                if (message_text.getText().equals(""))
                    message_text.setVisibility(View.GONE);
                else
                    message_text.setVisibility(View.VISIBLE);

                TextView message_description =(TextView) acceptDialog.findViewById(R.id.message_description);
                message_description.setText(c.getString(c.getColumnIndex("description")));
                if (message_description.getText().equals(""))
                    message_description.setVisibility(View.GONE);
                else
                    message_description.setVisibility(View.VISIBLE);

                // The timestamp column is taken as epoch milliseconds and shown in the device's
                // default time zone, e.g. 0 becomes 01/01/1970 0:00:00 in UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
                TextView message_date =(TextView) acceptDialog.findViewById(R.id.message_date);
                message_date.setText(sdf.format(new Date(c.getLong(c.getColumnIndex("timestamp")))));
                // The formatter always produces text, so the date row is never hidden by this
                // check.
                if (message_date.getText().equals(""))
                    message_date.setVisibility(View.GONE);
                else
                    message_date.setVisibility(View.VISIBLE);

                TextView message_address =(TextView) acceptDialog.findViewById(R.id.message_address);
                message_address.setText(c.getString(c.getColumnIndex("address")));
                if (message_address.getText().equals(""))
                    message_address.setVisibility(View.GONE);
                else
                    message_address.setVisibility(View.VISIBLE);

                // A null job number counts as empty, and then the number view is hidden; its label
                // text is still set.
                String jobNumber = c.isNull(c.getColumnIndex("jobNumber")) ? "" : c.getString(c.getColumnIndex("jobNumber"));
                TextView message_jobnumbertext =(TextView) acceptDialog.findViewById(R.id.message_jobnumbertext);
                TextView message_jobnumber =(TextView) acceptDialog.findViewById(R.id.message_jobnumber);
                if (jobNumber.equals(""))
                    message_jobnumber.setVisibility(View.GONE);
                else
                    message_jobnumber.setText(jobNumber);
                message_jobnumbertext.setText(AppMain.getLocaleManager().getString("messages_jobnumber"));


                // The close button is 60 dp square.
                LinearLayout btnClose =(LinearLayout) acceptDialog.findViewById(R.id.btnClose);
                btnClose.getLayoutParams().width = (int)(60*(float)density);
                btnClose.getLayoutParams().height = (int)(60*(float)density);

                btnClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            acceptDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Shown only when the row exists.
                acceptDialog.show();
            }

            // When the row exists the cursor is closed only after the popup is filled; every click
            // handler opens its own cursor by id.
            c.close();
        }
    }


    /**
     * Asks whether to accept the job. "Yes" stores state 2 and offers a route; "no" opens the
     * reject confirmation.
     */
    public void showAcceptJobDialog(final int id) {
        acceptDialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        acceptDialog2.setContentView(R.layout.accept_job_dialog);
        LinearLayout llBorder2 = (LinearLayout)acceptDialog2.findViewById(R.id.llBorder);
        llBorder2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        // The message comes from a locale string.
        TextView txtMessage = (TextView)acceptDialog2.findViewById(R.id.txtMessage);
        txtMessage.setText(AppMain.getLocaleManager().getString("messages_accept_dialogmessage"));

        Button b2 = (Button)acceptDialog2.findViewById(R.id.btnNo);
        b2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        b2.setText(AppMain.getLocaleManager().getString("messages_accept_dialog_no"));
        // "No" opens the reject flow.
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reject confirmation opens before this dialog is dismissed, so it is created
                // while the accept dialog is still on screen.
                showRejectJobDialog(id);

                try
                {
                    acceptDialog2.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }});

        // "Yes" accepts the job.
        Button b3 = (Button)acceptDialog2.findViewById(R.id.btnYes);
        b3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        b3.setText(AppMain.getLocaleManager().getString("messages_accept_dialog_yes"));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 2 is the accepted state: showMessageInfo shows the accepted icon for it
                // and no longer offers the accept action.
                RoutesService.database.updateJobStateById(id, 2);
                // This reaches back into the info popup behind acceptDialog, so the accept flow
                // assumes showMessageInfo opened that popup first; the accepted icon replaces the
                // accept icon there and its click listener is removed so the job cannot be
                // accepted twice.
                ImageView ivAccept = (ImageView)acceptDialog.findViewById(R.id.ivAccept);
                ivAccept.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_routes_job_accepted_glow"));
                ivAccept.setOnClickListener(null);

                try {
                    acceptDialog2.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The follow-up dialog comes after the new state has been saved and this dialog
                // dismissed.
                showAcceptJobDialog2(id);
            }});

        // Shown over the job popup, which stays open.
        acceptDialog2.show();
    }

    /**
     * Asks to confirm a rejection. "Yes" stores state 3 and removes the job marker; "no" closes
     * only this dialog.
     */
    public void showRejectJobDialog(final int id) {
        errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        errorDialog.setContentView(R.layout.accept_job_dialog);
        LinearLayout llBorder = (LinearLayout)errorDialog.findViewById(R.id.llBorder);
        llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

        TextView txtMessage = (TextView)errorDialog.findViewById(R.id.txtMessage);
        txtMessage.setText(AppMain.getLocaleManager().getString("messages_reject_dialogmessage"));

        // "No" only closes this dialog.
        Button b2 = (Button)errorDialog.findViewById(R.id.btnNo);
        b2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
        b2.setText(AppMain.getLocaleManager().getString("messages_reject_dialog_no"));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    errorDialog.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }});

        // "Yes" rejects the job.
        Button b3 = (Button)errorDialog.findViewById(R.id.btnYes);
        b3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
        b3.setText(AppMain.getLocaleManager().getString("messages_reject_dialog_yes"));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 3 is stored on rejection; in showMessageInfo, state 3 selects the "not
                // decided" icon and only states 0 and 1 keep the accept button clickable.
                RoutesService.database.updateJobStateById(id, 3);

                // integerIds, friendPoints and friendPictures are removed at the same index, so
                // the code relies on the three lists being kept parallel; if one list is shorter
                // the failure is logged and the lists can be left out of step.
                int index = AppMain.integerIds.indexOf(id);
                if (index != -1) {
                    try {
                        AppMain.integerIds.remove(index);
                        AppMain.friendPoints.remove(index);
                        AppMain.friendPictures.remove(index);
                    } catch (Exception e) {
                        AppMain.logException(e);
                    }
                }

                try {
                    // Confirming a rejection closes both the info popup and this confirmation.
                    acceptDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try
                {
                    errorDialog.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }});

        // Shown over the other popups.
        errorDialog.show();
    }

    /**
     * Makes a route from the current position to the job: it shows the job on the map and leaves
     * only the own position and this job in the route items.
     */
    private void routeToJob(int id) {
        Cursor c = RoutesService.database.query("select * from Jobs where id=" + id);
        if (c != null) {
            // A missing row returns early and closes the cursor here; it is closed again at the
            // end only on the path where the row exists.
            if (c.getCount() == 0)
            {
                c.close();
                return;
            }
            c.moveToFirst();

            // The job is added to the shown ids only once; adding it also switches the filter to
            // ALL so the target is not hidden.
            if (!AppMain.integerIds.contains(id)) {
                AppMain.integerIds.add(id);
                AppMain.filterMap = AppMain.MapFilter.ALL;
            }

            // Old route items and planner points are removed so the route has exactly two items:
            // the own position first, then the target.
            AppMain.mapItems.clear();
            RoutePlannerActivity.routePoints.clear();
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MESSAGE, id));
            // Without a main activity, only the map items change and no route is requested.
            if (AppMain.mainActivity != null) {
                // Asks for a fresh position; without a last known fix the user is only told to
                // wait for one and the route is not started.
                routePathHandler.scheduleRoutePath(1L);
                if (AppMain.lastGeoPoint == null) {
                    Toast.makeText(AppMain.mainActivity.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();
                } else {
                    // The ready flag is set before the tracker is handed the last fix that starts
                    // routing.
                    AppMain.ready = true;
                    AppMain.mainActivity.mapView.getController().setCenter(AppMain.lastGeoPoint);
                }
            }
        }
        // Closed on the normal path after the route has been set up.
        c.close();
    }

    /**
     * Same steps as routeToJob, but for a Poi row, tracked in selectedIds and added as a POI map
     * item.
     */
    private void routeToPoi(int id) {
        // Same flow as routeToJob, but reading the Poi table.
        Cursor c = RoutesService.database.query("select * from Poi where id=" + id);
        if (c != null) {
            if (c.getCount() == 0)
            {
                c.close();
                return;
            }
            c.moveToFirst();

            if (!AppMain.selectedIds.contains(id)) {
                AppMain.selectedIds.add(id);
                AppMain.filterMap = AppMain.MapFilter.ALL;
            }

            AppMain.mapItems.clear();
            RoutePlannerActivity.routePoints.clear();
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
            AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.POI, id));
            if (AppMain.mainActivity != null) {
                routePathHandler.scheduleRoutePath(1L);
                if (AppMain.lastGeoPoint == null) {
                    Toast.makeText(AppMain.mainActivity.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();
                } else {
                    AppMain.ready = true;
                    AppMain.mainActivity.mapView.getController().setCenter(AppMain.lastGeoPoint);
                }
            }
        }
        c.close();
    }
    Dialog confirmDialog = null;

    boolean popupShown = false;
    boolean menuShown = false;

    /**
     * Offers to plan a route to the accepted job. "Yes" routes to it only if the job has
     * coordinates.
     */
    @SuppressWarnings("deprecation")
	public void showAcceptJobDialog2(final int id)
	{
		aboutDialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		aboutDialog2.setContentView(R.layout.accept_job_dialog);
		LinearLayout llBorder = (LinearLayout) aboutDialog2.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		TextView txtMessage = (TextView) aboutDialog2.findViewById(R.id.txtMessage);
		// The message comes from a locale string.
		txtMessage.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_message"));
		
		Button btnNo = (Button) aboutDialog2.findViewById(R.id.btnNo); 
        btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel")); 
        btnNo.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_no"));
        btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					aboutDialog2.dismiss();
				} catch (Exception ie)
				{
					ie.printStackTrace();
				}
			}
		});
        
        // "Yes" closes this dialog before routing.
        Button btnYes = (Button) aboutDialog2.findViewById(R.id.btnYes); 
        btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok")); 
        btnYes.setText(AppMain.getLocaleManager().getString("messages_accept_planroutedialog_yes"));
        btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					aboutDialog2.dismiss();
				} catch (Exception ie)
				{
					ie.printStackTrace();
				}
				
				// Uses the Jobs row only if both lat and lng are non-zero; a job with either
				// coordinate at exactly 0 gets the error toast instead of a route.
				Cursor tmp = RoutesService.database.query("Select * FROM Jobs WHERE ID=" + id);
				// The row is read fresh, after the accept step has stored its new state.
				if (tmp != null)
				{
					if (tmp.getCount() > 0)
					{
						tmp.moveToFirst();
						// Both the row count and moveToFirst must come before getDouble, since a
						// fresh cursor sits before the first row.
						if (tmp.getDouble(tmp.getColumnIndex("lat")) != 0 && tmp.getDouble(tmp.getColumnIndex("lng")) != 0)
						{
							AppMain.geoNotePoints.clear();
							Main.this.routeToJob(id);
							
							if (Main.this.popupWindow != null)
							{
								try
								{
									Main.this.popupWindow.dismiss();
								} catch (Exception ie)
								{
									ie.printStackTrace();
								}
							}
							
						} else
						{
							Toast.makeText(Main.this, AppMain.getLocaleManager().getString("messages_showonmap_error"), Toast.LENGTH_LONG).show();
						}
					}
					// The cursor is closed whether or not a row was found, but only after the row
					// has been read; moving this close above the coordinate check would read from
					// a closed cursor.
					tmp.close();
				}
			}
		});
        
        // Shown after the accept confirmation has closed.
        aboutDialog2.show();
	}
    
    /**
     * Each panel may be missing from the current layout; only those found get their recording
     * button updated.
     */
    public void updateRecordingButtons()
    {
    	// Each panel missing from the current layout is skipped.
    	LinearLayout layout = (LinearLayout) findViewById(R.id.main_panel_layout); 
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    	
    	layout = (LinearLayout) findViewById(R.id.secondary_panel);
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    	
    	layout = (LinearLayout) findViewById(R.id.dashboard_layout);
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    	
    	layout = (LinearLayout) findViewById(R.id.navigation_layout);
    	if (layout != null) {
	        updateRecordingButton(layout);
	    }
    }
    
    /**
     * The label is always set, while the icon and background follow AppMain.pendingConfirm: the
     * stop icon while it is true, the start icon otherwise.
     */
    private void updateRecordingButton(LinearLayout layout) {
        // The recording button is looked up by id in the given panel.
        ToolbarButton recButton = (ToolbarButton) layout.findViewById(R.id.item_recording);

        if (recButton != null) {
            recButton.setSharedText(AppMain.getLocaleManager().getString("main_button_record"));

            if (AppMain.pendingConfirm) {
                recButton.cacheDrawable(R.drawable.icon_mb_stop_recording, AppMain.getLocaleManager().getDrawable("icon_mb_stop_recording"));
                recButton.setBackgroundResource(R.drawable.icon_mb_stop_recording);
            } else {
                recButton.cacheDrawable(R.drawable.icon_mb_start_recording, AppMain.getLocaleManager().getDrawable("icon_mb_start_recording"));
                recButton.setBackgroundResource(R.drawable.icon_mb_start_recording);
            }
        }
    }
    
    /**
     * Adds the picture to the shown ones and makes a route from the own position to it, following
     * the same steps as routeToJob.
     */
    private void showPictureOnMap(int id)
    {
    	// Only lat and lng are selected.
    	Cursor tmp = RoutesService.database.query("select lat, lng from Pictures where id=" + id);
    	// A missing or empty result returns early, closing the cursor if one was returned.
    	if (tmp == null || tmp.getCount() == 0)
    	{
    		if (tmp != null)
    			tmp.close();
    		return;
    	}
    	// The row values are not read; only its existence matters here.
    	tmp.moveToFirst();
    	
		// The picture id is recorded in errorCodes only once, and the filter is switched to ALL
		// only that first time, so later calls keep whatever filter the user picked since.
		if (!AppMain.errorCodes.contains(id))
		{
			AppMain.errorCodes.add(id);
		
			AppMain.filterMap = AppMain.MapFilter.ALL;
		}
		
		// The map is rebuilt to hold just the user's own position and this picture, and any
		// planned route points are dropped.
		AppMain.mapItems.clear();
		
		RoutePlannerActivity.routePoints.clear();

		AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.MYSELF, 0));
		AppMain.mapItems.add(new AppMain.MapItem(AppMain.ItemType.PICTURE, id));

		if (AppMain.mainActivity != null)
		{
			// A delay of 1 ms queues the status refresh behind the current work rather than
			// running it inline.
			routePathHandler.scheduleRoutePath(1);
					
	        if (AppMain.lastGeoPoint != null)
	        {
		        AppMain.ready = true;
		            	
		        mapView.getController().setCenter(AppMain.lastGeoPoint);
	        } else
	        {
	        	Toast.makeText(AppMain.mainActivity.getApplicationContext(), AppMain.getLocaleManager().getString("checkfixposition"), Toast.LENGTH_LONG).show();	
	        }
		}
    	
    	// Closed on the normal path.
    	tmp.close();
    }

    /**
     * Opens the search bar with the keyboard and address suggestions. The search action geocodes
     * on a worker thread and moves the map to the result.
     */
    public void showSearchBar()
	{
		// Set first, so a configuration change during the search reopens the bar.
		searchActive = true;

    	final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	// The search layout is made visible.
    	RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
		searchLayout.setVisibility(View.VISIBLE);
		LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearch);
		// The opaque black background of the search row.
		llSearch.setBackgroundColor(0xFF000000);
    	TextView lblSearch = (TextView) findViewById(R.id.lblSearch);
    	lblSearch.setText(AppMain.getLocaleManager().getString("map_findalocation"));
    	
		// The suggestions attach to this field.
		final AutoCompleteTextView searchField = (AutoCompleteTextView) findViewById(R.id.txtSearch);

		searchField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		
        // Focus is requested first.
        searchField.requestFocus();
        // The keyboard is requested 300 ms later rather than at once, after requestFocus has taken
        // effect.
        uiHandler2.postDelayed(new Runnable() {
			public void run() {
				mgr.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
			}
		}, 300);
		
		// The listener is replaced on every call.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action key is handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// An empty query is treated as closing the search: the bar hides, the search
					// marker is cleared and the route is requested again.
					if (v.getText().toString().equals(""))
					{
						final RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
						searchLayout.setVisibility(View.GONE);
				    	
				    	try
				    	{
				    		Main.this.getWindow().setSoftInputMode(
				    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				    		
				    		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				    	} catch (Exception e)
				    	{
				    		AppMain.logException(e);
				    	}
						
						searchActive = false;
						
						// Only the first route overlay is reset.
						for (int i=0;i<mapView.getOverlays().size();i++)
						{
							if (mapView.getOverlays().get(i) instanceof RoutesOverlay)
							{
								((RoutesOverlay)mapView.getOverlays().get(i)).setPendingPoint(null);
								break;
							}
						}
						
						// The toolbars are refreshed.
						requestRoutePath();
						
						return true;
					}
					// The geocoder runs on a worker thread and its result is handled on the UI
					// thread. A null result means the address could not be geocoded; otherwise
					// index 0 is latitude and index 1 is longitude for the GeoPoint below.
					final String query = v.getText().toString();
					// The geocoding runs on its own worker thread.
					new Thread(new Runnable() {
						public void run() {
					// geocodeAddress is called with the query and two empty strings.
					final Double[] tmp = RoutesService.geocodeAddress(query, "", "");
					runOnUiThread(new Runnable() {
						public void run() {
					if (tmp != null)
					{
						final RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
						searchLayout.setVisibility(View.GONE);
						v.setText("");
				    	
				    	try
				    	{
				    		Main.this.getWindow().setSoftInputMode(
				    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				    		
				    		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);	
				    		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				    	} catch (Exception e)
				    	{
				    		AppMain.logException(e);
				    	}
						// ready is cleared before the map moves to the search result and set again
						// only elsewhere, unlike showPictureOnMap, which sets it before centring.
						AppMain.ready = false;
			        	
			        	// tmp[0] and tmp[1] become the GeoPoint.
			        	final GeoPoint pt = new GeoPoint(tmp[0], tmp[1]);
			        	
			        	mapController.setCenter(pt);
			        	
			        	// Only the first RoutesOverlay in the overlay list receives the search
			        	// point; the loop stops once it is set.
			        	for (int i=0;i<mapView.getOverlays().size();i++)
						{
							if (mapView.getOverlays().get(i) instanceof RoutesOverlay)
							{
								((RoutesOverlay)mapView.getOverlays().get(i)).setPendingPoint(pt);
								break;
							}
						}
			        	
			        	searchActive = false;
			        	
			        	requestRoutePath();
						
						return;
					}
					
					// A failed geocode clears any earlier search marker before the error toast, so
					// the map never keeps a point from a previous query.
					for (int i=0;i<mapView.getOverlays().size();i++)
					{
						if (mapView.getOverlays().get(i) instanceof RoutesOverlay)
						{
							((RoutesOverlay)mapView.getOverlays().get(i)).setPendingPoint(null);
							break;
						}
					}
					
					// Shown when geocoding returned null.
					Toast.makeText(Main.this, AppMain.getLocaleManager().getString("map_findalocation_error"), Toast.LENGTH_SHORT).show();
						}
					});
						}
					}).start();
					// Returning true for every search action consumes the event; other editor
					// actions fall through with false.
					return true;
				}
				// Other editor actions are not consumed.
				return false;
			}
		});
		
		// Pending lookups from an earlier search bar are cancelled before the new handler replaces
		// it, so a stale handler can no longer fire against the old field.
		if (this.delayedHandler != null)
		{
			this.delayedHandler.removeMessages(0);
        	this.delayedHandler = null;
		}
		
		// The new handler replaces the old one for the current field.
		this.delayedHandler = new SuggestionHandler(searchField);
		// One lookup is queued at once so suggestions appear for any text already in the field,
		// even before the user types.
		delayedHandler.scheduleSearch(1000);
		
		// A new TextWatcher is added on every call, so opening the search bar n times leaves n
		// watchers, each rescheduling the same current handler.
		searchField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Each edit pushes the lookup back by a full second, so suggestions are fetched
				// only after typing pauses for 1000 ms.
				delayedHandler.scheduleSearch(1000);
			}
		});
	}
    
    /**
     * Asks for a date and time range and passes it to AppMain.loadBlackboxRoute for the given
     * friend id.
     */
    public void showTraveledRouteDialog(int id)
	{
		AppMain.setConfiguration(Main.this, null);
		
		// The routeDialog field is replaced.
		routeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		routeDialog.setContentView(R.layout.map_traveledroute);
		LinearLayout llBorder = (LinearLayout) routeDialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
		TextView txtTitle = (TextView) routeDialog.findViewById(R.id.txtTitle);
		txtTitle.setText(AppMain.getLocaleManager().getString("map_traveledroute_title"));
		TextView txtFromLabel = (TextView) routeDialog.findViewById(R.id.txtFromLabel);
		txtFromLabel.setText(AppMain.getLocaleManager().getString("map_traveledroute_from"));
		TextView txtToLabel = (TextView) routeDialog.findViewById(R.id.txtToLabel);
		txtToLabel.setText(AppMain.getLocaleManager().getString("map_traveledroute_to"));
		
		// The dialog starts with today from midnight until the current time; f1 and f2 set the
		// text that the OK handler later parses back with the combined pattern.
		final SimpleDateFormat f1 = new SimpleDateFormat("dd/MM/yyyy");
		// f2 gives the time text with a two-digit, 24-hour hour.
		final SimpleDateFormat f2 = new SimpleDateFormat("HH:mm");
		
		final Button dateFrom = (Button)routeDialog.findViewById(R.id.dateFrom);
		dateFrom.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		// The "from" date starts as today.
		dateFrom.setText(f1.format(new Date()));
		
		dateFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// The date picker writes its result into the tapped button.
				Geonotes.showDatePicker(Main.this, v);
			}
		});
		
		final Button dateFromTime = (Button)routeDialog.findViewById(R.id.timeFrom);
		dateFromTime.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		// The "from" time starts at midnight.
		dateFromTime.setText("00:00");
		
		dateFromTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showTimePicker(Main.this, v);
			}
		});
		
		final Button dateTo = (Button)routeDialog.findViewById(R.id.dateUntil);
		dateTo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		// The "until" date starts as today.
		dateTo.setText(f1.format(new Date()));
		
		dateTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showDatePicker(Main.this, v);
			}
		});
		
		final Button dateToTime = (Button)routeDialog.findViewById(R.id.timeUntil);
		dateToTime.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
		// The "until" time starts as now.
		dateToTime.setText(f2.format(new Date()));
		
		dateToTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Geonotes.showTimePicker(Main.this, v);
			}
		});
		
		
		// Cancel only closes the dialog.
		Button btnCancel = (Button) routeDialog.findViewById(R.id.btnCancel);
		btnCancel.setText(AppMain.getLocaleManager().getString("map_traveledroute_cancel"));
		btnCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					routeDialog.dismiss();
				} catch (Exception ie)
				{
					ie.printStackTrace();
				}
			}
		});
		
		// OK reads the four buttons and loads the route.
		Button btnOk = (Button) routeDialog.findViewById(R.id.btnSet);
		// The friend id is stored on the OK button.
		btnOk.setTag(id);
		btnOk.setText(AppMain.getLocaleManager().getString("map_traveledroute_ok"));
		btnOk.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				try
				{
					Button dateFrom = (Button)routeDialog.findViewById(R.id.dateFrom);
					Button dateFromTime = (Button)routeDialog.findViewById(R.id.timeFrom);
					Button dateTo = (Button)routeDialog.findViewById(R.id.dateUntil);
					Button dateToTime = (Button)routeDialog.findViewById(R.id.timeUntil);
					
					// Button texts are joined as "dd/MM/yyyy HH:mm", for example "05/03/2020" and
					// "14:30" give "05/03/2020 14:30", parsed in the device time zone.
					final SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					// Parsing fails if a picker wrote text in another format; the catch logs it.
					Date dateFromValue = f.parse(dateFrom.getText() + " " + dateFromTime.getText());
					Date dateToValue = f.parse(dateTo.getText() + " " + dateToTime.getText());

					// The parsed times are rewritten as GMT ISO strings; with the device at UTC+1,
					// "05/03/2020 14:30" becomes "2020-03-05T13:30:00Z".
					SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					// GMT, so the strings are in UTC.
					f2.setTimeZone(TimeZone.getTimeZone("GMT"));
					
					String fromValue = f2.format(dateFromValue);
					String toValue = f2.format(dateToValue);
					
					// The id was stored as the OK button's tag, so the click reads it back from
					// the view rather than from the method argument.
					AppMain.friendId = (Integer)v.getTag();
					
					// Sent with the stored blackbox credentials and uiHandler2 for the follow-up
					// UI work.
					AppMain.loadBlackboxRoute(Main.this, uiHandler2, 
							AppMain.preferences.getString("edit_username_blackbox", ""),
							AppMain.preferences.getString("edit_password_blackbox", ""),
							fromValue, toValue);

					try
					{
						routeDialog.dismiss();
					} catch (Exception ie)
					{
						ie.printStackTrace();
					}
					
				} catch (Exception e)
				{
					// On any failure the dialog stays open.
					AppMain.logException(e);
				}
			}
		});
		
		// Shown after all the buttons are set up.
		routeDialog.show();
	}
    
    /**
     * Handles taps on dock items by view id. Unknown ids go to AppMain.handleMenuClick.
     */
    public void onItemClick(View mDockItem)
    { 
    	// Settings are applied first.
    	AppMain.setConfiguration(Main.this, null);
    	
    	// Hides the keyboard.
    	try
    	{
    		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 		
    		
        	Main.this.getWindow().setSoftInputMode(
    				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        	
        	// getCurrentFocus can return null when nothing has focus; the empty catch then just
        	// skips hiding the keyboard.
        	mgr.hideSoftInputFromWindow(Main.this.getCurrentFocus().getWindowToken(), 0);
        	
    	} catch (Exception e)
        {}
    	
    	// Any failure in a dock action is logged.
    	try
    	{
	    	// Handle click on bottom dock items
	        switch (mDockItem.getId()) {
	            // Camera item.
	            case R.id.item_camera:
	            	// Open the camera
	        		takePicture(mDockItem);
	                break;
	            // Clear-map item.
	            case R.id.item_clearmap:
	            	// Clear the map
	            	resetMapData();
	                break;
	            // Debug item.
	            case R.id.item_debugmode:
	            {
	            	// Debug mode is a toggle: each click flips the flag and shows or hides
	            	// rootLayout to match.
	            	if (debugModeEnabled)
	            	{
	            		debugModeEnabled = false;
	            		rootLayout.setVisibility(View.GONE);
	            	} else
	            	{
	            		debugModeEnabled = true;
	            		rootLayout.setVisibility(View.VISIBLE);
	            	}
	            	break;
	            }
	            // Refresh item.
	            case R.id.item_refreshtrackables:
	            {
	            	// The progress dialog is indeterminate and can be cancelled.
	            	final ProgressDialog progressDialog = ProgressDialog.show(Main.this, 
	            			AppMain.getLocaleManager().getString("please_wait"), 
	            			AppMain.getLocaleManager().getString("options_blackbox_progress"), true, true);
	            	
					// Both device status and black boxes are fetched off the UI thread; the
					// finally block dismisses the progress dialog on the UI handler whether the
					// fetch succeeded or failed.
					new Thread(new Runnable() {
						public void run() {
							try {
								// Devices are fetched first, then the black boxes.
								ServerConfig.fetchDevices(Main.this,
										AppMain.preferences.getString("edit_username_blackbox", ""), 
										AppMain.preferences.getString("edit_password_blackbox", ""), 
										false);
								
								// loadBlackBoxes gets two flag arguments, true and false.
								AppMain.loadBlackBoxes(
										Main.this, 
										AppMain.preferences.getString("edit_username_blackbox", ""), 
										AppMain.preferences.getString("edit_password_blackbox", ""),
										true,
										false);
		    		    	} catch (Exception e) { 
		    		    		AppMain.logException(e);
		    		    	} finally {
		    		    		uiHandler2.post(new Runnable() {
		    		    			public void run() {
		    		    				try {
		    		    					progressDialog.dismiss();
		    		    				} catch (Exception ie) {
		    		    					ie.printStackTrace();
		    		    				}
		    		    			}
		    		            });
		    		    	}
						}
					}).start();
	            	break;
	            }
	            // Overtime item.
	            case R.id.item_leisuremode_overtime:
	            {
	        		// With leisure mode active the overtime dialog opens; otherwise a status alert
	        		// is shown, after locale settings are applied so its strings match the current
	        		// language.
	        		if (LeisureAlarmReceiver.isInLeisurePeriod(this))
	        		{
	        			Intent intent = new Intent(this, LeisureOvertimeDialog.class);
	        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			startActivity(intent);
	        		} else
	        		{
	        			// The locale settings are applied before the locale strings are read.
	        			AppMain.applyLocaleSettings(Main.this, null);
	        			
	        		    // A status alert carries a locale title and message.
	        		    Intent intent = new Intent(Main.this, NonUIAlertDialog.class);
	        		    intent.putExtra("type", NonUIAlertDialog.DialogType.STATUSDIALOG);
	        		    intent.putExtra("title", AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_title"));
	        		    intent.putExtra("message", AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_message"));
	        		    
	        		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		    startActivity(intent);
	        		}
	            	break;
	            }
	            // The default case goes to AppMain.
	            default:
	            	// Items not listed here are handled by AppMain.handleMenuClick.
	            	AppMain.handleMenuClick(mDockItem, Main.this);
	            	break;
	        }
	        
	        // The route is requested again after every dock action, including the default case
	        // handled by AppMain.
	        requestRoutePath();
         
		} catch (Exception e)
		{
			// Logged, and the remaining steps are skipped.
			AppMain.logException(e);
		}
    }

	ImageView imageView;
	Dialog secondaryDialog = null;

	/**
	 * Shows a dialog with a spinner while waiting for GPS.
	 */
	private void showGpsWaitingDialog(String text) {
		// The GPS provider state is read directly from the location manager.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Nothing is shown when the GPS provider is off; the caller gets no signal either way.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AppMain.setConfiguration(this, (Intent) null);
			activeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			// The waiting layout.
			activeDialog.setContentView(R.layout.waiting_dialog_gps);

			LinearLayout llBorder = (LinearLayout) activeDialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

			ImageView ivClose = (ImageView) activeDialog.findViewById(R.id.ivExit);
			ivClose.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

			// The close button.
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

			// The text passed in by the caller.
			TextView message = (TextView) activeDialog.findViewById(R.id.message);
			message.setText(text);

			// The spinner's background is the frame animation.
			final ImageView spinner = (ImageView) activeDialog.findViewById(R.id.ivSpinner);
			// The frame animation is started in a posted runnable because it needs the view
			// attached to a window first.
			spinner.post(new Runnable() {
				@Override
				public void run() {
					// The background must be an AnimationDrawable.
					AnimationDrawable frameAnimation = (AnimationDrawable) spinner.getBackground();
					if (!frameAnimation.isRunning()) {
						frameAnimation.start();
					}
				}
			});
			// Shown only while the GPS provider is enabled.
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
            // Closes the navigation and dashboard panels when one is visible.
            if (toolbarLayout != null && toolbarLayout.isAnyPanelVisible()) {
                toolbarLayout.hideNavigationAndDashboard();
                return true;
            }
        }
		// Other keys, and back with no panel open, go to the default handling.
		return super.onKeyUp(keyCode,event);
	}

	/**
	 * Applies the stored GPS power setting and may show the power saving notice at most once a
	 * day.
	 */
	public void showPowerSavingDialog() {
		// The location accuracy is set on every call, with 50 as the default.
		AppMain.setLocationAccuracy(AppMain.preferences.getInt("seekGPSPowerSaving_new", 50));

		// Milliseconds since the dialog was last shown; a missing timestamp defaults to 0, so the
		// first check always passes the 24-hour gap (24 * 60 * 60 * 1000 = 86,400,000 ms).
		long delta = (new Date().getTime() - AppMain.preferences.getLong("showPowerSavingModeMessage_timestamp", 0));

		// The dialog is shown at most once a day, only while the service runs, only if the user
		// has not opted out, and only when elapsedMillis is positive.
		if (RoutesService.instance != null && AppMain.preferences.getBoolean("powersavingdialog_dontshow2", false) == false &&
			AppMain.isLoggedIn == false && AppMain.elapsedMillis > 0 && delta > 24 * 60 * 60 * 1000) {

			// The timestamp is saved before the dialog is built, so the 24-hour wait starts even
			// if showing the dialog fails.
			SharedPreferences.Editor ed = AppMain.preferences.edit();
			ed.putLong("showPowerSavingModeMessage_timestamp", new Date().getTime());
			ed.commit();

			clearMapDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			clearMapDialog.setContentView(R.layout.powersavingmode_dialog);
			LinearLayout llBorder = (LinearLayout) clearMapDialog.findViewById(R.id.llBorder);
			llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			
			TextView message = (TextView) clearMapDialog.findViewById(R.id.txtMessage);
			// The message includes AppMain.elapsedMillis.
			message.setText(AppMain.getLocaleManager().getFormattedString("powersaving_dialogmessage", null, "" +  AppMain.elapsedMillis));
			// "No" means "don't show again".
			Button buttonBtnNo = (Button) clearMapDialog.findViewById(R.id.btnNo);
			buttonBtnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			buttonBtnNo.setText(AppMain.getLocaleManager().getString("powersaving_dialogbutton_dontshow"));
			buttonBtnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The opt-out is saved through the shared editor.
					AppMain.prefsEditor.putBoolean("powersavingdialog_dontshow2", true);
					AppMain.prefsEditor.commit();
					try {
						clearMapDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// "Yes" only closes the dialog.
			Button buttonBtnYes = (Button) clearMapDialog.findViewById(R.id.btnYes);
			buttonBtnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			buttonBtnYes.setText(AppMain.getLocaleManager().getString("powersaving_dialogbutton_ok"));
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
			// Shown after the timestamp has been saved.
			clearMapDialog.show();
			// Setting this flag stops showPowerSavingDialog from showing the dialog again while
			// the flag stays true.
			AppMain.isLoggedIn = true;
		}
	}
	
	/**
	 * Turns the menu key into the app's own menu.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// Only the menu key is handled here.
		switch (keycode) {
		// The menu key opens the app item menu instead of the system options menu.
		case KeyEvent.KEYCODE_MENU:
            // Opens the app menu for the toolbar.
            AppMain.openAppMenu(Main.this, toolbarLayout);
			return true;
		}
		// Every other key goes to the default handling.
		return super.onKeyDown(keycode, e);
	}



	/**
	 * Works out which location permissions this Android version needs and checks whether they are
	 * granted.
	 */
	private boolean ensureLocationPermissions() {
		String[] allPermissions;
		// The check is based on the SDK version.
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
		// The foreground permissions requested first.
		final String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};

		// Returns false while any permission is missing and shows the dialog at most once at a
		// time; the caller gets true only when every permission in allPermissions is granted.
		if (!PermissionHelper.arePermissionsGranted(this, allPermissions)) {
			// Built only when no permission dialog is already visible.
			if (backgroundLocationDialog == null || !backgroundLocationDialog.isShowing()) {
				// Built through DialogHelper with locale strings and null listeners.
				this.backgroundLocationDialog = DialogHelper.showYesNoDialog(this,
					AppMain.getLocaleManager().getString("dialog_background_location_access_title"),
					AppMain.getLocaleManager().getString("dialog_background_location_access_message"),
					AppMain.getLocaleManager().getString("dialog_background_location_access_button_enable"),
					null,
					AppMain.getLocaleManager().getString("dialog_background_location_access_button_close"),
					null);
				// The yes button gets this listener after the dialog is built; both requests use
				// request code 99.
				this.backgroundLocationDialog.findViewById(R.id.btnYes).setOnClickListener(view -> {

					// Foreground location must be granted before background location can be
					// requested, so the first tap asks for fine and coarse and a later tap asks
					// for background alone.
					if(!PermissionHelper.arePermissionsGranted(this, locationPermissions)) {
						// Foreground location is requested first.
						PermissionHelper.requestPermissions(this, 99, locationPermissions);
					}else{
						final String[] android11BackgroundPermission = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
						PermissionHelper.requestPermissions(this , 99, android11BackgroundPermission);
					}

				}
				);
			}
			// Any missing permission gives false.
			return false;
		}
		// Every permission in the list is granted.
		return true;
	}

	/**
	 * Goes through each permission in the result. A missing one opens the manual permission
	 * dialog; a granted one closes the permission dialog and restarts GPS in the service.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The framework's default handling runs first.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each permission name is checked in turn.
		for (String permission : permissions) {
			switch (permission) {
				// Fine location.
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
						RoutesService.instance.disableGps();
						RoutesService.instance.enableGps();
					}
					break;
				// Background location.
				case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
					if (PermissionHelper.isPermissionMissing(this, permission)) {
						PermissionHelper.showManualPermissionDialog(this, permission);
					}
					else {
						backgroundLocationDialog.dismiss();

						//restarting GPS
						RoutesService.instance.disableGps();
						RoutesService.instance.enableGps();
					}
					break;
				default:
					break;
			}
		}
	}
}
