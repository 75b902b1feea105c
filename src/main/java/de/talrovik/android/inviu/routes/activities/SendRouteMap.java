/*
 * Shows one stored route on an osmdroid map and lets the user share a snapshot of it with a text
 * message. onCreate sets up the map and overlay, reads the route id from the launching intent and
 * loads that route's rows into the shared AppMain.itemsByType map. It then queues zoomToSpan,
 * which reads the first list back out of itemsByType and fits the map to those points. The send
 * button hides the zoom controls and builds a title and message from the Route row, then captures
 * the map into a MediaStore image and passes both to a share chooser.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteOverlay;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SendRouteMap extends Activity {

	MapView mapView;
	IMapController mapController;

	ImageView zoomInView;
	ImageView zoomOutView;
	/**
	 * Static, so it refers to the zoom holder of the most recently created instance; the send
	 * handler hides it before the map is captured.
	 */
	public static LinearLayout zoomControls;

	/**
	 * Id of the Route row on display, read from the "routeId" intent extra; it stays 0 until
	 * onCreate reads it.
	 */
	int routeId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Configuration is applied with the launch intent before super.onCreate runs.
		AppMain.setConfiguration(this, getIntent());
		super.onCreate(savedInstanceState);

		// Main layout
		setContentView(R.layout.sendroutemap);
		setTitle(AppMain.getLocaleManager().getString("sendroutemap_title"));

		// Map view setup
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setTag("mapView");
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);

		if (Main.initDone) {
			mapView.setTileSource(new XYTileSource("RouteMaps", 0, 18, 256, ".png", new String[] { "https://tile.maps.example/osm/" }));
		} else {
			mapView.setTileSource(new XYTileSource("RouteMaps", 0, 18, 256, ".png", new String[] { "https://tile.maps.example/osm/" }));
		}

		// Map controller
		mapController = mapView.getController();
		// Zoom 15 is only a starting level; the queued zoomToSpan replaces it when the route has
		// points.
		mapController.setZoom(15);

		// Route overlay
		RouteOverlay routeOverlay = new RouteOverlay(this);
		// With no overlays yet the route overlay is appended; otherwise it is written into index 1
		// instead of being added.
		if (mapView.getOverlays().size() == 0) mapView.getOverlays().add(routeOverlay);
		else mapView.getOverlays().set(1, routeOverlay);

		mapView.invalidate();

		// Zoom buttons
		zoomControls = (LinearLayout) findViewById(R.id.zoomHolder);
		zoomInView = (ImageView) findViewById(R.id.ivZoomIn);
		zoomInView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));

		zoomOutView = (ImageView) findViewById(R.id.ivZoomOut);
		zoomOutView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));

		setupZoomListeners();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Extras are read without a null check, so callers must start this activity with an int
		// "routeId" extra; getInt gives 0 when a present bundle lacks the key.
		routeId = extras.getInt("routeId");

		loadRoute(routeId);

		// Fitting is queued on the map view so it runs after onCreate returns, once the layout
		// pass has had a chance to size the map.
		mapView.post(new Runnable() {
			@Override
			public void run() {
				zoomToSpan();
			}
		});

		final Button buttonCancel = (Button) findViewById(R.id.btnCancel);
		buttonCancel.setText(AppMain.getLocaleManager().getString("sendroutemap_cancel"));
		buttonCancel.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		final Button buttonSend = (Button) findViewById(R.id.btnSend);
		buttonSend.setText(AppMain.getLocaleManager().getString("sendroutemap_send"));
		buttonSend.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		buttonSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Hide zoom control buttons before taking screenshot
				zoomControls.clearAnimation();
				// The running fade from the touch listeners is cleared first, then GONE takes the
				// buttons out of the layout before captureMapImage draws the holder.
				zoomControls.setVisibility(View.GONE);
				SimpleDateFormat dateFormat;
				// The "list_language" preference, falling back to the device language, picks the
				// format; only "en" gets year-first dates.
				if (AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage()).equals("en"))
					dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
				else
					dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

				String title = "";
				String name = "";
				String nameMessage = "";
				String dateStart = "";
				String dateEnd = "";

				// Only the first matching row is read; with no row, name and both dates stay empty
				// strings.
				Cursor cursor = RoutesService.database.query("SELECT * FROM Route WHERE ID=" + routeId);

				if (cursor != null) {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						name = cursor.getString(cursor.getColumnIndex("name"));
						// Dates are stored in seconds and Date expects milliseconds, so 1,000
						// stored seconds become 1,000,000 ms.
						dateStart = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("startDate")) * 1000));
						dateEnd = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("endDate")) * 1000));
					}
					cursor.close();
				}

				// An empty name gives no name sentence and a title of title_1 alone; otherwise the
				// title is title_1 + title_2 + name.
				if (!name.equals("")) nameMessage = AppMain.getLocaleManager().getFormattedString("route_send_message_withname", null, name);
				if (name.equals("")) title = AppMain.getLocaleManager().getString("route_send_title_1");
				else title = AppMain.getLocaleManager().getString("route_send_title_1") + AppMain.getLocaleManager().getString("route_send_title_2") + name;
				String message = AppMain.getLocaleManager().getFormattedString(
						"route_send_message",
						null,
						nameMessage,
						dateStart + " - " + dateEnd,
						AppMain.getLocaleManager().getString("app_name"),
						AppMain.getLocaleManager().getString("download_link"));

				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				// Lets the app chosen in the chooser read the image content URI attached below.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				i.putExtra(Intent.EXTRA_TITLE, title);
				i.putExtra(Intent.EXTRA_SUBJECT, title);
				i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
				// A null path means capture or storage failed; the intent then carries text only
				// and no MIME type is set.
				String path = captureMapImage();

				if (path != null) {
					i.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
					i.setType("image/jpeg");
				}

				startActivity(Intent.createChooser(i, AppMain.getLocaleManager().getString("sendmapimage")));

				// The chooser runs as its own activity, so this one can finish straight after
				// starting it.
				finish();
			}

		});

	}

	@Override
	protected void onStart() {
		// The keep-screen-on setting from "toggle_screenstate" is applied each time the activity
		// becomes visible, defaulting to off.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));
		super.onStart();
	}

	private void loadRoute(int routeId) {
		int selectedId = routeId;

		// Configuration is applied again here, this time with no intent.
		AppMain.setConfiguration((Activity) this, (Intent) null);

		// The shared map is cleared so that zoomToSpan sees only this route.
		AppMain.itemsByType.clear();
		ArrayList<Object> list;
		list = new ArrayList<Object>();

		ArrayList<GeoPoint> justDataPoints;
		ArrayList<GeoPoint> justGPSPoints;
		ArrayList<Integer> justDataType;
		ArrayList<Float> justDataAngle;
		ArrayList<Float> justDataSpeed;
		ArrayList<String> justDataTime;

		// Rows are ordered by sat_time so the point lists follow the track in time order.
		Cursor cursor = RoutesService.database.query("select * from RouteData" + " where " + "routeId" + "=" + Integer.toString(selectedId) + " order by sat_time");
		if (cursor != null) {

			if (cursor.getCount() != 0) {

				justDataPoints = new ArrayList<GeoPoint>();
				justGPSPoints = new ArrayList<GeoPoint>();
				justDataType = new ArrayList<Integer>();
				justDataAngle = new ArrayList<Float>();
				justDataSpeed = new ArrayList<Float>();
				justDataTime = new ArrayList<String>();

				cursor.moveToFirst();

				float minSpeed = Integer.MAX_VALUE;
				float maxSpeed = Integer.MIN_VALUE;
				do {

					if (cursor.getFloat(cursor.getColumnIndex("speed")) < minSpeed) minSpeed = cursor.getFloat(cursor.getColumnIndex("speed"));
					if (cursor.getFloat(cursor.getColumnIndex("speed")) > maxSpeed) maxSpeed = cursor.getFloat(cursor.getColumnIndex("speed"));
					float speed = cursor.getFloat(cursor.getColumnIndex("speed"));

					// Degrees are scaled by 10e5, which is 1,000,000, into E6 integers; 52.5
					// becomes 52500000, and the int cast drops any remaining fraction.
					justDataPoints.add(new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 10e5), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 10e5)));
					justGPSPoints.add(new GeoPoint((int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 10e5), (int) (cursor.getDouble(cursor.getColumnIndex("lng")) * 10e5)));
					justDataType.add(cursor.getInt(cursor.getColumnIndex("status")));
					justDataAngle.add(cursor.getFloat(cursor.getColumnIndex("angle")));
					justDataSpeed.add(cursor.getFloat(cursor.getColumnIndex("speed")));
					// sat_time is also in seconds; each point's time is kept as text such as
					// "05.03.2020 9:07:42".
					justDataTime.add(new SimpleDateFormat("dd.MM.yyyy H:mm:ss").format(new Date(cursor.getLong(cursor.getColumnIndex("sat_time")) * 1000)));

				} while (cursor.moveToNext());

				// The six lists are stored in a fixed order; zoomToSpan depends on index 0 holding
				// the GeoPoints.
				list.add(justDataPoints);
				list.add(justGPSPoints);
				list.add(justDataType);
				list.add(justDataAngle);
				list.add(justDataSpeed);
				list.add(justDataTime);
			}
		}
		// Without any rows the list stays empty but is still stored under routeId, and zoomToSpan
		// then leaves the map unchanged.
		cursor.close();

		// Because the map was cleared above, this becomes its only entry, even when the list is
		// empty.
		AppMain.itemsByType.put(routeId, list);
	}

	protected void zoomToSpan() {

		AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan()");

		ArrayList<GeoPoint> geoPoints = null;
		AppMain.mapPoints.clear();
		// If several keys held non-empty lists, the last one visited would win; after loadRoute
		// there is only one.
		for (Integer key : AppMain.itemsByType.keySet()) {
			if (AppMain.itemsByType.get(key).size() != 0) geoPoints = (ArrayList<GeoPoint>) AppMain.itemsByType.get(key).get(0);
		}

		if (geoPoints != null) {
			for (int i = 0; i < geoPoints.size(); i++) {
				// Each Point keeps latitude E6 in x and longitude E6 in y, which the bounds code
				// below relies on.
				AppMain.mapPoints.add(new Point(geoPoints.get(i).getLatitudeE6(), geoPoints.get(i).getLongitudeE6()));
			}
		}

		if (AppMain.mapPoints.size() > 0) {

			AppMain.ready = false;

			int minY = java.lang.Integer.MAX_VALUE;
			int maxY = java.lang.Integer.MIN_VALUE;
			int minX = java.lang.Integer.MAX_VALUE;
			int maxX = java.lang.Integer.MIN_VALUE;

			for (int i = 0; i < AppMain.mapPoints.size(); i++) {
				// The bounds need one pass; points (52500000, 13400000) and (52510000, 13420000)
				// give minX 52500000, maxX 52510000, minY 13400000 and maxY 13420000.
				if (minX >= AppMain.mapPoints.get(i).x) minX = AppMain.mapPoints.get(i).x;
				if (minY >= AppMain.mapPoints.get(i).y) minY = AppMain.mapPoints.get(i).y;
				if (maxX <= AppMain.mapPoints.get(i).x) maxX = AppMain.mapPoints.get(i).x;
				if (maxY <= AppMain.mapPoints.get(i).y) maxY = AppMain.mapPoints.get(i).y;
			}

			int lowlat = 0, lowlon = 0, highlat = 0, highlon = 0;

			// Points hold latitude in x and longitude in y
			lowlat = minX;
			lowlon = minY;
			highlat = maxX;
			highlon = maxY;

			AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan() ... " + (highlat - lowlat) + " ... " + (highlon - lowlon));

			// Spans are passed in E6 units, latitude first; the example above gives 10000 by
			// 20000.
			mapController.zoomToSpan(highlat - lowlat, highlon - lowlon);

			// The integer midpoint of the example is (52505000, 13410000); the sums cannot
			// overflow, since valid E6 latitudes and longitudes add to at most 360,000,000 in
			// magnitude.
			GeoPoint calculatedCenter = new GeoPoint((highlat + lowlat) / 2, (highlon + lowlon) / 2);

			mapController.setCenter(calculatedCenter);
			mapController.setCenter(new GeoPoint((highlat + lowlat) / 2, (highlon + lowlon) / 2));

			// Requests a new layout of the map view after the zoom and center change.
			mapView.forceLayout();

		}
		// mapPoints is shared through AppMain, so it is emptied for the next user.
		AppMain.mapPoints.clear();
	}

	protected void setupZoomListeners() {
		zoomInView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// One step in, only while below the maximum; the icons are then refreshed to match
				// the new level.
				if (mapView.getZoomLevel() < mapView.getMaxZoomLevel()) mapController.setZoom(mapView.getZoomLevel() + 1);
				updateZoomButtons();
			}
		});
		zoomInView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Every touch restarts the fade-out, and returning false leaves the event to the
				// click and long-click listeners.
				zoomControls.startAnimation(RoutesOverlay.createFadeOutAnimation(SendRouteMap.this));
				if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMaxZoomLevel())
					zoomInView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled_focussed"));
				else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMaxZoomLevel())
					zoomInView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_pressed"));
				return false;
			}
		});
		zoomInView.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// A long press jumps straight to the maximum zoom; returning true consumes it, so
				// no plain click follows.
				mapController.setZoom(mapView.getMaxZoomLevel());
				updateZoomButtons();
				return true;
			}
		});

		zoomOutView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mapView.getZoomLevel() > mapView.getMinZoomLevel()) {
					mapController.setZoom(mapView.getZoomLevel() - 1);
					zoomInView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
				}
				updateZoomButtons();
			}
		});
		zoomOutView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				zoomControls.startAnimation(RoutesOverlay.createFadeOutAnimation(SendRouteMap.this));
				if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMinZoomLevel())
					zoomOutView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled_focussed"));
				else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMinZoomLevel())
					zoomOutView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_pressed"));
				return false;
			}
		});
		zoomOutView.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// A long press on zoom-out sets the filter to ALL and refits the map to the whole
				// route.
				AppMain.filterMap = AppMain.MapFilter.ALL;
				zoomToSpan();
				updateZoomButtons();
				return true;
			}
		});
	}

	/**
	 * Both icons are reset first, then at most one is disabled; the minimum check comes first, so
	 * if the minimum and maximum levels were equal, only zoom-out would show as disabled.
	 */
	private void updateZoomButtons() {
		zoomInView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		zoomOutView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		if (mapView.getZoomLevel() == mapView.getMinZoomLevel()) zoomOutView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled"));
		else if (mapView.getZoomLevel() == mapView.getMaxZoomLevel()) zoomInView.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
	}

	public String captureMapImage() {
		String path = null;

		try {
			Bitmap bitmap = null;
			if (mapView.isShown()) {

				// RGB_565 uses two bytes per pixel, so a 1080 by 1920 map needs about 4 MB; the
				// canvas takes the size of the map view but is drawn from mapHolder.
				bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.RGB_565);
				RelativeLayout mapHolder = (RelativeLayout) findViewById(R.id.mapHolder);
				Canvas canvas = new Canvas(bitmap);
				mapHolder.draw(canvas);

			}

			// insertImage returns the new image's content URI as a string, or null; the current
			// time in milliseconds keeps each title distinct.
			path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "RouteMaps_" + new Date().getTime(), AppMain.getLocaleManager().getString("app_name"));

		} catch (Exception e) {
			Log.e(getClass().getName(), "Error conversion mapview to image", e);
			AppMain.logException(e);
		} catch (OutOfMemoryError e) {
			Log.e(getClass().getName(), "Error conversion mapview to image", e);
			AppMain.logException(e);
		}

		return path;
	}
}
