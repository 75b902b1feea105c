/*
 * Runs as an Android service that uploads recorded route points to an M2M server over one
 * long-lived TCP socket and exchanges job and message records with it. onCreate starts a
 * background connect and two Handler loops. The upload loop reconnects if needed and, every 30
 * seconds, sends unsent points, an ETA status and pending job records, then processes server
 * commands. The blackbox loop periodically refreshes blackbox and device data from stored
 * credentials. Socket and stream access is serialized on the shared lock object, and every packet
 * builder except the point packet advances the shared 0–99 sequence counter.
 */
package de.talrovik.android.inviu.routes;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.NonUIAlertDialog;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class M2MHelper extends Service {
	/**
	 * Static, so an existing handler and its pending messages are reused when the service is
	 * created again; onCreate only creates one if none exists.
	 */
	private static UploadHandler uploadHandler = null;

	/**
	 * Set true once a socket is connected or sending starts, and false on connection errors or
	 * when offline or Wi-Fi-only settings block the upload; read through isConnected.
	 */
	private static Boolean connected = false;
	/**
	 * Guards socket, input and output: createConnection and startSending both run inside it, so a
	 * connect and a send never use the streams at the same time.
	 */
	static final Object lock = new Object();

	/**
	 * Public and static so other code can reschedule or trigger the blackbox refresh loop
	 * directly.
	 */
	public static BlackboxHandler blackboxHandler = null;
	/**
	 * Once set after an authentication error, no further blackbox refresh is attempted, so the
	 * warning dialog opens at most once while this flag stays true.
	 */
	public static boolean blackboxDialogShown = false;

	/**
	 * Set to true after any change to the Jobs table made while processing server commands in
	 * receiveJobs.
	 */
	private static boolean messagesChanged = false;

	/**
	 * Maps a job row ID returned by insertJob to the notification ID AppMain held right after
	 * showing that job's notification.
	 */
	public static HashMap<Long, Integer> notificationIds = new HashMap<Long, Integer>();

	/**
	 * Incremented only when a point is both acknowledged by the server and successfully marked
	 * transmitted or deleted in the database.
	 */
	public static int sentCount = 0;

	/**
	 * Two-digit frame counter that wraps from 99 back to 0; formatted as two ASCII digits in bytes
	 * 4 and 5 of outgoing frames.
	 */
	private int sequenceNumber = 0;

	/**
	 * Socket and streams live together: null after closeConnection, set again by createConnection,
	 * which only reconnects when socket is null.
	 */
	Socket socket = null;
	DataInputStream input = null;
	DataOutputStream output = null;

	/**
	 * Returning null means no client can bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Ensures the shared RouteDatabase exists, opens the socket off the main thread, and arms both
	 * loops to fire after one second.
	 */
	@Override
	public void onCreate() {
		// Later steps query RoutesService.database directly, so it must exist before the first
		// upload runs.
		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}

		// Socket connect blocks for up to 5 seconds, so it runs on its own thread and holds the
		// lock so an upload cannot use half-created streams.
		new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					createConnection();
				}
			}
		}).start();

		// The Handler is created here on the thread running onCreate, so its messages are handled
		// on that thread's Looper.
		if (uploadHandler == null) {
			uploadHandler = new UploadHandler();
		}
		// First upload cycle runs one second after creation; later cycles are rescheduled from
		// startUpload.
		uploadHandler.scheduleDelayed(1 * 1000);

		if (blackboxHandler == null) {
			blackboxHandler = new BlackboxHandler();
		}
		blackboxHandler.scheduleDelayed(1 * 1000);

		super.onCreate();
	}

	/**
	 * Builds the login frame sent right after connecting: the ASCII text "00", the full serial and
	 * the suffix "|||1", followed by one NUL byte. Each char is cast to a byte, so only its low 8
	 * bits are kept.
	 */
	private byte[] buildIdentification() {
		String serialNumber = "00" + SerialManager.getSerial() + "|||1";
		byte[] msg = new byte[serialNumber.length() + 1];

		for (int i = 0; i < serialNumber.length(); i++) {
			msg[i] = (byte) serialNumber.charAt(i);
		}

		msg[serialNumber.length()] = (byte) 0;
		return msg;
	}

	/**
	 * Builds the fixed 46-byte binary frame for one route point. Multi-byte numbers come from
	 * intToBytes in little-endian order, for example 4 bytes for time values and coordinates and 4
	 * for the distance counter. Bytes not written stay zero.
	 */
	private byte[] buildPositionPacket(int satTime, int satTimeSecond, double lat, double lng, int fix, int speed, int angle, int satNumber, int dop, int altitude,
			int distance, int pointStatus, int ignitionState, int serialState, int powerState, int gswStatus, int lookupState, int battPerc,int reusedGps) {
		// Formats sequenceNumber with exactly two integer digits, so 7 becomes "07" and 42 stays
		// "42"; the two characters go into bytes 4 and 5.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		String messageNumber = nf.format(sequenceNumber);

		// Byte 0 is the '*' marker and bytes 1 to 3 are zero; unlike the text frames, this frame
		// has no length byte.
		byte[] msg = new byte[46];
		msg[0] = (byte) '*';

		msg[1] = (byte) 0;
		msg[2] = (byte) 0;
		msg[3] = (byte) 0;

		msg[4] = (byte) messageNumber.charAt(0);
		msg[5] = (byte) messageNumber.charAt(1);
		msg[6] = (byte) "39".charAt(0);
		msg[7] = (byte) "39".charAt(1);

		// Bytes 8 to 10 carry the 3-byte numeric device ID derived from the last six digits of the
		// serial.
		byte[] device = buildDeviceIdBytes();
		for (int i = 0; i < device.length; i++) {
			msg[i + 8] = device[i];
		}

		msg[11] = (byte) 'b';

		// The same satTime value arrives in both time parameters from sendMessages2, filling bytes
		// 12–15 and 18–21.
		byte[] bytes = intToBytes(satTime, 4);
		for (int i = 0; i < bytes.length; i++) {
			msg[i + 12] = bytes[i];
		}

		bytes = intToBytes(satTimeSecond, 4);
		for (int i = 0; i < bytes.length; i++) {
			msg[i + 18] = bytes[i];
		}

		// Coordinates are scaled by 100000 and truncated to int, longitude first, then latitude;
		// for example 52.12345 becomes 5212345 and is written as 4 little-endian bytes.
		bytes = intToBytes((int) (lng * 100000), 4);
		for (int i = 0; i < bytes.length; i++) {
			msg[i + 22] = bytes[i];
		}

		bytes = intToBytes((int) (lat * 100000), 4);
		for (int i = 0; i < bytes.length; i++) {
			msg[i + 26] = bytes[i];
		}

		// When reusedGps is non-zero, the fix byte is replaced by 0x0F; otherwise it holds the fix
		// value.
		msg[30] = (byte) fix;
		if(reusedGps == 0) {
			msg[30] = (byte) fix;
		} else {
			msg[30] = (byte) 0xF;
		}
		msg[31] = (byte) speed;
		// Halving the angle lets 0–359 degrees fit in one byte, for example 359 becomes 179.
		msg[32] = (byte) (angle / 2);
		msg[33] = (byte) satNumber;

		msg[36] = (byte) dop;

		bytes = intToBytes(altitude, 2);
		for (int i = 0; i < bytes.length; i++) {
			msg[i + 35] = bytes[i];
		}

		// Bytes 37 to 40 hold the distance counter as 4 little-endian bytes.
		bytes = intToBytes(distance, 4);
		for (int i = 0; i < bytes.length; i++) {
			msg[i + 37] = bytes[i];
		}

		// The five status values are added arithmetically into one byte, so they only combine
		// cleanly if each uses separate bits.
		msg[43] = (byte) (ignitionState + serialState + powerState + gswStatus + lookupState);
		msg[44] = (byte) battPerc;
		msg[45] = (byte) 0;

		return msg;
	}

	/**
	 * Only the first byte of the reply is checked: 0x0A counts as acknowledgement, and any other
	 * value, including a zero-filled buffer after an empty read, counts as NACK.
	 */
	private Boolean checkAck(byte[] returnCode) {
		if (returnCode[0] == (byte) 0xA) {
			AppMain.logMessage("Message ACK");
			return true;
		} else {
			AppMain.logMessage("Message NACK");
		}
		return false;
	}

	/**
	 * Takes the last six characters of the serial, parses them as a decimal int and keeps 3
	 * little-endian bytes, for example 123456 becomes 0x40 0xE2 0x01. The serial must be at least
	 * six characters long and those characters must be digits, or an exception is thrown.
	 */
	private byte[] buildDeviceIdBytes() {
		String serial = SerialManager.getSerial();
		return intToBytes(Integer.parseInt(serial.substring(serial.length() - 6, serial.length())), 3);
	}

	/**
	 * Oldest points are sent first because the query orders by sat_time ascending.
	 */
	private Cursor queryUnsentRoutePoints() {
		return RoutesService.database.query("SELECT * FROM RouteData WHERE transmitted=0 ORDER BY sat_time ASC");
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Used only for log output. Integer.toHexString sign-extends negative bytes, so (byte) 0xE2
	 * prints as "ffffffe2" and 0x0A prints as "a".
	 */
	private static String toHexString(byte[] bytes) {
		String value = "";
		for (int i = 0; i < bytes.length; i++) {
			value = value + Integer.toHexString(bytes[i]) + " ";
		}
		return value;
	}

	/**
	 * Runs one exchange while holding the lock: points, then ETA status, then jobs. If the socket
	 * isn't connected, or any step throws (including a read timeout), the connection is torn down
	 * and rebuilt so the next cycle starts fresh.
	 */
	private void startSending() {
		synchronized (lock) {
			try {
				AppMain.logMessage("startSending() socket connected: " + socket.isConnected());
				// A reconnect in the else branch does not resend anything in this cycle; queued
				// data waits for the next scheduled run.
				if (socket.isConnected()) {
					connected = true;
					sendMessages2();
					sendNavigationStatus();
					receiveJobs();
				} else {
					closeConnection();
					createConnection();
				}
			} catch (Exception e) {
				AppMain.logException(e);
				connected = false;
				closeConnection();
				createConnection();
			}
		}
	}

	/**
	 * Sends every unsent route point one at a time and waits for an ACK after each. Acknowledged
	 * rows are marked transmitted, or deleted if already flagged deleted. Rows that get a NACK
	 * stay at transmitted=0 and are picked up again next cycle.
	 */
	private void sendMessages2() throws IOException {
		long rxBytes = 0, txBytes = 0;
		try {
			// Snapshots the receive and transmit counters so the difference after sending can be
			// recorded; on platforms lacking TrafficStats the error is logged and the counters
			// stay 0.
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}

		AppMain.logMessage("sendMessages() executes...");

		Cursor routePointCursor = queryUnsentRoutePoints();
		AppMain.logMessage("sendMessages() executes 2...");
		if (routePointCursor != null) {
			AppMain.logMessage("sendMessages() executes 3...");
			if (routePointCursor.getCount() > 0) {
				AppMain.logMessage("socket.isConnected()" + ((socket != null && socket.isConnected()) ? "true" : "false"));
				// The do/while form relies on getCount() > 0 having been checked first, so
				// moveToFirst always lands on a row.
				routePointCursor.moveToFirst();
				do {
					AppMain.logMessage("Sending message to M2M server...");
					AppMain.logMessage("MESSAGE: "
							+ toHexString(buildPositionPacket(routePointCursor.getInt(routePointCursor.getColumnIndex("sat_time")), routePointCursor
									.getInt(routePointCursor.getColumnIndex("sat_time")), routePointCursor.getDouble(routePointCursor.getColumnIndex("lat")),
									routePointCursor.getDouble(routePointCursor.getColumnIndex("lng")), routePointCursor.getInt(routePointCursor
											.getColumnIndex("fix")), routePointCursor.getInt(routePointCursor.getColumnIndex("speed")), routePointCursor
											.getInt(routePointCursor.getColumnIndex("angle")), routePointCursor.getInt(routePointCursor
											.getColumnIndex("satNumber")), routePointCursor.getInt(routePointCursor.getColumnIndex("accuracy")) / 6,
									routePointCursor.getInt(routePointCursor.getColumnIndex("alt")), routePointCursor.getInt(routePointCursor
											.getColumnIndex("distancecounter")), routePointCursor.getInt(routePointCursor.getColumnIndex("status")),
									routePointCursor.getInt(routePointCursor.getColumnIndex("ignition")), routePointCursor.getInt(routePointCursor
											.getColumnIndex("gpsStatus")), routePointCursor.getInt(routePointCursor.getColumnIndex("powerStatus")),
									routePointCursor.getInt(routePointCursor.getColumnIndex("mobileStatus")), routePointCursor.getInt(routePointCursor
											.getColumnIndex("wifiStatus")), routePointCursor.getInt(routePointCursor.getColumnIndex("batteryPercentage"))
											, routePointCursor.getInt(routePointCursor.getColumnIndex("reusedGps")))));
					// Accuracy divided by 6 is passed as the dop argument; the hex log line above
					// builds an identical packet from the same row.
					byte[] message = buildPositionPacket(routePointCursor.getInt(routePointCursor.getColumnIndex("sat_time")), routePointCursor.getInt(routePointCursor
							.getColumnIndex("sat_time")), routePointCursor.getDouble(routePointCursor.getColumnIndex("lat")),
							routePointCursor.getDouble(routePointCursor.getColumnIndex("lng")), routePointCursor.getInt(routePointCursor
									.getColumnIndex("fix")), routePointCursor.getInt(routePointCursor.getColumnIndex("speed")), routePointCursor
									.getInt(routePointCursor.getColumnIndex("angle")), routePointCursor.getInt(routePointCursor
									.getColumnIndex("satNumber")), routePointCursor.getInt(routePointCursor.getColumnIndex("accuracy")) / 6, routePointCursor.getInt(routePointCursor
									.getColumnIndex("alt")), routePointCursor.getInt(routePointCursor.getColumnIndex("distancecounter")), routePointCursor.getInt(routePointCursor
									.getColumnIndex("status")), routePointCursor.getInt(routePointCursor.getColumnIndex("ignition")), routePointCursor
									.getInt(routePointCursor.getColumnIndex("gpsStatus")), routePointCursor.getInt(routePointCursor.getColumnIndex("powerStatus")), routePointCursor
									.getInt(routePointCursor.getColumnIndex("mobileStatus")), routePointCursor.getInt(routePointCursor.getColumnIndex("wifiStatus")),
							routePointCursor.getInt(routePointCursor.getColumnIndex("batteryPercentage")), routePointCursor.getInt(routePointCursor
									.getColumnIndex("reusedGps"))
							);
					// Blocking write followed by a read, so each point waits for its own reply;
					// with the 5-second read timeout, a silent server makes read throw and aborts
					// the loop.
					output.write(message);

					AppMain.logMessage("Message sent!");
					AppMain.logMessage("Reading answer from M2M server....");
					// Reads whatever arrives, up to 4096 bytes, into a zero-filled buffer; only
					// byte 0 is examined afterwards.
					byte[] returnCode = new byte[4096];
					input.read(returnCode, 0, 4096);
					AppMain.logMessage("Message read!");

					if (checkAck(returnCode)) {
						// The counter advances only after an ACK, so a NACKed point is retried
						// later under the same number.
						sequenceNumber = (sequenceNumber == 99 ? 0 : sequenceNumber + 1);
						// Rows flagged deleted=1 are removed once the server has them rather than
						// kept as transmitted.
						if (routePointCursor.getInt(routePointCursor.getColumnIndex("deleted")) != 1) {
							if (RoutesService.database.execute("UPDATE RouteData SET transmitted=1 WHERE ID="
									+ routePointCursor.getInt(routePointCursor.getColumnIndex("ID")))) {
								sentCount++;
								SharedPreferences.Editor editor = AppMain.preferences.edit();
								editor.putLong("lastPointUploaded", new Date().getTime());
								editor.commit();
							}
						} else {
							if (RoutesService.database.execute("DELETE FROM RouteData WHERE ID="
									+ routePointCursor.getInt(routePointCursor.getColumnIndex("ID")))) {
								sentCount++;
								SharedPreferences.Editor editor = AppMain.preferences.edit();
								editor.putLong("lastPointUploaded", new Date().getTime());
								editor.commit();
							}
						}

					}
				} while (routePointCursor.moveToNext());
			}
		}
		routePointCursor.close();
		try {
			// Turns the earlier snapshots into byte deltas for this method and records them under
			// its name.
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		TrafficMonitor.recordTraffic("sendMessages()", rxBytes, txBytes);
	}

	/**
	 * Repeatedly sends at most one pending job record, reads one server frame, applies the command
	 * in it and acknowledges it. The loop runs until the trimmed reply is empty; a read timeout
	 * instead throws out to startSending.
	 */
	private void receiveJobs() throws IOException {
		long rxBytes = 0, txBytes = 0;
		try {
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}

		AppMain.logMessage("recieveJobs() executes...");

		String returnString = "0";
		// Starting at "0" guarantees at least one pass.
		while (returnString != null && !returnString.equals("")) {
			byte[] returnCode = new byte[4096];

			String serverState = null;
			int id = 0;
			// Picks message records with type CM that are not yet sent, and job records with type
			// J that hold a CONFIRMED or REJECTED answer; only the first matching row is sent per
			// pass.
			Cursor jobCursor = RoutesService.database.query("SELECT * FROM Jobs WHERE (type LIKE 'CM' AND (serverState IS NULL OR serverState='SEND')) OR (type LIKE 'J' AND (serverState LIKE 'CONFIRMED' OR serverState LIKE 'REJECTED'))");
			if (jobCursor != null) {
				if (jobCursor.getCount() > 0) {
					jobCursor.moveToFirst();
					serverState = jobCursor.getString(jobCursor.getColumnIndex("serverState"));
					id = jobCursor.getInt(jobCursor.getColumnIndex("ID"));

					// J rows send a "56F,tno,state" response; other rows send either a custom text
					// frame or a plain "56S,tno" frame, depending on whether the custom column is
					// NULL.
					if (jobCursor.getString(jobCursor.getColumnIndex("type")).equals("J")) {
						// Job response
						byte[] message = buildJobResponse(jobCursor.getString(jobCursor.getColumnIndex("serverState")), jobCursor.getString(jobCursor
								.getColumnIndex("tno")));
						output.write(message);
					} else {
						if (!jobCursor.isNull(jobCursor.getColumnIndex("custom"))) {
							// Custom text message
							byte[] message = buildMessagePacket(jobCursor.getString(jobCursor.getColumnIndex("tno")),
									jobCursor.getString(jobCursor.getColumnIndex("messageText")));
							output.write(message);
						} else {
							// Standard text message
							byte[] message = buildMessagePacket(jobCursor.getString(jobCursor.getColumnIndex("tno")), null);
							output.write(message);
						}
					}
				}
				jobCursor.close();
			}

			// Bytes 0–2 are dropped by copyRange; trim then strips the trailing zero bytes,
			// because String.trim removes all chars up to U+0020, including NUL.
			input.read(returnCode, 0, 4096);
			byte[] result = copyRange(returnCode, 3, 4096);
			returnString = new String(result);
			returnString = returnString.trim();

			if (!returnString.equals("")) {
				AppMain.logMessage("server result: " + returnString);

				// Escaped commas (backslash-comma) are swapped for the placeholder "*!*" before
				// splitting, then restored to plain commas inside individual fields. All double
				// quotes are removed.
				returnString = returnString.replace("\\,", "*!*").replace("\"", "");
				
				String[] splitString = returnString.split(",");
				
				// The command is the last three characters of the first field, because header
				// bytes such as length and sequence digits come before it in the string. NGF and
				// NGN carry two coordinates scaled by 100000, for example "1234567" becomes
				// 12.34567; field 3 is passed before field 2.
				String command = splitString[0].substring(splitString[0].length() - 3, splitString[0].length());
				if (command.equals("56F")) {
					// A 56F frame with exactly three fields updates an existing job's server
					// state. Any other field count inserts a new J job whose sort value is the
					// integer in field 2, then shows a notification for it.
					if (splitString.length == 3) {
						// three fields: server state update for a job, otherwise a new job
						RoutesService.database.updateJobState(splitString[1], splitString[2]);
						messagesChanged = true;
					} else {
						Long jobId = RoutesService.database.insertJob("J", splitString[4], splitString[1], splitString[3].replace("*!*", ","), splitString.length > 5 ? splitString[5].replace("*!*", ",") : "", 0, 0, Integer.parseInt(splitString[2]), 0,
								null, null, false, 0);

						AppMain.showStatusNotification(getApplicationContext(), AppMain.getLocaleManager().getFormattedString("notification_newjob", null, splitString[1]), splitString[3].replace("*!*", ",").replace("<br>", "\n"), 1, -1, "", "",
								jobId.intValue());
						notificationIds.put(jobId, AppMain.notificationId);

						messagesChanged = true;
					}
				} else if (command.equals("NGF")) {
					// set location from coordinates
					RoutesService.database.updateJobLocation(splitString[1], Double.parseDouble(splitString[3]) / 100000, Double.parseDouble(splitString[2]) / 100000);
					messagesChanged = true;
				} else if (command.equals("NAF")) {
					// set location from address
					Double[] location = RoutesService.geocodeAddress(splitString[3].replace("*!*", ",") + splitString[4].replace("*!*", ","), splitString[2].replace("*!*", ","), splitString[5].replace("*!*", ","));
					// Geocoding may return null, in which case the job keeps its location and
					// messagesChanged stays unchanged.
					if (location != null) {
						RoutesService.database.updateJobLocation(splitString[1], location[0], location[1]);
						messagesChanged = true;
					}
				} else if (command.equals("56N")) {
					// new message / delete messages
					if (!splitString[2].equals("DELETE")) {
						// Messages are inserted with Integer.MAX_VALUE in the position where 56F
						// passes the parsed number, and the first field is used for both ID
						// arguments.
						Long jobId = RoutesService.database.insertJob("M", splitString[1], splitString[1], splitString[2].replace("*!*", ","), splitString.length >= 4 ? splitString[3].replace("*!*", ",") : "", 0, 0,
								Integer.MAX_VALUE, 0, null, null, false, 0);
						AppMain.showStatusNotification(getApplicationContext(), AppMain.getLocaleManager().getString("notification_newmessage"), splitString[2].replace("*!*", ",").replace("<br>", "\n"), 1, -1, "", "",
								jobId.intValue());
						notificationIds.put(jobId, AppMain.notificationId);
						messagesChanged = true;
					} else {
						// A tno of "0" deletes every M record; any other value deletes only
						// matching rows, with single quotes doubled so the value stays inside the
						// SQL literal.
						if (splitString[1].equals("0")) {
							RoutesService.database.execute("DELETE FROM Jobs where type LIKE 'M'");
						} else {
							RoutesService.database.execute("DELETE FROM Jobs where tno LIKE '" + splitString[1].replace("'", "''") + "' AND type LIKE 'M'");
						}
						messagesChanged = true;
					}
				} else if (command.equals("NGN")) {
					// set location from coordinates for messages
					RoutesService.database.updateJobLocation(splitString[1], Double.parseDouble(splitString[3]) / 100000, Double.parseDouble(splitString[2]) / 100000);
					messagesChanged = true;
				} else if (command.equals("NAN")) {
					// set location from address
					Double[] location = RoutesService.geocodeAddress(splitString[3].replace("*!*", ",") + splitString[4].replace("*!*", ","), splitString[2].replace("*!*", ","), splitString[5].replace("*!*", ","));
					if (location != null) {
						RoutesService.database.updateJobLocation(splitString[1], location[0], location[1]);
						messagesChanged = true;
					}
				} else if (command.equals("56S")) {
					// status entry / delete status entries
					if (!splitString[2].equals("DELETE")) {
						// Status entries store field 2 where messages store their extra text, and
						// leave the text argument empty.
						RoutesService.database.insertJob("S", splitString[1], splitString[1], "", splitString[2].replace("*!*", ","), 0, 0, Integer.MAX_VALUE, 0, null, null, false, 0);
						messagesChanged = true;
					} else {
						// Follows the same "0 means all" rule as message deletion, applied to S
						// records.
						if (splitString[1].equals("0")) {
							RoutesService.database.execute("DELETE FROM Jobs where type LIKE 'S'");
						} else {
							RoutesService.database.execute("DELETE FROM Jobs where tno LIKE '" + splitString[1].replace("'", "''") + "' AND type LIKE 'S'");
						}
						messagesChanged = true;
					}
				} else if (serverState != null) {
					// Only reached when the reply held none of the known commands and a job record
					// was sent this pass: REJECTED sets the row's state to 6 and SEND sets it to
					// 5.
					if (serverState.equals("REJECTED")) {
						RoutesService.database.updateJobStateById(id, 6);
						messagesChanged = true;
					} else {
						if (serverState.equals("SEND")) {
							RoutesService.database.updateJobStateById(id, 5);
							messagesChanged = true;
						}
					}
				}

				// Every non-empty reply is acknowledged by echoing its sequence bytes 4 and 5,
				// which are read from the raw buffer before the first three bytes were dropped.
				byte[] ack = buildAckPacket(returnCode[4], returnCode[5]);
				output.write(ack);
			} else {
				AppMain.logMessage("recieveJobs() result is EMPTY STRING");
			}
		}
		try {
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		TrafficMonitor.recordTraffic("recieveJobs()", rxBytes, txBytes);
	}

	/**
	 * Runs one upload cycle on a low-priority thread and always schedules the next one 30 seconds
	 * later, whether the cycle was skipped, succeeded or failed.
	 */
	private void startUpload() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppMain.logMessage("uploadData() executes...");
				// Offline mode, or the Wi-Fi-only setting without a suitable network, skips the
				// exchange and only clears the connected flag.
				if (AppMain.preferences.getBoolean("toggle_offlineMode", false)
						|| (AppMain.preferences.getBoolean("toggle_wifiData", false) && !AppMain.isNetworkConnected2(M2MHelper.this))) {
					connected = false;
				} else {
					AppMain.logMessage("uploadData() executes 2...");
					// createConnection leaves an existing socket in place, so this only reconnects
					// after closeConnection has cleared it.
					synchronized (lock) {
						createConnection();
					}
					AppMain.logMessage("uploadData() executes 3...");
					startSending();
				}
				uploadHandler.scheduleDelayed(30 * 1000);
			}
		});
		thread.setPriority(3);
		thread.start();
	}

	/**
	 * Each message starts an upload cycle when a username is stored, and then checks that
	 * RoutesService is running.
	 */
	class UploadHandler extends Handler {
		public void handleMessage(Message m) {
			AppMain.logMessage("RefreshHandlerUpload executes...");
			// Rescheduling happens inside startUpload's thread, so this path queues a further run
			// only when a username is set.
			if (!AppMain.preferences.getString("edit_username", "").equals("")) {
				startUpload();
			}

			checkRouteServiceState();
		}

		/**
		 * Removing pending what=0 messages first keeps at most one cycle queued; a later call
		 * replaces the earlier timing.
		 */
		public void scheduleDelayed(long delay) {
			uploadHandler.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	/**
	 * Each message starts a minimum-priority thread that refreshes blackbox and device data with
	 * the stored blackbox credentials, then queues the next run.
	 */
	public class BlackboxHandler extends Handler {
		public void handleMessage(Message m) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String username = "";
						String password = "";
						boolean autoStart = false;

						// Preferences may not be loaded yet when the service starts on its own, so
						// they are loaded from this service's context.
						if (AppMain.preferences == null) {
							AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(M2MHelper.this);
						}

						// Load blackboxes
						if (!AppMain.preferences.getString("edit_username_blackbox", "").equals("")
								&& !AppMain.preferences.getString("edit_password_blackbox", "").equals("") && !blackboxDialogShown) {
							username = AppMain.preferences.getString("edit_username_blackbox", "");
							password = AppMain.preferences.getString("edit_password_blackbox", "");
							// A non-null token means the credentials were accepted; blackboxes and
							// devices are then fetched with the same username and password.
							String resultString = AppMain.fetchAuthToken(username, password, false);

							if (resultString != null) {
								AppMain.loadBlackBoxes(M2MHelper.this, username, password, autoStart, false);
								ServerConfig.fetchDevices(M2MHelper.this, username, password, false);
							} else if (AppMain.lastErrorCode != null && (AppMain.lastErrorCode == 3 || AppMain.lastErrorCode == 26)) {
								// Set before the dialog starts, so later runs see the flag and
								// skip the credential check entirely.
								blackboxDialogShown = true;
								AppMain.applyLocaleSettings((Context) M2MHelper.this, (Intent) null);
								Intent intent = new Intent(M2MHelper.this, NonUIAlertDialog.class);
								intent.putExtra("type", NonUIAlertDialog.DialogType.BLACKBOXDIALOG);
								intent.putExtra("title", AppMain.getLocaleManager().getString("warning_nonui_dialog_title"));
								intent.putExtra("message", AppMain.getLocaleManager().getString("warning_nonui_dialog_message"));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					} catch (Exception e) {
						AppMain.logException(e);
					}
					// The interval preference is in seconds with a default of 600, giving 600000
					// ms. It runs even after an exception, so the loop keeps going.
					BlackboxHandler.this.scheduleDelayed(AppMain.preferences.getInt("list_timeblackbox_new", 600) * 1000);
				}
			});
			// Blackbox refresh is background work, so its thread gets the lowest priority.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

		/**
		 * Same rule as the upload handler: at most one pending run, and a new call replaces the
		 * queued one.
		 */
		public void scheduleDelayed(long delay) {
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0), delay);
		}
	};

	/**
	 * A 1 ms delay replaces any pending 30-second wait, so the next upload cycle starts almost at
	 * once.
	 */
	public static void triggerUploadNow() {
		if (uploadHandler != null) {
			uploadHandler.scheduleDelayed(1);
		}
	}

	/**
	 * Opens the socket only when none exists, applies 5-second connect and read timeouts, and
	 * sends the identification frame. On any failure it closes everything and leaves socket null
	 * so the next call tries again.
	 */
	private void createConnection() {
		long rxBytes = 0, txBytes = 0;
		try {
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}

		AppMain.logMessage("createM2MConnection() START");
		AppMain.logMessage("AppMain.recordroute=" + AppMain.pendingConfirm);

		try {
			if (socket == null) {
				socket = new Socket();

				// Main.initDone selects which of the two server host and port pairs is used.
				if (Main.initDone) {
					socket.connect(new InetSocketAddress("m2m.example", 50208), 5000);
				} else {
					socket.connect(new InetSocketAddress("test.m2m.example", 50209), 5000);
				}

				// With this read timeout, every later blocking read throws after 5 seconds of
				// silence instead of hanging the upload thread.
				socket.setSoTimeout(5000);

				AppMain.logMessage("Socket connected!");

				connected = true;
				try {
					input = new DataInputStream(socket.getInputStream());
					output = new DataOutputStream(socket.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The identification frame must go first on a new connection, before any point or
				// job frame.
				if (socket.isConnected()) {
					AppMain.logMessage("Sending identification ... " + SerialManager.getSerial());
					AppMain.logMessage("Identification: " + toHexString(buildIdentification()));
					output.write(buildIdentification());
					AppMain.logMessage("Identification sent!");
				}
			}
		} catch (Exception e) {
			// closeConnection nulls the socket, which is what lets the next createConnection call
			// build a new one.
			closeConnection();
			connected = false;
			Log.d(this.getClass().getName(), "Error socket connection", e);
			AppMain.logException(e);
		} catch (AssertionError e) {
			closeConnection();
			connected = false;
			Log.d(this.getClass().getName(), "Error socket connection", e);
			AppMain.logException(e);
		}

		try {
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		TrafficMonitor.recordTraffic("createM2MConnection()", rxBytes, txBytes);
	}

	/**
	 * Builds the ACK for a received server frame. Byte 0 is the length, bytes 4 and 5 echo the
	 * server's sequence bytes, bytes 6 and 7 are "54", then come the six serial characters and a
	 * trailing NUL.
	 */
	private byte[] buildAckPacket(int messageNumber1, int messageNumber2) {
		String serialString = SerialManager.getSerial();
		byte[] serialByte = serialString.substring(serialString.length() - 6, serialString.length()).getBytes();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);

		// Frame size is serial bytes + 8 header bytes + 1 NUL, so a six-character serial gives 15
		// bytes with length byte 10.
		byte[] msg = new byte[serialByte.length + 8 + 1];
		msg[0] = (byte) ((serialByte.length) + 4);
		msg[1] = (byte) 0;
		msg[2] = (byte) 0;
		msg[3] = (byte) 0;

		msg[4] = (byte) messageNumber1;
		msg[5] = (byte) messageNumber2;

		msg[6] = (byte) "54".charAt(0);
		msg[7] = (byte) "54".charAt(1);

		int i = 0, ePos = 8;
		while (i < serialByte.length) {
			msg[ePos++] = serialByte[i++];
		}

		msg[ePos++] = (byte) 0;

		return msg;
	}

	/**
	 * Frames a "56F,tno,state" text payload under type "51". Byte 0 holds serial length plus
	 * payload length plus 4, followed by the sequence digits, the type, the serial tail and a NUL.
	 */
	private byte[] buildJobResponse(String serverState, String tno) {
		byte[] message = ("56F," + tno + "," + serverState).getBytes();
		String serialString = SerialManager.getSerial();
		byte[] serialByte = serialString.substring(serialString.length() - 6, serialString.length()).getBytes();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		// The counter advances before formatting, so each text frame gets a fresh number; 99 wraps
		// to 0 and is sent as "00".
		sequenceNumber = (sequenceNumber == 99 ? 0 : sequenceNumber + 1);
		String messageNumber = nf.format(sequenceNumber);

		byte[] msg = new byte[serialByte.length + 8 + message.length + 1];
		// The length is stored in one byte, so payloads longer than 245 bytes (with a
		// six-character serial) wrap modulo 256.
		msg[0] = (byte) ((serialByte.length + message.length) + 4);
		msg[1] = (byte) 0;
		msg[2] = (byte) 0;
		msg[3] = (byte) 0;

		msg[4] = (byte) messageNumber.charAt(0);
		msg[5] = (byte) messageNumber.charAt(1);

		msg[6] = (byte) "51".charAt(0);
		msg[7] = (byte) "51".charAt(1);

		int i = 0, ePos = 8;
		while (i < serialByte.length) {
			msg[ePos++] = serialByte[i++];
		}

		i = 0;
		while (i < message.length) {
			msg[ePos++] = message[i++];
		}

		msg[ePos++] = (byte) 0;

		return msg;
	}

	/**
	 * Copies original[from, to) into a new byte array. If to runs past the end, the copy stays
	 * zero-padded; for example, copying 3 to 4096 of a 4096-byte buffer gives 4093 bytes. A
	 * negative range throws IllegalArgumentException.
	 */
	public static <T> byte[] copyRange(byte[] original, int from, int to) {
		Class<? extends byte[]> newType = original.getClass();
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		byte[] copy;
		if (newType == byte[].class)
			copy = new byte[newLength];
		else
			copy = (byte[]) Array.newInstance(newType.getComponentType(), newLength);
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));

		return copy;
	}

	/**
	 * With a message, the payload is "56C,tno,text,timestamp", where commas in the text are
	 * escaped with a backslash and the time uses the device's default zone. Without a message it
	 * is "56S,tno". Both are framed like the job response.
	 */
	private byte[] buildMessagePacket(String tno, String message) {
		byte[] messageBytes = null;
		if (message != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			messageBytes = ("56C," + tno + "," + message.replace(",", "\\,") + "," + sdf.format(new Date())).getBytes();
		} else {
			messageBytes = ("56S," + tno).getBytes();
		}

		String serialString = SerialManager.getSerial();
		byte[] serialByte = serialString.substring(serialString.length() - 6, serialString.length()).getBytes();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		sequenceNumber = (sequenceNumber == 99 ? 0 : sequenceNumber + 1);
		String messageNumber = nf.format(sequenceNumber);

		byte[] msg = new byte[serialByte.length + 8 + messageBytes.length + 1];
		msg[0] = (byte) ((serialByte.length + messageBytes.length) + 4);
		msg[1] = (byte) 0;
		msg[2] = (byte) 0;
		msg[3] = (byte) 0;

		msg[4] = (byte) messageNumber.charAt(0);
		msg[5] = (byte) messageNumber.charAt(1);

		msg[6] = (byte) "51".charAt(0);
		msg[7] = (byte) "51".charAt(1);

		int i = 0, ePos = 8;
		while (i < serialByte.length) {
			msg[ePos++] = serialByte[i++];
		}

		i = 0;
		while (i < messageBytes.length) {
			msg[ePos++] = messageBytes[i++];
		}

		msg[ePos++] = (byte) 0;

		return msg;
	}

	/**
	 * Each close has its own try, so a null or failing stream doesn't stop the others from
	 * closing, and all three fields always end as null.
	 */
	private void closeConnection() {
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		output = null;
		try {
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		input = null;
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Sends one ETA frame when the route has at least two map items and the last one refers to a
	 * job, then reads a single reply. Otherwise it sends nothing but still records traffic.
	 */
	private void sendNavigationStatus() throws IOException {
		long rxBytes = 0, txBytes = 0;
		try {
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// ETA timestamps are formatted in GMT, unlike the device-local time in the message frame.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		if (AppMain.mapItems.size() < 2) {
			// Send no ETA packet to M2M server
		} else {
			if (AppMain.mapItems.get(AppMain.mapItems.size() - 1).messageId == null) {
				// Send no ETA packet to M2M server
			} else {
				Cursor jobCursor = RoutesService.database.query("SELECT * FROM Jobs WHERE ID=" + AppMain.mapItems.get(AppMain.mapItems.size() - 1).messageId);
				if (jobCursor != null) {
					jobCursor.moveToFirst();
					int status;
					// Status 101 is sent when the referenced job's state is 4, and 100 otherwise.
					if (jobCursor.getInt(jobCursor.getColumnIndex("state")) == 4) {
						status = 101;
					} else {
						status = 100;
					}

					byte[] returnString = new byte[4096];
					// The ETA time is now plus AppMain.freeBytes seconds, and AppMain.totalBytes
					// is passed as the seconds-left value.
					byte[] message = buildEtaPacket(jobCursor.getString(jobCursor.getColumnIndex("tno")), dateFormat.format(new Date((new Date()).getTime() + (AppMain.freeBytes * 1000L))),
							AppMain.totalBytes, status);
					output.write(message);
					input.read(returnString, 0, 4096);

					byte[] result = copyRange(returnString, 3, 4096);
					String returnStringResult = new String(result);
					returnStringResult = returnStringResult.trim();
					jobCursor.close();
				}
			}
		}
		try {
			rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
			txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
		} catch (NoClassDefFoundError e) {
			AppMain.logException(e);
		}
		TrafficMonitor.recordTraffic("sendNavigationStatus()", rxBytes, txBytes);
	}

	/**
	 * Same framing as the other text frames, with an "ETA,tno,date,seconds,status" payload.
	 */
	private byte[] buildEtaPacket(String tno, String lastRetrievalDate, long secondsLeftOfftake, int status) {
		byte[] message = ("ETA," + tno + "," + lastRetrievalDate + "," + secondsLeftOfftake + "," + status).getBytes();
		String serialString = SerialManager.getSerial();
		byte[] serialByte = serialString.substring(serialString.length() - 6, serialString.length()).getBytes();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits(2);
		nf.setMinimumIntegerDigits(2);
		sequenceNumber = (sequenceNumber == 99 ? 0 : sequenceNumber + 1);
		String messageNumber = nf.format(sequenceNumber);

		byte[] msg = new byte[serialByte.length + 8 + message.length + 1];
		msg[0] = (byte) ((serialByte.length + message.length) + 4);
		msg[1] = (byte) 0;
		msg[2] = (byte) 0;
		msg[3] = (byte) 0;

		msg[4] = (byte) messageNumber.charAt(0);
		msg[5] = (byte) messageNumber.charAt(1);

		// Message type
		msg[6] = (byte) "51".charAt(0);
		msg[7] = (byte) "51".charAt(1);

		int i = 0, ePos = 8;
		while (i < serialByte.length) {
			msg[ePos++] = serialByte[i++];
		}

		i = 0;
		while (i < message.length) {
			msg[ePos++] = message[i++];
		}

		msg[ePos++] = (byte) 0;

		return msg;
	}

	/**
	 * Restarts RoutesService if it isn't listed as running. A foreground start is used on Android
	 * O and later when pendingConfirm is true; otherwise a plain start is used.
	 */
	private void checkRouteServiceState() {
		boolean isRunning = false;
		try {
			AppMain.logMessage("checkRouteServiceState() running!");
			isRunning = isServiceRunning("de.talrovik.android.inviu.routes.services.RoutesService");
			if (!isRunning) {
				AppMain.logMessage("checkRouteServiceState() AppMain.recordroute=" + AppMain.pendingConfirm);
				Intent intent = null;
				// pendingConfirm is a Boolean object, so the null check prevents an unboxing
				// NullPointerException.
				if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
					intent = new Intent("com.example.android.apis.FOREGROUND");
					intent.setClass(this, RoutesService.class);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(intent);
					} else {
						startService(intent);
					}
					AppMain.logMessage("checkRouteServiceState() RoutesService RESTARTED!");
				} else {
					intent = new Intent("com.example.android.apis.BACKGROUND");
					intent.setClass(this, RoutesService.class);
					startService(intent);
					AppMain.logMessage("checkRouteServiceState() RoutesService RESTARTED!");
				}
			}
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	/**
	 * Compares the exact class name against every running service the ActivityManager reports,
	 * with no limit on the list size.
	 */
	private boolean isServiceRunning(String name) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (name.equals(service.service.getClassName())) {
				Log.e("", "isProcessRunning: " + name + " is running!");
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the low len bytes of my_int in little-endian order, for example 0x01E240 with len 3
	 * gives 0x40 0xE2 0x01. Higher bytes are dropped, and any len other than 2, 3 or 4 returns
	 * null.
	 */
	private static byte[] intToBytes(int my_int, int len) {
		byte[] int_bytes = null;

		if (len == 4) {
			int_bytes = new byte[4];
			int_bytes[3] = (byte) ((my_int & 0xFF000000) >>> 24);
			int_bytes[2] = (byte) ((my_int & 0x00FF0000) >>> 16);
			int_bytes[1] = (byte) ((my_int & 0x0000FF00) >>> 8);
			int_bytes[0] = (byte) (my_int & 0x000000FF);
		} else if (len == 3) {
			int_bytes = new byte[3];

			int_bytes[2] = (byte) ((my_int & 0x00FF0000) >>> 16);
			int_bytes[1] = (byte) ((my_int & 0x0000FF00) >>> 8);
			int_bytes[0] = (byte) (my_int & 0x000000FF);
		} else if (len == 2) {
			int_bytes = new byte[2];

			int_bytes[1] = (byte) ((my_int & 0x0000FF00) >>> 8);
			int_bytes[0] = (byte) (my_int & 0x000000FF);
		}
		return int_bytes;
	}
}
