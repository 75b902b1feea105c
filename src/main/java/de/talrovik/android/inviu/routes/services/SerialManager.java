/*
 * Keeps the device serial as a static in-memory copy, backed by a file in the app's files
 * directory. requestSerialFromServer builds a URL that carries the UUID from getDeviceUuid and
 * hands it to ImeiRequest, whose reply reaches saveSerial later on a background thread. getSerial
 * fills the cache lazily: first from the file's first line, then by moving a value out of the
 * preferences.
 */
package de.talrovik.android.inviu.routes.services;

import android.media.MediaDrm;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.activities.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.UUID;

public class SerialManager {

	private static final String LOG_TAG = SerialManager.class.getName();
	
	public static String SERIAL_FILE = "serial.cts";
	/**
	 * An empty string means "not loaded yet", so getSerial repeats the file and preference lookup
	 * on each call until a serial is found.
	 */
	private static String cachedSerial = "";
	
	public void requestSerialFromServer() {
		// Main.initDone chooses which of the two hosts is called.
		String url = Main.initDone ? "https://www.vendor.example/mm/imei/create?res=text&unittype=" : "https://testwww.vendor.example/mm/imei/create?res=text&unittype=";
		url = url+"uuiddj&os=aos&imei="+getDeviceUuid()+"&domain=vendor&app=routes";
		ImeiRequest req = new ImeiRequest(url, this);
		req.execute();
	}
	
	public static String getSerial() {
		if(cachedSerial.equals("")) {
			File serialFile = new File(AppMain.appContext.getFilesDir(), SERIAL_FILE);
			if(serialFile.exists()) {
				try {
					BufferedReader bufferedReader = new BufferedReader(new FileReader(serialFile));
					String line = bufferedReader.readLine();
					cachedSerial = line != null ? line : "";
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The preference key is removed after one attempt, whether or not saveSerial accepts
			// the value, so the move is tried only once.
			if(cachedSerial.equals("") && AppMain.preferences.contains("serial_number_new")) {
				// move the serial stored in the preferences into the serial file, unless it is 273700427473532
				if(!AppMain.preferences.getString("serial_number_new", "").equals("273700427473532")) {
					saveSerial(AppMain.preferences.getString("serial_number_new", ""));
				}
				AppMain.preferences.edit().remove("serial_number_new").commit();
			}
		}
		return cachedSerial;
	}
	
	public static boolean saveSerial(String serial) {
		// Rejects null and any string that is neither 15 characters long nor starts with "273".
		// For example, "12345" is rejected, while "2731" passes.
		if(serial == null || (serial.length() != 15 && !serial.startsWith("273"))) {
			AppMain.logMessageWithTag("Invalid serial number returned from vendor imei service: "+serial, LOG_TAG);
			return false;
		}
		File serialFile = new File(AppMain.appContext.getFilesDir(), SERIAL_FILE);
		try {
            // PrintWriter replaces the file's contents, and the cache is updated only after the
            // write has succeeded.
            PrintWriter out = new PrintWriter(serialFile);
            out.write(serial);
            out.close();
            cachedSerial = serial;
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Hashes the DRM device ID into a name-based UUID, so the same ID gives the same UUID each
	 * time. If that fails, a random UUID is returned, which differs on every call.
	 */
	public static UUID getDeviceUuid() {
		UUID deviceUuid;
		try {
			final UUID widevineUuid = new UUID(
					-0x121074568629b532L, -0x5c37d8232ae2de13L);

			MediaDrm wvDrm = new MediaDrm(widevineUuid);
			byte[] widevineId = wvDrm.getPropertyByteArray("deviceUniqueId");
			deviceUuid = UUID.nameUUIDFromBytes(widevineId);
		} catch (Exception e) {
			deviceUuid = UUID.randomUUID();
			e.printStackTrace();
		}
		return deviceUuid;
	}
	
}
