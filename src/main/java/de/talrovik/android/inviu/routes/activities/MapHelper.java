/*
 * Shows a map screen with a live status panel, fetches a route between planned map items from a
 * routing web service, fits the map to groups of points, and renders route geometry into an
 * offscreen bitmap. onCreate builds the layout, installs a fresh RoutePathHandler and calls
 * requestRoutePath. That call either starts loadRoutePath, when at least two map items exist, or
 * schedules itself again, and each finished download schedules the next request, so route polling
 * keeps running on its own. Most state is shared through static fields of this class and of
 * AppMain, such as mapView, geoNotePoints, mapPoints and itemsByType. The zoom methods fill
 * AppMain.mapPoints with Point(latitudeE6, longitudeE6) pairs, take their bounding box, call
 * zoomToSpan and setCenter on the map controller, and then clear the list.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.CrashHandler;
import de.talrovik.android.inviu.routes.M2MHelper;
import de.talrovik.android.inviu.routes.PolylineDecoder;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

// -------------------------------------------------------------------------
public class MapHelper extends Activity
{
	/**
	 * Static so that the static helpers (drawRouteOverlay, updateZoomButtons), the background
	 * threads and other classes can reach the current map; onCreate replaces it on every new
	 * instance.
	 */
	public static MapView mapView;
	/**
	 * Set to true once a route download ends, either with decoded geometry or with the final "no
	 * route" outcome.
	 */
	public static boolean routeLoaded = false;
	/**
	 * Polled inside the download read loop; when it is found set, it is cleared and the download
	 * thread's interrupt flag is raised.
	 */
	public static boolean routeCancelRequested = false;
	
	/**
	 * Per-instance timer that toggles tile downloading; onCreate starts it with a 1 s delay and
	 * onDestroy removes its pending message.
	 */
	private MapUpdateHandler mapUpdateHandler = new MapUpdateHandler();
	/**
	 * Static so a newly created activity can remove the pending message of the previous instance's
	 * handler before installing its own, leaving only one route polling loop.
	 */
	public static RoutePathHandler routePathHandler;
	/**
	 * Controller of mapView; every zoom and center change in this class goes through it.
	 */
	public org.osmdroid.api.IMapController mapController;
	/**
	 * Last center computed by the fit-to-points methods, as a GeoPoint built from E6 latitude and
	 * longitude.
	 */
	public GeoPoint center;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it from
	 * the download thread run on the UI thread.
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * Container of both zoom buttons; any touch on either button starts a fade-out animation on
	 * it.
	 */
	public static LinearLayout zoomHolder;
	public static ImageView zoomOutButton;
	public static ImageView zoomInButton;
	/**
	 * Set by a long press on zoom-out. The long-click listener returns false, so Android still
	 * delivers a click when the finger lifts; this flag makes the zoom-out click handler skip that
	 * single click.
	 */
	private static boolean suppressZoomOut = false;

	/**
	 * Lets at most one overlay render thread run at a time; drawRouteOverlay returns at once while
	 * the flag is set.
	 */
	private static boolean drawingOverlay = false;
	/**
	 * Guard for loadRoutePath: while a download thread runs, new calls return immediately.
	 */
	private static boolean routeLoading = false;
	/**
	 * Set just before a retry calls loadRoutePath again, so that call keeps the lowered attempt
	 * number instead of switching to 18.
	 */
	private static boolean routeRetryPending = false;

	/**
	 * Latest rendered route image, drawn by drawRouteOverlay on a background thread; overlayBounds
	 * holds the mapBounds it was drawn for, and both become null when there is nothing to draw.
	 */
	public static Bitmap overlayBitmap;
	public static Rect overlayBounds;

	// Members of class
	// -------------------------------------------------------------------------
	/**
	 * This method is called when the activity is started
	 * 
	 * @param savedInstanceState
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The crash handler is installed once per process; later instances find
		// AppMain.refreshHandler already set and leave the default handler alone.
		if(AppMain.refreshHandler == null) {
			AppMain.refreshHandler = new CrashHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(AppMain.refreshHandler);
		}
		
		// Preferences and their editor are cached in AppMain; the first activity to run creates
		// them.
		if (AppMain.preferences == null) {
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppMain.prefsEditor = AppMain.preferences.edit();
		}
		
		// Configuration is applied from the launching intent before the layout is chosen.
		AppMain.setConfiguration(this, getIntent());
		
		super.onCreate(savedInstanceState);

		// A fontscale of -1, the default when the key is missing, or any value up to 1 selects the
		// normal layouts; a larger value such as 1.5 selects the 25_50 variants.
		float fontscale = AppMain.preferences.getFloat("settingkey_general_fontscale", -1);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Landscape is decided by comparing display width and height; for example, 1280 x 720
		// picks main_land or main_land_25_50.
		if(display.getWidth() > display.getHeight()) {
			if(fontscale <= 1) {
				setContentView(R.layout.main_land);
			} else {
				setContentView(R.layout.main_land_25_50);
			}
		} else {
			if(fontscale <= 1) {
				setContentView(R.layout.main);
			} else {
				setContentView(R.layout.main_25_50);
			}
		}
		
		// Zoom button images come from the locale manager by name, not from fixed resources; both
		// buttons are looked up again further down before the listeners are set.
		MapHelper.zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
		MapHelper.zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		MapHelper.zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
		MapHelper.zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		
		((ImageView) findViewById(R.id.rlAddressBarHidden)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("map_details_picture_closed"));
		
		LinearLayout rlAddressBar = ((LinearLayout) findViewById(R.id.rlAddressBar));
		
		((ImageView) findViewById(R.id.ivServerConnection)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_server_off"));
		((ImageView) findViewById(R.id.ivIconBearingHolder)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_bearing_holder"));
		
		// The old handler may still hold a delayed request from an earlier instance; removing it
		// before replacing the static reference keeps two polling loops from running.
		if (MapHelper.routePathHandler != null)
			MapHelper.routePathHandler.removeMessages(0);
		MapHelper.routePathHandler = new RoutePathHandler();
		
		// The value passed as attemptNo is the current zoom level of mapView, or
		// AppMain.defaultZoomLevel when no map view is set; mapView has not yet been replaced for
		// this instance at this point.
		this.requestRoutePath();
		
		// The static field may still point to a previous instance's view until the new one is
		// looked up.
		MapHelper.mapView = null;
		MapHelper.mapView = (MapView) findViewById(R.id.mapView);
		MapHelper.mapView.setTag("mapView");
		
		MapHelper.mapView.setBuiltInZoomControls(false);
		
		MapHelper.mapView.setVisibility(View.VISIBLE);
		MapHelper.mapView.setMultiTouchControls(true);
		// Tile downloading starts off; the first MapUpdateHandler tick, about one second later,
		// switches it on or leaves it off according to the preferences and the network state.
		MapHelper.mapView.setUseDataConnection(false);

		// Both branches set up the same tile source: zoom levels 0 to 18, 256-pixel PNG tiles.
		if(Main.initDone) {
			XYTileSource tileSource = new XYTileSource("TalroVik", 0, 18, 256, ".png", new String[] { "https://tiles.example/osm/" });
			MapHelper.mapView.setTileSource(tileSource);
		} else {
			XYTileSource tileSource = new XYTileSource("TalroVik", 0, 18, 256, ".png", new String[] { "https://tiles.example/osm/" });
			MapHelper.mapView.setTileSource(tileSource);
		}
		
		this.mapController = MapHelper.mapView.getController();
		// The zoom level and center saved by onDestroy are restored here, so a recreated activity
		// shows the same view.
		this.mapController.setZoom(AppMain.defaultZoomLevel);

		if (AppMain.lastMapCenter != null) {
			this.mapController.setCenter(AppMain.lastMapCenter);
		}

		// The overlay list is filled once; when it already holds entries, the entry at index 1 is
		// replaced instead of adding another routes overlay.
		RoutesOverlay overlay = new RoutesOverlay(this);
		
		if(MapHelper.mapView.getOverlays().size() == 0) {
			MapHelper.mapView.getOverlays().add(overlay);
		} else {
			MapHelper.mapView.getOverlays().set(1, overlay);
		}
		
		MapHelper.mapView.invalidate();

		// First check of the data-connection rules; the handler then repeats it every 10 s.
		this.mapUpdateHandler.scheduleUpdate(1000);
		
		findViewById(R.id.tvOSMLicense).setVisibility(View.VISIBLE);
		
		// zoomHolder must be set before setZoomListeners, because the touch listeners animate it.
		MapHelper.zoomHolder = (LinearLayout) findViewById(R.id.zoomHolder);
		MapHelper.zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
		MapHelper.zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);

		setZoomListeners();
	}
	
	/**
	 * Saves the current zoom level and center into AppMain for the next onCreate and stops this
	 * instance's periodic data-connection check.
	 */
	@Override
	public void onDestroy()
	{
		
		if(MapHelper.mapView != null) {
			AppMain.defaultZoomLevel = MapHelper.mapView.getZoomLevel();
			AppMain.lastMapCenter = (GeoPoint) MapHelper.mapView.getMapCenter();
		}
		
		this.mapUpdateHandler.removeMessages(0);
		
		super.onDestroy();
	}

	/**
	 * This method is called when there is enough data to update the UI of the
	 * activity
	 */
	
	@SuppressWarnings("deprecation")
	public void refreshUi(final boolean updateMap)
	{
		try {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try {
						AppMain.setConfiguration(MapHelper.this, null);

						// AppMain.ready is the follow mode. The fit methods clear it and a long
						// press on zoom-in sets it again. While it is set, visible friends are
						// fitted with zoomToFollow; with no visible friends, the map is simply
						// centered on the last known own position.
						if(AppMain.ready == true) {
							try {
								if (AppMain.visibleFriendIds.size() > 0) {
									if (MapHelper.mapView != null && MapHelper.mapView.isShown() && updateMap == true) {
										zoomToFollow();
									}
								} else {
									if (AppMain.lastGeoPoint != null) {
										MapHelper.this.mapController.setCenter(AppMain.lastGeoPoint);
										mapView.invalidate();
									}
								}
							} catch(Exception e) {
								AppMain.logException(e);
							}
						}
						
						mapView.invalidate();

						TextView tvAddress = (TextView) findViewById(R.id.tvAddress);

						// An empty current path hides the address line with GONE, so it takes no
						// layout space.
						if (AppMain.currentPath.equals("")) {
							tvAddress.setVisibility(View.GONE);
							tvAddress.setText(" ");
						} else {
							tvAddress.setVisibility(View.VISIBLE);
							tvAddress.setText(AppMain.currentPath);
						}

						TextView tvSpeedLabel = (TextView) findViewById(R.id.tvSpeedLabel);
						
						// The unit preference defaults to "Metric"; any other stored value
						// switches every label and number to imperial.
						if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
							tvSpeedLabel.setText(AppMain.getLocaleManager().getString("kmh"));
						}
						else {
							tvSpeedLabel.setText(AppMain.getLocaleManager().getString("mph"));
						}

						TextView tvDistanceLabel = (TextView) findViewById(R.id.tvDistanceLabel);
						
						if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
							tvDistanceLabel.setText(AppMain.getLocaleManager().getString("km"));
						}
						else {
							tvDistanceLabel.setText(AppMain.getLocaleManager().getString("miles"));
						}
						
						// The format locale comes from the list_language preference and falls back
						// to the device language; the same formatter is re-tuned several times
						// below for each field.
						NumberFormat nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
						nf.setMinimumFractionDigits(0);
						nf.setMaximumFractionDigits(0);

						// altitude
						String altitude = "";

						// Altitude in metres is shown without decimals, or in feet after
						// multiplying by 3.2808; for example, 100 m is shown as "328 ft".
						if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
							altitude = nf.format(AppMain.emptyLocation.getAltitude()) + " " + AppMain.getLocaleManager().getString("m");
						else
							altitude = nf.format(AppMain.emptyLocation.getAltitude() * 3.2808398950131235) + " " + AppMain.getLocaleManager().getString("ft");

						// Distance is shown with exactly one decimal.
						nf.setMinimumFractionDigits(1);
						nf.setMaximumFractionDigits(1);

						// altitude (display)
						TextView tvAltitude = (TextView) findViewById(R.id.tvAltitude);
						// Without logging enabled, the altitude field shows the localized "not
						// available" text instead of the value.
						tvAltitude.setText((AppMain.loggingEnabled) ? altitude : AppMain.getLocaleManager().getString("notavailable"));

						// distance
						String distance = "";

						// distanceTraveled is in metres and divided by 1000. For example, 12345 m
						// gives "12.3" km, or 12.345 * 0.6214 = 7.67, shown as "7.7" miles.
						if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
							distance = nf.format(AppMain.distanceTraveled / 1000.0);
						else
							distance = nf.format(AppMain.distanceTraveled / 1000.0 * 0.621371192237334);

						nf.setMaximumFractionDigits(2);

						// distance (display)
						TextView tvDistance = (TextView) findViewById(R.id.tvDistance);
						tvDistance.setText(distance);
						
						// pendingConfirm is a Boolean that may be null. The distance block is
						// shown only when it is true and more than 0.01 m have been travelled;
						// INVISIBLE keeps its space in the layout.
						if (AppMain.pendingConfirm != null && AppMain.pendingConfirm == true && (AppMain.distanceTraveled > 0.01)) {
							((LinearLayout) findViewById(R.id.llDistanceHolder)).setVisibility(View.VISIBLE);
						} else {
							((LinearLayout) findViewById(R.id.llDistanceHolder)).setVisibility(View.INVISIBLE);
						}

						// Coordinates use six decimals and at least two integer digits, so a
						// latitude of 8.5 is formatted as "08.500000".
						nf.setMinimumIntegerDigits(2);
						nf.setMinimumFractionDigits(6);
						nf.setMaximumFractionDigits(6);

						// latitude
						String latitude = nf.format(AppMain.emptyLocation.getLatitude());
						
						// The decimal separator is forced after formatting: "de" always gets
						// commas and every other language gets dots, whatever separator the
						// formatter produced.
						if (!AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage()).equals("de")) {
							latitude = latitude.replace(",", ".");
						} else {
							latitude = latitude.replace(".", ",");
						}

						((TextView) findViewById(R.id.tvLatitude)).setText(latitude);

						// longitude
						String longitude = nf.format(AppMain.emptyLocation.getLongitude());
						
						if (!AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage()).equals("de")) {
							longitude = longitude.replace(",", ".");
						} else {
							longitude = longitude.replace(".", ",");
						}

						((TextView) findViewById(R.id.tvLongitude)).setText(longitude);

						nf = NumberFormat.getInstance(new Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
						nf.setMinimumFractionDigits(0);
						nf.setMaximumFractionDigits(0);

						// bearing (display)
						((TextView) findViewById(R.id.tvBearing)).setText((AppMain.flagI == true) ? nf.format(AppMain.emptyLocation.getBearing()) + "°" : AppMain.getLocaleManager().getString("notavailable"));

						
						// A position of exactly 0,0 counts as "no fix yet". Any other position
						// clears Main.busy and dismisses a dialog that is showing; otherwise
						// Main.busy stays true.
						if (AppMain.emptyLocation.getLatitude() != 0.0 || AppMain.emptyLocation.getLongitude() != 0.0) {
							Main.busy = false;
							
							if(Main.activeDialog != null && Main.activeDialog.isShowing() == true) {
								try{ Main.activeDialog.dismiss(); } catch(Exception e) { e.printStackTrace(); }
							}
						} else {
							Main.busy = true;
						}
					} catch (Exception e) {
						// Any failure while filling the views is logged here, so one missing view
						// does not end the UI thread.
						Log.e(getClass().getName(), "Error filling the UI", e);
						AppMain.logException(e);
					}
				}
			});
		} catch(Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Starts a route download when at least two map items are planned. Otherwise it waits
	 * list_routepathtime_new seconds (default 600, so 600000 ms) and asks again. loadRoutePath
	 * also schedules the next request when it finishes, so polling goes on in both cases.
	 */
	private void requestRoutePath()
	{
		AppMain.logMessage("routePath() STARTED");

		if (AppMain.mapItems.size() >= 2)
			loadRoutePath(AppMain.mapItems, true, (mapView != null) ? mapView.getZoomLevel() : AppMain.defaultZoomLevel);
		else
			MapHelper.routePathHandler.scheduleRoutePath(AppMain.preferences.getInt("list_routepathtime_new", 600) * 1000);
	}

    /**
     * Resolves the planned items to coordinates, requests a route on a new thread, and stores the
     * decoded polyline in AppMain.geoNotePoints for the overlay. The third argument acts as an
     * attempt counter: 8 or less requests a simplified overview, more than 8 a full one, and
     * failures retry with the counter lowered by one until it reaches 1.
     */
    public void loadRoutePath(final ArrayList<AppMain.MapItem> items, final boolean makeCalculation, final int attemptNo) {
		// The retry flag is read and cleared before the busy check, so a flag left by a skipped
		// call cannot affect a later, unrelated request.
		final boolean isRetry = routeRetryPending;
		routeRetryPending = false;
		// Recursive retries set routeLoading back to false before calling, so they pass this check
		// and only outside callers are turned away.
		if(routeLoading == true) {
			return;
		} else {
			routeLoading = true;
		}
		
		new Thread(new Runnable() {
            @Override
            public void run() {
				// Start and end times of the HTTP exchange; the difference is shown as the request
				// duration in the main activity.
				Long start = 0l;
				Long end = 0l;
            	
           	 	AppMain.logMessage("getRoutePath -> START");

				int currentAttemptNo = 0;
				boolean showDialog = false;
				
				// With no route geometry yet, the request uses the caller's attempt number, capped
				// at 8, and shows the download dialog. Once geometry exists, a new request uses
				// attempt number 18, which selects the full overview below, a retry keeps the
				// attempt number it was given, and the dialog is never shown.
				if(AppMain.geoNotePoints.size() == 0) {
					currentAttemptNo = attemptNo;
					showDialog = true;

					if(currentAttemptNo > 8)
						currentAttemptNo = 8;
				} else {
					currentAttemptNo = isRetry ? attemptNo : 18;
					showDialog = false;
				}
				
				// The progress dialog is its own activity, started only when none is showing; it
				// is finished on success, on the no-route path, and when too few points leave
				// nothing to request.
				if(showDialog == true) {
					if(NonUIAlertDialog.currentActivity == null) {
						Intent intent = new Intent(MapHelper.this, NonUIAlertDialog.class);
						intent.putExtra("type", NonUIAlertDialog.DialogType.ROUTEPATH);
						intent.putExtra("title", AppMain.getLocaleManager().getString("routepathdownload_title"));
						intent.putExtra("message", AppMain.getLocaleManager().getString("routepathdownload_message"));
						intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}

                // Collects the whole response body, which is parsed as JSON after the read loop.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                InputStream inputStream = null;
                URL urlConnection = null;
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    // The routing service expects the coordinates as longitude,latitude pairs
                    // separated by semicolons, followed by query options.
                    stringBuilder.append("https://routing.example/route/v1/driving/");

                    // first and last point of the planned route
                    GeoPoint startPoint = null;
                    GeoPoint endPoint = null;

                    // With more than two planned items, AppMain.mapItems (not the items argument)
                    // is scanned to find the route's start, item 0, and its end. Every later item
                    // that resolves overwrites endPoint, so the last one that can be resolved
                    // becomes the end.
                    if (AppMain.mapItems.size() > 2) {
                        Cursor cursor = null;
                        for (int i = 0; i < AppMain.mapItems.size(); i++) {
                            switch (AppMain.mapItems.get(i).type) {
                                case MYSELF:
                                    // The user's own position is used as start or end, depending
                                    // on where the MYSELF item stands in the list.
                                    if (i == 0) {
                                        startPoint = AppMain.lastGeoPoint;
                                    } else {
                                        endPoint = AppMain.lastGeoPoint;
                                    }
                                    break;
                                case POI:
                                    // Database rows store degrees; multiplying by 1E6 and
                                    // truncating gives E6 integers, so 52.520008 becomes 52520008.
                                    cursor = RoutesService.database.query("select * from Poi where id="
                                            + AppMain.mapItems.get(i).poiId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        if (i == 0) {
                                            startPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        } else {
                                            endPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        }
                                    }
                                    cursor.close();
                                    break;
                                case TRACKABLE:
                                    cursor = RoutesService.database.query("select * from Friends where id="
                                            + AppMain.mapItems.get(i).trackableId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        if (i == 0) {
                                            startPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        } else {
                                            endPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        }
                                    }
                                    cursor.close();
                                    break;
                                case PICTURE:
                                    cursor = RoutesService.database.query("select lat, lng from Pictures where id="
                                            + AppMain.mapItems.get(i).pictureId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        if (i == 0) {
                                            startPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        } else {
                                            endPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        }
                                    }
                                    cursor.close();
                                    break;
                                case MESSAGE:
                                    cursor = RoutesService.database.query("select * from Jobs where ID="
                                            + AppMain.mapItems.get(i).messageId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        if (i == 0) {
                                            startPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        } else {
                                            endPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        }
                                    }
                                    cursor.close();
                                    break;
                                case GEONOTE:
                                    cursor = RoutesService.database.query("select * from Geonotes where id="
                                            + AppMain.mapItems.get(i).geonoteId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        if (i == 0) {
                                            startPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        } else {
                                            endPoint = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                        }
                                    }
                                    cursor.close();
                                    break;
                                // Items without a type carry their point directly, and it is
                                // copied by its E6 components.
                                case NONE:
                                    if (AppMain.mapItems.get(i).point != null) {
                                        if (i == 0) {
                                            startPoint = new GeoPoint(AppMain.mapItems.get(i).point.getLatitudeE6(), AppMain.mapItems.get(i).point.getLongitudeE6());
                                        } else {
                                            endPoint = new GeoPoint(AppMain.mapItems.get(i).point.getLatitudeE6(), AppMain.mapItems.get(i).point.getLongitudeE6());
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    int pointCount = 0;
                    GeoPoint point = null;

                    // Each item is resolved to a point: an explicit point comes first, otherwise
                    // the database row for its type is looked up. Only resolved points count
                    // toward pointCount.
                    for (AppMain.MapItem item : items) {
                        if (item.point != null) {
                            point = item.point;
                        } else {
                            switch (item.type) {
                                case MYSELF:
                                    point = AppMain.lastGeoPoint;
                                    break;
                                case POI:
                                    Cursor cursor = RoutesService.database.query("select * from Poi where id="
                                            + item.poiId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                    }
                                    cursor.close();
                                    break;
                                case TRACKABLE:
                                    cursor = RoutesService.database.query("select * from Friends where id="
                                            + item.trackableId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                    }
                                    cursor.close();
                                    break;
                                case PICTURE:
                                    cursor = RoutesService.database.query("select lat, lng from Pictures where id="
                                            + item.pictureId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                    }
                                    cursor.close();
                                    break;
                                case MESSAGE:
                                    cursor = RoutesService.database.query("select * from Jobs where ID="
                                            + item.messageId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                    }
                                    cursor.close();
                                    break;
                                case GEONOTE:
                                    cursor = RoutesService.database.query("select * from Geonotes where id="
                                            + item.geonoteId);
                                    if (cursor != null && cursor.getCount() != 0) {
                                        cursor.moveToFirst();
                                        point = new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 1E6));
                                    }
                                    cursor.close();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // an item farther from the end point than the start point is dropped and the route is requested again
                        if (startPoint != null && endPoint != null) {
                            // For example, with the start 10 km from the end and an item 12 km
                            // from the end, that item is removed.
                            if (startPoint.distanceToAsDouble(endPoint) < point.distanceToAsDouble(endPoint)) {
                                // The method returns right after this removal, so the for-each
                                // iterator is not advanced over the changed list, which would
                                // throw ConcurrentModificationException.
                                items.remove(item);
                                copyRouteList(items);

                                try {
                                    outputStream.close();
                                    outputStream = null;
                                } catch (Exception e) {
                                }

                                System.gc();
                                // Cleared so the recursive call passes the busy check. That call
                                // starts its own thread and schedules the next request, which is
                                // why this thread returns before its own rescheduling at the end.
                                routeLoading = false;
                                loadRoutePath(items, makeCalculation, attemptNo);
                                return;
                            }
                        }

                        // Each resolved point adds "lon,lat;" to the path.
                        if (point != null) {
                            pointCount++;
                            stringBuilder.append(Double.toString(point.getLongitude()));
                            stringBuilder.append(",");
                            stringBuilder.append(Double.toString(point.getLatitude()));
                            stringBuilder.append(";");
                        }
                    }

                    // Removes the trailing ';'. When no point was added, this trims the base path
                    // instead, but pointCount is then below 2 and no request is made.
                    stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                    stringBuilder.append("?alternatives=false&steps=false&geometries=polyline6");

                    // For example, a first load capped at 8 asks for the simplified overview, and
                    // the follow-up request with 18 asks for full geometry.
                    if(currentAttemptNo > 8)
						stringBuilder.append("&overview=full");
					else
						stringBuilder.append("&overview=simplified");
                    AppMain.logMessage("getRoutePath -> URL="+stringBuilder.toString());

					// A route needs at least two coordinates; with fewer, nothing is requested and
					// only the dialog is closed.
					if(pointCount >= 2) {
						Log.e("RoutePath", "start");
						start = new Date().getTime();
	                    urlConnection = new URL(stringBuilder.toString());
	                    HttpURLConnection connection = null;
	                    connection = (HttpURLConnection) urlConnection.openConnection();
	                    // 5 s to connect and 10 s per read. Identity encoding keeps the body
	                    // uncompressed, so the reported content length matches the bytes read for
	                    // progress.
	                    connection.setConnectTimeout(5000);
	                    connection.setReadTimeout(10000);
	                    connection.setRequestProperty("Accept-Encoding", "identity");
						AppMain.logMessage("getRoutePath -> connecting to the server...");
						Log.e("RoutePath", "connecting to the server...");
	                    connection.connect();
						AppMain.logMessage("getRoutePath -> connected");
						Log.e("RoutePath", "connected");
	                    // getContentLength returns -1 when the server sends no length, and
	                    // progress is then not computed.
	                    int lengthOfFile = connection.getContentLength();
						AppMain.logMessage("getRoutePath -> content length:" + lengthOfFile);
						Log.e("RoutePath", "content length:" + lengthOfFile);
	                    // The body is read from the configured connection, so the timeouts set
	                    // above apply to the read as well.
	                    inputStream = connection.getInputStream();
	                    inputStream = new BufferedInputStream(inputStream, 5 * 1024);
	                    byte[] buffer = new byte[5 * 1024];
	                    int bufferLength = 0;
	                    int total = 0;
	                    int progress = 0;
	                    int progressThreshold = 0;
						AppMain.logMessage("getRoutePath -> reading the content from the server");
						Log.e("RoutePath", "reading the content from the server");
	                    while ((bufferLength = inputStream.read(buffer)) != -1) {
	                        // The cancel request is consumed here by raising the thread's
	                        // interrupt flag; the loop itself keeps reading until the stream ends.
	                        if(routeCancelRequested == true) {
	                        	routeCancelRequested = false;
	                        	Thread.currentThread().interrupt();
	                        }
	                        
	                        outputStream.write(buffer, 0, bufferLength);
	
	                        if (lengthOfFile != -1) {
	                            total += bufferLength;
	
	                            // Percent of bytes received; for example, 2560 of 10240 bytes
	                            // gives 25. progressThreshold moves only when progress jumps by
	                            // more than one point.
	                            progress = (int) ((total * 100) / lengthOfFile);
	
	                            if (progress - progressThreshold > 1) {
	                                progressThreshold = progress;
	                            }
	                        }
	                    }
						AppMain.logMessage("getRoutePath -> finished reading the content from the server");
						Log.e("RoutePath", "finished reading the content from the server");
	                    
	                    outputStream.flush();
	                    connection.disconnect();
						end = new Date().getTime();
	                    // The whole body is decoded with the platform default charset and parsed;
	                    // a "code" containing "Ok" marks success.
	                    JSONObject json = new JSONObject(outputStream.toString());
	                    String status = json.getString("code");
	
	                    int numberOfPoints = 0;
	
	                    // Only the first returned route is used. Its geometry is an encoded
	                    // polyline with six-decimal precision, as requested by
	                    // geometries=polyline6.
	                    if (status.contains("Ok")) {
	                        JSONArray array = json.getJSONArray("routes");
	                        JSONObject object = array.getJSONObject(0);
	
	                        String points = object.getString("geometry");
	                        // The route's distance and duration are stored in AppMain.totalBytes
	                        // and AppMain.freeBytes; getLong drops any fractional part.
	                        AppMain.totalBytes = object.getLong("distance");
	                        AppMain.freeBytes = object.getLong("duration");
	
	                        // Reverse-geocodes the last resolved point into AppMain.searchText.
	                        AppMain.searchText = RoutesService.reverseGeocode(point, false, false, true);
	
	                        M2MHelper.triggerUploadNow();
	
	                        AppMain.updateRoutePlannerWidget(MapHelper.this);
							AppMain.update4x2Widget(MapHelper.this);
	                        
	                        // Widget and planner updates that touch views are posted to the UI
	                        // thread instead of running on the download thread.
	                        uiHandler.post(new Runnable() {
	
	                            @Override
	                            public void run() {
	                            	Main.updateRoutePlannerInfo(MapHelper.this, false);
	                            	
	                            	if(RoutePlannerActivity.instance != null) {
	                                    RoutePlannerActivity.updateSummary();
	                            	}
	                            }
	                        });
	
							AppMain.logMessage("getRoutePath -> decode points start");
	                        ArrayList<GeoPoint> geoPoints = PolylineDecoder.decodePolyline(points);
							numberOfPoints = geoPoints.size();
							AppMain.logMessage("getRoutePath -> number of points: " + geoPoints.size());
							AppMain.logMessage("getRoutePath -> decode points end");
	
	                        // The old geometry is discarded; the new one is stored only if at
	                        // least two map items are still planned, since the list may have
	                        // changed during the download.
	                        AppMain.geoNotePoints.clear();
	
							AppMain.logMessage("getRoutePath -> drawing the data start");
	                        if (AppMain.mapItems.size() >= 2) {
	                            AppMain.geoNotePoints.addAll(geoPoints);
	                        }
							AppMain.logMessage("getRoutePath -> drawing the data end");
	
							if(NonUIAlertDialog.currentActivity != null)
								NonUIAlertDialog.currentActivity.finish();
	
							// postInvalidate is used because this runs off the UI thread; the
							// redraw then picks up the new geometry.
							if (MapHelper.mapView != null) {
	                            MapHelper.routeLoaded = true;
	                            MapHelper.mapView.postInvalidate();
	                        }
	                    } else {
	                        // A failed status retries with one attempt fewer and routeRetryPending
	                        // set, for example 3, then 2, then 1. At 1 or below, the plan is
	                        // dropped and a "no route" dialog is shown instead.
	                        if (currentAttemptNo > 1) {
	                        	routeLoading = false;
	                            routeRetryPending = true;
	                            loadRoutePath(items, true, currentAttemptNo - 1);
	                        } else {
	                            uiHandler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    // Runs on the UI thread: clears the planned items and the
	                                    // planner's point list, so the next poll has nothing to
	                                    // request.
	                                    AppMain.mapItems.clear();
	                                    RoutePlannerActivity.routePoints.clear();
	
										if(NonUIAlertDialog.currentActivity != null)
											NonUIAlertDialog.currentActivity.finish();
	
										MapHelper.routeLoaded = true;
	
	                                    AppMain.updateRoutePlannerWidget(MapHelper.this);
										AppMain.update4x2Widget(MapHelper.this);
	
	                                    AppMain.showInfoDialog(MapHelper.this, AppMain.getLocaleManager().getString("routeplanner_noroute"));
	                                }
	                            });
	                        }
	                    }
	                    // Copied into final locals so the posted Runnable can show start time,
	                    // duration in milliseconds and decoded point count; the count stays 0
	                    // after a failed status.
	                    final int finalProgress = numberOfPoints;
	                    final Long routeStart = start;
	                    final Long routeEnd = end;
	                    uiHandler.post(new Runnable() {
	                        @Override
	                        public void run() {
	                            try {
	                                if (RoutesService.mainActivity != null) {
	                                    ((TextView) RoutesService.mainActivity.findViewById(R.id.txtRoutePathStart)).setText(new Date(routeStart.longValue()).toLocaleString());
	                                    ((TextView) RoutesService.mainActivity.findViewById(R.id.txtRoutePathDuration)).setText("" + (routeEnd.longValue() - routeStart.longValue()));
	                                    ((TextView) RoutesService.mainActivity.findViewById(R.id.txtRoutePathPoints)).setText("" + finalProgress);
	                                }
	                            } catch (Exception e) {
	                            }
	                        }
	                    });
					} else {
						if(NonUIAlertDialog.currentActivity != null)
							NonUIAlertDialog.currentActivity.finish();
					}

					// after the first route has been loaded, request it again in full detail
					if(showDialog == true) {
						// Geometry now exists, so the new call takes the branch for existing
						// geometry: attempt 18 (full overview) and no dialog.
						if(AppMain.geoNotePoints.size() != 0) {
							routeLoading = false;
							loadRoutePath(items, true, 18);
						}
					}
                } catch(EOFException e) {
                    // An unexpected end of stream is treated like a failed status: retry with one
                    // attempt fewer, down to 1. Other exceptions are only logged.
                    Log.e(MapHelper.class.getName(), "Error getting the route path1", e);
					
					routeLoading = false;
                    if (currentAttemptNo > 1) {
                        routeRetryPending = true;
                        loadRoutePath(items, true, currentAttemptNo - 1);
                    }
                } catch(Exception e) {
                    Log.e(MapHelper.class.getName(), "Error getting the route path2", e);
                    AppMain.logException(e);
                } catch (OutOfMemoryError e) {
                    // When memory runs out, the partial geometry is dropped so the overlay has
                    // nothing half-built to draw.
                    AppMain.geoNotePoints.clear();
                    Log.e(MapHelper.class.getName(), "Error getting the route path3", e);
                } finally {

                    // Streams are closed and the busy flag cleared on every outcome, including the
                    // early return after an item was dropped.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    System.gc();
				
					routeLoading = false;
                }
				
				// Schedules the next poll after list_routepathtime_new seconds; scheduleRoutePath
				// removes any pending request first, so one request stays queued even when several
				// threads reach this point.
				MapHelper.routePathHandler.scheduleRoutePath(AppMain.preferences.getInt("list_routepathtime_new", 600) * 1000);
				
                AppMain.logMessage("getRoutePath -> END");
            }
        }).start();
    }
    
	/**
	 * Fits the map to the point set chosen by AppMain.filterMap and then resets the filter to
	 * NONE, so each filter choice applies once. It returns true when points were found and the
	 * view changed, and false otherwise (the NONE filter adds no points).
	 */
	public Boolean zoomToSpan()
	{
		AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan()");

		Rect bounds;

		// mapPoints is a shared scratch list; it is emptied before filling and again after the
		// fit.
		AppMain.mapPoints.clear();

		// detect the current extent of displayed points
		int distance = 0,
				left = Integer.MAX_VALUE,
				top = Integer.MAX_VALUE,
				right = Integer.MIN_VALUE,
				bottom = Integer.MIN_VALUE;

		switch (AppMain.filterMap) {
			case NONE:
				break;
	
			case GEONOTES:
					
				// Search results are fitted with their radius. Each center adds four more points
				// at its search distance, to the east, south, west and north (bearings 90, 180,
				// 270 and 0), so the whole circle fits. distance is the index into the parallel
				// list searchResultDistances.
				distance = 0;
					
				for (GeoPoint point : AppMain.searchResultPoints) {
					// A 0,0 result stands for the user's own position and is replaced by it; when
					// that is 0,0 as well, the result is skipped, but its distance index still
					// advances.
					if(point.getLatitudeE6() == 0 && point.getLongitudeE6() == 0) {
						point = new GeoPoint(AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude());
						
						if(point.getLatitudeE6() != 0 || point.getLongitudeE6() != 0) {
							AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));

							// destinationPoint takes metres and a bearing in degrees; for example,
							// 1000 m north of a point moves its latitude by about 0.009 degrees,
							// about 8993 E6 units.
							GeoPoint drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 90.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

							drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 180.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

							drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 270.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

							drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 0.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
						}
					} else {
						AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
	
						GeoPoint drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 90.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
	
						drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 180.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
	
						drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 270.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
	
						drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 0.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
					}
					
					distance++;
				}
				
				break;
				
			case POI:
				
				for (GeoPoint point : AppMain.locations)
					AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
				
				break;
			
			case PICTURE:
				
				// Track points at 0,0 are skipped here.
				for (GeoPoint point : AppMain.trackPoints) {
					if(point.getLatitudeE6() == 0 && point.getLongitudeE6() == 0)
						continue;
					 
					AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
				}
				
				break;
	
			case ROUTE:
				
				ArrayList itemLists = new ArrayList();
				
				// Each itemsByType value is a list of parallel lists, and index 0 holds the item's
				// geo points used for fitting.
				for(Integer i : AppMain.itemsByType.keySet()) {
					if(AppMain.itemsByType.get(i).size() != 0)
						itemLists.addAll((ArrayList) AppMain.itemsByType.get(i).get(0));
				}
				
				for (int i=0; i<itemLists.size(); i++) {
					AppMain.mapPoints.add(new android.graphics.Point(((GeoPoint) itemLists.get(i)).getLatitudeE6(), ((GeoPoint) itemLists.get(i)).getLongitudeE6()));
				}
				
				break;
	
			case FRIENDS:
				
				// Keys of friendImageResIds are used as keys into friendPositions; positions
				// missing or at exactly 0,0 are left out.
				for(int id : AppMain.friendImageResIds.keySet()) {
					if(AppMain.friendPositions != null && AppMain.friendPositions.get(id) != null) {
						if((AppMain.friendPositions.get(id).getLatitudeE6() != 0 || AppMain.friendPositions.get(id).getLongitudeE6() != 0)) { 
							AppMain.mapPoints.add(new android.graphics.Point((int)AppMain.friendPositions.get(id).getLatitudeE6(), (int)AppMain.friendPositions.get(id).getLongitudeE6()));
						}
					}
				}
				
				break;
				
			case MESSAGE:
				
				for (GeoPoint point : AppMain.friendPoints) {
					AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
				}
				
				break;
				
			case PARKEDCAR:
				
				// Only a set home position adds a point.
				if(AppMain.homePosition != null)
					AppMain.mapPoints.add(new android.graphics.Point(AppMain.homePosition.getLatitudeE6(), AppMain.homePosition.getLongitudeE6()));
				
				break;
				
			// Combines every category above, plus the downloaded route geometry, into one extent.
			case ALL:
				
				distance = 0;
				
				for (GeoPoint point : AppMain.searchResultPoints) {
					if(point.getLatitudeE6() == 0 && point.getLongitudeE6() == 0) {
						point = new GeoPoint(AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude());
						
						if(point.getLatitudeE6() != 0 || point.getLongitudeE6() != 0) {
							AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));

							GeoPoint drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 90.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

							drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 180.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

							drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 270.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

							drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 0.0);
							AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
						}
					} else {
						AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));

						GeoPoint drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 90.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

						drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 180.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

						drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 270.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

						drawingPoint = point.destinationPoint(AppMain.searchResultDistances.get(distance), 0.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
					}
					
					distance++;
				}
				
				
				for (GeoPoint point : AppMain.locations)
					AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
				 
				for (GeoPoint point : AppMain.trackPoints) {
					AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
				}
				
				for (GeoPoint point : AppMain.friendPoints) {
					AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
				}
				 
				// geoNotePoints is read under its own lock.
				synchronized (AppMain.geoNotePoints) {
                    for (GeoPoint point : AppMain.geoNotePoints) {
                        AppMain.mapPoints.add(new android.graphics.Point(point.getLatitudeE6(), point.getLongitudeE6()));
                    }
                }
				
				ArrayList itemLists2 = new ArrayList();
				
				for(Integer i : AppMain.itemsByType.keySet()) {
					if(AppMain.itemsByType.get(i).size() != 0)
						itemLists2.addAll((ArrayList) AppMain.itemsByType.get(i).get(0));
				}
				
				for (int i=0; i<itemLists2.size(); i++) {
					AppMain.mapPoints.add(new android.graphics.Point(((GeoPoint) itemLists2.get(i)).getLatitudeE6(), ((GeoPoint) itemLists2.get(i)).getLongitudeE6()));
				}
				
				for(int id : AppMain.friendImageResIds.keySet()) {
					if(AppMain.friendPositions != null && AppMain.friendPositions.get(id) != null) {
						if((AppMain.friendPositions.get(id).getLatitudeE6() != 0 || AppMain.friendPositions.get(id).getLongitudeE6() != 0)) { 
							AppMain.mapPoints.add(new android.graphics.Point((int)AppMain.friendPositions.get(id).getLatitudeE6(), (int)AppMain.friendPositions.get(id).getLongitudeE6()));
						}
					}
				}

				if(AppMain.homePosition != null)
					AppMain.mapPoints.add(new android.graphics.Point(AppMain.homePosition.getLatitudeE6(), AppMain.homePosition.getLongitudeE6()));
				
				break;
		}
	
		// Reset before fitting, so a later call without a new filter finds no points and returns
		// false.
		AppMain.filterMap = AppMain.MapFilter.NONE;
			
		// Fitting to a span ends follow mode, so refreshUi stops re-centering, and the main
		// activity redraws its follow buttons to match.
		if(AppMain.mapPoints.size() > 0) {
			AppMain.ready = false;
			
			if (RoutesService.mainActivity != null) {
				RoutesService.mainActivity.refreshFollowButtons();
			}
			
			// detect the current extent of displayed points
			left = Integer.MAX_VALUE; top = Integer.MAX_VALUE; right = Integer.MIN_VALUE; bottom = Integer.MIN_VALUE;

			// Because each Point holds latitude in x and longitude in y, left and right end up as
			// the minimum and maximum latitude, and top and bottom as the minimum and maximum
			// longitude.
			for (int i = 0; i < AppMain.mapPoints.size(); i++) {
				if(left >= AppMain.mapPoints.get(i).x) {
					left = AppMain.mapPoints.get(i).x;
				}
				
				if(top >= AppMain.mapPoints.get(i).y) {
					top = AppMain.mapPoints.get(i).y;
				}
				
				if(right <= AppMain.mapPoints.get(i).x) {
					right = AppMain.mapPoints.get(i).x;
				}
					
				if(bottom <= AppMain.mapPoints.get(i).y) {
					bottom = AppMain.mapPoints.get(i).y;
				}
			}
					
			// determine bounds
			bounds = new Rect(left, top, right, bottom);
						
			// With x holding latitude, bounds.height() is the longitude span and bounds.width()
			// the latitude span, so lonSpanE6 holds the latitude span and latSpanE6 the longitude
			// span; the +0.5 leaves these int values unchanged.
			int latSpanE6 = (int) (bounds.height() + 0.5);
			int lonSpanE6 = (int) (bounds.width() + 0.5);

			AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan() ... " + lonSpanE6 + " ... " + latSpanE6);
			
			this.mapController.zoomToSpan(lonSpanE6, latSpanE6);
			
			// The midpoints become latitude and longitude of the new center. For example, points
			// (52000000, 13000000) and (53000000, 14000000) give a center of 52500000, 13500000.
			center = new GeoPoint((left + right) / 2, (top + bottom) / 2);
			this.mapController.setCenter(center);
			
			mapView.invalidate();
			
			AppMain.mapPoints.clear();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Appends to AppMain.mapPoints, without clearing it first, every known point whose pixel
	 * position lies inside the current screen rectangle, using the same categories as the ALL
	 * filter. zoomToPoints consumes and clears the result.
	 */
	public void collectVisiblePoints() {
		Rect screenBounds = MapHelper.mapView.getProjection().getScreenRect();
		int distance = 0;

		android.graphics.Point point;
		
		for (org.osmdroid.util.GeoPoint pt : AppMain.searchResultPoints) {
			if(pt.getLatitudeE6() == 0 && pt.getLongitudeE6() == 0) {
				pt = new org.osmdroid.util.GeoPoint(AppMain.emptyLocation.getLatitude(), AppMain.emptyLocation.getLongitude());

				if(pt.getLatitudeE6() != 0 || pt.getLongitudeE6() != 0) {
					point = new android.graphics.Point();
					MapHelper.mapView.getProjection().toPixels(pt, point);
					
					// A search circle's four edge points are added only when its center is on
					// screen; the edges themselves are not tested.
					if(point.x >= screenBounds.left && point.x <= screenBounds.right && point.y >= screenBounds.top && point.y <= screenBounds.bottom) {
						AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));

						GeoPoint drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 90.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

						drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 180.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

						drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 270.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));

						drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 0.0);
						AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
					}
				}
			} else {
				point = new android.graphics.Point();
				MapHelper.mapView.getProjection().toPixels(pt, point);
				
				if(point.x >= screenBounds.left && point.x <= screenBounds.right && point.y >= screenBounds.top && point.y <= screenBounds.bottom) {
					AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
		
					GeoPoint drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 90.0);
					AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
		
					drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 180.0);
					AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
		
					drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 270.0);
					AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
		
					drawingPoint = pt.destinationPoint((float)AppMain.searchResultDistances.get(distance), 0.0);
					AppMain.mapPoints.add(new android.graphics.Point(drawingPoint.getLatitudeE6(), drawingPoint.getLongitudeE6()));
				}
			}
			
			distance++;
		}
		
		for (org.osmdroid.util.GeoPoint pt : AppMain.locations) {
			point = new android.graphics.Point();
			MapHelper.mapView.getProjection().toPixels(pt, point);
			
			// A point projected outside the screen rectangle on any side is skipped.
			if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
				continue;
			
			AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
		}
		
		for (GeoPoint pt : AppMain.trackPoints) {
			point = new android.graphics.Point();
			MapHelper.mapView.getProjection().toPixels(pt, point);
			
			if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
				continue;
			
			AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
		}
		
		for (GeoPoint pt : AppMain.friendPoints) {
			point = new android.graphics.Point();
			MapHelper.mapView.getProjection().toPixels(pt, point);

			if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
				continue;
			
			AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
		}
		
		synchronized (AppMain.geoNotePoints) {
            for (GeoPoint pt : AppMain.geoNotePoints) {
	            point = new android.graphics.Point();
	            MapHelper.mapView.getProjection().toPixels(pt, point);

	            if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
					continue;

	            AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
            }
        }
		
		ArrayList itemLists2 = new ArrayList();
		
		for(Integer i : AppMain.itemsByType.keySet()) {
			if(AppMain.itemsByType.get(i).size() != 0)
				itemLists2.addAll((ArrayList) AppMain.itemsByType.get(i).get(0));
		}
		
		// The route item geo points (index 0 of each itemsByType value) are rebuilt as GeoPoints
		// from their E6 values before projection.
		for (int i=0; i<itemLists2.size(); i++) {
			org.osmdroid.util.GeoPoint pt = new org.osmdroid.util.GeoPoint(((GeoPoint) itemLists2.get(i)).getLatitudeE6(), ((GeoPoint) itemLists2.get(i)).getLongitudeE6());
			
			point = new android.graphics.Point();
			MapHelper.mapView.getProjection().toPixels(pt, point);
			
			if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
				continue;
			
			AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
		}
		
		for(int id : AppMain.friendImageResIds.keySet()) {
			if(AppMain.friendPositions != null && AppMain.friendPositions.get(id) != null) {
				if((AppMain.friendPositions.get(id).getLatitudeE6() != 0 || AppMain.friendPositions.get(id).getLongitudeE6() != 0)) {
					GeoPoint pt = AppMain.friendPositions.get(id);
					
					point = new android.graphics.Point();
					MapHelper.mapView.getProjection().toPixels(pt, point);
					
					if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
						continue;
					
					AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
				}
			}
		}
		
		if(AppMain.homePosition != null) {
			GeoPoint pt = AppMain.homePosition;

			point = new android.graphics.Point();
			MapHelper.mapView.getProjection().toPixels(pt, point);
			
			// The home position is the last step, so returning here has the same effect as
			// skipping it.
			if(point.x < screenBounds.left || point.x > screenBounds.right || point.y < screenBounds.top || point.y > screenBounds.bottom)
				return;
			
			AppMain.mapPoints.add(new android.graphics.Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
		}
	}
	
	/**
	 * Fits the map to whatever AppMain.mapPoints already holds, for example the result of
	 * collectVisiblePoints, using the same extent logic as zoomToSpan. An empty list leaves the
	 * map and follow mode as they are.
	 */
	public void zoomToPoints() {
		
		Rect bounds;
			
		if(AppMain.mapPoints.size() > 0) {
			// As in zoomToSpan, fitting ends follow mode.
			AppMain.ready = false;
			
			if (RoutesService.mainActivity != null) {
				RoutesService.mainActivity.refreshFollowButtons();
			}
			
			// detect the current extent of displayed points
			int left = Integer.MAX_VALUE; int top = Integer.MAX_VALUE; int right = Integer.MIN_VALUE; int bottom = Integer.MIN_VALUE;

			for (int i = 0; i < AppMain.mapPoints.size(); i++) {
				if(left >= AppMain.mapPoints.get(i).x) {
					left = AppMain.mapPoints.get(i).x;
				}
				
				if(top >= AppMain.mapPoints.get(i).y) {
					top = AppMain.mapPoints.get(i).y;
				}
				
				if(right <= AppMain.mapPoints.get(i).x) {
					right = AppMain.mapPoints.get(i).x;
				}
					
				if(bottom <= AppMain.mapPoints.get(i).y) {
					bottom = AppMain.mapPoints.get(i).y;
				}
			}
					
			// determine bounds
			bounds = new Rect(left, top, right, bottom);
						
			int latSpanE6 = (int) (bounds.height() + 0.5);
			int lonSpanE6 = (int) (bounds.width() + 0.5);

			AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan() ... " + lonSpanE6 + " ... " + latSpanE6);
			
			this.mapController.zoomToSpan(lonSpanE6, latSpanE6);
			
			center = new GeoPoint((left + right) / 2, (top + bottom) / 2);
			this.mapController.setCenter(center);
			
			mapView.invalidate();
			
			AppMain.mapPoints.clear();
		}
	}
	
	/**
	 * A new intent to the running activity resets the label sizes and reapplies the configuration
	 * from that intent.
	 */
	@Override
	public void onNewIntent(Intent i)
	{
		resizeLabels();
		
		AppMain.setConfiguration(this, i);
		
		super.onNewIntent(i);
	}
	
	/**
	 * Reports only whether the GPS provider is enabled in system settings, not whether a fix
	 * exists.
	 */
	public static Boolean isGpsEnabled(Context context)
	{
		return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * setTextSize(float) uses scaled pixels, so these fixed sizes still follow the system font
	 * scale; speed and distance values are the largest at 20.
	 */
	public void resizeLabels() {
		((TextView) findViewById(R.id.tvAddress)).setTextSize(12);
		((TextView) findViewById(R.id.tvBearing)).setTextSize(9);
		
		((TextView) findViewById(R.id.tvAltitudeLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvAltitude)).setTextSize(9);
		
		((TextView) findViewById(R.id.tvRecordedLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvRecorded)).setTextSize(9);
		((TextView) findViewById(R.id.tvUploadedLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvUploaded)).setTextSize(9);
		((TextView) findViewById(R.id.tvTransmissionLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvTransmission)).setTextSize(9);
		
		((TextView) findViewById(R.id.tvLatitudeLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvLatitude)).setTextSize(9);
		((TextView) findViewById(R.id.tvLongitudeLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvLongitude)).setTextSize(9);
		
		((TextView) findViewById(R.id.tvInViewLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvInView)).setTextSize(9);
		((TextView) findViewById(R.id.tvInUseLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvInUse)).setTextSize(9);
		((TextView) findViewById(R.id.tvAccuracyLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvAccuracy)).setTextSize(9);
		((TextView) findViewById(R.id.tvIgnitionLabel)).setTextSize(9);
		((TextView) findViewById(R.id.tvIgnition)).setTextSize(9);
		
		((TextView) findViewById(R.id.tvSpeedLabel)).setTextSize(10);
		((TextView) findViewById(R.id.tvSpeed)).setTextSize(20);
		
		((TextView) findViewById(R.id.tvDistanceLabel)).setTextSize(10);
		((TextView) findViewById(R.id.tvDistance)).setTextSize(20);
	}
	
	/**
	 * Connects the zoom buttons: a tap zooms one step, a long press on zoom-in jumps to maximum
	 * zoom and resumes follow mode, and a long press on zoom-out fits everything known.
	 */
	public void setZoomListeners() {
		MapHelper.zoomInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MapHelper.mapView != null) {
					// The step is limited to the map's maximum zoom; the icons are updated either
					// way.
					if(MapHelper.mapView.getZoomLevel() < MapHelper.mapView.getMaxZoomLevel()) {
						MapHelper.this.mapController.setZoom(MapHelper.mapView.getZoomLevel()+1);
					}
					
					MapHelper.updateZoomButtons(MapHelper.mapView);
				}
			}
		});
		
		MapHelper.zoomInButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if(MapHelper.mapView != null) {
            		// Every touch event restarts the fade of the zoom controls. On ACTION_DOWN the
            		// pressed icon is shown, or the focused disabled icon when already at the
            		// limit.
            		MapHelper.zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(MapHelper.this));
            		
					if (event.getAction() == MotionEvent.ACTION_DOWN && MapHelper.mapView.getZoomLevel() == MapHelper.mapView.getMaxZoomLevel()) {
            			MapHelper.zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled_focussed"));
            		} else if (event.getAction() == MotionEvent.ACTION_DOWN && MapHelper.mapView.getZoomLevel() != MapHelper.mapView.getMaxZoomLevel()) {
            			MapHelper.zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_pressed"));
            		}
        		}
        		
        		// Returns false so the click and long-click listeners still receive the gesture.
        		return false; }
		});
		
		MapHelper.zoomInButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				if(MapHelper.mapView != null) {
		    		// Short 50 ms vibration as feedback for the long press.
		    		AppMain.vibrator.vibrate(50);
					MapHelper.this.mapController.setZoom(MapHelper.mapView.getMaxZoomLevel());
					
					updateZoomButtons(MapHelper.mapView);
					
					// Setting ready lets refreshUi resume following positions after this zoom.
					AppMain.ready = true;
					
					if(RoutesService.mainActivity != null) {
						RoutesService.mainActivity.refreshFollowButtons();
					}
				}
				
				return false;
			}
		});
		
		MapHelper.zoomOutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The click that follows a long press is consumed here only to clear the flag.
				if(suppressZoomOut == false) {
					if(MapHelper.mapView != null) {
						if(MapHelper.mapView.getZoomLevel() > MapHelper.mapView.getMinZoomLevel()) {
							MapHelper.this.mapController.setZoom(MapHelper.mapView.getZoomLevel()-1);
							zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
						}
						
						updateZoomButtons(MapHelper.mapView);
					}
				} else {
					suppressZoomOut = false;
				}
			}
		});
		
		MapHelper.zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if(MapHelper.mapView != null) {
            		MapHelper.zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(MapHelper.this));
            		
					if (event.getAction() == MotionEvent.ACTION_DOWN && MapHelper.mapView.getZoomLevel() == MapHelper.mapView.getMinZoomLevel()) {
            			MapHelper.zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled_focussed"));
            		} else if (event.getAction() == MotionEvent.ACTION_DOWN && MapHelper.mapView.getZoomLevel() != MapHelper.mapView.getMinZoomLevel()) {
            			MapHelper.zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_pressed"));
            		}
        		}
        		
        		return false; }
		});
		
		MapHelper.zoomOutButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				if(MapHelper.mapView != null) {
		    		AppMain.vibrator.vibrate(50);
		    		// The ALL filter makes zoomToSpan fit search circles, POIs, tracks, friends,
		    		// route geometry and home together.
		    		AppMain.filterMap = AppMain.MapFilter.ALL;
					zoomToSpan();
					
					updateZoomButtons(MapHelper.mapView);
					
					// The long-click listener returns false, so a click follows; this flag makes
					// the click handler ignore it instead of zooming out one more step.
					suppressZoomOut  = true;
				}
				
				return false;
			}
		});
	}
	
	/**
	 * Both icons are first reset to the enabled state, then the one matching the reached limit is
	 * shown as disabled; when minimum and maximum are equal, the minimum case is applied.
	 */
	public static void updateZoomButtons(final MapView mapView) {
		MapHelper.zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		MapHelper.zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		
		if(mapView.getZoomLevel() == mapView.getMinZoomLevel()) {
			MapHelper.zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
			MapHelper.zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled"));
		} else if(mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
			MapHelper.zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
			MapHelper.zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		}
	}
	
	/**
	 * Fits the map to the positions in AppMain.visibleFriendIds and falls back to the user's own
	 * position. Unlike the other fit methods, it leaves follow mode as it is, because refreshUi
	 * calls it while following.
	 */
	public Boolean zoomToFollow()
	{
		AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToFollow()");
		AppMain.mapPoints.clear();
	
		Rect bounds;
		
		for(int id : AppMain.visibleFriendIds) {
			// Id 0 stands for the user's own position. Other ids are mapped through
			// friendImageResIds to the key used in friendPositions, and positions at exactly 0,0
			// are left out.
			if(id == 0) {
				if(AppMain.lastGeoPoint != null)
					AppMain.mapPoints.add(new android.graphics.Point(AppMain.lastGeoPoint.getLatitudeE6(), AppMain.lastGeoPoint.getLongitudeE6()));
			} else {
				if(AppMain.friendImageResIds != null && AppMain.friendImageResIds.get(id) != null) {
					int friendId = AppMain.friendImageResIds.get(id);
					
					if(AppMain.friendPositions != null && AppMain.friendPositions.get(friendId) != null) {
						if((AppMain.friendPositions.get(friendId).getLatitudeE6() != 0 || AppMain.friendPositions.get(friendId).getLongitudeE6() != 0)) {
							AppMain.mapPoints.add(new android.graphics.Point((int) AppMain.friendPositions.get(friendId).getLatitudeE6(), (int) AppMain.friendPositions.get(friendId).getLongitudeE6()));
						}
					}
				}
			}
		}
		
		// With no usable friend position, only the own position is fitted; the span is then zero.
		if(AppMain.mapPoints.size() == 0 && AppMain.lastGeoPoint != null) {
			AppMain.mapPoints.add(new android.graphics.Point(AppMain.lastGeoPoint.getLatitudeE6(), AppMain.lastGeoPoint.getLongitudeE6()));
		}
		
		if(AppMain.mapPoints.size() > 0) {			
			if (RoutesService.mainActivity != null) {
				RoutesService.mainActivity.refreshFollowButtons();
			}
			
			// detect the current extent of displayed points
			int left = Integer.MAX_VALUE; int top = Integer.MAX_VALUE; int right = Integer.MIN_VALUE; int bottom = Integer.MIN_VALUE;

			for (int i = 0; i < AppMain.mapPoints.size(); i++) {
				if(left >= AppMain.mapPoints.get(i).x) {
					left = AppMain.mapPoints.get(i).x;
				}
				
				if(top >= AppMain.mapPoints.get(i).y) {
					top = AppMain.mapPoints.get(i).y;
				}
				
				if(right <= AppMain.mapPoints.get(i).x) {
					right = AppMain.mapPoints.get(i).x;
				}
					
				if(bottom <= AppMain.mapPoints.get(i).y) {
					bottom = AppMain.mapPoints.get(i).y;
				}
			}
					
			// determine bounds
			bounds = new Rect(left, top, right, bottom);
						
			int latSpanE6 = (int) (bounds.height() + 0.5);
			int lonSpanE6 = (int) (bounds.width() + 0.5);

			AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan() ... " + lonSpanE6 + " ... " + latSpanE6);
			
			this.mapController.zoomToSpan(lonSpanE6, latSpanE6);
			
			center = new GeoPoint((left + right) / 2, (top + bottom) / 2);
			this.mapController.setCenter(center);
			
			// postInvalidate requests the redraw without needing to be on the UI thread.
			mapView.postInvalidate();
			
			AppMain.mapPoints.clear();
			
			return true;
		}
		
		return false;
	}

	/**
	 * Renders, on a background thread, the route lines in AppMain.itemsByType and the downloaded
	 * geometry in AppMain.geoNotePoints into a bitmap the size of mapView, then publishes a copy
	 * as overlayBitmap with the given mapBounds and requests a redraw. Pixel positions come from
	 * the current projection, so the image matches the map view at render time.
	 */
	public static void drawRouteOverlay(final Context context, final Rect mapBounds, final float scale, final Paint speedPaint,
			final Paint routePaint, final Paint labelPaintOutline, final boolean useScaleDependentDecoration, final Bitmap endpointDecoration, 
			final Bitmap audioPoiDecoration, final Bitmap arrowDecoration, final Bitmap trackDecoration, final Bitmap audioRouteDecoration,
			final Paint geoNotePaint) {
		
		// A render already in progress makes this call return without drawing.
		if(drawingOverlay)
			return;
		
		if(AppMain.itemsByType.size() > 0 || AppMain.geoNotePoints.size() > 0) {
			
			new Thread(new Runnable() {
                @Override
                public void run() {
			
					drawingOverlay = true;
					
					try {
						// Center alignment is set on the caller's paints, so labels are centered
						// over their markers.
						routePaint.setTextAlign(Paint.Align.CENTER);
						labelPaintOutline.setTextAlign(Paint.Align.CENTER);
						
						Bitmap finalBitmapEdit = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(),
																		Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(finalBitmapEdit);
						canvas.save();
			
						Point finalPointEdit = new Point(), finalPointEdit2 = new Point();
						Rect rec = new Rect(0, 0, 0, 0);
						// Projected pixels are in the map's full pixel space; subtracting the
						// screen rectangle's left and top edges converts them to bitmap
						// coordinates.
						Rect screenBounds = mapView.getProjection().getScreenRect();
			
						ArrayList<Object> itemLists;
			
						int currentItemType;
						
						if(AppMain.itemsByType.size() > 0) {
							
							for(Integer i : AppMain.itemsByType.keySet()) {
					
								itemLists = AppMain.itemsByType.get(i);
								
								if(itemLists.size() > 0) {
									// Each item holds parallel lists: 0 geo points, 1 points to
									// draw, 2 type codes, 3 bearings, 4 speeds and 5 labels, all
									// indexed by the same j.
									ArrayList itemGeoPoints = (ArrayList) itemLists.get(0);
									ArrayList itemPoints = (ArrayList) itemLists.get(1); 
									ArrayList<Integer> itemTypes = (ArrayList<Integer>) itemLists.get(2);
									ArrayList<Float> itemBearings = (ArrayList<Float>) itemLists.get(3);
									ArrayList<Float> itemSpeeds = (ArrayList<Float>) itemLists.get(4);
									ArrayList<String> itemLabels = (ArrayList<String>) itemLists.get(5);
									
									// About ten arrows per item, for example 57 points gives an
									// interval of 5 and arrows at j = 0, 5, 10 and so on; with
									// fewer than 10 points the interval is 0 and no arrows are
									// drawn.
									int arrowInterval = itemPoints.size() / 10;
					
									for (int j = 0; j < itemPoints.size() - 1; j++) {
										mapView.getProjection().toPixels((org.osmdroid.api.IGeoPoint) itemPoints.get(j), finalPointEdit);
										mapView.getProjection().toPixels((org.osmdroid.api.IGeoPoint) itemPoints.get(j + 1), finalPointEdit2);
					
										// The segment's bounding box, built from the smaller and
										// larger coordinates of its two ends, is tested against
										// the screen so that off-screen segments are skipped.
										rec.set(finalPointEdit.x < finalPointEdit2.x ? finalPointEdit.x
												: finalPointEdit2.x, finalPointEdit.y < finalPointEdit2.y ? finalPointEdit.y
												: finalPointEdit2.y, finalPointEdit.x > finalPointEdit2.x ? finalPointEdit.x
												: finalPointEdit2.x, finalPointEdit.y > finalPointEdit2.y ? finalPointEdit.y
												: finalPointEdit2.y);
					
										boolean test = Rect.intersects(screenBounds, rec);
					
										if (test == true) {
											finalPointEdit.x = finalPointEdit.x - screenBounds.left;
											finalPointEdit.y = finalPointEdit.y - screenBounds.top;
											finalPointEdit2.x = finalPointEdit2.x - screenBounds.left;
											finalPointEdit2.y = finalPointEdit2.y - screenBounds.top;
					
											// Each segment is colored from the speed recorded at
											// its first point.
											speedPaint.setColor(AppMain.getSpeedColor(itemSpeeds.get(j)));
											
											canvas.drawLine(finalPointEdit.x, finalPointEdit.y, finalPointEdit2.x,
													finalPointEdit2.y, speedPaint);
					
											currentItemType = itemTypes.get(j);
											// Type 3 gets the endpoint marker and type 4 the audio
											// POI marker; any other type may get a direction arrow
											// rotated by its bearing.
											if (currentItemType == 3) {
												if(useScaleDependentDecoration == true) {
													// Labels are drawn twice at the same spot, first
													// with the fill paint and then with the outline
													// paint, and only when scale-dependent decoration is
													// on.
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - endpointDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - endpointDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(endpointDecoration, finalPointEdit.x
														- endpointDecoration.getWidth() / 2 + scale / 2f * 10.0f,
														finalPointEdit.y - endpointDecoration.getHeight() + scale / 2f * 10.0f,
														null);
					
											} else if (currentItemType == 4) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - audioPoiDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - audioPoiDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(audioPoiDecoration, finalPointEdit.x
														- audioPoiDecoration.getWidth() / 2 + (scale * 5.0f),
														finalPointEdit.y - audioPoiDecoration.getHeight() + (scale * 5.0f),
														null);
											} else {
												if (arrowInterval != 0 && j % arrowInterval == 0) {
													Bitmap drawBmp;
													android.graphics.Matrix matrix = new android.graphics.Matrix();
													matrix.postRotate(itemBearings.get(j).floatValue());
													
													// The arrow bitmap is rotated into a new bitmap for
													// each arrow drawn.
													drawBmp = Bitmap.createBitmap(arrowDecoration, 0, 0,
														arrowDecoration.getWidth(), arrowDecoration.getHeight(), matrix,
														true);
													
													canvas.drawBitmap(
															drawBmp,
															finalPointEdit.x - drawBmp.getWidth() / 2
                                                                    - ((scale-2.0f) * 10.0f), 
															finalPointEdit.y - drawBmp.getHeight() / 2
                                                                    - ((scale-2.0f) * 10.0f), 
															null);
					
												}
											}
					
											currentItemType = itemTypes.get(j+1);
											// The second point of a segment is decorated only when
											// it is the item's last point, so interior points are
											// not decorated twice by consecutive segments.
											if (currentItemType == 3 && j+1 == itemPoints.size() - 1) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - endpointDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - endpointDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(endpointDecoration, finalPointEdit2.x
														- endpointDecoration.getWidth() / 2 + (scale * 5.0f),
														finalPointEdit2.y - endpointDecoration.getHeight() + (scale * 5.0f),
														null);
											} else if (currentItemType == 4 && j+1 == itemPoints.size() - 1) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - audioPoiDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - audioPoiDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(audioPoiDecoration, finalPointEdit2.x
														- audioPoiDecoration.getWidth() / 2 + (scale * 5.0f),
														finalPointEdit2.y - audioPoiDecoration.getHeight() + (scale * 5.0f),
														null);
											}
					
											currentItemType = itemTypes.get(j);
											// Types 1 and 2 place track and audio-route markers
											// with their bottom center on the point.
											if (currentItemType == 1) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - trackDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - trackDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(trackDecoration, finalPointEdit.x
														- trackDecoration.getWidth() / 2, finalPointEdit.y
														- trackDecoration.getHeight(), null);
					
											} else if (currentItemType == 2) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - audioRouteDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j), finalPointEdit.x,
															finalPointEdit.y - audioRouteDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(audioRouteDecoration, finalPointEdit.x
														- audioRouteDecoration.getWidth() / 2, finalPointEdit.y
														- audioRouteDecoration.getHeight(), null);
					
											}
											currentItemType = itemTypes.get(j+1);
											if (currentItemType == 1 && j+1 == itemPoints.size() - 1) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - trackDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - trackDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(trackDecoration, finalPointEdit2.x
														- trackDecoration.getWidth() / 2, finalPointEdit2.y
														- trackDecoration.getHeight(), null);
											} else if (currentItemType == 2 && j+1 == itemPoints.size() - 1) {
												if(useScaleDependentDecoration == true) {
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - audioRouteDecoration.getHeight() - 5, routePaint);
													canvas.drawText(itemLabels.get(j+1), finalPointEdit2.x,
															finalPointEdit2.y - audioRouteDecoration.getHeight() - 5, labelPaintOutline);
												}
												
												canvas.drawBitmap(audioRouteDecoration, finalPointEdit2.x
														- audioRouteDecoration.getWidth() / 2, finalPointEdit2.y
														- audioRouteDecoration.getHeight(), null);
					
											}
					
										}
									}
								}
							}
					
						}

						// Consecutive visible segments of the downloaded route are joined into one
						// Path. When a segment is off-screen, the path built so far is drawn and
						// reset, so no line is drawn across the hidden part.
						if(AppMain.geoNotePoints.size() > 0) {
							Point routeFinalPointEdit = new Point(), routeFinalPointEdit2 = new Point();
							Rect routeRec = new Rect(0, 0, 0, 0);
							int routeGeoNotePointsTotal = AppMain.geoNotePoints.size();
							Path routePath = new Path();
							
							for (int i = 0; i < routeGeoNotePointsTotal - 1; i++) {
								mapView.getProjection().toPixels(AppMain.geoNotePoints.get(i), routeFinalPointEdit);
								mapView.getProjection().toPixels(AppMain.geoNotePoints.get(i + 1), routeFinalPointEdit2);
								
								routeRec.set(routeFinalPointEdit.x < routeFinalPointEdit2.x ? routeFinalPointEdit.x : routeFinalPointEdit2.x, routeFinalPointEdit.y < routeFinalPointEdit2.y ? routeFinalPointEdit.y : routeFinalPointEdit2.y, routeFinalPointEdit.x > routeFinalPointEdit2.x ? routeFinalPointEdit.x
										: routeFinalPointEdit2.x, routeFinalPointEdit.y > routeFinalPointEdit2.y ? routeFinalPointEdit.y : routeFinalPointEdit2.y);
								 
								boolean routeTest = Rect.intersects(screenBounds, routeRec);
								 
								if (routeTest) {
									routeFinalPointEdit.x = routeFinalPointEdit.x - screenBounds.left;
									routeFinalPointEdit.y = routeFinalPointEdit.y - screenBounds.top;
									routeFinalPointEdit2.x = routeFinalPointEdit2.x - screenBounds.left;
									routeFinalPointEdit2.y = routeFinalPointEdit2.y - screenBounds.top;
									
									// The audio-route marker marks the route's last point, and
									// only when the final segment is on screen.
									if (i == routeGeoNotePointsTotal - 2) {
										canvas.drawBitmap(audioRouteDecoration, routeFinalPointEdit2.x - audioRouteDecoration.getWidth() / 2 + scale * 5.0f, routeFinalPointEdit2.y - audioRouteDecoration.getHeight() + scale * 5.0f, null);
									}
									
									if(routePath.isEmpty() == true) {
										routePath.moveTo(routeFinalPointEdit.x, routeFinalPointEdit.y);
										routePath.lineTo(routeFinalPointEdit2.x, routeFinalPointEdit2.y);
									} else {
										routePath.lineTo(routeFinalPointEdit.x, routeFinalPointEdit.y);
										routePath.lineTo(routeFinalPointEdit2.x, routeFinalPointEdit2.y);
									}
								} else {
									if(routePath.isEmpty() == false) {
										canvas.drawPath(routePath, geoNotePaint);
										routePath.reset();
									}
								}
							}
							
							// Draws whatever visible run is still pending after the loop.
							canvas.drawPath(routePath, geoNotePaint);
							routePath.reset();
						}
					
						canvas.restore();
					
						if(MapHelper.overlayBitmap != null)
							MapHelper.overlayBitmap = null;
						
						// A copy of the finished bitmap is published, together with the bounds it
						// was rendered for.
						MapHelper.overlayBitmap = Bitmap.createBitmap(finalBitmapEdit);
						MapHelper.overlayBounds = mapBounds;
						
						if(MapHelper.mapView != null) {
							MapHelper.mapView.postInvalidate();
						}
						
					} catch(Exception e) {
						AppMain.logException(e);
					} catch(OutOfMemoryError e) {
						AppMain.logException(e);
						
						System.gc();
						
						drawRouteOverlay(context, mapBounds, scale, speedPaint, routePaint, labelPaintOutline, useScaleDependentDecoration, endpointDecoration, audioPoiDecoration, arrowDecoration, trackDecoration, audioRouteDecoration,
								geoNotePaint);
					} finally {
						// Cleared after every outcome so the next call can render again.
						drawingOverlay = false;
					}
					
                }
            }).start();
		} else {
			// With no item lines and no route geometry, the published image and its bounds are
			// dropped.
			MapHelper.overlayBitmap = null;
			MapHelper.overlayBounds = null;
		}
	}

	/**
	 * Runs every 10 s once started. Tile downloading is turned off when the map is disabled, or
	 * when the wifi-only setting is on and isNetworkConnected2 reports false, and turned on
	 * otherwise.
	 */
	class MapUpdateHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The preference and network checks run on a new thread, not on the handler's thread.
			new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					if(AppMain.preferences.getBoolean("toggle_dontusemap", false) == true || (AppMain.preferences.getBoolean("toggle_wifiData", false) == true && AppMain.isNetworkConnected2(MapHelper.this) == false)) {
						if(MapHelper.mapView != null) {
							MapHelper.mapView.setUseDataConnection(false);
						}
					} else {
						if(MapHelper.mapView != null) {
							MapHelper.mapView.setUseDataConnection(true);
						}
					}
					
					// Each tick schedules the next one, which keeps the loop running until
					// onDestroy removes the pending message.
					mapUpdateHandler.scheduleUpdate(10000);
				}
			}).start();
		}

		public void scheduleUpdate(long delayMillis)
		{
			// Removing the pending message first leaves at most one queued tick, however often
			// this is called.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	
	/**
	 * Inner class, so each message calls requestRoutePath on the activity instance that created
	 * this handler.
	 */
	public class RoutePathHandler extends Handler
    {   
        @Override
        public void handleMessage(Message msg)
        {   
        	requestRoutePath();
        }
        
        public void scheduleRoutePath(long delay)
        {
            // Replaces any pending request, so only the latest schedule counts.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }
	
	private void copyRouteList(ArrayList<AppMain.MapItem> items)
	{
		ArrayList<AppMain.MapItem> copyItems = new ArrayList<AppMain.MapItem>();
		
		for (AppMain.MapItem item : items) {
			copyItems.add(item);
		}
	}
	
    /**
     * Adds, updates or removes the scale bar according to the toggle_displayscalebar preference,
     * with metric or imperial units taken from the unit preference.
     */
    public void toggleScaleBar()
    {
        
        if(AppMain.preferences.getBoolean("toggle_displayscalebar", false) == true) {
            
            // Offsets and line width scale with density divided by 1.5; for example, density 3.0
            // gives an offset of 20 by 60 pixels and a line width of 4.
            float scale = getResources().getDisplayMetrics().density;
            boolean scaleBarExists = false;
            
            // check to see if scalebar is in overlays
            for (Overlay currentOverlay : mapView.getOverlays())
            {
        
                if (currentOverlay instanceof ScaleBarOverlay)
                {
                    ScaleBarOverlay sbo = (ScaleBarOverlay)currentOverlay;
                    // An existing scale bar only gets its units updated, so repeated calls never
                    // add a second one.
                    scaleBarExists = true;
        
                    if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
						sbo.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
        
					} else {
						sbo.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
                    }
                    break;
                }
            }
            
            if (scaleBarExists == false)
            {
                
                ScaleBarOverlay sbo2 = new ScaleBarOverlay(mapView);
                sbo2.setScaleBarOffset((int)(10.0f * scale / 1.5), (int)(30.0f * scale / 1.5));
                
                sbo2.setLineWidth((int)(scale * 2.0f / 1.5));
                
                if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
					sbo2.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
				} else {
					sbo2.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
				}
                
                mapView.getOverlays().add(sbo2);
            }
        } else {
            for (Overlay currentOverlay : mapView.getOverlays())
            {
                
                if (currentOverlay instanceof ScaleBarOverlay)
                {
                    // The loop stops right after the removal, so it does not continue over the
                    // changed overlay list; only the first scale bar found is removed.
                    mapView.getOverlays().remove(currentOverlay);
                    break;
                }
            }
        }
    }

}
// end of class
