package de.talrovik.android.inviu.routes;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import de.talrovik.android.inviu.routes.activities.Geonotes;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.point.RoutePoint;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {
	public static Location emptyLocation = new Location("");
	public static Main mainActivity;
	public static Double storedValue;
	public static SharedPreferences preferences;

	public static ArrayList<RoutePoint> routeItems;
	public static int friendId;
	public static boolean loggingEnabled = true;
	public static Date startDate;
	public static boolean optionEnabled = true;
	private static Dialog currentDialog;
	public static Context appContext;
	private static LocalizedStrings localeResources;
	private static boolean recordingControl;
	public static int batteryLevel;
	public static HashMap<Integer, Integer> friendImageResIds;
	public static HashMap<Integer, String> friendNames;
	public static HashMap<Integer, Bitmap> bitmapById;
	public static HashMap<Integer, Integer> countById;
	public static HashMap<Integer, GeoPoint> friendPositions;
	public static int notificationId;
	public static float[] orientationValues;
	public static SharedPreferences.Editor prefsEditor;

	public static enum ItemType {
		MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE,
	}

	// Caps the stored max log size at 90% of the free storage
	public static boolean exceedsLogSizeLimit(String maxLogSize) {
		// The limit is 90% of free storage, e.g. 1000 MB free allows at most 900 MB. A larger
		// value is overwritten with that limit and true is returned. A non-numeric value throws
		// NumberFormatException.
		if (Long.parseLong(maxLogSize) > getFreeStorageMb()
				- ((getFreeStorageMb() * 10) / 100)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("edit_maxlogsize",
					Integer.toString((int) (getFreeStorageMb() - ((getFreeStorageMb() * 10) / 100))));
			editor.commit();
			return true;
		}
		return false;
	}

	/**
	 * Returns null when bm is null or when drawing runs out of memory.
	 */
	public static Bitmap createFriendBitmap2(Context context, Bitmap bm, Integer iBlinkDarkColor,
			boolean bBitmapShouldBeDrawnUpon) {
		try {
			Drawable myMarkerOverlay;
			Resources res = context.getResources();
			float density = res.getDisplayMetrics().density;
			// Inset of 3 density-independent pixels, e.g. 9 px at density 3.0, so the picture sits
			// inside the frame border.
			int border = (int) (density * 3);

			Bitmap bframe = null;
			Bitmap returnBitmap = null;
			if (bm != null) {

				// The blue frame only supplies the output size here; the frame itself is drawn
				// below as an overlay, and only when a color index is given.
				bframe = ((BitmapDrawable) (localeResources.getDrawable("icon_frame_blue"))).getBitmap();

				returnBitmap = Bitmap.createBitmap(
						bframe.getWidth(),
						bframe.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(returnBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
				Rect dstRect = new Rect(0, 0, bframe.getWidth(), bframe.getHeight());
				// When the frame is not drawn over the picture, the crop is fitted to the inset
				// area so the aspect ratio matches what is drawn.
				if (bBitmapShouldBeDrawnUpon == false)
					dstRect = new Rect(border, border, bframe.getWidth() - border, bframe.getHeight()
							- border);
				Rect cropRect = scaleRectCentered(srcRect, dstRect);
				// When the frame is drawn over the picture, the crop is fitted to the full frame
				// size but drawn into the inset area, so the picture may be slightly stretched
				// under the frame.
				if (bBitmapShouldBeDrawnUpon == true)
					dstRect = new Rect(border, border, bframe.getWidth() - border, bframe.getHeight()
							- border);

				canvas.drawBitmap(bm, cropRect, dstRect, paint);

				// Index 0 red, 1 red glow, 2 blue, 3 blue glow; any other value falls back to red.
				// Null draws no frame at all.
				if (iBlinkDarkColor != null) {
					if(iBlinkDarkColor == 0)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_red");
					else if(iBlinkDarkColor == 1)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_red_glow");
					else if(iBlinkDarkColor == 2)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_blue");
					else if(iBlinkDarkColor == 3)
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_blue_glow");
					else
						 myMarkerOverlay = localeResources.getDrawable("icon_frame_red");
					Bitmap decorationOverlayBitmap = ((BitmapDrawable)myMarkerOverlay).getBitmap();
					canvas.drawBitmap(decorationOverlayBitmap,  new Rect(0, 0, bframe.getWidth(), bframe.getHeight()), new Rect(0,
						0, bframe.getWidth(), bframe.getHeight()), paint);
				}

			}
			return returnBitmap;
		} catch (OutOfMemoryError er) {
			logMessage("createFriendBitmap() OutOfMemoryError");
			return null;
		}

	}
	
public static Rect scaleRectCentered(Rect original, Rect boundRect) {
		
		try{
			
			// A zero-width or zero-height original gives an infinite or NaN factor rather than an
			// exception; only a thrown exception falls back to returning original unchanged.
			float dx = (float)boundRect.width() / (float)original.width();
			float dy = (float)boundRect.height() / (float)original.height();
			float max =  dx > dy ? dx: dy;
			
			// The scaled rect is only used for its size: boundRect's size, since original starts
			// at 0,0 (e.g. 400x300 into 60x60 gives 60x60).
			Rect matrixScaledTarget = new Rect(
					(int)(original.left * dx), (int)(original.top * dy), (int)(original.right * dx), (int)( original.bottom * dy)); 
			// Dividing that size by the larger scale factor picks the largest centered crop of
			// original with boundRect's aspect ratio. Example: 400x300 into 60x60 gives dx 0.15,
			// dy 0.2, max 0.2, so a 300x300 crop centered at 200,150, i.e. 50,0 to 350,300.
			return new Rect(
					(int)(original.centerX() - ((matrixScaledTarget.width() / 2) / max)), 
					(int)(original.centerY() - ((matrixScaledTarget.height() / 2) / max)), 
					(int)(original.centerX() + ((matrixScaledTarget.width()/2) / max)), 
					(int)(original.centerY() + ((matrixScaledTarget.height()/2) / max)));
			
		}catch (Exception e) {
			return original;
		}

	}

	// Bytes 1 to 3 of a PNG header spell "PNG"; anything else counts as jpg
	private static String detectImageFormat(byte[] data) {
		// Reading bytes 1 to 3 throws for input shorter than four bytes; that is caught and the
		// default jpg is kept.
		String format = "jpg";
		try {
			String mid = "";
			for (int i = 1; i < 4; i++) {
				mid += (char) data[i];
			}
			mid = mid.toLowerCase();
			if (mid.equals("png"))
				format = mid;
		} catch (Exception ex) {
		}
		return format;
	}

	public static void showRecordingLimitWarning(Context c) {
		// Status 1 means the warning is pending. Setting it to 2 afterwards makes the dialog
		// appear only once.
		if (preferences.getInt("uploadlimitstatus", 0) == 1) {
			showWarningDialog(c, localeResources.getString("recordinglimit_message"));
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("uploadlimitstatus", 2);
			editor.commit();
		}
	}

	public static void showWarningDialog(final Context c, String message) {

		try {

			// Only one warning dialog is shown at a time; a call made while one is visible is
			// dropped.
			if (currentDialog == null || (currentDialog != null && !currentDialog.isShowing())) {
				applyLocaleSettings(c, null);

				currentDialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
				currentDialog.setContentView(R.layout.dialogex_dialog);

				LinearLayout llBorder = (LinearLayout) currentDialog.findViewById(R.id.llBorder);
				llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable(
						"editroute_border"));

				TextView t = (TextView) currentDialog.findViewById(R.id.txtTitle);
				t.setText(AppMain.localeResources.getString("warning"));

				TextView tMsg = (TextView) currentDialog.findViewById(R.id.txtMessage);
				// Messages holding line-break tags, as built by showStatusNotification, are
				// rendered as HTML; others are shown as plain text.
				if(message.contains("br/"))
				{
					tMsg.setText(Html.fromHtml(message));
				}
				else
				{
					tMsg.setText(message);
				}

				Button b = (Button) currentDialog.findViewById(R.id.button);
				b.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable(
						"button_cancel"));
				b.setText(AppMain.localeResources.getString("warning_name_dialog_close"));
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							currentDialog.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				currentDialog.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shifts a three-sample window so the oldest sample drops out. orientationValues must hold at
	 * least three entries.
	 */
	static public void pushSensorSample(float sample){
		orientationValues[0] = orientationValues[1];
		orientationValues[1] = orientationValues[2];
		orientationValues[2] = sample;
	}

	// Returns 0 unless the last three samples are all above 0.25, else the latest sample
	static public float getStableSensorValue() {
		if (orientationValues[0] > 0.25 && orientationValues[1] > 0.25 && orientationValues[2] > 0.25){
			return orientationValues[2];
		}
		else
			return 0;

	}

	static public void clearBlackboxFriends() {

		// The database is created on demand because this can run before the service has set it up.
		if (RoutesService.database == null)
			RoutesService.database = new RouteDatabase();

		Cursor allFriends = RoutesService.database
				.query("SELECT ID FROM Friends WHERE blackbox=1");

		if (allFriends != null) {

			if (allFriends.getCount() > 0) {
				allFriends.moveToFirst();

				do {

					// Every in-memory map keyed by friend ID is cleared for each blackbox friend
					// before the rows are deleted, so nothing remains that points to a deleted
					// friend.
					AppMain.friendImageResIds.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.saveSelectedFriends();
					AppMain.friendNames.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.bitmapById.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.countById.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));
					AppMain.friendPositions.remove(allFriends.getInt(allFriends
							.getColumnIndex("ID")));

					if (AppMain.friendId == allFriends.getInt(allFriends
							.getColumnIndex("ID"))) {

						// If the selected friend is removed, the selection and its route are
						// reset.
						AppMain.friendId = 0;
						AppMain.routeItems.clear();
					}

				} while (allFriends.moveToNext());

			}

			allFriends.close();

		}

		// Every FriendsToGeonote row is deleted, not only those for blackbox friends.
		RoutesService.database
				.execute("DELETE FROM FriendsToGeonote");

		RoutesService.database.execute("DELETE FROM Friends WHERE blackbox=1");

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("trackablePositionId", 0);
		editor.commit();

		AppMain.batteryLevel = 0;

		AppMain.updateTrackablePositionWidget(appContext);
	}

	static public void handleAppTypeChange(final Context c) {
		new Thread(new Runnable() {
			public void run() {
				// Blackbox friends are reloaded only when a type has been stored before and it
				// differs from the current one (1 once Main is initialized, 2 otherwise). The new
				// type is stored in every case.
				if (preferences.getInt("appType", 0) != 0)
					if (preferences.getInt("appType", 0) != (Main.initDone ? 1
							: 2)) {

						clearBlackboxFriends();

						// Devices are fetched only when both a blackbox username and password are
						// stored.
						if (!preferences.getString("edit_username_blackbox",
								"").equals("")
								&& !preferences.getString(
										"edit_password_blackbox", "")
										.equals("")) {

							DeviceStatusFetcher.fetchDevices(c,
									preferences.getString(
											"edit_username_blackbox", ""),
									preferences.getString(
											"edit_password_blackbox", ""), true);
                            loadBlackBoxes(c, preferences.getString("edit_username_blackbox", ""), preferences.getString("edit_password_blackbox", ""), true, true);
						}

					}

				AppMain.prefsEditor.putInt("appType", Main.initDone ? 1 : 2);
				AppMain.prefsEditor.commit();
			}
		}).start();

	}

	static public void checkGeonotesEntryExit(final Context c, final int friendId,
			final double[] locationA, final double[] locationB) {
		new Thread(new Runnable() {
			public void run() {
				applyLocaleSettings(c, null);

				Cursor cursorGeonotes = null;

				try {

					Date currentDate = new Date();

					// Only geonotes of others are checked, with a positive radius, not yet
					// displayed, and either unlimited (-1) or still valid now.
					String SQLString = "select * from Geonotes WHERE myGeonotes=0 AND radius>0 AND displayed<>1 AND "
							+

							"(" + "activatedUntil=-1 OR " + "activatedUntil>=" + currentDate.getTime()
							+ ")"

					;

					cursorGeonotes = RoutesService.database.query(SQLString);

					if (cursorGeonotes != null && cursorGeonotes.getCount() != 0) {
						cursorGeonotes.moveToFirst();

						do {
							if (Geonotes.isActiveOn(
									cursorGeonotes.getString(cursorGeonotes
											.getColumnIndex("activatedDays")),
									currentDate)
									&& Geonotes.isWithinTimeRange(
											cursorGeonotes.getString(cursorGeonotes
													.getColumnIndex("activatedFrom")),
											cursorGeonotes.getString(cursorGeonotes
													.getColumnIndex("activatedTo")),
											currentDate)) {

								double lat, lng, radius;
								String name;
								name = cursorGeonotes.getString(cursorGeonotes
										.getColumnIndex("Name"));
								boolean isMyGeonotes =
								    cursorGeonotes.getInt(cursorGeonotes.getColumnIndex("myGeonotes")) == 1;

								// A geonote takes its position from its POI, else from its
								// picture, else from its own lat/lng. A missing POI or picture row
								// gives position 0,0.
								if (cursorGeonotes.getColumnIndex("poiID") == -1
										|| cursorGeonotes
												.getInt(cursorGeonotes
														.getColumnIndex("poiID")) == 0) {

									if (cursorGeonotes
											.getColumnIndex("pictureID") == -1
											|| cursorGeonotes.getInt(cursorGeonotes
													.getColumnIndex("pictureID")) == 0) {

										// For own geonotes the position comes from emptyLocation,
										// not from the row.
										if (isMyGeonotes) {
											lat = emptyLocation.getLatitude();
											lng = emptyLocation.getLongitude();
										} else {
											lat = cursorGeonotes
													.getDouble(cursorGeonotes
															.getColumnIndex("lat"));
											lng = cursorGeonotes
													.getDouble(cursorGeonotes
															.getColumnIndex("lng"));
										}

									} else {
										Cursor cursorPicture = RoutesService.database
												.query("SELECT lat, lng FROM Pictures WHERE ID="
														+ cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("pictureID")));

										if (cursorPicture != null) {

											if (cursorPicture.getCount() > 0) {
												cursorPicture.moveToFirst();

												lat = cursorPicture
														.getDouble(cursorPicture
																.getColumnIndex("lat"));
												lng = cursorPicture
														.getDouble(cursorPicture
																.getColumnIndex("lng"));
											} else {
												lat = 0;
												lng = 0;
											}

											cursorPicture.close();

										} else {
											lat = 0;
											lng = 0;
										}

									}

								} else {
									Cursor cursorPOI = RoutesService.database
											.query("SELECT lat, lng FROM Poi WHERE ID="
													+ cursorGeonotes
															.getInt(cursorGeonotes
																	.getColumnIndex("poiID")));

									if (cursorPOI != null) {

										if (cursorPOI.getCount() > 0) {
											cursorPOI.moveToFirst();

											lat = cursorPOI
													.getDouble(cursorPOI
															.getColumnIndex("lat"));
											lng = cursorPOI
													.getDouble(cursorPOI
															.getColumnIndex("lng"));
										} else {
											lat = 0;
											lng = 0;
										}

										cursorPOI.close();

									} else {
										lat = 0;
										lng = 0;
									}
								}
								// The stored radius is doubled before it is compared with
								// distances in meters.
								radius = cursorGeonotes.getDouble(cursorGeonotes
										.getColumnIndex("radius")) * 2;

								float[] distFromGeonotesLocationToLocationA = new float[1];
								distFromGeonotesLocationToLocationA[0] = 0;
								float[] distFromGeonotesLocationToLocationB = new float[1];
								distFromGeonotesLocationToLocationB[0] = 0;

								Location.distanceBetween(lat, lng,
									locationA[0], locationA[1],
									distFromGeonotesLocationToLocationA);

								Location.distanceBetween(lat, lng,
									locationB[0], locationB[1],
									distFromGeonotesLocationToLocationB);

								SimpleDateFormat dateFormater = new SimpleDateFormat(
										"HH:mm");

								// Entry means A was outside and B is inside the radius. Leave
								// means A was inside and B is outside. A position exactly on the
								// radius triggers neither.
								if (radius < distFromGeonotesLocationToLocationA[0]
										&& radius > distFromGeonotesLocationToLocationB[0]
										&& cursorGeonotes
												.getInt(cursorGeonotes
														.getColumnIndex("Enter")) == 1) {
									Cursor cursorFriendsToGeonotes = RoutesService.database
											.query("select * from FriendsToGeonote WHERE friendId="
													+ friendId
													+ " AND geonoteId="
													+ cursorGeonotes
															.getInt(cursorGeonotes
																	.getColumnIndex("ID"))
													+ " AND enter=1 AND executed=0");

									if (cursorFriendsToGeonotes != null) {

										if (cursorFriendsToGeonotes.getCount() > 0) {
											cursorFriendsToGeonotes
													.moveToFirst();

											Cursor cursorFriend = RoutesService.database
													.query("select * from Friends WHERE ID="
															+ friendId);

											if (cursorFriend != null
													&& cursorFriend.getCount() != 0) {
												cursorFriend.moveToFirst();

												// Only displayType 0 marks the pairing as executed;
												// other types stay pending and can fire again.
												if (cursorGeonotes
														.getInt(cursorGeonotes
																.getColumnIndex("displayType")) == 0)
													RoutesService.database
															.updateFriendToGeonoteState(
																	cursorGeonotes
																			.getInt(cursorGeonotes
																					.getColumnIndex("ID")),
																	cursorFriendsToGeonotes
																			.getInt(cursorFriendsToGeonotes
																					.getColumnIndex("ID")),
																	true);

												showStatusNotification(
														c,
														AppMain.localeResources.getString("geonotes_statusbar_alarm"),
														AppMain.localeResources
																.getFormattedString("geonotes_statusbar_message",
																		null,
																		name,
																		AppMain.localeResources
																				.getString("geonotes_statusbar_message_entered"),
																		RouteDatabase.friendDisplayName(cursorFriend)),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("soundAlert")),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("ID")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("message")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("soundFilePath")),
														-1);
											}

											cursorFriend.close();
										}

										cursorFriendsToGeonotes.close();
									}
								} else if (radius > distFromGeonotesLocationToLocationA[0]
										&& radius < distFromGeonotesLocationToLocationB[0]
										&& cursorGeonotes
												.getInt(cursorGeonotes
														.getColumnIndex("Leave")) == 1) {
									Cursor cursorFriendsToGeonotes = RoutesService.database
											.query("select * from FriendsToGeonote WHERE friendId="
													+ friendId
													+ " AND geonoteId="
													+ cursorGeonotes
															.getInt(cursorGeonotes
																	.getColumnIndex("ID"))
													+ " AND enter=0 AND executed=0");

									if (cursorFriendsToGeonotes != null) {

										if (cursorFriendsToGeonotes.getCount() > 0) {
											cursorFriendsToGeonotes
													.moveToFirst();

											Cursor cursorFriend = RoutesService.database
													.query("select * from Friends WHERE ID="
															+ friendId);

											if (cursorFriend != null
													&& cursorFriend.getCount() != 0) {
												cursorFriend.moveToFirst();

												if (cursorGeonotes
														.getInt(cursorGeonotes
																.getColumnIndex("displayType")) == 0)
													RoutesService.database
															.updateFriendToGeonoteState(
																	cursorGeonotes
																			.getInt(cursorGeonotes
																					.getColumnIndex("ID")),
																	cursorFriendsToGeonotes
																			.getInt(cursorFriendsToGeonotes
																					.getColumnIndex("ID")),
																	true);

												showStatusNotification(
														c,
														AppMain.localeResources.getString("geonotes_statusbar_alarm"),
														AppMain.localeResources
																.getFormattedString("geonotes_statusbar_message",
																		null,
																		name,
																		AppMain.localeResources
																				.getString("geonotes_statusbar_message_left"),
																		RouteDatabase.friendDisplayName(cursorFriend)),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("soundAlert")),
														cursorGeonotes
																.getInt(cursorGeonotes
																		.getColumnIndex("ID")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("message")),
														cursorGeonotes
																.getString(cursorGeonotes
																		.getColumnIndex("soundFilePath")),
														-1);
											}

											cursorFriend.close();
										}

										cursorFriendsToGeonotes.close();
									}
								}
							}
						} while (cursorGeonotes.moveToNext());
					}

				} catch (Exception ex) {
					logException(ex);
				} finally {
					if (cursorGeonotes != null)
						try {
							cursorGeonotes.close();
						} catch (Exception ex) {
						}
				}
			}
		}).start();
	}

	public static int showStatusNotification(Context c, String title,
			String message, int soundAlert, int indarkGeonotesID,
			String darkDetailMessage, String soundFilePath, int indarkJobID) {
		// Exactly one of the geonote ID and the job ID is expected to be set. With both at -1, no
		// intent or notification is built and the method fails.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c
				.getSystemService(ns);

		Notification notification = null;
		Intent notificationIntent = null;
		PendingIntent intent = null;
		int geonotesID = -1;
		geonotesID = indarkGeonotesID;
		int jobID = -1;
		jobID = indarkJobID;

		if (geonotesID != -1) {
			notificationIntent = new Intent(c, Main.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("geonotesId", geonotesID);
		} else if (jobID != -1) {
			notificationIntent = new Intent(c, Messages.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("jobId", jobID);
		}

		// The incremented counter gives each notification and its PendingIntent its own request
		// code, so earlier ones are not replaced.
		notificationId++;
		intent = PendingIntent.getActivity(c, notificationId,
				notificationIntent, Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (geonotesID != -1)
		{
			notification = new NotificationCompat.Builder(
					c, "inViuRoutesChannel")
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(R.drawable.notification).build();
		}
		else if (jobID != -1)
		{
			notification = new NotificationCompat.Builder(
					c, "inViuRoutesChannel")
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(R.drawable.notification_messenger).build();
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// With sound on, an empty path plays the default notification sound and any other path
		// plays that file. soundFilePath must not be null.
		if (soundAlert == 1 && soundFilePath.equals(""))
			playSound(c, (String) null,
					RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		else if (soundAlert == 1 && !soundFilePath.equals(""))
			playSound(c, soundFilePath, (Uri) null);

		mNotificationManager.notify(notificationId, notification);

		// A non-blank detail message also opens a dialog. Newlines become line-break tags, and
		// showWarningDialog uses those tags to render the text as HTML.
		if (!darkDetailMessage.trim().equals("")) {
			Intent i = new Intent(c, NonUIAlertDialog.class);
			i.putExtra("type", NonUIAlertDialog.DialogType.STATUSDIALOG);
			i.putExtra("title", title);

			darkDetailMessage = darkDetailMessage.replace("\n", "<br/>");
			i.putExtra("message",
					message + "<br/>" + darkDetailMessage);

			// A new task is required because c may be a service or application context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		}
		return notificationId;
	}

	static public void cancelNotification(Context c, int id) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(ns);
		mNotificationManager.cancel(id);
	}

	/**
	 * Only the ID field matching type is set; the others stay null. A MapItem built from a point
	 * has type NONE and no ID.
	 */
	public static class MapItem {

		public MapItem(GeoPoint point) {
			type = ItemType.NONE;
			this.point = point;
		}

		public MapItem(ItemType type, int id) {

			this.type = type;

			switch (type) {
			case MYSELF:
				isMyself = true;
				break;
			case POI:
				poiId = id;
				break;
			case TRACKABLE:
				trackableId = id;
				break;
			case PICTURE:
				pictureId = id;
				break;
			case GEONOTE:
				geonoteId = id;
				break;
			case MESSAGE:
				messageId = id;
				break;
			default:
				break;
			}

		}

		public ItemType type;
		public Integer poiId;
		public Integer geonoteId;
		public Integer trackableId;
		public Integer pictureId;
		public Integer messageId;
		public boolean isMyself;
		public GeoPoint point;
	}

	public static enum MapFilter {
		POI, ROUTE, PICTURE, NONE, ALL, FRIENDS, GEONOTES, MESSAGE, PARKEDCAR, VISIBLEELEMENTS
	}
}
