package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.RouteItem;
import de.talrovik.android.inviu.routes.FilterMode;
import de.talrovik.android.inviu.routes.GpsParser;
import de.talrovik.android.inviu.routes.customcontrols.CustomControlCallback;
import de.talrovik.android.inviu.routes.services.RoutesService;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class Main extends MapHelper implements CustomControlCallback {

	/** The selected index. */
	public static int selectedIndex = -1;


	/** The accept dialog2. */
	Dialog acceptDialog2 = null;

	/** The ab hidden icon. */
	ImageView addressBarHiddenIcon;

	/** The root layout. */
	RelativeLayout rootLayout;

	/** The debug visible. */
	boolean debugVisible = false;

	boolean optionEnabled = false;

	/**
	 * Handler used to refresh status views on the main thread. A refresh can
	 * be scheduled with a delay from any thread.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			runOnUiThread(new Runnable() {

				public void run() {
					// The debug panel is refreshed only until initDone is set; status views, the
					// storage check and the recording-limit warning run on every refresh.
					if (!initDone) {
						updateDebugInfo();
					}

					updateStatusViews();

					AppMain.checkStorageFull(Main.this);
					AppMain.showRecordingLimitWarning(Main.this);

					if (deferredInit) {
						showConnectionDialog();
						showPowerSavingDialog();
					}
				}
			});
		}

		/**
		 * Only one refresh is ever pending: any queued message with what 0 is dropped before a new
		 * one is posted, so repeated calls restart the delay instead of stacking refreshes.
		 */
		public void scheduleDelayed(long interval) {
			// to avoid a build up of messages, we remove any pending messages
			// before queueing a new one
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), interval);
		}

	};

	/**
	 * Creates a new RouteItem from the DB with the friend information. The item
	 * holds the friend's picture, names, distance and bearing, last update
	 * time and coordinates.
	 * 
	 * @param id
	 *            friend id
	 * @return RouteItem
	 */
	private RouteItem buildFriendItem(int id) {
		RouteItem result = null;
		Cursor cursor = null;

		// The friend id is concatenated into the SQL text; it is an int, so only digits and a sign
		// can appear. Pictures is joined twice: P2 through the group and the unaliased one through
		// the friend, so "thumbnail" is the friend's own picture and "groupThumbnail" the group's.
		String query = "select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, "
				+ "Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, "
				+ "Friends.iconId, Friends.address, Friends.blackbox, Friends.ignition, Friends.timeout, "
				+ "Groups.name as groupName, Groups.fileName as fileName, Pictures.thumbnail, Pictures.orientation, P2.thumbnail as groupThumbnail from Friends "
				+ "LEFT JOIN Groups ON Friends.groupId=Groups.ID LEFT JOIN Pictures AS P2 ON Groups.pictureId=P2.ID LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID WHERE "
				+ "Friends.ID=" + id;

		try {
			cursor = RoutesService.database.query(query);

			if (cursor != null && cursor.getCount() > 0) {
				// query has worked.
				cursor.moveToFirst();

				// A null timeout column falls back to 600 before the visibility state is computed.
				int nTimeout = 600;
				if (!cursor.isNull(cursor.getColumnIndex("timeout"))) {
					nTimeout = cursor.getInt(cursor.getColumnIndex("timeout"));
				}

				int nFriendVisibilityState = AppMain.getFriendVisibilityState(
						Main.this, cursor.getInt(cursor.getColumnIndex("ID")),
						cursor.getLong(cursor.getColumnIndex("timestamp")),
						cursor.getInt(cursor.getColumnIndex("blackbox")),
						cursor.getInt(cursor.getColumnIndex("ignition")),
						nTimeout);

				result = new RouteItem();

				result.setIndex(cursor.getInt(cursor.getColumnIndex("ID")));

				// Bitmap, get from BLOB in DB, otherwise from res
				byte[] bitmapBytes = cursor.getBlob(cursor
						.getColumnIndex("thumbnail"));
				// Picture priority: the friend's stored thumbnail, then the numbered icon
				// resource, then the group's icon file, then the generic no-photo icon. Only the
				// stored thumbnail is passed true to createFriendBitmap2.
				if (bitmapBytes != null) {
					Bitmap bitmap = AppMain.decodePicture(cursor.getBlob(cursor
							.getColumnIndex("thumbnail")), 1, cursor
							.getInt(cursor.getColumnIndex("orientation")));

					bitmap = AppMain.createFriendBitmap2(this, bitmap,
							nFriendVisibilityState, true);
					bitmap = AppMain.scaleBitmap(bitmap, 100.0f);
					result.setImage(bitmap);

				} else {
					if (!cursor.isNull(cursor.getColumnIndex("iconId"))
							&& cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
						int id2 = cursor.getInt(cursor.getColumnIndex("iconId"));
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								getResources().getIdentifier("icon_friends"
										+ id2, "drawable",
										"de.talrovik.android.inviu.routes"));
						bitmap = AppMain.createFriendBitmap2(this, bitmap,
								nFriendVisibilityState, false);
						bitmap = AppMain.scaleBitmap(bitmap, 100.0f);
						result.setImage(bitmap);
					} else if (!cursor.isNull(cursor.getColumnIndex("fileName"))
							&& !cursor.getString(
									cursor.getColumnIndex("fileName")).equals(
									"")) {
						String group = "icon_"
								+ cursor.getString(cursor
										.getColumnIndex("fileName"));
						Bitmap bitmap = BitmapFactory.decodeResource(
								getResources(),
								getResources().getIdentifier(group, "drawable",
										"de.talrovik.android.inviu.routes"));
						bitmap = AppMain.createFriendBitmap2(this, bitmap,
								nFriendVisibilityState, false);
						bitmap = AppMain.scaleBitmap(bitmap, 100.0f);
						result.setImage(bitmap);
					} else {
						Drawable drawable = AppMain.getLocaleManager()
								.getDrawable("icon_no_photo");
						Bitmap icon0 = ((BitmapDrawable) drawable).getBitmap();
						icon0 = AppMain.createFriendBitmap2(this, icon0,
								nFriendVisibilityState, false);
						icon0 = AppMain.scaleBitmap(icon0, 100.0f);
						result.setImage(icon0);
					}
				}

				result.setTitle(cursor.getString(cursor
						.getColumnIndex("fullName")));
				result.setUrl(cursor.getString(cursor
						.getColumnIndex("myNickName")));
				result.setDescription(cursor.getString(cursor
						.getColumnIndex("nickName")));
				result.setNotes(cursor.getString(cursor
						.getColumnIndex("address")));

				result.setIcon((Bitmap) null);

				result.setSubtitle(null);

				Location p1 = new Location("");
				p1.setLatitude(AppMain.emptyLocation.getLatitude());
				p1.setLongitude(AppMain.emptyLocation.getLongitude());

				Location p2 = new Location("");
				p2.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
				p2.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));

				// Distance and bearing are shown only when both the own position and the friend
				// position are non-zero; a 0/0 pair on either side counts as unknown and leaves
				// summary and arrow empty.
				if (AppMain.emptyLocation.getLatitude() == 0.0
						&& AppMain.emptyLocation.getLongitude() == 0.0
						|| (cursor.getDouble(cursor.getColumnIndex("lat")) == 0.0 && cursor
								.getDouble(cursor.getColumnIndex("lng")) == 0.0)) {
					result.setSummary("");
					result.setThumbnail((Bitmap) null);
				} else {

					result.setSummary(formatDistance(this,
							distanceMeters(p1, p2)));
					// The bearing is made relative to the own heading, so the arrow points the way
					// the friend lies from the current direction of travel.
					Float bearing = bearingOffset(p1, p2);

					Bitmap arrow = AppMain.rotateAndScaleBitmap(
							((BitmapDrawable) AppMain.getLocaleManager()
									.getDrawable("icon_map_marker")).getBitmap(), 30.0f,
							bearing);
					result.setThumbnail(arrow);
				}

				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				sdf.setTimeZone(TimeZone.getDefault());

				// A null or zero timestamp means the friend never reported, so no update time is
				// shown.
				if (cursor.isNull(cursor.getColumnIndex("timestamp"))
						|| cursor.getDouble(cursor.getColumnIndex("timestamp")) == 0) {

					result.setAddress("");
				} else {
					result.setAddress(sdf.format(new Date(cursor.getLong(cursor
							.getColumnIndex("timestamp")))));
				}

				final NumberFormat nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language",
						getResources().getConfiguration().locale.getLanguage())));
				// Coordinates always show exactly six decimals and at least two integer digits,
				// e.g. 8.5 becomes "08.500000" before the separator fix below.
				nf.setMinimumIntegerDigits(2);
				nf.setMinimumFractionDigits(6);
				nf.setMaximumFractionDigits(6);

				String strFriendsLat = AppMain.getLocaleManager().getString("friends_lat");
				String strFriendsLng = AppMain.getLocaleManager().getString("friends_lng");
				String strLatAndLngSummaries = strFriendsLat
						+ ":"
						+ nf.format(cursor.getFloat(cursor.getColumnIndex("lat")))
						+ " "
						+ strFriendsLng
						+ ":"
						+ nf.format(cursor.getFloat(cursor.getColumnIndex("lng")));

				// The separator is forced regardless of what the locale produced: comma for
				// German, dot for every other language, so "52.1" is shown as "52,1" under "de".
				if (!AppMain.preferences.getString("list_language",
						getResources().getConfiguration().locale.getLanguage())
						.equals("de")) {
					strLatAndLngSummaries = strLatAndLngSummaries.replace(",", ".");
				} else {
					strLatAndLngSummaries = strLatAndLngSummaries.replace(".", ",");
				}
				// Coordinates are shown only for friends that have reported at least once.
				if (cursor.getDouble(cursor.getColumnIndex("timestamp")) != 0) {
					result.setPhone(strLatAndLngSummaries);
				}

				// A friend whose ID is a key in friendImageResIds is marked selected;
				// loadFollowedFriends fills that map with the followed IDs.
				if (AppMain.friendImageResIds != null
						&& AppMain.friendImageResIds.get(cursor
								.getInt(cursor.getColumnIndex("ID"))) != null) {
					result.setSelected(true);
				}

			}

			// The cursor is closed only on the normal path; an exception thrown before this point
			// leaves it open.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		} catch (Exception ex) {
			// Any failure is logged and returns null, or whatever item was built so far is
			// discarded only if the exception happened before assignment; callers must handle
			// null.
			Log.e("BACKGROUND_PROC", "", ex);
		}

		return result;
	}

	/**
	 * Distance in meters between two locations.
	 * 
	 * @param l1
	 *            Location 1
	 * @param l2
	 *            Location 2
	 * @return Distance in meters
	 */
	private static Float distanceMeters(final Location l1, final Location l2) {
		Float distance = l1.distanceTo(l2);

		return distance;
	}

	private static String formatDistance(Context context, Float distance) {
		NumberFormat df = null;
		df = NumberFormat.getInstance(new Locale(AppMain.preferences.getString(
				"list_language", context.getResources().getConfiguration().locale
						.getLanguage())));
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);

		String strDistance = "";
		// Under 1 km the raw meters are shown, or feet for non-metric; from 1000 m on, kilometres
		// or miles. No decimals are kept, e.g. 1499 m shows "1 km" and 800 m non-metric shows
		// "2625 ft".
		if (distance < 1000) {
			if (AppMain.preferences.getString("list_unit", "Metric").equals(
					"Metric")) {
				strDistance = df.format(distance) + " " + "m";
			} else {
				strDistance = df.format(distance.floatValue() * 3.2808398950131235D) + " " + "ft";
			}
		} else {
			if (AppMain.preferences.getString("list_unit", "Metric").equals(
					"Metric")) {
				strDistance = df.format(distance / 1000) + " " + AppMain.getLocaleManager().getString("km");
			} else {
				strDistance = df.format(((float) distance) / 1000.f * 0.621371192237334D) + " "
						+ AppMain.getLocaleManager().getString("miles");
			}

		}
		return strDistance;
	}

	private static Float bearingOffset(final Location l1, final Location l2) {
		Float result = 0F;
		result = (l1.bearingTo(l2) - AppMain.emptyLocation.getBearing());
		return result;
	}

	/**
	 * Loads the geonotes with the stored IDs from the database into the
	 * waypoint lists.
	 */
	public void loadGeonotes() {

		try {
			// The lists are cleared first so an empty or missing routeOrder leaves no stale
			// waypoints behind.
			AppMain.waypoints.clear();
			AppMain.waypointNames.clear();
			AppMain.waypointDistances.clear();
			AppMain.waypointIndex = 0;

			if (AppMain.routeOrder == null || AppMain.routeOrder.size() <= 0) {
				return;
			}

			// routeOrder is sorted in place; the query below also orders by ID, so waypoints come
			// out in ascending ID order, not in the stored route order.
			Collections.sort(AppMain.routeOrder);

			// build list of all ID's
			String strIDs = AppMain.routeOrder.toString();

			if (strIDs.length() > 0) {
				// List.toString gives "[1, 2, 3]"; stripping the brackets leaves "1, 2, 3" for the
				// IN clause.
				strIDs = strIDs.substring(1, strIDs.length() - 1);
			}

			Cursor cursor = null;

			if (RoutesService.database == null) {
				RoutesService.database = new RouteDatabase();
			}

			cursor = RoutesService.database.query("select * from Geonotes where id IN (" + strIDs
					+ ") ORDER BY ID");

			if (cursor == null) {
				return;
			} else if (cursor.getCount() == 0) {
				// nothing found
			} else {
				cursor.moveToFirst();

				do {
					Cursor currentCursor = null;

					// A geonote linked to a Poi or a Picture takes its position from that row but
					// name and radius from the geonote. If the linked row is missing, no waypoint
					// is added, so the three lists stay aligned.
					if (cursor.getColumnIndex("poiID") != -1
							&& cursor.getInt(cursor.getColumnIndex("poiID")) != 0) {
						currentCursor = RoutesService.database.query("SELECT lat, lng FROM Poi WHERE ID="
								+ cursor.getInt(cursor.getColumnIndex("poiID")));

						if (currentCursor != null) {
							if (currentCursor.getCount() > 0) {
								currentCursor.moveToFirst();

								AppMain.waypoints
										.add(new GeoPoint(
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lat")) * 1e6),
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lng")) * 1e6)));

								String strName = cursor.getString(cursor
										.getColumnIndex("Name"));
								AppMain.waypointNames.add(strName);
								// The stored radius is doubled, e.g. a radius of 50 gives a
								// distance entry of 100.
								AppMain.waypointDistances.add(cursor.getFloat(cursor
										.getColumnIndex("radius")) * 2);
							}

							currentCursor.close();
							currentCursor = null;
						}
					} else if (cursor.getColumnIndex("pictureID") != -1
							&& cursor.getInt(cursor.getColumnIndex("pictureID")) != 0) {
						currentCursor = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE ID="
								+ cursor.getInt(cursor.getColumnIndex("pictureID")));

						if (currentCursor != null) {
							if (currentCursor.getCount() > 0) {
								currentCursor.moveToFirst();

								AppMain.waypoints
										.add(new GeoPoint(
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lat")) * 1e6),
												(int) (currentCursor.getDouble(currentCursor.getColumnIndex("lng")) * 1e6)));

								String strName = cursor.getString(cursor
										.getColumnIndex("Name"));
								AppMain.waypointNames.add(strName);
								AppMain.waypointDistances.add(cursor.getFloat(cursor
										.getColumnIndex("radius")) * 2);
							}

							currentCursor.close();
							currentCursor = null;
						}
					} else {/* if geonote */
						AppMain.waypoints.add(new GeoPoint((int) (cursor
								.getDouble(cursor.getColumnIndex("lat")) * 1e6),
								(int) (cursor.getDouble(cursor
										.getColumnIndex("lng")) * 1e6)));
						String strName = cursor.getString(cursor
								.getColumnIndex("Name"));
						AppMain.waypointNames.add(strName);
						AppMain.waypointDistances.add(cursor.getFloat(cursor
								.getColumnIndex("radius")) * 2);

						if (cursor.getInt(cursor.getColumnIndex("myGeonotes")) == 1) {
							// waypointIndex is the 1-based position of the last geonote flagged
							// myGeonotes, taken after its name is added; 0 means none was flagged.
							AppMain.waypointIndex = AppMain.waypointNames.size();
							Log.e("myGeonotesRowId:",
									Integer.toString(AppMain.waypointIndex));
						}
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
			cursor = null;

		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

	/**
	 * Writes current app state variables into UI values.
	 */
	private void updateDebugInfo() {
		AppMain.applySettings(Main.this, null);

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			((TextView) findViewById(R.id.txtDebugLastValidLocationTime))
					.setText(sdf.format(
							new Date(AppMain.emptyLocation.getTime())).toString());
			((TextView) findViewById(R.id.txtDebugAccuracy)).setText(""
					+ (int) AppMain.centerLatitude);
			((TextView) findViewById(R.id.txtDebugFix)).setText(""
					+ AppMain.routeMode);
			((TextView) findViewById(R.id.txtDebugAcceleration))
					.setText("" + FilterMode.acceleration);
			((TextView) findViewById(R.id.txtDebugAltitude))
					.setText("" + FilterMode.altitude);

			((TextView) findViewById(R.id.txtDebugHDOP))
					.setText("" + GpsParser.getHdop());
			((TextView) findViewById(R.id.txtDebugVDOP))
					.setText("" + GpsParser.getVdop());
			((TextView) findViewById(R.id.txtDebugPDOP))
					.setText("" + GpsParser.getPdop());

			TextView ignitionStatus = (TextView) findViewById(R.id.txtDebugIgnitionStatus);
			if (AppMain.markerByte == (byte) 3) {
				ignitionStatus.setText("ON");
			} else if (AppMain.markerByte == (byte) 4) {
				ignitionStatus.setText("OFF");
			} else {
				ignitionStatus.setText("");
			}

			TextView ignitionTime = (TextView) findViewById(R.id.txtDebugIgnitionTime);
			if (ignitionStatus.getText().toString().equals("") || AppMain.startDate == null) {
				ignitionTime.setText("");
			} else {
				long now = new Date().getTime();
				long start = AppMain.startDate.getTime();
				// Seconds left until ignitionPreferenceTime (in seconds) has passed since
				// startDate; negative once it has elapsed.
				long diff = (start + RoutesService.ignitionPreferenceTime * 1000L) - now;

				ignitionTime.setText("" + (diff / 1000));
			}

			TextView rejectReason = (TextView) findViewById(R.id.txtDebugFailedValidation);

			switch (FilterMode.rejectionReason) {
			case NONE:
				rejectReason.setText("");
				break;

			case POSITION0:
				rejectReason.setText("LAT and LNG 0");
				break;

			case FIX:
				rejectReason.setText("FIX");
				break;

			case DISTANCE:
				rejectReason.setText("DISTANCE");
				break;

			case ACCURACY:
				rejectReason.setText("ACCURACY");
				break;

			case TIME:
				rejectReason.setText("TIME");
				break;

			case ACCELERATION:
				rejectReason.setText("ACCELERATION");
				break;

			case ALTITUDE:
				rejectReason.setText("ALTITUDE");
				break;

			case DOP:
				rejectReason.setText("DOP");
				break;
			}

			TextView idleTimeView = (TextView) findViewById(R.id.txtDebugIgnitionIdleTime);
			if (AppMain.endDate != null) {
				long now = new Date().getTime();
				// Seconds left of the ignition-off idle time counted from endDate; negative once
				// it has elapsed.
				idleTimeView.setText("" + ((AppMain.endDate.getTime() + RoutesService.ignitionOffIdleTime*1000) - now) / 1000);
			} else {
				idleTimeView.setText("");
			}

		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

	/**
	 * This method loads the followed friend list into an internal list that
	 * will be later used to highlight followed friends on the friends list.
	 */
	private void loadFollowedFriends() {
		try {
			// Followed friends are read from preferences only while the in-memory list is empty,
			// so repeated calls do not add duplicates.
			if (AppMain.visibleFriendIds.size() == 0) {
				String idFollowedFriends = AppMain.preferences.getString("idFollowedFriends", "");
				// The preference holds comma-separated IDs; blank entries are skipped and an
				// unparsable entry is logged and skipped without stopping the rest.
				String friendsIds[] = idFollowedFriends.split(",");

				for (String idFriend : friendsIds) {
					try {
						if (idFriend.trim().equals("") != true) {
							AppMain.visibleFriendIds.add(Integer.parseInt(idFriend.trim()));
							AppMain.friendImageResIds.put(Integer.parseInt(idFriend.trim()), Integer.parseInt(idFriend.trim()));
						}
					} catch (Exception e) {
						AppMain.logException(e);
					}
				}
			}

		} catch (Exception ex) {
			AppMain.logException(ex);
		}
	}

}
