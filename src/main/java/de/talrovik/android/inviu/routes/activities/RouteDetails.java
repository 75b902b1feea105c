/*
 * Shows the stored summary and statistics of one recorded route, chosen by the integer extra
 * "routeId" of the intent that starts or reaches the activity. onStart and onNewIntent put that id
 * into a field. loadRoute then queries the Route row and its RouteData points from the database
 * shared through RoutesService. It walks the points in sat_time order to collect speed and
 * altitude extremes, climb and descent distance and moving time, and then fills the label and
 * value views. Layout choice and background setup happen in onCreate and again in
 * onConfigurationChanged, which reloads the same route into the newly inflated views. Texts come
 * from the locale manager, and numbers are converted to miles, mph and feet unless the "list_unit"
 * preference is "Metric".
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity for a single route; routeId is the only state it keeps between lifecycle calls.
 */
public class RouteDetails extends Activity {
	
	/**
	 * Id of the route on screen. It is set from each intent that carries extras and reused after a
	 * configuration change.
	 */
	int routeId = 0;
	/**
	 * Applies the intent's configuration before super.onCreate, picks the portrait or landscape
	 * layout, gives the thirteen element containers the same locale-managed background, and makes
	 * sure the shared database exists before onStart loads a route.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		AppMain.setConfiguration(this, getIntent());
		
		super.onCreate(savedInstanceState);
		
		// An orientation value of 0 selects the portrait layout; any other value selects the
		// landscape one. Both layouts must contain the same view ids, because the code looks them
		// up and casts them without checking which layout was inflated.
		if(getWindowManager().getDefaultDisplay().getOrientation() == 0)
			setContentView(R.layout.route_details_portrait);
		else
			setContentView(R.layout.route_details_landscape);
		
		// set overlay parts dynamically 
    	((LinearLayout) findViewById(R.id.llElementBackground1)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground2)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground3)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground4)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground5)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground6)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground7)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground8)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground9)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground10)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground11)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground12)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
    	((LinearLayout) findViewById(R.id.llElementBackground13)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
		
    	// create the database access if it is missing
		if (RoutesService.database == null) {
			// The database sits in a static field of RoutesService and is shared, so it is created
			// only when nothing has set it yet; loadRoute relies on it being non-null.
			RoutesService.database=new RouteDatabase();
		}  	
		
		//set title
		setTitle(AppMain.getLocaleManager().getString("routedetails"));
		
	}

	/**
	 * Runs on every start, including a return from another screen, so the keep-screen-on
	 * preference and the displayed route are refreshed each time.
	 */
	@Override
	protected void onStart() {
		// The preference counts as false when it was never set.
		Options.setKeepScreenOn
			(this, Boolean.valueOf(AppMain.preferences.getBoolean("toggle_screenstate", false)));
        AppMain.setConfiguration(this, getIntent());
		
		super.onStart();
    	// Sends the launching intent down the same path as a later delivered intent, so the first
    	// display of a route happens here, after onCreate has inflated the layout.
    	onNewIntent(getIntent()); // Perform this also here
		
	}
	

