/*
 * Draws a 4x2 home-screen widget that shows the route from the first entry of AppMain.mapItems to
 * a selected destination: remaining distance, travel time, arrival time and the destination's
 * address, plus buttons for camera, POI, parked position and recording. onUpdate fills the
 * RemoteViews. When at least two map items exist, it starts a worker thread that calls
 * getRoutePath, which asks the routing server over HTTP and stores the results in static fields.
 * The worker then posts back through the handler to render them. onReceive handles the button
 * broadcasts: the arrow buttons move routeIndex and re-broadcast an update to every instance,
 * while the others open Main, save a parked position or toggle recording. The fields are static
 * because a new provider object may serve each broadcast, so the route state must outlive any one
 * instance.
 */
package de.talrovik.android.inviu.routes.homewidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.MapHelper;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Each button is wired to a broadcast aimed back at this class, so every tap arrives in onReceive
 * before anything else happens.
 */
public class RoutePlannerWidgetProvider4x2 extends AppWidgetProvider {
    /**
     * Created on the thread that constructs the provider, so posts made from the worker thread in
     * onUpdate run on that thread and push the finished RemoteViews there.
     */
    Handler handler = new Handler();
    // index of the selected destination in AppMain.mapItems; the route always starts at entry 0
    static int routeIndex = 1;
    /**
     * Route length from the last successful server answer. onUpdate formats it in metres,
     * switching to kilometres or miles at 1000. The arrow buttons reset it to 0, so a failed
     * lookup for a new destination shows 0 rather than the previous destination's value.
     */
    static long remainingDistance = 0;
    /**
     * Travel time in seconds from the last successful answer. It drives both the travel-time text
     * and the arrival time, and the arrow buttons reset it to 0.
     */
    static long remainingDuration = 0;
    /**
     * Reverse-geocoded address of the destination. While it is empty, the header shows the
     * localized "no address" text instead.
     */
    static String destinationAddress = "";

