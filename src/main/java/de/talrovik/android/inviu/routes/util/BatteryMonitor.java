/*
 * Reads the sticky battery broadcast on each update call and stores the charge percentage and
 * charging state in static fields that the getters return, so update must run first for the
 * getters to report current values. Crossing the preference threshold in either direction, or a
 * change in charging state, sets AppMain.isActive to true.
 */
package de.talrovik.android.inviu.routes.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import de.talrovik.android.inviu.routes.AppMain;

public class BatteryMonitor  
{
	// members
	private static boolean charging = false;
	private static float level = 0.0f;
	/**
	 * True after a reading at or above the threshold and false after a reading below it, so each
	 * crossing is signalled once.
	 */
	private static boolean belowThreshold = false;
	
	
	public static void update(Context context) 
	{
		// read sticky battery broadcast
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				
		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Converts the raw level to percent: level 45 of scale 50 gives 90.0.
		level = (float)level / (float)scale * 100.0f;		
		
		// level dropped below threshold: reset flag and mark active
	    if (belowThreshold == true && level < AppMain.preferences.getInt("list_gpsps_percent_new", 100)) 
	    {
	    	belowThreshold = false;
	    	AppMain.isActive = true;
	    } 
	    
	    // level reached threshold: set flag and mark active
	    if (belowThreshold == false && level >= AppMain.preferences.getInt("list_gpsps_percent_new", 100)) 
	    {	
	    	belowThreshold = true;
	    	AppMain.isActive = true;
	    } 
	    
	    int curStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    // A full battery counts as charging. Because the field starts false, the first update
	    // while charging also marks the app active.
	    boolean curCharging = curStatus == BatteryManager.BATTERY_STATUS_CHARGING || curStatus == BatteryManager.BATTERY_STATUS_FULL;
	    
	    // if charging change, set active
	    if (charging != curCharging) AppMain.isActive = true; 
	    
	    // remember charging state
	    charging = curCharging;
	    
	    AppMain.logMessage("BatteryInfo: isCharging = " + charging + " level = " + level);
	}
	
	
	public static boolean isCharging()
	{
		return charging;
	}
	
	
	public static int getLevel()
	{
		// Truncates the value, so 89.9 is reported as 89.
		return (int)level;
	}
}
