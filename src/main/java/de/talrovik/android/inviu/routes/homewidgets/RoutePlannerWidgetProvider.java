/*
 * Shows a home-screen widget with the route from the first map item in AppMain.mapItems to the
 * item at currentIndex: remaining distance, travel time, arrival clock time and a destination
 * address. onUpdate builds the views for every widget of this provider and wires the left and
 * right arrows to broadcasts aimed back at this class. When there are at least two items, a
 * background thread calls getRoutePath, which asks a routing server for the route and stores the
 * result in the static fields; a handler then posts the view update. onReceive moves currentIndex
 * in a cycle over the items and sends an update broadcast, which makes onUpdate run again.
 */
package de.talrovik.android.inviu.routes.homewidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.activities.MapHelper;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Class for route planner widget in home screen
 */
public class RoutePlannerWidgetProvider extends AppWidgetProvider {

    /**
     * Label of the destination from the last successful route request, produced by reverse
     * geocoding. An empty value makes the header show the no-address text. These static fields
     * keep their values between broadcasts, which the system may deliver to separate provider
     * instances.
     */
    static String address = "";
    /**
     * Route length from the last successful request; onUpdate formats it as meters.
     */
    static long distance;
    /**
     * Route travel time from the last successful request; onUpdate formats it as seconds.
     */
    static long duration;
    /**
     * Index in AppMain.mapItems of the selected destination. Item 0 is always the origin, so the
     * arrows only cycle through 1 to size-1. The starting value of 1 picks the second item.
     */
    static int currentIndex = 1;
    /**
     * Bound to the looper of the thread that builds the provider, so posted runnables run back on
     * that thread rather than on the worker thread.
     */
    Handler handler = new Handler();