    /**
     * The appWidgetIds argument is ignored. The method asks the manager for every placed instance
     * of this class and rebuilds each one, so one update broadcast refreshes all copies at once.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // If the lookup or any step below throws, the catch at the end logs it, and the
            // instances not reached yet in this pass are left as they were.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, RoutePlannerWidgetProvider4x2.class));
            for (int appWidgetId : ids) {
                ComponentName me = new ComponentName(context, RoutePlannerWidgetProvider4x2.class);
                // A fresh RemoteViews is built per instance. It is captured by the worker thread
                // and handed to updateAppWidget only after the route data is in.
                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_layout_4x2);
                view.setTextViewText(R.id.remainingDistanceLabel, AppMain.getLocaleManager().getString("routeplannerwidget_widgetname_distance"));
                view.setTextViewText(R.id.remainingTravellingTimeLabel, AppMain.getLocaleManager().getString("routeplannerwidget_widgetname_traveltime"));
                view.setTextViewText(R.id.etaLabel, AppMain.getLocaleManager().getString("routeplannerwidget_widgetname_arrival"));
                // Each button gets its own action string. All PendingIntents use request code 0,
                // so the differing actions are what keep them apart, and FLAG_UPDATE_CURRENT
                // reuses any existing one with the same action.
                Intent intent1 = new Intent("de.talrovik.android.inviu.routes.widget.buttonLeft");
                intent1.setComponent(me);
                PendingIntent pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                view.setImageViewBitmap(R.id.imageLeft, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_arrow_left_widget")));
                view.setOnClickPendingIntent(R.id.imageLeft, pendingIntentLeft);
                // intent1 and pendingIntentLeft are reused for every button. Each getBroadcast
                // call creates a separate PendingIntent, so reassigning the variables leaves the
                // earlier click handlers in place.
                intent1 = new Intent("de.talrovik.android.inviu.routes.widget.buttonRight");
                intent1.setComponent(me);
                pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                view.setImageViewBitmap(R.id.imageRight, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_arrow_right_widget")));
                view.setOnClickPendingIntent(R.id.imageRight, pendingIntentLeft);
                intent1 = new Intent("de.talrovik.android.inviu.routes.widget.takePicture3");
                intent1.setComponent(me);
                pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                view.setImageViewBitmap(R.id.takePicture, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_camera_default")));
                view.setOnClickPendingIntent(R.id.takePicture, pendingIntentLeft);
                intent1 = new Intent("de.talrovik.android.inviu.routes.widget.createPOI3");
                intent1.setComponent(me);
                pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                view.setImageViewBitmap(R.id.createPOI, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("route_planner_createpoi")));
                view.setOnClickPendingIntent(R.id.createPOI, pendingIntentLeft);
                intent1 = new Intent("de.talrovik.android.inviu.routes.widget.parkedCar3");
                intent1.setComponent(me);
                pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The parked-car button gets no bitmap here. Its image is chosen below, depending
                // on whether a parked position is known.
                view.setOnClickPendingIntent(R.id.parkedCar, pendingIntentLeft);
                // The provider can run before the app has loaded its preferences, so they are
                // fetched on demand from the default shared preferences.
                if (AppMain.preferences == null)
                    AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (AppMain.preferences != null) {
                    // The value is stored by the parkedCar3 branch of onReceive as
                    // "latitudeE6,longitudeE6". For example, "52520008,13404954" becomes
                    // GeoPoint(52.520008, 13.404954) through the integer microdegree constructor.
                    String parkedCar = AppMain.preferences.getString("widgetParkedCar", null);
                    if (parkedCar != null) {
                        String[] latLng = parkedCar.split(",");
                        AppMain.homePosition = new GeoPoint(Integer.parseInt(latLng[0]), Integer.parseInt(latLng[1]));
                    }
                }
                // The parked-car icon shows active whenever a home position exists, whether it was
                // just read from preferences or already held in AppMain.
                if (AppMain.homePosition != null) {
                    view.setImageViewResource(R.id.parkedCar, R.drawable.marked_position_active);
                } else {
                    view.setImageViewResource(R.id.parkedCar, R.drawable.marked_position_inactive);
                }
                intent1 = new Intent("de.talrovik.android.inviu.routes.widget.toggleRecording3");
                intent1.setComponent(me);
                pendingIntentLeft = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                view.setOnClickPendingIntent(R.id.toggleRecording, pendingIntentLeft);
                // pendingConfirm is a nullable Boolean. The null check comes first so that it is
                // never unboxed when unset, and only true shows the stop icon.
                if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
                    view.setImageViewResource(R.id.toggleRecording, R.drawable.icon_stop_recording);
                } else {
                    view.setImageViewResource(R.id.toggleRecording, R.drawable.icon_start_recording);
                }
                // With fewer than two map items there is no start and destination pair, so
                // navigation, the bottom panel and the three values are cleared. The view is
                // pushed at once, with no network call.
                if (AppMain.mapItems.size() < 2)  {
                    view.setViewVisibility(R.id.imageLeft, View.INVISIBLE);
                    view.setViewVisibility(R.id.imageRight, View.INVISIBLE);
                    view.setViewVisibility(R.id.bottomHolder, View.INVISIBLE);
                    view.setTextViewText(R.id.remainingDistance, "");
                    view.setTextViewText(R.id.remainingTravellingTime, "");
                    view.setTextViewText(R.id.eta, "");
                    // loadingFlag picks between two "no route" header texts. It is cleared right
                    // after, so only the first update after it was set uses the first text.
                    if (AppMain.loadingFlag)
                        view.setTextViewText(R.id.header, AppMain.getLocaleManager().getString("routeplanner_noroute"));
                    else
                        view.setTextViewText(R.id.header, AppMain.getLocaleManager().getString("routeplannerwidget_noroute"));
                    AppMain.loadingFlag = false;
                    appWidgetManager.updateAppWidget(appWidgetId, view);
                } else {
                    // Runs off the calling thread because getRoutePath does blocking database and
                    // HTTP work. Widget views are only changed and pushed inside the handler post.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<AppMain.MapItem> mapItems1 = new ArrayList<>();
                            // Clamps routeIndex when the item list shrank since the index was last
                            // set. For example, with routeIndex 4 and only 3 items, it becomes 2,
                            // the last entry.
                            if (routeIndex > AppMain.mapItems.size() - 1)
                                routeIndex = AppMain.mapItems.size() - 1;
                            // Copies entries 0 through routeIndex. Entry 0 is the start, the entry
                            // at routeIndex is the destination, and the ones in between become
                            // waypoints.
                            for (int i = 0; i < (routeIndex + 1); i++)
                                mapItems1.add(AppMain.mapItems.get(i));
                            // Blocks until the server answers or fails. On success the static
                            // distance, duration and address fields hold the new route; on failure
                            // they keep their earlier values.
                            getRoutePath(mapItems1);
                            // The code below uses only the static fields written by getRoutePath,
                            // so it always shows whatever those fields hold when the post runs.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The arrows only make sense with at least two possible
                                    // destinations. With exactly two items, index 1 is the only
                                    // choice, so they stay hidden.
                                    if (AppMain.mapItems.size() > 2) {
                                        view.setViewVisibility(R.id.imageLeft, View.VISIBLE);
                                        view.setViewVisibility(R.id.imageRight, View.VISIBLE);
                                    } else {
                                        view.setViewVisibility(R.id.imageLeft, View.INVISIBLE);
                                        view.setViewVisibility(R.id.imageRight, View.INVISIBLE);
                                    }
                                    view.setViewVisibility(R.id.bottomHolder, View.VISIBLE);
                                    // One fraction digit and no grouping. For example, 850 m gives
                                    // "850 m", 12345 m gives "12.3 km", and in imperial units 850
                                    // m gives "2788.7 ft".
                                    NumberFormat fmt = NumberFormat.getInstance();
                                    fmt.setMaximumFractionDigits(1);
                                    fmt.setGroupingUsed(false);
                                    String text = "";
                                    if (AppMain.preferences != null) {
                                        // Below 1000 metres the value is shown in metres or feet;
                                        // at 1000 and above, in kilometres or miles. The
                                        // "list_unit" preference chooses Metric when it is unset.
                                        if (remainingDistance < 1000) {
                                            if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                                                text = fmt.format((double) remainingDistance) + " " + AppMain.getLocaleManager().getString("m");
                                            } else {
                                                text = fmt.format((double) remainingDistance * 3.2808398950131235) + " " + AppMain.getLocaleManager().getString("ft");
                                            }
                                        } else {
                                            if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                                                text = fmt.format((double) remainingDistance / 1000d) + " " + AppMain.getLocaleManager().getString("km");
                                            } else {
                                                // Converts metres to kilometres, then to statute
                                                // miles. For example, 12345 m becomes 12.345 km ×
                                                // 0.621371, about 7.67, shown as "7.7 miles".
                                                text = fmt.format((double) remainingDistance / 1000d * 0.621371192237334) + " " + AppMain.getLocaleManager().getString("miles");
                                            }
                                        }
                                    }
                                    view.setTextViewText(R.id.remainingDistance, text);
                                    // A minimum of two integer digits pads hours and minutes, so 5
                                    // becomes "05".
                                    NumberFormat fmt2 = NumberFormat.getInstance();
                                    fmt2.setMinimumIntegerDigits(2);
                                    // The duration is added to a calendar set to midnight on 1
                                    // January 1900, so whole days show up as the day of the month
                                    // minus one. For example, 93784 s lands on 2 January 02:03,
                                    // giving 1 day and 26 hours, so the text is "26:03".
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
                                    calendar.add(Calendar.SECOND, (int)remainingDuration);
                                    int days = 0;
                                    if (calendar.get(Calendar.DAY_OF_MONTH) > 1)
                                        days = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                                    int hour = calendar.get(Calendar.HOUR_OF_DAY) + (24 * days);
                                    String text2 = fmt2.format(hour) + ":" + fmt2.format(calendar.get(Calendar.MINUTE));
                                    view.setTextViewText(R.id.remainingTravellingTime, ""+text2);
                                    // The arrival time is the current local time plus the
                                    // duration, as HH:mm. For example, 14:50 plus 5400 s gives
                                    // "16:20", and the date is dropped when the arrival falls on a
                                    // later day.
                                    calendar = Calendar.getInstance();
                                    calendar.add(Calendar.SECOND, (int)remainingDuration);
                                    text2 = fmt2.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + fmt2.format(calendar.get(Calendar.MINUTE));
                                    view.setTextViewText(R.id.eta, text2);
                                    // An empty address can mean that reverse geocoding gave
                                    // nothing, or that the arrow buttons just cleared it and the
                                    // route call then failed.
                                    if (destinationAddress.equals(""))
                                        view.setTextViewText(R.id.header, AppMain.getLocaleManager().getString("routeplannerwidget_noaddress"));
                                    else
                                        view.setTextViewText(R.id.header, destinationAddress);
                                    // Each instance is pushed from its own post. When several
                                    // widgets exist, each one triggers its own route request.
                                    appWidgetManager.updateAppWidget(appWidgetId, view);
                                }
                            });
                        }
                    }).start();
                }
            }
        } catch (Exception ex) {
            // Any exception from building views or reading the parked-car string, such as a
            // malformed number, is only logged, and the widgets keep their previous content.
            AppMain.logException(ex);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch matches an action set in onUpdate. Every branch except the early return in
        // toggleRecording3 falls through to super.onReceive at the end.
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.buttonLeft")) {
            // The old values are cleared so the next render shows zeros and the "no address"
            // header unless the new request succeeds.
            remainingDistance = 0;
            remainingDuration = 0;
            destinationAddress = "";
            // Moves left and wraps from the first destination (index 1) to the last one. For
            // example, with 4 items the index goes 1→3, 3→2 and 2→1; index 0 is never chosen
            // because it is the start.
            if (routeIndex == 1)
                routeIndex = AppMain.mapItems.size() - 1;
            else
                routeIndex = routeIndex - 1;
            // Sends the standard update action to this class with every instance id.
            // AppWidgetProvider routes it to onUpdate, which recomputes the route for the new
            // routeIndex.
            Intent intent1 = new Intent(context, RoutePlannerWidgetProvider4x2.class);
            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, RoutePlannerWidgetProvider4x2.class));
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent1);
        } else if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.buttonRight")) {
            remainingDistance = 0;
            remainingDuration = 0;
            destinationAddress = "";
            // Moves right and wraps from the last destination back to index 1. With 4 items the
            // index goes 1→2, 2→3 and 3→1.
            if (routeIndex == AppMain.mapItems.size() - 1)
                routeIndex = 1;
            else
                routeIndex = routeIndex + 1;
            Intent intent1 = new Intent(context, RoutePlannerWidgetProvider4x2.class);
            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, RoutePlannerWidgetProvider4x2.class));
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent1);
        } else if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.takePicture3")) {
            // Opens Main with a flag extra that asks it to start the camera. The createPOI3 branch
            // works the same way with its own extra.
            Intent myIntent = new Intent(context, Main.class);
            myIntent.putExtra("startCamera", true);
            // NEW_TASK is needed because a broadcast context is not an activity. CLEAR_TOP brings
            // an existing Main to the front instead of stacking a new one.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(myIntent);
        } else if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.createPOI3")) {
            Intent myIntent = new Intent(context, Main.class);
            myIntent.putExtra("createPOI", true);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(myIntent);
        } else if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.parkedCar3")) {
            // The first tap with a known location and no saved position stores the current
            // location as the parked position. Any other tap opens Main instead.
            if (AppMain.lastGeoPoint != null && AppMain.homePosition == null) {
                AppMain.isLoading = false;
                AppMain.homePosition = AppMain.lastGeoPoint;
                SharedPreferences.Editor editor = AppMain.preferences.edit();
                // Written in integer microdegrees, the same format that onUpdate reads back,
                // followed by a synchronous commit and a refresh of every widget so the icon turns
                // active.
                editor.putString("widgetParkedCar", "" + AppMain.homePosition.getLatitudeE6() + "," + AppMain.homePosition.getLongitudeE6());
                editor.commit();
                AppMain.updateAllWidgets(context);
            } else {
                // With no current location the extra asks Main to set a parked position. With a
                // position already saved, it asks Main to show it.
                Intent myIntent = new Intent(context, Main.class);
                if (AppMain.homePosition == null)
                    myIntent.putExtra("widgetParkedCar", true);
                else
                    myIntent.putExtra("widgetDisplayParkedCar", true);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(myIntent);
            }
        } else if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.toggleRecording3")) {
            // When "toggle_dontusemap" is false or unset, the toggle is handed to Main. Otherwise
            // recording is started or stopped right here, without opening any screen.
            if (AppMain.preferences.getBoolean("toggle_dontusemap",false) == false) {
                Intent myIntent = new Intent(context, Main.class);
                myIntent.putExtra("widgetToggleRecording", true);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(myIntent);
            } else {
                AppMain.logMessage("RoutePlannerWidgetProvider1x1ToggleRecording START");
                // While recording is running and a non-empty "securitycode" is set, the tap is
                // ignored. This return also skips super.onReceive.
                if (!AppMain.preferences.getString("securitycode", "").equals("") && AppMain.pendingConfirm != null && AppMain.pendingConfirm)
                    return;
                // A partial wake lock keeps the CPU running between acquire and release, while the
                // database, the recorded point and the service start are handled.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wl.acquire();
                // The static database is created lazily because the service may not have run yet
                // in this process, and recordPoint below relies on it.
                if (RoutesService.database == null)
                    RoutesService.database = new RouteDatabase();
                // If recording is running, stopping records one last point and flips the flag to
                // false. Inside a leisure period, neither happens and recording keeps running.
                if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {

                    if (!LeisureAlarmReceiver.isInLeisurePeriod(context)) {
                        AppMain.logMessage("RECORDING POINT from: toggleRecording()");
                        RoutesService.recordPoint(2, true);
                        AppMain.pendingConfirm = !AppMain.pendingConfirm;
                    }
                } else {
                    // The flag is set before the service starts, so the widget refresh below
                    // already shows the stop icon.
                    AppMain.pendingConfirm = true;
                    Intent i = new Intent("com.example.android.apis.FOREGROUND");
                    i.setClass(context, RoutesService.class);
                    // From Android 8.0 (API 26) on, a background start has to use
                    // startForegroundService, and that call is only available there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(i);
                    } else {
                        context.startService(i);
                    }
                }
                // Redraws every widget so the recording icon matches the new pendingConfirm value.
                AppMain.updateAllWidgets(context);
                wl.release();
                AppMain.logMessage("RoutePlannerWidgetProvider1x1ToggleRecording END");
            }
        }
        // Lets AppWidgetProvider dispatch the standard widget actions, such as the update
        // broadcasts sent above, to onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Resolves each map item to a coordinate, asks the routing server for a driving route through
     * them, and stores the distance, duration and destination address in the static fields. The
     * list must run from the start at index 0 to the destination at the last index.
     */
    public void getRoutePath(ArrayList<AppMain.MapItem> otherMapItems) {
        GeoPoint myEndPos = null;
        GeoPoint myFirstMapPoint = null;

        BufferedInputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StringBuilder sb = new StringBuilder();
            // OSRM expects its coordinates in the path as "longitude,latitude" pairs separated by
            // ';'. They are appended in the second loop below.
            sb.append("https://osrm.routing.example/route/v1/driving/");
            // The start and end positions are only resolved when the list includes waypoints. With
            // two items both stay null, and the waypoint filter further down never applies.
            if (otherMapItems.size() > 2) {
                for (int i = 0; i < otherMapItems.size(); i++) {
                    // Index 0 sets the start. Every later index overwrites myEndPos, so after the
                    // loop it holds the last item's position, which is the destination.
                    switch (otherMapItems.get(i).type) {
                        case MYSELF:
                            if (i == 0)
                                myFirstMapPoint = AppMain.lastGeoPoint;
                            else
                                myEndPos = AppMain.lastGeoPoint;
                            break;
                        case POI:
                            Cursor cursor = RoutesService.database.query("select * from Poi where id=" + otherMapItems.get(i).poiId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                // Stored latitude and longitude in degrees are scaled by 1E6 and
                                // truncated to int. For example, 52.520008 becomes 52520008 for
                                // the microdegree GeoPoint constructor.
                                if (i == 0)
                                    myFirstMapPoint = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                else
                                    myEndPos = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case TRACKABLE:
                            cursor = RoutesService.database.query("select * from Friends where id=" + otherMapItems.get(i).trackableId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0)
                                    myFirstMapPoint = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                else
                                    myEndPos = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case PICTURE:
                            cursor = RoutesService.database.query("select lat, lng from Pictures where id=" + otherMapItems.get(i).pictureId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0)
                                    myFirstMapPoint = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                else
                                    myEndPos = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case MESSAGE:
                            cursor = RoutesService.database.query("select * from Jobs where ID="+ otherMapItems.get(i).messageId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0)
                                    myFirstMapPoint = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                else
                                    myEndPos = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case GEONOTE:
                            cursor = RoutesService.database.query("select * from Geonotes where id=" + otherMapItems.get(i).geonoteId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0)
                                    myFirstMapPoint = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                else
                                    myEndPos = new GeoPoint((int)(cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int)(cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                    }
                }
            }
            int coordinatesCount = 0;
            // keeps its value from the previous item when the current one cannot be resolved
            GeoPoint point = null;
            for (int i = 0; i < otherMapItems.size(); i++) {
                // A position already held in the item wins. Otherwise it is looked up by type,
                // just like in the first loop.
                if (otherMapItems.get(i).point != null) {
                    point = otherMapItems.get(i).point;
                } else {
                    switch (otherMapItems.get(i).type) {
                        case MYSELF:
                            point = AppMain.lastGeoPoint;
                            break;
                        case POI:
                            Cursor cursor = RoutesService.database.query("select * from Poi where id=" + otherMapItems.get(i).poiId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case TRACKABLE:
                            cursor = RoutesService.database.query("select * from Friends where id=" + otherMapItems.get(i).trackableId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case PICTURE:
                            cursor = RoutesService.database.query("select lat, lng from Pictures where id=" + otherMapItems.get(i).pictureId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case MESSAGE:
                            cursor = RoutesService.database.query("select * from Jobs where ID=" + otherMapItems.get(i).messageId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                        case GEONOTE:
                            cursor = RoutesService.database.query("select * from Geonotes where id=" + otherMapItems.get(i).geonoteId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                            }
                            cursor.close();
                            break;
                    }
                }
                // skip points that lie farther from the destination than the start point
                if (myFirstMapPoint != null && myEndPos != null && myFirstMapPoint.distanceToAsDouble(myEndPos) < point.distanceToAsDouble(myEndPos))
                    point = null;
                if (point != null) {
                    coordinatesCount++;
                    // Longitude comes first and latitude second, each with a trailing ';'. For
                    // example, two points give "13.4,52.5;13.5,52.6;".
                    sb.append(Double.toString(point.getLongitude()));
                    sb.append(",");
                    sb.append(Double.toString(point.getLatitude()));
                    sb.append(";");
                }
            }
            // Removes the trailing ';' left by the last appended point.
            sb.delete(sb.length() - 1, sb.length());
            // Asks for a single route without turn-by-turn steps. Only distance and duration are
            // read from the answer, so the geometry settings only affect the response size.
            sb.append("?alternatives=false&steps=false&geometries=polyline6");
            sb.append("&overview=full");
            AppMain.logMessage("widget getRoutePath -> URL=" + sb.toString());
            // A route needs at least two coordinates. With fewer, no request is sent and the
            // static fields keep their values.
            if (coordinatesCount >= 2) {
                Log.e("widget RoutePath", "start");
                URL url = new URL(sb.toString());
                URLConnection con = url.openConnection();
                HttpURLConnection httpConnection = (HttpURLConnection) con;
                // Waits up to 5 s to connect and 10 s between reads. A timeout throws and falls
                // into the general catch below.
                httpConnection.setConnectTimeout(5000);
                httpConnection.setReadTimeout(10000);
                // Asks for an uncompressed body, so the reported content length matches the bytes
                // read.
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
                AppMain.logMessage("widget getRoutePath -> connecting to the server...");
                Log.e("widget RoutePath", "connecting to the server...");
                httpConnection.connect();
                AppMain.logMessage("widget getRoutePath -> connected");
                Log.e("widget RoutePath", "connected");
                int lenghtOfFile = httpConnection.getContentLength();
                AppMain.logMessage("widget getRoutePath -> content length:" + lenghtOfFile);
                Log.e("widget RoutePath", "content length:" + lenghtOfFile);
                in = new BufferedInputStream(httpConnection.getInputStream(), 5 * 1024);
                byte data[] = new byte[5 * 1024];
                int total = 0;
                int currentProgress = 0;
                int progress = 0;
                int count;
                AppMain.logMessage("widget getRoutePath -> reading the content from the server");
                Log.e("widget RoutePath", "reading the content from the server");
                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                    if (lenghtOfFile != -1) {
                        total += count;
                        progress = total * 100 / lenghtOfFile;
                        if (progress - currentProgress > 1) {
                            currentProgress = progress;
                        }
                    }
                }
                AppMain.logMessage("widget getRoutePath -> finished reading the content from the server");
                Log.e("widget RoutePath", "finished reading the content from the server");
                out.flush();
                httpConnection.disconnect();
                // The body is decoded with the platform's default charset and parsed as one JSON
                // object. A missing "code" throws and is logged by the general catch.
                String jsonString = out.toString();
                JSONObject json = new JSONObject(jsonString);
                String status = json.getString("code");
                // OSRM reports success as code "Ok". Any other code is logged and the old values
                // stay.
                if (status.contains("Ok")) {
                    // Only the first route is read. With alternatives turned off, the server
                    // returns that single route first.
                    JSONArray routes = json.getJSONArray("routes");
                    JSONObject route = routes.getJSONObject(0);
                    // getLong truncates the server's fractional metres and seconds. For example,
                    // 12345.6 m is stored as 12345.
                    remainingDistance = route.getLong("distance");
                    remainingDuration = route.getLong("duration");
                    // get the destination address
                    destinationAddress = RoutesService.reverseGeocode(point, false, false, false);
                } else {
                    AppMain.logMessage("widget getRoutePath -> server code:" + status);
                }
            }
        } catch (EOFException ex) {
            // On an EOFException the whole request is sent again by calling this method
            // recursively with the same items.
            Log.e(MapHelper.class.getName(), "Error getting the route path1", ex);
            getRoutePath(otherMapItems);
        } catch (Exception ex) {
            Log.e(MapHelper.class.getName(), "Error getting the route path2", ex);
            AppMain.logException(ex);
        } catch (OutOfMemoryError er) {
            // Frees the cached geonote points so the app can keep running after running out of
            // memory. The route fields stay unchanged.
            AppMain.geoNotePoints.clear();
            Log.e(MapHelper.class.getName(), "Error getting the route path3", er);
        } finally {
            try {
                // Runs on every path, including the recursive retry, and ignores any error while
                // closing the streams.
                out.close();
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
            // Requests a garbage collection after the buffered response has been dropped.
            System.gc();
        }
        AppMain.logMessage("getRoutePath -> END");
    }
}
