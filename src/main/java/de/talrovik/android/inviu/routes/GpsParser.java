/*
 * Keeps the latest GPS quality values and fix time from NMEA sentences in static fields shared by
 * all callers. parseNmeaSentence splits $GPGSA and $GPRMC sentences on commas, stores the GSA
 * dilution fields itself and passes RMC fields to parseRmcSentence, which builds fixTime from UTC
 * time and date. The getters return the last stored values, which are zero or null until a
 * matching sentence arrives.
 */
package de.talrovik.android.inviu.routes;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class parses incoming NMEA sentences and 
 * provides some of the outcomes to other classes.
 *
 */
public class GpsParser {
	
	/**
	 * Set while a sentence is being parsed; any call that arrives meanwhile returns without
	 * parsing.
	 */
	private static boolean parsing;
	private static int satelliteCount;
	private static double pdop;
	private static double hdop;
	private static double vdop;
	private static Long fixTime;
	
	
	public static void parseNmeaSentence(String nmeaSentence){
		try{
			if (nmeaSentence != null) {
				if (!parsing) {
					parsing = true;
					
					if (nmeaSentence.startsWith("$GPGSA") || nmeaSentence.startsWith("$GPRMC")) {					
						String[] values = nmeaSentence.split(",");
							
						// Each field has its own try, so an empty or missing field keeps its old
						// value and the rest still parse.
						if (values[0].equals("$GPGSA")) {
							try{
								satelliteCount = Integer.parseInt(values[2]);
							}catch(Exception e){
							}
							
							try{
								pdop = Double.parseDouble(values[15]);
							}catch(Exception e){
							}
							
							try{
								hdop = Double.parseDouble(values[16]);
							}catch(Exception e){
							}
							
							try{
								// The last field carries the checksum after '*', so for "1.5*33"
								// only "1.5" is parsed.
								vdop = Double.parseDouble(values[17].substring(0, values[17].indexOf("*")));
							}catch(Exception e){
							}
							
						}else if(values[0].equals("$GPRMC")){
							parseRmcSentence(values);
						}
					}
					parsing = false;
				}
			}
		}catch(Exception e){
			 AppMain.logException(e);
		}
	}
	
	/*
	 * Recommended Minimum Sentence C
	 * 
	 * Field 1 holds the UTC time (hhmmss), field 9 the date (ddmmyy).
	 */
	private static void parseRmcSentence(String[] rmcValues){
		try{
			if(rmcValues.length > 9){
				int hours = 0;
				int minutes = 0;
				int seconds = 0;
				
				// A time such as "123519" gives 12:35:19; a longer value such as "123519.00" takes
				// seconds from characters four to six only.
				if(!rmcValues[1].equals("")){
					//field 1 [UTC Time]
					hours = Integer.parseInt(rmcValues[1].substring(0,2));
					minutes = Integer.parseInt(rmcValues[1].substring(2,4));
					if(rmcValues[1].length() > 6){
						seconds = Integer.parseInt(rmcValues[1].substring(4,6));
					}else{
						seconds = Integer.parseInt(rmcValues[1].substring(4));
					}
				}
				
				if(!rmcValues[9].equals("")){
					//field 9 [Date, ddmmyy]
					int day 	= Integer.parseInt(rmcValues[9].substring(0,2));
					// Date "150724" gives day 15, month 7 stored as 6 for Calendar, and year 24 +
					// 2000 = 2024; a month of 0 stays 0.
					int month 	= Integer.parseInt(rmcValues[9].substring(2,4));
					//January has index 0
					month = (month>0)? month-1 : month; 
					int year 	= Integer.parseInt(rmcValues[9].substring(4))+2000; //21. Century
					
					if(!rmcValues[1].equals("")){
						
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));					
						cal.set(year, month, day, hours, minutes, seconds);
						
						fixTime = cal.getTimeInMillis();
					}				
				}			
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * True once any RMC sentence with both time and date has been parsed, since fixTime is never
	 * set back to null here.
	 */
	public static boolean hasFix(){
		return fixTime != null;
	}
	
	public static int getSatelliteCount() {
		return satelliteCount;
	}

	public static double getPdop() {
		return pdop;
	}

	public static double getHdop() {
		return hdop;
	}

	public static double getVdop() {
		return vdop;
	}

	public static Long getFixTime() {
		return fixTime;
	}
	
	
}
