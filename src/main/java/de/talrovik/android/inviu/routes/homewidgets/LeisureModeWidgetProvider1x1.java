/*
 * Renders a one-cell home screen widget whose icon shows whether a leisure period is active, and
 * turns each tap into a broadcast back to this same provider. onUpdate redraws the instances from
 * the leisure state reported by LeisureAlarmReceiver. onReceive handles the tap by opening
 * LeisureOvertimeDialog during a leisure period, or a status dialog through NonUIAlertDialog
 * otherwise. Icons and dialog texts both come from AppMain's locale manager.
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
import de.talrovik.android.inviu.routes.activities.LeisureOvertimeDialog;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;

/**
 * Widget showing leisure mode.
 */
public class LeisureModeWidgetProvider1x1 extends AppWidgetProvider {

    /**
     * Redraws every placed instance, not only the ids passed in, by asking the manager for all ids
     * of this provider. Any exception is logged, and instances not yet reached in the loop keep
     * their old views.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            ComponentName thisWidget = new ComponentName(context, LeisureModeWidgetProvider1x1.class);
            int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds2) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.leisuremodewidget_1x1_layout);
                
                // Broadcast that leads to the overtime dialog
                Intent intentClick = new Intent("de.talrovik.android.inviu.routes.widget.displayOvertime");
                // The component makes the broadcast explicit, so it reaches this provider (an
                // implicit one is not delivered to a manifest receiver from Android 8 on).
                intentClick.setComponent(thisWidget);
                // Request code 0 with the same action and component gives one shared PendingIntent
                // for all instances, and FLAG_IMMUTABLE is required for apps targeting Android 12
                // and later.
                PendingIntent overtimePendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The leisure state is read only here, so the icon changes only when onUpdate runs
                // again.
                if(LeisureAlarmReceiver.isInLeisurePeriod(context))
                {
                	remoteViews.setImageViewBitmap(R.id.leisureOvertime, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_overtime_active")));
                }
                else
                {
                	remoteViews.setImageViewBitmap(R.id.leisureOvertime, AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable("icon_overtime_inactive")));
                }
                
                remoteViews.setOnClickPendingIntent(R.id.leisureOvertime, overtimePendingIntent);
                // Binding the layout as well as the icon makes a tap anywhere on the widget send
                // the broadcast.
                remoteViews.setOnClickPendingIntent(R.id.layout, overtimePendingIntent);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch (Exception e) {
            AppMain.logException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.displayOvertime")) {
        	if(LeisureAlarmReceiver.isInLeisurePeriod(context))
        	{
        		Intent i = new Intent(context, LeisureOvertimeDialog.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
        	}
        	else
        	{
                // Locale settings are applied before the title and message are looked up from the
                // locale manager below.
                AppMain.applyLocaleSettings(context, (Intent) null);
        		
                Intent i = new Intent(context, NonUIAlertDialog.class);
                i.putExtra("type", NonUIAlertDialog.DialogType.STATUSDIALOG);
                i.putExtra("title", AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_title"));
                i.putExtra("message", AppMain.getLocaleManager().getString("leisuremodewidget_overtime_dialog_message"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
        	}
        }
        // Passing the intent on lets AppWidgetProvider still route system widget broadcasts, such
        // as updates, to onUpdate.
        super.onReceive(context, intent);
    }
}
