/*
 * Shows the speed-colour legend for recorded routes beside a map of one route, together with that
 * route's minimum, maximum and average speed. onCreate picks a landscape or portrait layout and
 * calls setupViews, which fills every label and icon through the locale manager, sets up the map
 * and zoom buttons, and writes the colour thresholds from preferences. It then loads the route
 * named by the "routeId" intent extra. loadRouteSpeeds stores that route's points in the shared
 * AppMain.itemsByType map, and zoomToSpan, posted to run later, reads them back to fit the map to
 * the route. A configuration change re-inflates the layout and repeats all of setupViews,
 * including the database load.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteOverlay;
import de.talrovik.android.inviu.routes.RoutesOverlay;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SpeedLegend extends Activity {

	IMapController mapController;
	MapView mapView;
	/**
	 * Static, so it holds the zoom layout of the most recently set-up instance; both touch
	 * listeners restart a fade-out animation on it with every press.
	 */
	public static LinearLayout zoomHolder;
	ImageView zoomInButton;
	ImageView zoomOutButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The app configuration is applied from the launching intent before super.onCreate and
		// before any layout is inflated or locale string is read.
		AppMain.setConfiguration(this, this.getIntent());
		super.onCreate(savedInstanceState);

		this.setTitle(AppMain.getLocaleManager().getString("app_name"));

		Display display = this.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		int height = display.getHeight();
		// The layout follows the current screen shape, so a 1280 x 720 display gets the landscape
		// layout and 720 x 1280 gets the portrait one.
		if (width > height){
			this.setContentView(R.layout.speedlegend_landscape);
		}
		else{
			this.setContentView(R.layout.speedlegend_portrait);
		}
		this.setupViews();
	}

	/**
	 * Every lookup here runs against whichever layout was set last, so this must follow
	 * setContentView; it runs again after each re-inflation in onConfigurationChanged.
	 */
	private void setupViews() {
		TableRow trLine1 = (TableRow)this.findViewById(R.id.trLine1);
		trLine1.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));

		TableRow trLine2 = (TableRow)this.findViewById(R.id.trLine2);
		trLine2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));
		TableRow trLine3 = (TableRow)this.findViewById(R.id.trLine3);
		trLine3.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));
		TableRow trLine4 = (TableRow)this.findViewById(R.id.trLine4);
		trLine4.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));
		TableRow trLine5 = (TableRow)this.findViewById(R.id.trLine5);
		trLine5.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));
		TableRow trLine6 = (TableRow)this.findViewById(R.id.trLine6);
		trLine6.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));

		TableRow trLine7 = (TableRow)this.findViewById(R.id.trLine7);
		// Rows 7 and 8 may be absent from the inflated layout; findViewById then returns null, so
		// only these two rows are guarded.
		if(trLine7!=null){
			trLine7.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));
		}
		TableRow trLine8 = (TableRow)this.findViewById(R.id.trLine8);
		if(trLine8!=null){
			trLine8.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("line"));
		}

		ImageView legendBlue = (ImageView)this.findViewById(R.id.ivLegendBlue);
		legendBlue.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_speedlegend_blue"));
		ImageView legendRed = (ImageView)this.findViewById(R.id.ivLegendRed);
		legendRed.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_speedlegend_red"));
		ImageView legendDarkBlue = (ImageView)this.findViewById(R.id.ivLegendDarkBlue);
		legendDarkBlue.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_speedlegend_darkblue"));
		ImageView legendYellow = (ImageView)this.findViewById(R.id.ivLegendYellow);
		legendYellow.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("icon_speedlegend_yellow"));

		TextView routesLabel = (TextView)this.findViewById(R.id.legendRoute);
		routesLabel.setText(AppMain.getLocaleManager().getString("legendforroutecolors"));

		TextView minSpeedLabel = (TextView)this.findViewById(R.id.minSpeedLabel);
		minSpeedLabel.setText(AppMain.getLocaleManager().getString("minspeed"));
		TextView maxSpeedLabel = (TextView)this.findViewById(R.id.maxSpeedLabel);
		maxSpeedLabel.setText(AppMain.getLocaleManager().getString("maxspeed"));
		TextView avgSpeedLabel = (TextView)this.findViewById(R.id.avgSpeedLabel);
		avgSpeedLabel.setText(AppMain.getLocaleManager().getString("averagespeed"));

		//initialize mapview
		this.mapView = (MapView) this.findViewById(R.id.mapView);
		this.mapView.setTag("mapView");
		// The map's own zoom controls are turned off because the zoomIn and zoomOut image views
		// below take that role; multi-touch still allows pinch zoom.
		this.mapView.setBuiltInZoomControls(false);
		this.mapView.setMultiTouchControls(true);
		if(Main.initDone){
			// Tiles come from one server as 256-pixel PNG images for zoom levels 0 to 18.
			this.mapView.setTileSource(new XYTileSource("TileServer", 0, 18, 256, ".png", 
					new String[] { "https://tile.maps.example/osm/"}));
		}
		else{
			this.mapView.setTileSource(new XYTileSource("TileServer", 0, 18, 256, ".png", 
					new String[] { "https://tile.maps.example/osm/"}));
		}

		//initiate map controller 
		this.mapController = this.mapView.getController();
		// This starting zoom holds only until the posted zoomToSpan fits the map to the route.
		this.mapController.setZoom(15);

		RouteOverlay routeOverlay = new RouteOverlay(this);
		//overlays
		if (mapView.getOverlays().size() == 0) {
			// A freshly inflated MapView has an empty overlay list, so on that path the route
			// overlay is simply added.
			mapView.getOverlays().add(routeOverlay);
		}else {
			mapView.getOverlays().set(1, routeOverlay);
		}
		mapView.invalidate();
		
		//Zoom LinearLayout
		zoomHolder = (LinearLayout)findViewById(R.id.zoomHolder);
		zoomInButton = (ImageView) findViewById(R.id.ivZoomIn);
		zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		zoomOutButton = (ImageView) findViewById(R.id.ivZoomOut);
		zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		this.setupZoomButtons();

		this.updateSpeedLabels();

		Bundle extras = getIntent().getExtras(); 
		// getInt returns 0 when the extra is absent, so a missing id loads route 0.
		int routeId = extras.getInt("routeId");
		this.loadRouteSpeeds(routeId);
		// Posting defers the fit until the view's queue runs it, after the pending layout pass, so
		// the span is fitted to the measured size of the map.
		mapView.post(new Runnable() {
			@Override
			public void run() {
				zoomToSpan();
			}
		});
	}
	
	@Override
	protected void onStart() {

		// Keeping the screen on follows the "toggle_screenstate" preference, which defaults to
		// false.
		Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate",false));

		super.onStart();
	}

	/**
	 * The four thresholds come from preferences with defaults 50, 100 and 150. With defaults and
	 * metric units the labels read "≤ 50", "≤ 100", "≤ 150" and "> 150" km/h; the last two share
	 * the red threshold. Values are shown as stored, with only the unit name switched.
	 */
	private void updateSpeedLabels(){
		AppMain.setConfiguration(this, null); 

		// set units according to preferences
		String units;
		if (AppMain.preferences.getString("list_unit","Metric").equals("Metric")){
			units = AppMain.getLocaleManager().getString("kmh");
		}
		else{
			units = AppMain.getLocaleManager().getString("mph");
		}

		TextView lbl1 = (TextView)this.findViewById(R.id.speed1);
		lbl1.setText("\u2264 " + AppMain.preferences.getInt("list_speedgreen_new",50) + " " + units);
		TextView lbl2 = (TextView)this.findViewById(R.id.speed2);
		lbl2.setText("\u2264 " + AppMain.preferences.getInt("list_speedyellow_new",100) + " " + units);
		TextView lbl3 = (TextView)this.findViewById(R.id.speed3);
		lbl3.setText("\u2264 " + AppMain.preferences.getInt("list_speedred_new",150) + " " + units);
		TextView lbl4 = (TextView)this.findViewById(R.id.speed4);
		lbl4.setText("> " + AppMain.preferences.getInt("list_speedred_new",150) + " " + units);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is chosen again from the new display shape, and setupViews then rebuilds the
		// map and reloads the route from the database.
		Display display = this.getWindowManager().getDefaultDisplay(); 
		if (display.getWidth() > display.getHeight()){
			this.setContentView(R.layout.speedlegend_landscape);
		}
		else{
			this.setContentView(R.layout.speedlegend_portrait);
		}
		super.onConfigurationChanged(newConfig);
		this.setupViews();
	}

	/**
	 * Reads every stored point of the route in sat_time order, keeping a running minimum, maximum
	 * and sum of speed, and fills six parallel per-point lists. Speeds are shown as stored under
	 * the metric setting, or multiplied by 0.621371192237334 otherwise, so 100 becomes 62.137 and
	 * is shown as "62 mph".
	 */
	private void loadRouteSpeeds(int routeID){

		AppMain.setConfiguration(this, null);          
		// itemsByType is cleared first so zoomToSpan only finds this route's points.
		AppMain.itemsByType.clear();

		ArrayList<Object> routeItems = new ArrayList<Object>();
		//generating route overlay items

		float minSpeed = Integer.MAX_VALUE;
		float maxSpeed = Integer.MIN_VALUE;
		float avgSpeed = 0;
		int cnt=0;

		Cursor rdcé = RoutesService.database.query("select * from RouteData where routeId="+Integer.toString(routeID) + " order by sat_time");
		// A null or empty result skips collection entirely, leaving routeItems empty.
		if(rdcé!=null && rdcé.getCount()!=0){        	            		            		
			final ArrayList<GeoPoint> geoPointsUD = new ArrayList<GeoPoint>();
			final ArrayList<GeoPoint> geoPointsUD1 = new ArrayList<GeoPoint>();
			final ArrayList<Integer> status = new ArrayList<Integer>();
			final ArrayList<Float> angle = new ArrayList<Float>();
			final ArrayList<Float> speed = new ArrayList<Float>();
			final ArrayList<String> sat_time = new ArrayList<String>();
			// The do-while reads the current row before advancing, so the cursor must sit on the
			// first row; the count check above guarantees there is one.
			rdcé.moveToFirst();

			do{
				//record min and max speed values
				if(rdcé.getFloat(rdcé.getColumnIndex("speed"))<minSpeed){
					minSpeed = rdcé.getFloat(rdcé.getColumnIndex("speed"));
				}
				if(rdcé.getFloat(rdcé.getColumnIndex("speed"))>maxSpeed){
					maxSpeed = rdcé.getFloat(rdcé.getColumnIndex("speed"));
				}
				avgSpeed += rdcé.getFloat(rdcé.getColumnIndex("speed"));
				
				// Degrees are scaled to integer microdegrees, truncated toward zero, so a latitude
				// of 52.520008 becomes 52520008.
				geoPointsUD.add(new GeoPoint((int)((rdcé.getDouble(rdcé.getColumnIndex("lat"))) * 1000000), (int)(((rdcé.getDouble(rdcé.getColumnIndex("lng"))) * 1000000))));
				geoPointsUD1.add(new GeoPoint((int)((rdcé.getDouble(rdcé.getColumnIndex("lat"))) * 1000000), (int)(((rdcé.getDouble(rdcé.getColumnIndex("lng"))) * 1000000))));
				status.add(rdcé.getInt(rdcé.getColumnIndex("status")));
				angle.add(rdcé.getFloat(rdcé.getColumnIndex("angle")));
				speed.add(rdcé.getFloat(rdcé.getColumnIndex("speed")));
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
				// sat_time is stored in seconds and is multiplied by 1000 for Date's milliseconds;
				// it is formatted in the default time zone as day.month.year, with the hour
				// lacking a leading zero.
				Date date = new Date(rdcé.getLong(rdcé.getColumnIndex("sat_time"))*1000);
				sat_time.add(sdf.format(date));

				cnt++;
			}while(rdcé.moveToNext());

			// The order of these lists is fixed: index 0 is the point list that zoomToSpan reads.
			routeItems.add(geoPointsUD);
			routeItems.add(geoPointsUD1);
			routeItems.add(status);
			routeItems.add(angle);
			routeItems.add(speed);
			routeItems.add(sat_time);
		}

		if(rdcé!=null){
			rdcé.close();
		}

		// The entry is stored even when empty, so zoomToSpan skips it by checking its size.
		AppMain.itemsByType.put(routeID, routeItems);

		if(minSpeed==Integer.MAX_VALUE){
			minSpeed=0;
		}
		if(maxSpeed==Integer.MIN_VALUE){
			maxSpeed=0;
		}

		if(Float.isNaN(avgSpeed)) avgSpeed = 0;
		// Zero fraction digits round to whole numbers with NumberFormat's default half-even rule,
		// so 62.5 shows as "62" and 63.5 as "64"; grouping follows the default locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);

		TextView lbl5 = (TextView)this.findViewById(R.id.minspeed);
		if (AppMain.preferences.getString("list_unit","Metric").equals("Metric")){
			lbl5.setText(nf.format(minSpeed ) + " " + AppMain.getLocaleManager().getString("kmh"));
		}
		else{
			lbl5.setText(nf.format(minSpeed * 0.621371192237334) + " " + AppMain.getLocaleManager().getString("mph"));
		}
		TextView lbl6 = (TextView)this.findViewById(R.id.maxspeed);
		if (AppMain.preferences.getString("list_unit","Metric").equals("Metric")){
			lbl6.setText(nf.format(maxSpeed) + " " + AppMain.getLocaleManager().getString("kmh"));
		}
		else{
			lbl6.setText(nf.format(maxSpeed * 0.621371192237334) + " " + AppMain.getLocaleManager().getString("mph"));
		}
		// With no rows, cnt is 0 and 0f / 0 gives NaN, which the next line turns into 0.
		avgSpeed /= cnt;
		if(Float.isNaN(avgSpeed)) avgSpeed = 0;
		TextView lbl7 = (TextView)this.findViewById(R.id.averagespeed);
		if (AppMain.preferences.getString("list_unit","Metric").equals("Metric")){
			lbl7.setText(nf.format(avgSpeed) + " " + AppMain.getLocaleManager().getString("kmh"));
		}
		else{
			lbl7.setText(nf.format(avgSpeed * 0.621371192237334) + " " + AppMain.getLocaleManager().getString("mph"));
		}

	}

	/**
	 * The final value of pointsList is the index-0 point list of the last non-empty entry the key
	 * iterator yields; because loadRouteSpeeds clears the map and puts one entry, that is the
	 * current route. It finds the bounding box of latitude (x) and longitude (y) in microdegrees,
	 * zooms to its span and centres on its midpoint. For latitudes 52500000 to 52520000, the span
	 * is 20000 and the centre is 52510000.
	 */
	protected void zoomToSpan() {   

		AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan()");      	

		// The shared mapPoints list is emptied before it is filled and again at the end, so it
		// holds this route only while this method runs.
		AppMain.mapPoints.clear();
		Iterator<Integer> itemKeys = AppMain.itemsByType.keySet().iterator();
		ArrayList pointsList = null;
		while (itemKeys.hasNext()) {
			Integer key = itemKeys.next();
			if (AppMain.itemsByType.get(key).size() != 0) {
				pointsList = (ArrayList) AppMain.itemsByType.get(key).get(0);
			}
		}
		if (pointsList != null) {
			for (int i = 0; i < pointsList.size(); i++) {
				// Each Point holds latitude as x and longitude as y, both in microdegrees.
				AppMain.mapPoints.add(new Point(((GeoPoint)pointsList.get(i)).getLatitudeE6(), ((GeoPoint)pointsList.get(i)).getLongitudeE6()));
			}
		}      		

		if (AppMain.mapPoints.size() > 0) {
			AppMain.ready = false;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;;
			int minX = Integer.MAX_VALUE;;
			int minY = Integer.MAX_VALUE;
			for (int i = 0; i < AppMain.mapPoints.size(); i++) {

				// Using >= and <= lets equal values overwrite too; the resulting bounds are the
				// same.
				if (minX >= AppMain.mapPoints.get(i).x) {
					minX = AppMain.mapPoints.get(i).x;
				}

				if (minY >= AppMain.mapPoints.get(i).y) {
					minY = AppMain.mapPoints.get(i).y;
				}

				if (maxX <= AppMain.mapPoints.get(i).x) {
					maxX = AppMain.mapPoints.get(i).x;
				}

				if (maxY <= AppMain.mapPoints.get(i).y) {
					maxY = AppMain.mapPoints.get(i).y;
				}

			}

			AppMain.logMessage("Method: " + this.getClass().getName() + ".zoomToSpan()" + " ... " + (maxX - minX) + " ... " + (maxY - minY));          

			// Zoom is applied before centring. Sums of two microdegree values stay within int
			// range, since a magnitude is at most 180000000 and twice that is still far below
			// Integer.MAX_VALUE.
			mapController.zoomToSpan(maxX - minX, maxY - minY);
			mapController.setCenter(new GeoPoint((maxX + minX) / 2, (maxY + minY) / 2));		

			mapController.setCenter(new GeoPoint((maxX + minX) / 2, (maxY + minY) / 2));
			mapView.forceLayout();
		}

		AppMain.mapPoints.clear();

	}

	/**
	 * A click moves one zoom level, a long press on zoom-in jumps to the maximum, and a long press
	 * on zoom-out refits the map to the route. The touch listeners return false, so Android still
	 * delivers the click and long-click events after they swap in the pressed or disabled-focused
	 * icon on ACTION_DOWN.
	 */
	protected void setupZoomButtons() {

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {        			
				// Already at the maximum level, the click only refreshes the icons.
				if (mapView.getZoomLevel() < mapView.getMaxZoomLevel()){
					mapController.setZoom(mapView.getZoomLevel() + 1);
				}         
				updateZoomButtons();
			}
		}); 

		zoomInButton.setOnTouchListener(new View.OnTouchListener() { 

			public boolean onTouch(View v, MotionEvent event) {
				try {

					zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(SpeedLegend.this));

					if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMaxZoomLevel()) { 
						zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled_focussed"));
					}
					else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMaxZoomLevel()) {
						zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_pressed"));
					}
				} catch (Exception e) {
					AppMain.logException(e);
				}
				return false;
			}   
		});           

		zoomInButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mapController.setZoom(mapView.getMaxZoomLevel()); 
				updateZoomButtons();
				// Returning true consumes the long press, so the click listener does not also run
				// when the finger lifts.
				return true;
			}      
		});  

		zoomOutButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {         	
				if (mapView.getZoomLevel() > mapView.getMinZoomLevel()){
					mapController.setZoom(mapView.getZoomLevel() - 1);  
					zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
				}         
				updateZoomButtons();
			}   
		});           

		zoomOutButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				zoomHolder.startAnimation(RoutesOverlay.createFadeOutAnimation(SpeedLegend.this));
				if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() == mapView.getMinZoomLevel()) {
					zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled_focussed"));
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN && mapView.getZoomLevel() != mapView.getMinZoomLevel()) {
					zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_pressed"));
				}

				return false;
			}
		});

		zoomOutButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AppMain.filterMap = AppMain.MapFilter.ALL;
				zoomToSpan();
				updateZoomButtons();
				return true;
			}      
		});  

	}

	/**
	 * Both icons are reset to normal first, then the one at its limit is shown as disabled. With
	 * else-if, if the minimum and maximum levels are equal, only zoom-out is marked.
	 */
	private void updateZoomButtons() {
		zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in"));
		zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out"));
		if (mapView.getZoomLevel() == mapView.getMinZoomLevel()) {
			zoomOutButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_out_disabled"));
		}
		else if (mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {
			zoomInButton.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_zoom_in_disabled"));
		}
	}
}
