/*
 * Process-wide hub of the app: an Application subclass whose static fields hold state shared by
 * screens, services and widgets, and whose static helpers are called from all of them. onCreate
 * stores the application context, turns file logging on when a marker file exists, moves old
 * preference values to new keys and creates the notification channel. Most helpers then need
 * appContext, preferences and the localized strings from getLocaleManager to be in place. Log
 * lines go on short-lived threads to two alternating files, which RefreshHandler checks every
 * second. Server calls share one OkHttp client, get a cached login ticket from fetchAuthToken and
 * record their traffic; tracking replies become friend rows, and geonote checks compare old and
 * new positions on background threads before raising notifications.
 */
package de.talrovik.android.inviu.routes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import de.talrovik.android.inviu.routes.activities.Friends;
import de.talrovik.android.inviu.routes.activities.GeonoteGroups;
import de.talrovik.android.inviu.routes.activities.Geonotes;
import de.talrovik.android.inviu.routes.activities.Help;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.activities.MyPin;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.activities.POI;
import de.talrovik.android.inviu.routes.activities.PictureGroups;
import de.talrovik.android.inviu.routes.activities.Pictures;
import de.talrovik.android.inviu.routes.activities.PoiGroups;
import de.talrovik.android.inviu.routes.activities.RoutePlannerActivity;
import de.talrovik.android.inviu.routes.activities.Routes;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1Camera;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1CreatePOI;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1ParkedCar;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1ToggleRecording;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1TrackablePosition;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider4x1Icons;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider4x2;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.model.ListEntry;
import de.talrovik.android.inviu.routes.offlinemaps.RegionActivity;
import de.talrovik.android.inviu.routes.point.RoutePoint;
import de.talrovik.android.inviu.routes.preferenceactivities.AccountOptions;
import de.talrovik.android.inviu.routes.preferenceactivities.LeisureMode;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.android.inviu.routes.util.CryptoHelper;
import de.talrovik.android.inviu.routes.util.StorageHelper;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.common.RationalNumberUtilities;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * The platform creates one instance per process when this class is the app's application class,
 * and calls its onCreate before any screen; everything else here is static and reachable from any
 * thread of the process.
 */
public class AppMain extends Application {

	/**
	 * One item that can be picked on the map: its kind plus the id field for that kind, or a bare
	 * position with no id.
	 */
	public static class MapItem {
		public ItemType type;
		public Integer geonoteId, messageId, pictureId, trackableId, poiId;
		public boolean isMyself;
		public GeoPoint point;
		
		/**
		 * Stores the id only in the field that matches the type and leaves every other id null;
		 * MYSELF sets isMyself and ignores the id, and NONE stores nothing. For example, new
		 * MapItem(ItemType.POI, 7) has poiId 7 and all other ids null, so callers must read the
		 * field that matches type.
		 */
		public MapItem(ItemType type, int id) {
			this.type = type;
			switch (this.type) {
			case MYSELF:
				this.isMyself = true;
				break;
			case POI:
				poiId = id;
				break;
			case TRACKABLE:
				trackableId = id;
				break;
			case PICTURE:
				pictureId = id;
				break;
			case MESSAGE:
				messageId = id;
				break;
			case GEONOTE:
				geonoteId = id;
				break;
			default:
				break;
			}
		}
		
		/**
		 * A plain map position: type is NONE, every id stays null and only point is set.
		 */
		public MapItem(GeoPoint gp) {
			type = ItemType.NONE;
			point = gp;
		}
	}
	
