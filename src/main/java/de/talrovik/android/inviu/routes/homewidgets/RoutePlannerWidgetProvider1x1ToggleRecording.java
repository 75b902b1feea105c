/*
 * Runs a one-cell widget that starts or stops route recording. AppMain.pendingConfirm is the
 * shared recording flag: true shows the stop icon, while null or false shows the start icon. When
 * the toggle_dontusemap preference is off, a tap hands over to Main with widgetToggleRecording.
 * Otherwise the tap toggles recording directly. Starting sets the flag and launches RoutesService,
 * and stopping records a point through RoutesService.recordPoint and clears the flag. Both direct
 * paths end with AppMain.updateAllWidgets so the icon follows the new flag.
 */
package de.talrovik.android.inviu.routes.homewidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.widget.RemoteViews;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;

public class RoutePlannerWidgetProvider1x1ToggleRecording extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            ComponentName thisWidget = new ComponentName(context, RoutePlannerWidgetProvider1x1ToggleRecording.class);
            int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds2) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.routeplannerwidget_1x1_togglerecording_layout);

                Intent intentClick = new Intent("de.talrovik.android.inviu.routes.widget.toggleRecording1");
                intentClick.setComponent(thisWidget);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.toggleRecording, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.layout, pendingIntent);

                // The null check comes before unboxing, so a null flag counts as not recording.
                if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
                    remoteViews.setImageViewResource(R.id.toggleRecording, R.drawable.icon_stop_recording);
                } else {
                    remoteViews.setImageViewResource(R.id.toggleRecording, R.drawable.icon_start_recording);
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
        if (intent.getAction().equals("de.talrovik.android.inviu.routes.widget.toggleRecording1")) {
	       	// AppMain.preferences is used here without a null check, so it must already be loaded
	       	// when the tap arrives.
	       	if (!AppMain.preferences.getBoolean("toggle_dontusemap", false)) {
	            Intent i = new Intent(context, Main.class);
	            i.putExtra("widgetToggleRecording", true);
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            context.startActivity(i);
	        } else {
	        	AppMain.logMessage("RoutePlannerWidgetProvider1x1ToggleRecording START");

		        // A running recording protected by a security code is not stopped from the widget
		        if (!AppMain.preferences.getString("securitycode", "").equals("") && AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
		        	return;
		        }
		        
		    	PowerManager manager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		    	// A partial wake lock keeps the CPU running through the database and service calls
		    	// below. It is released only after the widgets are refreshed.
		    	PowerManager.WakeLock wl = manager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "" );
		    	wl.acquire();
	
		    	// Creates the shared RoutesService database when none exists, before the recording
		    	// calls below run.
		    	if (RoutesService.database == null) {
		    		RoutesService.database = new RouteDatabase();
		    	}
		    	
		        if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
		        	// During a leisure period a stop tap does nothing: no point is recorded and
		        	// the flag stays true.
		        	if (!LeisureAlarmReceiver.isInLeisurePeriod(context)) {
		        		AppMain.logMessage("RECORDING POINT from: toggleRecording()");
		        		
		        		RoutesService.recordPoint(2, true);
		        		// The flag is known to be true here, so negating it sets it to false.
		        		AppMain.pendingConfirm = !AppMain.pendingConfirm;
		        	}
		        } else {
		        	// The flag is set before the service starts, so the widget refresh below
		        	// already shows the stop icon.
		        	AppMain.pendingConfirm = true;
		        	Intent service = new Intent("com.example.android.apis.FOREGROUND");
		    		service.setClass(context, RoutesService.class);
		    		// From Android 8 a service started from the background must use
		    		// startForegroundService, and the service must then call startForeground
		    		// promptly.
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    			context.startForegroundService(service);
		    		} else {
		    			context.startService(service);
		    		}
		        }
		        
		        AppMain.updateAllWidgets(context);
		        
		        wl.release();

		        AppMain.logMessage("RoutePlannerWidgetProvider1x1ToggleRecording END");
	        }
        }
        super.onReceive(context, intent);
    }
}