    /**
     * Handles intents delivered to a running instance as well as the call from onStart; the
     * configuration is applied from the given intent before the route is read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
	        AppMain.setConfiguration(this, intent);
	    	super.onNewIntent(intent);
        // An intent without extras leaves routeId and the shown data unchanged.
        if (intent.getExtras() != null) {
		   		Bundle bundleData = intent.getExtras();
		   		// Bundle.getInt returns 0 when the key is absent, so an intent with other extras
		   		// but no routeId loads id 0.
		   		routeId = bundleData.getInt("routeId");
		   		
		   		loadRoute(routeId);
	    }
    	
    }    	
    
    /**
     * Rebuilds the screen when the configuration changes while the activity stays alive. The
     * layout is inflated again, so backgrounds and all texts have to be set again.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
    		if(getWindowManager().getDefaultDisplay().getOrientation() == 0)
    			setContentView(R.layout.route_details_portrait);
    		else
    			setContentView(R.layout.route_details_landscape);
    		
    		// set overlay parts dynamically 
        	((LinearLayout) findViewById(R.id.llElementBackground1)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground2)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground3)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground4)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground5)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground6)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground7)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground8)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground9)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground10)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground11)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground12)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	((LinearLayout) findViewById(R.id.llElementBackground13)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("route_details_element_background"));
        	
    		// Uses the id stored by the last onNewIntent, since the new views start empty; if no
    		// id has arrived yet, this loads route 0.
    		loadRoute(routeId);
    		
    		super.onConfigurationChanged(conf);
    }
    
    /**
     * Reads one Route row and its RouteData points, derives the statistics in a single pass, and
     * writes labels, values and units into the current layout. Distance values are divided by 1000
     * for display, and times stored in seconds are multiplied by 1000 into milliseconds.
     */
    private void loadRoute(int routeId){
		
		//read and display route data
		float minSpeed = 2147483647;
		// Each min and max starts at the opposite extreme so the first point replaces both. The
		// float literal rounds to 2147483648, but the same literal is used in the checks after the
		// loop, so an untouched value still compares equal and is reset to 0.
		float maxSpeed = -2147483647;
		
		float minAltitude = 2147483647; // alt of way point
		float maxAltitude = -2147483647;
		// Both sums use the units of the distancecounter column and are divided by 1000 when
		// shown.
		float climbDistance = 0; // distance in whole route where the alt is increasing
		float descentDistance = 0; // distance in whole route where the alt is decreasing
		// Sum of all point altitudes; it is divided by nBreak, the number of points visited, to
		// give the average.
		float avgAltitude = 0;
		
		int nBreak = 0;
		int nRoutePointsCnt = 0;
		// Sum of sat_time differences between consecutive moving points. It is multiplied by 1000
		// for display, so it is treated as seconds.
		long routemovingtime = 0;
		
		
		((TextView)findViewById(R.id.routenameLabel)).setText(AppMain.getLocaleManager().getString("routedetails_routename"));
		((TextView)findViewById(R.id.routeFromLabel)).setText(AppMain.getLocaleManager().getString("routedetails_routefrom"));
		((TextView)findViewById(R.id.routeToLabel)).setText(AppMain.getLocaleManager().getString("routedetails_routeto"));
		((TextView)findViewById(R.id.routeStartLabel)).setText(AppMain.getLocaleManager().getString("routedetails_routestart"));
		((TextView)findViewById(R.id.routeEndLabel)).setText(AppMain.getLocaleManager().getString("routedetails_routeend"));
		((TextView)findViewById(R.id.routeDistanceLabel)).setText(AppMain.getLocaleManager().getString("routedetails_routedistance"));
		((TextView)findViewById(R.id.distanceunit)).setText(AppMain.getLocaleManager().getString("km"));
		((TextView)findViewById(R.id.routeWaypoints1Label)).setText(AppMain.getLocaleManager().getString("routedetails_routewaypoints1"));
		((TextView)findViewById(R.id.routeWaypoints2Label)).setText(AppMain.getLocaleManager().getString("routedetails_routewaypoints2"));
		((TextView)findViewById(R.id.routeDurationLabel)).setText(AppMain.getLocaleManager().getString("routedetails_duration"));
		((TextView)findViewById(R.id.routeDuration2Label)).setText(AppMain.getLocaleManager().getString("routedetails_duration2"));
		((TextView)findViewById(R.id.movingTimeLabel)).setText(AppMain.getLocaleManager().getString("routedetails_movingtime"));
		((TextView)findViewById(R.id.movingTime2Label)).setText(AppMain.getLocaleManager().getString("routedetails_movingtime2"));
		((TextView)findViewById(R.id.avgspeedLabel)).setText(AppMain.getLocaleManager().getString("routedetails_avgspeed"));
		((TextView)findViewById(R.id.averagespeedunit)).setText(AppMain.getLocaleManager().getString("kmh"));
		((TextView)findViewById(R.id.avgmovingspeedLabel)).setText(AppMain.getLocaleManager().getString("routedetails_avgmovingspeed"));
		((TextView)findViewById(R.id.averagemovingspeedunit)).setText(AppMain.getLocaleManager().getString("kmh"));
		((TextView)findViewById(R.id.minspeedLabel)).setText(AppMain.getLocaleManager().getString("routedetails_minspeed"));
		((TextView)findViewById(R.id.minspeedunit)).setText(AppMain.getLocaleManager().getString("kmh"));
		((TextView)findViewById(R.id.maxspeedLabel)).setText(AppMain.getLocaleManager().getString("routedetails_maxspeed"));
		((TextView)findViewById(R.id.maxspeedunit)).setText(AppMain.getLocaleManager().getString("kmh"));
		((TextView)findViewById(R.id.climbingDistanceLabel)).setText(AppMain.getLocaleManager().getString("routedetails_climbingdistance"));
		((TextView)findViewById(R.id.climbdistanceunit)).setText(AppMain.getLocaleManager().getString("km"));
		((TextView)findViewById(R.id.descentDistanceLabel)).setText(AppMain.getLocaleManager().getString("routedetails_descentdistance"));
		((TextView)findViewById(R.id.descentdistanceunit)).setText(AppMain.getLocaleManager().getString("km"));
		((TextView)findViewById(R.id.minaltitudeLabel)).setText(AppMain.getLocaleManager().getString("routedetails_minaltitude"));
		((TextView)findViewById(R.id.minaltitudeunit)).setText(AppMain.getLocaleManager().getString("m"));
		((TextView)findViewById(R.id.maxaltitudeLabel)).setText(AppMain.getLocaleManager().getString("routedetails_maxaltitude"));
		((TextView)findViewById(R.id.maxaltitudeunit)).setText(AppMain.getLocaleManager().getString("m"));
		((TextView)findViewById(R.id.avgaltitudeLabel)).setText(AppMain.getLocaleManager().getString("routedetails_avgaltitude"));
		((TextView)findViewById(R.id.averagealtitudeunit)).setText(AppMain.getLocaleManager().getString("m"));
			
		String sRouteName = "";
		String sFromAddress="";
		String sToAddress = "";
		// If no Route row is found, both dates stay at the current time, so the duration shows
		// 0:00 and the other fields stay empty or zero.
		Date dateStart = new java.util.Date();
		Date dateEnd = new java.util.Date();
		double distanceKm = 0.0;
		// lastAlt starts at the sentinel so the first point, which has no predecessor, adds
		// nothing to climb or descent.
		float lastAlt= -2147483647;
		float lastSpeed = 0;
		// A lastSatTime of 0 also marks that no previous point exists for the moving-time sum.
		long lastSatTime = 0;
		
		// Selects the route row by its numeric id; only the first row of the result is read.
		Cursor cursorRoute = RoutesService.database.query("select * from Route where id="+Integer.toString(routeId));
		// The RouteData query and every statistic depend on a matching Route row; without one, the
		// defaults set above are displayed.
		if (cursorRoute!=null && cursorRoute.getCount()!=0){
			cursorRoute.moveToFirst();
				
			// A null name keeps the empty default.
			if (cursorRoute.getString(cursorRoute.getColumnIndex("name"))!=null) {
				sRouteName = cursorRoute.getString(cursorRoute.getColumnIndex("name"));
			}
			
			if (cursorRoute.isNull(cursorRoute.getColumnIndex("fromAddress"))) {
				sFromAddress = "";
			}
			else{
				sFromAddress = cursorRoute.getString(cursorRoute.getColumnIndex("fromAddress"));
			}
				
			if (cursorRoute.isNull(cursorRoute.getColumnIndex("toAddress"))) {
				sToAddress = "";
			}
			else{
				sToAddress = cursorRoute.getString(cursorRoute.getColumnIndex("toAddress"));
			}
			
			// startDate and endDate are stored as seconds; multiplying by 1000 gives the
			// milliseconds Date expects, so 1000 becomes 1000000 ms.
			dateStart = new Date(cursorRoute.getLong(cursorRoute.getColumnIndex("startDate"))*1000);
			dateEnd = new Date(cursorRoute.getLong(cursorRoute.getColumnIndex("endDate"))*1000);
			// This value is later divided by 1000 for the km figure, so a stored 12345 shows as
			// 12.3.
			distanceKm = cursorRoute.getDouble(cursorRoute.getColumnIndex("distance"));
			
			
			// Ordering by sat_time makes each loop step compare against the point recorded just
			// before it, which the climb, descent and moving-time differences need.
			Cursor cursorRouteData = RoutesService.database.query("select * from RouteData where routeId="+Integer.toString(routeId)+" ORDER BY sat_time");			
			
			// With no points the loop is skipped, the extremes keep their sentinels and are reset
			// to 0 below, and the waypoint count shows 0.
			if (cursorRouteData.getCount() > 0){
				
				
					nRoutePointsCnt = cursorRouteData.getCount();
					cursorRouteData.moveToFirst();

					// We have waypoints for route marking
					
	
						
						double wp_lastCounter=-2147483648.0;
	
						// Each iteration handles one point; columns are looked up by name on every
						// access.
						do {
							
							if (cursorRouteData.getFloat(cursorRouteData.getColumnIndex("speed")) < minSpeed)
								minSpeed = cursorRouteData.getFloat(cursorRouteData.getColumnIndex("speed"));
				
							if (cursorRouteData.getFloat(cursorRouteData.getColumnIndex("speed")) > maxSpeed)
								maxSpeed = cursorRouteData.getFloat(cursorRouteData.getColumnIndex("speed"));
	
							//Altitude Feed Back
							
							if (cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt")) < minAltitude)
								minAltitude = cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt"));
				
							if (cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt")) > maxAltitude)
								maxAltitude = cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt"));	
							
							avgAltitude = avgAltitude + cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt"));
							
							// check the distances up hill and down hill
							if (lastAlt!=-2147483647) {
								// A drop in altitude since the previous point adds the distance
								// covered between them to descent. For example, counters 150 then
								// 200 with altitudes 210 then 205 add 50; equal altitudes add to
								// neither sum.
								if (lastAlt > cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt"))) {
									descentDistance = (float) (descentDistance+(cursorRouteData.getFloat(cursorRouteData.getColumnIndex("distancecounter")) - wp_lastCounter));
								} else {
									// A rise adds the same counter difference to climb instead.
									if (lastAlt < cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt"))) {
											climbDistance = (float) (climbDistance+(cursorRouteData.getFloat(cursorRouteData.getColumnIndex("distancecounter")) - wp_lastCounter));
										}
								}
								
							}
							
							// add up moving time while the previous and the current speed are not 0
							if (lastSatTime != 0 && lastSpeed != 0 && cursorRouteData.getLong(cursorRouteData.getColumnIndex("speed")) != 0) {
								// An interval counts only when both of its points have a nonzero
								// speed. Speed is read with getLong, so a recorded speed below 1
								// counts as standing still. Points at 100, 110 and 130 s with
								// speeds 5, 4 and 0 add 10 s, because the last interval ends at
								// speed 0.
								routemovingtime = routemovingtime + (cursorRouteData.getLong(cursorRouteData.getColumnIndex("sat_time")) - lastSatTime);
							}

							// Stores this point's counter, altitude, time and speed as the
							// reference for the next, later point.
							wp_lastCounter=cursorRouteData.getDouble(cursorRouteData.getColumnIndex("distancecounter"));
							
							lastAlt = cursorRouteData.getFloat(cursorRouteData.getColumnIndex("alt"));
							lastSatTime = cursorRouteData.getLong(cursorRouteData.getColumnIndex("sat_time"));
							lastSpeed = cursorRouteData.getLong(cursorRouteData.getColumnIndex("speed"));
							// nBreak ends up equal to the number of points, the divisor for the
							// average altitude.
							nBreak++;
						} while (cursorRouteData.moveToNext());
		
					} else {
							
						// We don't have waypoints for route marking
						nRoutePointsCnt = 0;
					}
				
				// The points cursor is closed here; the route cursor stays open until the end of
				// the method.
				cursorRouteData.close();
			}
		
		
		//check if min and max values are still empty
		if (minSpeed==2147483647)
			minSpeed = 0;
		if (maxSpeed==-2147483647)
			maxSpeed = 0;
		if (minAltitude ==2147483647)
			minAltitude = 0;
			if (maxAltitude==-2147483647)
				maxAltitude=0;
			
		//display the elements
		
		//route name
		((TextView)findViewById(R.id.routename)).setText(sRouteName);
		
		//start and end date
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");
		// Start and end are shown in the default time zone with a 24-hour hour field that has no
		// leading zero.
		String strText =sdf.format(dateStart);
		((TextView)findViewById(R.id.datestart)).setText(strText);
		strText =sdf.format(dateEnd);
		((TextView)findViewById(R.id.dateend)).setText(strText);
		
		// display duration
		
		SimpleDateFormat sdfMs = new SimpleDateFormat("H:mm");
		// The duration is formatted as an instant after the epoch in GMT, so the hour field shows
		// whole hours of the difference without any zone offset.
		sdfMs.setTimeZone(TimeZone.getTimeZone("GMT"));		
		SimpleDateFormat sdfSec = new SimpleDateFormat(":ss");
		sdfSec.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// SimpleDateFormat takes the long as a Number of milliseconds. A difference of 5025000 ms
		// (1 h 23 min 45 s) shows as 1:23 here and :45 in the seconds view.
		strText = sdfMs.format(dateEnd.getTime()-dateStart.getTime());
		((TextView)findViewById(R.id.duration)).setText(strText);
		strText = sdfSec.format(dateEnd.getTime()-dateStart.getTime());		
		((TextView)findViewById(R.id.durationseconds)).setText(strText);
					
		// From:
		((TextView)findViewById(R.id.from)).setText(sFromAddress);
		
		// To:
		((TextView)findViewById(R.id.to)).setText(sToAddress);
		
		// display distance
		NumberFormat nf = NumberFormat.getInstance(
				new Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
		// The formatter uses the language from the list_language preference, falling back to the
		// device language, so the decimal separator follows that choice. One fraction digit is
		// used for the total distance.
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
	    
		// Any list_unit value other than "Metric" selects the imperial branch; the same test is
		// repeated for each value and unit label below.
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(distanceKm/1000);
		} else {
			// 0.621371192237334 converts kilometres to miles, so 10 km shows as 6.2.
			strText = nf.format(distanceKm/1000*0.621371192237334);
		}
		((TextView)findViewById(R.id.distance)).setText(strText);
		
		
		TextView txtDistanceunit = (TextView)findViewById(R.id.distanceunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtDistanceunit.setText(AppMain.getLocaleManager().getString("km"));
		} else {
			txtDistanceunit.setText(AppMain.getLocaleManager().getString("miles"));
		}
		
	    // Speeds and altitudes are shown as whole numbers. The shared formatter's digits are reset
	    // before each group, so moving these blocks changes their rounding.
	    nf.setMinimumFractionDigits(0);
	    nf.setMaximumFractionDigits(0);
	    
	    // display minimum speed
		TextView txtMinSpeed = (TextView)findViewById(R.id.minspeed);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(minSpeed);
		    txtMinSpeed.setText(strText);
		} else {
			strText = nf.format(minSpeed*0.621371192237334);
		    txtMinSpeed.setText(strText);
		}
		
		TextView txtMinspeedunit = (TextView)findViewById(R.id.minspeedunit);
		
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtMinspeedunit.setText(AppMain.getLocaleManager().getString("kmh"));
		} else {
			txtMinspeedunit.setText(AppMain.getLocaleManager().getString("mph"));
		}
			
		
	    // display maximum speed
		TextView txtMaxpeed = (TextView)findViewById(R.id.maxspeed);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(maxSpeed);
		    txtMaxpeed.setText(strText);
		} else {
			strText = nf.format(maxSpeed*0.621371192237334);
		    txtMaxpeed.setText(strText);
		}
	    
