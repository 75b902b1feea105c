/*
 * Shows a one-cell widget marking whether a parked-car position is stored, and handles taps on it.
 * The position is held in AppMain.homePosition and also, as "latitudeE6,longitudeE6", under the
 * preference key widgetParkedCar. onUpdate restores the field from that preference and picks the
 * active or inactive icon. onReceive either saves the last known location as the parked position
 * or opens Main to set or show it. After a save, AppMain.updateAllWidgets redraws the widgets so
 * the icon turns active.
 */
package de.talrovik.android.inviu.routes.homewidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.activities.Main;

import org.osmdroid.util.GeoPoint;

/**
 * Widget image geographic location for finding parked car.
 */
public class RoutePlannerWidgetProvider1x1ParkedCar extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            ComponentName thisWidget = new ComponentName(context, RoutePlannerWidgetProvider1x1ParkedCar.class);
            int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds2) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_1x1_parkedcar_layout);

                Intent intentClick = new Intent("de.talrovik.android.inviu.routes.widget.parkedCar1");
                intentClick.setComponent(thisWidget);
                PendingIntent parkedCarPendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                remoteViews.setOnClickPendingIntent(R.id.parkedCar, parkedCarPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.layout, parkedCarPendingIntent);

                // Loads and caches the default shared preferences in AppMain when none are held
                // yet.
                if (AppMain.preferences == null) {
                    AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }
                if (AppMain.preferences != null) {
                    if (AppMain.preferences.getString("widgetParkedCar", null) != null) {
                        String geoPoint = AppMain.preferences.getString("widgetParkedCar", null);
                        // Example: "52520000,13405000" splits into 52520000 and 13405000, which
                        // the microdegree constructor turns into 52.52, 13.405. A malformed value
                        // throws, and the outer catch logs it.
                        String[] parts = geoPoint.split(",");
                        AppMain.homePosition = new GeoPoint(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                    }
                }

                // The icon is active whether the position came from preferences or was already in
                // memory. An absent preference never clears the field here.
                if (AppMain.homePosition != null) {
                    remoteViews.setImageViewResource(R.id.parkedCar, R.drawable.marked_position_active);
                } else {
                    remoteViews.setImageViewResource(R.id.parkedCar, R.drawable.marked_position_inactive);
                }

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch (Exception e) {
            AppMain.logException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.parkedCar1")) {
            // With a known last location and no parked position yet, the location is saved at once
            // without opening any screen.
            if (AppMain.lastGeoPoint != null && AppMain.homePosition == null) {
                AppMain.isLoading = false;
                AppMain.homePosition = AppMain.lastGeoPoint;
                final SharedPreferences.Editor edit = AppMain.preferences.edit();
                edit.putString("widgetParkedCar", AppMain.homePosition.getLatitudeE6() + "," + AppMain.homePosition.getLongitudeE6());
                // commit writes synchronously, so the value is stored before the redraw below
                // reads it back in onUpdate.
                edit.commit();
                AppMain.updateAllWidgets(context);
            } else {
	            Intent i = new Intent(context, Main.class);
	            // With no parked position, Main is asked to set one. With one stored, Main is
	            // asked to display it.
	            if (AppMain.homePosition == null) {
	                i.putExtra("widgetParkedCar", true);
	            } else {
	                i.putExtra("widgetDisplayParkedCar", true);
	            }
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            context.startActivity(i);
            }
        }
        super.onReceive(context, intent);
    }
}
