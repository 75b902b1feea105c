/*
 * Draws a one-cell widget whose tap, sent as a broadcast to this provider, opens Main with the
 * createPOI extra so that screen can begin creating a point of interest. The action string joins
 * onUpdate to onReceive.
 */
package de.talrovik.android.inviu.routes.homewidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.activities.Main;

public class RoutePlannerWidgetProvider1x1CreatePOI extends AppWidgetProvider {

    /**
     * All instances of this provider are redrawn with the same icon and click target, and
     * exceptions are only logged.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            ComponentName thisWidget = new ComponentName(context, RoutePlannerWidgetProvider1x1CreatePOI.class);
            int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds2) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_1x1_createpoi_layout);

                Intent intent = new Intent("de.talrovik.android.inviu.routes.widget.createPOI1");
                intent.setComponent(thisWidget);
                // Request code 0 and an identical intent make all instances share one immutable
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                remoteViews.setImageViewBitmap(R.id.createPOI, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("route_planner_createpoi")));

                remoteViews.setOnClickPendingIntent(R.id.createPOI, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch (Exception e) {
            AppMain.logException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.createPOI1")) {
            // NEW_TASK is needed to start an activity from a receiver, and CLEAR_TOP closes
            // activities above an existing Main.
            Intent i = new Intent(context, Main.class);
            i.putExtra("createPOI", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
        // Keeps the standard widget broadcasts working by letting AppWidgetProvider dispatch them.
        super.onReceive(context, intent);
    }
}