		TextView txtMaxspeedunit = (TextView)findViewById(R.id.maxspeedunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtMaxspeedunit.setText(AppMain.getLocaleManager().getString("kmh"));
		} else {
			txtMaxspeedunit.setText(AppMain.getLocaleManager().getString("mph"));
		}    
		// display average speed
		long durationMillis = (dateEnd.getTime()-dateStart.getTime())/1000;
		// Distance over hours, then divided by 1000 for km/h: 12000 over 3600 s gives 12000 / 1.0
		// / 1000 = 12.
		double averageSpeedKmh=(distanceKm/(durationMillis/60.0/60.0)/1000.0);
		TextView txtAveragespeed = (TextView)findViewById(R.id.averagespeed);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(averageSpeedKmh);
			txtAveragespeed.setText(strText);
		} else {
			strText = nf.format(averageSpeedKmh*0.621371192237334);
			txtAveragespeed.setText(strText);
		}
	    
		TextView txtAveragespeedunit = (TextView)findViewById(R.id.averagespeedunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtAveragespeedunit.setText(AppMain.getLocaleManager().getString("kmh"));
		} else {
			txtAveragespeedunit.setText(AppMain.getLocaleManager().getString("mph"));
		}
	    
	    // display min. altitude
	    TextView txtMinalt = (TextView)findViewById(R.id.minaltitude);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(minAltitude);
			txtMinalt.setText(strText);
		} else {
			// 3.2808398950131235 converts metres to feet, so 100 m shows as 328.
			strText = nf.format(minAltitude*3.2808398950131235); //in to feet
			txtMinalt.setText(strText);
		}
		
	    TextView txtMinaltitudeunit = (TextView)findViewById(R.id.minaltitudeunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtMinaltitudeunit.setText(AppMain.getLocaleManager().getString("m"));
		} else {
			txtMinaltitudeunit.setText(AppMain.getLocaleManager().getString("ft"));
		}
		
		// display max. altitude
	    TextView txtMaxalt = (TextView)findViewById(R.id.maxaltitude);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(maxAltitude);
			txtMaxalt.setText(strText);
		} else {
			strText = nf.format(maxAltitude*3.2808398950131235); //in to feet
			txtMaxalt.setText(strText);
		}
		
		TextView txtMaxaltitudeunit = (TextView)findViewById(R.id.maxaltitudeunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtMaxaltitudeunit.setText(AppMain.getLocaleManager().getString("m"));
		} else {
			txtMaxaltitudeunit.setText(AppMain.getLocaleManager().getString("ft"));
		}
		
		// display average altitude
	    TextView txtAvaralt = (TextView)findViewById(R.id.averagealtitude);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			// Sum of point altitudes over the number of points: altitudes 100, 110 and 120 give
			// 110.
			strText = nf.format(avgAltitude/nBreak);
		    txtAvaralt.setText(strText);
		} else {
			strText = nf.format(avgAltitude/nBreak*3.2808398950131235); //in to feet
		    txtAvaralt.setText(strText);
		}
	    
		TextView txtAveragealtitudeunit = (TextView)findViewById(R.id.averagealtitudeunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtAveragealtitudeunit.setText(AppMain.getLocaleManager().getString("m"));
		} else {
			txtAveragealtitudeunit.setText(AppMain.getLocaleManager().getString("ft"));
		}
		
		
		 
		// Back to one fraction digit for the climb and descent distances.
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		
		// display climbing distance
	    TextView txtClimbdistance = (TextView)findViewById(R.id.climbdistance);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			// Counter differences are divided by 1000 like the total distance, so 2500 shows as
			// 2.5.
			strText = nf.format(climbDistance/1000);
			txtClimbdistance.setText(strText);
		} else {
			strText = nf.format((climbDistance/1000)*0.621371192237334);
			txtClimbdistance.setText(strText);
		}
		
		TextView txtClimbdistanceunit = (TextView)findViewById(R.id.climbdistanceunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtClimbdistanceunit.setText(AppMain.getLocaleManager().getString("km"));
		} else {
			txtClimbdistanceunit.setText(AppMain.getLocaleManager().getString("miles"));
		}
		
		// display descent distance
		TextView txtDescentdistance = (TextView)findViewById(R.id.descentdistance);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(descentDistance/1000);
			txtDescentdistance.setText(strText);
		} else {
			strText = nf.format((descentDistance/1000)*0.621371192237334);
			txtDescentdistance.setText(strText);
		}

		TextView txtDescentdistanceunit = (TextView)findViewById(R.id.descentdistanceunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtDescentdistanceunit.setText(AppMain.getLocaleManager().getString("km"));
		} else {
			txtDescentdistanceunit.setText(AppMain.getLocaleManager().getString("miles"));
		}
		
		// display moving time
		strText = sdfMs.format(new Date(routemovingtime*1000));
		((TextView)findViewById(R.id.movingtime)).setText(strText);
		// routemovingtime is in seconds. Multiplying by 1000 gives milliseconds, and the same GMT
		// formatters split it into H:mm and :ss, so 754 s shows as 0:12 and :34.
		strText = sdfSec.format(new Date(routemovingtime*1000));		
		((TextView)findViewById(R.id.movingtimeseconds)).setText(strText);
		
		 
		// Whole numbers again for the moving speed.
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
				
		// display average moving speed
		double averagemovingSpeedKmh=(distanceKm/(routemovingtime/60.0/60.0)/1000.0);
		// The moving average divides the total route distance by the moving time only: 12000 over
		// 2400 s gives 12000 / (2400/3600) / 1000 = 18.
		TextView txtAveragemovingspeed = (TextView)findViewById(R.id.averagemovingspeed);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			strText = nf.format(averagemovingSpeedKmh);
			txtAveragemovingspeed.setText(strText);
		} else {
			strText = nf.format(averagemovingSpeedKmh*0.621371192237334);
			txtAveragemovingspeed.setText(strText);
		}
	    
		TextView txtAveragemovingspeedunit = (TextView)findViewById(R.id.averagemovingspeedunit);
		if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ){ 
			txtAveragemovingspeedunit.setText(AppMain.getLocaleManager().getString("kmh"));
		} else {
			txtAveragemovingspeedunit.setText(AppMain.getLocaleManager().getString("mph"));
		}
		
		
		// display number of waypoints
		((TextView)findViewById(R.id.waypoints)).setText(Integer.toString(nRoutePointsCnt));
		
		
		// The route cursor is closed only after all fields are written.
		cursorRoute.close();
    }


 }