    /**
     * Redraws every widget of this provider. With fewer than two map items it writes a no-route
     * state at once; otherwise it starts one worker thread per widget that fetches the route
     * before the views are written.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Replaces the passed IDs with all IDs of this provider, so every placed widget is
            // refreshed whatever the broadcast carried.
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RoutePlannerWidgetProvider.class));
            for (final int widgetId : appWidgetIds) {
                // Targeting this provider makes the arrow broadcasts explicit, so they reach
                // onReceive below.
                ComponentName comp = new ComponentName(context, RoutePlannerWidgetProvider.class);

                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_layout);

                Intent active1 = new Intent("de.talrovik.android.inviu.routes.widget.buttonLeft");
                active1.setComponent(comp);
                // Both PendingIntents use request code 0, but their Intents have different
                // actions, so the system keeps them as two separate PendingIntents.
                PendingIntent actionPendingIntent1 = PendingIntent.getBroadcast(context, 0, active1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setImageViewBitmap(R.id.imageLeft, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_arrow_left_widget")));
                views.setOnClickPendingIntent(R.id.imageLeft, actionPendingIntent1);

                Intent active2 = new Intent("de.talrovik.android.inviu.routes.widget.buttonRight");
                active2.setComponent(comp);
                PendingIntent actionPendingIntent2 = PendingIntent.getBroadcast(context, 0, active2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setImageViewBitmap(R.id.imageRight, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_arrow_right_widget")));
                views.setOnClickPendingIntent(R.id.imageRight, actionPendingIntent2);

                views.setImageViewBitmap(R.id.distanceImage, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_distance_widget")));
                views.setImageViewBitmap(R.id.timeImage, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_time_widget")));
                views.setImageViewBitmap(R.id.arrivalImage, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_arrival_widget")));

                // With fewer than two items there is no destination besides the origin, so the
                // arrows and the bottom row are hidden and the value texts are blanked.
                if (AppMain.mapItems.size() < 2) {
                    views.setViewVisibility(R.id.imageLeft, View.INVISIBLE);
                    views.setViewVisibility(R.id.imageRight, View.INVISIBLE);
                    views.setViewVisibility(R.id.bottomHolder, View.INVISIBLE);
                    views.setTextViewText(R.id.remainingDistance, "");
                    views.setTextViewText(R.id.remainingTravellingTime, "");
                    views.setTextViewText(R.id.eta, "");
                    // loadingFlag chooses which no-route text the header shows.
                    if (AppMain.loadingFlag)
                        views.setTextViewText(R.id.header, AppMain.getLocaleManager().getString("routeplanner_noroute"));
                    else
                        views.setTextViewText(R.id.header, AppMain.getLocaleManager().getString("routeplannerwidget_noroute"));
                    // The flag is cleared right after use, so only the first no-route update after
                    // it is set shows that text.
                    AppMain.loadingFlag = false;
                    // The no-route state is written straight away with no worker thread, because
                    // no route is requested.
                    appWidgetManager.updateAppWidget(widgetId, views);
                }
                else {
                    // Network access runs on a separate thread because Android does not allow
                    // network I/O on the main thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<AppMain.MapItem> mapItems = new ArrayList<>();
                            // Clamps the selection if the item list has shrunk since the last
                            // arrow press. For example, with 3 items and currentIndex 4, the index
                            // becomes 2.
                            if (currentIndex > AppMain.mapItems.size() - 1)
                                currentIndex = AppMain.mapItems.size() - 1;
                            // Copies items 0 to currentIndex inclusive, so with currentIndex 2 the
                            // route covers three items and ends at the selected one.
                            for (int i = 0; i < currentIndex + 1; i++) {
                                mapItems.add(AppMain.mapItems.get(i));
                            }

                            // Blocks until the request finishes or fails. On failure distance,
                            // duration and address keep whatever values they held before.
                            getRoutePath(mapItems);

                            // The view changes and updateAppWidget run through the handler after
                            // the blocking request has finished.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The arrows appear only when more than two items exist. With
                                    // exactly two items, index 1 is the only possible destination,
                                    // so there is nothing to switch to.
                                    if (AppMain.mapItems.size() > 2) {
                                        views.setViewVisibility(R.id.imageLeft, View.VISIBLE);
                                        views.setViewVisibility(R.id.imageRight, View.VISIBLE);
                                    }
                                    else {
                                        views.setViewVisibility(R.id.imageLeft, View.INVISIBLE);
                                        views.setViewVisibility(R.id.imageRight, View.INVISIBLE);
                                    }
                                    views.setViewVisibility(R.id.bottomHolder, View.VISIBLE);

                                    // Uses the default locale, at most one decimal and no
                                    // thousands separators. For example, 1500 m is shown as "1.5
                                    // km" in metric.
                                    NumberFormat format = NumberFormat.getInstance();
                                    format.setMaximumFractionDigits(1);
                                    format.setGroupingUsed(false);

                                    String dist = "";
                                    // Without preferences the distance text stays empty.
                                    if (AppMain.preferences != null) {
                                        if (distance < 1000) {
                                            // A missing setting counts as "Metric"; any other
                                            // stored value selects feet and miles.
                                            if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                                                dist = format.format(distance) + " " + AppMain.getLocaleManager().getString("m");
                                            }
                                            else {
                                                double value = distance;
                                                // Converts meters to feet. For example, 500 m
                                                // becomes 1640.41… and is shown as "1640.4 ft".
                                                value = value * 3.28083989501312335958;
                                                dist = format.format(value) + " " + AppMain.getLocaleManager().getString("ft");
                                            }
                                        }
                                        else {
                                            if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                                                double value = distance;
                                                value = value / 1000;
                                                dist = format.format(value) + " " + AppMain.getLocaleManager().getString("km");
                                            }
                                            else {
                                                double value = distance;
                                                value = value / 1000;
                                                // Converts kilometers to miles. For example, 1500 m
                                                // becomes 0.932… and is shown as "0.9 miles".
                                                value = value * 0.621371192237334;
                                                dist = format.format(value) + " " + AppMain.getLocaleManager().getString("miles");
                                            }
                                        }
                                    }

                                    views.setTextViewText(R.id.remainingDistance, dist);

                                    NumberFormat format0 = NumberFormat.getInstance();
                                    // Pads to two digits, so 7 minutes is shown as "07".
                                    format0.setMinimumIntegerDigits(2);

                                    // Adds the duration to a midnight-based calendar date so it
                                    // can be split into days, hours and minutes. Seconds are
                                    // dropped from the display.
                                    Calendar calendar1 = Calendar.getInstance();
                                    calendar1.set(1900, 0, 1, 0, 0, 0);
                                    calendar1.add(Calendar.SECOND, (int) duration);

                                    // Whole days are folded into the hours. For example, 93784 s
                                    // gives 2 Jan 02:03:04, so days is 1 and the text is "26:03".
                                    int days = calendar1.get(Calendar.DAY_OF_MONTH) > 1 ? calendar1.get(Calendar.DAY_OF_MONTH) - 1 : 0;
                                    String time = format0.format(calendar1.get(Calendar.HOUR_OF_DAY) + days * 24) + ":" + format0.format(calendar1.get(Calendar.MINUTE));
                                    views.setTextViewText(R.id.remainingTravellingTime, "" + time);

                                    // The arrival time is the current time plus the duration, as a
                                    // 24-hour HH:mm clock value. For example, 22:50 plus 1800 s is
                                    // shown as "23:20".
                                    Calendar calendar2 = Calendar.getInstance();
                                    calendar2.add(Calendar.SECOND, (int) duration);
                                    String arrivalTime = format0.format(calendar2.get(Calendar.HOUR_OF_DAY)) + ":" + format0.format(calendar2.get(Calendar.MINUTE));
                                    views.setTextViewText(R.id.eta, arrivalTime);

                                    if (address.equals(""))
                                        views.setTextViewText(R.id.header, AppMain.getLocaleManager().getString("routeplannerwidget_noaddress"));
                                    else
                                        views.setTextViewText(R.id.header, address);
                                    appWidgetManager.updateAppWidget(widgetId, views);
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
        }
        catch (Exception e) {
            // Logs failures while the views are being set up; the app is not brought down.
            AppMain.logException(e);
        }
    }

    /**
     * Handles the two arrow actions by moving the selection and asking for a redraw. Every action,
     * arrows included, then goes on to the base class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.buttonLeft")) {
            // The values for the previous destination are cleared, so a request for the new one
            // that fails shows zero and the no-address header instead of stale data.
            distance = 0;
            duration = 0;
            address = "";
            // Steps backward with wraparound. For example, with 4 items the index goes 1→3, then
            // 3→2.
            if (currentIndex == 1)
                currentIndex = AppMain.mapItems.size() - 1;
            else
                currentIndex -= 1;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Sends an explicit update broadcast that lists all of this provider's widget IDs. Its
            // delivery reaches onUpdate through the base class's onReceive.
            Intent intent1 = new Intent(context, RoutePlannerWidgetProvider.class);
            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RoutePlannerWidgetProvider.class));
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent1);
        }
        else if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.buttonRight")) {
            distance = 0;
            duration = 0;
            address = "";
            // Steps forward with wraparound. For example, with 4 items the index goes 3→1, then
            // 1→2.
            if (currentIndex == AppMain.mapItems.size() - 1)
                currentIndex = 1;
            else
                currentIndex += 1;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Intent intent1 = new Intent(context, RoutePlannerWidgetProvider.class);
            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, RoutePlannerWidgetProvider.class));
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent1);
        }
        // The base class passes the standard widget actions, such as the update broadcast sent
        // above, on to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Fetching route path
     */
    public void getRoutePath(ArrayList<AppMain.MapItem> mapItems) {
        // Gathers the whole response body in memory, and it is parsed only after the stream ends.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        BufferedInputStream in = null;

        String result = "";
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Coordinates are appended to this path as longitude,latitude pairs joined by
            // semicolons.
            stringBuilder.append("https://routing.example/route/v1/driving/");

            GeoPoint location = null;
            GeoPoint start = null;
            // This first pass runs only for more than two items. Item 0's coordinate goes into
            // location. Each later item overwrites start, so start ends up as the last item that
            // resolved, the selected destination.
            if (mapItems.size() > 2) {
                for (int i = 0; i < mapItems.size(); i++) {
                    Cursor cursor;
                    switch (mapItems.get(i).type) {
                        case MESSAGE:
                            cursor = RoutesService.database.query("select * from Jobs where ID=" + mapItems.get(i).messageId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                if (i == 0) {
                                    // Scales degrees to whole microdegrees for the integer
                                    // GeoPoint constructor. For example, 52.52 becomes 52520000.
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    location = new GeoPoint(latitude, longitude);
                                } else {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    start = new GeoPoint(latitude, longitude);
                                }
                            }
                            cursor.close();
                            break;
                        case PICTURE:
                            cursor = RoutesService.database.query("select lat, lng from Pictures where id=" + mapItems.get(i).pictureId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                if (i == 0) {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    location = new GeoPoint(latitude, longitude);
                                } else {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    start = new GeoPoint(latitude, longitude);
                                }
                            }
                            cursor.close();
                            break;
                        case GEONOTE:
                            cursor = RoutesService.database.query("select * from Geonotes where id=" + mapItems.get(i).geonoteId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0) {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    location = new GeoPoint(latitude, longitude);
                                } else {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    start = new GeoPoint(latitude, longitude);
                                }
                            }
                            cursor.close();
                            break;
                        case POI:
                            cursor = RoutesService.database.query("select * from Poi where id=" + mapItems.get(i).poiId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0) {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    location = new GeoPoint(latitude, longitude);
                                } else {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    start = new GeoPoint(latitude, longitude);
                                }
                            }
                            cursor.close();
                            break;
                        case TRACKABLE:
                            cursor = RoutesService.database.query("select * from Friends where id=" + mapItems.get(i).trackableId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                if (i == 0) {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    location = new GeoPoint(latitude, longitude);
                                } else {
                                    int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                    int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                    start = new GeoPoint(latitude, longitude);
                                }
                            }
                            cursor.close();
                            break;
                        // The user's own item uses the last known device position and reads no
                        // table.
                        case MYSELF:
                            if (i == 0)
                                location = AppMain.lastGeoPoint;
                            else
                                start = AppMain.lastGeoPoint;
                            break;
                        default:
                            break;
                    }
                }
            }

            // The second pass resolves each item in order. It prefers a point already set on the
            // item and otherwise looks up the row for the item's type.
            GeoPoint point = null;
            // Counts the pairs appended to the URL; the request is sent only when there are at
            // least two.
            int count = 0;
            for (AppMain.MapItem mapItem : mapItems) {
                if (mapItem.point != null)
                    point = mapItem.point;
                else {
                    Cursor cursor;
                    switch (mapItem.type) {
                        case MESSAGE:
                            cursor = RoutesService.database.query("select * from Jobs where ID=" + mapItem.messageId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                point = new GeoPoint(latitude, longitude);
                            }
                            cursor.close();
                            break;
                        case PICTURE:
                            cursor = RoutesService.database.query("select lat, lng from Pictures where id=" + mapItem.pictureId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                point = new GeoPoint(latitude, longitude);
                            }
                            cursor.close();
                            break;
                        case GEONOTE:
                            cursor = RoutesService.database.query("select * from Geonotes where id=" + mapItem.geonoteId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                point = new GeoPoint(latitude, longitude);
                            }
                            cursor.close();
                            break;
                        case POI:
                            cursor = RoutesService.database.query("select * from Poi where id=" + mapItem.poiId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                point = new GeoPoint(latitude, longitude);
                            }
                            cursor.close();
                            break;
                        case TRACKABLE:
                            cursor = RoutesService.database.query("select * from Friends where id=" + mapItem.trackableId);
                            if (cursor != null && cursor.getCount() != 0) {
                                cursor.moveToFirst();

                                int latitude = (int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6);
                                int longitude = (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6);
                                point = new GeoPoint(latitude, longitude);
                            }
                            cursor.close();
                            break;
                        case MYSELF:
                            point = AppMain.lastGeoPoint;
                            break;
                        default:
                            break;
                    }
                }

                //Filter out points which are far
                if (location != null && start != null && location.distanceToAsDouble(start) < point.distanceToAsDouble(start)) {
                    point = null;
                }

                if (point != null) {
                    count++;
                    stringBuilder.append(Double.toString(point.getLongitude()));
                    stringBuilder.append(",");
                    stringBuilder.append(Double.toString(point.getLatitude()));
                    stringBuilder.append(";");
                }
            }

            // Removes the separator after the last coordinate pair.
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

            // Asks for a single route without turn-by-turn steps, with the full geometry.
            stringBuilder.append("?alternatives=false&steps=false&geometries=polyline6");

            stringBuilder.append("&overview=full");

            AppMain.logMessage("widget getRoutePath -> URL=" + stringBuilder.toString());

            if (count >= 2) {
                Log.e("widget RoutePath", "start");
                URL url = new URL(stringBuilder.toString());

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5 * 1000); /* milliseconds */
                urlConnection.setReadTimeout(10 * 1000); /* milliseconds */
                // Asks for an uncompressed body, so the bytes read match the Content-Length
                // header.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");
                AppMain.logMessage("widget getRoutePath -> connecting to the server...");
                Log.e("widget RoutePath", "connecting to the server...");
                urlConnection.connect();
                AppMain.logMessage("widget getRoutePath -> connected");
                Log.e("widget RoutePath", "connected");
                // The value is -1 when the server sends no length. The loop below then skips its
                // byte tally.
                int contentLength = urlConnection.getContentLength();
                AppMain.logMessage("widget getRoutePath -> content length:" + contentLength);
                Log.e("widget RoutePath", "content length:" + contentLength);

                // download the response
                in = new BufferedInputStream(urlConnection.getInputStream(), 5 * 1024);

                byte data[] = new byte[5 * 1024];
                long total = 0;
                int count1;
                int previousProgress = 0;

                AppMain.logMessage("widget getRoutePath -> reading the content from the server");
                Log.e("widget RoutePath", "reading the content from the server");

                // Reads in 5 KB chunks until the stream reports end of data with -1.
                while ((count1 = in.read(data)) != -1) {
                    outStream.write(data, 0, count1);

                    if (contentLength != -1) {
                        total += count1;
                        int progress = (int) total * 100 / contentLength;

                        if ((progress - previousProgress) > 1)
                            previousProgress = progress;
                    }
                }

                AppMain.logMessage("widget getRoutePath -> finished reading the content from the server");
                Log.e("widget RoutePath", "finished reading the content from the server");

                outStream.flush();
                urlConnection.disconnect();

                // Decodes the bytes with the platform default charset before JSON parsing.
                result = outStream.toString();

                JSONObject jobj = new JSONObject(result);

                String code = jobj.getString("code");
                // A code other than "Ok" is logged, and distance, duration and address keep their
                // current values.
                if (code.contains("Ok")) {
                    // Only the first route in the array is used.
                    JSONArray jsonArray = jobj.getJSONArray("routes");
                    JSONObject routes = jsonArray.getJSONObject(0);

                    // getLong truncates any fractional part of the numbers in the response.
                    distance = routes.getLong("distance");
                    duration = routes.getLong("duration");

                    // point still holds the coordinate resolved for the last map item, the
                    // destination chosen with the arrows, so the header names where the route
                    // ends.
                    address = RoutesService.reverseGeocode(point, false, false, false);
                }
                else
                    AppMain.logMessage("widget getRoutePath -> server code:" + code);
            }
        } catch (EOFException e) {
            // An early end of stream retries the whole request with the same items.
            Log.e(MapHelper.class.getName(), "Error getting the route path1", e);
            getRoutePath(mapItems);
        } catch (Exception e) {
            // Other failures, such as timeouts, bad JSON or database errors, are logged, and the
            // static route values stay as they were.
            Log.e(MapHelper.class.getName(), "Error getting the route path2", e);
            AppMain.logException(e);
        } catch (OutOfMemoryError e) {
            // Running out of memory empties the shared geonote point list before the error is
            // logged.
            AppMain.geoNotePoints.clear();
            Log.e(MapHelper.class.getName(), "Error getting the route path3", e);
        } finally {
            // Errors while closing the streams are ignored so that the finally block always
            // finishes.
            try {
                outStream.close();
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            // Only asks the runtime to collect garbage after the buffers are released.
            System.gc();
        }

        // Logged at the end of every call, including once for each retry.
        AppMain.logMessage("getRoutePath -> END");
    }
}
