/*
 * Runs the leisure-mode schedule that switches route recording on and off. scheduleAlarm sets a
 * repeating one-minute wake-up alarm that targets this receiver. Each tick, onReceive checks
 * whether the current time falls in an active LeisureMode row. It then either starts RoutesService
 * once or, when the period has ended, stops the recording that was started. AppMain.pendingConfirm
 * is shared state marking that recording was started here; null counts as false. During the last
 * 15 minutes of a period an ongoing notification shows the minutes left.
 */
package de.talrovik.android.inviu.routes.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.activities.LeisureOvertimeDialog;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.preferenceactivities.LeisureMode;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.util.Calendar;
import java.util.Date;

public class LeisureAlarmReceiver extends BroadcastReceiver {
	/**
	 * Set at boot by CommandReciever; it lets recording start when no LeisureMode row is active.
	 */
	public static boolean leisureModeActive = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the database and services are
			// handled.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			wl.acquire();
			// Both isInLeisurePeriod and hasActiveLeisureMode query this database, so it must be
			// open first.
			if (RoutesService.database == null) {
				RoutesService.database = new RouteDatabase();
			}

			// && binds tighter than ||, so this reads: inside a period, or (no active leisure mode
			// and leisureModeActive).
			if (isInLeisurePeriod(context) || !hasActiveLeisureMode(context) && leisureModeActive) {
				Main.manualRecording = false;

				// Starts the service only on the first tick of a period; later ticks see
				// pendingConfirm true and do nothing.
				if (AppMain.pendingConfirm == null || !AppMain.pendingConfirm) {


					AppMain.pendingConfirm = true;

					Intent i = new Intent("com.example.android.apis.FOREGROUND");
					i.setClass(context, RoutesService.class);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(i);
					} else {
						context.startService(i);
					}
					if (RoutesService.mainActivity != null) {
						RoutesService.mainActivity.updateRecordingButtons();
					}
					AppMain.updateAllWidgets(context);
				}
			} else {
				// Only stops recording this receiver started; manual recording is left running.
				if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
					LeisureMode.clearOvertimeSetting();
					cancelOvertimeNotification(context);
					if (!Main.manualRecording) {
						if (RoutesService.mainActivity != null) {
							RoutesService.mainActivity.toggleRecording(null);
							RoutesService.mainActivity.updateRecordingButtons();
						} else {
							// With no activity open, the recording is ended directly, unless the
							// "firstime" preference is still true; in that case the flag is just
							// cleared.
							if (!AppMain.preferences.getBoolean("firstime", true)) {
								RoutesService.recordPoint(2, true);
								AppMain.pendingConfirm = !AppMain.pendingConfirm;
								Intent i = new Intent(context, RoutesService.class);
								context.stopService(i);
							} else AppMain.pendingConfirm = false;
						}

					}
					AppMain.updateAllWidgets(context);
				}
			}
			wl.release();
		} catch (Exception e) {
			AppMain.logException(e);
		} finally {
			// The release above is skipped when an exception occurs, so this frees the lock on
			// that path.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}
	}

	/**
	 * Both flag variants are cancelled first, so the lookup below finds no pending intent and a
	 * fresh alarm is set. It fires now and then every 60000 ms (one minute), waking the device.
	 */
	public void scheduleAlarm(Context context) {
		// Set the alarm here.
		cancelAlarm(context, PendingIntent.FLAG_UPDATE_CURRENT);
		cancelAlarm(context, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LeisureAlarmReceiver.class);

		boolean alarmUp = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);

		if (!alarmUp) {
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			long min = 60000;

			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), min, alarmIntent);
		}
	}

	// Method to cancel the alarm state which was triggered previously
	public void cancelAlarm(Context context, int state) {
		// The same request code 0 and target as in scheduleAlarm, so this intent matches the
		// scheduled alarm, which is then cancelled together with the intent.
		Intent intent = new Intent(context, LeisureAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, state | PendingIntent.FLAG_IMMUTABLE);
		pendingIntent.cancel();

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Date.getDay gives 0 for Sunday up to 6, used as an index into the days string. Example:
	 * "0111110" on a Monday (1) gives '1', so true. The string needs at least seven characters.
	 */
	public static boolean isActiveOnDay(String days, Date day) {
		return days.substring(day.getDay(), day.getDay() + 1).equals("1");
	}

	/**
	 * Times are "HH:mm" and the end is extended by the "leisureovertime" minutes. Example: 22:00
	 * to 02:00, overtime 0, checked at 01:00. The end moves to tomorrow 02:00. Because 01:00 is
	 * before today's 22:00, both move back a day to yesterday 22:00 through today 02:00, so the
	 * result is true. Both ends are inclusive.
	 */
	public static boolean isWithinLeisureTime(String timeFromString, String timeUntilString, Date day) {
		boolean result = false;
		String[] timeFrom = timeFromString.split(":"),
				timeUntil = timeUntilString.split(":");

		Calendar cal = Calendar.getInstance();
		cal.set(day.getYear() + 1900, day.getMonth(), day.getDate(), Integer.parseInt(timeFrom[0]), Integer.parseInt(timeFrom[1]), 0);
		Calendar cal2 = Calendar.getInstance();
		cal2.set(day.getYear() + 1900, day.getMonth(), day.getDate(), Integer.parseInt(timeUntil[0]), Integer.parseInt(timeUntil[1]), 0);
		// a period over midnight ends on the next day
		if (cal2.getTimeInMillis() <= cal.getTimeInMillis()) cal2.add(Calendar.DATE, 1);
		cal2.add(Calendar.MINUTE, AppMain.preferences.getInt("leisureovertime", 0));
		// before the start time the period may still run from the day before
		if (day.getTime() < cal.getTimeInMillis()) {
			cal.add(Calendar.DATE, -1);
			cal2.add(Calendar.DATE, -1);
		}
		if (day.getTime() >= cal.getTimeInMillis() && day.getTime() <= cal2.getTimeInMillis()) {
			result = true;
		}

		return result;
	}

	/**
	 * Minutes from day until the period's end plus overtime. Example: end 18:00, overtime 10, now
	 * 17:50 gives 20. End 02:00 at 23:00 moves to the next day and gives 180.
	 */
	private static int getOvertimeMinutes(String timeUntilString, Date day) {
		String[] timeFrom = timeUntilString.split(":");
		Calendar cal = Calendar.getInstance();
		cal.set(day.getYear() + 1900, day.getMonth(), day.getDate(), Integer.parseInt(timeFrom[0]), Integer.parseInt(timeFrom[1]), 0);
		cal.add(Calendar.MINUTE, AppMain.preferences.getInt("leisureovertime", 0));
		// in a period over midnight, before midnight the end is on the next day
		if (cal.getTimeInMillis() < day.getTime()) cal.add(Calendar.DATE, 1);
		return (int) ((cal.getTimeInMillis() - day.getTime()) / 60000);
	}

	/**
	 * Returns false unless recording on boot is enabled, or when a query or parse throws.
	 */
	public static boolean isInLeisurePeriod(Context context) {
		boolean result = false;
		Cursor c = null;
		try {
			if (AppMain.preferences.getBoolean("toggle_recordRouteOnBoot", false)) {
				String sql = "SELECT * FROM LeisureMode WHERE active=1";
				c = RoutesService.database.query(sql);

				if (c != null && c.getCount() > 0) {
					Calendar today = Calendar.getInstance();
					c.moveToFirst();
					do {
						Date date1 = new Date(c.getLong(c.getColumnIndex("dateFrom")));
						Date date2 = new Date(c.getLong(c.getColumnIndex("dateUntil")));
						String timeFromString = c.getString(c.getColumnIndex("timeFrom"));
						String timeUntilString = c.getString(c.getColumnIndex("timeUntil"));
						String activatedDays = c.getString(c.getColumnIndex("activatedDays"));

						String[] timeFrom = timeFromString.split(":");
						Calendar cal = Calendar.getInstance();
						cal.set(date1.getYear() + 1900, date1.getMonth(), date1.getDate(), Integer.parseInt(timeFrom[0]), Integer.parseInt(timeFrom[1]), 0);
						Calendar cal2 = Calendar.getInstance();
						String[] timeUntil = timeUntilString.split(":");
						cal2.set(date2.getYear() + 1900, date2.getMonth(), date2.getDate(), Integer.parseInt(timeUntil[0]), Integer.parseInt(timeUntil[1]), 0);
						cal2.add(Calendar.MINUTE, AppMain.preferences.getInt("leisureovertime", 0));
						// Outer range from dateFrom at timeFrom to dateUntil at timeUntil plus
						// overtime; the daily window and weekday are checked next.
						if (today.getTimeInMillis() >= cal.getTimeInMillis() && today.getTimeInMillis() <= cal2.getTimeInMillis()) {
							if (isActiveOnDay(activatedDays, today.getTime()) && isWithinLeisureTime(timeFromString, timeUntilString, today.getTime())) {
								//The current time is during the period, where a leisure mode is active
								int overtimeMinutes = getOvertimeMinutes(timeUntilString, today.getTime());
								// At 15 minutes or fewer the countdown notification is shown or
								// refreshed; past that it is removed. Either way the time is
								// inside the period.
								if (overtimeMinutes <= 15) {
									showOvertimeNotification(context, Integer.toString(overtimeMinutes));
									result = true;
								} else if (overtimeMinutes > 15) {
									cancelOvertimeNotification(context);
									result = true;
								}
								// The first matching row decides, so later rows are not read.
								break;
							}
						}
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {

			AppMain.logException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	private static void showOvertimeNotification(Context context, String minutesLeft) {
		// The same id 56550 is used by cancelOvertimeNotification, so that call removes this
		// notification, and each new notify replaces it.
		int requestId = 56550;
		String notificationTitle = AppMain.getLocaleManager().getString("leisuremode_notification_title");
		String message = AppMain.getLocaleManager().getFormattedString("leisuremode_notification_message", null, minutesLeft);

		Intent intent = new Intent(context, LeisureOvertimeDialog.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_IMMUTABLE);

		Notification noti;
		noti = new NotificationCompat.Builder(context, "inViuRoutesChannel")
				.setContentTitle(notificationTitle)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.notification_overtime)
				.build();
		// Ongoing, so the user cannot swipe it away while the countdown runs.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		noti.defaults |= Notification.DEFAULT_LIGHTS;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(requestId, noti);
	}

	private static void cancelOvertimeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(56550);
	}

	/**
	 * True if at least one LeisureMode row has active=1. The finally block closes the cursor even
	 * after the early return; on an exception the result is false.
	 */
	public static boolean hasActiveLeisureMode(Context context) {
		Cursor c = null;
		try {
			String sql = "SELECT * FROM LeisureMode WHERE active=1";
			c = RoutesService.database.query(sql);
			if (c != null && c.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			AppMain.logException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return false;
	}
}
