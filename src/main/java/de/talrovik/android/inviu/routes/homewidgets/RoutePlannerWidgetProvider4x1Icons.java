/*
 * Draws a four-button home-screen widget (camera, new POI, parked-car marker, recording toggle)
 * and handles the broadcasts its buttons send. onUpdate redraws every placed instance of this
 * provider. It loads the saved parked-car position from shared preferences into
 * AppMain.homePosition and reads AppMain.pendingConfirm to choose the marker and recording icons.
 * onReceive dispatches on the action string: most actions open Main with an extra, but the
 * parked-car action can store the last known position directly, and the toggle action can start or
 * stop recording in place. After changing shared AppMain state, the handlers call
 * AppMain.updateAllWidgets so the icons follow.
 */
package de.talrovik.android.inviu.routes.homewidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.receivers.LeisureAlarmReceiver;
import de.talrovik.android.inviu.routes.services.RoutesService;

import org.osmdroid.util.GeoPoint;

public class RoutePlannerWidgetProvider4x1Icons extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			// Get the widget
			ComponentName thisWidget = new ComponentName(context,
					RoutePlannerWidgetProvider4x1Icons.class);
			// The appWidgetIds argument is not used; the ids are looked up for this provider's
			// component, so every placed instance is redrawn on each update.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int wid : allWidgetIds) {
				RemoteViews remoteViews = new RemoteViews(
						context.getPackageName(),
						R.layout.routeplannerwidget_4x1_icons_layout);
				Intent intentTakePicture = new Intent(
						"de.talrovik.android.inviu.routes.widget.takePicture2");
				// Making the broadcast explicit to this provider routes the tap back into this
				// class's onReceive.
				intentTakePicture.setComponent(thisWidget);
				// All four PendingIntents use request code 0 but differ by action, so the system
				// keeps them apart. The two flags are separate bits, so adding them equals OR-ing
				// them.
				PendingIntent pendingIntentTakePicture = PendingIntent
						.getBroadcast(context, 0, intentTakePicture,
								PendingIntent.FLAG_UPDATE_CURRENT
										+ PendingIntent.FLAG_IMMUTABLE);

				// The icon comes from the locale manager as a Drawable, not a resource id, so it
				// is turned into a bitmap for RemoteViews.
				remoteViews.setImageViewBitmap(
						R.id.takePicture,
						AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable(
								"icon_camera_default")));
				remoteViews.setOnClickPendingIntent(R.id.takePicture,
						pendingIntentTakePicture);
				
				Intent intentCreatePOI = new Intent(
						"de.talrovik.android.inviu.routes.widget.createPOI2");
				intentCreatePOI.setComponent(thisWidget);
				PendingIntent pendingIntentCreatePOI = PendingIntent
						.getBroadcast(context, 0, intentCreatePOI,
								PendingIntent.FLAG_UPDATE_CURRENT
										+ PendingIntent.FLAG_IMMUTABLE);
				remoteViews.setImageViewBitmap(
						R.id.createPOI,
						AppMain.drawableToBitmap(AppMain.getLocaleManager().getDrawable(
								"route_planner_createpoi")));
				remoteViews.setOnClickPendingIntent(R.id.createPOI,
						pendingIntentCreatePOI);

				Intent intentParkedCar = new Intent(
						"de.talrovik.android.inviu.routes.widget.parkedCar2");
				intentParkedCar.setComponent(thisWidget);
				PendingIntent pendingIntentParkedCar = PendingIntent
						.getBroadcast(context, 0, intentParkedCar,
								PendingIntent.FLAG_UPDATE_CURRENT
										+ PendingIntent.FLAG_IMMUTABLE);
				remoteViews.setOnClickPendingIntent(R.id.parkedCar,
						pendingIntentParkedCar);
				
				// Falls back to the default shared preferences when AppMain has not set them, for
				// example when only the widget process is running.
				if (AppMain.preferences == null) {
					AppMain.preferences = PreferenceManager
							.getDefaultSharedPreferences(context);
				}
				// The value has the form "latE6,lonE6", e.g. "52520000,13405000", which gives
				// GeoPoint(52520000, 13405000). A malformed value throws; the outer catch logs it,
				// and the remaining instances are not updated.
				if (AppMain.preferences != null
						&& AppMain.preferences.getString(
								"widgetParkedCar", null) != null) {
					String[] homePositionSplit = AppMain.preferences
							.getString("widgetParkedCar", null).split(",");
					AppMain.homePosition = new GeoPoint(
							Integer.parseInt(homePositionSplit[0]),
							Integer.parseInt(homePositionSplit[1]));
				}

				// The marker shows as active whenever any home position is known, including one
				// set elsewhere in the app.
				if (AppMain.homePosition != null) {
					remoteViews.setImageViewResource(R.id.parkedCar,
							R.drawable.marked_position_active);
				} else {
					remoteViews.setImageViewResource(R.id.parkedCar,
							R.drawable.marked_position_inactive);
				}

				Intent intentToggleRecording = new Intent(
						"de.talrovik.android.inviu.routes.widget.toggleRecording2");
				intentToggleRecording.setComponent(thisWidget);
				PendingIntent pendingIntentToggleRecording = PendingIntent
						.getBroadcast(context, 0, intentToggleRecording,
								PendingIntent.FLAG_UPDATE_CURRENT
										+ PendingIntent.FLAG_IMMUTABLE);
				remoteViews.setOnClickPendingIntent(R.id.toggleRecording,
						pendingIntentToggleRecording);

				// pendingConfirm is a Boolean: null and false both count as not recording.
				if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
					remoteViews.setImageViewResource(R.id.toggleRecording,
							R.drawable.icon_stop_recording);
				} else {
					remoteViews.setImageViewResource(R.id.toggleRecording,
							R.drawable.icon_start_recording);
				}

				// Instruct the widget manager to update the widget
				appWidgetManager.updateAppWidget(wid, remoteViews);
			}
		} catch (Exception e) {
			// Any failure is only logged, and widgets not yet updated keep their previous views.
			AppMain.logException(e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				"de.talrovik.android.inviu.routes.widget.takePicture2")) {
			// start camera
			Intent i = new Intent(context, Main.class);
			i.putExtra("startCamera", true);
			// NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP reuses
			// an existing Main instead of stacking another.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		} else if (intent.getAction().equals(
				"de.talrovik.android.inviu.routes.widget.createPOI2")) {
			// create POI
			Intent i = new Intent(context, Main.class);
			i.putExtra("createPOI", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		} else if (intent.getAction().equals(
				"de.talrovik.android.inviu.routes.widget.parkedCar2")) {
			// First tap with a known location saves it as the parked-car position without opening
			// the app. In every other case Main is opened: to set a position if none exists, or to
			// display the existing one.
			if (AppMain.lastGeoPoint != null && AppMain.homePosition == null) {
				AppMain.isLoading = false;
				// create new Marker
				AppMain.homePosition = AppMain.lastGeoPoint;

				// store home position into preferences
				SharedPreferences.Editor prefsEditor = AppMain.preferences
						.edit();
				// Stored in the same "latE6,lonE6" form that onUpdate parses back.
				prefsEditor.putString("widgetParkedCar",
						AppMain.homePosition.getLatitudeE6() + ","
								+ AppMain.homePosition.getLongitudeE6());
				prefsEditor.commit();

				AppMain.updateAllWidgets(context);
			} else {
				Intent i = new Intent(context, Main.class);
				if (AppMain.homePosition == null) {
					i.putExtra("widgetParkedCar", true);
				} else {
					i.putExtra("widgetDisplayParkedCar", true);
				}
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
		} else if (intent.getAction().equals(
				"de.talrovik.android.inviu.routes.widget.toggleRecording2")) {
			// With the map in use, toggling is left to Main. Otherwise recording is started or
			// stopped right here.
			if (!AppMain.preferences.getBoolean("toggle_dontusemap", false)) {
				Intent i = new Intent(context, Main.class);
				i.putExtra("widgetToggleRecording", true);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			} else {
				AppMain.logMessage("RoutePlannerWidgetProvider1x1ToggleRecording START");
				// While recording with a non-empty security code, the tap is ignored. This return
				// also skips super.onReceive.
				if (!AppMain.preferences.getString("securitycode", "").equals(
						"") && AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
					return;
				} else {
					PowerManager powerManager = (PowerManager) context
							.getSystemService(Context.POWER_SERVICE);
					// Keep the CPU awake while toggling
					PowerManager.WakeLock panicWakeLock = powerManager
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
					// The partial wake lock keeps the CPU running until the widgets are redrawn,
					// and is released below.
					panicWakeLock.acquire();
					if (RoutesService.database == null) {
						RoutesService.database = new RouteDatabase();
					}
					// Stopping records one last point and clears pendingConfirm, but only outside
					// the leisure period. Inside it, the state stays unchanged.
					if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
						if (!LeisureAlarmReceiver
								.isInLeisurePeriod(context)) {
							AppMain.logMessage("RECORDING POINT from: toggleRecording()");
							RoutesService.recordPoint(2, true);
							AppMain.pendingConfirm = !AppMain.pendingConfirm;
						}
					} else {
						// The flag is set before the service starts, so the redraw below already
						// shows the stop icon.
						AppMain.pendingConfirm = true;

						Intent intent2 = new Intent(
								"com.example.android.apis.FOREGROUND");
						intent2.setClass(context, RoutesService.class);

						// From Android O on, a service started from the background must be started
						// as a foreground service.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
							context.startForegroundService(intent2);
						else
							context.startService(intent2);
					}
					AppMain.updateAllWidgets(context);

					panicWakeLock.release();
					AppMain.logMessage("RoutePlannerWidgetProvider1x1ToggleRecording END");
				}
			}
		}

		// Lets AppWidgetProvider route standard widget broadcasts, such as update requests, to
		// onUpdate.
		super.onReceive(context, intent);
	}
}
