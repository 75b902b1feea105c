/*
 * Runs as a long-lived background service that takes GPS and network fixes, filters them, stores
 * route points in RouteDatabase, and infers ignition on and off from speed and fix age. onCreate
 * starts a set of self-rescheduling Handlers (status poll, power save, database check,
 * notification, sync, idle ignition) and a java.util.Timer for time-based points. Location
 * callbacks do their work on short-lived worker threads, and busy flags keep those threads from
 * overlapping. Most state sits in static fields here and in AppMain, shared by the service, these
 * threads and the Main activity. Reverse and forward address lookups go to a Nominatim HTTP API
 * through AppMain's OkHttp client, and the traffic they use is recorded.
 */
package de.talrovik.android.inviu.routes.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.CrashHandler;
import de.talrovik.android.inviu.routes.FilterMode;
import de.talrovik.android.inviu.routes.GpsParser;
import de.talrovik.android.inviu.routes.M2MHelper;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.logging.GpsLogger;
import de.talrovik.android.inviu.routes.logging.NominatimLogger;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.util.BatteryMonitor;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Permanent service - it stays running in the background
 */
public class RoutesService extends Service implements LocationListener {
	
	/**
	 * The single time-based recording timer. scheduleRecordingTimer replaces it on every
	 * reschedule and stopRecordingTimer sets it to null; startTracking creates one only while it
	 * is null.
	 */
	private static Timer recordingTimer;
	/**
	 * Kept so onCreate can build the partial wake lock below.
	 */
	private PowerManager powerManager;
	/**
	 * Partial wake lock held only while a recording notification is shown; acquireWakeLock and
	 * releaseWakeLock use wakeLockHeld so acquire and release stay paired.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created once in startTracking and shared as a static across service restarts; recordPoint,
	 * processPendingJobs and updateRouteAddress all read and write through it.
	 */
	public static RouteDatabase database;  //Handle for SQLite database
	/**
	 * Non-null only while GPS listeners are registered; enableGps registers only when this is
	 * null, and disableGps sets it back to null.
	 */
	static LocationManager locationManager;  //Handle for GPS Manager
	/**
	 * Previous point used by updateDistanceCounter to measure each step; reset to null when a
	 * route ends (event 2), so the next route starts its distance from zero.
	 */
	static GeoPoint lastRecordedPoint;
	/**
	 * Set from outside; every use checks for null because the service runs with or without the
	 * activity.
	 */
	public static Main mainActivity;
	/**
	 * Set early in onCreate and cleared in onDestroy; the static device-flag helpers and
	 * PowerSaveHandler reach the Context through it, and the helpers fall back to 0 when a call on
	 * it throws.
	 */
	public static RoutesService instance;
	/**
	 * Hand-off between geocodeAddress and its worker thread: the thread fills geocodeResponse,
	 * then sets geocodeDone, and a geocodeDone of null means the lookup is still pending.
	 */
	static JSONArray geocodeResponse;
    static Boolean geocodeDone;
	/**
	 * Parameter types used in onCreate to look up startForeground and stopForeground by
	 * reflection.
	 */
	private static final Class[] startForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class[] stopForegroundSignature = new Class[] { boolean.class };
	
	private NotificationManager notificationManager;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	/**
	 * Reused argument arrays for the reflected calls; stopForegroundCompat fills
	 * stopForegroundArgs[0] before each invoke.
	 */
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	/**
	 * Each Handler below is built on the thread that constructs the service, so its messages
	 * arrive on that thread's looper; handleMessage then starts a new worker thread for the real
	 * work.
	 */
	private DatabaseCheckHandler databaseCheckHandler = new DatabaseCheckHandler(); //Handler for database check
    /**
     * Its constructor posts its first message at once, so status polling starts as soon as the
     * service object exists, before onCreate runs.
     */
    private StatusPollHandler statusPollHandler = new StatusPollHandler(); //Handler for status poll
    /**
     * Started only by onLocationChanged, which pushes it 5 s out on every accepted GPS fix; after
     * it runs once it re-arms itself every second.
     */
    private IdleIgnitionHandler idleIgnitionHandler = new IdleIgnitionHandler(); //Handler for idle ignition check
    private NotificationHandler notificationHandler = new NotificationHandler();
	/**
	 * Ignition timing values in seconds, set from preferences before each use; the large start
	 * value also comes back in resetIgnition for ignitionPreferenceTime, the delay that
	 * checkIgnition is waiting out.
	 */
	public static Long ignitionOffTime = 9223372036854775L, ignitionOnTime = 9223372036854775L, ignitionOffIdleTime = 9223372036854775L, ignitionPreferenceTime = 9223372036854775L;
    /**
     * ignitionFlags is stored with every recorded point (8 after a committed start, 0 after a
     * committed stop); lastIgnitionValue holds the last committed marker value (3 started, 4
     * stopped, 0 reset).
     */
    public static int ignitionFlags = 0, lastIgnitionValue = 0;
    /**
     * When set before onCreate, it forces recording on for this start; onCreate clears it again.
     */
    public static Boolean firstStart = false;
    /**
     * Built with the service, so Runnables posted to it run on the service's main thread;
     * onLocationChanged uses it to refresh the activity from its worker thread.
     */
    Handler uiHandler = new Handler();
    private SyncHandler syncHandler = new SyncHandler();
    
    /**
     * Order matters: getFirstRoadName returns the value of the first key here that the address
     * object contains, so "road" wins over "pedestrian", and so on down the list.
     */
    private static final String[] highwayTypes = {
    	 "road",
         "pedestrian",
         "bridleway",
         "bus_guideway",
         "byway",
         "construction",
         "cycleway",
         "footway",
         "living_street",
         "motorway",
         "motorway_link",
         "path",
         "primary",
         "primary_link",
         "proposed",
         "raceway",
         "residential",
         "secondary",
         "secondary_link",
         "service",
         "steps",
         "tertiary",
         "tertiary_link",
         "track",
         "trunk",
         "trunk_link",
         "unclassified",
         "mini_roundabout",
         "motorway_junction",
         "roundabout",
         "stop",
         "ford",
         "public_transport platform",
         "rest_area",
         "speed_camera",
         "services",
         "turning_circle",
         "User Defined" };
    
    /**
     * Same id as the one passed to startForeground, so notify and cancel in the foreground methods
     * act on that notification.
     */
    public static int notificationId = 100;
    /**
     * Overwritten from locale strings before each request in the lookup methods below.
     */
    private static String nominatimUrl = "";
    
