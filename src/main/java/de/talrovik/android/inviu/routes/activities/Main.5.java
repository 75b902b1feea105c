package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.MapOverlay;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.ToolbarLayout;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Main extends MapHelper implements ContextMenuListener {

	public static Boolean initDone = false;
	public int currentTab = 0;
	public LinearLayout addressBar;
	public static boolean searchActive;
	public static int selectedIndex = -1;
	public Handler uiHandler2 = new Handler();	

	RelativeLayout rootLayout;
	float density;
	boolean debugModeEnabled = false;	
	ToolbarLayout toolbarLayout;
	Dialog gpsDialog = null;
	Dialog acceptDialog = null;
	Dialog navigateDialog = null;
	Dialog friendDialog = null;
	Dialog routeDialog = null;
	Dialog errorDialog = null;
	Dialog aboutDialog2 = null;
	Dialog aboutDialog = null;
	static Dialog activeDialog2;

	boolean finishRequested = false;

	ImageView addressBarHiddenIcon;

	@Override
	public void onConfigurationChanged(Configuration new_config) {		
		updateLabels();
		// Defaults used when no map exists yet: centre 0,0 and zoom 14. They are read before
		// setContentView replaces the map view.
		IGeoPoint mapCenter = new GeoPoint(0, 0);
		int zoomLevel = 14;
		if (mapView != null) {
			mapCenter = mapView.getMapCenter();
			zoomLevel = mapView.h();
			collectVisiblePoints();
		}
		// -1 marks an unset font scale; it still selects the normal layouts because -1 <= 1.0.
		float fontScale = AppMain.preferences.getFloat("settingkey_general_fontscale", -1);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Orientation is taken from the display size, not from new_config.
		boolean isLandscape = d.getWidth() > d.getHeight();
		if (isLandscape) {
			if (fontScale <= 1.0f) {
				setContentView(R.layout.main_land);
			} else {
				setContentView(R.layout.main_land_25_50);
			}
		} else {
			if (fontScale <= 1.0f) {
				setContentView(R.layout.main);
			} else {
				setContentView(R.layout.main_25_50);
			}
		}
		toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);
		zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
		zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
		zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		addressBarHiddenIcon = (ImageView) findViewById(R.id.rlAddressBarHidden);
		addressBarHiddenIcon.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("map_details_picture_closed"));
		addressBar = (LinearLayout) findViewById(R.id.rlAddressBar);
		((ImageView) findViewById(R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_off"));
		ImageView ivIconServerOff = ((ImageView) findViewById(R.id.ivIconServerOff));
		// This icon is checked for null because only some of the four layouts contain it.
		if (ivIconServerOff != null) {
			ivIconServerOff.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_off"));
		}
		((ImageView) findViewById(R.id.ivIconBearingHolder)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_bearing_holder"));
		initDetailsLabels();
		rootLayout = (RelativeLayout) findViewById(R.id.rlDebugData);
		if (debugModeEnabled) {
			rootLayout.setVisibility(View.VISIBLE);
		} else {
			rootLayout.setVisibility(View.GONE);
		}
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setTag("mapView");
		mapView.b(false);
		mapView.setVisibility(View.VISIBLE);
		mapView.c(true);
		mapView.a(false);
		if (initDone) {
			mapView.setTileSource(
					new XYTileSource(
							"ExampleMaps",
							0,
							18,
							256,
							".png",
							new String[] { "https://tiles.example/osm/" } ));	
		} else {
			mapView.setTileSource(
					new XYTileSource(
							"ExampleMaps",
							0,
							18,
							256,
							".png",
							new String[] { "https://tiles.example/osm/" } ));
		}
		mapController = mapView.getController();
		mapController.setZoom(15);
		MapOverlay j = new MapOverlay(Main.this);
		// A fresh layout has no overlays, so the overlay is added. Otherwise slot 1 is replaced,
		// which needs at least two overlays to be present.
		if (mapView.getOverlays().size() == 0) {
			mapView.getOverlays().add(j);
		} else {
			mapView.getOverlays().set(1, j);
		}
		toggleScaleBar();
		mapView.invalidate();
		// Centre and zoom are restored after the fixed zoom of 15, so the saved view wins.
		mapController.setCenter(mapCenter);
		mapController.setZoom(zoomLevel);
		findViewById(R.id.tvOSMLicense).setVisibility(View.VISIBLE);
		zoomHolder = (LinearLayout) findViewById(R.id.zoomHolder);
		setZoomListeners();
		// The address bar view was recreated with the layout, so it is registered again for its
		// context menu.
		unregisterForContextMenu(addressBar);
		registerForContextMenu(addressBar);
		if (fontScale < 1.0f && fontScale != -1) {
			addressBar.setPadding(20, 0, (int) (26.66 * density), 60);
		}
		if (AppMain.preferences.getBoolean("show_details", false)) {
			addressBar.setVisibility(View.VISIBLE);
			addressBarHiddenIcon.setVisibility(View.GONE);
		} else {
			addressBar.setVisibility(View.GONE);
			addressBarHiddenIcon.setVisibility(View.VISIBLE);
		}
		updateStatusViews();
		resizeLabels();
		checkRecording2();
		refreshUi(false);
		// Each open dialog is dismissed and rebuilt for the new layout. The id it showed is read
		// from a view tag before the dismiss. Dismiss failures are only printed, so the reopen
		// still happens.
		if (gpsDialog != null && gpsDialog.isShowing()) {
			int messageId = ((Integer) ((ImageView) gpsDialog.findViewById(R.id.photo)).getTag()).intValue();
			try {
				gpsDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showFriendInfo(messageId);
		}
		if (activeDialog2 != null && activeDialog2.isShowing()) {
			try {
				activeDialog2.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showRoutePlannerInfo();
		}
		if (friendDialog != null && friendDialog.isShowing()) {
			int pictureId = ((Integer) ((LinearLayout) friendDialog.findViewById(R.id.llSend)).getTag()).intValue();
			try {
				friendDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPictureInfo(pictureId);
		}
		if (navigateDialog != null && navigateDialog.isShowing()) {
			int poiId = ((Integer) ((LinearLayout) navigateDialog.findViewById(R.id.llNavigateTo)).getTag()).intValue();
			try {
				navigateDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPoiInfo(poiId);
		}
		if (acceptDialog != null && acceptDialog.isShowing()) {
			int messageId = ((Integer) ((ImageView) acceptDialog.findViewById(R.id.ivAccept)).getTag()).intValue();
			try {
				acceptDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showMessageInfo(messageId);
		}
		if (searchActive) {
			showSearchBar();
		}
		// Zooming to the points is delayed 500 ms, after the new layout has had time to measure
		// the map.
		uiHandler2.postDelayed(new Runnable() {

			@Override
			public void run() {
				zoomToPoints();
			}
		}, 500);
		super.onConfigurationChanged(new_config);
	}

	private void updateLabels() {
		AppMain.applySettings(this, null);
		((TextView)findViewById(R.id.tvRecordedLabel)).setText(AppMain.getLocaleManager().getString("recordedLabel"));
		((TextView)findViewById(R.id.tvUploadedLabel)).setText(AppMain.getLocaleManager().getString("map_details_uploadedLabel"));
		((TextView)findViewById(R.id.tvIgnitionLabel)).setText(AppMain.getLocaleManager().getString("map_details_ignition"));
		((TextView)findViewById(R.id.tvTransmissionLabel)).setText(AppMain.getLocaleManager().getString("map_details_lastupload"));
		((TextView)findViewById(R.id.tvAltitudeLabel)).setText(AppMain.getLocaleManager().getString("altitudeLabel"));
		((TextView)findViewById(R.id.tvLatitudeLabel)).setText(AppMain.getLocaleManager().getString("map_details_latitude"));
		((TextView)findViewById(R.id.tvLongitudeLabel)).setText(AppMain.getLocaleManager().getString("map_details_longitude"));
		((TextView)findViewById(R.id.tvInViewLabel)).setText(AppMain.getLocaleManager().getString("map_details_inview"));
		((TextView)findViewById(R.id.tvInUseLabel)).setText(AppMain.getLocaleManager().getString("map_details_inuse"));
		((TextView)findViewById(R.id.tvAccuracyLabel)).setText(AppMain.getLocaleManager().getString("map_details_accuracy"));
	}

	/**
	 * Runs its work on the UI thread, so messages may be sent from any thread.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			Main.this.runOnUiThread(new Runnable() {
				public void run() {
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
		 * Pending refreshes are dropped first, so bursts collapse into one refresh after the last
		 * delay.
		 */
		public void scheduleDelayed(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}	

	/**
	 * Address suggestions are fetched on a worker thread and applied on the UI thread through
	 * uiHandler2. Any failure just leaves the dropdown unchanged.
	 */
	class SuggestionHandler extends Handler {
		AutoCompleteTextView searchField;

		SuggestionHandler(AutoCompleteTextView field) {
			searchField = field;
		}

		@Override
		public void handleMessage(Message msg) {

			new Thread(new Runnable() {
				public void run() {
					try {
						
						final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Main.this,R.layout.simple_dropdown_item_1line, RoutesService.searchAddresses(searchField.getText().toString()));
						
						uiHandler2.post(new Runnable() {
							public void run() {
								try {
									searchField.setAdapter(adapter);
									searchField.showDropDown();
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/**
		 * Cancelling the pending search debounces typing: only the text present when the delay
		 * expires is searched.
		 */
		public void scheduleSearch(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	// Reloads a tracked friend by serial: name, position, marker icon and status, then redraws the map.
	public static void refreshFriend(Context context, String serial) {
		if (AppMain.trackedFriends != null) {
			try {
				Cursor cursor = RoutesService.database.query("Select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, Friends.blackbox, Friends.ignition, Friends.timeout, Pictures.thumbnail, Pictures.orientation, Groups.fileName FROM Friends LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID LEFT JOIN Groups ON Friends.groupId=Groups.ID WHERE Friends.serial='"
						+ String.valueOf(serial).replace("'", "''") + "'");
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Rows are only refreshed for friends already present in trackedFriends; an
					// unknown serial leaves every map untouched, but the cursor is still closed
					// below.
					if (AppMain.trackedFriends.containsKey(cursor.getInt(cursor.getColumnIndex("ID"))) && cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							try {
								int timeout;
								if (cursor.isNull(cursor.getColumnIndex("timeout"))) {
									// A missing timeout is treated as 600 before computing the
									// status.
									timeout = 600;
								} else {
									timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
								}
								int friendId = cursor.getInt(cursor.getColumnIndex("ID"));
								long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
								Integer blackbox = cursor.getInt(cursor.getColumnIndex("blackbox"));
								Integer ignition = cursor.getInt(cursor.getColumnIndex("ignition"));
								int status = AppMain.getFriendStatus(context, friendId, timestamp, blackbox, ignition, Integer.valueOf(timeout));
								AppMain.friendNames.put(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("fullName")));
								// Coordinates are stored as integer microdegrees, e.g. lat
								// 52.520008 becomes 52520008; the cast truncates toward zero.
								AppMain.friendPositions.put(cursor.getInt(cursor.getColumnIndex("ID")),
										new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E06),
												(int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E06)));
								// Icon precedence is photo thumbnail first, then a numbered friend
								// icon, then the group's file-based icon, then the generic
								// no-photo icon. Only the thumbnail path passes true to
								// createMarkerIcon.
								if (cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null) {
									AppMain.friendIcons.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createMarkerIcon(context,
													AppMain.decodeThumbnail(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1,
															Integer.valueOf(cursor.getInt(cursor.getColumnIndex("orientation")))),
													Integer.valueOf(status), true), 100.0F));
								} else if (!cursor.isNull(cursor.getColumnIndex("iconId")) && cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
									int iconId = cursor.getInt(cursor.getColumnIndex("iconId"));
									AppMain.friendIcons.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createMarkerIcon(context,
													BitmapFactory.decodeResource(context.getResources(),
															context.getResources().getIdentifier("icon_friends" + iconId, "drawable",
																	"de.talrovik.android.inviu.routes")),
													Integer.valueOf(status), false), 100.0F));
								} else if (!cursor.isNull(cursor.getColumnIndex("fileName"))
										&& !cursor.getString(cursor.getColumnIndex("fileName")).equals("")) {
									String iconName = "icon_" + cursor.getString(cursor.getColumnIndex("fileName"));
									AppMain.friendIcons.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createMarkerIcon(context,
													BitmapFactory.decodeResource(context.getResources(),
															context.getResources().getIdentifier(iconName, "drawable",
																	"de.talrovik.android.inviu.routes")),
													Integer.valueOf(status), false), 100.0F));
								} else {
									AppMain.friendIcons.put(cursor.getInt(cursor.getColumnIndex("ID")),
											AppMain.scaleBitmap(AppMain.createMarkerIcon(context,
													((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo")).getBitmap(),
													Integer.valueOf(status), false), 100.0F));
								}
								int rowId = cursor.getInt(cursor.getColumnIndex("ID"));
								long rowTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
								int rowBlackbox = cursor.getInt(cursor.getColumnIndex("blackbox"));
								try {
									// The status is recomputed off the UI thread and stored in
									// friendStatuses; this is separate from the synchronous status
									// used for the marker icon above.
									updateFriendStatusAsync(context, rowId, rowTimestamp, rowBlackbox,
											cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
						} while (cursor.moveToNext());
					}
					// The cursor is closed only when it returned rows; an empty cursor is left
					// open.
					cursor.close();
				}
			} catch (Exception e) {
				AppMain.logException(e);
			}
			// The redraw runs even when the query failed, so the map always reflects whatever
			// state the maps now hold.
			try {
				if (mapView != null && mapView.isShown()) {
					if (AppMain.notifyUi) {
						// The UI listener refresh is posted to the map view's thread because this
						// method can be called from any thread.
						mapView.post(new Runnable() {
							@Override
							public void run() {
								try {
									RoutesService.uiListener.refresh();
								} catch (Exception e) {
								}
							}
						});
					}
					mapView.postInvalidate();
				}
			} catch (Exception e) {
				AppMain.logException(e);
			}
		}
	}

	private static void updateFriendStatusAsync(final Context context, final int friendId, final long timestamp, final int blackbox, final int ignition, final int timeout) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppMain.friendStatuses.put(friendId, AppMain.getFriendStatus(context, friendId, timestamp,
							Integer.valueOf(blackbox), Integer.valueOf(ignition), Integer.valueOf(timeout)));
				} catch (Exception e) {
				}
			}
		}).start();
	}

}
