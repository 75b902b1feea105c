/*
 * Manages a one-cell widget bound to one trackable position. The position's id is stored under the
 * preference key trackablePositionId and mirrored in AppMain.batteryLevel, where 0 means none.
 * onUpdate and onReceive both reload the field from preferences, then use it to choose the icon or
 * the screen to open. With no id, a warning appears when no blackbox credentials are stored, and
 * otherwise Friends opens to pick a position. With an id, Main displays that position. onDeleted
 * and onDisabled reset both the stored id and the field to 0.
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
import de.talrovik.android.inviu.routes.activities.Friends;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;

/**
 * Widget showing a trackable position.
 */
public class RoutePlannerWidgetProvider1x1TrackablePosition extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            ComponentName thisWidget = new ComponentName(context, RoutePlannerWidgetProvider1x1TrackablePosition.class);
            int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds2) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_1x1_trackableposition_layout);

                Intent intentClick = new Intent("de.talrovik.android.inviu.routes.widget.trackablePosition1");
                intentClick.setComponent(thisWidget);
                PendingIntent trackablePositionPendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                remoteViews.setOnClickPendingIntent(R.id.trackablePosition, trackablePositionPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.layout, trackablePositionPendingIntent);

                // Fetches and caches the default shared preferences when AppMain holds none yet.
                if (AppMain.preferences == null) {
                    AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }
                if (AppMain.preferences != null) {
                    // A stored 0 leaves the field unchanged, so a nonzero value held only in
                    // memory still counts as set.
                    if (AppMain.preferences.getInt("trackablePositionId", 0) != 0)
                        AppMain.batteryLevel = AppMain.preferences.getInt("trackablePositionId", 0);
                }

                // Example: a stored id of 17 sets the field to 17 and shows the active icon. With
                // both values at 0, the inactive icon appears.
                if (AppMain.batteryLevel != 0) {
                    remoteViews.setImageViewResource(R.id.trackablePosition, R.drawable.trackable_position_active);
                } else {
                    remoteViews.setImageViewResource(R.id.trackablePosition, R.drawable.trackable_position_inactive);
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
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.trackablePosition1")) {
            // Repeats the reload from onUpdate so the tap acts on the stored id even if no update
            // ran after it was saved.
            if (AppMain.preferences == null) {
                AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            if (AppMain.preferences != null) {
                if (AppMain.preferences.getInt("trackablePositionId", 0) != 0)
                    AppMain.batteryLevel = AppMain.preferences.getInt("trackablePositionId", 0);
            }

            if (AppMain.batteryLevel == 0) {
                // The warning appears only when both username and password are empty. If either
                // one is set, Friends opens with calledFromTrackablePositionWidget set.
                if (AppMain.preferences.getString("edit_username_blackbox", "").equals("") && AppMain.preferences.getString("edit_password_blackbox", "").equals("")) {
                    Intent i = new Intent(context, NonUIAlertDialog.class);
                    i.putExtra("type", NonUIAlertDialog.DialogType.WARNINGDIALOG);
                    i.putExtra("message", AppMain.getLocaleManager().getString("routeplannerwidget_1x1trackableposition_error"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                } else {
                    Intent i = new Intent(context, Friends.class);
                    i.putExtra("calledFromTrackablePositionWidget", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                }
            } else {
                // Registers the id in AppMain.friendImageResIds, mapped to itself, when it is
                // absent, before Main is asked to display the position.
                if (!AppMain.friendImageResIds.containsKey(AppMain.batteryLevel)) {
                    AppMain.friendImageResIds.put(AppMain.batteryLevel, AppMain.batteryLevel);
                }
                Intent i = new Intent(context, Main.class);
                i.putExtra("displayTrackablePosition", true);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // Deleting any instance clears the selection for the whole provider.
        // AppMain.updateTrackablePositionWidget then redraws, so the remaining instances show the
        // inactive icon. AppMain.preferences must already be loaded here.
        final SharedPreferences.Editor edit = AppMain.preferences.edit();
        edit.putInt("trackablePositionId", 0);
        edit.commit();
        AppMain.batteryLevel = 0;
        AppMain.updateTrackablePositionWidget(context);

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        // Runs when the last instance is removed. It resets the stored id and the field, and no
        // redraw is needed because no instance remains.
        final SharedPreferences.Editor edit = AppMain.preferences.edit();
        edit.putInt("trackablePositionId", 0);
        edit.commit();
        AppMain.batteryLevel = 0;

        super.onDisabled(context);
    }
}