	/**
	 * Order of setup: crash handler, wake lock, shared preferences, recording decision, foreground
	 * methods, then the periodic handlers, GPS handlers and tracking.
	 */
	@Override
	public void onCreate()
	{
		
	    // Installs the crash handler once per process, as the default for every thread, so the
	    // workers started below are covered too.
	    if (AppMain.refreshHandler==null) {
	    	AppMain.refreshHandler=new CrashHandler(this);
	    	Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
        }
	    
	    this.powerManager=(PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    // Created here but not acquired; startForegroundCompat acquires it only while recording.
	    this.wakeLock=this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"routes:RoutesService");
        AppMain.logMessage("Method: " + this.getClass().getName() + ".onCreate()");
        // Set before anything else runs, because the device-flag helpers and PowerSaveHandler
        // dereference the static instance.
        instance = this;
        AppMain.preferences =  PreferenceManager.getDefaultSharedPreferences(this);
        AppMain.prefsEditor = AppMain.preferences.edit(); 
        AppMain.handleAppTypeChange(this);
        // A pending firstStart turns recording on directly, without asking the preferences.
        if(firstStart){
        	firstStart=false;
      	    AppMain.pendingConfirm = true;
        }
        // A null pendingConfirm means no recording decision yet; it becomes true when
        // toggle_recordRouteOnStartUp is set, and otherwise takes the value of manualRecordRoute.
        // Example: startup flag false and manual flag true gives true.
        if(AppMain.pendingConfirm == null){
            AppMain.pendingConfirm = AppMain.preferences.getBoolean("toggle_recordRouteOnStartUp", false)?true:AppMain.preferences.getBoolean("manualRecordRoute", false);
            Main.manualRecording = AppMain.pendingConfirm;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // If either method is missing, both are set to null and stopForegroundCompat takes its
        // fallback path without reflection.
        try {
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        } catch (NoSuchMethodException e) {
            startForegroundMethod = stopForegroundMethod = null;
        }
    
        AppMain.logMessage("Method: " + this.getClass().getName() + ".onCreate()");
        super.onCreate();
        
        AppMain.logMessage("Method: " + this.getClass().getName() + ".onCreate()");

        AppMain.logMessage(AppMain.getParamsText(false));
        
        // First runs: database check after 5 s, notification and sync after 1 s each; each of them
        // re-arms itself after running.
        this.databaseCheckHandler.schedule(5000);
        this.notificationHandler.schedule(1000);
        this.syncHandler.schedule(1000);
        // Applies the stored power-saving accuracy (default 50) before GPS is switched on.
        AppMain.setLocationAccuracy(AppMain.preferences.getInt("seekGPSPowerSaving_new", 50));
        
        // The GPS duty-cycle handlers are created here rather than at field init;
        // onLocationChanged, PowerSaveHandler and onDestroy all need them.
        if (this.gpsEnableHandler==null) this.gpsEnableHandler=new GpsEnableHandler();
        if (this.gpsDisableHandler==null) this.gpsDisableHandler=new GpsDisableHandler();
        
        // With isActive true, the next status poll schedules PowerSaveHandler, which clears the
        // flag and reaches enableGps through gpsDisableHandler; GPS is first switched on along
        // this path.
        AppMain.isActive = true;
        // Opens the database and arms the time-based recording timer if none exists.
        this.startTracking();
        AppMain.startLeisureAlarm(this);
        // Starts the companion M2MHelper service next to this one.
        this.startService(new Intent(this, M2MHelper.class));
        
        AppMain.updateAllWidgets(this);
	}
	
	@Override
	public void onDestroy()
	{
	
		// Shutdown removes all pending messages of every handler, stops the timer, unregisters
		// GPS, leaves foreground mode and releases the wake lock, and only then clears instance.
		AppMain.logMessage("Method: " + this.getClass().getName() + ".onDestroy()");
        
		statusPollHandler.removeCallbacksAndMessages(null);
        syncHandler.removeCallbacksAndMessages(null);
        databaseCheckHandler.removeCallbacksAndMessages(null);
        notificationHandler.removeCallbacksAndMessages(null);
        idleIgnitionHandler.removeCallbacksAndMessages(null);
        stopRecordingTimer();
		// Pending GPS toggles are removed before the handlers are set to null, so no queued
		// message can turn GPS back on after disableGps below.
		gpsDisableHandler.removeMessages(0);
        gpsDisableHandler=null;
        gpsEnableHandler.removeMessages(0);
        gpsEnableHandler=null;
        this.disableGps();
        // Also cancels the recording notification and releases the wake lock.
        stopForegroundCompat();
        instance = null;
        super.onDestroy();
	}
	
	@Override
    public void onLowMemory() {
      // Only logs; no caches are freed here.
      AppMain.logMessage("RoutesService.onLowMemory()");
      
      super.onLowMemory();
    }
	
	@Override
    public void onTrimMemory(int level) {
	  // Logs the trim level on API 14 and later, and forwards it to the superclass only there.
	  if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	      AppMain.logMessage("RoutesService.onTrimMemory() - "+level);
	      super.onTrimMemory(level);
	  }
    }
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Not bindable; the service is driven only through startService and onStartCommand.
		return null;
	}
	
	
	/**
	 * Safe to repeat: the database and the timer are each created only when missing, so onCreate
	 * and every onStartCommand can call it.
	 */
	private void startTracking() {

	    AppMain.logMessage("Method: " + this.getClass().getName() + ".startService()");
	    
		if (RoutesService.database==null) {
			RoutesService.database = new RouteDatabase();
		}
        
        if(RoutesService.recordingTimer==null){ //Prüfen ob der Timer schon existiert
            // Interval in seconds; the default 600 gives a timed point every 10 minutes.
            int timerHelper=AppMain.preferences.getInt("list_time_new", 600);
            
            AppMain.logMessage("checkTimeforSavingPoint() TIMER startService()");
            // A value of 0 is treated as no timed points.
            if(timerHelper!=0){
            	scheduleRecordingTimer(timerHelper);
			}else{
				// Integer.MAX_VALUE seconds is 2147483647 s, which scheduleRecordingTimer
				// multiplies to 2147483647000 ms (about 68 years), so the timer in effect never
				// fires.
				scheduleRecordingTimer(Long.parseLong(Integer.toString(Integer.MAX_VALUE)));
			}
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppMain.logMessage("Method: " + this.getClass().getName() + ".onStartCommand()");
		// Sets foreground or background mode from the intent before the preferences are reloaded.
		handleCommand(intent);
		// Reloads the shared preferences and editor so later reads in this process use the current
		// default preferences.
		AppMain.preferences =  PreferenceManager.getDefaultSharedPreferences(this);
        AppMain.prefsEditor = AppMain.preferences.edit();
        startTracking();
		
		// START_REDELIVER_INTENT makes the system restart the service with the last intent if it
		// is killed.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * The ignition checks run on fresh threads from several callers, so these flags make an
	 * overlapping call return at once.
	 */
	private boolean ignitionCheckBusy=false, idleCheckBusy=false;
	/**
	 * Static gate: only one fix is processed at a time, and fixes that arrive meanwhile go to
	 * GpsLogger as not recorded and are dropped.
	 */
	private static boolean locationBusy = false;
	/**
	 * Whether the last GPS fix passed FilterMode; the GPS duty-cycle handlers pick their on and
	 * off intervals from it.
	 */
	private boolean lastFixValid=false;
	
	@Override
	public void onLocationChanged(final Location newLocation ) {
		// Processing moves to a worker thread so the database writes and HTTP lookups below stay
		// off the callback thread.
		if (!locationBusy && newLocation!=null) {
			locationBusy=true;
			
		    	new Thread(new Runnable() {
		            public void run() {
		                try {
		                	// Works on a copy, because the time is overwritten below and the copy
		                	// is kept as AppMain.emptyLocation.
		                	final Location newLoc= new Location(newLocation);
		                	// A network fix is used only to centre the map before any position is
		                	// known; later network fixes fall through both branches and are
		                	// ignored.
		                	if (AppMain.lastGeoPoint==null && newLoc.getProvider().equals("network")) {
		                		handleFirstFix(newLoc);
		                	} else if (newLoc.getProvider().equals("gps")) {
		                	
		                		// NMEA reports a fix but has no fix time yet, and the branch below
		                		// would stamp the location with that time, so the fix is only
		                		// logged.
		                		if (GpsParser.hasFix() && GpsParser.getFixTime()==null) {
		                			AppMain.logMessage("NMEAHelper.NMEATime IS NULL!!!");
		                			GpsLogger.log(newLoc,false);
		                		} else {
			                		// lastBackupTime marks the last GPS fix; checkIdleIgnition
			                		// counts idle time from it, so each fix restarts the idle
			                		// window.
			                		AppMain.endDate=null;
			                		AppMain.lastBackupTime = new Date().getTime();
			                		
			                		// Restarts the 5 s delay on each fix, so the idle check runs
			                		// once fixes stop arriving for that long.
			                		idleIgnitionHandler.schedule(5000);
			                		
			            			// AppMain.centerLatitude receives the fix accuracy in metres.
			            			AppMain.centerLatitude = newLoc.getAccuracy();
			            			
				            		// When NMEA reports a fix, the location takes the receiver's
				            		// fix time instead of the provider's time. recordPoint builds
				            		// its timestamp from this time.
				            		if (GpsParser.hasFix()) newLoc.setTime(GpsParser.getFixTime());
				            			
				            		try {
				            			AppMain.logMessage("onLocationChanged   ->  Lat: " + newLoc.getLatitude() + " Lon: " + newLoc.getLongitude() + " angle: " + newLoc.getBearing() + " speed: " + newLoc.getSpeed()*60*60/1000 + " accuracy: " + newLoc.getAccuracy() + " altitude: " + newLoc.getAltitude() + " gpstime: " + newLoc.getTime()  + " provider: " + newLoc.getProvider());
				            		}catch(Exception ex) {
				            			AppMain.logException(ex);
				            		}
				            			
				                	lastFixValid=false;
				                		
				            		// Validates against the previously accepted fix
				            		// (AppMain.emptyLocation), using the count of satellites in
				            		// the fix (AppMain.routeMode) and the HDOP and VDOP values
				            		// from the NMEA parser.
				            		if(FilterMode.isValid(AppMain.emptyLocation, newLoc, AppMain.routeMode, GpsParser.getHdop(), GpsParser.getVdop())){
				            			lastFixValid=true;
				            				
				            			// After a valid fix GPS goes into its off phase:
				            			// gpsEnableHandler runs disableGps and arms the next
				            			// switch-on after AppMain.elapsedMillis seconds. This
				            			// happens unless the device is charging with power saving
				            			// disabled, or the interval is zero. Example:
				            			// elapsedMillis 20 gives GPS off for 20 s.
				            			if ((!BatteryMonitor.isCharging() || !AppMain.preferences.getBoolean("toggle_disablepowersaving", true) || !AppMain.preferences.getBoolean("toggle_disablepowersaving", true) && BatteryMonitor.getLevel() < AppMain.preferences.getInt("list_gpsps_percent_new", 100)) && (lastFixValid?AppMain.elapsedMillis:AppMain.idleMillis)*1000L!=0) //Check if GPS disabled when charging option turned on and GPS disable timestamp
				    	        	    {
				            		        gpsEnableHandler.schedule(0);
				    	        	    }
				            		
				            		    // The previous coordinates are taken before emptyLocation
				            		    // is replaced, so the geonote checks below get the segment
				            		    // just travelled.
				            		    double[] lastCoord = new double[]{ AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude() };
				           			
				           			    AppMain.emptyLocation = new Location(newLoc);
				           			    // Uses the monotonic elapsedRealtime clock, so the stored
				           			    // time is not affected by wall-clock changes.
				           			    FilterMode.lastFixTime=SystemClock.elapsedRealtime();

				           			    // Must run after emptyLocation is updated, because
				           			    // checkIgnition reads its speed and time.
				           			    checkIgnition();
				           			
				           			    double[] newCoord = new double[]{ AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude() };
				           			
				           			    // Feeds the raw speed in m/s to AppMain's sensor samples.
				           			    AppMain.pushSensorSample(AppMain.emptyLocation.getSpeed());
				           			    AppMain.lastPollTime = new Date().getTime();
				           			
				           			    // Stored as integer microdegrees: a latitude of 52.52
				           			    // becomes 52520000.
				           			    AppMain.lastGeoPoint = new GeoPoint((int)(AppMain.emptyLocation.getLatitude ()* 1000000),
				           					(int)(AppMain.emptyLocation.getLongitude() * 1000000));
				           			
				           			    // The first accepted fix after loading becomes the home
				           			    // position and is saved as widgetParkedCar in the form
				           			    // "latE6,lonE6", e.g. "52520000,13405000"; the widgets are
				           			    // then refreshed.
				           			    if (AppMain.isLoading) {
				           				    AppMain.isLoading = false;
				           				    AppMain.homePosition = new GeoPoint((int)(AppMain.emptyLocation.getLatitude()* 1000000), (int)(AppMain.emptyLocation.getLongitude() * 1000000));
				           				    SharedPreferences.Editor editor = AppMain.preferences.edit();
				                		    editor.putString("widgetParkedCar", ((int)(AppMain.emptyLocation.getLatitude()* 1000000))+","+((int)(AppMain.emptyLocation.getLongitude() * 1000000)));
				                		    editor.commit();
				                		    AppMain.updateAllWidgets(RoutesService.this);
				           			    }
				           			
				           			    // The checking flags stop a second geonote check from
				           			    // starting while one is still running.
				           			    if (! AppMain.checkingOwnGeonotes) {
				           				    AppMain.checkOwnGeonotes(RoutesService.this, lastCoord, newCoord);
				           			    }
				           			
				           			    if (! AppMain.checkingOtherGeonotes) {
				           				    AppMain.checkOtherGeonotes(RoutesService.this, lastCoord, newCoord);
				           			    }
				           			
				           			    // refreshUi(false) is called directly from this worker
				           			    // thread, and refreshUi(true) is then posted to the main
				           			    // thread through uiHandler.
				           			    if (mainActivity!=null) mainActivity.refreshUi(false);
				           			
				           			    try {
				           				    if (mainActivity!=null) uiHandler.post(
				                	              new Runnable() { public void run() { if (mainActivity!=null ) mainActivity.refreshUi(true); } });
				           			    } catch (Exception e) {
				           			    }
				            		
				            		    // These AppMain flags are set on every accepted fix.
				            		    AppMain.firstLaunch = true;
				            		    AppMain.loggingEnabled = true;
				            		    AppMain.flagI = true;
				            		    AppMain.flagJ = true;
				            		
				            		    // Every valid fix is written to the GPS log. The second
				            		    // argument is true only when recordPoint actually stored
				            		    // a point.
				            		    if (FilterMode.shouldRecord(AppMain.emptyLocation)) {
				            			    AppMain.logMessage("RECORDING POINT from: onLocationChanged()");
				            			    if (recordPoint(0,false))
				            				    GpsLogger.log(AppMain.emptyLocation,true);
				            			    else GpsLogger.log(AppMain.emptyLocation,false);
				            		    } else GpsLogger.log(AppMain.emptyLocation,false);
				            		    // With no address yet, a lookup starts at once
				            		    // (handleMessage only starts a thread). Otherwise one is
				            		    // queued, when the activity exists and none is pending,
				            		    // after rng_addressUpdate_new seconds, e.g. 30 gives 30000
				            		    // ms.
				            		    if (AppMain.currentPath.equals("")) { 
				            			    addressHandler.handleMessage(null);
				            		    }
				            		    else if (mainActivity!=null && !addressHandler.hasMessages(0)) addressHandler.schedule(AppMain.preferences.getInt("rng_addressUpdate_new", 30)*1000);
					                } else AppMain.logMessage("GPSDataValidator - VALIDATION FAILED!");
		                	    }
		                    }
		                } catch (Exception e) {
		           			AppMain.logException(e);
		           		} finally {
		           			// Cleared in finally: an exception left locationBusy set, and every
		           			// later fix would then be dropped.
		           			locationBusy=false;
		           		}

		            }
		          }).start();
		} else {
			// Fixes that arrive while another is being processed are still written to the GPS log,
			// marked as not recorded.
			GpsLogger.log(newLocation,false);
			AppMain.logMessage("onLocationChangedActive = " + locationBusy);
		}
	} 
	
	/**
	 * Does anything only when locationManager is null, so repeated calls are ignored until
	 * disableGps clears it; the GpsDisableHandler loop depends on this pairing.
	 */
	public void enableGps() {
        try {
            if(locationManager == null) {
            	AppMain.logMessage("lm==null");
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Removes any earlier registration of this listener before registering again, so
                // updates are not delivered twice.
                locationManager.removeUpdates(this);
                // A minimum time and distance of 0 asks for every GPS update; the on/off duty
                // cycle in the handlers limits power use.
                locationManager.requestLocationUpdates( 
                        LocationManager.GPS_PROVIDER, 
                        0, 
                        0, 
                        this);
                
                // The network provider is added only while no position is known, and its last
                // known fix centres the map at once.
                if (AppMain.lastGeoPoint==null) {
                	//using network location provider to get a starting fast fix
                	Location netFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	if (netFix!=null) handleFirstFix(netFix);
                	
                	locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 
                            0, 
                            0, 
                            this);
                }

                // API 24 and later report satellites through GnssStatus; older levels use the
                // GpsStatus listener below.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.registerGnssStatusCallback(gnssStatusCallback = new GnssStatus.Callback() {	// satellite counts
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            int satsInView=0;
                            int satsInFix=0;
                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                satsInView++;
                                if (status.usedInFix(i)) {
                                    satsInFix++;
                                }
                            }
                            // AppMain.retryCount takes the satellites in view, which recordPoint
                            // stores with each point; AppMain.routeMode takes those used in the
                            // fix, which FilterMode.isValid reads.
                            AppMain.retryCount = satsInView;
                            AppMain.routeMode = satsInFix;
                        }
                    });
                } else {
                    locationManager.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {	// satellite counts
                        @Override
                        public void onGpsStatusChanged(int statusEvent) {
                            // Only satellite-status events are handled, and gpsStatusBusy skips an
                            // event that arrives while the previous one is still being counted.
                            if (statusEvent==GpsStatus.GPS_EVENT_SATELLITE_STATUS && !gpsStatusBusy) {
                                gpsStatusBusy=true;
                                if (locationManager!=null) {
                                    try {
                                        Iterator<GpsSatellite> itrt = locationManager.getGpsStatus(null).getSatellites().iterator();
                                        int gpssCount=0;
                                        int usedInFixCount=0;
                                        while (itrt.hasNext()) {
                                        	gpssCount++;
                                            if (itrt.next().usedInFix()) {
                                            	usedInFixCount++;
                                            }
                                        }
                                        AppMain.retryCount = gpssCount;
                                        AppMain.routeMode = usedInFixCount;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                gpsStatusBusy=false;
                            }
                        }
                    });
                }

                // API 25 and later take OnNmeaMessageListener; lower levels register the
                // GpsStatus.NmeaListener form.
                if (Build.VERSION.SDK_INT > 24) {
                    locationManager.addNmeaListener(nmeaMessageListener = new OnNmeaMessageListener() {

                        @Override
                        public void onNmeaMessage(String message, long timestamp) {
                            if (message!=null) {
                                // Each sentence updates GpsParser, which provides the fix flag,
                                // fix time and HDOP/VDOP read in onLocationChanged.
                                GpsParser.parseNmeaSentence(message);
                            }
                        }
                    });
                } else {
                     locationManager.addNmeaListener(legacyNmeaListener = new android.location.GpsStatus.NmeaListener() {
                         @Override
                         public void onNmeaReceived(long timestamp, String nmea) {
                            if (nmea!=null) {
                                GpsParser.parseNmeaSentence(nmea);
                            }
                        }
                     });
                }
                
                // Reached only on the path that registered the listeners.
                gpsEnabled=true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error enabling a GPS",e);
            AppMain.logException(e);
        }
	}
	
	/**
	 * References kept so disableGps can unregister exactly the callbacks that enableGps
	 * registered.
	 */
	private GnssStatus.Callback gnssStatusCallback;
	private GpsStatus.Listener gpsStatusListener;
	private OnNmeaMessageListener nmeaMessageListener;
	private GpsStatus.NmeaListener legacyNmeaListener;
	
	/**
	 * Unregisters every callback that was registered and nulls the manager, which lets the next
	 * enableGps register again; gpsEnabled is cleared even when the manager was already null.
	 */
	public void disableGps() {  //GPS Scheduler task - disabling GPS
		try {
            if (locationManager != null) {
            	locationManager.removeUpdates(this);
            	if (gnssStatusCallback != null) locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            	gnssStatusCallback = null;
            	if (gpsStatusListener != null) locationManager.removeGpsStatusListener(gpsStatusListener);
            	gpsStatusListener = null;
            	if (nmeaMessageListener != null) locationManager.removeNmeaListener(nmeaMessageListener);
            	nmeaMessageListener = null;
            	if (legacyNmeaListener != null) locationManager.removeNmeaListener(legacyNmeaListener);
            	legacyNmeaListener = null;
                locationManager=null;
            }
            gpsEnabled=false;

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error disabling a GPS",e);
            AppMain.logException(e);
        }
	}
	

    /**
     * Event codes used here: 0 plain fix or state change, 1 route start (new route id), 2 route
     * end, 3 ignition on, 4 ignition off, 5 timer. Returns true only when the database stored a
     * point. Without recording on, or at 0,0, nothing changes and false comes back.
     */
    public static boolean recordPoint(int event, boolean forceRecord) {

    	boolean pointIsRecorded = false;

        AppMain.logMessage("start recordPoint() - recording=" + AppMain.pendingConfirm);

		/*
		if the latitude and longitude are both 0.0 don't log this point
		*/
        if((AppMain.emptyLocation.getLatitude()!=0.0 || AppMain.emptyLocation.getLongitude()!=0.0) && AppMain.pendingConfirm)
        {
            AppMain.logMessage("start recordPoint(): record route ON");
                        
            // Seconds since the epoch, after adding FilterMode's offset in milliseconds:
            // 1700000000500 ms with offset 0 gives 1700000000.
            long timestamp = ((AppMain.emptyLocation.getTime() + FilterMode.getTimeOffset())/1000);
            
            //All of these local variables are retrieved from the settings (and stored locally)
            int  preferenceBearing = AppMain.preferences.getInt("list_bearing_new", 15), preferenceDistance = getRecordingDistance(), preferenceTime = AppMain.preferences.getInt("list_time_new", 600), preferenceSpeed = AppMain.preferences.getInt("list_speed_new", 0);

            GeoPoint geoPoint = new GeoPoint(AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude());
            // Speed is converted from m/s to km/h (times 3.6, so 10 m/s is 36 km/h); distance is
            // added to the counters only at or above the minimum speed.
            updateDistanceCounter(geoPoint,AppMain.emptyLocation.getSpeed()*60*60/1000>=preferenceSpeed);
            // AppMain.centerLongitude holds the metres travelled since the last recorded point;
            // when the unit is not Metric it is scaled to miles-based units, e.g. 1000 becomes
            // 621.37.
            double distance = !AppMain.preferences.getString("list_unit", "Metric").equals("Metric")?AppMain.centerLongitude*0.621371192237334:AppMain.centerLongitude;
            // AppMain.zoomLevel holds the bearing of the last recorded point; the difference is
            // folded into 0..180, e.g. 350 and 10 give 340, then 360 - 340 = 20.
            float speedTMP, bearing = Math.abs(AppMain.zoomLevel - AppMain.emptyLocation.getBearing());
            
            if(bearing > 180){
          	  bearing = 360-bearing;
            }
            
            AppMain.logMessage("BEARING CALCULATIONS: = " + AppMain.zoomLevel + " ... " + AppMain.emptyLocation.getBearing() + " ... " + bearing + " ... " + preferenceBearing);

            // The first matching branch decides the case; events 1 to 5 and the first point of a
            // route force recording, while event 0 needs a bearing or distance trigger (or
            // forceRecord from the caller).
            if(event==1 || event==2)
            {
                AppMain.logMessage("RECORD POINT ACTION: event = "+event);
                if(event==1){
                    // A start event always opens a new route id, even if one is already active.
                    AppMain.lastPollMillis = database.obtainRouteId(timestamp);
                }
                forceRecord = true;
            }
            else if(AppMain.lastLocation == null) //It's the first point of the route
            {
                AppMain.logMessage("RECORD POINT ACTION: event = "+1+" ... "+"lastSavedLocation == null");
                // null, 0 and -1 all mean no active route; the first point then becomes a start
                // event.
                if(AppMain.lastPollMillis == null || AppMain.lastPollMillis == 0 || AppMain.lastPollMillis == -1)
                {
                    AppMain.lastPollMillis = database.obtainRouteId(timestamp);
                }
                forceRecord = true;
                event=1;
            }
            else if (event==3||event==4)
            {
                AppMain.logMessage("RECORD POINT ACTION: event = "+event);
                forceRecord = true;
            }
            else if(preferenceBearing != 0 && bearing >= preferenceBearing) //Bearing change capture
            {
                AppMain.logMessage("RECORD POINT ACTION: bearing = "+bearing+" ... "+preferenceBearing);
                // The reference bearing moves to this fix as soon as the turn is detected, even if
                // the speed check below then stops the point.
                AppMain.zoomLevel = AppMain.emptyLocation.getBearing(); //remember the bearing of this point
                forceRecord = true;
            }
            else if(preferenceDistance != 0 && distance > preferenceDistance && AppMain.preferences.getBoolean("toggle_activeDistanceRecording", true)) //Distance change capture
            {
                AppMain.logMessage("RECORD POINT ACTION: distance = "+distance+" ... "+preferenceDistance);
                forceRecord = true;
            } else if (event==5)   //Timer capture
            {
                forceRecord = true;
            }
            
            // Speed in mph when the unit is not Metric, so it compares against preferenceSpeed in
            // the user's unit.
            if(!AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) speedTMP = (float)((AppMain.emptyLocation.getSpeed()*60*60/1000)*0.621371192237334);
            else speedTMP = AppMain.emptyLocation.getSpeed()*60*60/1000;

            // The minimum speed only limits event 0; any other event is recorded at any speed.
            // Example: minimum 5, event 0, speed 3 gives no point.
            if(forceRecord && (speedTMP >= preferenceSpeed || event!=0 ))
            {
            	AppMain.logMessage("forceRecorded && (speedTMP >= preferenceSpeed || event != 0)");
                AppMain.zoomLevel = AppMain.emptyLocation.getBearing(); //remember the bearing of this point
                
                // Makes sure a route id exists before the point is written.
                if(AppMain.lastPollMillis == null || AppMain.lastPollMillis == 0 || AppMain.lastPollMillis == -1)
                {
                    AppMain.lastPollMillis = database.obtainRouteId(timestamp);
                }
                
                Long routeId = AppMain.lastPollMillis;
                
                if (database.hasRoutePoint(timestamp)&&!forceRecord) {
                	AppMain.logMessage("Duplicate recording point exists: " + timestamp);
                	
                } else {
                    // 1 when accuracy, bearing, altitude, speed and position all equal the last
                    // recorded location, otherwise 0; the flag is stored with the point.
                    int sameAsLast = 
                        (AppMain.lastLocation!=null)
            		  &&(AppMain.lastLocation.getAccuracy()==AppMain.emptyLocation.getAccuracy())
            		  &&(AppMain.lastLocation.getBearing()==AppMain.emptyLocation.getBearing())
            		  &&(AppMain.lastLocation.getAltitude()==AppMain.emptyLocation.getAltitude())
            		  &&(AppMain.lastLocation.getSpeed()==AppMain.emptyLocation.getSpeed())
            		  &&(AppMain.lastLocation.getLatitude()==AppMain.emptyLocation.getLatitude())
            		  &&(AppMain.lastLocation.getLongitude()==AppMain.emptyLocation.getLongitude())
            		  ?1:0;
                    // Stores speed in km/h, altitude rounded, accuracy truncated to int,
                    // AppMain.retryCount, the current address and ignitionFlags. The odometer goes
                    // in metres, read from the km string edit_distanceCounter with a comma turned
                    // into a point ("12,5" gives 12500.0), followed by the device-state flags and
                    // battery level.
                    pointIsRecorded = database.recordPoint(routeId, timestamp, AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude(), Math.round(AppMain.emptyLocation.getAltitude()), AppMain.emptyLocation.getBearing(), AppMain.emptyLocation.getSpeed()*60*60/1000, event, 3, AppMain.retryCount, (int)AppMain.emptyLocation.getAccuracy(), AppMain.currentPath, ignitionFlags, 0, Double.parseDouble(AppMain.preferences.getString("edit_distanceCounter", "0").replace(",", "."))*1000, 0, 0, 0, 0, 0, getGpsProviderFlag(), getPluggedFlag(), getMobileDataFlag(), getWifiFlag(), getBatteryLevel(), sameAsLast);
                
                    // On success this point becomes the reference for the next one, the distance
                    // since the last point goes back to zero, and one entry is appended to each of
                    // the parallel AppMain lists.
                    if (pointIsRecorded) {
                        AppMain.lastLocation = AppMain.emptyLocation;
                        AppMain.centerLongitude = 0;
                        AppMain.geoPoints.add(new GeoPoint(AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude()));
                        AppMain.distances.add((float) AppMain.emptyLocation.getBearing());
                        AppMain.floatValues.add(AppMain.emptyLocation.getSpeed()*60*60/1000);
                        AppMain.idList.add(event);
                        // Label for the point in local time, pattern dd.MM.yyyy H:mm:ss, with the
                        // timestamp turned back into milliseconds.
                        SimpleDateFormat serverFormatter = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
                        serverFormatter.setTimeZone(TimeZone.getDefault());
    			        AppMain.routeNames.add(serverFormatter.format(new Date(timestamp*1000)));
    			
    			        // FilterMode keeps its own copy of the last recorded location.
    			        FilterMode.setLastRecordedLocation(new Location(AppMain.emptyLocation));
                    }
                
                    // The timer restarts after any stored point and after every timer event, so
                    // the next timed point comes list_time_new seconds after the latest one.
                    if(pointIsRecorded || event==5){
                	    AppMain.logMessage("checkTimeforSavingPoint() TIMER recordPoint()");
                	    if(preferenceTime!=0){
                    	    scheduleRecordingTimer(preferenceTime);
        			    }else{
        				    scheduleRecordingTimer(Long.parseLong(Integer.toString(Integer.MAX_VALUE)));
					    }
                    }
                
                    if(mainActivity!=null) {
                        try {
                            // postInvalidate may be called from this worker thread; an exception,
                            // such as no map view, is ignored.
                            Main.mapView.postInvalidate();
                        } catch (Exception e) {
                        }
                    }
                
                    // The start time is passed only when the route has just got its first point;
                    // otherwise null goes in that position.
                    Long fixTime=null;
                    if (database.countRoutePoints(AppMain.lastPollMillis)==1)
                           fixTime=timestamp;
                
                    database.saveRoute(AppMain.lastPollMillis, null, fixTime, timestamp, AppMain.distanceTraveled, null, null, null);
                    // The route's addresses are updated on a separate thread.
                    updateRouteAddress(AppMain.lastPollMillis, new GeoPoint(AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude()));
                }
                // A route end deletes the route if it is shorter than edit_deleteRoute (e.g.
                // threshold "500" and 320 travelled), then resets all route state.
                if(event==2)
                {
                    if(AppMain.distanceTraveled < Double.parseDouble(AppMain.preferences.getString("edit_deleteRoute", "0")))
                    {
                        database.deleteRoute(AppMain.lastPollMillis);
                    }
                    
                    // With no route id and no last location, the next call opens a new route
                    // through the first-point branch.
                    AppMain.lastPollMillis = (long) 0;
                    AppMain.lastLocation = null;
                    AppMain.distanceTraveled = 0;
                    AppMain.centerLongitude = 0;
                    lastRecordedPoint=null;
                    
                    FilterMode.setLastRecordedLocation(null);
                }
                return pointIsRecorded;
            }
        }

        return false;
    }
	
	/**
	 * Runs on the Timer thread; it records a timer point (event 5) and refreshes the current
	 * address.
	 */
	private static void checkTimeForSavingPoint() {

        try {
            AppMain.logMessage("Method: " + RoutesService.class.getName() + ".checkTimeforSavingPoint() - START");

            // Copy taken before recordPoint, because the location thread can replace
            // AppMain.emptyLocation while the lookup below runs.
            final Location snapshot=new Location(AppMain.emptyLocation);

            AppMain.logMessage("RECORD POINT ACTION: time = "+AppMain.preferences.getInt("list_time_new", 600)+" speed, distance");
            AppMain.logMessage("RECORDING POINT from: checkTimeforSavingPoint()");

            recordPoint(5,false);

            // The reverse lookup runs only when the activity exists, on its own thread, and stores
            // the result in AppMain.currentPath.
            if (mainActivity!=null) 
            	new Thread(new Runnable() { public void run() { AppMain.currentPath = reverseGeocode(new GeoPoint((int)(snapshot.getLatitude ()* 1000000), (int)(snapshot.getLongitude() * 1000000)), true, true, true); } }).start();

        } catch (Exception e) {

            AppMain.logException(e);

        }
    }
	
	private void checkIgnition() {
		// Returns at once if another thread is already running the check.
		if (ignitionCheckBusy) return;
		 
		ignitionCheckBusy=true;
		 
        try {

        	// Skips the check until a real position exists; 0,0 is treated as no fix.
        	if (  AppMain.emptyLocation==null || (AppMain.emptyLocation.getLatitude()== 0.0d && AppMain.emptyLocation.getLongitude()== 0.0d) ) {
        		AppMain.logMessage("IGNITION - check skipped: lat=0 lng=0");
        		return;
        	}
        	
            // Start and stop delays in seconds, defaults 30 and 60.
            ignitionOnTime = (long) AppMain.preferences.getInt("list_ignitionontime", 30);
            ignitionOffTime = (long) AppMain.preferences.getInt("list_ignitionofftime", 60);

            final long now = (new Date()).getTime();
            final Location oLocation = new Location(AppMain.emptyLocation);
        	// Speed in km/h, or in mph when the unit is not Metric, to match the speed thresholds
        	// read next.
        	float speedTMP = AppMain.preferences.getString("list_unit", "Metric").equals("Metric")?oLocation.getSpeed()*60*60/1000:(float)(oLocation.getSpeed()*60*60/1000*0.621371192237334);
            // Defaults: above 10 means started, below 5 means stopped; between the two, any
            // candidate state is cleared.
            int ignitiononspeed = AppMain.preferences.getInt("list_ignitiononspeed", 10), ignitionoffspeed = AppMain.preferences.getInt("list_ignitionoffspeed", 5);
            
            // AppMain.markerByte is the candidate state (3 start, 4 stop, 0 none) and
            // AppMain.startDate is when it began. A fix older than the stop delay counts as
            // stopped, no matter the speed.
            if(oLocation.getTime() + (ignitionOffTime*1000) < now && AppMain.markerByte != 4)//stopped
            {
                // A candidate equal to the state already committed is cleared, so each change is
                // recorded only once.
                if(lastIgnitionValue == 4 ){
                	AppMain.markerByte = 0;
                	AppMain.startDate=null;
                }else{
                	AppMain.markerByte = 4;
                	// Start time set back by the stop delay, so the deadline is already reached
                	// and a later check commits the stop at once. Example: delay 60 s at time T
                	// gives startDate T - 60 s and deadline T.
                	AppMain.startDate = new Date(now - (ignitionOffTime*1000));
                	ignitionPreferenceTime = ignitionOffTime;
                }
            }else
            
            if(speedTMP > ignitiononspeed && AppMain.markerByte != 3) //started
            {
                if(lastIgnitionValue == 3 ){
                	AppMain.markerByte = 0;
                	AppMain.startDate=null;
                }else{
                	AppMain.markerByte = 3;
                	// The start is committed only if the speed stays above the threshold for
                	// ignitionOnTime seconds; dropping into the middle band clears it.
                	AppMain.startDate = new Date();
                	ignitionPreferenceTime = ignitionOnTime;
                }
            }
            else if(speedTMP < ignitionoffspeed && AppMain.markerByte != 4) //stopped
            {
                if(lastIgnitionValue == 4 ){
                	AppMain.markerByte = 0;
                	AppMain.startDate=null;
                }else{
                	AppMain.markerByte = 4;
                	AppMain.startDate = new Date();
                	ignitionPreferenceTime = ignitionOffTime;
                }
            }
            else if(speedTMP >= ignitionoffspeed && (speedTMP <= ignitiononspeed)){
            	AppMain.markerByte = 0;
            	AppMain.startDate = null;
            }
            
            try{
            AppMain.logMessage("\n"
            		+ "GPS idle=" 				+ false						 + "\n"
            		+ "ignition status: " 		+ AppMain.markerByte 			 + "\n"
            		+ "ignition last value:" 	+ lastIgnitionValue 		 + "\n"
            		+ "ignition time preference:" + ignitionPreferenceTime   + "\n"
            		+ "ignition date:" 			+((AppMain.startDate != null) ? AppMain.startDate : "null") + "\n"
            		+ "ignition difference: "   + ( now-( AppMain.startDate.getTime() + (ignitionPreferenceTime*1000) ) ) + "\n");
            		
            }catch(Exception e){}
            // The candidate is committed once its delay has passed, e.g. started at T with a 30 s
            // delay: the first check after T + 30 s commits it.
            if(AppMain.startDate != null && (AppMain.startDate.getTime() + (ignitionPreferenceTime*1000)) < now) //Prüfen ob ignition zeit abgelaufen ist
            {
            	if (lastIgnitionValue!=AppMain.markerByte) {
            		//For replacing status with marker byte
            		int lastMarkerByte = RoutesService.ignitionFlags;
            		// The old flag is saved first; if recordPoint fails it is restored and
            		// lastIgnitionValue stays unchanged, so a later check tries the commit again.
            		if (AppMain.markerByte==3) RoutesService.ignitionFlags = 8;
            		else if (AppMain.markerByte==4) RoutesService.ignitionFlags = 0;
            		
            		if(AppMain.pendingConfirm)
                  	{
                  		AppMain.logMessage("RECORD POINT ACTION: ignition = "+(int)AppMain.markerByte);
                  		AppMain.logMessage("RECORDING POINT from: checkIgnition()");
                  		boolean ok = recordPoint((int)AppMain.markerByte, false);
                  		if(ok){
                  			lastIgnitionValue = AppMain.markerByte;
                  			AppMain.startDate = null;
                  		}else{
                  			RoutesService.ignitionFlags = lastMarkerByte;
                  		}
                  	}else{
                  		lastIgnitionValue = AppMain.markerByte;
                  		AppMain.startDate = null;
                  		AppMain.logMessage("IGNITION CHANGED W/O RECORDING: ignition = "+(int)AppMain.markerByte);
                  	}
            	}
            }

        } catch(Exception e) {
        	 Log.e(this.getClass().getName(), "Error during ignition checking",e);
      	     AppMain.logException(e);
        } finally {
            ignitionCheckBusy=false;
        }
	}

    /**
     * Runs from IdleIgnitionHandler when fixes stop arriving; it records a stop once no GPS fix
     * has come for ignitionOffIdleTime seconds, unless a stop is already committed.
     */
    private void checkIdleIgnition() {
		 if (idleCheckBusy) return;
		 
		 idleCheckBusy=true;
		 
        try {
        	if (  AppMain.emptyLocation==null || (AppMain.emptyLocation.getLatitude()== 0.0d && AppMain.emptyLocation.getLongitude()== 0.0d) ) {
        		AppMain.logMessage("IGNITION - check skipped: lat=0 lng=0");
        		return;
        	}
        	
            // Idle delay in seconds, default 60.
            ignitionOffIdleTime = (long) AppMain.preferences.getInt("list_ignitionoffidletime", 60);

        	final long now = (new Date()).getTime();

            // The idle window counts from the last GPS fix (lastBackupTime), unless a stop is
            // already committed. Example: last fix at T and a 60 s delay give a stop after T + 60
            // s.
            if(!(lastIgnitionValue == 4))//stopped
            {
                AppMain.endDate = new Date(AppMain.lastBackupTime);
            }else
            {
            	AppMain.endDate=null;
            }
            
            try{
            	AppMain.logMessage("checkIdleIgnition: " + "\n"
	            		+ "GPS idle=" 				+ true						 + " \n"
	            		+ "ignition status: " 		+ 4							 + "\n"
	            		+ "ignition last value:" 	+ lastIgnitionValue		 	 + "\n"
	            		+ "ignition time preference:" + ignitionOffIdleTime  		 + "\n"
	            		+ "ignition date:" 			+((AppMain.endDate != null) ? AppMain.endDate : "null") + "\n"
	            		+ "ignition difference: "	+ ( now-( AppMain.endDate.getTime() + (ignitionOffIdleTime*1000) ) ) + "\n");
            		
            }catch(Exception e){}
            // Once the idle delay has passed, a stop is committed (flag 0, state 4), with the same
            // restore-on-failure and no-recording handling as checkIgnition.
            if(AppMain.endDate != null && (AppMain.endDate.getTime() + (ignitionOffIdleTime*1000)) < now) //Prüfen ob ignition idle zeit abgelaufen ist
            {
            	if (lastIgnitionValue!=4) {
            		//For replacing status with marker byte
            		int lastMarkerByte = RoutesService.ignitionFlags;
            		RoutesService.ignitionFlags = 0;
            		
            		if(AppMain.pendingConfirm)
                  	{
                  		AppMain.logMessage("RECORD POINT ACTION: ignition = 4");
                  		AppMain.logMessage("RECORDING POINT from: checkIgnition()");
                  		boolean ok = recordPoint((int)4, false);
                  		if(ok){
                  			lastIgnitionValue = 4;
                  			AppMain.startDate = null;
                  			AppMain.endDate=null;
                  		}else{
                  			RoutesService.ignitionFlags = lastMarkerByte;
                  		}
                  	}else{
                  		lastIgnitionValue = 4;
                  		AppMain.startDate = null;
                  		AppMain.endDate=null;
                  		AppMain.logMessage("IGNITION CHANGED W/O RECORDING: ignition = 4");
                  	}
            	}
            }

        } catch(Exception e) {
       	 Log.e(this.getClass().getName(), "Error during ignition checking",e);
   	     AppMain.logException(e);
        } finally {
            idleCheckBusy = false;
        }
	}
	
	/**
	 * Shared static handler: a message starts a thread that reverse-geocodes AppMain.lastGeoPoint
	 * into AppMain.currentPath.
	 */
	public static AddressHandler addressHandler = new AddressHandler();
    public static class AddressHandler extends Handler {
		
		@Override
        public void handleMessage(Message msg) {
			
			new Thread(new Runnable() {
	            public void run() {
	            	// dontTrack is true here, so a failed lookup keeps the previous address.
	            	AppMain.currentPath = reverseGeocode(AppMain.lastGeoPoint, true, true, true);
	            }
	          }).start();
		}

		/**
		 * Replaces any pending request, so at most one lookup is queued.
		 */
		public void schedule(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
    }
	
	/**
	 * Its constructor posts a message at once; nothing happens until isActive is true.
	 */
	public static PowerSaveHandler powerSaveHandler = new PowerSaveHandler();
    public static class PowerSaveHandler extends Handler {
		
		public PowerSaveHandler() {
			this.sendMessage(this.obtainMessage(0));
		}
		
		@Override
        public void handleMessage(Message msg) {
		
    		new Thread(new Runnable() {
	            public void run() {
	            	try {
	            		// Clearing isActive makes each activation run once, until the flag is set
	            		// again.
	            		if (AppMain.isActive) {
	            			AppMain.isActive=false;

                            // Before the first position the accuracy is left unchanged and GPS is
                            // switched on directly.
                            if (AppMain.lastGeoPoint==null) {
                                instance.gpsDisableHandler.schedule(0);
                            } else {
							    // Power-saving accuracy applies when (not charging, or power
							    // saving not disabled while charging) and the battery is below the
							    // threshold; otherwise 0. Example: 40 % with threshold 100 and not
							    // charging gives seekGPSPowerSaving_new (default 50).
							    AppMain.setLocationAccuracy((!BatteryMonitor.isCharging() || !AppMain.preferences.getBoolean("toggle_disablepowersaving", true))&&(BatteryMonitor.getLevel() < AppMain.preferences.getInt("list_gpsps_percent_new", 100)) ?AppMain.preferences.getInt("seekGPSPowerSaving_new", 50):0);
                                // Runs enableGps through GpsDisableHandler, which also arms the
                                // next off phase.
                                instance.gpsDisableHandler.schedule(0);
                            }
	            		}

	            	} catch (Exception e) {
	       			    AppMain.logException(e);
	       		    }
	            }
	          }).start();
    	}

		public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
	
	/**
	 * Every 30 s it refreshes BatteryMonitor and, while isActive is set, sends PowerSaveHandler a
	 * message after 1 s.
	 */
	class StatusPollHandler extends Handler {
    	
        public StatusPollHandler() {
			this.sendMessage(this.obtainMessage(0));
		}
		
        @Override
        public void handleMessage(Message msg) {
        		new Thread(new Runnable() {
    	            public void run() {
    	            	try {
    	            		BatteryMonitor.update(RoutesService.this);
    	            		if (AppMain.isActive) powerSaveHandler.schedule(1000);
    	            	} catch (Exception e) {
    	       			    AppMain.logException(e);
    	       			} finally {
    						try {
    							// Rescheduled in finally, so the 30 s loop keeps going after an
    							// exception.
    							statusPollHandler.schedule(30000L);
    						} catch (Exception e) {
    				       		AppMain.logException(e);
    				        }
    					}
    	            }
    	          }).start();
        }
        
        public void schedule(long delay) {
        	removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
	
	/**
	 * Static flag that skips GpsStatus events while the previous one is still being counted.
	 */
	private static boolean gpsStatusBusy=false;
	
	/**
	 * Created in onCreate and set to null in onDestroy.
	 */
	private GpsEnableHandler gpsEnableHandler;
    /**
     * Tracks whether wakeLock is held, so acquire and release are not repeated.
     */
    private boolean wakeLockHeld=false;
	
	/**
	 * Despite its name it switches GPS off, then arms gpsDisableHandler to switch it back on; the
	 * two handlers alternate to form the GPS on/off duty cycle.
	 */
	public class GpsEnableHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		 disableGps();
 			 // AppMain values in seconds: elapsedMillis after a valid fix, idleMillis otherwise,
 			 // times 1000 for the delay in ms.
 			 long timerVal=(lastFixValid?AppMain.elapsedMillis:AppMain.idleMillis)*1000L;
 			 AppMain.logMessage("enableGPS Timestamp = " + timerVal);
 			 gpsDisableHandler.schedule(timerVal);
        }
        
        public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
	
	public GpsDisableHandler gpsDisableHandler;
	
	/**
	 * Switches GPS on through enableGps, then arms gpsEnableHandler for the next off phase.
	 */
	public class GpsDisableHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		 enableGps();
 			 // On time in seconds: locationUpdateInterval after a valid fix, otherwise
 			 // locationUpdateMinTime, e.g. 10 gives 10000 ms.
 			 long timerVal=(lastFixValid?AppMain.locationUpdateInterval:AppMain.locationUpdateMinTime)*1000L;
 			 AppMain.logMessage("disableGPS Timestamp = " + timerVal);
 			 gpsEnableHandler.schedule(timerVal);
        }
        
        public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
	
	private static int statusCounter=0;
    
    /**
     * Every 60 s it sends a changed device name together with the stored user credentials, and
     * checks for expired geonotes.
     */
    class SyncHandler extends Handler {
        	@Override
            public void handleMessage(Message msg) {
        		new Thread(new Runnable() {
    	            public void run() {
    	            		if (AppMain.preferences.getBoolean("edit_myownname_changed", false)) {
    	            			AppMain.setDeviceName(AppMain.preferences.getString("edit_myownname", ""), AppMain.preferences.getString("edit_username", ""), AppMain.preferences.getString("edit_password", ""));
    	            		}
    	            		
    	            		AppMain.checkExpiredGeonotes(RoutesService.this);
    	            		SyncHandler.this.schedule(60000L);
    	            }
    	          }).start();
        	}
    	
    	public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    
    /**
     * Every 5 s it updates the storage warning and closes pending jobs near the current position.
     */
    class DatabaseCheckHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		new Thread(new Runnable() {
	            public void run() {
	            	updateDatabaseNotification();
	            	processPendingJobs();
	            	databaseCheckHandler.schedule(5000L);
	            }
	          }).start();
    	}
    	public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    
    /**
     * Every 5 s while recording it looks for device state changes and re-shows the foreground
     * notification when it is not shown or the language changed; when not recording it leaves
     * foreground mode.
     */
    class NotificationHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		new Thread(new Runnable() {
	            public void run() {
	            	if (AppMain.pendingConfirm) {
	            		checkStateChanges();
	            		// The language is compared with the one used for the last notification,
	            		// e.g. "de" against a new "en", so the text is rebuilt in the new
	            		// language.
	            		if (!foregroundShown || !languageUsed.equals(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage()))) 	startForegroundCompat();
	            	} else {
	            		stopForegroundCompat();
	            	}
	            	NotificationHandler.this.schedule(5000L);
	            }
	          }).start();
    	}
    	
    	public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    
    /**
     * After its first run, started by a GPS fix, it checks idle ignition every second.
     */
    class IdleIgnitionHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		new Thread(new Runnable() {
	            public void run() {
	            	checkIdleIgnition();
	            	idleIgnitionHandler.schedule(1000L);
	            }
	          }).start();
    	}
    	
    	public void schedule(long delay) {
			removeMessages(0);
        	sendMessageDelayed(obtainMessage(0), delay);
        }
    }
    
    void handleCommand(Intent intent) {
    	// Applies the chosen locale before any notification text is built.
    	AppMain.applyLocaleSettings((Context) this, (Intent) null);
        AppMain.logMessage("Method: " + this.getClass().getName() + ".handleCommand() " + "intent.getAction() = " + intent.getAction());
        // ACTION_BACKGROUND leaves foreground mode, other actions leave it as it is, and
        // ACTION_FOREGROUND or a null intent follows the recording state.
        if (intent!=null && !ACTION_FOREGROUND.equals(intent.getAction())) {
        	if (ACTION_BACKGROUND.equals(intent.getAction())) stopForegroundCompat();
        } else if (AppMain.pendingConfirm) startForegroundCompat();
    	else stopForegroundCompat();
    }
    
    /**
     * Language of the last shown notification; NotificationHandler compares it with the
     * preference.
     */
    private static String languageUsed="";
    
    // Safe to call repeatedly.  It will keep the activity as the running
    // activity for the service, while refreshing the UI and notification
    void startForegroundCompat() {
        AppMain.logMessage("Method: " + this.getClass().getName() + ".startForegroundCompat()");
    	// Saved first, so NotificationHandler does not rebuild the notification again for the same
    	// language.
    	languageUsed=AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage());
        // Applies the chosen language to both resource objects, so strings looked up afterwards
        // follow it.
        Configuration conf = new Configuration();
        try {
        	String lang= AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage());
        	     		
			if (lang!= null) {
			    conf.locale = new Locale(lang.toString());
			    getResources().updateConfiguration(conf, null);
                getBaseContext().getResources().updateConfiguration(conf, null);
			}
		} catch(Exception e) {
		   Log.e(AppMain.class.getName(), "Error setting a locale", e);
		}
		
		// Its result is not used; the title is fetched again when the notification is built.
		AppMain.getLocaleManager().getString("app_name");
		CharSequence label=AppMain.getLocaleManager().getString("statusbarmessage");
		Intent mainIntent = new Intent(this, Main.class);
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Immutable PendingIntent that opens Main as the launcher entry when the notification is
        // tapped.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity( this,0, mainIntent,PendingIntent.FLAG_IMMUTABLE);
        
        Notification notification = new NotificationCompat.Builder(this, "inViuRoutesChannel")
                .setContentTitle(AppMain.getLocaleManager().getString("app_name"))
                .setContentText(label )
                .setSmallIcon(R.drawable.icon_routes_notification)
                .setContentIntent(pendingNotificationIntent)
                .setTicker("")
                .build();
    	// Marks the notification as ongoing, so the user cannot swipe it away.
    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // Called every time, so the service enters foreground state even when recording is off;
        // the branch below then removes the notification again in that case.
        startForeground(100, notification);
        
        if(AppMain.pendingConfirm)
        {
            foregroundShown=true;
            notificationManager.notify(notificationId, notification);
            acquireWakeLock();
        }
        else
        {
            foregroundShown=false;
            notificationManager.cancel(notificationId);
            releaseWakeLock();
        }
    }
    
    /**
     * Whether the recording notification is shown; NotificationHandler reads it to decide on a
     * refresh.
     */
    private static Boolean foregroundShown=false;

    void stopForegroundCompat() {
        AppMain.logMessage("Method: " + this.getClass().getName() + ".startForegroundCompat()");
        // If we have the new stopForeground API, then use it.
        if (this.stopForegroundMethod != null) {
            // Boolean.TRUE means stopForeground also removes the notification.
            this.stopForegroundArgs[0] = Boolean.TRUE;
            try {
                this.stopForegroundMethod.invoke(this, this.stopForegroundArgs);
                foregroundShown=false;
                notificationManager.cancel(notificationId);
                releaseWakeLock();
            } catch (InvocationTargetException e) {
                Log.w(this.getClass().getName(),"Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(this.getClass().getName(), "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API.
	  	foregroundShown=false;
	  	notificationManager.cancel(notificationId);
		releaseWakeLock();
    }
    
    /**
     * While storage is unavailable it posts an ongoing warning with id Integer.MAX_VALUE that
     * opens Options with showdatabasesize, otherwise it cancels that id. The separate id lets it
     * exist next to the recording notification.
     */
    private void updateDatabaseNotification() {
    	try {
    		AppMain.applyLocaleSettings((Context) this, (Intent) null);
            if (!AppMain.isStorageAvailable()) {
                Configuration conf = new Configuration();
                try {
                	String lang= AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage());
                	if (lang!= null) {
                	    conf.locale = new Locale(lang.toString());
						getResources().updateConfiguration(conf, null);
                        getBaseContext().getResources().updateConfiguration(conf, null);
                	}
                } catch(Exception e) {
                	Log.e(AppMain.class.getName(), "Error setting a locale", e);
                }
                	
                // The manager is fetched again if null, because this method can run from the
                // database thread before or after onCreate sets it.
                if (this.notificationManager==null) this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                	
            	CharSequence contentTitle=AppMain.getLocaleManager().getString("database_problem_title");
            	CharSequence contentText=AppMain.getLocaleManager().getString("database_problem_message");
            		
            	Intent in = new Intent(this, Options.class);
            	in.putExtra("showdatabasesize", true);
            	PendingIntent pin = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_IMMUTABLE);

            	Notification notification = new NotificationCompat.Builder(this, "inViuRoutesChannel")
            		.setContentTitle(contentTitle)
            		.setContentText(contentText)
					.setSmallIcon(R.drawable.icon_alert)
					.setContentIntent(pin)
					.build();

    	    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	    		
    	    	notificationManager.notify(Integer.MAX_VALUE, notification);
            } else {
            	if (this.notificationManager==null) this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            	notificationManager.cancel(Integer.MAX_VALUE);
            }
    	} catch(Exception e) {
        	AppMain.logException(e);
        }
    }
    
    private void acquireWakeLock() {
    	try {
	    	// Wake locks count references by default, so the flag prevents a second acquire that a
	    	// single release would not undo.
	    	if (!wakeLockHeld) {
	    		this.wakeLock.acquire();
	    		wakeLockHeld=true;
				Log.e("wakelock", "aquired");
	    	}
    	} catch(Exception e) {}
    	
    }
    
    private void releaseWakeLock() {
    	try {
	    	if (wakeLockHeld) {
	    		this.wakeLock.release();
	    		wakeLockHeld=false;
				Log.e("wakelock", "released");
	    	}
    	} catch(Exception e) {}
    }
    
    /**
     * Returns all ignition state to neutral: no candidate, nothing committed, flag 0 and the large
     * start value for the delay.
     */
    public  static void resetIgnition(){
        AppMain.logMessage("Reset ignition!");
        AppMain.markerByte = 0;
        lastIgnitionValue = 0;
        AppMain.startDate = null;
        ignitionPreferenceTime = 9223372036854775L;
        ignitionFlags = 0;
    }
    
    private void processPendingJobs() {
    	try {
    		// Jobs of type J, state 2, already processed by the server; any within 100 m of the
    		// current position move to state 4 (e.g. 80 m away).
    		Cursor c = database.query("SELECT * FROM Jobs WHERE type='J' AND state=2 AND serverState='PROCESSED'");
    		if (c!=null) {
    			if (c.getCount()>0) {
					c.moveToFirst();
					do {
						float result[]={0};
						// Measures the distance in metres from the job's lat/lng to the last
						// accepted fix.
						Location.distanceBetween(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lng")), AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude(), result);
						if (result[0]<100) {
							//closer than 100m
							database.updateJobStateById(c.getInt(c.getColumnIndex("ID")), 4);
						}
					} while (c.moveToNext());
				}
    			// Closed only after the loop; an exception during the loop goes to the catch and
    			// leaves the cursor open.
    			c.close();
    		}
    	} catch(Exception e) {
        	AppMain.logException(e);
        }
    	
    	// Expired jobs are deleted on every run, even when the query failed.
    	Messages.deleteExpiredJobs(this);
    }
    
    
    /**
     * Used only while the map centre is still 0,0: it sets the first position and centres the map
     * on the UI thread; a missing map view throws and is logged.
     */
    private void handleFirstFix(Location firstFix){
    	try {
    		if (Main.mapView.getMapCenter().getLatitudeE6()==0 && Main.mapView.getMapCenter().getLongitudeE6()==0) {
			    AppMain.lastGeoPoint = new GeoPoint(firstFix.getLatitude(), firstFix.getLongitude());
			    AppMain.ready=true;
			    if (mainActivity!=null && mainActivity.uiHandler!=null) mainActivity.uiHandler.post(
                    new Runnable() { public void run() {
        	            try { mainActivity.refreshUi(true); } catch (Exception e) {
        		            AppMain.logException(e);
        	            }
        	            try {
        		            mainActivity.mapController.setCenter(AppMain.lastGeoPoint);
        	            } catch (Exception e) {
        		            AppMain.logException(e);
        	            }
        	        } });
    		}
		} catch (Exception e) {
		 	AppMain.logException(e);
		}
    }
    
    /**
     * Looks up the address of the point on a new thread; the route's destination address is always
     * updated, and its start address only while the stored one is null.
     */
    public static void updateRouteAddress(final Long routeId, final GeoPoint gp) {
		 new Thread(new Runnable() {
	            public void run() {
	                try {
	                	String address = reverseGeocode(gp, false, false, false);
	                	// Empty or null results are skipped, leaving the route's addresses
	                	// unchanged.
	                	if (address!=null && !address.equals("")) {
	                		Cursor routeCursor = database.query("SELECT * FROM Route WHERE ID=?", new String[]{Long.toString(routeId)});
	                		if (routeCursor!=null) {
	                			if (routeCursor.getCount()>0) {
	                				routeCursor.moveToFirst();
	                               
	                				String fromAddress = null;
	                				if (routeCursor.isNull(routeCursor.getColumnIndex("fromAddress"))) 
	                					fromAddress = address;
	                				
	                				database.saveRoute(routeId, null, null, null, null, null, fromAddress, address);
	                			}
	                			routeCursor.close();
	                		}
	                	}
	                } catch (Exception e) {
	                	AppMain.logException(e);
	                }
                }
	          }).start();
	}
	
	/**
	 * Provider changes are not handled here; checkStateChanges polls the GPS provider state
	 * instead.
	 */
	@Override
	public void onProviderDisabled(String arg0) {
	}
	
	
	/**
	 * Device state flags stored with each recorded point
	 */
	private static int getGpsProviderFlag() {
        // 1 when the GPS provider is enabled; any exception, such as a null instance, gives 0. The
        // device flags use distinct values 1, 2, 4 and 16.
        try {
            LocationManager locationManager = (LocationManager) instance.getSystemService( Context.LOCATION_SERVICE );
            return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
	
	private static int getPluggedFlag() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering with a null receiver returns the last sticky battery broadcast without
            // subscribing.
            Intent battery = instance.registerReceiver(null, ifilter);
            // AC, USB and wireless charging all give 2; anything else, including the -1 default,
            // gives 0.
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED , -1);
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                case BatteryManager.BATTERY_PLUGGED_USB:
                case BatteryManager.BATTERY_PLUGGED_WIRELESS: return 2;

                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
	
	private static int getMobileDataFlag() {
        try {
            ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Type 0 is TYPE_MOBILE, giving 4; with no active network, info is null, the call
            // throws and the result is 0.
            return (info.getType() == 0) ? 4 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int getWifiFlag() {
        try {
            ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // 16 when the Wi-Fi network is connected, otherwise 0.
            return (info.isConnected()) ? 16 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int getBatteryLevel() {
        try {
            BatteryManager bm = (BatteryManager) instance.getSystemService(BATTERY_SERVICE);
            // Battery charge in percent, 0 on any failure.
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Last seen flags, starting at 0, so the first check records a point if any flag is already
     * non-zero.
     */
    private static int lastPlugState=0, lastGpsState=0, lastNetworkState=0;
    
    // records a point whenever GPS, power or network state changed
    private static void checkStateChanges() {
    	 try {
             // Only GPS, power and mobile data are compared; Wi-Fi and battery level changes do
             // not trigger a point. Example: plugging in changes plugState from 0 to 2 and records
             // an event-0 point.
             int gpsStatus = getGpsProviderFlag();
             int plugState = getPluggedFlag();
             int networkState = getMobileDataFlag();

             // recordPoint is called with forceRecord true, so a change is recorded even without
             // movement, as long as recording is on.
             if (lastGpsState!=gpsStatus || lastPlugState!=plugState || lastNetworkState!=networkState)
            	 recordPoint(0,true);

             lastGpsState = gpsStatus;
             lastPlugState = plugState;
             lastNetworkState = networkState;
             
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    
    public static boolean isGpsEnabled() {
    	return gpsEnabled;
    }
    
    /**
     * Blocks the caller on an HTTP request and returns one display string per search result; an
     * error gives an empty or partial list.
     */
    public static ArrayList<String> searchAddresses(final  String address) {
        ArrayList<String> returnList = new ArrayList<String>();
        
    	// Received and sent byte counts for the uid in Main.selectedIndex, taken before and after
    	// the request so their difference can be recorded.
    	long[] bytes = new long[]{ 0l, 0l };
        try {
    	    try {
    	        bytes[0]=TrafficStats.getUidRxBytes(Main.selectedIndex);
    	        bytes[1]=TrafficStats.getUidTxBytes(Main.selectedIndex);
    	    } catch (NoClassDefFoundError e) {
    	    	AppMain.logException(e);
    	    }
    	    
    	    // initDone picks the public URL string, otherwise the test URL string.
    	    if (Main.initDone) nominatimUrl = AppMain.getLocaleManager().getString("nominatim_publicurl");
    	    else nominatimUrl = AppMain.getLocaleManager().getString("nominatim_testurl");
    	    
    	    // Spaces in the query become %20; results include address details in the chosen
    	    // language.
    	    final String sURL = nominatimUrl+"/search/" + address.replace(" ", "%20") + "?addressdetails=1&accept-language="+AppMain.preferences.getString("list_language", "en")+"&format=json";
    	    AppMain.logMessage("getListOfNominatimAdresses: sURL=" + sURL);
    	    
    	    Request request = new Request.Builder()
			        .url(sURL)
			        .build();
	
			Response response = AppMain.getHttpClient().newCall(request).execute();
			
	        InputStream  content = response.body().byteStream();
		    
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = content.read(buffer))) {
			    baos.write(buffer, 0, n);
			}
			// The body must be a JSON array; any other body throws and the outer catch returns the
			// list as it is.
			JSONArray responseJSON = new JSONArray(baos.toString());
			response.close();
    	    
			try {
			    bytes[0]=(TrafficStats.getUidRxBytes(Main.selectedIndex)-bytes[0]);
			    bytes[1]=(TrafficStats.getUidTxBytes(Main.selectedIndex)-bytes[1]);
			} catch (NoClassDefFoundError e) {
			    AppMain.logException(e);
			}
			    
			TrafficMonitor.recordTraffic("getListOfNominatimAdresses()", bytes[0], bytes[1]);
		    
		    AppMain.logMessage("getListOfNominatimAdresses: responseFromServer=" + responseJSON);
			if(!responseJSON.equals("")) {
				for (int i=0;i<responseJSON.length();i++) {
				    try {
					    JSONObject addressJson = responseJSON.getJSONObject(i).getJSONObject("address");
					    String streetAddressString = getFirstRoadName(addressJson);
					    String unitString = streetAddressString;
			            
			            // Parts are joined as "street number, postcode city, country". Example:
			            // only postcode 12345, city Town and country Land give "12345 Town, Land".
			            if (!addressJson.optString("house_number").equals("")) {
			                if (!streetAddressString.equals("")) {
			                	unitString += " ";
			                }
			                unitString += addressJson.optString("house_number");
			            }
			            
			            if (!unitString.equals("") && !unitString.endsWith(", ")) {
			                unitString += ", ";
			            }
			            
			            if (!addressJson.optString("postcode").equals("")) {
			                if (!streetAddressString.equals("") || !addressJson.optString("house_number").equals("")) {
			                	unitString += " ";
			                }
			                unitString += addressJson.optString("postcode");
			            }
			            
			            if (!addressJson.optString("city").equals("")) {
			                if (!streetAddressString.equals("") || !addressJson.optString("house_number").equals("") || !addressJson.optString("postcode").equals("")) {
			                	unitString += " ";
			                }
			                unitString += addressJson.optString("city");
			            } else if (!addressJson.optString("village").equals("")) {
			                if (!streetAddressString.equals("") || !addressJson.optString("house_number").equals("") || !addressJson.optString("postcode").equals("")) {
			                	unitString += " ";
			                }
			                unitString += addressJson.optString("village");
			            }
		
			            if (!addressJson.optString("country").equals("")) {
			                if (!unitString.equals("") && !unitString.endsWith(", ")) {
			                	unitString += ", ";
			                }
			                unitString += addressJson.optString("country");
			            }
			            
			            // A string without a comma, such as just "Town", is replaced by the
			            // result's display_name.
			            if (unitString.contains(",")) {
			                returnList.add(unitString);
			            } else {
			                returnList.add(responseJSON.getJSONObject(i).optString("display_name"));
			            }
				    } catch (Exception e) {
				        AppMain.logException(e);
				    }
				}
			} 
		} catch (Exception e) {
		    AppMain.logException(e);
		}
    
    	return returnList;
    }
    
    /**
     * Blocks the caller until a worker thread has done the search, polling every 100 ms, and
     * returns [lat, lon] of the first result, or null on failure.
     */
    public static Double[] geocodeAddress(final String street, final String city, final String postcode) {
        try {
            geocodeResponse = null;
            // Both shared fields are cleared before the thread starts, so the wait loop below
            // cannot see the previous call's result.
            geocodeDone = null;
            new Thread(new Runnable() {
                public void run() {
                    long[] bytes = new long[]{ 0l, 0l };
                    try {
                        bytes[0]=TrafficStats.getUidRxBytes(Main.selectedIndex);
                        bytes[1]=TrafficStats.getUidTxBytes(Main.selectedIndex);
                    } catch (NoClassDefFoundError e) {
                        AppMain.logException(e);
                    }
                    try {
                        if (Main.initDone) nominatimUrl = AppMain.getLocaleManager().getString("nominatim_publicurl");
                        else nominatimUrl = AppMain.getLocaleManager().getString("nominatim_testurl");
                        
                        // City and postcode are added only when both are given, e.g. "Main St",
                        // "Town", "12345" give "Main%20St,12345%20Town".
                        String query = !city.equals("") && !postcode.equals("")
                                ? street.replace(" ", "%20") + "," + postcode.replace(" ", "%20") + "%20" + city.replace(" ", "%20")
                                : street.replace(" ", "%20");
                        String sURL = nominatimUrl + "/search?q=" + query + "&format=json";
                        AppMain.logMessage("GeocodeAddress: URL=" + sURL);
                        
                        Request request = new Request.Builder()
                                .url(sURL)
                                .build();
                        Response response = AppMain.getHttpClient().newCall(request).execute();
                        InputStream content = response.body().byteStream();
                        
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n = 0;
                        while (-1 != (n = content.read(buffer))) {
                            baos.write(buffer, 0, n);
                        }
                        geocodeResponse = new JSONArray(baos.toString());
                        response.close();
                        
                        try {
                            bytes[0]=(TrafficStats.getUidRxBytes(Main.selectedIndex)-bytes[0]);
                            bytes[1]=(TrafficStats.getUidTxBytes(Main.selectedIndex)-bytes[1]);
                        } catch (NoClassDefFoundError e) {
                            AppMain.logException(e);
                        }
                        TrafficMonitor.recordTraffic("GeocodeAddress2()", bytes[0], bytes[1]);
                        AppMain.logMessage("GeocodeAddress: responseFromServer=" + geocodeResponse);
                    } catch (Exception e) {
                        AppMain.logException(e);
                    }
                    // Set after the catch as well, so the waiting caller also stops when the
                    // request fails.
                    geocodeDone = true;
                }
            }).start();
            
            // wait for the lookup thread to finish
            while (geocodeDone == null) {
                Thread.sleep(100L);
            }
            if (!geocodeResponse.equals("")) {
                // An empty result array makes getJSONObject(0) throw, and the outer catch turns
                // that into null.
                return new Double[]{ geocodeResponse.getJSONObject(0).getDouble("lat"), geocodeResponse.getJSONObject(0).getDouble("lon") };
            }
            return null;
        } catch (Exception e) {
            AppMain.logException(e);
            return null;
        }
    }
    
    /**
     * Returns a formatted address for the point, or, when map use is off or the lookup fails,
     * AppMain.currentPath (dontTrack true) or "" (false); exceptions are swallowed.
     */
    public static String reverseGeocode(final GeoPoint geoPoint, final Boolean logNominatim, final boolean dontTrack, boolean forceHighZoom) {
		if(!AppMain.preferences.getBoolean("toggle_dontusemap", false)){
    		try {
		    	// Making Http Request
    			long[] bytes = new long[]{ 0l, 0l };
		    	try {
		        	bytes[0]=TrafficStats.getUidRxBytes(Main.selectedIndex);
		        	bytes[1]=TrafficStats.getUidTxBytes(Main.selectedIndex);
		    	} catch (NoClassDefFoundError e) {
		    		AppMain.logException(e);
		    	}
		    	
		    	if (Main.initDone) nominatimUrl = AppMain.getLocaleManager().getString("nominatim_publicurl");
		    	else nominatimUrl = AppMain.getLocaleManager().getString("nominatim_publicurl");
		    	
		    	// Microdegrees are turned back into degrees, e.g. 52520000 / 1E6 = 52.52; zoom 18
		    	// asks for street-level detail.
		    	final String sURL = nominatimUrl+"/reverse.php?format=json&lat=" + (geoPoint.getLatitudeE6() / 1E6) + "&lon=" + (geoPoint.getLongitudeE6() / 1E6) + "&zoom=18&addressdetails=1&accept-language="+AppMain.preferences.getString("list_language", "en");
		    	
		    	// These values, the timestamp and the raw URL are used only for the
		    	// NominatimLogger line below.
		    	String lt = (geoPoint.getLatitudeE6() / 1E6) + "";
		    	String lng = (geoPoint.getLongitudeE6() / 1E6) + "";
		    	String timestamp = "" + new Date().toGMTString();
		    	String rawurl = nominatimUrl + "/reverse?format=xml&lat=" + lt + "&lon=" + lng + "&zoom=18&addressdetails=1";
		    	String josmstring = "C:\\Windows\\System32\\java.exe -jar C:\\Users\\devuser\\Desktop\\josm.jar  \"https://www.openstreetmap.org/index.html?lat=" + lt + "&lon=" + lng + "&zoom=14\"";
		    	
		    	Request request = new Request.Builder()
				        .url(sURL)
				        .build();

				Response response = AppMain.getHttpClient().newCall(request).execute();
				InputStream  contentTmp = response.body().byteStream();
				    
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n = 0;
				while (-1 != (n = contentTmp.read(buffer))) {
				    baos.write(buffer, 0, n);
				}
				    
				// The reverse endpoint returns a single JSON object, unlike the arrays from
				// search.
				JSONObject responseJSON = new JSONObject(baos.toString());
				
				response.close();
		        
			    try {
			    	bytes[0]=(TrafficStats.getUidRxBytes(Main.selectedIndex)-bytes[0]);
			    	bytes[1]=(TrafficStats.getUidTxBytes(Main.selectedIndex)-bytes[1]);
			    } catch (NoClassDefFoundError e) {
			    	AppMain.logException(e);
			    }
		    	
			    TrafficMonitor.recordTraffic("GeocodeAddress()", bytes[0], bytes[1]);
		        
		        if(!responseJSON.equals("")) {
		            // The address object is parsed again from its string form.
		            JSONObject address  = new JSONObject(responseJSON.getString("address"));
		            String roadAddrString = getFirstRoadName(address);
		            String manualAddressConstruction = roadAddrString;
		            String houseNumberStr="", postCode="", cityStr="", country="";
		            
                    if (!address.optString("house_number").equals("")) {
                        if (!roadAddrString.equals("")) manualAddressConstruction+=" ";
                        manualAddressConstruction+=address.optString("house_number");
                        houseNumberStr=address.optString("house_number");
                    }
		            
		            // Same joining as searchAddresses. Example: postcode 12345, city Town and
		            // country Land give "12345 Town, Land", or "12345 Town" when forceHighZoom
		            // drops the country.
		            if (!manualAddressConstruction.equals("")&&!manualAddressConstruction.endsWith(", ")) manualAddressConstruction+=", ";
		            
		            if (!address.optString("postcode").equals("")) {
		            	if (!roadAddrString.equals("")||!address.optString("house_number").equals("")) manualAddressConstruction+=" ";
		            	manualAddressConstruction+=address.optString("postcode");
		            	postCode=address.optString("postcode");
		            }
		            
		            if (!address.optString("city").equals("")) {
		            	if (!roadAddrString.equals("")||!address.optString("house_number").equals("")||!address.optString("postcode").equals("")) manualAddressConstruction+=" ";
		            	manualAddressConstruction+=address.optString("city");
		            	cityStr=address.optString("city");
		            }
		            
		            // forceHighZoom leaves the country out of the returned string.
		            if (!forceHighZoom && !address.optString("country").equals("")) {
		            	if (!manualAddressConstruction.equals("")&&!manualAddressConstruction.endsWith(", ")) manualAddressConstruction+=", ";
		            	manualAddressConstruction+=address.optString("country");
		            	country=address.optString("country");
		            }
		            
		            // Logs one comma-separated line with the parsed parts and the raw URL when
		            // asked for.
		            if (logNominatim) {
		            	NominatimLogger.log(timestamp+", "+lt+", "+lng+", "+country+", "+postCode+", "+cityStr+", "+roadAddrString+", "+houseNumberStr+", "+rawurl+", "+josmstring);
		            }

		            return manualAddressConstruction;
		        }
		        
            } catch (Exception e) {
    		}
		} else {
			Log.e("ERROR", "No internet!");
		}
    	
    	if(dontTrack) return AppMain.currentPath;
    	else return "";
    }
	
	/**
	 * The first call only sets the reference point, so it adds nothing; later calls add the step
	 * length in metres when speedOK is true.
	 */
	private static void updateDistanceCounter(GeoPoint newPoint,boolean speedOK) {
        if(lastRecordedPoint==null)
            lastRecordedPoint=newPoint;
        
        if (speedOK) {
            float[] results=new float[2];
            Location.distanceBetween(lastRecordedPoint.getLatitudeE6() / 1E6, lastRecordedPoint.getLongitudeE6() / 1E6, newPoint.getLatitudeE6() / 1E6, newPoint.getLongitudeE6() / 1E6, results);
            
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setGroupingUsed(false);
            formatter.setMinimumFractionDigits(0);
            formatter.setMaximumFractionDigits(3);
            
            // The odometer is stored as a km string: "12.5" plus a 250 m step gives (12500 + 250)
            // / 1000 = 12.75. The locale may format it with a comma, which is why readers turn ","
            // into "." first.
            AppMain.prefsEditor.putString("edit_distanceCounter", formatter.format((Double.parseDouble(AppMain.preferences.getString("edit_distanceCounter", "0").replace(",", "."))*1000+results[0])/1000));
            AppMain.prefsEditor.commit();
            // AppMain.distanceTraveled holds the route total, and AppMain.centerLongitude the
            // distance since the last recorded point.
            AppMain.distanceTraveled += results[0];
            AppMain.centerLongitude += results[0];
        }
        
        // The reference moves on even when the step was too slow, so slow stretches are skipped
        // rather than added later.
        lastRecordedPoint=newPoint;
	}
	
	private static boolean gpsEnabled=false;
	
	/**
	 * Picks the distance threshold from speed bands. Example with defaults: 40 km/h is above 30
	 * and at most 50, giving 500; 120 gives 5000.
	 */
	private static int getRecordingDistance(){
	    int retrun_value=0;
	    
	    int distanceA =AppMain.preferences.getInt("list_DistanceA", 200), distanceB = AppMain.preferences.getInt("list_DistanceB", 500), distanceC = AppMain.preferences.getInt("list_DistanceC", 1000), distanceD = AppMain.preferences.getInt("list_DistanceD", 5000), speedA = AppMain.preferences.getInt("list_SpeedA", 30),speedB= AppMain.preferences.getInt("list_SpeedB", 50),speedC= AppMain.preferences.getInt("list_SpeedC", 100);
	    float speedTMP;
        
        // Speed in the user's unit, so it compares with the speed bands from the preferences.
        if(!AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) speedTMP = (float)((AppMain.emptyLocation.getSpeed()*60*60/1000)*0.621371192237334);        
        else speedTMP = AppMain.emptyLocation.getSpeed()*60*60/1000;
	    
	    if(speedTMP<=speedA) retrun_value=distanceA;
	    else if(speedTMP<=speedB) retrun_value=distanceB;
	    else if(speedTMP<=speedC) retrun_value=distanceC;
	    else if(speedTMP>speedC) retrun_value=distanceD;
	    else  retrun_value=10000;

	    return retrun_value;
	}
	
	// returns the first road-like entry of a Nominatim address
	private static String getFirstRoadName(JSONObject address) {
		// optString gives "" for missing keys, so the first road-type key present wins, in
		// highwayTypes order.
		for (int i = 0; i < highwayTypes.length; i++) {
			if (!address.optString(highwayTypes[i]).equals("")) {
				return address.optString(highwayTypes[i]);
			}
		}
		return "";
	}
	
	/**
	 * delay is in seconds; while recording, it replaces any existing timer with a new one that
	 * records a timer point and then reschedules itself with list_time_new; when not recording, it
	 * stops the timer.
	 */
	public static void scheduleRecordingTimer(long delay) {
		AppMain.logMessage("checkTimeforSavingPoint() TIMER created");
		if (AppMain.pendingConfirm) {
			if (recordingTimer != null) {
				// The old Timer is cancelled before a new one is created, so only one timer thread
				// is active.
				recordingTimer.purge();
				recordingTimer.cancel();
			}
			recordingTimer = new Timer();
			recordingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					AppMain.logMessage("checkTimeforSavingPoint() TIMER started");
					checkTimeForSavingPoint();
					int preferenceTime = AppMain.preferences.getInt("list_time_new", 600);
					AppMain.logMessage("checkTimeforSavingPoint() TIMER startRecordingTimer()");
					if (preferenceTime != 0) {
						scheduleRecordingTimer(preferenceTime);
					} else {
						scheduleRecordingTimer(Long.parseLong(Integer.toString(Integer.MAX_VALUE)));
					}
				}
			}, delay * 1000L);
		} else {
			stopRecordingTimer();
		}
	}
	
	/**
	 * Cancels and clears the timer, so startTracking can create a new one.
	 */
	private static void stopRecordingTimer() {
		if (recordingTimer != null) {
			recordingTimer.purge();
			recordingTimer.cancel();
			recordingTimer = null;
		}
		AppMain.logMessage("Timer task stopped!");
	}

	/**
	 * Provider changes need no action here; enableGps handles registration.
	 */
	@Override
	public void onProviderEnabled(String arg0) {

	}
	
	/**
	 * Status changes are not used; satellite data comes from the GNSS and NMEA listeners.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * Intent actions checked in handleCommand. They must match the strings that senders use.
	 */
	public final static String ACTION_FOREGROUND = "com.example.android.apis.FOREGROUND";
	public final static String ACTION_BACKGROUND = "com.example.android.apis.BACKGROUND";

}
