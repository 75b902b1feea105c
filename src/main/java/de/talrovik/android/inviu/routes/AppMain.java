package de.talrovik.android.inviu.routes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.model.ListEntry;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import okhttp3.OkHttpClient;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {

	public static class MapItem {
		public ItemType type;
		public Integer geonoteId, messageId, pictureId, trackableId, poiId;
		public boolean isMyself;
		public GeoPoint point;
		
		/**
		 * Only the id field that matches the type is set and the others stay null; for MYSELF the
		 * id is ignored.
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
		
		public MapItem(GeoPoint gp) {
			type = ItemType.NONE;
			point = gp;
		}
	}
	
	static class RefreshHandler extends Handler {
		public RefreshHandler() {
			// Refreshes are scheduled only while init is not done or logging is enabled, which is
			// the same condition the log methods check.
			if (!Main.initDone || Main.loggingEnabled) {
				scheduleNext(1000);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// The log file work runs on a new thread so this handler's looper is not blocked; each
			// tick schedules the next one after it has finished.
			new Thread(new Runnable(){

				@Override
				public void run() {
					rotateLogFile(isBusy);	
					scheduleNext(1000);
				}}).start();
		}

		public void scheduleNext(long delay) {
			// Pending messages are removed first, so at most one refresh is queued at a time.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	public static enum ItemType{MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE};

	public static enum MapFilter {POI, ROUTE, PICTURE, NONE, ALL, FRIENDS, GEONOTES, MESSAGE, PARKEDCAR, VISIBLEELEMENTS};

	public static Date syncStartDate;
	public static Date syncEndDate;
	public static Main mainActivity;
	public static Double lastLatitude;
	public static Double lastLongitude;
	public static Vibrator vibrator;
	public static Date startTime;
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
	public static SharedPreferences preferences;
	private static MediaRecorder recorder;
	private static LocalizedStrings localeResources;
	public static GeoPoint homePosition;
	public static LeisureAlarmReceiver alarmReceiver;
	public static GeoPoint targetPosition;
	static AuthClient.LoginResponse loginResult;
	static Boolean deviceRequestSucceeded;
	static ByteArrayOutputStream deviceResponseBuffer;
	private static File logFile;
	private static FileWriter logWriter;
	private static OkHttpClient httpClient;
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
	public static Boolean pendingConfirm;
	public static ArrayList<Point> mapPoints;
	public static MapFilter filterMap;
	public static float mapZoom;
	public static int mapLevel;
	public static Long lastPollMillis;
	public static int notificationId;
	public static byte[] pendingPicture;
	public static byte[] pendingData;
	public static ArrayList<Integer> defaultRouteIds;
	public static ArrayList<Bitmap> mapBitmaps;
	public static ArrayList<GeoPoint> trackPoints;
	public static Boolean isOnline;
	public static Boolean isLoggedIn;
	private static int refreshCounter;
	private static boolean isBusy;
	private static int logIndex;
	public static String appDirectory;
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
	private static String ssoUrl;
	private static String webUrl;
	private static String shopUrl;
	public static String portalUrl;
	public static float[] orientation;
	public static int defaultZoomLevel;
	private static boolean sensorsRegistered;
	public static double mapCenterLatitude;
	public static double mapCenterLongitude;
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
	public static final int HIGHLIGHT_COLOR;
	static HashMap<String, String> stringCache;

	static {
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
		// This handler is created during static initialization, so it is bound to the looper of
		// the thread that first loads AppMain.
		timerHandler = new RefreshHandler();
		poiTypes = new HashMap<>();
		poiTitles = new HashMap<>();
		poiIcons = new HashMap<>();
		poiColors = new HashMap<>();
		poiPositions = new HashMap<>();
		hiddenPoiIds = new HashSet<>();
		loginInProgress = false;
		statusText = "";
		statusShown = false;
		// production hosts when Main.initDone is set, test hosts otherwise
		ssoUrl = Main.initDone.booleanValue() ? "https://sso.vendor.example/" : "https://testsso.vendor.example/SSOServer/";
		webUrl = Main.initDone.booleanValue() ? "https://www.vendor.example/" : "https://testwww.vendor.example/";
		shopUrl = Main.initDone.booleanValue() ? "https://www.vendor.example/" : "https://testwww.vendor.example/";
		portalUrl = !Main.initDone.booleanValue() ? "https://testwww.vendor.example/" : "https://www.vendor.example/";
		orientation = new float[3];
		defaultZoomLevel = 15;
		sensorsRegistered = false;
		mapCenterLatitude = 0.0;
		mapCenterLongitude = 0.0;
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
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		logMessage("AppMain.onCreate() STARTED");	

		AppMain.appContext =  getApplicationContext(); 

		initSettings();
		createNotificationChannel(this);
		// The VM policy is replaced with an empty one, so any VM checks set earlier are turned off
		// from here on.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	@Override
	public void onLowMemory() {
		logMessage("AppMain.onLowMemory()");
		super.onLowMemory();	
	}

	@Override
	public void onTrimMemory(final int level) {
		// Below this API level only the log line is skipped; on newer levels the call is logged
		// and passed to the superclass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			logMessage("AppMain.onTrimMemory() - " + level);
			super.onTrimMemory(level);
		}
	}

	public static void logMessage(final String msg) {
		try {
			// logging only while init is not done or when logging is enabled, and only with a positive max log size
			if ((!Main.initDone || Main.loggingEnabled) && AppMain.preferences != null
					&& Long.parseLong(AppMain.preferences.getString("edit_maxlogsize", "200")) > 0) {
				// Every message starts its own thread, so the order of lines in the file can
				// differ from the order of the calls.
				new Thread(

						new Runnable() {
							@Override
							public void run() {
								try	{ 
									if (!logFileExists()) {
										openLogFile();
									}
									Log.d("writeToLog", msg);
									getLogWriter().write(new Date().toGMTString()+"   "+msg + "\n");	
									getLogWriter().flush();
								} catch (Exception e1) {		
									// After a write fails, the log file is reopened so the next
									// message gets a new writer; the failed message is not
									// retried.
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
									// An exception with a null message is not written here, while
									// logUnhandledException writes it with an empty message line.
									if (ex != null && ex.getMessage() != null) {
										if (!logFileExists()) {
											openLogFile();
										}
										Log.e("writeToLog", ex.getMessage(), ex);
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

	public static void logUnhandledException(final Throwable ex) {
		if (!Main.initDone || Main.loggingEnabled) {
			SharedPreferences prefs = AppMain.preferences;
			if (prefs != null && Long.parseLong(prefs.getString("edit_maxlogsize", "200")) > 0 && ex != null) {	
				// This is written on the calling thread and not a new one, so the entry reaches
				// the file before the caller goes on.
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

	private static void openLogFile() {
		try {
			// The file name is appDirectory plus logIndex, for example routes1.log, and it is
			// opened in append mode so earlier entries are kept.
			logFile = new File(AppMain.appContext.getFilesDir(), appDirectory + logIndex + ".log");
			logWriter = new FileWriter(logFile, true);	
		}
		catch(Exception ex)	{  Log.e(AppMain.class.getName(),"Error chcking the Log file",ex);  }
	}

	private static FileWriter getLogWriter() {
		// The writer is opened lazily, and it stays null if openLogFile failed, so the write that
		// follows throws and is caught by the caller.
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
		int speedGreen = preferences.getInt("list_speedgreen_new", 50);
		int speedYellow = preferences.getInt("list_speedyellow_new", 100);
		int speedRed = preferences.getInt("list_speedred_new", 150);
		// The thresholds are checked in ascending order, so a speed at or below the green limit
		// gets the first color and anything above the red limit gets the last; a null speed throws
		// on unboxing.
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
			File dbfile = new File(AppMain.appContext.getFilesDir(), "EGT.db3");
			size = dbfile.length();
		} catch (Exception ex) {
			Log.e(AppMain.class.getName(), "Error reading the database size", ex);
			return 0;
		}
		// The size is divided by 1000 twice, so a 5,000,000 byte file reports 5.0; a missing file
		// has length 0 and also reports 0.
		return (double)size / 1000d / 1000d;
	}

	/**
	 * Takes settings passed in the intent extras and applies language and font scale
	 */
	public static void setConfiguration(Activity activity, Intent intent) {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		preferencesEditor = preferences.edit();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The extras are written through a separate editor and committed synchronously, so
				// the reads below already see the new values.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				if (extras.containsKey("settingkey_general_fontscale")) {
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
		Configuration configuration = new Configuration();
		try {
			String language = preferences.getString("list_language",
					activity.getResources().getConfiguration().locale.getLanguage());
			// The locale is updated only when the stored language differs from the current one,
			// which avoids rewriting the resources when nothing changes.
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
			// The default of -1 means no scale was stored, so the current configuration is left as
			// it is.
			if (storedScale > 0.0F) {
				// values above 2 are taken as percent
				float fontScale = configuration.fontScale = Math.min(Math.max(storedScale > 2.0 ? storedScale / 100.0F : storedScale, 0.1F), 10.0F);
				logMessage("setConfiguration config fontScale=" + configuration.fontScale);
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Text is drawn with scaledDensity, so for density 2.0 and font scale 1.5 it
				// becomes 3.0, and the new scale takes effect in the metrics handed to
				// updateConfiguration.
				metrics.scaledDensity = fontScale * metrics.density;
				logMessage("setConfiguration scaledDensity=" + metrics.scaledDensity);
				activity.getResources().updateConfiguration(configuration, metrics);
				activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
			}
		} catch (Exception e1) {
			logException(e1);
			Toast.makeText(activity, e1.getMessage(), Toast.LENGTH_SHORT).show();
		}
		logMessage("Current locale: " + activity.getResources().getConfiguration().locale.getLanguage());
	}

	/**
	 * Lists the app version and all preferences, passwords masked
	 */
	public static String getParamsText(Boolean html) {
		String text = "***PARAMS***" + (html.booleanValue() ? "<br>" : "\n");
		try {
			String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
			text = text + "Application version => " + versionName + (html.booleanValue() ? "<br>" : "\n");
		} catch (PackageManager.NameNotFoundException e1) {}
		Map<String, ?> all = preferences.getAll();
		if (all.size() > 0) {
			Iterator<String> iterator = all.keySet().iterator();
			// The do-while calls next() before hasNext(), which the size check above makes valid;
			// the three password keys are always masked.
			do {
				String key = iterator.next();
				try {
					if (!key.equals("edit_password") && !key.equals("securitycode")
							&& !key.equals("edit_password_blackbox")) {
						// A failure while reading one value, such as a null, skips only that entry
						// and not the whole listing.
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
			StatFs fs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
			availableBlocks = fs.getAvailableBlocks();
			blockSize = fs.getBlockSize();
		} catch (Exception e1) {
			return 0.0F;
		}
		// The product is in bytes and is divided by 1024 and then 1000, so 2,048,000 bytes give
		// 2.0.
		return availableBlocks * blockSize / 1024.0F / 1000.0F;
	}

	/**
	 * Shows a toast when the data partition is full
	 */
	public static void checkFreeStorage(Context context) {
		try {
			StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			// The product of the two int values is compared with zero, so only a partition with no
			// available blocks shows the toast; if StatFs throws, the same toast is shown, so a
			// failed check is treated as a full partition.
			if (fs.getAvailableBlocks() * fs.getBlockSize() == 0L) {
				applyConfiguration(context, (Intent) null);
				Toast.makeText(context, localeResources.getString("externalstoragefull"), Toast.LENGTH_SHORT).show();
				Log.w(AppMain.class.getName(), "External storage is full!");
			}
		} catch (Exception e1) {
			applyConfiguration(context, (Intent) null);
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
			options.inSampleSize = inSampleSize;
			// A decoded bitmap at sample size 4 has a quarter of the width and height of the
			// source, so it needs about a sixteenth of the memory.
			return rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), getPictureRotation(data, orientation));
		} catch (OutOfMemoryError e1) {
			logMessage("getPicture() OutOfMemoryError");
			// Each OutOfMemoryError doubles the sample size, for example 1, 2, 4 up to 128, and
			// the decode is retried; once the sample size reaches 128 the next failure returns
			// null.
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
			// Both factors are taken from the width, so the height is scaled by the same ratio and
			// the aspect ratio holds; for example, a 400x300 bitmap at scale 200 gives a factor of
			// 0.5 and becomes 200x150.
			float scaleWidth = scale / bmp.getWidth();
			float scaleHeight = scale / bmp.getWidth();
			// A width already equal to scale gives factors of exactly 1, and the same bitmap is
			// returned without being recycled.
			if(scaleWidth != 1f || scaleHeight != 1f) {
				Bitmap newBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scaleWidth), (int)(bmp.getHeight() * scaleHeight), true);
				// The source bitmap is recycled only after the scaled copy exists, so callers must
				// use the returned bitmap from then on; on an OutOfMemoryError the original comes
				// back unchanged.
				bmp.recycle();			
				return newBmp;
			}
		} catch(OutOfMemoryError ome) {
		} catch (Exception ex) {
			AppMain.logException(ex);
		}
		
		return bmp;
	}
}
