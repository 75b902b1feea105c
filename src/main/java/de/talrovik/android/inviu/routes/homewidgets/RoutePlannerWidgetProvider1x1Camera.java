/*
 * Draws a one-cell widget with a camera icon. A tap is sent as a broadcast to this provider, which
 * then opens Main with the startCamera extra set. onUpdate and onReceive are linked only through
 * the action string, so both must change together.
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

/**
 * Widget showing camera start button.
 */
public class RoutePlannerWidgetProvider1x1Camera extends AppWidgetProvider {

    /**
     * Refreshes every instance found through the manager rather than the passed ids, and logs
     * failures instead of rethrowing them.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            ComponentName thisWidget = new ComponentName(context, RoutePlannerWidgetProvider1x1Camera.class);
            int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds2) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_1x1_camera_layout);

                Intent intent = new Intent("de.talrovik.android.inviu.routes.widget.takePicture1");
                intent.setComponent(thisWidget);
                // The same intent with request code 0 means every instance shares one
                // PendingIntent, and FLAG_IMMUTABLE is needed when targeting Android 12 or later.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                remoteViews.setImageViewBitmap(R.id.takePicture, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_camera_default")));

                remoteViews.setOnClickPendingIntent(R.id.takePicture, pendingIntent);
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
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.takePicture1")) {
            // NEW_TASK is required because a broadcast receiver has no activity task to start
            // into, and CLEAR_TOP closes activities above an existing Main.
            Intent i = new Intent(context, Main.class);
            i.putExtra("startCamera", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
        // Hands system widget actions on to AppWidgetProvider so updates still reach onUpdate.
        super.onReceive(context, intent);
    }
}