	/**
	 * One-second timer that checks the size of the log file on a fresh thread and re-arms itself
	 * after each check, so once started it keeps ticking for the life of the process.
	 */
	static class RefreshHandler extends Handler {
		/**
		 * Starts ticking at creation only while init is not done or logging is on; otherwise the
		 * first tick waits for a later scheduleNext call, such as the one in onCreate or in
		 * handlePromotionalCode.
		 */
		public RefreshHandler() {
			if (!Main.initDone || Main.loggingEnabled) {
				scheduleNext(1000);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Rotation does file I/O, so it runs on a new thread instead of the handler's thread.
			// The next tick is armed from that thread only after rotation has finished, so two
			// rotations never run at the same time.
			new Thread(new Runnable(){

				@Override
				public void run() {
					// isBusy starts true and is cleared by the first pass that completes, so only
					// the first pass after process start takes the forced path that keeps an
					// existing second file.
					rotateLogFile(isBusy);	
					scheduleNext(1000);
				}}).start();
		}

		/**
		 * Removing pending messages first keeps at most one tick queued, so calling this from the
		 * constructor, onCreate and the promo-code handler never speeds the timer up.
		 */
		public void scheduleNext(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	/**
	 * Kinds of map item; MapItem's constructor copies the id into the field named after the kind.
	 */
	public static enum ItemType{MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE};

	/**
	 * Groups of map elements a filter can select; filterMap starts at NONE.
	 */
	public static enum MapFilter {POI, ROUTE, PICTURE, NONE, ALL, FRIENDS, GEONOTES, MESSAGE, PARKEDCAR, VISIBLEELEMENTS};

	public static Date syncStartDate;
	public static Date syncEndDate;
	public static Main mainActivity;
	public static Double lastLatitude;
	public static Double lastLongitude;
	public static Vibrator vibrator;
	public static Date startTime;
	/**
	 * Set at the start of onCreate; the log, marker-file, widget, locale and picture helpers
	 * resolve files and system services through it, so they fail when called before onCreate has
	 * run.
	 */
	public static Context appContext;
	public static Long lastBackupTime;
	public static GeoPoint lastMapCenter;
	public static Integer selectedRouteId;
	public static Integer pendingPoiId;
	public static Integer pendingPictureId;
	public static Integer pendingMessageId;
	public static Location lastLocation;
	public static LocationTracker locationTracker;
	public static Integer lastErrorCode;
	public static String lastErrorMessage;
	public static Integer pendingRequestId;
	public static String registerErrorMessage;
	public static Integer activeRouteId;
	public static Long lastPollTime;
	/**
	 * Default shared preferences; filled lazily by setConfiguration, getLocaleManager,
	 * checkSimSerial or convertPreferenceValues (the last runs in onCreate), and read directly by
	 * most helpers, which throw while it is still null.
	 */
	public static SharedPreferences preferences;
	/**
	 * The microphone recorder between startRecording and stopRecording; null when nothing records.
	 */
	private static MediaRecorder recorder;
	/**
	 * Built once by getLocaleManager; helpers that read this field directly, such as the
	 * error-message and dialog methods, rely on getLocaleManager having been called earlier in the
	 * process.
	 */
	private static LocalizedStrings localeResources;
	public static GeoPoint homePosition;
	public static LeisureAlarmReceiver alarmReceiver;
	public static GeoPoint targetPosition;
	/**
	 * Handoff slot between fetchAuthToken's worker thread and its waiting caller; null means the
	 * worker has not answered yet.
	 */
	static AuthClient.LoginResponse loginResult;
	/**
	 * Three-state handoff for isDeviceRegistered: null while the request runs, then true or false
	 * as set by the worker thread.
	 */
	static Boolean deviceRequestSucceeded;
	/**
	 * Response body collected by isDeviceRegistered's worker thread; read by the caller once the
	 * flag above is no longer null.
	 */
	static ByteArrayOutputStream deviceResponseBuffer;
	/**
	 * Current log file; rotateLogFile sets it to null so the next write builds the File again for
	 * the new logIndex.
	 */
	private static File logFile;
	/**
	 * Appending writer on logFile; closed and nulled by rotateLogFile, reopened on demand by
	 * getLogWriter.
	 */
	private static FileWriter logWriter;
	/**
	 * Shared HTTP client, created on first use by getHttpClient.
	 */
	private static OkHttpClient httpClient;
	/**
	 * Dialog last opened by showWarningDialog; a new one is built only when this one is not
	 * showing, so a warning raised while another is open is dropped.
	 */
	private static Dialog currentDialog;
	public static SharedPreferences.Editor preferencesEditor;
	public static GeoPoint selectedPosition;
	public static Date lastSync;
	public static Date lastSyncAttempt;
	public static Location emptyLocation = new Location("");
	public static double distanceTraveled = 0.0;
	public static boolean firstLaunch = true;
	public static boolean showControls = true;
	public static boolean deviceCheckOk = true;
	public static boolean mapFollowing = true;
	public static int retryCount;
	public static int routeMode;
	public static byte markerByte;
	public static String currentPath;
	public static ArrayList<GeoPoint> routePoints;
	public static ArrayList<Integer> waypointIds;
	public static ArrayList<Float> latitudeValues;
	public static ArrayList<String> routeNames;
	public static ArrayList<Float> longitudeValues;
	public static HashMap<Integer, ArrayList<Object>> itemsByType;
	public static ArrayList<Integer> selectedIds;
	public static ArrayList<GeoPoint> locations;
	public static ArrayList<String> poiNames;
	public static ArrayList<Bitmap> bitmaps;
	public static ArrayList<Integer> integerIds;
	public static ArrayList<GeoPoint> friendPoints;
	public static ArrayList<Bitmap> friendPictures;
	public static ArrayList<GeoPoint> geoNotePoints;
	public static ArrayList<MapItem> mapItems;
	public static long totalBytes;
	public static long freeBytes;
	public static String searchText;
	public static boolean loadingFlag;
	public static ArrayList<Float> accuracies;
	public static ArrayList<Float> bearings;
	public static ArrayList<Long> timestamps;
	public static String currentAddress;
	public static boolean ready;
	// set when the battery level crosses the power-saving threshold or charging changes
	public static boolean isActive;
	// default handler for uncaught exceptions, installed by the first screen or service that starts
	public static CrashHandler refreshHandler;
	// own position of the last fix
	public static GeoPoint lastGeoPoint;
	// set to store the next fix as the parked car
	public static boolean isLoading;
	// bearing of the last stored point
	public static float zoomLevel;
	public static boolean flagJ;
	// ids of the geonotes and of the pictures shown on the map
	public static ArrayList<Integer> routeOrder;
	public static ArrayList<Integer> errorCodes;
	// latitude of a pending position; cachedDouble holds its longitude
	public static Double latitudeBase;
	// set by the widgets' extras: show the parked car / the trackable position when the map gets focus
	public static boolean isVisible;
	public static boolean vibrateEnabled;
	public static Boolean pendingConfirm;
	public static ArrayList<Point> mapPoints;
	public static MapFilter filterMap;
	public static float mapZoom;
	public static int mapLevel;
	public static Long lastPollMillis;
	/**
	 * Last id given to a notification; showStatusNotification increments it before each post, so
	 * the first notification gets 10001 and every later one a new id.
	 */
	public static int notificationId;
	public static byte[] pendingPicture;
	public static byte[] pendingData;
	public static ArrayList<Integer> defaultRouteIds;
	public static ArrayList<Bitmap> mapBitmaps;
	public static ArrayList<GeoPoint> trackPoints;
	public static Boolean isOnline;
	public static Boolean isLoggedIn;
	private static int refreshCounter;
	/**
	 * True until the first rotateLogFile pass completes; the timer passes it as the force flag.
	 */
	private static boolean isBusy;
	/**
	 * Which of the two log files, 1 or 2, receives writes; the file name is appDirectory, then
	 * this index, then .log.
	 */
	private static int logIndex;
	/**
	 * Base of the log file names, giving routes1.log and routes2.log; backupLogFiles copies those
	 * two literal names.
	 */
	public static String appDirectory;
	/**
	 * The single log-rotation timer, created in the static block below.
	 */
	private static RefreshHandler timerHandler;
	public static HashMap<Integer, Integer> poiTypes;
	public static HashMap<Integer, String> poiTitles;
	public static HashMap<Integer, Bitmap> poiIcons;
	public static HashMap<Integer, Integer> poiColors;
	public static HashMap<Integer, GeoPoint> poiPositions;
	public static HashSet<Integer> hiddenPoiIds;
	private static Boolean loginInProgress;
	public static String statusText;
	public static boolean statusShown;
	/**
	 * Base of the login and signup endpoints; chosen in the static block by Main.initDone.
	 */
	private static String ssoUrl;
	/**
	 * Base of the roles endpoint used by checkMessengerRole.
	 */
	private static String webUrl;
	private static String shopUrl;
	/**
	 * Base of the way-point query built in loadBlackboxRoute.
	 */
	public static String portalUrl;
	public static float[] orientation;
	public static int defaultZoomLevel;
	private static boolean sensorsRegistered;
	public static double centerLatitude;
	public static double centerLongitude;
	/**
	 * One player shared by every playSound call; it is reset before each new source is set.
	 */
	private static MediaPlayer mediaPlayer;
	public static ArrayList<Integer> searchResultIds;
	public static ArrayList<GeoPoint> searchResultPoints;
	public static ArrayList<String> searchResultNames;
	public static ArrayList<Float> searchResultDistances;
	public static int searchResultIndex;
	public static Boolean gpsEnabled;
	public static Boolean networkEnabled;
	public static boolean recording;
	public static String recordingPath;
	public static long recordStartTime;
	public static long recordEndTime;
	public static long pauseStartTime;
	public static long pauseDuration;
	public static boolean paused;
	public static int uploadCount;
	public static int uploadTotal;
	public static ArrayList<ListEntry> listEntries;
	public static boolean listLoaded;
	public static boolean listChanged;
	public static int selectedTab;
	public static boolean tabChanged;
	public static ArrayList<Point> trackScreenPoints;
	/**
	 * Parsed once in the static block; a static final field must be assigned exactly once there.
	 */
	public static final int HIGHLIGHT_COLOR;
	/**
	 * Maps login|password to the ticket the login service returned, so each pair logs in
	 * successfully at most once per process; failed logins are not stored.
	 */
	static HashMap<String, String> stringCache;

	static {
		// Runs once when the class is loaded, before onCreate, so every list and map starts empty
		// and non-null. Static initializers run in text order, so fields declared further down
		// with their own initializer, such as visibleFriendIds or counterDecremented, are set
		// after this block, while those without one keep the values given here. The server URLs
		// and the rotation timer also depend on Main.initDone as it stands at class-load time.
		retryCount = 0;
		routeMode = 0;
		markerByte = 0;
		currentPath = "";
		routePoints = new ArrayList<>();
		waypointIds = new ArrayList<>();
		latitudeValues = new ArrayList<>();
		routeNames = new ArrayList<>();
		longitudeValues = new ArrayList<>();
		itemsByType = new HashMap<>();
		selectedIds = new ArrayList<>();
		locations = new ArrayList<>();
		poiNames = new ArrayList<>();
		bitmaps = new ArrayList<>();
		integerIds = new ArrayList<>();
		friendPoints = new ArrayList<>();
		friendPictures = new ArrayList<>();
		geoNotePoints = new ArrayList<>();
		mapItems = new ArrayList<>();
		totalBytes = 0L;
		freeBytes = 0L;
		searchText = "";
		loadingFlag = false;
		accuracies = new ArrayList<>();
		bearings = new ArrayList<>();
		timestamps = new ArrayList<>();
		currentAddress = "";
		ready = true;
		pendingConfirm = null;
		mapPoints = new ArrayList<>();
		filterMap = MapFilter.NONE;
		mapZoom = 0.0F;
		mapLevel = 0;
		lastPollMillis = 0L;
		notificationId = 10000;
		pendingPicture = null;
		pendingData = null;
		defaultRouteIds = new ArrayList<>();
		mapBitmaps = new ArrayList<>();
		trackPoints = new ArrayList<>();
		isOnline = false;
		isLoggedIn = false;
		refreshCounter = 0;
		isBusy = true;
		logIndex = 1;
		appDirectory = "routes";
		// Creating the handler here may start the one-second ticks at once; see RefreshHandler's
		// constructor.
		timerHandler = new RefreshHandler();
		poiTypes = new HashMap<>();
		poiTitles = new HashMap<>();
		poiIcons = new HashMap<>();
		poiColors = new HashMap<>();
		poiPositions = new HashMap<>();
		hiddenPoiIds = new HashSet<>();
		loginInProgress = false;
		// Assigning a field declared further down is allowed here because it is only written, not
		// read.
		blackBoxLoading = false;
		statusText = "";
		statusShown = false;
		// production hosts when Main.initDone is set, test hosts otherwise
		ssoUrl = Main.initDone.booleanValue() ? "https://sso.vendor.example/" : "https://testsso.vendor.example/SSOServer/";
		webUrl = Main.initDone.booleanValue() ? "https://www.vendor.example/" : "https://testwww.vendor.example/";
		shopUrl = Main.initDone.booleanValue() ? "https://www.vendor.example/" : "https://testwww.vendor.example/";
		// Same choice as the hosts above, with the condition written negated.
		portalUrl = !Main.initDone.booleanValue() ? "https://testwww.vendor.example/" : "https://www.vendor.example/";
		orientation = new float[3];
		defaultZoomLevel = 15;
		sensorsRegistered = false;
		centerLatitude = 0.0;
		centerLongitude = 0.0;
		// The shared player exists from class load on, so playSound never needs to create one.
		mediaPlayer = new MediaPlayer();
		searchResultIds = new ArrayList<>();
		searchResultPoints = new ArrayList<>();
		searchResultNames = new ArrayList<>();
		searchResultDistances = new ArrayList<>();
		searchResultIndex = 0;
		gpsEnabled = false;
		networkEnabled = false;
		recording = false;
		recordingPath = null;
		recordStartTime = 0L;
		recordEndTime = 0L;
		pauseStartTime = 0L;
		pauseDuration = 0L;
		paused = false;
		uploadCount = 0;
		uploadTotal = 0;
		listEntries = new ArrayList<>();
		listLoaded = false;
		listChanged = false;
		selectedTab = 0;
		tabChanged = false;
		trackScreenPoints = new ArrayList<>();
		HIGHLIGHT_COLOR = Color.parseColor("#ffbf27");
		stringCache = new HashMap<>();
		floatValues = new ArrayList<>();
		friendImageResIds = new HashMap<>();
		routeItems = new ArrayList<>();
		friendNames = new HashMap<>();
		bitmapById = new HashMap<>();
		countById = new HashMap<>();
		friendPositions = new HashMap<>();
		orientationValues = new float[3];
		distances = new ArrayList<>();
		geoPoints = new ArrayList<>();
		idList = new ArrayList<>();
		routeOrder = new ArrayList<>();
		errorCodes = new ArrayList<>();
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// logMessage writes only once preferences is set, which convertPreferenceValues does
		// further down; before that the call writes nothing.
		logMessage("AppMain.onCreate() STARTED");	

		AppMain.appContext =  getApplicationContext(); 
		// File logging is switched on by the presence of the marker file contactsdata.cts in the
		// files directory, which handlePromotionalCode creates or deletes, so the choice survives
		// restarts.
		Main.loggingEnabled = contactsFileExists();
		// Arms the timer here as well, since the static block armed it only when logging was
		// already on or init was not done at class load.
		if (Main.loggingEnabled) timerHandler.scheduleNext(1000);

		// Also loads preferences, so the helpers used after onCreate can read them.
		convertPreferenceValues();
		// The channel must exist before showStatusNotification posts to it on newer platform
		// versions.
		createNotificationChannel(this);
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	@Override
	public void onLowMemory() {
		logMessage("AppMain.onLowMemory()");
		super.onLowMemory();	
	}

	@Override
	public void onTrimMemory(final int level) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Logs each trim level handed in by the system before passing it on to the base class.
			logMessage("AppMain.onTrimMemory() - " + level);
			super.onTrimMemory(level);
		}
	}

	/**
	 * Appends a timestamped line to the current log file on a new thread, so the caller never
	 * waits on file I/O; lines from calls made in quick succession may land in any order. Nothing
	 * is written when preferences is null, when edit_maxlogsize is 0 or less, or when init is done
	 * and logging is off; a non-numeric size setting throws inside the try and is only reported to
	 * logcat.
	 */
	public static void logMessage(final String msg) {
		try {
			// logging only while init is not done or when logging is enabled, and only with a positive max log size
			if ((!Main.initDone || Main.loggingEnabled) && AppMain.preferences != null
					&& Long.parseLong(AppMain.preferences.getString("edit_maxlogsize", "200")) > 0) {
				new Thread(

						new Runnable() {
							@Override
							public void run() {
								try	{ 
									// Opens the file when it is missing, for example after
									// rotation moved to the other index or deleted it;
									// getLogWriter also opens on a null writer.
									if (!logFileExists()) {
										openLogFile();
									}
									Log.d("writeToLog", msg);
									// Date.toGMTString gives a fixed GMT timestamp, so entries
									// read the same whatever the device's time zone.
									getLogWriter().write(new Date().toGMTString()+"   "+msg + "\n");	
									getLogWriter().flush();
								} catch (Exception e1) {		
									// A failed write reopens the file so the next line gets a
									// fresh writer; the line that failed is lost.
									openLogFile();
									Log.e(AppMain.class.getName(),"Error writing to the Log file",e1);
								}
							}
						}).start();		
			}
		} catch (Exception e1) {		
			Log.e(AppMain.class.getName(),"Error writing to the Log file",e1);
		}
	}

	/**
	 * Same as logMessage, except that the logcat line uses the given tag; the file line carries no
	 * tag.
	 */
	public static void logMessageWithTag(final String msg, final String tag) {
		try {
			// logging only while init is not done or when logging is enabled, and only with a positive max log size
			if ((!Main.initDone || Main.loggingEnabled) && AppMain.preferences != null
					&& Long.parseLong(AppMain.preferences.getString("edit_maxlogsize", "200")) > 0) {
				new Thread(

						new Runnable() {
							@Override
							public void run() {
								try	{ 
									if (!logFileExists()) {
										openLogFile();
									}
									Log.d(tag, msg);
									getLogWriter().write(new Date().toGMTString()+"   "+msg + "\n");	
									getLogWriter().flush();
								} catch (Exception e1) {		
									openLogFile();
									Log.e(AppMain.class.getName(),"Error writing to the Log file",e1);
								}
							}
						}).start();		
			}
		} catch (Exception e1) {		
			Log.e(AppMain.class.getName(),"Error writing to the Log file",e1);
		}
	}

	/**
	 * Writes an exception's message and stack trace to the log file on a new thread. An exception
	 * whose message is null is skipped entirely, in logcat and in the file; unlike logMessage, a
	 * failed write does not reopen the file.
	 */
	public static void logException(final Throwable ex) {
		try {
			// logging only while init is not done or when logging is enabled, and only with a positive max log size
			if ((!Main.initDone || Main.loggingEnabled) && AppMain.preferences != null
					&& Long.parseLong(AppMain.preferences.getString("edit_maxlogsize", "200")) > 0) {
				new Thread(

						new Runnable() {
							@Override
							public void run() {
								try	{ 
									// A null exception or a null message leaves the thread without
									// writing anything.
									if (ex != null && ex.getMessage() != null) {
										if (!logFileExists()) {
											openLogFile();
										}
										Log.e("writeToLog", ex.getMessage(), ex);
										// printStackTrace into a StringWriter turns the trace into
										// text that can be appended to the file.
										StringWriter sw = new StringWriter();
										PrintWriter pw = new PrintWriter(sw);
									    ex.printStackTrace(pw);
									    String    sStackTrace = sw.toString();
									    pw.close();
									    
										getLogWriter().write(new Date().toGMTString()+"   EXCEPTION! \n"+ex.getMessage()+"\n" + sStackTrace + "\n");
										getLogWriter().flush();
									}
								} catch (Exception e1) {		
									Log.e(AppMain.class.getName(),"Error writing to the Log file",e1);
								}
							}
						}).start();	
			}
		} catch (Exception e1) {		
			Log.e(AppMain.class.getName(),"Error writing to the Log file",e1);
		}
	}

	/**
	 * Writes on the calling thread, unlike the other log helpers, so the entry is flushed to the
	 * file before the method returns. A null message is written as an empty line, so the stack
	 * trace is still kept.
	 */
	public static void logUnhandledException(final Throwable ex) {
		if (!Main.initDone || Main.loggingEnabled) {
			SharedPreferences prefs = AppMain.preferences;
			if (prefs != null && Long.parseLong(prefs.getString("edit_maxlogsize", "200")) > 0 && ex != null) {	
				try {						
					if (!logFileExists()) {	openLogFile();	}
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
				    ex.printStackTrace(pw);
				    String    sStackTrace = sw.toString();
				    pw.close();						
					getLogWriter().write(new Date().toGMTString()+"   !!!UNHANDLED EXCEPTION!!!\n"+(ex.getMessage()!= null ? ex.getMessage() : "")+"\n" +sStackTrace + "\n");						
					getLogWriter().flush();		
				} catch (Exception ex_) {		
					Log.e(AppMain.class.getName(),"writeUnhandledExceptionToLog - Error writing to the Log file",ex_);
				}
			}
		}
	}

	/**
	 * Opens the file for the current logIndex in append mode, so earlier lines are kept; if
	 * opening fails, logWriter keeps its previous value and the error goes to logcat only.
	 */
	private static void openLogFile() {
		try {
			logFile = new File(AppMain.appContext.getFilesDir(), appDirectory + logIndex + ".log");
			logWriter = new FileWriter(logFile, true);	
		}
		catch(Exception ex)	{  Log.e(AppMain.class.getName(),"Error chcking the Log file",ex);  }
	}

	/**
	 * Opens lazily; returns null only when opening failed, in which case the caller's write throws
	 * and is caught there.
	 */
	private static FileWriter getLogWriter() {
		if (logWriter == null) {
			openLogFile();	
		}
		return logWriter;
	}

	/**
	 * Returns a color for the speed value (depending on config settings)
	 * 
	 * @param speed
	 * @return
	 */
	public static int getSpeedColor(Float speed) {		
		// Thresholds are read as ints from the keys that convertPreferenceValues fills, and a
		// speed equal to a threshold falls into the lower band. With the defaults 50, 100 and 150,
		// a speed of 50 gives the first colour, 120 the third and 151 the last; a null speed
		// throws on unboxing.
		int speedGreen = preferences.getInt("list_speedgreen_new", 50);
		int speedYellow = preferences.getInt("list_speedyellow_new", 100);
		int speedRed = preferences.getInt("list_speedred_new", 150);
		if(speed <= speedGreen)	{ 
			return Color.parseColor("#46b4e7");
		}
		if(speed <= speedYellow) { 
			return Color.parseColor("#0c3f81");
		}
		if(speed <= speedRed) {  
			// Red
			return Color.parseColor("#e21523");
		}	
		return Color.parseColor("#fabe27");
	}

	/**
	 * Returns the size of the database file in MB
	 */
	public static double getDatabaseSizeMb() {
		long size = 0;
		try{
			// The database file name is fixed; a missing file has length 0, so the result is 0 MB
			// then.
			File dbfile = AppMain.appContext.getDatabasePath("EGT.db3");
			size = dbfile.length();
		} catch (Exception ex) {
			Log.e(AppMain.class.getName(), "Error reading the database size", ex);
			return 0;
		}
		// Divides by 1000 twice, so the result is in decimal megabytes: 2,500,000 bytes gives 2.5.
		return (double)size / 1000d / 1000d;
	}

	/**
	 * Takes settings passed in the intent extras and applies language and font scale
	 */
	public static void setConfiguration(Activity activity, Intent intent) {
		// Also fills the shared preferences when no other helper has done so yet.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		// Replaces the shared editor field with a fresh editor on every call.
		preferencesEditor = preferences.edit();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Settings passed in the launching intent overwrite the stored ones; only keys
				// present in the extras are written, and the commit happens before the language
				// and font scale are read below, so those steps already see the new values.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				if (extras.containsKey("settingkey_general_fontscale")) {
					// A key that is present but holds no float stores -1, which the font-scale
					// step below ignores.
					editor.putFloat("settingkey_general_fontscale",
							extras.getFloat("settingkey_general_fontscale", -1.0F));
				}
				if (extras.containsKey("settingkey_general_language")
						&& extras.getString("settingkey_general_language") != null) {
					editor.putString("list_language", extras.getString("settingkey_general_language"));
				}
				if (extras.getString("edit_maxdatabasesize") != null) {
					editor.putString("edit_maxdatabasesize", extras.getString("edit_maxdatabasesize"));
				}
				if (extras.getString("list_unit") != null) {
					editor.putString("list_unit", extras.getString("list_unit"));
				}
				editor.commit();
			}
		}
		// Starts from an empty configuration that only receives the locale and, further down, the
		// font scale.
		Configuration configuration = new Configuration();
		try {
			// The current system language is the default, so with no stored choice the comparison
			// below finds no change.
			String language = preferences.getString("list_language",
					activity.getResources().getConfiguration().locale.getLanguage());
			// The new locale is pushed only when it differs, to the activity's resources and to
			// its base context's resources, so views inflated through either pick it up.
			if (language != null
					&& !activity.getResources().getConfiguration().locale.getLanguage().equals(language.toString())) {
				configuration.locale = new Locale(language.toString());
				activity.getResources().updateConfiguration(configuration, null);
				activity.getBaseContext().getResources().updateConfiguration(configuration, null);
			}
		} catch (Exception e1) {
			Log.e(AppMain.class.getName(), "Error setting a locale", e1);
		}
		try {
			float storedScale = preferences.getFloat("settingkey_general_fontscale", -1.0F);
			if (storedScale > 0.0F) {
				// values above 2 are taken as percent
				float fontScale = configuration.fontScale = Math.min(Math.max(storedScale > 2.0 ? storedScale / 100.0F : storedScale, 0.1F), 10.0F);
				logMessage("setConfiguration config fontScale=" + configuration.fontScale);
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Text sizes in sp are resolved through scaledDensity, so it is set from the
				// chosen scale: at density 2.0 and scale 1.5 it becomes 3.0.
				metrics.scaledDensity = fontScale * metrics.density;
				logMessage("setConfiguration scaledDensity=" + metrics.scaledDensity);
				activity.getResources().updateConfiguration(configuration, metrics);
				activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
			}
		} catch (Exception e1) {
			// A failure here is logged and its message shown as a short toast; the locale step
			// above has already been applied.
			logException(e1);
			Toast.makeText(activity, e1.getMessage(), Toast.LENGTH_SHORT).show();
		}
		logMessage("Current locale: " + activity.getResources().getConfiguration().locale.getLanguage());
	}

	/**
	 * Lists the app version and all preferences, passwords masked
	 */
	public static String getParamsText(Boolean html) {
		// Lines end in <br> for HTML output and in a newline otherwise; html must not be null, as
		// it is unboxed.
		String text = "***PARAMS***" + (html.booleanValue() ? "<br>" : "\n");
		try {
			// If the package info can't be read, only the version line is left out.
			String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
			text = text + "Application version => " + versionName + (html.booleanValue() ? "<br>" : "\n");
		} catch (PackageManager.NameNotFoundException e1) {}
		Map<String, ?> all = preferences.getAll();
		// The do-while calls next() before hasNext(), so the size check is needed to keep an empty
		// preference set from throwing.
		if (all.size() > 0) {
			Iterator<String> iterator = all.keySet().iterator();
			do {
				String key = iterator.next();
				try {
					// Values of the two password keys and the security code are shown as *****;
					// every other value is printed with toString.
					if (!key.equals("edit_password") && !key.equals("securitycode")
							&& !key.equals("edit_password_blackbox")) {
						text = text + key + " => " + all.get(key).toString() + (html.booleanValue() ? "<br>" : "\n");
					} else {
						text = text + key + " => *****" + (html.booleanValue() ? "<br>" : "\n");
					}
				} catch (Exception e1) {}
			} while (iterator.hasNext());
		}
		return text;
	}

	/**
	 * Returns the free space of the system partition
	 */
	public static float getFreeSystemSpace() {
		float availableBlocks;
		int blockSize;
		try {
			// Measures the system partition (root directory), not the data partition that
			// getFreeStorageMb measures.
			StatFs fs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
			availableBlocks = fs.getAvailableBlocks();
			blockSize = fs.getBlockSize();
		} catch (Exception e1) {
			return 0.0F;
		}
		// The product is computed in float, so it can't overflow int; 1,000,000 free blocks of
		// 4096 bytes give 4,096,000,000 / 1024 / 1000 = 4000.
		return availableBlocks * blockSize / 1024.0F / 1000.0F;
	}

	/**
	 * Returns the free space of the data partition, where the database and the log files are, in MB
	 */
	public static double getFreeStorageMb() {
		try {
			// Decimal megabytes like getDatabaseSizeMb, so the two compare directly in
			// isStorageAvailable and exceedsLogSizeLimit; any failure returns 0.
			StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			return (double) fs.getAvailableBytes() / 1000d / 1000d;
		} catch (Exception e1) {
			return 0;
		}
	}

	/**
	 * Drops the reference to the main screen when that screen is destroyed
	 */
	public static void unregister(Activity activity) {
		// Cleared only when the same instance leaves, so a newer map screen that already replaced
		// the field is kept.
		if (mainActivity == activity) {
			mainActivity = null;
		}
	}

	/**
	 * Shows the text as a short toast
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a toast when the data partition is full
	 */
	public static void checkFreeStorage(Context context) {
		try {
			StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			// The toast appears only when no block at all is free; any StatFs failure is treated
			// as full storage and shows the same toast.
			if (fs.getAvailableBlocks() * fs.getBlockSize() == 0L) {
				// The locale is refreshed first so the message appears in the chosen language;
				// localeResources must already have been built by getLocaleManager.
				applyLocaleSettings(context, (Intent) null);
				Toast.makeText(context, localeResources.getString("externalstoragefull"), Toast.LENGTH_SHORT).show();
				Log.w(AppMain.class.getName(), "External storage is full!");
			}
		} catch (Exception e1) {
			applyLocaleSettings(context, (Intent) null);
			Toast.makeText(context, localeResources.getString("externalstoragefull"), Toast.LENGTH_SHORT).show();
			Log.w(AppMain.class.getName(), "External storage is full!");
		}
	}

	/**
	 * Decodes the picture, doubling the sample size after an OutOfMemoryError
	 */
	public static Bitmap getPicture(byte[] data, int inSampleSize, Integer orientation) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of n decodes every n-th pixel in each direction, so the decoded bitmap
			// needs about n² times less memory.
			options.inSampleSize = inSampleSize;
			// The rotation angle comes from the stored orientation, or from the picture's own EXIF
			// data when none is given; see exifRotation.
			return rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), exifRotation(data, orientation));
		} catch (OutOfMemoryError e1) {
			logMessage("getPicture() OutOfMemoryError");
			// On out of memory the decode is retried at double the sample size: 1, 2, 4 and so on
			// up to 128, after which null is returned. Failures of any other kind return null at
			// once.
			if (inSampleSize < 128) {
				return getPicture(data, inSampleSize * 2, orientation);
			}
			return null;
		} catch (Exception e1) {
			return null;
		}
	}
	
	/**
	 * Scale the bitmap to the given width, keeping the aspect ratio
	 * @param bmp
	 * @param scale
	 * @return
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, float scale) {
		try {
			// Both factors are scale divided by the width, so the width becomes scale pixels and
			// the height shrinks by the same factor, keeping the aspect ratio: 400×300 with scale
			// 100 gives factor 0.25 and a 100×75 bitmap.
			float scaleWidth = scale / bmp.getWidth();
			float scaleHeight = scale / bmp.getWidth();
			// When the width already equals scale, the original is returned untouched.
			if(scaleWidth != 1f || scaleHeight != 1f) {
				Bitmap newBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scaleWidth), (int)(bmp.getHeight() * scaleHeight), true);
				// The source is recycled once the copy exists, so callers must not use the bitmap
				// they passed in after a scaled one comes back.
				bmp.recycle();			
				return newBmp;
			}
		} catch(OutOfMemoryError ome) {
		} catch (Exception ex) {
			AppMain.logException(ex);
		}
		
		return bmp;
	}

    
    public static int counter;

    public static ArrayList<Float> floatValues;

    public static boolean loggingEnabled = true;

    public static boolean certificateFlag = true;

            
    private static String dataDirPath;									// Путь к рабочей папке

    
    /**
     * Shows a modal info box built from the shared dialog layout with one close button; failures
     * are only logged.
     */
    public static void showInfoDialog(Context context, String str){       
        try{
        	// The locale is refreshed first so the title and button text come out in the stored
        	// language.
        	applyLocaleSettings(context, (Intent)null);
        	final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
	    	dialog.setContentView(R.layout.dialogex_dialog);
	    	LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.llBorder);
    		
    		// getLocaleManager runs here before localeResources is read directly below, which
    		// builds the shared strings object if it does not exist yet.
    		ll.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
	    	
	    	TextView txt = (TextView)dialog.findViewById(R.id.txtTitle);
	    	txt.setText(localeResources.getString("info_dialog_header"));
	    	
	    	TextView tx = (TextView)dialog.findViewById(R.id.txtMessage);
	    	// toUpperCase makes the check ignore letter case, so text containing <br/> or <BR/> is
	    	// rendered as HTML; showWarningDialog only looks for lower-case br/.
	    	if(str.toUpperCase().contains("BR/")){
	    		tx.setText(Html.fromHtml(str));    		
	    	}else{
	    		tx.setText(str);    			
	    	}
	    	
	    	Button btn = (Button)dialog.findViewById(R.id.button);
	    	btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));

		    btn.setText(localeResources.getString("warning_name_dialog_close"));
		    btn.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v){
		            try{
		                dialog.dismiss();
		            }catch(Exception e){
		                e.printStackTrace();
		            }
		        }
		    });
		    dialog.show();
        }catch(Exception e){
        	logException(e);
        }
    }

    
    /**
     * False when the database exceeds the limit stored in edit_maxdatabasesize, or when it is
     * larger than 90% of the free data space; for example, 500 MB free gives a 450 MB ceiling.
     */
    public static Boolean isStorageAvailable(){
		// The default of Integer.MAX_VALUE as text makes an unset limit impossible to exceed; a
		// non-numeric stored value throws to the caller.
		if(getDatabaseSizeMb() > Double.parseDouble(preferences.getString("edit_maxdatabasesize",Integer.toString(Integer.MAX_VALUE)))) return false;
		if(getDatabaseSizeMb() > (getFreeStorageMb() - ((getFreeStorageMb() * 10) / 100))) return false;
		return true;
	}

    
    /**
     * Rotates, then scales both axes by scaleValue divided by the original width, so a 200 px wide
     * bitmap with scaleValue 50 is scaled by 0.25; a scaleValue of 0 skips the scaling. Any
     * failure returns the input unchanged.
     */
    public static  Bitmap rotateAndScaleBitmap(Bitmap bitmap, float scaleValue, float angel){
        Bitmap result = bitmap;
        try
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(angel);
            if(scaleValue != 0)
            {
                matrix.postScale(scaleValue/ bitmap.getWidth(), scaleValue / bitmap.getWidth());
            }
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (Exception e) { }
        return result;
    }

    
    /**
     * An angle of 0 returns the same object without a copy; otherwise a rotated copy is returned
     * and the input is left as is. Any failure, including a null bitmap with a non-zero angle,
     * returns the input.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angel){
        Bitmap result = bitmap;
        try {
            if(angel != 0){
                Matrix matrix = new Matrix();
                matrix.setRotate(angel);

                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }        
        }
        catch (Exception e) { }
        return result;
    }

    
    public static void sendPicturesByEmail(Context context, String emailAddress, String ccEmailAddress, String subject, String emailText, List<String> pictures)
    {
       final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
       emailIntent.setType("image/*");
       // EXTRA_EMAIL and EXTRA_CC expect string arrays, so each address is wrapped in a
       // one-element array.
       emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});

       emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ccEmailAddress});
       emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
       emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
       
       ArrayList<Uri> uris = new ArrayList<Uri>();
       for (String path : pictures) {
           File file = new File(AppMain.appContext.getFilesDir(), path);

           Uri u = Uri.fromFile(file);
           uris.add(u);
       }
       emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
       
       // The chooser title comes from localeResources, which must already be built.
       context.startActivity(Intent.createChooser(emailIntent, localeResources.getString("sendemail")));
    }

    
    /**
     * Writes the bytes to files/Temp/<pName>.<ext>, with ext png or jpg as detectImageFormat
     * decides, and returns the file; an existing file of that name is overwritten, and any failure
     * returns null.
     */
    public static File writeTempFile(Context context, byte[] data, String pName){    	
    	try{
    		String ext = detectImageFormat(data);
    		    		    	
    		File dir = new File(AppMain.appContext.getFilesDir(), "Temp");
    		// mkdirs creates the Temp folder on first use and does nothing when it exists.
    		dir.mkdirs();
    		
    		File file = new File(dir.getAbsolutePath(), pName + "." + ext);
    		OutputStream os = new FileOutputStream(file);
            os.write(data);
            os.close();
            
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return null;   	    	
    }

    
    /**
     * Reads a picture blob from the Pictures table in 500,000-byte slices, so no single cursor row
     * has to carry the whole image, joins the slices into one array sized from LENGTH(), then
     * decodes it, rotates it by the stored orientation and scales it to scale pixels wide.
     * RoutesService.database must be open; a missing row, an empty blob or a failed decode gives
     * null.
     */
    public static Bitmap loadPictureBitmap(int pictureId, float scale, Boolean thumbnail)
    {    	
    	Bitmap res = null;
    	
    	// thumbnail selects the thumbnail column instead of the picture column; both are read the
    	// same way.
    	String columnName = thumbnail ? "thumbnail" : "picture";
    	
    	byte[] byteArray = null;
        ByteBuffer buffer = null;
        int offset = 0;
        int orientation = 0;
        
        // The blob is read in chunks of 500000 bytes until an empty chunk comes back
        while (true)
        {
        	// SQLite counts blob positions from 1, so the first slice, starting at 0, holds
        	// 499,999 bytes and the next one starts at byte 500,000; the slices therefore join
        	// without gap or overlap.
        	Cursor dbCursor = RoutesService.database
                    .query("SELECT LENGTH(" + columnName + ") AS pictureLength, SUBSTR(" + columnName + "," + String.valueOf(offset)
                                    + ",500000) AS partial, orientation FROM Pictures WHERE id = " + String.valueOf(pictureId));

            if (dbCursor != null && dbCursor.moveToFirst())
            {
                byte[] data = dbCursor.getBlob(dbCursor
                                .getColumnIndexOrThrow("partial"));

                // An empty slice means the offset has passed the end; a zero-length blob gives an
                // empty first slice and so a null result.
                if (data.length == 0)
                {
                    break;
                }

                // The full array is sized once, from the first row, and the orientation is read
                // with it; each ByteBuffer.put then appends the next slice after the previous one.
                if (byteArray == null)
                {
                    byteArray = new byte[dbCursor.getInt(dbCursor
                                    .getColumnIndex("pictureLength"))];
                    buffer = ByteBuffer.wrap(byteArray);
                    orientation = dbCursor.getInt(dbCursor
                            .getColumnIndex("orientation"));
                }

                buffer.put(data);

                dbCursor.close();
                offset += 500000;
            }
            else
            {
                break;
            }
        }
    	
    	if (byteArray != null) {
    		try {
    			// Sample size 1 decodes at full resolution; getPicture doubles it only after
    			// running out of memory.
    			res = scaleBitmap(getPicture(byteArray, 1, orientation), scale);
    		} catch (Exception e) {
	    		logException(e);
	    		logMessage("ERROR: pictureId=" + pictureId);
	    	} 			
    	}
    	
    	return res;
    }

    /**
     * Same sliced read as loadPictureBitmap, for the full picture column, returning the raw bytes;
     * null when no row or an empty blob is found.
     */
    public static byte[] loadPictureBytes(int pictureId)
    {    	    	
    	byte[] byteArray = null;
        ByteBuffer buffer = null;
        int offset = 0;
        
        // The blob is read in chunks of 500000 bytes until an empty chunk comes back
        while (true)
        {
        	Cursor dbCursor = RoutesService.database
                    .query("SELECT LENGTH(picture) AS pictureLength, SUBSTR(picture," + String.valueOf(offset)
                                    + ",500000) AS partial FROM Pictures WHERE id = " + String.valueOf(pictureId));

            if (dbCursor != null && dbCursor.moveToFirst())
            {
                byte[] data = dbCursor.getBlob(dbCursor
                                .getColumnIndexOrThrow("partial"));

                if (data.length == 0)
                {
                    break;
                }

                if (byteArray == null)
                {
                    byteArray = new byte[dbCursor.getInt(dbCursor
                                    .getColumnIndex("pictureLength"))];
                    buffer = ByteBuffer.wrap(byteArray);                    
                }

                buffer.put(data);

                dbCursor.close();
                offset += 500000;
            }
            else
            {
                break;
            }
        }
    		    	    	    	    	
    	return byteArray;
    }

    
	/**
	 * Stores any font scale, language and database size limit passed in the intent's extras, then
	 * switches the context's and the application context's resources to the stored language when
	 * it differs from the current one. With a null intent only the language step runs; the font
	 * scale is stored but not applied here.
	 */
	public static void applyLocaleSettings(Context context, Intent data)
	{		
		if(data != null)
		{
			Bundle bundle = data.getExtras();
			if (bundle != null)
		    {
		    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		                	    	
		    	SharedPreferences.Editor edit = prefs.edit();
		    	
		        // Unlike setConfiguration, the font scale is written even when the extra is
		        // absent, as -1, which setConfiguration then treats as no stored scale.
		        float scale = bundle.getFloat("settingkey_general_fontscale", -1);
		        edit.putFloat("settingkey_general_fontscale", scale);       
	
		        if (bundle.containsKey("settingkey_general_language"))
		        {
		        	if(bundle.getString("settingkey_general_language") != null)
		        		edit.putString("list_language", bundle.getString("settingkey_general_language"));
		        }
		        if(bundle.getString("edit_maxdatabasesize") != null)
		        	edit.putString("edit_maxdatabasesize", bundle.getString("edit_maxdatabasesize")); 
		        
		        edit.commit();	    
		    }
		}        
    
        Locale loc;
        Configuration config = new Configuration();
        
        try
        {  
        	// preferences must already be set; the default is the current language, which makes
        	// the method return without changes.
        	String value = preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage());            	
        	if(value != null){
        		if(context.getResources().getConfiguration().locale.getLanguage().equals(value.toString())) return;
                loc = new Locale(value.toString());
        	}else{
        		return;
        	}            
            config.locale = loc;
            context.getResources().updateConfiguration(config, null);            
            // Both the given context and the application context are updated, so strings read
            // through either use the new language.
            context.getApplicationContext().getResources().updateConfiguration(config, null);            
        }
        catch (Exception e)
        {
            Log.e(AppMain.class.getName(), "Error setting a locale", e);
        }
    }

	
	public static String logFileName;

	
	/**
	 * Чисто внутреннего хранения, папки только самого приложения.
	 */
	private static Boolean logFileExists(){
		try{			
			// The File is built lazily for the current index, so after rotation resets logFile to
			// null this checks the new file.
			if(logFile == null){
				logFile = new File(AppMain.appContext.getFilesDir(), appDirectory + logIndex+".log");
			}
			return logFile.exists();
		}catch(Exception ex){
			Log.e(AppMain.class.getName(), "Error chcking the Log file", ex);
			return false;
		}				
	}

		
	/**
	 * True when any network whose type name is WIFI or MOBILE is connected; other network types
	 * don't count.
	 */
	public static boolean isNetworkConnected(Context context) {
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connMgr.getAllNetworkInfo(); 
		boolean wifi = false;
		boolean mobile = false;
		
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		        if (ni.isConnected()) wifi = true;
		    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		        if (ni.isConnected()) mobile = true;
		}
		return wifi || mobile;
	}

	
	/**
	 * Returns a login ticket for the account, logging in through the single-sign-on endpoint at
	 * most once per successful login|password pair and serving later calls from stringCache. The
	 * caller blocks while a worker thread performs the login. On failure it returns null and sets
	 * lastErrorCode: -10000 for an unconfirmed account, the server's code for other failures, and
	 * -1 with lastErrorMessage for exceptions.
	 */
	public static String fetchAuthToken(final String login, final String password, boolean allow401) {
		String result = null;
		// Key for stringCache, one entry per login and password pair.
		String cacheKey = login + "|" + password;
		
		if (stringCache.get(cacheKey) == null)
		{
			final String file = ssoUrl + "login.json";			
			
			try {
				final String finalLogin = login;
				final String finalPassword = password;
				
				// Reset before the thread starts so the wait loop can't pick up the answer of an
				// earlier call.
				loginResult = null;
				
				// Any exception in the login becomes an empty response object, so the field is
				// always set and the wait below always ends.
				Thread t = new Thread(new Runnable() {						
					public void run() {
						try {
							loginResult = AuthClient.login(finalLogin, finalPassword, file);
						} catch(Exception e) {
							loginResult = new AuthClient.LoginResponse();
						}
					}
				});
				t.start();
				
				// Waits until the login thread has stored its result
				while (loginResult == null) {
					// Polls every 100 ms; the wait has no limit of its own and lasts as long as
					// the login call takes.
					Thread.sleep(100);					
				}

				// fail with the account status UNCONFIRMED maps to -10000, which
				// ticketErrorMessage turns into the unconfirmed-account text with the name filled
				// in.
				if (loginResult.error.equals("fail")) {
					if (loginResult.accStatus.equals("UNCONFIRMED")) {						
						lastErrorCode = -10000;
					} else {						
						// A non-numeric code throws and ends in the -1 branch below.
						lastErrorCode = Integer.parseInt(loginResult.code);
					}

					return null;
				}

				// Only successful tickets are stored, so a failed login is tried again on the next
				// call.
				stringCache.put(login + "|" + password, loginResult.ticket);
				
				result = stringCache.get(cacheKey);

			} catch(Exception e) {
				lastErrorCode = -1;
				lastErrorMessage = e.getMessage();
				return null;
			}
		} else {
			result = stringCache.get(cacheKey);
		}

		return result;
	}

   
    /**
     * POSTs an empty body to the register endpoint for this device's serial, authorised with the
     * ticket from fetchAuthToken, and on a JSON code of 0 sends the stored device name through
     * setDeviceName. Any other code is kept in pendingRequestId for registrationErrorMessage;
     * exceptions store -1 and the message in registerErrorMessage. The request runs on the calling
     * thread, so the main thread must not call this.
     */
    public static boolean registerDevice(String login, String password) {
    	try {
        	
    		long oldBytes_rx = 0;
    		long oldBytes_tx = 0;

    	    try {
    	    	
    			// Traffic is measured with TrafficStats for the uid passed as Main.selectedIndex,
    			// read before and after the call; if TrafficStats can't be loaded the counters
    			// stay 0 and the call goes on.
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
    			
    	    } catch(NoClassDefFoundError e) {
    	    	logException(e);
    	    }
    	    
    	    
    		String serial = SerialManager.getSerial();    	
    		String url = ServerConfig.baseUrl + "/api/device/" + serial + "/register";
    		// OkHttp requires a body for POST, so an empty one is given.
    		RequestBody requestBody = RequestBody.create(null, new byte[0]);
    		Request request = new Request.Builder()
    			.url(url)
    			.method("POST", requestBody)
    			.addHeader("Authorization", fetchAuthToken(login, password, false))
    			.build();
    		Response response = getHttpClient().newCall(request).execute();
    		InputStream inputStream;
    			
    		inputStream = response.body().byteStream();    	        
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		{
    			byte[] buf = new byte[4096];
    			
    			// Reads the whole body into memory in 4 KB chunks before parsing it as JSON.
    			while (true) {
    					
    				int count = inputStream.read(buf);				
    				if (count == -1) {						
    					break;
    				}				
    				baos.write(buf, 0, count);
    			}
    		}
    			
    		JSONObject result = new JSONObject(baos.toString());
    		response.close();
    		
    		try {
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
        	} catch(NoClassDefFoundError e) {
        	    logException(e);
        	}

        	// The difference of the before and after counters is the traffic of this call,
        	// recorded under the given label.
        	TrafficMonitor.recordTraffic("registerWithInViu()", oldBytes_rx, oldBytes_tx);
    		
    		// optInt gives 0 for a missing code as well, so a reply without a code counts as
    		// success.
    		if (result.optInt("code") == 0) {
    			String name = preferences.getString("edit_myownname", "");
        		// setDeviceName's own result does not change what this method returns.
        		setDeviceName(name, login, password);
    			return true;
    		}
    		
    		pendingRequestId = result.optInt("code");
    		return false;
    		
    	} catch(Exception e) { 		
    		pendingRequestId = -1;
    		registerErrorMessage = e.getMessage();
    		logException(e);
    		return false;
    	}
    }

    
    /**
     * Asks the server whether this device's serial is registered and returns true when the JSON
     * code is 0. The GET runs on a worker thread while the caller polls the three-state flag every
     * 100 ms. When the request fails, the buffer is null or partial, the parse below throws, and
     * the failure is reported as code -1.
     */
    public static boolean isDeviceRegistered(final String finalLogin, final String finalPassword) {
    	try {
        	// Both handoff fields are reset first, so the wait can't end on a previous call's
        	// result.
        	deviceRequestSucceeded = null;
        	deviceResponseBuffer = null;
        	
        	long oldBytes_rx = 0;
    		long oldBytes_tx = 0;
    	    try {    	    	
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);    			
    	    } catch(NoClassDefFoundError e) {
    	    	logException(e);
    	    }
    	    
    	    
        	String serial = SerialManager.getSerial();
        	    	        	
    		String url = ServerConfig.baseUrl + "/api/device/" + serial;
    		    		
    		final Request request = new Request.Builder()
    			.url(url)
    			.addHeader("Authorization", fetchAuthToken(finalLogin, finalPassword, false))
    			.build();
    		    		
    		Thread t = new Thread(new Runnable() {
    			public void run()
                {
                    try
                    {
                    	Response response = getHttpClient().newCall(request).execute();
                		
                		InputStream inputStream;
                			
                		inputStream = response.body().byteStream();
                		                			
                		deviceResponseBuffer = new ByteArrayOutputStream();
                		{
                			byte[] buf = new byte[4096];
                			
                			while (true) {                			
                				int count = inputStream.read(buf);
                			
                				if (count == -1) {
                					break;
                				}
                			
                				deviceResponseBuffer.write(buf, 0, count);
                			}
                		}
                		
                		response.close();
                		
                		// Set last, after the whole body has been copied, so the waiting thread
                		// reads a complete buffer.
                		deviceRequestSucceeded = true;
                    }
                    catch (Exception e)
                    {
                    	deviceRequestSucceeded = false;                    	
                    }
                }
            });
    		t.start();
    		
    		while (deviceRequestSucceeded == null) {
    		    Thread.sleep(100);
    		}
    		
    		JSONObject result = new JSONObject(deviceResponseBuffer.toString());
    		
    		try {
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
        	} catch(NoClassDefFoundError e) {
        	    logException(e);
        	}

        	TrafficMonitor.recordTraffic("isRegisteredWithInviu()", oldBytes_rx, oldBytes_tx);
    		
    		if (result.optInt("code") == 0) {
    			return true;
    		}
    		
    		pendingRequestId = result.optInt("code");
    		return false;
    		
    	} catch(Exception e) { 		
    		pendingRequestId = -1;
    		registerErrorMessage = e.getMessage();
    		logException(e);
    		return false;
    	}
    }

    
    /**
     * Sends a GET to the unregister endpoint for this device's serial; HTTP 200 alone counts as
     * success, without reading the body. For any other status the body's JSON code decides: 0
     * still counts as success, any other code is kept in pendingRequestId, and exceptions store
     * -1. Traffic is recorded on both paths.
     */
    public static boolean unregisterDevice(String login, String password){
    	try {
        	
    		long oldBytes_rx = 0;
    		long oldBytes_tx = 0;

    	    try {
    	    	
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
    			
    	    } catch(NoClassDefFoundError e){
    	    	logException(e);
    	    }
    	    
    	    
    		String serial = SerialManager.getSerial();
    		        	
    		String url = ServerConfig.baseUrl + "/api/device/" + serial + "/unregister";
    		Request request = new Request.Builder()
    			.url(url)
    			.addHeader("Authorization", fetchAuthToken(login, password, false))
    			.build();
    		
    		Response response = getHttpClient().newCall(request).execute();
    		
    		if (response.code() == 200) {
    			
    			try {
        			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
        			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
            	} catch(NoClassDefFoundError e) {
            	    logException(e);
            	}

            	TrafficMonitor.recordTraffic("unRegisterWithInViu()", oldBytes_rx, oldBytes_tx);
    			
    			response.close();
    			return true;
    		}
    		
    		InputStream inputStream = response.body().byteStream();    	        	
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		{
    			byte[] buf = new byte[4096];
    			
    			while (true) {					
    				int count = inputStream.read(buf);				
    				if (count == -1) {					
    					break;
    				}				
    				baos.write(buf, 0, count);
    			}
    		}
    		
    		JSONObject result = new JSONObject(baos.toString());
    		
    		response.close();
    		
    		try {
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
        	} catch(NoClassDefFoundError e) {
        	    logException(e);
        	}

        	TrafficMonitor.recordTraffic("unRegisterWithInViu()", oldBytes_rx, oldBytes_tx);
    		
    		if (result.optInt("code") == 0) {
    			return true;
    		}
    		
    		pendingRequestId = result.optInt("code");
    		return false;
    		
    	} catch(Exception e) { 		
    		pendingRequestId = -1;
    		registerErrorMessage = e.getMessage();
    		logException(e);
    		return false;
    	}
    }

    
    /**
     * Sends the device's attribute set back with its name replaced: it first fetches the current
     * attributes, changes attributes.name, then POSTs the whole object as JSON. On HTTP 200 it
     * clears the edit_myownname_changed flag and returns true; an empty login or password also
     * clears the flag but returns false without any request.
     */
    public static boolean setDeviceName(String name, String login, String password) {
    	try {
        	
    		long oldBytes_rx = 0;
    		long oldBytes_tx = 0;

    	    try {
    	    	
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
    			
    	    } catch(NoClassDefFoundError e) {
    	    	logException(e);
    	    }
    	    
    	    
    		if (login.equals("")||password.equals("")) {
    			SharedPreferences.Editor edit = preferences.edit();
    	    	edit.remove("edit_myownname_changed");
    	    	edit.commit();
    			return false;
    		}
    				
    		// If fetching fails, attrs is null and the next line throws; the exception is logged
    		// and false returned.
    		JSONObject attrs = fetchDeviceAttributes(login, password);
    		((JSONObject)attrs.get("attributes")).put("name", name);
    		        	
    		String url = ServerConfig.baseUrl + "/api/device/" + SerialManager.getSerial() + "/attributes";
    		MediaType json = MediaType.parse("application/json; charset=utf-8");    
    		RequestBody requestBody = RequestBody.create(json, attrs.toString());
    		Request request;
    		
    		request = new Request.Builder()
    			.url(url)
    			.addHeader("Authorization", fetchAuthToken(login, password, false))
    			.addHeader("Accept", "application/json")
				.addHeader("Content-type", "application/json;charset=utf8")
    			.post(requestBody)
    			.build();
    		
    		Response response = getHttpClient().newCall(request).execute();
    		// Only a 200 reply clears the changed flag, so a failed update is still marked as
    		// pending.
    		if (response.code() == 200) {
    			SharedPreferences.Editor edit = preferences.edit();
    	    	edit.remove("edit_myownname_changed");
    	    	edit.commit();
    	    	
    	    	try {
        			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
        			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
            	} catch(NoClassDefFoundError e){
            	    logException(e);
            	}

            	TrafficMonitor.recordTraffic("setNameOnInViu()", oldBytes_rx, oldBytes_tx);
    	    	
    	    	return true;
    		}        		
    		response.close();
    		
    	} catch(Exception e)
    	{
    		   Log.e("AppMain", "Error during serial getting", e);
    		   logException(e);

    	}
    	return false;
    }

        
    /**
     * Maps a login error code to a localized message: known codes get their own string, -1 prefers
     * the stored exception text, -10000 fills the account name into the unconfirmed-account text,
     * and unknown codes get the generic text with the code appended. It clears lastErrorCode, so
     * the next registrationErrorMessage call no longer routes here.
     */
    public static String ticketErrorMessage(Context context, Integer code, String name) {	    
	    String result = null;

	    lastErrorCode = null;

	    if (code != null) {
		    switch(code) {
		    case -1:
			    if (lastErrorMessage != null) {
				    result = lastErrorMessage;
			    } else {
				    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
				    errorMsg += "\n" + localeResources.getString("error_code") + code;
				    result = errorMsg;
			    }
			    break;
		    case 1:
			    result = localeResources.getString("ticketerror_1");
			    break;
		    case 2:
			    result = localeResources.getString("ticketerror_2");
			    break;
			    
	    	case 4:
	    		result = localeResources.getString("ticketerror_4");
			    break;
	    		
	    	case -10000:
	    		// fromHtml followed by toString keeps the text of the HTML string and drops its
	    		// tags.
	    		result = Html.fromHtml(localeResources.getFormattedString("ticketerror_4_unconfirmed", null, name)).toString();
	    		break;
		    
		    case 26:
			    result = localeResources.getString("ticketerror_26");
			    break;
	    	case 3:
			    result = localeResources.getString("ticketerror_3");
			    break;
	
	    	case 30:
			    result = localeResources.getString("ticketerror_30");
			    break;
	
		    case 5:
			    result = localeResources.getString("ticketerror_5");
			    break;
		    default:
			    // Example: code 7 yields the generic text, a line break, the error_code label and
			    // 7.
			    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
			    errorMsg += "\n" + localeResources.getString("error_code") + code;
			    result = errorMsg;
			    break;
		    }
		} else {
			// A null code gives the generic text without a code.
			String errorMsg = localeResources.getString("ticketerror_unexpected_error");
		    result = errorMsg;
		}

	    return result;
	}

		
	/**
	 * Login errors take precedence: when fetchAuthToken left a code in lastErrorCode, the ticket
	 * message is returned instead. Otherwise the registration code, normally the one kept in
	 * pendingRequestId, is mapped to a message and pendingRequestId is cleared.
	 */
	public static String registrationErrorMessage(Context context, Integer code, String name) {
	    String result = null;
	    if (lastErrorCode != null) {
		    return ticketErrorMessage(context, lastErrorCode, name);
	    } else if (code != null) {
		    pendingRequestId = null;
		    switch(code) {
		    case -1:
			    // -1 shows the exception text stored by the register methods when there is one.
			    if (registerErrorMessage != null) {
				    result = registerErrorMessage;
			    } else {
				    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
				    errorMsg += "\n" + localeResources.getString("error_code") + code;
				    result = errorMsg;
			    }
			    break;
		    case 1001:
			    result = localeResources.getString("registerdeviceinviu_error_1001");
			    break;
		    case 5000:
		    	result = localeResources.getString("registerdeviceinviu_error_5000");
			    break;
		    case 5002:
			    result = localeResources.getString("registerdeviceinviu_error_5002");
			    break;
		    case 5003:
			    result = localeResources.getString("registerdeviceinviu_error_5003");
			    break;
		    case 5004:
			    result = localeResources.getString("registerdeviceinviu_error_5004");
			    break;
		    case 5007:
			    result = localeResources.getString("registerdeviceinviu_error_5007");
			    break;
		    case 5008:
			    result = localeResources.getString("registerdeviceinviu_error_5008");
			    break;		    	    
		    default:
			    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
			    errorMsg += "\n" + localeResources.getString("error_code") + code;
			    result = errorMsg;	        
			    break;
		    }
	    } else {
	    	result = localeResources.getString("ticketerror_unexpected_error");
	    	    
	    }
	    return result;
	}

		
	/**
	 * Reads a whole file into one array sized from its length and throws when fewer bytes arrive
	 * than the length promised.
	 */
	public static byte[] readFileBytes(File file) throws IOException
	{
	    // Open file
	    InputStream input = new FileInputStream(file);

	    // Get file length
	    int length = (int) file.length();

	    // Create there array
	    byte[] bytes = new byte[length];

	    // Load all bytes
	    int offset = 0;
	    int count = 0;

	    // read may return fewer bytes than asked, so it loops until the array is full or the
	    // stream ends with -1.
	    while ((offset < length) && (count = input.read(bytes, offset, length - offset)) >= 0)
	    {
	        offset += count;
	    }

	    // Check if was the error?
	    if (offset < length)
	        throw new IOException("Could not completely read file " + file.getName());

	    // Close
	    input.close();

	    // Return array
	    return bytes;
	}

	/**
	 * Editor shared by saveSelectedFriends, loadBlackBoxes and handleAppTypeChange; the last two
	 * use it without creating it, so it must have been set before they run.
	 */
	public static SharedPreferences.Editor prefsEditor;

    /**
     * Its keys are the ids of the selected friends; saveSelectedFriends stores those keys and
     * clearBlackboxFriends removes entries.
     */
    public static HashMap<Integer, Integer> friendImageResIds;

    /**
     * Friends in this set get the states 1 and 3 from getFriendVisibilityState.
     */
    public static HashSet<Integer> visibleFriendIds = new HashSet<>();

    /**
     * Guard of loadBlackBoxes, true while a load is running.
     */
    private static Boolean blackBoxLoading;

    /**
     * Empty after a good load; otherwise a localized message, the HTTP status as text, or the
     * exception message.
     */
    public static String blackBoxError;

    /**
     * Cleared at the start of each load in loadBlackBoxes and set only by a 401 reply.
     */
    public static boolean locationUpdates;

    /**
     * Fetches the attributes of this device
     * @param login     account login
     * @param password  account password
     * @return  parsed attributes, or null on error
     */
    public static JSONObject fetchDeviceAttributes(String login, String password) {
		// Fetches this device's attribute object from the server with a ticket from fetchAuthToken
		// and records the traffic; any failure is logged and null returned.
		try {
	        long rxBytes = 0, txBytes = 0;
            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
            } catch (java.lang.NoClassDefFoundError e) {
                logException(e);
            }

			String urlStr = ServerConfig.baseUrl + "/api/device/" + SerialManager.getSerial() + "/attributes";

			Request request = new Request.Builder()
					.url(urlStr)
					.addHeader("Authorization", AppMain.fetchAuthToken(login,  password, false))
					.build();

			// Reads the whole body into memory in 4 KB chunks before parsing it.
			InputStream inViuResponse = AppMain.getHttpClient().newCall(request).execute().body().byteStream();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();

	        int read = 0;
	        byte[] buffer = new byte[4096];
	            while ((read = inViuResponse.read(buffer)) != -1) {
	                baos.write(buffer, 0, read);
	        }

            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
            } catch (java.lang.NoClassDefFoundError e) {
                logException(e);
            }
	        TrafficMonitor.recordTraffic("retrieveDeviceParameters()", rxBytes, txBytes);

	        // A body that isn't valid JSON throws here and ends in the null return below.
	        JSONObject result = new JSONObject(baos.toString());

			return result;
		}
		catch (Exception e) {
			Log.e("AppMain", "Error during serial getting", e);
			logException(e);
		}

		return null;
	}

	/** Check if a Wi-Fi connection exists or is being established
	 *
	 * @param context   Application context
	 * @return  true if connected or connecting
	 */
	public static boolean isNetworkConnected2(Context context) {
		// Only Wi-Fi counts here, and CONNECTING is accepted too, so a link still being set up
		// returns true; any error, such as no Wi-Fi info on the device, gives false.
		boolean result = false;

		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (info.getState() == NetworkInfo.State.CONNECTED)||(info.getState() == NetworkInfo.State.CONNECTING);
		}
		catch (Exception ex) {
		}

		return  result;
	}

	/** Show database size warning dialog
	 * @param context   Activity that shows the dialog
	 */
	public static void showDatabaseSizeWarning(final Activity context) {
		// Builds the same dialog layout as showInfoDialog; closing it leads to the database size
		// setting: on the options screen the size dialog opens directly, elsewhere the options
		// screen is started with the showdatabasesize extra.
		final Dialog dlgAlert = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dlgAlert.setContentView(R.layout.dialogex_dialog);

		LinearLayout llBorder = (LinearLayout) dlgAlert.findViewById(R.id.llBorder);
		// getLocaleManager runs here before localeResources is read directly for the title.
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		((TextView) dlgAlert.findViewById(R.id.txtTitle)).setText(localeResources.getString("warning"));
		String messageStr = AppMain.getLocaleManager().getString("exceeddatabasesizemessage");
		TextView txtMessage = (TextView) dlgAlert.findViewById(R.id.txtMessage);
		// Only the lower-case form br/ switches the message to HTML.
		if (messageStr.contains("br/")) {
			txtMessage.setText(Html.fromHtml(messageStr));
		}
		else {
			txtMessage.setText(messageStr);
		}

		Button button = (Button) dlgAlert.findViewById(R.id.button);
		button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		button.setText(localeResources.getString("warning_name_dialog_close"));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An exact class match, so a subclass of Options takes the intent path instead.
				if (context.getClass() == Options.class)
					Options.showMaxDatabaseSizeDialog(context, localeResources.getString("maxdatabasesize"));
				else {
					Intent i = new Intent(context, Options.class);
					i.putExtra("showdatabasesize", true);
					context.startActivity(i);
				}
				try {
					dlgAlert.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		dlgAlert.show();
	}

	/**
	 * True when no package with the name given in the call is installed; the lookup throws
	 * NameNotFoundException for a missing package.
	 */
	public static boolean isInviuNotInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo("de.talrovik.android.inviu", 0 );
			return false;
		} catch(PackageManager.NameNotFoundException notFound ) {
			return true;
		}
	}

    /**
     * Keeps the log within edit_maxlogsize megabytes by alternating between two files, each
     * allowed half the limit: when the current file reaches its half, the other file is deleted
     * and becomes the current one. With the default of 200, each file may grow to 100,000,000
     * bytes, so both together stay near 200 MB. A missing current file just drops the writer.
     */
    private static void rotateLogFile(boolean force) {
		try {
			File f = new File(appContext.getFilesDir(), appDirectory + logIndex + ".log");
			if (f.exists()) {
                long fileSize = f.length();
                // Its result is ignored; the call matters because it lowers edit_maxlogsize to 90%
                // of free storage when needed, and the next line reads the setting again.
                AppMain.exceedsLogSizeLimit(AppMain.preferences.getString("edit_maxlogsize", "200"));
				// limit is given in MB and shared by the two log files
				if (fileSize >= Long.parseLong(AppMain.preferences.getString("edit_maxlogsize", "200")) * 1E06 / 2.0) {
					if (logIndex == 1) {
                        // Normal switch from 1 to 2: file 2 is deleted first, so writing starts on
                        // an empty file.
                        if (!force) {
                            File temp = new File(appContext.getFilesDir(), appDirectory + (logIndex + 1) + ".log");
                            temp.delete();
                            logIndex = 2;
                            logFile = null;
                            // Closing and nulling the writer makes the next log line open the new
                            // file through getLogWriter.
                            if (logWriter != null) {
								logWriter.close();
                                logWriter = null;
                            }
						} else {
							// Forced pass, the first tick after start, when logIndex is 1 again:
							// file 2 is kept and checked by the recursive call, so a run that
							// stopped while writing file 2 continues there if it has room, and
							// moves back to 1 with file 1 deleted if it is full too. The recursion
							// ends because the index-2 branch never recurses.
							logIndex = 2;
							logFile = null;
							if (logWriter != null) {
								logWriter.close();
								logWriter = null;
							}
							rotateLogFile(force);
						}
                    } else if (logIndex == 2) {
                        // From 2 back to 1: file 1, the older one, is deleted before writing
                        // resumes there.
                        File temp = new File(appContext.getFilesDir(), appDirectory + (logIndex - 1) + ".log");
                        temp.delete();
						logIndex = 1;
						logFile = null;
						if (logWriter != null) {
							logWriter.close();
                            logWriter = null;
						}
                    }
                }
            } else {
				// The current file no longer exists, so the writer is dropped and the next line
				// creates the file again.
				logFile = null;
                if (logWriter != null) {
                    logWriter.close();
                    logWriter = null;
                }
            }
            // Cleared only after a pass without exception, so the forced handling repeats until
            // one pass succeeds.
            isBusy = false;
        } catch(Exception ex) {
			logException(ex);
        }
	}

    /**
     * Stores the keys of friendImageResIds as a comma-and-space separated list under
     * listOfSelectedFriends, in the map's iteration order, not sorted; keys 3 and 8 give "3, 8" or
     * "8, 3", and an empty or null map stores an empty string.
     */
    public static void saveSelectedFriends() {
        // The shared editor is created here on first use.
        if (AppMain.prefsEditor == null)
            AppMain.prefsEditor = AppMain.preferences.edit();

        String friendList = "";
        if (friendImageResIds != null)
            if (friendImageResIds.size() > 0) {
            Iterator<Integer> it = friendImageResIds.keySet().iterator();
            while (it.hasNext()) {
                int frId = it.next();
                if (!friendList.equals("")) {
                    friendList += ", ";
                }
                friendList += frId;
            }
        }
        AppMain.prefsEditor.putString("listOfSelectedFriends", friendList);
        AppMain.prefsEditor.commit();
    }

    // maxVisibilityTime is in seconds
    public static int getFriendVisibilityState(Context context, int friendId, long lastTime, Integer ignition, Integer maState, Integer maxVisibilityTime) {

        // Result is 0 to 3: 2 is added when the friend counts as current, 1 when the friend is in
        // visibleFriendIds. A maximum of 0 means 10 minutes; a null maximum throws on unboxing.
        if (maxVisibilityTime == 0) // [sec]
            maxVisibilityTime = 10 * 60; // 10 minutes

        // Converted once to milliseconds, so 600 s becomes 600,000 ms; the int product overflows
        // only for limits above about 24 days.
        maxVisibilityTime *= 1000; // [msec]

        // With ignition reported on, the friend counts as current exactly when maState is 1,
        // whatever the time of the last report.
        if (ignition != null && ignition != 0) {
            if (maState != null && maState == 1)
                return AppMain.visibleFriendIds.contains((Integer) friendId) ? 3 : 2;
            else
                return AppMain.visibleFriendIds.contains((Integer) friendId) ? 1 : 0;
        }

        // With ignition off or unknown, the last report decides: with a 600 s limit, a report from
        // 5 minutes ago counts as current and gives 2, or 3 when the friend is in the visible set;
        // one from 15 minutes ago gives 0 or 1.
        if (lastTime + maxVisibilityTime >= (new Date()).getTime())
            return AppMain.visibleFriendIds.contains((Integer) friendId) ? 3 : 2;
        else
            return AppMain.visibleFriendIds.contains((Integer)friendId) ? 1 : 0;
    }

    /**
     * Fetches the last known positions of the account's tracked devices and hands the reply to
     * importFriendRecords. Returns true when the feature toggle is off or the server answered 200,
     * even when the content was skipped as invalid; returns false with blackBoxError set on any
     * other status or exception. A call that finds a load marked running and is not forced clears
     * the flag and returns false, so the call after it proceeds. Network I/O runs on the calling
     * thread.
     */
    public static Boolean loadBlackBoxes(Context context, String login, String password, Boolean force, Boolean isOldDataImport) {
        try {
            // The default is true, so the load is skipped only when the toggle has been stored as
            // false.
            if (!AppMain.preferences.getBoolean("toggle_inviuPro", true))
                return true;

            AppMain.logMessage("AppMain.getBlackBoxes(): TRY");

            // skip if a load is already running and not forced
            if (blackBoxLoading == true && !force) {
                blackBoxError = "";
                blackBoxLoading = false;
                return false;
            }

            long rxBytes = 0, txBytes = 0;
            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
            } catch (NoClassDefFoundError e) {
                AppMain.logException(e);
            }

            AppMain.logMessage("AppMain.getBlackBoxes(): START");

            // Set here and cleared on every path out of the method below, including failures.
            blackBoxLoading = true; // force put it to true
            locationUpdates = false;

            // Production endpoint; replaced by the test host while Main.initDone is false, the
            // same switch the static block uses for the other hosts.
            String urlStr = "https://www.tracking-service.example/mm/query-last-positions";

            if (!Main.initDone) {
                urlStr = "https://test.tracking-service.example/mm/query-last-positions";
            }

            // The credentials travel in the form body on every call; the remaining fields are
            // fixed values sent as they are.
            FormBody formBody = new FormBody.Builder()
            .add("login", login)
            .add("password", password)
            .add("refreshLimit", "0")
            .add("clientName", "gps_suite")
            .add("clientVer", "1.46")
            .add("version", "abbr2")
            .add("addAttr", "nlr")
            .build();

            Request request = new Request.Builder()
                    .url(urlStr)
                    .post(formBody)
                    .build();

            Response response = AppMain.getHttpClient().newCall(request).execute();

            // The body is unpacked only when the server labels it application/x-gzip; a reply
            // without a Content-Type header makes equals throw, and the load ends as failed.
            String contentType = response.header("Content-Type");
            ResponseBody responseBody = response.body();
            InputStream inViuResponse = responseBody.byteStream();
            if (contentType.equals("application/x-gzip")) {
                inViuResponse = new GZIPInputStream(inViuResponse);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int read = 0;
            byte[] buffer = new byte[4096];
            while ((read = inViuResponse.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            // The response is closed before its status is read below; code() is a stored value and
            // still works on a closed response.
            response.close();

            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
            } catch (NoClassDefFoundError e) {
                AppMain.logException(e);
            }
            TrafficMonitor.recordTraffic("getBlackboxes()", rxBytes, txBytes);

            if (response.code() == 200) {

                AppMain.logMessage("AppMain.getBlackBoxes():\n" + baos.toString());

                // A reply that looks like an HTML page or an error page is not parsed as binary
                // records, yet the call still counts as a success.
                if (baos.size() > 0  &&  !baos.toString().contains("</html>")  &&  !(baos.toString().contains("Status Code:"))) {
                    importFriendRecords(context, baos.toByteArray(), isOldDataImport);
                } else {
                    AppMain.logMessage("AppMain.getBlackBoxes(): INVALID CONTENT!");
                }

                blackBoxError = "";
                blackBoxLoading = false; // we've made blackbox call, release it
                // A 200 reply turns on the preference flag that shows this feature's settings, any
                // other status turns it off.
                AppMain.prefsEditor.putBoolean("show_inViuPro_preference", true);
                AppMain.prefsEditor.commit();

                return true;
            } else {
                AppMain.prefsEditor.putBoolean("show_inViuPro_preference", false);
                AppMain.prefsEditor.commit();

                // 401 gets the credentials message and also sets locationUpdates; other statuses
                // are stored as their number, for example "503".
                if (response.code() == 401) {
                    locationUpdates = true;
                    blackBoxError = localeResources.getString("ticketerror_26");
                }
                else
                    blackBoxError = Integer.toString(response.code());
            }
        }
        catch(UnknownHostException ex) {
            // Host lookup failures and timeouts both map to the no-connection message.
            blackBoxError = localeResources.getString("check_credentials_noconnection");
            logException(ex);
        } catch(SocketTimeoutException ex) {
            blackBoxError = localeResources.getString("check_credentials_noconnection");
            logException(ex);
        } catch (Exception ex) {
            blackBoxError = ex.getMessage();
            logException(ex);
        }
        blackBoxLoading = false; // something was wrong, release anyway
        return false;
    }

    /**
     * Parses the binary reply record by record: a 7-byte serial, a 4-byte time that is 0 when no
     * position follows, then, only for a non-zero time, two 4-byte coordinate values, one accuracy
     * byte and one speed byte, then a text line of comma-separated details up to a newline. Each
     * record creates or updates a friend row, stores position and address, starts the geonote
     * check and reloads that friend on a new thread. Numbers are read as signed big-endian values
     * through BigInteger.
     */
    private static void importFriendRecords(final Context context, byte[] response, Boolean isOldDataImport) {

        ArrayList<String> serials = new ArrayList<String>();
        int pos = 0;
        String serial = "";
        byte[] ser = new byte[7];
        Long ts = null;
        Double ew = null, ns = null;
        Integer acc = 0, canSpeed = 0;
        byte[] byteArr = null;

        // Opens the database itself when no service instance has set it, since this may run
        // without the service.
        if (RoutesService.database == null)
            RoutesService.database = new RouteDatabase();

        while (pos < response.length) { // read record
            String route = null;

            // BigInteger reads the 7 bytes as a signed big-endian number; bytes 00 00 00 00 00 01
            // 02 give the serial "258".
            ser[0] = response[pos++];
            ser[1] = response[pos++];
            ser[2] = response[pos++];
            ser[3] = response[pos++];
            ser[4] = response[pos++];
            ser[5] = response[pos++];
            ser[6] = response[pos++];
            serial = Long.toString(new BigInteger(ser).longValue());

            Log.e("", "serial = " + serial);
            serials.add(serial);

            byteArr = new byte[4];
            byteArr[0] = response[pos++];
            byteArr[1] = response[pos++];
            byteArr[2] = response[pos++];
            byteArr[3] = response[pos++];
            // A zero time marks a record without a position: those fields are not in the data
            // then, so the reader moves straight on to the text line.
            if (new BigInteger(byteArr).longValue() == 0) {
                ts = null;
                ns = null;
                ew = null;
                acc = null;
            } else {
                // Seconds are turned into milliseconds for storage.
                ts = new BigInteger(byteArr).longValue() * 1000;

                byteArr = new byte[4];
                byteArr[0] = response[pos++];
                byteArr[1] = response[pos++];
                byteArr[2] = response[pos++];
                byteArr[3] = response[pos++];
                ns = (Double)(new BigInteger(byteArr).doubleValue());

                byteArr = new byte[4];
                byteArr[0] = response[pos++];
                byteArr[1] = response[pos++];
                byteArr[2] = response[pos++];
                byteArr[3] = response[pos++];
                ew = (Double)(new BigInteger(byteArr).doubleValue());

                // Masked with 0xFF so accuracy runs from 0 to 255; the speed byte below is not
                // masked and so runs from -128 to 127.
                acc = (Integer)(response[pos++] & 0xFF);

                // canSpeed
                canSpeed = (Integer)(int)response[pos++];
            }

            ArrayList<Byte> byArr = new ArrayList<Byte>();
            // Collects bytes up to the newline (0x0A) or the end of the data; the newline itself
            // is skipped below.
            while (pos < response.length && (char)response[pos] != 0x0A) {
                byArr.add(response[pos]);
                pos++;
            }
            pos++; // the line end
            // The byte list is copied into a primitive array for the String constructor.
            Byte[] byteArr2 = new Byte[byArr.size()];
            byArr.toArray(byteArr2);
            byteArr = new byte[byArr.size()];
            for (int i = 0; i < byteArr2.length; i++) {
                byteArr[i] = byteArr2[i];
            }

            String name, subject, callNumber, smsNumber, nick;
            try {
                String infoStr = null;
                try {
                     // UTF8 is a Java alias of UTF-8, so the fallback to the platform charset runs
                     // only if that charset is missing.
                     infoStr = new String(byteArr, "UTF8");
                } catch (UnsupportedEncodingException ex) {
                    infoStr = new String(byteArr);
                }
                Log.e("", infoStr);

                // split on commas that are not escaped by a backslash
                String[] tokens = infoStr.split("(?<!\\\\)[,]{1}");
                // Token 0 is skipped; tokens 1 to 6 are name, route text, subject, call number,
                // nick and SMS number, each with backslashes removed and trimmed. Example: the
                // line x,Van 3,,Sub,123,V3,456 gives the name Van 3 (V3) and the SMS text 123,
                // 456.
                name = tokens[1].replace("\\", "").trim();
                // get route as well
                route = tokens[2].replace("\\", "").trim();
                subject = tokens[3].replace("\\", "").trim();
                callNumber = tokens[4].replace("\\", "").trim();
                nick = tokens[5].replace("\\", "").trim();
                smsNumber = tokens[6].replace("\\", "").trim();

                if (nick.length() > 0)
                    name += " (" + nick + ")";

                if (callNumber.length() > 0)
                    smsNumber = callNumber + ", " + smsNumber;
            }
            catch (Exception ex) {
                // A short or unreadable line makes the serial the name and leaves the other fields
                // empty; route keeps whatever was parsed before the failure.
                name = "" + serial;
                subject = "";
                smsNumber = "";
                nick = "";
            }

            Long rowid;
            // -1 means no friend with this serial exists yet, so a new row is inserted.
            if ((rowid = RoutesService.database.findFriendIdBySerial(serial)) == -1) { // insert new friend
                Log.e("", "serial2 = " + serial);
                rowid = RoutesService.database.insertFriend(name, subject, smsNumber, null, null, "", 1, serial, 1, null, 1, nick);
            }
            else {
                // Existing friends are updated only during an old-data import; empty fields are
                // passed as null.
                if (isOldDataImport) {
                    String n = !name.equals("") ? name : null;
                    String sbj = !subject.equals("") ? subject : null;
                    String sms = !smsNumber.equals("") ? smsNumber : null;
                    RoutesService.database.updateFriend(rowid.intValue(), n, sbj, sms, null, null, "", 1, serial, 1, nick);
                }
            }

            // Position work happens only for records that carried a position.
            if (ts != null) {
                try {
                    String sql;
                    // The previous coordinates are read before the update below, so the geonote
                    // check sees the old and the new position; a friend without a row gives 0,0 as
                    // old position.
                    sql = "SELECT lat, lng FROM Friends WHERE ID = " + rowid.intValue();
                    Cursor c = RoutesService.database.query(sql);
                    double oldLat = 0, oldLng = 0;
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        oldLat = c.getDouble(c.getColumnIndex("lat"));
                        oldLng = c.getDouble(c.getColumnIndex("lng"));
                    }
                    c.close();
                    double[] oldCoords = {oldLat, oldLng};
                    // Stored values divided by 100,000 give degrees, so 4812345 becomes 48.12345;
                    // the value read second (ew) is put first.
                    double[] nwCoords = {(double)ew / 100000, (double)ns / 100000};
                    // The check runs on its own thread and reads the geonotes while this loop
                    // continues.
                    checkGeonotesEntryExit(context, rowid.intValue(), oldCoords, nwCoords);
                } catch (Exception ex) {
                    Log.e("ERROR", ex.getMessage(), ex);
                }

                RoutesService.database.updateFriendLocation(rowid.intValue(), ts, (double)ew / 100000, (double)ns / 100000, acc, canSpeed, 0);
                // route holds the raw text of token 2; it stays null when the details line failed
                // before reaching it.
                if (route != null) {
                    if (route.length() > 0) {
                        // Drops the first character of the route text before splitting it.
                        route = route.substring(1, route.length());

                        // parse slash-separated address parts, first part is the country code
                        String[] sep = route.split("/");
                        try {
                            if (route.length() > 0) {
                                String address = "";
                                boolean preSpace= false;
                                boolean postSpace = false;
                                // Builds an address from slash-separated parts in the order 3,
                                // space, 4, comma, 1, space, 2, comma, country name of part 0,
                                // skipping parts that are missing. Example: DE/12345/Town/Main
                                // St/5 gives Main St 5, 12345 Town, Germany when the app language
                                // is English.
                                if (sep.length > 3) {
                                    address += sep[3];
                                    preSpace = true;
                                }
                                if (sep.length > 4) {
                                    if (preSpace) {
                                        address += " ";
                                        preSpace = false;
                                    }
                                    address += sep[4];
                                    postSpace = true;
                                }
                                if (sep.length > 1) {
                                    if (preSpace || postSpace) {
                                        address += ", ";
                                        postSpace = false;
                                        preSpace = false;
                                    }
                                    address += sep[1];
                                    postSpace = true;
                                }
                                if (sep.length > 2) {
                                    if (preSpace || postSpace) {
                                        address += " ";
                                        postSpace = false;
                                        preSpace = false;
                                    }
                                    address += sep[2];
                                    postSpace = true;
                                }
                                if (sep.length > 0) {
                                    if (preSpace || postSpace) {
                                        address += ", ";
                                        postSpace = false;
                                        preSpace = false;
                                    }
                                    // Part 0 is shown as a country name in the stored app
                                    // language; a code the platform does not know is shown as
                                    // given.
                                    address += (new Locale("", sep[0])).getDisplayCountry(new Locale(preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage())));
                                }
                                route = address;
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The address is saved even when formatting failed, in raw form with its first
                    // character removed.
                    RoutesService.database.updateFriendAddress(rowid.intValue(), route);
                }
            }

            try {
                final String fromSerial = serial;
                // Each record starts its own thread that reloads the friend by serial, so reloads
                // run alongside parsing and alongside each other.
                new Thread(new Runnable() {
                    public void run() {
                        Main.loadFriends(context, RoutesService.database.findFriendIdBySerial(fromSerial).intValue());
                    }
                }).start();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Creates an account through the signup endpoint. An empty name falls back to the stored own
     * name, or to a single space when that is empty too; an empty group name falls back to the
     * login. The language sent is the stored app language, or the system one when none is stored.
     * Exceptions pass to the caller.
     */
    public static AuthClient.SignupResponse signUp(Context context, String login, String password, String name, String groupName, String deviceName, String simNumber) throws Exception {
        if (name.equals(""))
            if (AppMain.preferences.getString("edit_myownname", "").equals(""))
                name = " ";
            else
                name = AppMain.preferences.getString("edit_myownname", "");

        return AuthClient.signup(login, password, name, groupName.equals("") ? login : groupName, deviceName, simNumber,
                AppMain.preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage()), ssoUrl + "signup.json");
    }

    /**
     * Maps signup error codes to localized text; an unknown code gives the generic text plus the
     * code, a null code the generic text alone.
     */
    public static String getSignupErrorMessage(Context context, Integer errorCode) {
        String result = localeResources.getString("signupuser_error_unexpected_error");

        if (errorCode != null)
            switch (errorCode.intValue()) {
                case 8:
                    result = localeResources.getString("signupuser_error_8");
                    break;
                case 9:
                    result = localeResources.getString("signupuser_error_9");
                    break;
                case 10:
                    result = localeResources.getString("signupuser_error_10");
                    break;
                case 11:
                    result = localeResources.getString("signupuser_error_11");
                    break;
                case 12:
                    result = localeResources.getString("signupuser_error_12");
                    break;
                case 13:
                    result = localeResources.getString("signupuser_error_13");
                    break;
                case 14:
                    result = localeResources.getString("signupuser_error_14");
                    break;
                case 18:
                    result = localeResources.getString("signupuser_error_18");
                    break;
                case 21:
                    result = localeResources.getString("signupuser_error_21");
                    break;
                case 27:
                    result = localeResources.getString("signupuser_error_27");
                    break;
                default:
                    result += "\n" + localeResources.getString("error_code") + errorCode;
            }
        return result;
    }

	public static Double storedValue;

	/**
	 * Points of the route that loadBlackboxRoute loaded for friendId; emptied when that friend is
	 * removed or a load ends without a route.
	 */
	public static ArrayList<RoutePoint> routeItems;

	/**
	 * Friend whose route is loaded; 0 means none, and loadBlackboxRoute then loads nothing.
	 */
	public static int friendId;

	public static Date startDate;

	public static boolean optionEnabled = true;

	private static boolean recordingControl;

	/**
	 * Reset to 0 when the tracked friends are cleared.
	 */
	public static int batteryLevel;

	public static HashMap<Integer, String> friendNames;

	public static HashMap<Integer, Bitmap> bitmapById;

	public static HashMap<Integer, Integer> countById;

	public static HashMap<Integer, GeoPoint> friendPositions;

	/**
	 * The last three sensor samples, oldest first, shifted along by pushSensorSample.
	 */
	public static float[] orientationValues;

	// Caps the stored max log size at 90% of the free storage
	public static boolean exceedsLogSizeLimit(String maxLogSize) {
		// Example: with 1000 MB free the cap is 900, so a stored 1200 is rewritten as "900" and
		// true returned, while a stored 200 is left alone and false returned; a non-numeric
		// setting throws.
		if (Long.parseLong(maxLogSize) > getFreeStorageMb()
				- ((getFreeStorageMb() * 10) / 100)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("edit_maxlogsize",
					Integer.toString((int) (getFreeStorageMb() - ((getFreeStorageMb() * 10) / 100))));
			editor.commit();
			return true;
		}
		return false;
	}

	/**
	 * Draws a friend's picture into a bitmap the size of the frame image, cropped centrally to
	 * fill its area, then overlays a frame chosen by iBlinkDarkColor: 0 red, 1 red glow, 2 blue, 3
	 * blue glow, any other value red, null none. Returns null for a null picture or when memory
	 * runs out.
	 */
	public static Bitmap createFriendBitmap(Context context, Bitmap bm, Integer iBlinkDarkColor,
			boolean bBitmapShouldBeDrawnUpon) {
		try {
			Drawable myMarkerOverlay;
			Resources res = context.getResources();
			float density = res.getDisplayMetrics().density;
			// A border of 3 dp in pixels, for example 9 px at density 3.
			int border = (int) (density * 3);

			Bitmap bframe = null;
			Bitmap returnBitmap = null;
			if (bm != null) {

				// The blue frame only supplies the output size here.
				bframe = ((BitmapDrawable) (localeResources.getDrawable("icon_frame_blue"))).getBitmap();

				returnBitmap = Bitmap.createBitmap(
						bframe.getWidth(),
						bframe.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(returnBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
				Rect dstRect = new Rect(0, 0, bframe.getWidth(), bframe.getHeight());
				// bBitmapShouldBeDrawnUpon decides which rectangle the crop is computed for: false
				// crops for the inset area, true for the full frame, while the picture is drawn
				// into the inset area either way.
				if (bBitmapShouldBeDrawnUpon == false)
					dstRect = new Rect(border, border, bframe.getWidth() - border, bframe.getHeight()
							- border);
				Rect cropRect = scaleRectCentered(srcRect, dstRect);
				if (bBitmapShouldBeDrawnUpon == true)
					dstRect = new Rect(border, border, bframe.getWidth() - border, bframe.getHeight()
							- border);

				canvas.drawBitmap(bm, cropRect, dstRect, paint);

				if (iBlinkDarkColor != null) {
					if(iBlinkDarkColor == 0)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_red");
					else if(iBlinkDarkColor == 1)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_red_glow");
					else if(iBlinkDarkColor == 2)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_blue");
					else if(iBlinkDarkColor == 3)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_blue_glow");
					else
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_red");
					Bitmap decorationOverlayBitmap = ((BitmapDrawable)myMarkerOverlay).getBitmap();
					canvas.drawBitmap(decorationOverlayBitmap,  new Rect(0, 0, bframe.getWidth(), bframe.getHeight()), new Rect(0,
						0, bframe.getWidth(), bframe.getHeight()), paint);
				}

			}
			return returnBitmap;
		} catch (OutOfMemoryError er) {
			logMessage("createFriendBitmap() OutOfMemoryError");
			return null;
		}

	}

	
/**
 * Returns the centred part of original that has the bound's aspect ratio, ready as the source
 * rectangle of a centre crop. Both scale factors are taken and the larger one shrinks the scaled
 * size back, so one side keeps its full length and the other is cut. Example: original 0,0,200,100
 * and bound 100×100 give dx 0.5, dy 1 and max 1, a scaled 100×100, and so 50,0,150,100 around the
 * centre 100,50.
 */
public static Rect scaleRectCentered(Rect original, Rect boundRect) {
		
		try{
			
			float dx = (float)boundRect.width() / (float)original.width();
			float dy = (float)boundRect.height() / (float)original.height();
			float max =  dx > dy ? dx: dy;
			
			Rect matrixScaledTarget = new Rect(
					(int)(original.left * dx), (int)(original.top * dy), (int)(original.right * dx), (int)( original.bottom * dy)); 
			return new Rect(
					(int)(original.centerX() - ((matrixScaledTarget.width() / 2) / max)), 
					(int)(original.centerY() - ((matrixScaledTarget.height() / 2) / max)), 
					(int)(original.centerX() + ((matrixScaledTarget.width()/2) / max)), 
					(int)(original.centerY() + ((matrixScaledTarget.height()/2) / max)));
			
		}catch (Exception e) {
			return original;
		}

	}

	// Bytes 1 to 3 of a PNG header spell "PNG"; anything else counts as jpg
	private static String detectImageFormat(byte[] data) {
		// Data shorter than 4 bytes throws inside the try and counts as jpg.
		String format = "jpg";
		try {
			String mid = "";
			for (int i = 1; i < 4; i++) {
				mid += (char) data[i];
			}
			mid = mid.toLowerCase();
			if (mid.equals("png"))
				format = mid;
		} catch (Exception ex) {
		}
		return format;
	}

	/**
	 * Shows the recording-limit warning once: status 1 shows it and stores 2, so later calls do
	 * nothing until the status is set to 1 again.
	 */
	public static void showRecordingLimitWarning(Context c) {
		if (preferences.getInt("uploadlimitstatus", 0) == 1) {
			showWarningDialog(c, localeResources.getString("recordinglimit_message"));
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("uploadlimitstatus", 2);
			editor.commit();
		}
	}

	/**
	 * Shows a warning with one close button in the shared currentDialog slot; a new dialog is
	 * built only when none is showing, so a warning raised while one is open is dropped. All
	 * failures are swallowed.
	 */
	public static void showWarningDialog(final Context c, String message) {

		try {

			if (currentDialog == null || (currentDialog != null && !currentDialog.isShowing())) {
				// The locale is refreshed first, and getLocaleManager runs before localeResources
				// is read directly for the title.
				applyLocaleSettings(c, null);

				currentDialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
				currentDialog.setContentView(R.layout.dialogex_dialog);

				LinearLayout llBorder = (LinearLayout) currentDialog.findViewById(R.id.llBorder);
				llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable(
						"editroute_border"));

				TextView t = (TextView) currentDialog.findViewById(R.id.txtTitle);
				t.setText(AppMain.localeResources.getString("warning"));

				TextView tMsg = (TextView) currentDialog.findViewById(R.id.txtMessage);
				// Only the lower-case form br/ switches the message to HTML.
				if(message.contains("br/"))
				{
					tMsg.setText(Html.fromHtml(message));
				}
				else
				{
					tMsg.setText(message);
				}

				Button b = (Button) currentDialog.findViewById(R.id.button);
				b.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable(
						"button_cancel"));
				b.setText(AppMain.localeResources.getString("warning_name_dialog_close"));
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							currentDialog.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				currentDialog.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shifts the three-sample window one place towards the start and puts the newest sample last.
	 */
	static public void pushSensorSample(float sample){
		orientationValues[0] = orientationValues[1];
		orientationValues[1] = orientationValues[2];
		orientationValues[2] = sample;
	}

	// Returns 0 unless the last three samples are all above 0.25, else the latest sample
	static public float getStableSensorValue() {
		// Example: samples 0.3, 0.4 and 0.5 give 0.5, while 0.3, 0.2 and 0.5 give 0, since all
		// three must exceed 0.25.
		if (orientationValues[0] > 0.25 && orientationValues[1] > 0.25 && orientationValues[2] > 0.25){
			return orientationValues[2];
		}
		else
			return 0;

	}

	/**
	 * Removes every friend marked blackbox=1 from the in-memory maps, the saved selection and the
	 * database, deletes all friend-to-geonote links, resets the trackable position id and the
	 * battery level, and refreshes the trackable-position widget. When the loaded route belongs to
	 * one of them, friendId becomes 0 and routeItems is emptied.
	 */
	static public void clearBlackboxFriends() {

		if (RoutesService.database == null)
			RoutesService.database = new RouteDatabase();

		Cursor allFriends = RoutesService.database
				.query("SELECT ID FROM Friends WHERE blackbox=1");

		if (allFriends != null) {

			if (allFriends.getCount() > 0) {
				allFriends.moveToFirst();

				do {

					AppMain.friendImageResIds.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					// The selection is saved after each removal, so the stored list always matches
					// friendImageResIds.
					AppMain.saveSelectedFriends();
					AppMain.friendNames.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.bitmapById.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.countById.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.friendPositions.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));

					if (AppMain.friendId == allFriends.getInt(allFriends
							.getColumnIndex("ID"))) {

						AppMain.friendId = 0;
						AppMain.routeItems.clear();
					}

				} while (allFriends.moveToNext());

			}

			allFriends.close();

		}

		// This deletes every friend-to-geonote link, not only those of the removed friends.
		RoutesService.database
				.execute("DELETE FROM FriendsToGeonote");

		RoutesService.database.execute("DELETE FROM Friends WHERE blackbox=1");

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("trackablePositionId", 0);
		editor.commit();

		AppMain.batteryLevel = 0;

		// The widget is refreshed through appContext, so onCreate must have run.
		AppMain.updateTrackablePositionWidget(appContext);
	}

	/**
	 * On a new thread, compares the stored appType with the current one, 1 when Main.initDone is
	 * set and 2 otherwise. When a different non-zero value was stored, the tracked friends are
	 * cleared and, if tracking credentials are stored, devices and positions are loaded again as
	 * an old-data import. The current type is stored at the end, so this work happens once per
	 * switch; a stored 0 only records the type.
	 */
	static public void handleAppTypeChange(final Context c) {
		new Thread(new Runnable() {
			public void run() {
				if (preferences.getInt("appType", 0) != 0)
					if (preferences.getInt("appType", 0) != (Main.initDone ? 1
							: 2)) {

						clearBlackboxFriends();

						if (!preferences.getString("edit_username_blackbox",
								"").equals("")
								&& !preferences.getString(
										"edit_password_blackbox", "")
										.equals("")) {

							ServerConfig.fetchDevices(c,
									preferences.getString(
											"edit_username_blackbox", ""),
									preferences.getString(
											"edit_password_blackbox", ""), true);
                            loadBlackBoxes(c, preferences.getString("edit_username_blackbox", ""), preferences.getString("edit_password_blackbox", ""), true, true);
						}

					}

				// prefsEditor must have been created before, as it is used here without a check.
				AppMain.prefsEditor.putInt("appType", Main.initDone ? 1 : 2);
				AppMain.prefsEditor.commit();
			}
		}).start();

	}

	/**
	 * On a new thread, tests one friend's move from locationA to locationB against each geonote
	 * that is not the device's own, has a radius above zero, has not been displayed or expired,
	 * and is active for today's weekday and time range. The centre is the linked POI, else the
	 * linked picture, else the note's own position; a missing POI or picture gives 0,0. A crossing
	 * raises a notification when an unexecuted link for that friend and direction exists.
	 */
	static public void checkGeonotesEntryExit(final Context c, final int friendId,
			final double[] locationA, final double[] locationB) {
		new Thread(new Runnable() {
			public void run() {
				applyLocaleSettings(c, null);

				Cursor cursorGeonotes = null;

				try {

					Date currentDate = new Date();

					// activatedUntil of -1 means no end; otherwise the note stays in while its end
					// time in milliseconds has not passed.
					String SQLString = "select * from Geonotes WHERE myGeonotes=0 AND radius>0 AND displayed<>1 AND "
							+

							"(" + "activatedUntil=-1 OR " + "activatedUntil>=" + currentDate.getTime()
							+ ")"

					;

					cursorGeonotes = RoutesService.database.query(SQLString);

					if (cursorGeonotes != null && cursorGeonotes.getCount() != 0) {
						cursorGeonotes.moveToFirst();

						do {
							if (Geonotes.isActiveOn(
									cursorGeonotes.getString(cursorGeonotes
											.getColumnIndex("activatedDays")),
									currentDate)
									&& Geonotes.isWithinTimeRange(
											cursorGeonotes.getString(cursorGeonotes
													.getColumnIndex("activatedFrom")),
											cursorGeonotes.getString(cursorGeonotes
													.getColumnIndex("activatedTo")),
											currentDate)) {

								double lat, lng, radius;
								String name;
								name = cursorGeonotes.getString(cursorGeonotes
										.getColumnIndex("Name"));
								boolean isMyGeonotes =
								    cursorGeonotes.getInt(cursorGeonotes.getColumnIndex("myGeonotes")) == 1;

								if (cursorGeonotes.getColumnIndex("poiID") == -1
										|| cursorGeonotes
												.getInt(cursorGeonotes
														.getColumnIndex("poiID")) == 0) {

									if (cursorGeonotes
											.getColumnIndex("pictureID") == -1
											|| cursorGeonotes.getInt(cursorGeonotes
													.getColumnIndex("pictureID")) == 0) {

										if (isMyGeonotes) {
											lat = emptyLocation.getLatitude();
											lng = emptyLocation.getLongitude();
										} else {
											lat = cursorGeonotes
													.getDouble(cursorGeonotes
															.getColumnIndex("lat"));
											lng = cursorGeonotes
													.getDouble(cursorGeonotes
															.getColumnIndex("lng"));
										}

									} else {
										Cursor cursorPicture = RoutesService.database
												.query("SELECT lat, lng FROM Pictures WHERE ID="
														+ cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("pictureID")));

										if (cursorPicture != null) {

											if (cursorPicture.getCount() > 0) {
												cursorPicture.moveToFirst();

												lat = cursorPicture
														.getDouble(cursorPicture
																.getColumnIndex("lat"));
												lng = cursorPicture
														.getDouble(cursorPicture
																.getColumnIndex("lng"));
											} else {
												lat = 0;
												lng = 0;
											}

											cursorPicture.close();

										} else {
											lat = 0;
											lng = 0;
										}

									}

								} else {
									Cursor cursorPOI = RoutesService.database
											.query("SELECT lat, lng FROM Poi WHERE ID="
													+ cursorGeonotes
															.getInt(cursorGeonotes
																	.getColumnIndex("poiID")));

									if (cursorPOI != null) {

										if (cursorPOI.getCount() > 0) {
											cursorPOI.moveToFirst();

											lat = cursorPOI
													.getDouble(cursorPOI
															.getColumnIndex("lat"));
											lng = cursorPOI
													.getDouble(cursorPOI
															.getColumnIndex("lng"));
										} else {
											lat = 0;
											lng = 0;
										}

										cursorPOI.close();

									} else {
										lat = 0;
										lng = 0;
									}
								}
								// The stored radius is doubled before it is compared with the
								// distances.
								radius = cursorGeonotes.getDouble(cursorGeonotes
										.getColumnIndex("radius")) * 2;

								float[] distFromGeonotesLocationToLocationA = new float[1];
								distFromGeonotesLocationToLocationA[0] = 0;
								float[] distFromGeonotesLocationToLocationB = new float[1];
								distFromGeonotesLocationToLocationB[0] = 0;

								// distanceBetween writes the distance in metres into element 0 of
								// the array.
								Location.distanceBetween(lat, lng,
									locationA[0], locationA[1],
									distFromGeonotesLocationToLocationA);

								Location.distanceBetween(lat, lng,
									locationB[0], locationB[1],
									distFromGeonotesLocationToLocationB);

								SimpleDateFormat dateFormater = new SimpleDateFormat(
										"HH:mm");

								// Entry means A outside and B inside the doubled radius; a
								// position exactly on the boundary counts as neither, so it raises
								// no event.
								if (radius < distFromGeonotesLocationToLocationA[0]
										&& radius > distFromGeonotesLocationToLocationB[0]
										&& cursorGeonotes
												.getInt(cursorGeonotes
														.getColumnIndex("Enter")) == 1) {
									// Only a link for this friend, this geonote, the entry
									// direction and not yet executed qualifies.
									Cursor cursorFriendsToGeonotes = RoutesService.database
											.query("select * from FriendsToGeonote WHERE friendId="
													+ friendId
													+ " AND geonoteId="
													+ cursorGeonotes
															.getInt(cursorGeonotes
																	.getColumnIndex("ID"))
													+ " AND enter=1 AND executed=0");

									if (cursorFriendsToGeonotes != null) {

										if (cursorFriendsToGeonotes.getCount() > 0) {
											cursorFriendsToGeonotes
													.moveToFirst();

											Cursor cursorFriend = RoutesService.database
													.query("select * from Friends WHERE ID="
															+ friendId);

											if (cursorFriend != null
													&& cursorFriend.getCount() != 0) {
												cursorFriend.moveToFirst();

												// With displayType 0 the link is marked executed, so
												// the same entry notifies only once; other display
												// types notify on every crossing.
												if (cursorGeonotes
														.getInt(cursorGeonotes
																.getColumnIndex("displayType")) == 0)
													RoutesService.database
															.updateFriendToGeonoteState(
																	cursorGeonotes
																			.getInt(cursorGeonotes
																					.getColumnIndex("ID")),
																	cursorFriendsToGeonotes
																			.getInt(cursorFriendsToGeonotes
																					.getColumnIndex("ID")),
																	true);

												// Passing the geonote id makes a tap on the
												// notification open the map screen with that id.
												showStatusNotification(
														c,
														AppMain.localeResources.getString("geonotes_statusbar_alarm"),
														AppMain.localeResources
																.getFormattedString("geonotes_statusbar_message",
																		null,
																		name,
																		AppMain.localeResources
																				.getString("geonotes_statusbar_message_entered"),
																		RouteDatabase.friendDisplayName(cursorFriend)),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("soundAlert")),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("ID")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("message")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("soundFilePath")),
														-1);
											}

											cursorFriend.close();
										}

										cursorFriendsToGeonotes.close();
									}
								} else if (radius > distFromGeonotesLocationToLocationA[0]
										&& radius < distFromGeonotesLocationToLocationB[0]
										&& cursorGeonotes
												.getInt(cursorGeonotes
														.getColumnIndex("Leave")) == 1) {
									// Exit is the mirror case, A inside and B outside, and needs a
									// link for the leave direction (enter=0).
									Cursor cursorFriendsToGeonotes = RoutesService.database
											.query("select * from FriendsToGeonote WHERE friendId="
													+ friendId
													+ " AND geonoteId="
													+ cursorGeonotes
															.getInt(cursorGeonotes
																	.getColumnIndex("ID"))
													+ " AND enter=0 AND executed=0");

									if (cursorFriendsToGeonotes != null) {

										if (cursorFriendsToGeonotes.getCount() > 0) {
											cursorFriendsToGeonotes
													.moveToFirst();

											Cursor cursorFriend = RoutesService.database
													.query("select * from Friends WHERE ID="
															+ friendId);

											if (cursorFriend != null
													&& cursorFriend.getCount() != 0) {
												cursorFriend.moveToFirst();

												if (cursorGeonotes
														.getInt(cursorGeonotes
																.getColumnIndex("displayType")) == 0)
													RoutesService.database
															.updateFriendToGeonoteState(
																	cursorGeonotes
																			.getInt(cursorGeonotes
																					.getColumnIndex("ID")),
																	cursorFriendsToGeonotes
																			.getInt(cursorFriendsToGeonotes
																					.getColumnIndex("ID")),
																	true);

												showStatusNotification(
														c,
														AppMain.localeResources.getString("geonotes_statusbar_alarm"),
														AppMain.localeResources
																.getFormattedString("geonotes_statusbar_message",
																		null,
																		name,
																		AppMain.localeResources
																				.getString("geonotes_statusbar_message_left"),
																		RouteDatabase.friendDisplayName(cursorFriend)),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("soundAlert")),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("ID")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("message")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("soundFilePath")),
														-1);
											}

											cursorFriend.close();
										}

										cursorFriendsToGeonotes.close();
									}
								}
							}
						} while (cursorGeonotes.moveToNext());
					}

				} catch (Exception ex) {
					logException(ex);
				} finally {
					if (cursorGeonotes != null)
						try {
							cursorGeonotes.close();
						} catch (Exception ex) {
						}
				}
			}
		}).start();
	}

	/**
	 * Posts a notification on the app channel and returns its id. A geonote id other than -1 makes
	 * a tap open the map screen with that id; otherwise a job id opens the messages screen, so
	 * callers must pass one of the two. With soundAlert 1 it plays the default notification sound
	 * or the named file from files/Sound, and a non-blank detail message also opens a separate
	 * dialog screen with message and details.
	 */
	public static int showStatusNotification(Context c, String title,
			String message, int soundAlert, int indarkGeonotesID,
			String darkDetailMessage, String soundFilePath, int indarkJobID) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(ns);

		Notification notification = null;
		Intent notificationIntent = null;
		PendingIntent intent = null;
		int geonotesID = -1;
		geonotesID = indarkGeonotesID;
		int jobID = -1;
		jobID = indarkJobID;

		if (geonotesID != -1) {
			notificationIntent = new Intent(c, Main.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("geonotesId", geonotesID);
		} else if (jobID != -1) {
			notificationIntent = new Intent(c, Messages.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("jobId", jobID);
		}

		// Each call takes a new id, used as request code and notification id, so a new
		// notification never replaces an earlier one.
		notificationId++;
		intent = PendingIntent.getActivity(c, notificationId,
				notificationIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (geonotesID != -1)
		{
			notification = new NotificationCompat.Builder(
					c, "inViuRoutesChannel")
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(R.drawable.notification).build();
		}
		else if (jobID != -1)
		{
			notification = new NotificationCompat.Builder(
					c, "inViuRoutesChannel")
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(R.drawable.notification_messenger).build();
		}

		notification.contentIntent = intent;
		// Removed when tapped; vibration and lights use the system defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// soundFilePath must not be null when soundAlert is 1; an empty path selects the default
		// sound.
		if (soundAlert == 1 && soundFilePath.equals(""))
			playSound(c, (String) null,
					RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		else if (soundAlert == 1 && !soundFilePath.equals(""))
			playSound(c, soundFilePath, (Uri) null);

		mNotificationManager.notify(notificationId, notification);

		if (!darkDetailMessage.trim().equals("")) {
			Intent i = new Intent(c, NonUIAlertDialog.class);
			i.putExtra("type", NonUIAlertDialog.DialogType.STATUSDIALOG);
			i.putExtra("title", title);

			// Newlines in the detail text become <br/>, matching the <br/> that joins message and
			// details.
			darkDetailMessage = darkDetailMessage.replace("\n", "<br/>");
			i.putExtra("message",
					message + "<br/>" + darkDetailMessage);

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		}
		return notificationId;
	}

	static public void cancelNotification(Context c, int id) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(ns);
		// Removes the notification posted under that id, as returned by showStatusNotification.
		mNotificationManager.cancel(id);
	}

    public static Double cachedDouble;

    public static boolean flagI = true;

    private static MediaPlayer player;

    /**
     * True while checkOwnGeonotes' thread runs; cleared in its finally block.
     */
    public static Boolean checkingOwnGeonotes = false;

    /**
     * True while checkOtherGeonotes' thread runs; cleared in its finally block.
     */
    public static Boolean checkingOtherGeonotes = false;

    /**
     * Set after startRecording has started the recorder, cleared by stopRecording and by a failed
     * start.
     */
    public static boolean isNavigating;

    /**
     * File name of the last recording started: the current time in milliseconds plus .3gpp.
     */
    public static String pendingMessage;

    /**
     * This and the three fields below are derived by setLocationAccuracy.
     */
    public static long locationUpdateInterval;

    public static long locationUpdateMinTime;

    public static long elapsedMillis;

    public static long idleMillis;

    /**
     * On a new thread, tests the device's own geonotes (myGeonotes=1) against every friend that
     * has a position and another serial: distances are measured from each friend to the device's
     * previous and current positions, so an event fires when the device moves into or out of the
     * doubled radius around a friend. The link's enter flag must match the direction found, and
     * displayType 0 marks the link executed.
     */
    public static void checkOwnGeonotes(final Context context, final double[] lastLocation, final double[] location){
        new Thread(new Runnable() {
            public void run() {
                applyLocaleSettings(context, null);
                // Cleared in the finally block, so it stays true only while this thread runs.
                AppMain.checkingOwnGeonotes = true;
                if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
                Cursor listGeoObject = null;
                try{
                    float[] distanceLast = {0};
                    float[] distance = {0};
                    SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm");
                    Date date = new Date();
                    listGeoObject = RoutesService.database.query("select * from Geonotes WHERE myGeonotes=1 AND radius>0 AND displayed<>1 AND (activatedUntil=-1 OR activatedUntil>="+date.getTime()+")");
                    if (listGeoObject != null && listGeoObject.getCount() != 0) {
                        listGeoObject.moveToFirst();
                        do{
                            if (Geonotes.isActiveOn(listGeoObject.getString(listGeoObject.getColumnIndex("activatedDays")), date) && Geonotes.isWithinTimeRange(listGeoObject.getString(listGeoObject.getColumnIndex("activatedFrom")), listGeoObject.getString(listGeoObject.getColumnIndex("activatedTo")), date)){
                                String name = listGeoObject.getString(listGeoObject.getColumnIndex("Name"));
                                double radius = listGeoObject.getDouble(listGeoObject.getColumnIndex("radius")) * 2;
                                // Friends at 0,0 and the row with the device's own serial are left
                                // out.
                                Cursor listFriends = RoutesService.database.query("select * from Friends WHERE lat<>0 AND lng<>0 AND serial<>" + SerialManager.getSerial());
                                if (listFriends != null && listFriends.getCount() != 0) {
                                    listFriends.moveToFirst();
                                    do{
                                        // Links for both directions are fetched; the enter column
                                        // is compared below with the crossing found.
                                        Cursor listPersistent = RoutesService.database.query("select * from FriendsToGeonote WHERE friendId=" + listFriends.getInt(listFriends.getColumnIndex("ID")) + " AND geonoteId=" + listGeoObject.getInt(listGeoObject.getColumnIndex("ID")) + " AND executed=0");
                                        if (listPersistent != null){
                                            if (listPersistent.getCount() > 0) {
                                                listPersistent.moveToFirst();
                                                distanceLast[0] = 0;
                                                distance[0] = 0;
                                                Location.distanceBetween(listFriends.getDouble(listFriends.getColumnIndex("lat")), listFriends.getDouble(listFriends.getColumnIndex("lng")), lastLocation[0], lastLocation[1], distanceLast);
                                                Location.distanceBetween(listFriends.getDouble(listFriends.getColumnIndex("lat")), listFriends.getDouble(listFriends.getColumnIndex("lng")), location[0], location[1], distance);
                                                // Example: a stored radius of 100 gives 200 m, so a
                                                // friend 250 m from the last position and 150 m from
                                                // the current one counts as an entry.
                                                if (radius < distanceLast[0] && radius > distance[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("Enter")) == 1 && listPersistent.getInt(listPersistent.getColumnIndex("enter")) == 1) {
                                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                                        RoutesService.database.updateFriendToGeonoteState(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listPersistent.getInt(listPersistent.getColumnIndex("ID")), true);
                                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_entered"), RouteDatabase.friendDisplayName(listFriends)), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                                } else if (radius > distanceLast[0] && radius < distance[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("Leave")) == 1 && listPersistent.getInt(listPersistent.getColumnIndex("enter")) == 0) {
                                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                                        RoutesService.database.updateFriendToGeonoteState(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listPersistent.getInt(listPersistent.getColumnIndex("ID")), true);
                                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_left"), RouteDatabase.friendDisplayName(listFriends)), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                                }
                                            }
                                            listPersistent.close();
                                        }
                                    } while (listFriends.moveToNext());
                                }
                                listFriends.close();
                            }
                        }while (listGeoObject.moveToNext());
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    if (listGeoObject != null) try {
                        listGeoObject.close();
                    } catch (Exception e) {
                        //nothing
                    }
                    AppMain.checkingOwnGeonotes = false;
                }
            }
        }).start();
    }

    /**
     * Starts recording the microphone to files/Sound/<time>.3gpp, AMR narrowband in a 3GP
     * container, and returns the file name; on failure it tries to release the recorder through
     * stopRecording and returns null. The name is stored in pendingMessage before the attempt.
     */
    public static String startRecording(Context context){
            pendingMessage = new Date().getTime() + ".3gpp";
            try {
                File dir = new File(appContext.getFilesDir(), "Sound/");
                dir.mkdirs();
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(dir.getAbsolutePath()+"/"+pendingMessage);
                // prepare must follow the source, format, encoder and output settings, and start
                // must follow prepare, as MediaRecorder requires.
                recorder.prepare();
                recorder.start();
                isNavigating = true;
                return pendingMessage;
            }
            catch (Exception e) {
                isNavigating = false;
                stopRecording(context);
            }
            return null;
    }

    /**
     * Stops and frees the recorder; false when nothing was recording or stopping failed, in which
     * case the error is logged.
     */
    public static boolean stopRecording(Context context){
        try {
            if (recorder != null){
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
                isNavigating = false;
                return true;
            } else return false;
        }
        catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Plays either a recorded file from files/Sound (path) or a sound URI through the shared
     * player, with the speakerphone switched on until playback completes. Errors are shown in an
     * info dialog.
     */
    public static void playSound(final Context context, String path, Uri sound) {
        final AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        manager.setSpeakerphoneOn(true);
        try {
            String filePath;
            int volume;
            float playerVolume = 0;
            // With the geonote sound toggle on, full volume; otherwise a logarithmic curve of the
            // notification stream volume. Example: maximum 7 and volume 4 give 1 - ln 3 / ln 7 ≈
            // 0.44, and volume 0 gives 0.
            if (preferences.getBoolean("toggle_geonotesoundalert", false)){
                playerVolume = 1;
            } else {
                volume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                playerVolume = (float) (1 - (Math.log(maxVolume - volume) / Math.log(maxVolume)));
            }
            mediaPlayer.setVolume(playerVolume,playerVolume);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    manager.setSpeakerphoneOn(false);
                }
            });
            // reset returns the shared player to its idle state, so a new source can be set after
            // an earlier playback.
            mediaPlayer.reset();
            if (path != null){
                filePath = "Sound/" + path;
                File externalFile = new File(AppMain.appContext.getFilesDir(), filePath);
                FileInputStream stream = new FileInputStream(externalFile);
                try {
                    mediaPlayer.setDataSource(stream.getFD());
                } catch (IllegalStateException e) {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(stream.getFD());
                }
                // Closing the stream after setDataSource has returned does not stop playback, as
                // the player holds its own copy of the descriptor.
                stream.close();
            } else {
                try {
                    mediaPlayer.setDataSource(context, sound);
                } catch (IllegalStateException e) {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, sound);
                }
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            showInfoDialog(context, e.getMessage());
        }
    }

    /**
     * On a new thread, tests the geonotes not owned by the device against the device's own move
     * from lastLocation to location, with the same boundary rule as checkGeonotesEntryExit but
     * using the ownEnter and ownLeave flags. With displayType 0 an event fires only until its
     * executedOwnEnter or executedOwnLeave flag is set, which this method sets; other display
     * types fire on every crossing.
     */
    public static void checkOtherGeonotes(final Context context, final double[] lastLocation, final double[] location){
        new Thread(new Runnable() {
            public void run() {
                applyLocaleSettings(context, null);
                // Cleared in the finally block, so it stays true only while this thread runs.
                AppMain.checkingOtherGeonotes = true;
                if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
                Cursor listGeoObject = null;
                try{
                    Date date = new Date();
                    listGeoObject = RoutesService.database.query("select * from Geonotes WHERE myGeonotes!=1 AND radius>0 AND displayed<>1 AND (activatedUntil=-1 OR activatedUntil>="+date.getTime()+")");
                    if (listGeoObject != null && listGeoObject.getCount() != 0) {
                        listGeoObject.moveToFirst();
                        do{
                            if (Geonotes.isActiveOn(listGeoObject.getString(listGeoObject.getColumnIndex("activatedDays")), date) && Geonotes.isWithinTimeRange(listGeoObject.getString(listGeoObject.getColumnIndex("activatedFrom")), listGeoObject.getString(listGeoObject.getColumnIndex("activatedTo")), date)){
                                String name = listGeoObject.getString(listGeoObject.getColumnIndex("Name"));
                                double lat = 0;
                                double lng = 0;
                                Cursor geoObject = null;
                                // The centre is the linked POI's position, else the linked
                                // picture's, else the note's own; a missing POI or picture row
                                // leaves 0,0.
                                if (listGeoObject.getColumnIndex("poiID") != -1 &&  listGeoObject.getInt(listGeoObject.getColumnIndex("poiID")) != 0){
                                    geoObject = RoutesService.database.query("SELECT lat, lng FROM Poi WHERE ID=" + listGeoObject.getInt(listGeoObject.getColumnIndex("poiID")));
                                    if (geoObject != null){
                                        if (geoObject.getCount()>0){
                                            geoObject.moveToFirst();
                                            lat = geoObject.getDouble(geoObject.getColumnIndex("lat"));
                                            lng = geoObject.getDouble(geoObject.getColumnIndex("lng"));
                                        }
                                        geoObject.close();
                                    }
                                } else if (listGeoObject.getColumnIndex("pictureID") != -1 &&  listGeoObject.getInt(listGeoObject.getColumnIndex("pictureID")) != 0){
                                    geoObject = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE ID=" + listGeoObject.getInt(listGeoObject.getColumnIndex("pictureID")));
                                    if (geoObject != null){
                                        if (geoObject.getCount()>0){
                                            geoObject.moveToFirst();
                                            lat = geoObject.getDouble(geoObject.getColumnIndex("lat"));
                                            lng = geoObject.getDouble(geoObject.getColumnIndex("lng"));
                                        }
                                        geoObject.close();
                                    }
                                } else {
                                    lat = listGeoObject.getDouble(listGeoObject.getColumnIndex("lat"));
                                    lng = listGeoObject.getDouble(listGeoObject.getColumnIndex("lng"));
                                }
                                double radius = listGeoObject.getDouble(listGeoObject.getColumnIndex("radius")) * 2;
                                float[] distanceL = {0};
                                float[] distanceC = {0};
                                Location.distanceBetween(lat, lng, lastLocation[0], lastLocation[1], distanceL);
                                Location.distanceBetween(lat, lng, location[0], location[1], distanceC);
                                // Entry: outside the doubled radius before and inside now, with
                                // own entry alerts on.
                                if (radius < distanceL[0] && radius > distanceC[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("ownEnter")) == 1 && (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) != 0 || listGeoObject.getInt(listGeoObject.getColumnIndex("executedOwnEnter")) != 1)) {
                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                        RoutesService.database.updateOwnGeonoteState(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), true, true);
                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_you_enter"), localeResources.getString("geonotes_statusbar_message_you")), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                } else if (radius > distanceL[0] && radius < distanceC[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("ownLeave")) == 1 && (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) != 0 || listGeoObject.getInt(listGeoObject.getColumnIndex("executedOwnLeave")) != 1)) {
                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                        RoutesService.database.updateOwnGeonoteState(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), false, true);
                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_you_leave"), localeResources.getString("geonotes_statusbar_message_you")), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                }
                            }
                        }while (listGeoObject.moveToNext());
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    if (listGeoObject != null) try {
                        listGeoObject.close();
                    } catch (Exception e) {
                        //nothing
                    }
                    AppMain.checkingOtherGeonotes = false;
                }
            }
        }).start();
    }

    /**
     * On a new thread, finds the geonotes not yet displayed whose end time has passed, marks the
     * first of them displayed and notifies about it; each further expired note needs another call.
     */
    public static void checkExpiredGeonotes(final Context context){
        new Thread(new Runnable() {
            public void run() {
                applyLocaleSettings(context, null);
                if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
                Cursor listGeoObject = null;
                try{
                    Date date = new Date();
                    listGeoObject = RoutesService.database.query("select * from Geonotes WHERE displayed<>1 AND (activatedUntil<>-1 AND activatedUntil<" + date.getTime() + ")");
                    if (listGeoObject != null && listGeoObject.getCount() != 0) {
                        listGeoObject.moveToFirst();
                        RoutesService.database.updateGeonoteDisplayed(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), true);
                        String name = listGeoObject.getString(listGeoObject.getColumnIndex("Name"));
                        showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_geonote_expired", null, name), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    if (listGeoObject != null) try {
                        listGeoObject.close();
                    } catch (Exception e) {
                        //nothing
                    }
                }
            }
        }).start();
    }

    // Derives the location update timings from a 0-100 setting; 0 sets them to their off values.
    public static void setLocationAccuracy(int locationServiceOptions){
        // Example at 50: interval 60 - 20 = 40, minimum time 180 - 80 = 100, elapsedMillis 300^0.5
        // ≈ 17 and idleMillis 900^0.5 = 30; at 100 they are 20, 20, 300 and 900. The product is
        // truncated, so settings 0, 1 and 2 all give an interval of 60 and switch updates off.
        locationUpdateInterval = 60 - (int)(40 * ((double)locationServiceOptions/(double)100));
        if (locationUpdateInterval == 60){
            // Integer.MAX_VALUE, the largest int.
            locationUpdateInterval = 2147483647;
            locationUpdateMinTime = 2147483647;
            elapsedMillis = 0;
            idleMillis = 0;
        } else {
            locationUpdateMinTime = 180 - (int)(160 * ((double)locationServiceOptions/(double)100));
            elapsedMillis = (int)(Math.pow(300, ((double)locationServiceOptions/(double)100)));
            idleMillis = (int)(Math.pow(900, ((double)locationServiceOptions/(double)100)));
        }
    }

	public static Date endDate;

	public static boolean primaryFlag = true;

	public static boolean secondaryFlag = true;

	public static ArrayList<Float> distances;

	public static ArrayList<GeoPoint> geoPoints;

	
	/**
	 * Writes the position into the JPEG's EXIF GPS tags, together with the app name as the
	 * Software tag, and replaces the file through a temporary copy. latRef and lonRef are the
	 * single hemisphere characters stored as the reference tags. A JPEG without EXIF gets no new
	 * tags but is still rewritten; failures are logged or printed.
	 */
	public static void writeGpsExif(final Context context, final File jpegFile, double lat, byte latRef, double lon, byte lonRef)
	{
		// 0,0 is no position, as the map and the address lookup take it: no GPS tags are written.
		if (lat == 0 && lon == 0) return;
		try {
			TiffOutputSet outputSet = new TiffOutputSet();
			IImageMetadata m = Sanselan.getMetadata(jpegFile);
	        // Sanselan returns null for data without metadata, which leaves exif null below.
	        JpegImageMetadata jpegMetadata = (m!=null)?(JpegImageMetadata) m : null;
	        TiffImageMetadata exif = (jpegMetadata!=null) ? jpegMetadata.getExif() : null;
	        if (null != exif ) 
	        {
	            // Starts from the existing EXIF set, so all other tags survive the rewrite.
	            outputSet = exif.getOutputSet();
	        	if ( null != outputSet)
	        	{
	            TiffOutputDirectory tempd = outputSet.getOrCreateRootDirectory();
	            String appName = localeResources.getString("app_name");
	            TiffOutputField software = new TiffOutputField(TiffConstants.EXIF_TAG_SOFTWARE, TiffFieldTypeConstants.FIELD_TYPE_ASCII, appName.length(), appName.getBytes());
	            // Removing before adding leaves exactly one copy of the tag.
	            tempd.removeField(TiffConstants.EXIF_TAG_SOFTWARE);
	            tempd.add(software);
	            
	            // split decimal degrees into whole degrees, whole minutes and seconds
	            // EXIF rationals have no sign: the hemisphere is carried only by lonRef and latRef.
	            double longideg = (int) Math.abs(lon);
	            // Example: lon -8.6535 gives 8 degrees, 0.6535 × 60 = 39.21 minutes and 0.21 × 60
	            // = 12.6 seconds.
	            double longimin = (Math.abs(lon)-longideg)*60;
	            double longisec = (int)longimin;
	            longisec = (longimin-longisec)*60;
	                        
	            double latdef = (int) Math.abs(lat);
	            double latmin = (Math.abs(lat)-latdef)*60;
	            double latsec = (int)latmin;
	            latsec = (latmin-latsec)*60;


	    		TiffOutputDirectory gpsDirectory = outputSet.getOrCreateGPSDirectory();
	    		{
	    			// Four BYTE components make up the version tag's value.
	    			byte[] value = new byte[] { 2, 2, 0, 0 };
	    			TagInfo versionTag = new TagInfo("GPSVersionID", 0, TiffFieldTypeConstants.FIELD_TYPE_BYTE);
	    			TiffOutputField gpsVersionField = new TiffOutputField(versionTag, TiffFieldTypeConstants.FIELD_TYPE_BYTE, 4, value);
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_VERSION_ID);
	    			gpsDirectory.add(gpsVersionField);
	    		}
	    		{
	    			// EXIF GPS tag 4 with three RATIONAL components: degrees, minutes, seconds.
	    			TagInfo longitudeTag = new TagInfo("GPSLongitude", 4, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
	    			int numberOfComponents = 3;
	    			// Minutes are truncated and seconds rounded, so 39.21 minutes and 12.6 seconds
	    			// are written as 39 and 13.
	    			TiffOutputField longitudeField = new TiffOutputField(longitudeTag, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,  numberOfComponents, encodeGpsRationals(longideg, (int)longimin, (int)Math.round(longisec)));
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE);
	    			gpsDirectory.add(longitudeField);

	    			TagInfo longitudeRefTag = new TagInfo("GPSLongitudeRef", 3, TiffFieldTypeConstants.FIELD_TYPE_ASCII);
	    			// An ASCII value ends in a zero byte, so the one-letter reference takes two
	    			// components.
	    			byte[] value = new byte[] { lonRef, 0, };
	    			TiffOutputField gpsLongitudeRefField = new TiffOutputField(longitudeRefTag, TiffFieldTypeConstants.FIELD_TYPE_ASCII,
	    					2, value);
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF);
	    			gpsDirectory.add(gpsLongitudeRefField);
	    		}
	    		
	    		{
	    			// EXIF GPS tag 2, encoded the same way as the longitude.
	    			TagInfo latitudeTag = new TagInfo("GPSLatitude", 2, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
	    			int numberOfComponents = 3;
	    			TiffOutputField latitudeField = new TiffOutputField(latitudeTag, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,  numberOfComponents, encodeGpsRationals(latdef, (int)latmin, (int)Math.round(latsec)));
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE);
	    			gpsDirectory.add(latitudeField);

	    			TagInfo latitudeRefTag = new TagInfo("GPSLatitudeRef", 1, TiffFieldTypeConstants.FIELD_TYPE_ASCII);
	    			byte[] value = new byte[] { latRef, 0, };
	    			TiffOutputField gpsLatitudeRefField = new TiffOutputField(latitudeRefTag, TiffFieldTypeConstants.FIELD_TYPE_ASCII,
	    					2, value);
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE_REF);
	    			gpsDirectory.add(gpsLatitudeRefField);
	    		}
	        	}
	        }

	        File tempFile = null;
	        OutputStream os = null;
	        try 
	        {
	        	// The temp file lies beside the JPEG. The JPEG is replaced only after the lossless
	        	// rewrite has completed.
	        	tempFile = new File(jpegFile.getAbsolutePath() + "-temp");
	        	
	        	os = new FileOutputStream(tempFile);
	        	// Buffered, so the rewriter's small writes don't each reach the file.
	        	os = new BufferedOutputStream(os);
	        	
	        	// Lossless means the image data is copied unchanged and only the EXIF segment is
	        	// replaced.
	        	new ExifRewriter().updateExifMetadataLossless(jpegFile, os, outputSet);   
	        	jpegFile.delete();
	        	tempFile.renameTo(jpegFile);
	        } 
	        catch (Exception e) 
	        {
	        	logException(e);
	        } finally 
	        {
	        	if (os != null)
	        	{
	        		try { os.close(); } catch(IOException ex) {}
	        	}	  
	        }
	       
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ImageWriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes three numbers as consecutive EXIF RATIONAL values, each a numerator and a
	 * denominator of 4 bytes, 24 bytes in all; the parameter names say longitude but the latitude
	 * uses it as well.
	 */
	private static byte[] encodeGpsRationals(double longideg, double longimin, double longisec) throws ImageWriteException {
		TagInfo longitude = new TagInfo("GPSLongitude", 4, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
		// getRationalNumber finds a fraction close to the double; 8.0 becomes 8/1.
		RationalNumber rgpsLongdeg = RationalNumberUtilities.getRationalNumber(longideg);
		RationalNumber rgpsLongMin = RationalNumberUtilities.getRationalNumber(longimin);
		RationalNumber rgpsLongSec = RationalNumberUtilities.getRationalNumber(longisec);
		List<Byte> byteList = new ArrayList<Byte>();
		// 77 ('M') is the Motorola (big-endian) byte order
		byte[] buffer = longitude.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rgpsLongdeg, 77);
		for(byte b : buffer) byteList.add(b);
		buffer = longitude.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rgpsLongMin, 77);
		for(byte b : buffer) byteList.add(b);
		buffer = longitude.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rgpsLongSec, 77);
		for(byte b : buffer) byteList.add(b);
		buffer = new byte[byteList.size()];
		for(int i=0;i<byteList.size();i++) buffer[i] = byteList.get(i);
		return buffer;
	}

	/**
	 * Rewrites the EXIF orientation tag of the JPEG bytes by a fixed table and returns the
	 * rewritten bytes; null when there is no EXIF, no orientation tag, or any step fails.
	 */
	public static byte[] normalizeOrientation(byte[] jpegData) {
		 
		try {
			TiffOutputSet outputSet = new TiffOutputSet();
			IImageMetadata m = Sanselan.getMetadata(jpegData);
	        JpegImageMetadata jpegMetadata = (m!=null)?(JpegImageMetadata) m : null;
	        TiffImageMetadata exif = (jpegMetadata!=null) ? jpegMetadata.getExif() : null;
	        if ( null != exif ) {
	            outputSet = exif.getOutputSet();
	        	if ( null != outputSet) {
	        	
	        	TiffField orientationField = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
	        	int orientation = orientationField.getIntValue();
	        	int correctOrientation = 0;
	        	// In ExifInterface terms 3, 6 and 8 are ROTATE_180, ROTATE_90 and ROTATE_270, so
	        	// the three listed cases each add a quarter turn clockwise; every other value, 8
	        	// included, becomes 0.
	        	switch (orientation) {
				case 0:
					correctOrientation = 6;
					break;
				case 3:
					correctOrientation = 8;
					break;
				case 6:
					correctOrientation = 3;		
					break;
				default:
					break;
				}
	        	
	            // The new field is encoded in the byte order of the existing EXIF set.
	            TiffOutputField orientationTemp = TiffOutputField.create(
	            		TiffConstants.EXIF_TAG_ORIENTATION, outputSet.byteOrder, Integer.valueOf(correctOrientation));

	            TiffOutputDirectory outdir = outputSet.getOrCreateRootDirectory();
	            outdir.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
	            outdir.add(orientationTemp);	        	
	            
	            try 
	            {
	            	ByteArrayOutputStream output = new ByteArrayOutputStream();

	            	new ExifRewriter().updateExifMetadataLossless(jpegData, output, outputSet);
	            	return output.toByteArray();
	            } 
	            catch (Exception e) 
	            {
	            	logException(e);
	            	return null;
	            }
	        	}
	        }		
		} catch (Exception e) 
        {
        	e.printStackTrace();
        }
		return null;
	}

	
	
	/**
	 * Returns the first JPEG thumbnail found in the EXIF directories; null for non-JPEG data, data
	 * without a thumbnail, or read errors.
	 */
	public static byte[] extractThumbnail(byte[] jpegData) {
		try {
			IImageMetadata metadata = Sanselan.getMetadata(jpegData);
			if (metadata instanceof JpegImageMetadata) {
				JpegImageMetadata meta = (JpegImageMetadata) metadata;
				List directories = meta.getExif().getDirectories();
				for (int i = 0; i < directories.size(); i++) {
					TiffImageMetadata.Directory directory = (TiffImageMetadata.Directory) directories
							.get(i);
					if (directory.getJpegImageData() != null) {
						byte[] thumnail = directory.getJpegImageData().data;
						if (thumnail != null)
							return thumnail;
					}
				}
			}
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the raw EXIF orientation value, or 0 when the data has no EXIF, no orientation tag,
	 * or can't be read.
	 */
	public static int readOrientation(byte[] jpegData) {
		int exifOrientation = 0;
		try {
	        new TiffOutputSet();
			IImageMetadata m = Sanselan.getMetadata(jpegData);
	        JpegImageMetadata jpegMetadata = (m!=null)?(JpegImageMetadata) m : null;
	        TiffImageMetadata exif = (jpegMetadata!=null) ? jpegMetadata.getExif() : null;
	        if ( null != exif ) {
            	TiffField orientationField = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
            	
            	exifOrientation = orientationField.getIntValue();
	        }		
		} catch (Exception e) 
        {
        	e.printStackTrace();
        }
		
		return exifOrientation;
	}

	/**
	 * Turns an orientation into a clockwise angle for rotateBitmap: ROTATE_90 gives 90, ROTATE_180
	 * gives 180, ROTATE_270 gives 270, anything else 0. The JPEG's EXIF is read only when oriRef
	 * is null or -1; otherwise oriRef is used, so a stored 0 means no rotation without reading the
	 * data.
	 */
	private static int exifRotation(byte[] data, Integer oriRef)
	{
		int rotate = 0;
		try
		{
			int orientation;
			if (oriRef == null || oriRef == -1)
			{
		        IImageMetadata m = Sanselan.getMetadata(data);
		        
		        if (m instanceof JpegImageMetadata)
		        {
		        JpegImageMetadata jpegMetadata = (JpegImageMetadata) m;
		        if (jpegMetadata != null && jpegMetadata.getExif() != null)
		        {
		        	TiffField tf = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
					if (tf.getIntValue() == ExifInterface.ORIENTATION_ROTATE_180)
					{
						rotate = 180;
					}
					else if (tf.getIntValue() == ExifInterface.ORIENTATION_ROTATE_90)
					{
						rotate = 90;
					}
					else if (tf.getIntValue() == ExifInterface.ORIENTATION_ROTATE_270)
					{
						rotate = 270;
					}
		        }
		        }
			}
			else
			{
				orientation = oriRef;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					rotate = 180;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					rotate = 90;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					rotate = 270;
				}
			}
		}
        catch (Exception e)
        {
        	logException(e);
        }
		return rotate;
	}

	
	/**
	 * With a step, anything but -1, it stores the step and resets appExecutionCounter to 10 for
	 * steps 0 and 2, 5 for step 1, and -1 for others. With -1 it decrements a positive counter
	 * once per process. Example: after step 1 the counter is 5, and five app starts calling with
	 * -1 bring it to 0, where it stays.
	 */
	public static void updateExecutionCounter(int step)
	{
		if(step!=-1)
		{
			SharedPreferences.Editor editor = AppMain.preferences.edit();
			
			editor.putInt("appExecutionCounterStep", step);
			
			int newValue = -1;
			switch (step) {
			case 0:
				newValue = 10;
				break;
			case 1:
				newValue = 5;
				break;
			case 2:
				newValue = 10;
				break;
			}

			editor.putInt("appExecutionCounter", newValue);
			editor.commit();
		}
		else
		{
			if(!counterDecremented&&AppMain.preferences.getInt("appExecutionCounter", 10)>0)
			{
				SharedPreferences.Editor editor = AppMain.preferences.edit();
				
				editor.putInt("appExecutionCounter", AppMain.preferences.getInt("appExecutionCounter", 10)-1);
				editor.commit();
			}
			// Set even when nothing was decremented, so later calls in this process skip the
			// check.
			counterDecremented = true;
		}
	}

	
	/**
	 * Marks that this process has already counted its start.
	 */
	private static boolean counterDecremented = false;

	
	/**
	 * 10 when no value has been stored yet.
	 */
	public static int getExecutionCounter()
	{
		return AppMain.preferences.getInt("appExecutionCounter", 10);
	}

	
	/**
	 * Asks every placed instance of the widget provider to redraw by broadcasting APPWIDGET_UPDATE
	 * with all of its widget ids; the intent names the provider class, so only that provider
	 * receives it.
	 */
	public static void updateRoutePlannerWidget(Context context)
	{
        Intent intent = new Intent(context, RoutePlannerWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider.class);
        int [] appGridViewIds = mgr.getAppWidgetIds(cn);        
        
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
        
        context.sendBroadcast(intent);  	
	}

	
	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 1x1 camera widget provider.
	 */
	private static void updateCameraWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1Camera.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1Camera.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 1x1 create-POI widget provider.
	 */
	private static void updateCreatePoiWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1CreatePOI.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1CreatePOI.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	
	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 1x1 recording-toggle widget provider.
	 */
	public static void updateToggleRecordingWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1ToggleRecording.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1ToggleRecording.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 1x1 parked-car widget provider.
	 */
	private static void updateParkedCarWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1ParkedCar.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1ParkedCar.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	
	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 4x1 icon widget provider.
	 */
	public static void update4x1IconsWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider4x1Icons.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider4x1Icons.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 4x2 widget provider.
	 */
	public static void update4x2Widget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider4x2.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider4x2.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	
	/**
	 * Same broadcast as updateRoutePlannerWidget, for the 1x1 trackable-position widget provider.
	 */
	public static void updateTrackablePositionWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1TrackablePosition.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1TrackablePosition.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	
	/**
	 * Sends all eight widget refreshes in a fixed order from one background thread, so the caller
	 * does not wait for the widget id lookups.
	 */
	public static void updateAllWidgets(final Context context)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateRoutePlannerWidget(context);
				updateCameraWidget(context);
				updateCreatePoiWidget(context);
				updateToggleRecordingWidget(context);
				updateParkedCarWidget(context);
				update4x1IconsWidget(context);
				update4x2Widget(context);
				updateTrackablePositionWidget(context);
			}
		}).start();
	}

    /**
     * Returns a BitmapDrawable's own bitmap, shared with the drawable; any other drawable is drawn
     * into a new ARGB bitmap of its intrinsic size, and one without an intrinsic size (-1) makes
     * createBitmap throw.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Builds the localized strings helper once, with a provider that reads the app language each
     * time it is asked, so a language change in the preferences takes effect without rebuilding;
     * appContext must be set.
     */
    public static LocalizedStrings getLocaleManager() {
        if (localeResources == null) {
            localeResources = new LocalizedStrings(appContext, "lang_support_codes");
            localeResources.setLanguageCodeProvider(new LocalizedStrings.LanguageCodeProvider() {
                @Override
                public String getLanguageCode() {
                    // Loads the preferences on demand, since the helper may be asked before any
                    // screen has set them.
                    if (preferences == null) {
                        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    }
                    return preferences.getString("list_language", appContext.getResources().getConfiguration().locale.getLanguage());
                }
            });
        }

        return localeResources;
    }

    /**
     * Fetches the account's roles and stores two flags: isPinRoleActivated when a role with id 13
     * is listed and isMessengerRoleActivated for id 15; setupToolbar shows the pin and messages
     * buttons by these flags. A non-200 reply, or a failure before the list arrived, leaves the
     * stored flags unchanged.
     */
    public static void checkMessengerRole(final String authID, final String authPassword) {
        long rx = 0, tx = 0;
        boolean success = true;
        // once the roles have arrived, a later failure keeps the roles read so far
        boolean rolesReceived = false;
        boolean isMessengerRoleActivated = false;
        boolean isPinRoleActivated = false;
        try {
            try {
                rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
                tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
            } catch (NoClassDefFoundError e) {
                logException(e);
            }
            String rolesUrl = webUrl + "fleetControl/api/v0.1/users/roles";
            String authorization = fetchAuthToken(authID, authPassword, false);

            Request request = new Request.Builder().url(rolesUrl).addHeader("Authorization", authorization).build();
            Response response;
            if ((response = getHttpClient().newCall(request).execute()).code() != 200) {
                logMessage(response.message());
                success = false;
            } else {
                InputStream responseContent = response.body().byteStream();
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[4096];

                while ((nRead = responseContent.read(data)) != -1) {
                    responseBuffer.write(data, 0, nRead);
                }
                JSONArray jsonArray = new JSONArray(responseBuffer.toString());
                logMessage("checkMessengerRole():\n" + responseBuffer.toString());
                rolesReceived = true;
                // Role ids other than 13 and 15 are ignored.
                for (int counter = 0; counter < jsonArray.length(); counter++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(counter);
                    int roleId = jsonObject.getInt("id");
                    if (roleId == 13) {
                        isPinRoleActivated = true;
                    }
                    if (roleId == 15) {
                        isMessengerRoleActivated = true;
                    }
                }
            }
            try {
                rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - rx;
                tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - tx;
            } catch (NoClassDefFoundError e) {
                logException(e);
            }
            TrafficMonitor.recordTraffic("checkMessengerRole()", rx, tx);
        } catch (SocketTimeoutException ste) {
            logException(ste);
            if (!rolesReceived) {
                success = false;
            }
        } catch (Exception e) {
            logException(e);
            if (!rolesReceived) {
                success = false;
            }
        }

        // On success both flags are written, so a role no longer listed turns its flag off.
        if (success) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isMessengerRoleActivated", isMessengerRoleActivated);
            editor.putBoolean("isPinRoleActivated", isPinRoleActivated);
            editor.commit();
        }
    }

    private static String baseUrl;

	private static String serverUrl;

	/**
	 * On a new thread, loads the recorded way points of the friend in friendId between from and
	 * to, fills routeItems with one RoutePoint per status block and redraws the map through
	 * handler. Errors clear routeItems and show an info dialog on the handler's thread, and the
	 * progress screen started through showAlert is finished on every path. With friendId 0 nothing
	 * is requested and routeItems ends up empty.
	 */
	public static void loadBlackboxRoute(final Context context, final Handler handler, final String user, final String password, final String from, final String to)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				long bytesSent = 0;
				long bytesRecv = 0;

				try
				{
					try {
						bytesRecv = TrafficStats.getUidRxBytes(Main.selectedIndex);
						bytesSent = TrafficStats.getUidTxBytes(Main.selectedIndex);
					} catch (NoClassDefFoundError e) {
						logException(e);
					}

					if (friendId != 0)
					{
						// Old points are cleared before the download, so the map shows none while
						// loading.
						routeItems.clear();

						logMessage("getBlackboxRouteData START");

						String serialNo = "";
						Cursor itemCursor = RoutesService.database.query("SELECT * FROM Friends WHERE ID=" + friendId);
						if (itemCursor != null)
						{
							if (itemCursor.getCount() > 0)
							{
								itemCursor.moveToFirst();
								serialNo = itemCursor.getString(itemCursor.getColumnIndex("serial"));
							}

							itemCursor.close();
						}

						showAlert(NonUIAlertDialog.DialogType.BLACKBOXROUTEDATA, AppMain.getLocaleManager().getString("blackbox_routepathdownload_title"), AppMain.getLocaleManager().getString("blackbox_routepathdownload_message"));

						String authorization = fetchAuthToken(user, password, false);

						// The ticket goes both into the query string and into the Authorization
						// header; from and to are placed into the URL as given, without encoding.
						final String urlString = portalUrl+"mm/api/query-way-points"+"?ticket="+authorization+"&trackableSerials="+serialNo+"&from="+from+"&to="+to+"&maxWPType=DISTRIBUTE_EQUALLY&maxWPPerTrackable=100"+"&cn=inviu-routes&cv="+"4.1.6";

						logMessage("getBlackboxRouteData URL: "+urlString);

						Request request = new Request.Builder()
								.url(urlString)
								.addHeader("Authorization", authorization)
								.build();

						Response response = getHttpClient().newCall(request).execute();

						logMessage("getBlackboxRouteData response status code: "+response.code());

						if (response.code() == 200)
						{
							try
							{
								InputStream ins = response.body().byteStream();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] buffer = new byte[1024 * 4];
								int len = 0;

								while ((len = ins.read(buffer)) != -1)
								{
									baos.write(buffer, 0, len);
								}

								M2MHelper.copyRange(baos.toByteArray(), 3, baos.toByteArray().length);
								logMessage("getBlackboxRouteData content: "+baos.toByteArray().toString());

								final int payloadLength = baos.size();
								// 19 bytes is the fixed header in front of the first block, so
								// shorter data is rejected.
								if (payloadLength < 19)
								{
									throw new IOException("Route data too short: " + payloadLength + " bytes");
								}

								// Byte 3 to 10 - Serial number
								long serial = 0;
								byte[] serialArray = M2MHelper.copyRange(baos.toByteArray(), 3, 11);
								for (int i=0; i<serialArray.length; i++)
								{
									// Little-endian: byte i is shifted left by 8·i, so bytes 01 02
									// give 0x0201 = 513.
									serial += (((long) serialArray[i] & 0xff) << (8 * i));
								}
								logMessage("getBlackboxRouteData serial: "+serial);

								// Byte 11 to 14 - Number of waypoints
								long waypoints = 0;
								byte[] waypointsArray = M2MHelper.copyRange(baos.toByteArray(), 11, 15);

								for (int i=0; i<waypointsArray.length; i++)
								{
									waypoints += (((long) waypointsArray[i] & 0xff) << (8 * i));
								}
								logMessage("getBlackboxRouteData waypoints: "+waypoints);

								// Byte 15 to 18 - Number of statusblocks
								long statusblocks = 0;
								byte[] statusblocksArray = M2MHelper.copyRange(baos.toByteArray(), 15, 19);

								for (int i=0; i<statusblocksArray.length; i++)
								{
									statusblocks += (((long) statusblocksArray[i] & 0xff) << (8 * i));
								}
								logMessage("getBlackboxRouteData statusblocks: "+statusblocks);

								// Checks the announced count against what the data holds: 53 bytes
								// fit (53 - 19) / 17 = 2 blocks, so a count of 3 is rejected.
								if (statusblocks > (payloadLength - 19) / 17)
								{
									throw new IOException("Route data holds fewer status blocks than announced: " + statusblocks);
								}

								// Byte 19 to 22 - Event time
								// Byte 23 to 26 - Longitude
								// Byte 27 to 30 - Latitude
								// Byte 31 - Speed
								// Byte 32 - Bearing
								// Byte 33 - Digital IO
								// Byte 34 to 35 - Ignition

								double latitude = 0.0d;
								double longitude = 0.0d;
								long speed = 0;
								long digitalIO = 0;
								long bearing = 0;
								long eventTime = 0;
								long ignition = 0;

								long latitudeLong = 0;
								long longitudeLong = 0;

								long digitalIOLast = 0;

								// The way-point count is only logged; the status block count
								// drives the loop.
								for (int i=0; i<statusblocks; i++)
								{
									final RoutePoint item = new RoutePoint();

									// Block i starts at 19 + 17·i: block 0 at byte 19, block 1 at
									// byte 36.
									int waypointbytecount = (17*i) + 19;

									byte[] eventArray = M2MHelper.copyRange(baos.toByteArray(), waypointbytecount, waypointbytecount + 4);
									eventTime = 0;

									for (int j=0; j<eventArray.length; j++)
									{
										eventTime += (((long) eventArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData eventtime: "+eventTime);

									// The coordinates are signed 32-bit values, read through a
									// little-endian ByteBuffer so negative values come out right;
									// the hand-built sums for the other fields give unsigned
									// values.
									ByteBuffer bb = ByteBuffer.wrap(M2MHelper.copyRange(baos.toByteArray(), waypointbytecount + 4, waypointbytecount+8));
									bb.order(ByteOrder.LITTLE_ENDIAN);
									longitudeLong = bb.getInt();

									logMessage("getBlackboxRouteData longitude: "+longitudeLong);

									bb = ByteBuffer.wrap(M2MHelper.copyRange(baos.toByteArray(), waypointbytecount + 8, waypointbytecount+12));
									bb.order(ByteOrder.LITTLE_ENDIAN);
									latitudeLong = bb.getInt();

									logMessage("getBlackboxRouteData latitude: "+latitudeLong);

									byte[] speedArray = M2MHelper.copyRange(baos.toByteArray(), waypointbytecount + 12, waypointbytecount+13);
									speed = 0;

									for (int j=0; j<speedArray.length; j++)
									{
										speed += (((long) speedArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData speed: "+speed);

									byte[] bearingArray = M2MHelper.copyRange(baos.toByteArray(), waypointbytecount + 13, waypointbytecount+14);
									bearing = 0;

									for (int j=0; j<bearingArray.length; j++)
									{
										bearing += (((long) bearingArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData bearing: "+bearing);

									byte[] digitalIOArray = M2MHelper.copyRange(baos.toByteArray(), waypointbytecount + 14, waypointbytecount+15);
									digitalIO = 0;

									for (int j=0; j<digitalIOArray.length; j++)
									{
										digitalIO += (((long) digitalIOArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData digitalIO: "+digitalIO);

									// Ignition spans the two bytes at offsets 15 and 16 of the
									// block.
									byte[] ignitionArray = M2MHelper.copyRange(baos.toByteArray(), waypointbytecount + 15, waypointbytecount+17);
									ignition = 0;

									for (int j=0; j<ignitionArray.length; j++)
									{
										ignition += (((long) ignitionArray[j] & 0xff) << (8 * j));
									}

									logMessage("getBlackboxRouteData ignition: "+ignition);

									item.name = Long.toString(serial);
									// Seconds are turned into milliseconds for the Date.
									item.time = new Date(eventTime * 1000);

									// Divided by 100,000 to give degrees, so 4812345 becomes
									// 48.12345.
									latitude = (double)latitudeLong / 100000.0;

									longitude = (double)longitudeLong / 100000.0;

									item.location = new GeoPoint(latitude, longitude);
									item.bearing = bearing;
									item.speed = speed;

									// index marks changes of the digital IO byte: a change to 0
									// gives 4, a change to 8 gives 3, any other change or no
									// change gives 0. The last value starts at 0, so the first
									// block counts as a change unless its own value is 0.
									if (digitalIOLast != digitalIO)
									{
										if (digitalIO == 0)
										{
											item.index = 4;
										} else if (digitalIO == 8)
										{
											item.index = 3;
										} else
										{
											item.index = 0;
										}

										digitalIOLast = digitalIO;
									} else
									{
										item.index = 0;
									}

									routeItems.add(item);
								}

								// The map is redrawn on the handler's thread, since views may only
								// be touched on the thread that owns them.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											Main.mapView.invalidate();
										} catch (Exception e)
										{
											logException(e);
										}
									}
								});

								// The loaded points are kept; only the dialog gets closed
								return;
							} catch (final Exception e)
							{
								// A parse failure shows the generic error and falls through, so
								// traffic is still recorded and routeItems is cleared at the end.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_unexpected_error"));
									}
								});

								logException(e);

								response.close();
							}
						}
					}

					try {
						bytesRecv = TrafficStats.getUidRxBytes(Main.selectedIndex) - bytesRecv;
						bytesSent = TrafficStats.getUidTxBytes(Main.selectedIndex) - bytesSent;
					} catch (NoClassDefFoundError e)
					{
						logException(e);
					}
					TrafficMonitor.recordTraffic("getBlackboxRouteData()", bytesRecv, bytesSent);
				} catch (final SocketTimeoutException e)
				{
					// Timeouts and host lookup failures show the no-connection message; other
					// failures show the generic one.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_noconnection"));
						}
					});

					logException(e);
				} catch(final UnknownHostException e)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_noconnection"));
						}
					});

					logException(e);
				} catch (final Exception e)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showInfoDialog(context, AppMain.getLocaleManager().getString("map_traveledroute_unexpected_error"));
						}
					});

					logException(e);
				} finally
				{
					// finally runs on every path, including the early return after a successful
					// load, so the progress screen always closes.
					if (NonUIAlertDialog.currentActivity != null)
					{
						NonUIAlertDialog.currentActivity.finish();
					}
				}

				// Reached only when no route was loaded
				routeItems.clear();
			}
		});

		thread.start();

	}

	public static boolean featureEnabled = true;

	/**
	 * Starts the non-UI dialog screen as a new task from the application context; nothing happens
	 * while one is already open, that is while currentActivity is set.
	 */
	public static void showAlert(NonUIAlertDialog.DialogType type, String title, String message) {
		if (NonUIAlertDialog.currentActivity == null) {
			Intent i = new Intent(appContext, NonUIAlertDialog.class);
			i.putExtra("type", type);
			i.putExtra("title", title);
			i.putExtra("message", message);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(i);
		}
	}

	
	/*
	 * Hidden commands entered as promotional code: backups to the external directory,
	 * serial replacement and switching logging to file on or off.
	 */
	public static void handlePromotionalCode(final Context context, final String promoCode) {
		// Three fixed codes export the settings, the log files or the database to the chosen
		// external folder; with no folder chosen yet, the folder picker opens instead and nothing
		// is exported in this call. context must then be an Activity.
		String key = "config_setting2014";
		String key2 = "exportLogs";
		String key3 = "exportDatabase";
		try {
			if (key.equals(promoCode)) {
				if (preferences.getString("externalDirectory", null) != null) {
					exportSettings(context);
				} else {
					StorageHelper.openDocumentTree((Activity) context);
				}
			} else if (key2.equals(promoCode)) {
				if (preferences.getString("externalDirectory", null) != null) {
					backupLogFiles(context);
				} else {
					StorageHelper.openDocumentTree((Activity) context);
				}
			} else if (key3.equals(promoCode)) {
				if (preferences.getString("externalDirectory", null) != null) {
					backupDatabase(context);
				} else {
					StorageHelper.openDocumentTree((Activity) context);
				}
			} else if (promoCode.startsWith("newSerial")) {
				// The text after the newSerial prefix becomes the device serial: newSerial123
				// stores 123.
				SerialManager.saveSerial(promoCode.substring(9, promoCode.length()));
			} else if (promoCode.equals("activateLogToFile")) {
				// The empty marker file switches file logging on; contactsFileExists reads it here
				// and in onCreate, so the setting survives restarts.
				File file = new File(appContext.getFilesDir(), "contactsdata.cts");
				if (!file.exists()) {
					FileWriter fw = new FileWriter(file, true);
					fw.write("");
					fw.close();
				}
				Main.loggingEnabled = contactsFileExists();
				// Arms the rotation timer, which may not be running when logging was off at start.
				timerHandler.scheduleNext(1000);
				showInfoDialog(context, getLocaleManager().getString("options_promotionalcode_logtofileactive"));
			} else if (promoCode.equals("deactivateLogToFile")) {
				File file = new File(appContext.getFilesDir(), "contactsdata.cts");
				if (file.exists()) {
					file.delete();
				}
				Main.loggingEnabled = contactsFileExists();
				// The timer keeps running after deactivation, but the log helpers stop writing
				// once Main.initDone is set.
				showInfoDialog(context, getLocaleManager().getString("options_promotionalcode_logtofileinactive"));
			} else {
				showInfoDialog(context, getLocaleManager().getString("options_promotionalcode_wrongkey"));
			}
		} catch (Exception ex) {
			showInfoDialog(context, ex.getMessage());
		}
	}

	/*
	 * Sets icons, labels, highlight state and visibility of the toolbar buttons
	 * depending on the current activity and the user's settings.
	 */
	public static void setupToolbar(Activity activity, LinearLayout layout) {
		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}
		// Language and font settings are applied before any label is set.
		setConfiguration(activity, (Intent) null);
		ToolbarButton mapButton = (ToolbarButton) layout.findViewById(R.id.item_mymap);
		if (mapButton != null) {
			// Each button gets its normal and highlighted images before one of them is chosen; the
			// highlighted one marks the button of the current screen.
			mapButton.cacheDrawable(R.drawable.icon_mb_map, getLocaleManager().getDrawable("icon_mb_map"));
			mapButton.cacheDrawable(R.drawable.icon_mb_map_glow, getLocaleManager().getDrawable("icon_mb_map_glow"));
			if (!(activity instanceof Main)) {
				mapButton.setBackgroundResource(R.drawable.icon_mb_map);
			} else {
				mapButton.setBackgroundResource(R.drawable.icon_mb_map_glow);
			}
			mapButton.setSharedText(getLocaleManager().getString("mymap"));
		}
		ToolbarButton routesButton = (ToolbarButton) layout.findViewById(R.id.item_myroutes);
		if (routesButton != null) {
			routesButton.cacheDrawable(R.drawable.icon_mb_route_inactive,
					getLocaleManager().getDrawable("icon_mb_route_inactive"));
			routesButton.cacheDrawable(R.drawable.icon_mb_route_active,
					getLocaleManager().getDrawable("icon_mb_route_active"));
			if (!(activity instanceof Routes)) {
				routesButton.setBackgroundResource(R.drawable.icon_mb_route_inactive);
			} else {
				routesButton.setBackgroundResource(R.drawable.icon_mb_route_active);
			}
			routesButton.setSharedText(getLocaleManager().getString("myroutes"));
		}
		ToolbarButton poiButton = (ToolbarButton) layout.findViewById(R.id.item_mypoi);
		if (poiButton != null) {
			poiButton.cacheDrawable(R.drawable.icon_mb_list_poi, getLocaleManager().getDrawable("icon_mb_list_poi"));
			poiButton.cacheDrawable(R.drawable.icon_mb_list_poi_glow,
					getLocaleManager().getDrawable("icon_mb_list_poi_glow"));
			if (!(activity instanceof POI) && !(activity instanceof PoiGroups)) {
				poiButton.setBackgroundResource(R.drawable.icon_mb_list_poi);
			} else {
				poiButton.setBackgroundResource(R.drawable.icon_mb_list_poi_glow);
			}
			poiButton.setSharedText(getLocaleManager().getString("mypois"));
		}
		ToolbarButton messagesButton = (ToolbarButton) layout.findViewById(R.id.item_mymessages);
		if (messagesButton != null) {
			messagesButton.cacheDrawable(R.drawable.icon_mb_routes_message,
					getLocaleManager().getDrawable("icon_mb_routes_message"));
			messagesButton.cacheDrawable(R.drawable.icon_mb_list_messages_glow,
					getLocaleManager().getDrawable("icon_mb_list_messages_glow"));
			if (!(activity instanceof Messages)) {
				messagesButton.setBackgroundResource(R.drawable.icon_mb_routes_message);
			} else {
				messagesButton.setBackgroundResource(R.drawable.icon_mb_list_messages_glow);
			}
			messagesButton.setSharedText(getLocaleManager().getString("mymessages"));
			// The messages button is shown only when checkMessengerRole has stored the messenger
			// role flag.
			if (preferences.getBoolean("isMessengerRoleActivated", false)) {
				messagesButton.setVisibility(View.VISIBLE);
			} else {
				messagesButton.setVisibility(View.GONE);
			}
		}
		ToolbarButton geonotesButton = (ToolbarButton) layout.findViewById(R.id.item_mygeonotes);
		if (geonotesButton != null) {
			geonotesButton.cacheDrawable(R.drawable.icon_mb_geonote, getLocaleManager().getDrawable("icon_mb_geonote"));
			geonotesButton.cacheDrawable(R.drawable.icon_mb_geonote_glow,
					getLocaleManager().getDrawable("icon_mb_geonote_glow"));
			if (!(activity instanceof Geonotes) && !(activity instanceof GeonoteGroups)) {
				geonotesButton.setBackgroundResource(R.drawable.icon_mb_geonote);
			} else {
				geonotesButton.setBackgroundResource(R.drawable.icon_mb_geonote_glow);
			}
			geonotesButton.setSharedText(getLocaleManager().getString("mygeonotes"));
		}
		ToolbarButton blackboxesButton = (ToolbarButton) layout.findViewById(R.id.item_myblackboxes);
		if (blackboxesButton != null) {
			blackboxesButton.cacheDrawable(R.drawable.icon_mb_list_trackable,
					getLocaleManager().getDrawable("icon_mb_list_trackable"));
			blackboxesButton.cacheDrawable(R.drawable.icon_mb_list_trackable_glow,
					getLocaleManager().getDrawable("icon_mb_list_trackable_glow"));
			if (!(activity instanceof Friends)) {
				blackboxesButton.setBackgroundResource(R.drawable.icon_mb_list_trackable);
			} else {
				blackboxesButton.setBackgroundResource(R.drawable.icon_mb_list_trackable_glow);
			}
			blackboxesButton.setSharedText(getLocaleManager().getString("myblackboxes"));
			// The tracking button is hidden only when both the tracking user name and password are
			// empty.
			if (preferences.getString("edit_username_blackbox", "").equals("")
					&& preferences.getString("edit_password_blackbox", "").equals("")) {
				blackboxesButton.setVisibility(View.GONE);
			} else {
				blackboxesButton.setVisibility(View.VISIBLE);
			}
		}
		ToolbarButton picturesButton = (ToolbarButton) layout.findViewById(R.id.item_mypictures);
		if (picturesButton != null) {
			picturesButton.cacheDrawable(R.drawable.icon_mb_list_pics, getLocaleManager().getDrawable("icon_mb_list_pics"));
			picturesButton.cacheDrawable(R.drawable.icon_mb_list_pics_glow,
					getLocaleManager().getDrawable("icon_mb_list_pics_glow"));
			if (!(activity instanceof Pictures) && !(activity instanceof PictureGroups)) {
				picturesButton.setBackgroundResource(R.drawable.icon_mb_list_pics);
			} else {
				picturesButton.setBackgroundResource(R.drawable.icon_mb_list_pics_glow);
			}
			picturesButton.setSharedText(getLocaleManager().getString("mypics"));
		}
		ToolbarButton offlineMapsButton = (ToolbarButton) layout.findViewById(R.id.item_myofflinemaps);
		if (offlineMapsButton != null) {
			offlineMapsButton.cacheDrawable(R.drawable.icon_offline_maps,
					getLocaleManager().getDrawable("icon_offline_maps"));
			offlineMapsButton.cacheDrawable(R.drawable.icon_offline_maps_glow,
					getLocaleManager().getDrawable("icon_offline_maps_glow"));
			if (!(activity instanceof RegionActivity)) {
				offlineMapsButton.setBackgroundResource(R.drawable.icon_offline_maps);
			} else {
				offlineMapsButton.setBackgroundResource(R.drawable.icon_offline_maps_glow);
			}
			offlineMapsButton.setSharedText(getLocaleManager().getString("myofflinemaps"));
		}
		ToolbarButton routePlannerButton = (ToolbarButton) layout.findViewById(R.id.item_routeplanner);
		if (routePlannerButton != null) {
			routePlannerButton.cacheDrawable(R.drawable.icon_mb_route_planner,
					getLocaleManager().getDrawable("icon_mb_route_planner"));
			routePlannerButton.cacheDrawable(R.drawable.icon_mb_route_planner_glow,
					getLocaleManager().getDrawable("icon_mb_route_planner_glow"));
			if (!(activity instanceof RoutePlannerActivity)) {
				routePlannerButton.setBackgroundResource(R.drawable.icon_mb_route_planner);
			} else {
				routePlannerButton.setBackgroundResource(R.drawable.icon_mb_route_planner_glow);
			}
			routePlannerButton.setSharedText(getLocaleManager().getString("map_button_routeplanner"));
		}
		ToolbarButton leisureModeButton = (ToolbarButton) layout.findViewById(R.id.item_myleisuremode);
		if (leisureModeButton != null) {
			leisureModeButton.cacheDrawable(R.drawable.icon_mb_schedule_recording,
					getLocaleManager().getDrawable("icon_mb_schedule_recording"));
			leisureModeButton.cacheDrawable(R.drawable.icon_mb_schedule_recording_glow,
					getLocaleManager().getDrawable("icon_mb_schedule_recording_glow"));
			if (!(activity instanceof LeisureMode)) {
				leisureModeButton.setBackgroundResource(R.drawable.icon_mb_schedule_recording);
			} else {
				leisureModeButton.setBackgroundResource(R.drawable.icon_mb_schedule_recording_glow);
			}
			leisureModeButton.setSharedText(getLocaleManager().getString("leisuremode_title"));
			// The leisure mode button follows the record-on-boot toggle.
			if (preferences.getBoolean("toggle_recordRouteOnBoot", false)) {
				leisureModeButton.setVisibility(View.VISIBLE);
			} else {
				leisureModeButton.setVisibility(View.GONE);
			}
		}
		ToolbarButton findLocationButton = (ToolbarButton) layout.findViewById(R.id.item_findlocation);
		if (findLocationButton != null) {
			findLocationButton.cacheDrawable(R.drawable.icon_mb_search_active,
					getLocaleManager().getDrawable("icon_mb_search_active"));
			findLocationButton.cacheDrawable(R.drawable.icon_mb_search_inactive,
					getLocaleManager().getDrawable("icon_mb_search_inactive"));
			findLocationButton.setSharedText(getLocaleManager().getString("map_findalocation"));
			// On the map screen the search icon follows the search bar: the inactive image while
			// the bar is open.
			if (activity instanceof Main) {
				if (Main.searchActive) {
					findLocationButton.setBackgroundResource(R.drawable.icon_mb_search_inactive);
				} else {
					findLocationButton.setBackgroundResource(R.drawable.icon_mb_search_active);
				}
			} else {
				findLocationButton.setBackgroundResource(R.drawable.icon_mb_search_active);
			}
		}
		ToolbarButton helpButton = (ToolbarButton) layout.findViewById(R.id.item_help);
		if (helpButton != null) {
			helpButton.cacheDrawable(R.drawable.icon_help, getLocaleManager().getDrawable("icon_help"));
			helpButton.setBackgroundResource(R.drawable.icon_help);
			helpButton.setSharedText(getLocaleManager().getString("toolbarbutton_help"));
		}
		ToolbarButton preferencesButton = (ToolbarButton) layout.findViewById(R.id.item_preferences);
		if (preferencesButton != null) {
			preferencesButton.cacheDrawable(R.drawable.icon_mb_settings_inactive,
					getLocaleManager().getDrawable("icon_mb_settings_inactive"));
			preferencesButton.cacheDrawable(R.drawable.icon_mb_settings_active,
					getLocaleManager().getDrawable("icon_mb_settings_active"));
			if (!(activity instanceof Options)) {
				preferencesButton.setBackgroundResource(R.drawable.icon_mb_settings_inactive);
			} else {
				preferencesButton.setBackgroundResource(R.drawable.icon_mb_settings_active);
			}
			preferencesButton.setSharedText(getLocaleManager().getString("settings"));
		}
		ToolbarButton accountButton = (ToolbarButton) layout.findViewById(R.id.item_myaccount);
		if (accountButton != null) {
			accountButton.cacheDrawable(R.drawable.icon_mb_account, getLocaleManager().getDrawable("icon_mb_account"));
			accountButton.cacheDrawable(R.drawable.icon_mb_account_glow,
					getLocaleManager().getDrawable("icon_mb_account_glow"));
			// The account button is highlighted on Options too, the same screen that highlights
			// the settings button.
			if (!(activity instanceof Options)) {
				accountButton.setBackgroundResource(R.drawable.icon_mb_account);
			} else {
				accountButton.setBackgroundResource(R.drawable.icon_mb_account_glow);
			}
			accountButton.setSharedText(getLocaleManager().getString("myaccounts"));
		}
		ToolbarButton exitButton = (ToolbarButton) layout.findViewById(R.id.item_exitapp);
		if (exitButton != null) {
			exitButton.cacheDrawable(R.drawable.icon_mb_logout, getLocaleManager().getDrawable("icon_mb_logout"));
			exitButton.setBackgroundResource(R.drawable.icon_mb_logout);
			exitButton.setSharedText(getLocaleManager().getString("mainmenu"));
		}
		ToolbarButton pinButton = (ToolbarButton) layout.findViewById(R.id.item_mypin);
		if (pinButton != null) {
			pinButton.cacheDrawable(R.drawable.icon_clockstate, getLocaleManager().getDrawable("icon_clockstate"));
			pinButton.cacheDrawable(R.drawable.icon_clockstate_glow,
					getLocaleManager().getDrawable("icon_clockstate_glow"));
			pinButton.setBackgroundResource(R.drawable.icon_clockstate);
			pinButton.setSharedText(getLocaleManager().getString("mypin"));
			if (preferences.getBoolean("isPinRoleActivated", false)) {
				pinButton.setVisibility(View.VISIBLE);
			} else {
				pinButton.setVisibility(View.GONE);
			}
		}
		// Without a stored user name, the exit button reads mainmenu and settings are hidden; with
		// one it reads logout and settings are shown.
		if (!AppMain.isLoggedIn(activity)) {
			if (exitButton != null) {
				exitButton.setSharedText(getLocaleManager().getString("mainmenu"));
			}
			if (preferencesButton != null) {
				preferencesButton.setVisibility(View.GONE);
			}
		} else {
			if (exitButton != null) {
				exitButton.setSharedText(getLocaleManager().getString("logout"));
			}
			if (preferencesButton != null) {
				preferencesButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public static void startLeisureAlarm(Context context) {
		// Schedules the leisure alarm once per process: later calls find the receiver set and do
		// nothing.
		logMessage("startLeisureAlarm");
		if (alarmReceiver == null) {
			alarmReceiver = new LeisureAlarmReceiver();
			alarmReceiver.scheduleAlarm(context);
		}
	}

	public static void openAppMenu(Activity activity, ToolbarLayout layout) {
		// Opens the app menu by handing the toolbar its own app button as if that button had been
		// clicked.
		layout.onClick(layout.findViewById(R.id.item_app));
	}

	public static void startCamera(Context context) {
		try {
			// Brings the map screen to the front with startCamera2 set; failures are only logged.
			Intent i = new Intent(context, Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("startCamera2", true);
			context.startActivity(i);
		} catch (Exception ex) {
			logException(ex);
		}
	}

	/*
	 * Loads the thumbnail of the given picture, puts it into the big picture frame
	 * and scales the result down.
	 */
	public static Bitmap loadFramedPicture(Context context, int pictureId) {
		// IN with a single id returns at most one row; RoutesService.database must be open.
		Cursor cursor = RoutesService.database.query("select lat, lng, thumbnail, orientation from Pictures where id IN ("
				+ pictureId + ") ORDER BY id");
		Bitmap bitmap;
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			// The thumbnail is decoded with its stored orientation, framed with the big picture
			// frame, then scaled to 100 px wide.
			bitmap = scaleBitmap(drawPictureFrame(context,
					getPicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1,
							Integer.valueOf(cursor.getInt(cursor.getColumnIndex("orientation")))),
					getLocaleManager().getDrawable("icon_frame_picture_big"), true), 100.0F);
		} else {
			bitmap = null;
		}
		if (cursor != null) {
			cursor.close();
		}
		return bitmap;
	}

	
	/*
	 * Draws the photo into a bitmap of the frame's size, inset by the border width,
	 * and overlays the frame drawable.
	 */
	private static Bitmap drawPictureFrame(Context context, final Bitmap bitmapOfphoto, final Drawable frame,
			final boolean scalePhoto) {
		// Returns null when the photo is null, for example after a failed decode.
		Bitmap frameBG = null;
		final float density = context.getResources().getDisplayMetrics().density;
		if (bitmapOfphoto != null) {
			final Bitmap bgBitmap = ((BitmapDrawable) getLocaleManager().getDrawable("icon_frame_blue")).getBitmap();
			frameBG = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frameBG);
			Paint p = new Paint();
			p.setAntiAlias(true);

			final int fw = bitmapOfphoto.getWidth();
			final int fh = bitmapOfphoto.getHeight();
			Rect src = new Rect(0, 0, fw, fh);
			// An inset of 2·density/1.5 pixels on each side, for example 4 px at density 3.
			Rect dst = new Rect((int) (2 * density / 1.5), (int) (2 * density / 1.5), bgBitmap.getWidth() - (int) (2 * density / 1.5),
					bgBitmap.getHeight() - (int) (2 * density / 1.5));
			if (scalePhoto) {
				src = scaleRectCentered(src, dst);
				dst.set((int) (2 * density / 1.5), (int) (2 * density / 1.5), bgBitmap.getWidth() - (int) (2 * density / 1.5),
						bgBitmap.getHeight() - (int) (2 * density / 1.5));
			} else {
				// Without scaling, the photo is drawn at its own size from the top-left corner.
				dst = src;
			}
			canvas.drawBitmap(bitmapOfphoto, src, dst, p);
			canvas.drawBitmap(((BitmapDrawable) frame).getBitmap(), 0, 0, p);
			// This recycles the bitmap taken from the "icon_frame_blue" drawable after its size
			// has been read. getDrawable decodes a bitmap of its own for each call, so no other
			// user of that drawable holds this one.
			bgBitmap.recycle();
		}
		return frameBG;
	}

    public static boolean exportPicturesToGaleria = true;

    public static boolean continueFirst = true;

    public static boolean enablePlacePictureButton = true;

    public static int myRouteId;

    public static ArrayList<Integer> idList;

    /**
     * Compares the SIM serial with the stored one; on a change it stores the new serial and, if
     * one had been stored before, removes the saved account and tracking credentials and the
     * messenger role flag. A null serial, such as with no SIM, leaves everything as is; a missing
     * phone-state permission throws and is logged.
     */
    public static void checkSimSerial(Context context) {
        try {
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber;

            mPhoneNumber = tMgr.getSimSerialNumber();
            logMessage("SIM serial: " + mPhoneNumber);
            if (mPhoneNumber != null && !mPhoneNumber.equals(preferences.getString("sim_serial", ""))) {
                logMessage("SIM number changed!!!   OLD: " + preferences.getString("sim_serial", "") + "   NEW: " + mPhoneNumber);
                SharedPreferences.Editor editor = preferences.edit();
                // The first serial ever seen is only stored, so a fresh install keeps its
                // credentials.
                if (!preferences.getString("sim_serial", "").equals("")) {
                    editor.remove("edit_username");
                    editor.remove("edit_password");
                    editor.remove("edit_username_blackbox");
                    editor.remove("edit_password_blackbox");
                    editor.remove("isMessengerRoleActivated");
                    logMessage("SIM has been changed! CREDENTIALS REMOVED!");
                }
                editor.putString("sim_serial", mPhoneNumber);
                editor.commit();
            }
        }
        catch (Exception ex) {
            logException(ex);
        }
    }

    // Moves values stored under the old preference keys to the "_new" keys as integers
    private void convertPreferenceValues() {
        // Only keys that still exist are converted and then removed, so later starts find nothing
        // to do; a non-numeric old value throws before the commit, and then none of the
        // conversions are saved.
        try {
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            String listTime = preferences.getString("list_time", "");
            logMessage("convertPreferenceValues(): list_time=" + listTime);
            if (!listTime.equals("")) {
                editor.putInt("list_time_new", Integer.parseInt(listTime));
                editor.remove("list_time");
            }
            String listBearing = preferences.getString("list_bearing", "");
            logMessage("convertPreferenceValues(): list_bearing=" + listBearing);
            if (!listBearing.equals("")) {
                editor.putInt("list_bearing_new", Integer.parseInt(listBearing));
                editor.remove("list_bearing");
            }
            String listRoutePathTime = preferences.getString("list_routepathtime", "");
            logMessage("convertPreferenceValues(): list_routepathtime=" + listRoutePathTime);
            if (!listRoutePathTime.equals("")) {
                editor.putInt("list_routepathtime_new", Integer.parseInt(listRoutePathTime));
                editor.remove("list_routepathtime");
            }
            // -1000 marks an absent int key; a stored value of exactly -1000 would stay under the
            // old key.
            int addressUpdate = preferences.getInt("rng_addressUpdate", -1000);
            logMessage("convertPreferenceValues(): rng_addressUpdate=" + addressUpdate);
            if (addressUpdate != -1000) {
                editor.putInt("rng_addressUpdate_new", addressUpdate);
                editor.remove("rng_addressUpdate");
            }
            int gpsPowerSaving = preferences.getInt("seekGPSPowerSaving", -1000);
            logMessage("convertPreferenceValues(): seekGPSPowerSaving=" + gpsPowerSaving);
            if (gpsPowerSaving != -1000) {
                editor.putInt("seekGPSPowerSaving_new", gpsPowerSaving);
                editor.remove("seekGPSPowerSaving");
            }
            editor.commit();
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Overwrites the file with the text and shows a success toast with its name; an I/O error only
     * prints its trace, with no toast.
     */
    private static void writeTextFile(Context ctx, File destinationFile, String text) {
        try {
            FileWriter out = new FileWriter(destinationFile);
            out.write(text);
            out.flush();
            out.close();
            showToast(ctx, getLocaleManager().getFormattedString("settings_export_success", null, destinationFile.getName()));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes a toolbar click to its screen by the view id. Most targets start with CLEAR_TOP, and
     * the current activity is finished unless it is the map screen, which stays underneath. The
     * search button toggles the search bar on the map screen and elsewhere opens the map with
     * findlocation set.
     */
    public static void handleMenuClick(View v, final Activity activity) {
        int id;
        try {
            id = v.getId();
        } catch (Exception ex) {
            logException(ex);
            return;
        }
        // Failures while opening the main screens are ignored
        try {
            if (id == R.id.item_mymap) {
                Intent myIntent = new Intent(activity, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_myroutes) {
                Intent myIntent = new Intent(activity, Routes.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_mypoi) {
                Intent myIntent = new Intent(activity, POI.class);
                myIntent.putExtra("routeId", 0);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_mymessages) {
                Intent myIntent = new Intent(activity, Messages.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_mygeonotes) {
                Intent myIntent = new Intent(activity, Geonotes.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_myblackboxes) {
                Intent myIntent = new Intent(activity, Friends.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_mypictures) {
                Intent myIntent = new Intent(activity, Pictures.class);
                myIntent.putExtra("type", "");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_routeplanner) {
                try {
                    Intent nextScreen = new Intent(activity, RoutePlannerActivity.class);
                    activity.startActivity(nextScreen);
                    if (!(activity instanceof Main))
                        activity.finish();
                } catch (Exception ex) {
                    logException(ex);
                }
            } else if (id == R.id.item_myleisuremode) {
                Intent myIntent = new Intent(activity, LeisureMode.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // With a security code stored, leisure mode opens read-only.
                if (!preferences.getString("securitycode", "").equals("")) {
                    myIntent.putExtra("readonly", true);
                }

                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_findlocation) {
                if (activity instanceof Main) {
                    if (!Main.searchActive) {
                        ((Main) activity).showSearchBar();
                    } else {
                        // Closing the search bar also hides the keyboard, so no input stays open
                        // for the hidden field.
                        final RelativeLayout rlSearch = ((Main)activity).findViewById(R.id.rlSearch);
                        rlSearch.setVisibility(View.GONE);
                        try {
                            InputMethodManager imm = (InputMethodManager) ((Main) activity).getSystemService(Activity.INPUT_METHOD_SERVICE);
                            ((Main) activity).getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            imm.hideSoftInputFromWindow(rlSearch.getWindowToken(), 0);
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        Main.searchActive = false;
                    }
                } else {
                    Intent myIntent1 = new Intent(activity, Main.class);
                    myIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent1.putExtra("findlocation", true);
                    activity.startActivity(myIntent1);
                }
                // The view is a toolbar button; its icon is set after the toggle to match the new
                // search state.
                ToolbarButton mb = (ToolbarButton) v;
                if (activity instanceof Main) {
                    if (Main.searchActive)
                        //use this resource for search_button background after search bar is shown
                        mb.setBackgroundResource(R.drawable.icon_mb_search_inactive);
                    else
                        //use this resource for search_button background after search bar is hidden
                        mb.setBackgroundResource(R.drawable.icon_mb_search_active);
                } else {
                    mb.setBackgroundResource(R.drawable.icon_mb_search_active);
                }
                if (!(activity instanceof Main))
                    activity.finish();

            } else {
                try {
                    if (id == R.id.item_help) {
                        Intent myIntent = new Intent(activity, Help.class);
                        activity.startActivity(myIntent);
                    } else if (id == R.id.item_preferences) {
                        Intent myIntent = new Intent(activity, Options.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(myIntent, 333);
                        if (!(activity instanceof Main))
                            activity.finish();
                    } else if (id == R.id.item_myaccount) {
                        Intent myIntent = new Intent(activity, AccountOptions.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(myIntent);
                        if (!(activity instanceof Main))
                            activity.finish();
                    } else if (id == R.id.item_exitapp) {
                        try {
                            Intent myIntent = new Intent(activity, Main.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            myIntent.putExtra("finishActivity", true);
                            activity.startActivity(myIntent);
                            if (!(activity instanceof Main))
                                activity.finish();
                        } catch (Exception ex) {

                        }
                    } else if (id == R.id.item_mypin) {
                        Intent myIntent = new Intent(activity, MyPin.class);
                        activity.startActivity(myIntent);
                    } else if (id == R.id.item_myofflinemaps) {
                        Intent myIntent = new Intent(activity, RegionActivity.class);
                        activity.startActivity(myIntent);
                    }
                } catch (Exception ex) {
                    logException(ex);
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Logged in means an account is stored.
     */
    public static boolean isLoggedIn(Context context) {
        return !preferences.getString("edit_username", "").equals("");
    }

    /**
     * True when the marker file exists in the files directory; any error counts as absent.
     */
    public static boolean contactsFileExists() {
        boolean bExists = false;
        File contactsFile;
        try {
            contactsFile = new File(appContext.getFilesDir(), "contactsdata.cts");
            if (contactsFile.exists())
                bExists = true;
        } catch (Exception ex) {
        }
        return bExists;
    }

    /**
     * Shows a colour picker popup seeded from iv1's tag, which must hold an Integer colour. The
     * first colour change writes the colour as tag and background to iv1 and, when given, iv2, and
     * closes the popup.
     */
    public static void showColorPicker(final Activity activity, final ImageView iv1, final ImageView iv2) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final PopupWindow popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.dialog_color_picker2, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
        // The popup's background is taken from the translucent theme's window background.
        TypedArray ta = theme.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        Drawable backgroundDrawable = ta.getDrawable(0);
        popupWindow.setBackgroundDrawable(backgroundDrawable);
        ((LinearLayout)popupWindow.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(getLocaleManager().getDrawable("editroute_border"));

        final ColorPicker picker = popupWindow.getContentView().findViewById(R.id.picker);

        SVBar svBar = popupWindow.getContentView().findViewById(R.id.svbar);
        picker.addSVBar(svBar);
        picker.setColor((int) iv1.getTag());

        try {
            if (activity instanceof Main) {
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            } else {
                // Outside the map screen the popup is anchored to the view with id scrollView,
                // which those screens must contain.
                popupWindow.showAtLocation((View) activity.findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
            }
         } catch (Exception ex) {
            logException(ex);
        }

        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int i) {
                iv1.setTag(i);
                iv1.setBackgroundColor(i);
                if (iv2 != null) {
                    iv2.setTag(i);
                    iv2.setBackgroundColor(i);
                }
                try {
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses a geo: URI into a GeoPoint. Coordinates before any '?' are tried first; when they are
     * 0,0 the query after "?q=" is tried as coordinates, and when that also gives 0,0 the whole
     * query text is geocoded. Examples: geo:48.1,11.5 gives 48.1, 11.5; geo:0,0?q=48.1,11.5(Home)
     * gives the same point; geo:0,0?q=Main St is geocoded. A plain 0,0 result returns null.
     */
    public static GeoPoint parseGeoUri(String geoUriString) {
        Double lat = 0.0, lon = 0.0;
        GeoPoint point = null;

        try {

            if (geoUriString != null && geoUriString.startsWith("geo:") && geoUriString.substring(4).length() > 0) {

                // Splitting geo URI to usable lat/long strings
                int whereIsTheGeo = geoUriString.indexOf("geo:");
                int whereIsTheQ = geoUriString.indexOf("?");
                int whereIsBracket = geoUriString.indexOf("(");

                if (whereIsTheGeo != -1)
                {
                    String mystr;
                    if (whereIsTheQ != -1)
                        mystr = geoUriString.substring(whereIsTheGeo + 4, whereIsTheQ);
                    else
                        mystr = geoUriString.substring(whereIsTheGeo + 4);
                    String[] parts = mystr.split(",");


                    lat = Double.parseDouble(parts[0]);
                    lon = Double.parseDouble(parts[1]);

                    if (lat == 0 && lon == 0 && whereIsTheQ != -1) { // no coordinates before '?', try the query part
                        if (whereIsBracket != -1) {
                            // Skips the three characters "?q=" and stops before a "(label)" when
                            // there is one.
                            mystr = geoUriString.substring(whereIsTheQ + 3, whereIsBracket);
                        } else {
                            mystr = geoUriString.substring(whereIsTheQ + 3);
                        }
                        parts = mystr.split(",");
                        try {
                            lat = Double.parseDouble(parts[0]);
                            lon = Double.parseDouble(parts[1]);
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        if (lat == 0 && lon == 0 && whereIsTheQ != -1) {
                            // the query is no coordinate pair, resolve it as an address
                            try {
                                // Geocoding failures return null at once.
                                Double[] coordinates = RoutesService.geocodeAddress(geoUriString.substring(whereIsTheQ + 3), "", "");
                                return new GeoPoint(coordinates[0], coordinates[1]);
                            } catch (Exception ex) {
                                return null;
                            }
                        }
                    }
                    if (lat != 0 || lon != 0)
                        point = new GeoPoint(lat, lon);
                }
            }
        }catch (Exception ex) {
            logException(ex);
        }
        return point;
    } //end parseGeoUri()

    public static void openMapLocation(Context context, float dlat, float dlon) {
        // For 48.1 and 11.5 this builds geo:48.1,11.5?q=48.1,11.5; nothing happens when no
        // installed app handles it.
        String uriString = "geo:"+dlat+","+dlon+"?q="+dlat+","+dlon;
        Uri gmmIntentUri = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(gmmIntentUri);
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
    }

    /**
     * Writes all preferences as a JSON object whose routes_settings array holds name, value as
     * text and Java type name (for example Boolean or String), encrypts it with CryptoHelper,
     * saves it as files/settings_<time>.txt and copies it to the external folder. The serial, the
     * own name and the external folder entry are left out.
     */
    public static void exportSettings(Context context) {
        try {
            JSONObject prefJsonObject = new JSONObject();

            JSONArray prefArray = new JSONArray();

            Map<String, ?> prefsMap = preferences.getAll();
            for (String key : prefsMap.keySet()) {
                JSONObject prefObject = new JSONObject();
                Object object = prefsMap.get(key);
                try {
                    if (key.equals("serial_number_new") || key.equals("edit_myownname") || key.equals("externalDirectory")) {
                        Log.i("exportSettings", key + " skipped!");
                        continue;
                    }

                    prefObject.put("name", key);
                    prefObject.put("value", object.toString());
                    prefObject.put("type", object.getClass().getSimpleName());
                    prefArray.put(prefObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            prefJsonObject.put("routes_settings", prefArray);

            // Includes seconds, so each export in a different second gets its own file name.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");

            File file = new File(appContext.getFilesDir(), "settings_" + dateFormat.format(new Date()) + ".txt");
            writeTextFile(context, file, CryptoHelper.encrypt(prefJsonObject.toString()));

            StorageHelper.copyToExternalDirectory(Uri.fromFile(file), file.getName());

        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void createNotificationChannel(Context context) {
        // The NotificationChannel class exists only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "inViuRoutesChannel";
            String description = "inViuRoutesChannelDescription";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match the channel id used by the builders in showStatusNotification.
            NotificationChannel channel = new NotificationChannel("inViuRoutesChannel", name, importance);
            channel.setDescription(description);
            // The channel has no sound; playSound plays geonote sounds itself.
            channel.setSound(null, null);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void initRoutesService() {
        // Asks the server for a serial only when none is stored.
        if (SerialManager.getSerial().equals(""))
            new SerialManager().requestSerialFromServer();
    }

    private static void backupLogFiles(Context context) {
        // Copies both rotation files, where present, to the external folder under their own names.
        File logFile1 = new File(appContext.getFilesDir(), "routes1.log");
        if (logFile1.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(logFile1).getUri(), "routes1.log");
        }
        File logFile2 = new File(appContext.getFilesDir(), "routes2.log");
        if (logFile2.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(logFile2).getUri(), "routes2.log");
        }
    }

    private static void backupDatabase(Context context) {
        // Copies the database file and its journal, when present, to the external folder.
        File databaseLogFile = new File(appContext.getDatabasePath("EGT.db3").toString());
        if (databaseLogFile.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(databaseLogFile).getUri(), "EGT.db3");
        }
        File journalFile = new File(appContext.getDatabasePath("EGT.db3-journal").toString());
        if (journalFile.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(journalFile).getUri(), "EGT.db3-journal");
        }
    }

    public static OkHttpClient getHttpClient() {
        // Built on first use; all server calls here share its connections and its 10-second
        // connect and read timeouts.
        if (httpClient == null) {
            httpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build();
        }

        return httpClient;
    }
}
