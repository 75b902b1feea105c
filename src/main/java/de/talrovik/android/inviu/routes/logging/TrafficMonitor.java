/*
 * Keeps per-id network usage tallies and running totals in static fields. Every call logs the
 * single measurement, the new totals and the full per-id list.
 */
package de.talrovik.android.inviu.routes.logging;

import de.talrovik.android.inviu.routes.AppMain;

import java.util.HashMap;

/**
 * Each map entry holds {call count, bytes received, bytes sent}, added to on every recordTraffic
 * call with the same id.
 */
public class TrafficMonitor {
	// <id, <count, received, sent>
	static HashMap<String, long[]> trafficCounts = new HashMap<String, long[]>();

	static long totalReceived = 0;
	static long totalSent = 0;

	public static void recordTraffic(String id, long received, long sent) {
		int count = 0;
		long receivedCount = 0;
		long sentCount = 0;

		if (trafficCounts.containsKey(id)) {
			long[] existingEntry = trafficCounts.get(id);
			count = (int) existingEntry[0];
			receivedCount = existingEntry[1];
			sentCount = existingEntry[2];
		}

		// The new entry adds this measurement to the stored one: two calls for "savePdf()" with
		// 100/20 and then 50/10 leave {2, 150, 30}.
		long[] entry = { ++count, received + receivedCount,
				sent + sentCount };
		trafficCounts.put(id, entry);

		AppMain.logMessageWithTag(id + "|" + received + "|" + sent, "trafficMonitor");
		
		totalReceived += received;
		totalSent += sent;
		
		AppMain.logMessageWithTag("TOTAL" + "|" + totalReceived + "|" + totalSent, "trafficMonitor");

		logTrafficList();
	}
	
	public static void logTrafficList(){
		try{
			AppMain.logMessageWithTag( "START****************************", "trafficList");
			
			// Iterates over a shallow copy, so the loop walks a snapshot of the keys rather than
			// the shared map.
			HashMap<String,long[]> temp = (HashMap<String, long[]>) trafficCounts.clone();
			for (String key : temp.keySet()){
				long[] details = temp.get(key);
				AppMain.logMessageWithTag(key + "|" + details[0] + "|" + details[1] + "|" + details[2], "trafficList");
			}
			
			AppMain.logMessageWithTag( "END******************************", "trafficList");
			
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
