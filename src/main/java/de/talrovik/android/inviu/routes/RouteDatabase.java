/*
 * Keeps one SQLite database file, opened once and shared by every RouteDatabase instance through a
 * static connection, and offers the reads and writes the app needs for routes and their GPS
 * points, points of interest, pictures, friends, groups, invitations, geonotes, jobs and leisure
 * modes. Opening runs a fixed sequence: open or create the file, create missing tables, add newer
 * columns, then seed default groups and a default geonote; if any of it throws, a Handler retries
 * the whole sequence 5 seconds later. Most write methods first check AppMain.isStorageAvailable()
 * and report failure by returning -1 or false rather than throwing. Point recording also maintains
 * a rolling rate limiter in the RecordLimit table and an upload-limit status in the shared
 * preferences. A static helper overwrites the database file with the bytes read from a given Uri.
 */
package de.talrovik.android.inviu.routes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import de.talrovik.android.inviu.routes.activities.MapHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class RouteDatabase {

	/**
	 * The one connection for all instances. Null means never opened, closed, or failed to open; a
	 * method that touches it while null throws inside its own try block, so it logs and returns
	 * its failure value.
	 */
	private static SQLiteDatabase database = null;
	/**
	 * Set to true once the first constructor has called openDatabase, even if that open failed,
	 * because openDatabase handles its own errors. Later constructors therefore reopen only when
	 * the connection is null.
	 */
	private static Boolean initialized = false;
	public int pendingCount = 0;
	
	/**
	 * Built when the instance is created, using the Looper of the constructing thread, so that
	 * thread must have a Looper. Every reopen it schedules runs on that thread.
	 */
	RetryHandler retryHandler = new RetryHandler();

	public RouteDatabase() {
		try {
			// A second instance created while the connection is open reuses it and skips the
			// schema pass.
			if (
				!initialized ||	// if database wasn't yet initialized
				database == null // or isn't open yet
				) {
				openDatabase();
				initialized = true; // put the flag
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error checking the database", e);
			AppMain.logException(e);
		}
	}
	
	private void openDatabase()	{
		// Clearing the connection first means a failed open leaves it null, so ensureOpen and the
		// constructor will try again.
		database = null;
		try {
			if (database == null) {
				File dbFile = AppMain.appContext.getDatabasePath("EGT.db3");
				database = SQLiteDatabase.openDatabase(
						dbFile.getAbsolutePath(),
						null,
						SQLiteDatabase.CREATE_IF_NECESSARY
						);
				database.setLockingEnabled(false);
			}
		} catch (Exception e) {
			retryHandler.scheduleReopen(5000);	// set next check in 5 seconds
			Log.e(getClass().getName(), "Error creating the database", e);
			AppMain.logException(e);
		}
		// The order matters: upgradeTables can only add columns to tables that createTables has
		// made, and the seeding steps write to tables that must already exist.
		try {
			// This block runs even when the open above failed. A failure here schedules its own
			// retry, and that retry repeats the full open.
			createTables();
			upgradeTables();
			insertDefaultGroups(); // always check default groups ...
			insertDefaultGeonote(); // ... and default geonotes
		} catch (Exception e) {
			retryHandler.scheduleReopen(5000); // set next check in 5 seconds
			Log.e(getClass().getName(), "Error", e);
			AppMain.logException(e);
		}
	}
	
	public void ensureOpen() {
		// A null connection means close() ran or an earlier open failed, so this reruns the whole
		// open and schema pass.
		if (database == null) openDatabase();
	}
	
	public void close() {
		if (database != null) {
			// The field is static, so closing here closes the connection for every instance until
			// ensureOpen or a new constructor opens it again.
			database.close();
			database = null;
		}
	}
	
	// Queries the database and returns a cursor
	public synchronized Cursor query(String query) {
		try {
			// Returns null when the query throws, and also when the connection is null, because
			// that NullPointerException is caught too. The caller owns the returned cursor and
			// must close it.
			return database.rawQuery(query, null);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error retrieving the cursor from the database", e);
			AppMain.logException(e);
			return null;
		}
	}
	
	// Queries the database and returns a cursor
	public synchronized Cursor query(String query, String[] args) {
		try {
			// Same as the one-argument form, but values in args are bound to the ? placeholders in
			// order, so their text needs no quoting.
			return database.rawQuery(query, args);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error retrieving the cursor from the database", e);
			AppMain.logException(e);
			return null;
		}
	}
	
	// Executes query
		public synchronized Boolean execute(String query) {
			try {
				// Returns false instead of throwing, so callers such as deleteRoute carry on to
				// their next statement when one fails.
				database.execSQL(query);
				return true;
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error executing a query", e);
				AppMain.logException(e);
				return false;
			}
		}

	// Executes query with bind arguments
	private synchronized Boolean execute(String query, Object[] args) {
		try {
			// Each object in args fills the next ? in the query. recordPoint and updateGeonote use
			// this so free-text values need no escaping.
			database.execSQL(query, args);
			return true;
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error executing a query", e);
			AppMain.logException(e);
			return false;
		}
	}

	// Counts the number of rows in the given table
	public synchronized int countRows(String tablename) {
		// Also returns 0 when the query fails, for example because the table is missing.
		// insertDefaultGroups and insertDefaultGeonote treat that the same as an empty table.
		int rc = 0;
		try {
			Cursor c = database.rawQuery("SELECT COUNT(*) AS counter FROM "+tablename, null);
			c.moveToFirst();
			rc = c.getInt(c.getColumnIndex("counter"));
			c.close();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error getting a number of rows", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Records a route point into the RouteData table
	public synchronized boolean recordPoint(Long routeId, Long satTime, Double lat,
			Double lng, Long alt, Float angle, Float speed, Integer status,
			Integer fix, Integer satNumber, Integer accuracy, String locname, int ignition, 
			int transmitted, double distanceCounter, int cellid, int mnc, int mcc, int lac, int cellTransmitted, 
			int gpsStatus, int powerStatus, int mobileStatus, int wifiStatus, int batteryPercentage, int reusedGps) {
		// Returns true only when the point row was inserted. Storage being unavailable, a failed
		// insert or any exception on the way all give false.
		boolean rc = false;
		try {	
			// delete old points
			deleteOldRecordLimits(satTime);
			// check number of points recorded in the last 15 minutes
			Long pointNo = countRecordLimits();
			// Once 240 or more unlimited points fall inside the window, the new point is still
			// stored but is flagged as transmitted so it will not be uploaded. Status 1 is written
			// unless the status is already 2.
			if (pointNo>=240) {
				// max. limit reached
				transmitted = 1;  // avoid sending this point
				// indicate that we are limited
				if (AppMain.preferences.getInt("uploadlimitstatus", 0)!=2) {
					SharedPreferences.Editor edit = AppMain.preferences.edit();
					edit.putInt("uploadlimitstatus", 1);
					edit.commit();
				}
			} else if (pointNo<=230) {
				// normal operation if counter <= 230 points
				if (AppMain.preferences.getInt("uploadlimitstatus", 0)==2) {
					SharedPreferences.Editor edit = AppMain.preferences.edit();
					edit.putInt("uploadlimitstatus", 0);
					edit.commit();
				}
			}
			// point is marked deleted if routes are not stored locally or the database exceeds its maximum size
			int deletable =
					!AppMain.preferences.getBoolean("toggle_storeRoutesLocally", true) ||
					AppMain.getDatabaseSizeMb()>Double.parseDouble(AppMain.preferences.getString("edit_maxdatabasesize", Integer.toString(Integer.MAX_VALUE)))
					? 1 : 0;
			// Uses the default locale with no grouping and no fraction digits, so the distance is
			// written as a whole number. For example, 1234.6 becomes 1235.
			NumberFormat distanceFormat = NumberFormat.getInstance();
			distanceFormat.setGroupingUsed(false);
			distanceFormat.setMinimumFractionDigits(0);
			distanceFormat.setMaximumFractionDigits(0);
			// Used only in the logged text. The insert binds locname through a ? placeholder, so
			// quotes inside a place name cannot break the statement.
			String locationDbColumnValue = locname!=null ? "\"" + locname + "\"" : null;
			// Values to insert
			String valsBeforeLocation = routeId + "," + satTime + "," + lat + "," + lng + ","
					+ alt + "," + angle + "," + speed + "," + status + "," + fix
					+ "," + satNumber + "," + accuracy + ","
					+ distanceFormat.format(distanceCounter) + ",";
			String valsAfterLocation = "," + transmitted + ","
					+ deletable + "," + ignition + "," + cellid + "," + mnc + "," + mcc + "," + lac + "," + cellTransmitted
					+ "," + gpsStatus + "," + powerStatus + "," + mobileStatus + "," + wifiStatus + "," + batteryPercentage
					+ "," + reusedGps;
			String vals = valsBeforeLocation + locationDbColumnValue + valsAfterLocation;
			if (AppMain.isStorageAvailable()) {
				AppMain.logMessage("RECORD POINT: " + vals);
				// The column list and the two value strings must stay in the same order. Adding a
				// column means changing both the list and valsBeforeLocation or valsAfterLocation.
				rc = execute("INSERT INTO RouteData ("
						+ "routeId, sat_time, lat, lng, "
						+ "alt, angle, speed, status, "
						+ "fix, satNumber, accuracy, distancecounter, "
						+ "location, transmitted, deleted, ignition, "
						+ "cellid, mnc, mcc, lac, "
						+ "celltransmitted, gpsStatus, powerStatus, mobileStatus, "
						+ "wifiStatus, batteryPercentage, reusedGps) " + "VALUES (" + valsBeforeLocation + "?" + valsAfterLocation + ")",
						new Object[] { locname });
				// AppMain.mapZoom is incremented and AppMain.startTime reset after every
				// successful insert, including points that were limited.
				if (rc) {
					AppMain.mapZoom++;
					AppMain.startTime = new Date();
					AppMain.logMessage("RECORD POINT: " + AppMain.mapZoom + " | "+ AppMain.startTime.toString());
					// Limited points create no limiter entry, so they do not keep the window full,
					// and they trigger no upload.
					if (transmitted != 1)	{	// don't add to resource counters limited points
						insertRecordLimit(satTime);	// add point to record limiter
						// immediate upload
						M2MHelper.triggerUploadNow();
					}
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error point recording", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Inserts a PointOfInterest into selected SQLite database file
	public synchronized Long insertPoi(String name, Double lat, Double lng, String tag, int color) {
		// Returns the new row ID, or -1 when storage is unavailable or the insert fails.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = "'" + name + "'," + lat + "," + lng + "," + tag;
			AppMain.logMessage("RECORD POI: " + vals);
			contentVals = new ContentValues();
			if (name != null)
				contentVals.put("Name", name.trim());
			else
				contentVals.put("Name", name);
			contentVals.put("lat", lat);
			contentVals.put("lng", lng);
			contentVals.put("tag", tag);
			Date created = new Date();
			// The creation time is stored in milliseconds. The created and color columns exist
			// only after upgradeTables has added them.
			contentVals.put("created", created.getTime());
			contentVals.put("color", color);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("Poi", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error POI modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Updates an existing PointOfInterest
	public synchronized boolean updatePoi(int id, String name, Double lat,
			Double lng, String tag, int color) {
		boolean rc = false;
		try {

			// Values to insert
			String vals = id + "," + "'" + ((name != null) ? name.trim() : name) + "'," + lat + "," + lng + "," + "'" + tag + "'" + "," + color;
			AppMain.logMessage("UPDATE POI: " + vals);
			if (AppMain.isStorageAvailable()) {
				// A null tag makes tag.replace throw, so the method returns false without updating
				// anything.
				rc = execute("UPDATE Poi SET Name='"
						+ ((name != null) ? name.replace("'", "''").trim() : name)
						+ "', lat=" + lat + ", lng=" + lng + ",tag='"
						+ tag.replace("'", "''") + "', color=" + color + " WHERE ID="
						+ id);
			}

		} catch (Exception e) {
			Log.e(getClass().getName(), "Error POI modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies PoI address
	public synchronized boolean updatePoiAddress(int id, String address) {
		// A null address throws in replace, so nothing is updated and the method returns false.
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + "," + "'" + address + "'";
			AppMain.logMessage("UPDATE POI address: " + vals);
			if (AppMain.isStorageAvailable()) {
				rc = execute("UPDATE Poi SET address='"
						+ address.replace("'", "''") + "' WHERE ID="
						+ id);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error POI address modification", e);
			AppMain.logException(e);
		}
		return rc;
	}
	
	// Modifies Picture address
	public synchronized boolean updatePictureAddress(int id, String address) {
		// Same scheme as updatePoiAddress, applied to the Pictures table.
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + "," + "'" + address + "'";
			AppMain.logMessage("UPDATE Picture address: " + vals);
			if (AppMain.isStorageAvailable()) {
				rc = execute("UPDATE Pictures SET address='"
						+ address.replace("'", "''") + "' WHERE ID="
						+ id);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Picture address modification", e);
			AppMain.logException(e);
		}
		return rc;
	}
	
	// Inserts a Picture relation to PoI into apporpriate SQLite database table
	public synchronized Long insertPictureToPoi(int pid, int poiid, int isDefault) {
		// The three values are written to IDPicture, IDPoi and defaultPic. SQLite matches column
		// names without regard to case, so idPicture and IDPicture are the same column.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = pid + "," + poiid;
			AppMain.logMessage("RECORD PictureToPOI: " + vals);
			contentVals = new ContentValues();
			contentVals.put("idPicture", pid);
			contentVals.put("idPoi", poiid);
			contentVals.put("defaultPic", isDefault);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("PictureToPoi", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error POI modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Inserts a Picture relation to Route into apporpriate SQLite database table
	public synchronized Long insertPictureToRoute(int pid, int poiid, int isDefault) {
		// The poiid parameter is stored as the route ID in IDRoute.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = pid + "," + poiid;
			AppMain.logMessage("RECORD PictureToRoute: " + vals);
			contentVals = new ContentValues();
			contentVals.put("idPicture", pid);
			contentVals.put("idRoute", poiid);
			contentVals.put("defaultPic", isDefault);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("PictureToRoute", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Route modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Updates an existing Picture in SQLite database file
	public synchronized boolean updatePicture(int id,
			String matchcode, Double lat, Double lng, int theme, String remark, byte[] picture, byte[] thumb, int orientation) {
		// Returns true whenever the update ran, even if no row has this ID, because update returns
		// a count of affected rows. It returns false only when storage is unavailable or an
		// exception occurs.
		boolean rc = false;
		try {
			// UK formatting always uses a dot as the decimal separator, so Double.parseDouble can
			// read the text back whatever the device locale is. The coordinates are rounded to 6
			// fraction digits, for example 52.1234567 becomes 52.123457. A null lat or lng makes
			// format throw.
			NumberFormat decim = NumberFormat.getInstance(Locale.UK);
			decim.setGroupingUsed(false); // turn off thousand grouping
			decim.setMaximumFractionDigits(6);

			// Values to insert
			String vals = "'" + matchcode + "'," + lat + "," + lng + ","
					+ picture + "," + theme + ","
					+ "'" + remark;
			AppMain.logMessage("RECORD Picture: " + vals);

			ContentValues contentVals = new ContentValues();
			if (matchcode != null)
				contentVals.put("Matchcode", matchcode.trim());
			else
				contentVals.put("Matchcode", matchcode);
			contentVals.put("lat", Double.parseDouble(decim.format(lat)));
			contentVals.put("lng", Double.parseDouble(decim.format(lng)));
			contentVals.put("picture", picture);
			contentVals.put("orientation", orientation);
			// With a null thumbnail the column is left out, so the stored thumbnail is kept. The
			// picture column, by contrast, is always overwritten.
			if (thumb!=null) {
				contentVals.put("thumbnail", thumb);
			}
			contentVals.put("theme", theme);
			contentVals.put("remark", remark);
			long r = -1;
			if (AppMain.isStorageAvailable()) {
				r = database.update("Pictures", contentVals, "ID=?",
						new String[] { Integer.toString(id) });
			}
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Picture saving", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies Uploaded flag condition for specific Picture
	public synchronized boolean setPictureUploaded(int id, boolean uploaded) {
		// The flag is stored as 1 or 0 in the uploaded column, which upgradeTables adds. Like
		// updatePicture, it reports true even when no row matches.
		boolean rc = false;
		try {
			ContentValues contentVals = new ContentValues();
			contentVals.put("uploaded", uploaded ? 1:0);
			long r = -1;
			if (AppMain.isStorageAvailable()) {
				r = database.update("Pictures", contentVals, "ID=?",
						new String[] { Integer.toString(id) });
			}
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Picture saving", e);
			AppMain.logException(e);
		}
		return rc;
	}
	
	// Creates tables in the database if they don't exist yet
	private synchronized void createTables() {
		// obsolete Data table is dropped
		if (tableExists("Data")) {
			try {
				// The Data table is removed whenever it is found, on every open.
				database.execSQL("DROP TABLE Data");
			} catch (Exception e) {
			}
		}

		// Route table:
		// Header: id,name,startdate,enddate,distance
		if (!tableExists("Route")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS Route"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", friendId INTEGER"
						+ ", name VARCHAR(50)"
						+ ", startDate REAL"
						+ ", endDate REAL"
						+ ", distance REAL NOT NULL"
						+ ");"
				);
			} catch (Exception e) {
			}
		}

		// Route data table:
		if (!tableExists("RouteData")) {
			try {
				// The base RouteData columns. ignition, the cell fields, the status fields,
				// batteryPercentage and reusedGps are added by upgradeTables. recordPoint writes
				// all of them, so both steps must have run before it can insert.
				database.execSQL("CREATE TABLE IF NOT EXISTS RouteData"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", routeId INTEGER NOT NULL"
						+ ", sat_time INTEGER" + ", lat REAL NOT NULL"
						+ ", lng REAL NOT NULL" + ", alt REAL NOT NULL"
						+ ", angle REAL NOT NULL" + ", speed INTEGER"
						+ ", status INTEGER" + ", fix INTEGER"
						+ ", satNumber INTEGER" + ", accuracy INTEGER"
						+ ", distancecounter INTEGER" + ", location VARCHAR(100)"
						+ ", transmitted INTEGER" + ", deleted INTEGER"
						+ ");"
				);
			} catch (Exception e) {
			}
		}

		// PictureToRoute table:
		// Header: id,IDPicture,IDRoute
		if (!tableExists("PictureToRoute")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS PictureToRoute"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", IDPicture INTEGER NOT NULL"
						+ ", IDRoute INTEGER NOT NULL" + ");");
			} catch (Exception e) {
			}
		}

		// PoI table:
		// Header: id,Name,lat,lng
		if (!tableExists("Poi")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS Poi"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", Name VARCHAR(100)" + ", lat REAL NOT NULL"
						+ ", lng REAL NOT NULL" + ");");
			} catch (Exception e) {
			}
		}

		// PictureToPoi table:
		// Header: id,IDPicture,IDPoi
		if (!tableExists("PictureToPoi")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS PictureToPoi"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", IDPicture INTEGER NOT NULL"
						+ ", IDPoi INTEGER NOT NULL" + ");");
			} catch (Exception e) {
			}
		}

		// Picture table:
		// Header: id,Matchcode,timestamp,lat,lng,picture
		if (!tableExists("Pictures")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS Pictures"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", Matchcode VARCHAR(100)"
						+ ", timestamp REAL NOT NULL"
						+ ", lat REAL NOT NULL" + ", lng REAL NOT NULL"
						+ ", picture BLOB"
						+ ", thumbnail BLOB"
						+ ", theme INT NOT NULL"
						+ ", remark VARCHAR(255)"
						+ ");");
			} catch (Exception e) {
			}
		}

		// PoiToRoute table:
		// Header: id,IDPoi,IDRoute
		if (!tableExists("PoiToRoute")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS PoiToRoute"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", IDPoi INTEGER NOT NULL"
						+ ", IDRoute INTEGER NOT NULL" + ");");
			} catch (Exception e) {
			}
		}

		// Groups table:
		// Header: id,Name
		if (!tableExists("Groups")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS Groups"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", name VARCHAR(100)" + ", fileName VARCHAR(255)"
						+ ", pictureId INT" + ");");
			} catch (Exception e) {
			}
		}

		// Friends table:
		// Header:
		// id,fullName,myNickName,nickName,contactId,timestamp,lat,lng,pictureId,email,groupId,serial
		if (!tableExists("Friends")) {
			try {
				// timestamp, lat, lng, blocked and confirmed are NOT NULL. insertFriend fills them
				// with 0 for this reason.
				database.execSQL("CREATE TABLE IF NOT EXISTS Friends"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", fullName VARCHAR(100)"
						+ ", myNickName VARCHAR(100)"
						+ ", nickName VARCHAR(100)" + ", contactId INT"
						+ ", timestamp REAL NOT NULL"
						+ ", lat REAL NOT NULL" + ", lng REAL NOT NULL"
						+ ", speed INTEGER" + ", pictureId INT"
						+ ", email VARCHAR(100)" + ", groupId INT"
						+ ", serial VARCHAR(50)" + ", blocked INT NOT NULL"
						+ ", confirmed INT NOT NULL" + ", iconId INT"
						+ ", invitationEmail VARCHAR(255)" + ", blackbox INT" + ", ignition INT" + ", timeout INT" +");");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error Friends table creation", e);
			}
		}

		// Invitations table:
		// Header: id,email,datetime,type,accepted
		if (!tableExists("Invitations")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS Invitations"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", email VARCHAR(100) NOT NULL"
						+ ", datetime REAL NOT NULL" + ", type INT NOT NULL"
						+ ", accepted INT NOT NULL" + ", serial VARCHAR(50)"
						+ ");");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error Invitations table creation", e);
			}
		}
		
		// RecordLimit table:
		// Header: id,timestamp
		if (!tableExists("RecordLimit")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS RecordLimit"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", timestamp INTEGER"
						+ ");");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error RecordLimit table creation", e);
			}
		}

		// Geonotes table:
		// Header:
		// id, Name, message, timestamp, lat, lng, radius, enter, leave, sound
		if (!tableExists("Geonotes")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS Geonotes"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", Name VARCHAR(100)"
						+ ", message VARCHAR(255)"
						+ ", soundFilePath VARCHAR(50)"
						+ ", lat REAL NOT NULL"
						+ ", lng REAL NOT NULL"
						+ ", radius REAL NOT NULL"
						+ ", Enter INT NOT NULL"
						+ ", Leave INT NOT NULL"
						+ ", ownEnter INT NOT NULL"
						+ ", ownLeave INT NOT NULL"
						+ ", soundAlert INT NOT NULL"
						+ ", myGeonotes INT NOT NULL"
						+ ", timestamp REAL" // Long
						+ ", address VARCHAR(255)"
						+ ", activatedDays VARCHAR(7)"
						+ ", activatedFrom VARCHAR(5)"
						+ ", activatedTo VARCHAR(5)"
						+ ", activatedUntil REAL" // Long
						+ ", displayType INT"
						+ ", displayed INT"
						+ ", poiID INT"
						+ ", pictureID INT"
						+ ");");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error Geonotes table creation", e);
			}
		}

		// FriendsToGeonote table:
		// Header:
		// id, geonoteId, friendId, enter
		if (!tableExists("FriendsToGeonote")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS FriendsToGeonote"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", geonoteId INTEGER NOT NULL"
						+ ", friendId INTEGER NOT NULL"
						+ ", enter INTEGER NOT NULL"
						+ ", executed INTEGER NOT NULL"
						+ ");");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error FriendsToGeonote table creation", e);
			}
		}

		// JOB table:
		// Header: id, timestamp, type, jobNumber, tno, lat, lng, messageText, timeout, address, state, serverState
		if (!tableExists("Jobs")) {
			try {
				// lastActionTime is NOT NULL, so every insert must set it, as insertJob does.
				database.execSQL("CREATE TABLE IF NOT EXISTS Jobs"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", timestamp REAL NOT NULL"
						+ ", type VARCHAR(1) NOT NULL"
						+ ", jobNumber VARCHAR(100)"
						+ ", tno VARCHAR(100)"
						+ ", description VARCHAR(100)"
						+ ", messageText VARCHAR(100)"
						+ ", lat REAL NOT NULL"
						+ ", lng REAL NOT NULL"
						+ ", timeout INT"
						+ ", state INT"
						+ ", address VARCHAR(255)"
						+ ", serverState VARCHAR(255)"
						+ ", lastActionTime REAL NOT NULL"
						+ ");");
			} catch (Exception e) {
			}
		}

		// LeisureMode table:
		// Header: id, timestamp, name, activatedDays, dateFrom, dateUntil, timeFrom, timeUntil, active
		if (!tableExists("LeisureMode")) {
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS LeisureMode"
						+ " (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
						+ ", Name VARCHAR(100)"
						+ ", timestamp REAL"
						+ ", activatedDays VARCHAR(7)"
						+ ", dateFrom REAL"
						+ ", dateUntil REAL"
						+ ", timeFrom VARCHAR(5)"
						+ ", timeUntil VARCHAR(5)"
						+ ", active INT"
						+ ");");
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error LeisureMode table creation", e);
			}
		}
	}

	// Upgrades tables if necessary
	private synchronized void upgradeTables() {
		// new created field in Poi table:
		try {
			// ALTER TABLE ADD throws when the column already exists. Catching and ignoring that
			// makes each step safe to repeat on every open.
			database.execSQL("ALTER TABLE Poi ADD created REAL");
		} catch (Exception e) {
		}

		// new defaultPic field in PictureToPoi table:
		try {
			database.execSQL("ALTER TABLE PictureToPoi ADD defaultPic INTEGER");
		} catch (Exception e) {
		}

		// new defaultPic field in PictureToRoute table:
		try {
			database.execSQL("ALTER TABLE PictureToRoute ADD defaultPic INTEGER");
		} catch (Exception e) {
		}

		// new ignition field in RouteData table:
		try {
			database.execSQL("ALTER TABLE RouteData ADD ignition INTEGER");
		} catch (Exception e) {
		}

		// new friendRouteId field in Route table:
		try {
			database.execSQL("ALTER TABLE Route ADD friendRouteId INTEGER");
		} catch (Exception e) {
		}

		// new address fields in Route and Poi tables:
		try {
			// These three share one try block. If the first ALTER fails, for example because
			// fromAddress already exists, the next two are not attempted in that pass. A new
			// column should therefore get its own try block.
			database.execSQL("ALTER TABLE Route ADD fromAddress VARCHAR(255)");
			database.execSQL("ALTER TABLE Route ADD toAddress VARCHAR(255)");
			database.execSQL("ALTER TABLE Poi ADD address VARCHAR(255)");
		} catch (Exception e) {
		}

		// new tag field in Poi table:
		try {
			database.execSQL("ALTER TABLE Poi ADD tag VARCHAR(255)");
		} catch (Exception e) {
		}

		// new address field in Picture table:
		try {
			database.execSQL("ALTER TABLE Pictures ADD address VARCHAR(255)");
		} catch (Exception e) {
		}

		// new address field in Friends table:
		try {
			database.execSQL("ALTER TABLE Friends ADD address VARCHAR(255)");
		} catch (Exception e) {
		}

		// new celldata fields in RouteData table:
		try {
			// Same all-or-nothing rule: the first ALTER that throws ends this group.
			database.execSQL("ALTER TABLE RouteData ADD cellid INT");
			database.execSQL("ALTER TABLE RouteData ADD mnc INT");
			database.execSQL("ALTER TABLE RouteData ADD mcc INT");
			database.execSQL("ALTER TABLE RouteData ADD lac INT");
			database.execSQL("ALTER TABLE RouteData ADD lac INT");
		} catch (Exception e) {
		}

		// new celltransmitted field in RouteData table:
		try {
			database.execSQL("ALTER TABLE RouteData ADD celltransmitted INT");
		} catch (Exception e) {
		}
		
		// new licensePlate field in Friends table:
		try {
			database.execSQL("ALTER TABLE Friends ADD licenseplate VARCHAR(255)");
		} catch (Exception e) {
		}

		// new executed field in Geonotes table:
		try {
			database.execSQL("ALTER TABLE Geonotes ADD executedOwnEnter INT");
			database.execSQL("ALTER TABLE Geonotes ADD executedOwnLeave INT");
		} catch (Exception e) {
		}

		// new orientation field in Pictures table:
		try {
			database.execSQL("ALTER TABLE Pictures ADD orientation INT");
		} catch (Exception e) {
		}

		// new color field in Poi table:
		try {
			database.execSQL("ALTER TABLE Poi ADD color INT");
		} catch (Exception e) {
		}
		
		// new custom field in Jobs table:
		try {
			database.execSQL("ALTER TABLE Jobs ADD custom INT");
		} catch (Exception e) {
		}

		// new parentId field in Jobs table:
		try {
			database.execSQL("ALTER TABLE Jobs ADD parentId INT");
		} catch (Exception e) {
		}

		// new uploaded field in Pictures table:
		try {
			database.execSQL("ALTER TABLE Pictures ADD uploaded INT");
		} catch (Exception e) {
		}

		// new extended gps info fields in RouteData table:
		try {
			// The four status columns are added together. Once gpsStatus exists, this block stops
			// at its first statement.
			database.execSQL("ALTER TABLE RouteData ADD gpsStatus INT");
			database.execSQL("ALTER TABLE RouteData ADD powerStatus INT");
			database.execSQL("ALTER TABLE RouteData ADD mobileStatus INT");
			database.execSQL("ALTER TABLE RouteData ADD wifiStatus INT");
		} catch (Exception e) {
		}
		
		// new battery percentage field in RouteData table:
		try {
			database.execSQL("ALTER TABLE RouteData ADD batteryPercentage INT");
		} catch (Exception e) {
		}

		// new reused gps data info field in RouteData table:
		try {
			database.execSQL("ALTER TABLE RouteData ADD reusedGps INT");
		} catch (Exception e) {
		}
	}

	/**
	 * Holds this instance's lock while it loops, so other synchronized calls on the same instance
	 * wait. Each pass sleeps 100 ms and then tries to insert a new Route row with startDate and
	 * endDate set to time and distance 0. It repeats until the insert returns an ID or storage
	 * becomes unavailable.
	 */
	public synchronized Long obtainRouteId(long time) {	// time on which proposed route record was started
		Long rc = (long) -1;
		// while storage is unavailable no route can be stored: -1 is returned, and the recording asks again at its next point
		while (rc==-1 && AppMain.isStorageAvailable()) {
			// trying to get an ID of yet not used route
			AppMain.logMessage("TRYING TO GET A ROUTE ID...");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A null routeId makes saveRoute insert a row. The empty name is stored as an empty
			// string, while the null addresses and friendRouteId are left out of the row.
			rc = saveRoute(null, "", time, time, 0d, null, null, null);
		}
		AppMain.logMessage("NEXT ROUTE ID: " + rc);
		return rc;	// return a valid route ID, or -1 while storage is unavailable
	}
	
	// Saves a route either updating (if routeId is not null) or creating new in
	// SQLite database file
	public synchronized Long saveRoute(Long routeId, String name,
			Long startDate, Long endDate, Double distance, Integer friendRouteId, String fromAddress, String toAddress) {
		// Returns the new row ID for an insert, the given routeId for an update (even if no row
		// matched), or -1 on failure or when storage is unavailable.
		Long rc = (long) -1;
		try {
			try {
				// Runs before every save, so a route with no RouteData rows is deleted at this
				// point unless its ID equals AppMain.lastPollMillis. A failure here is logged and
				// the save goes on.
				deleteEmptyRoutes();
			} catch (Exception e) {
				AppMain.logException(e);
			}
			ContentValues contentVals = null;
			// Values to insert
			String vals = routeId
					+ ","
					+ ((name != null) ? name.trim() : name) + "," + startDate
					+ "," + endDate + ","
					+ distance + "," + friendRouteId;
			AppMain.logMessage("RECORD Route: " + vals);
			contentVals = new ContentValues();
			// Only non-null arguments are written, so an update leaves the other columns as they
			// are. An insert with a null distance breaks the NOT NULL rule; insertOrThrow then
			// throws and the method returns -1.
			if (name != null)
				contentVals.put("name", name != null ? name.trim() : name);
			if (startDate != null)
				contentVals.put("startDate", startDate);
			if (endDate != null)
				contentVals.put("endDate", endDate);
			if (friendRouteId != null)
				contentVals.put("friendRouteId", friendRouteId);
			if (fromAddress != null)
				contentVals.put("fromAddress", fromAddress);
			if (toAddress != null)
				contentVals.put("toAddress", toAddress);
			if (distance != null)
				contentVals.put("distance", distance);
			if (AppMain.isStorageAvailable()) {
				if (routeId == null) {
					rc = database.insertOrThrow("Route", null, contentVals);
				} else {
					database.update("Route", contentVals, "ID=?",
							new String[] { routeId.toString() });
					rc = (long) routeId;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Route creation", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Returns true if table tablename exists in database
	public synchronized Boolean tableExists(String tablename) {
		// The name is placed in the SQL as written and compared with every object in
		// sqlite_master, not only tables. If query fails and returns null, the result is false,
		// which makes createTables try a CREATE TABLE IF NOT EXISTS.
		Cursor c = query("SELECT name FROM sqlite_master WHERE name='"
				+ tablename + "'");
		Boolean rc = false;
		try {
			if ((c == null) || (c.getCount() == 0))
				rc = false;
			else
				rc = true;
		} catch (Exception e) {
		} finally {
			if (c != null) c.close();
		}
		return rc;
	}

	// Inserts a Picture into SQLite database file
	public synchronized Long insertPicture(String matchcode,
			Long timestamp, Double lat, Double lng, byte[] picture, byte[] thumb, int theme, String remark, int orientation) {
		// Returns the new row ID or -1. The coordinates get the same UK-format rounding to 6
		// fraction digits as in updatePicture.
		Long rc = (long) -1;
		try {
			NumberFormat decim = NumberFormat.getInstance(Locale.UK);
			decim.setGroupingUsed(false); // turn off thousand grouping
			decim.setMaximumFractionDigits(6);

			ContentValues contentVals = null;
			// Values to insert
			String vals = "'" + matchcode + "'," + timestamp + "," + lat + ","
					+ lng + "," + picture + "," + theme + ","
					+ "'" + remark + "'," + thumb;
			AppMain.logMessage("RECORD Picture: " + vals);
			contentVals = new ContentValues();
			if (matchcode != null)
				contentVals.put("Matchcode", matchcode.trim());
			else
				contentVals.put("Matchcode", matchcode);
			contentVals.put("timestamp", timestamp);
			contentVals.put("lat", Double.parseDouble(decim.format(lat)));
			contentVals.put("lng", Double.parseDouble(decim.format(lng)));
			contentVals.put("picture", picture);
			// Unlike updatePicture, a null thumbnail is stored here as NULL.
			contentVals.put("thumbnail", thumb);
			contentVals.put("theme", theme);
			contentVals.put("remark", remark);
			contentVals.put("orientation", orientation);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("Pictures", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Picture saving", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// checks for RoutePoint (with specified info) existence in RouteData table
	public synchronized boolean hasRoutePoint(Long satTime) {
		try {
			// A null satTime produces sat_time=null, which matches no row, so the result is false.
			// Any error also gives false.
			Cursor c = query("SELECT id FROM RouteData WHERE sat_time=" + satTime);
			if (c==null) return false;
			return c.getCount()>0;
		} catch (Exception e) {
			return false;
		}
	}

	// Inserts a PoI <-> Route relationship into SQLite database
	public synchronized Long insertPoiToRoute(int idPoi, long idRoute) {
		// Returns the new link row ID, or -1 when storage is unavailable or the insert fails.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = idPoi + "," + idRoute;
			AppMain.logMessage("RECORD PoiToRoute: " + vals);
			contentVals = new ContentValues();
			contentVals.put("idPoi", idPoi);
			contentVals.put("idRoute", idRoute);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("PoiToRoute", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error PoiToRoute modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Returns localized default group name for "virtual" group (case sensitive)
	public static String defaultGroupName(Context context, String virtualName) {
		// Only the three names that insertDefaultGroups stores are translated, and the match is
		// case-sensitive: for example "family" is returned unchanged, as a user-defined group
		// would be.
		if (virtualName.equals("Family")) {
			// "Family"
			return AppMain.getLocaleManager().getString("default_group_family");
		} else if (virtualName.equals("Friends")) {
			// "Friends"
			return AppMain.getLocaleManager().getString("default_group_friends");
		} else if (virtualName.equals("Business")) {
			// "Business"
			return AppMain.getLocaleManager().getString("default_group_business");
		} else
			return virtualName; // user defined group, return AS IS !!!
	}

	// Saves Invitation
	public synchronized boolean saveInvitation(String email, int type,
			String serial) {
		// The invitation is stored as not yet accepted, with datetime set to the current time in
		// milliseconds. The method returns true only when insert produced a row ID.
		boolean rc = false;
		try {
			// Values to insert
			String vals = "'" + email + "',"
					+ new Date().getTime() + "," + type + ",0,'" + serial
					+ "'";
			AppMain.logMessage("RECORD Invitation: " + vals);

			ContentValues contentVals = new ContentValues();
			contentVals.put("email", email != null ? email.trim() : email);
			contentVals.put("datetime", new Date().getTime());
			contentVals.put("type", type);
			contentVals.put("accepted", 0); // by default not accepted
			contentVals.put("serial", serial);
			long r = -1;
			if (AppMain.isStorageAvailable()) {
				r = database.insert("Invitations", null, contentVals);
			}
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Invitation saving", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// checks for same serial in Friends
	public synchronized Boolean isSerialAvailable(String serial) {
		// True when no Friends row has this serial. String.valueOf turns a null serial into the
		// text "null", and that text is what gets searched.
		Cursor c = query("SELECT * FROM Friends WHERE serial=?", new String[] { String.valueOf(serial) });
		Boolean rc = (c.getCount() == 0);
		c.close();
		return rc;
	}

	// Inserts a Friend into SQLite database file
	public synchronized Long insertFriend(String fullName, String myNickName,
			String nickName, Integer contactId, Integer pictureId,
			String email, Integer groupId, String serial, int iconId,
			String invitationEmail, Integer blackbox, String licensePlate) {
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = "'" + fullName + "','" + myNickName + "','" + nickName
					+ "'," + contactId + "," + pictureId + ",'" + email + "',"
					+ groupId + ",'" + serial + "',0,0,0,0,0," 
					+ iconId + ",'" + invitationEmail + "'," + blackbox;
			AppMain.logMessage("RECORD friend: " + vals);

			contentVals = new ContentValues();
			// set contentVals to possibly null values
			contentVals.put("fullName", fullName != null ? fullName.trim() : "");
			contentVals.put("myNickName", myNickName != null ? myNickName.trim()
					: "");
			contentVals.put("nickName", nickName != null ? nickName.trim() : "");
			contentVals.put("contactId", contactId);
			contentVals.put("pictureId", pictureId);
			contentVals.put("email", email != null ? email.trim() : email);
			contentVals.put("groupId", groupId);
			contentVals.put("serial", serial);
			// Zero placeholders fill the NOT NULL columns until updateFriendLocation writes real
			// values.
			contentVals.put("timestamp", 0);
			contentVals.put("lat", 0);
			contentVals.put("lng", 0);
			contentVals.put("blocked", 0);
			contentVals.put("confirmed", 0);
			contentVals.put("iconId", iconId);
			contentVals.put("invitationEmail", invitationEmail != null ? 
					invitationEmail.trim() : invitationEmail);
			contentVals.put("blackbox", blackbox);
			contentVals.put("licenseplate", licensePlate);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("Friends", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Friend saving", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Updates an existing Friend
	public synchronized boolean updateFriend(int id, String fullName,
			String myNickName, String nickName, Integer contactId,
			Integer pictureId, String email, Integer groupId, String serial, int iconId, String licensePlate) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id 
						+ ",'" + fullName + "','" + myNickName + "','" + nickName + "'," 
						+ contactId + "," + pictureId + ",'" + email + "'," + groupId + ",'" 
						+ serial + "'" + "," + iconId + "";
			AppMain.logMessage("UPDATE Friend: " + vals);
			ContentValues contentVals = null;
			contentVals = new ContentValues();
			// set contentVals only for not null values
			if (fullName != null)
				contentVals.put("fullName", fullName.trim());
			if (myNickName != null)
				contentVals.put("myNickName", myNickName.trim());
			if (nickName != null)
				contentVals.put("nickName", nickName.trim());
			contentVals.put("contactId", contactId);
			contentVals.put("pictureId", pictureId);
			contentVals.put("email", email != null ? email.trim() : email);
			contentVals.put("groupId", groupId);
			contentVals.put("serial", serial);
			contentVals.put("iconId", iconId);
			if (licensePlate != null)
				contentVals.put("licensePlate", licensePlate.trim());

			int r;
			if (AppMain.isStorageAvailable()) {
				r = database.update("Friends", contentVals, "ID=?",
						new String[] { Integer.toString(id) });
			} else
				r = -1;
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Invitation modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Finds friend ID by serial code
	public synchronized Long findFriendIdBySerial(String serial) {
		// Returns the ID of the first Friends row with this serial, or -1 when there is none.
		Long rc = (long) -1;
		Cursor c = query("SELECT * FROM Friends WHERE serial=?", new String[] { String.valueOf(serial) });
		if (!((c == null) || (c.getCount() == 0))) {
			c.moveToFirst();
			rc = c.getLong(c.getColumnIndex("ID"));
		}
		c.close();
		return rc;
	}

	// Updates existing Friend location
	public synchronized boolean updateFriendLocation(int id, Long timestamp,
			double lat, double lng, int speed, int ignition, int timeout) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + "," + timestamp + "," + lat + "," + lng + ","
					+ speed + "," + ignition + "," + timeout;
			AppMain.logMessage("UPDATE friend location: " + vals);
			// Returns true once the update statement has run, even if no Friends row has this ID.
			if (AppMain.isStorageAvailable()) {
				ContentValues contentVals = null;
				contentVals = new ContentValues();
				contentVals.put("timestamp", timestamp);
				contentVals.put("lat", lat);
				contentVals.put("lng", lng);
				contentVals.put("speed", speed);
				contentVals.put("ignition", ignition);
				contentVals.put("timeout", timeout);
				if (AppMain.isStorageAvailable()) {
					database.update("Friends", contentVals, "ID=?",
							new String[] { Integer.toString(id) });
					// if this friend is among the map items, schedule a map refresh
					if (AppMain.mapItems.size()>0) {
						for (AppMain.MapItem item : AppMain.mapItems) {
							if (item.trackableId!=null && item.trackableId == id) {
								MapHelper.routePathHandler.scheduleRoutePath(1L);
								break;
							}
						}
					}
					rc = true;
				} else
					rc = false;
			} else
				rc = false;
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error friend location modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Saves the Group
	public synchronized boolean saveGroup(String name, String fileName,
			Integer pictureId) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = "'" + ((name != null) ? name.replace("'", "''").trim() : name) + "','" + fileName
					+ "'," + pictureId;
			AppMain.logMessage("RECORD Group: " + vals);
			if (AppMain.isStorageAvailable()) {
				rc = execute("INSERT INTO Groups (Name, fileName, pictureId) "
						+ "VALUES (" + vals + ")");
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Group saving", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// inserts default Groups
	private synchronized void insertDefaultGroups() {
		// check if Groups exist, insert defaults if not
		try {
			// Defaults are added only when the table is empty, so deleting one of the three does
			// not bring it back while any group remains.
			if (countRows("Groups") == 0) {
				saveGroup("Family", "group1", null);
				saveGroup("Friends", "group2", null);
				saveGroup("Business", "group3", null);
			}
		} catch (Exception e) {
		}
	}

	// Modifies Friend address
	public synchronized boolean updateFriendAddress(int id, String address) {
		boolean rc = false;
		try {
			// Escaped once and used both in the log text and in the UPDATE. A null address throws
			// here and the method returns false.
			String escapedAddress = address.replace("'", "''");
			// Values to insert
			String vals = id + "," + "'" + escapedAddress + "'";
			AppMain.logMessage("UPDATE Friend address: " + vals);
			if (AppMain.isStorageAvailable()) {
				rc = execute("UPDATE Friends SET address='"
						+ escapedAddress + "' WHERE ID="
						+ id);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Friend address modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Inserts a RecordInfo
	public synchronized Long insertRecordLimit(long timestamp) {
		// Returns the new row ID, or -1. insertOrThrow makes a failed insert raise an exception
		// that is caught here.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = "" + timestamp;
			AppMain.logMessage("RECORD RecordInfo: " + vals);
			contentVals = new ContentValues();
			// The cast keeps only the low 32 bits, so a timestamp larger than Integer.MAX_VALUE is
			// stored as a wrapped value.
			contentVals.put("timestamp", (int) timestamp);
			if (AppMain.isStorageAvailable()) {
				rc = database.insertOrThrow("RecordLimit", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error RecordInfo modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	//  Deletes all RecordLimit records older than 15 minutes before the given timestamp
	public synchronized void deleteOldRecordLimits(long timestamp) {
		// For example, timestamp 10000 gives a boundary of 9100: entries below 9100 are removed
		// and an entry at exactly 9100 is kept.
		long boundary = timestamp - 15*60;
		try {
			String vals = "" + boundary;
			AppMain.logMessage("DELETE RecordInfo: " + vals);
			execute("DELETE FROM RecordLimit WHERE timestamp<" + boundary);
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	//  Counts number of RecordLimit records
	public synchronized Long countRecordLimits() {
		// Stays 0 when the query fails or returns null, which lets recordPoint carry on as though
		// the window were empty.
		Long counter = (long) 0;
		try {
			Cursor c = query("SELECT count(*) AS counter FROM RecordLimit");
			if (c != null) {
				c.moveToFirst();
				counter = c.getLong(c.getColumnIndex("counter"));
				c.close();
			}
		} catch (Exception e) {
			AppMain.logException(e);
		}
		AppMain.logMessage("COUNT RecordInfo: " + counter);
		return counter;
	}

	// Deletes Route
	public synchronized void deleteRoute(Long routeId) {
			// first: all not transmitted are marked for deletion
			execute("UPDATE RouteData SET deleted=1 WHERE transmitted=0 AND routeID=" + routeId);
			// second: all transmitted are automatically deleleted
			execute("delete from RouteData where routeId=" + routeId
					+ " AND transmitted=1");
			execute("delete from Route where id=" + routeId);
			execute("delete from PictureToRoute where IDRoute=" + routeId);
			execute("delete from PoiToRoute where IDRoute=" + routeId);
	}

	// Inserts the Geonote into SQLite database file
	public Long insertGeonote(String name, String message, String soundFilePath,
			Double lat, Double lng, Double radius, Boolean enter,
			Boolean leave, Boolean soundAlert, Boolean myGeonotes,
			Long timestamp, Boolean ownEnter, Boolean ownLeave,
			String activatedDays, String activatedFrom,
			String activatedTo, Long activatedUntil,
			int displayType, Boolean displayed, int poiID, int pictureID) {
		// Returns the new row ID or -1. A null Boolean argument throws while being unboxed for the
		// 1/0 columns, which also gives -1.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = "'" + name + "'," + lat + "," + lng + "," + radius
					+ "," + (enter ? 1 : 0) + "," + (leave ? 1 : 0) + ","
					+ (soundAlert ? 1 : 0) + "," + (myGeonotes ? 1 : 0) + ","
					+ timestamp + "," + message + "," + soundFilePath + ","
					+ (ownEnter ? 1 : 0) + "," + (ownLeave ? 1 : 0) + ","
					+ activatedDays + "," + activatedFrom + "," + activatedTo
					+ "," + activatedUntil + "," + poiID + "," + pictureID;
			AppMain.logMessage("RECORD GEONOTE: " + vals);

			contentVals = new ContentValues();
			// set contentVals to possibly null values
			contentVals.put("Name", name != null ? name.trim() : name);
			contentVals.put("lat", lat);
			contentVals.put("lng", lng);
			contentVals.put("radius", radius);
			contentVals.put("Enter", enter ? 1 : 0);
			contentVals.put("Leave", leave ? 1 : 0);
			contentVals.put("soundAlert", soundAlert ? 1 : 0);
			contentVals.put("myGeonotes", myGeonotes ? 1 : 0);
			contentVals.put("timestamp", timestamp);
			contentVals.put("message", message);
			contentVals.put("soundFilePath", soundFilePath);
			contentVals.put("ownEnter", ownEnter ? 1 : 0);
			contentVals.put("ownLeave", ownLeave ? 1 : 0);
			contentVals.put("activatedDays", activatedDays);
			contentVals.put("activatedFrom", activatedFrom);
			contentVals.put("activatedTo", activatedTo);
			contentVals.put("activatedUntil", activatedUntil);
			contentVals.put("displayType", displayType);
			contentVals.put("displayed", displayed ? 1 : 0);
			contentVals.put("poiID", poiID);
			contentVals.put("pictureID", pictureID);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("Geonotes", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Geonote modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Updates an existing Geonote
	public boolean updateGeonote(int id, String name, String message,
			String soundFilePath, Double lat, Double lng, Double radius,
			Boolean enter, Boolean leave, Boolean soundAlert, Boolean ownEnter,
			Boolean ownLeave, String activatedDays, String activatedFrom,
			String activatedTo, Long activatedUntil, int displayType, Boolean displayed) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + ", '" + name + "'," + lat + "," + lng + ","
					+ radius + "," + enter + "," + leave + "," + soundAlert
					+ "," + message + "," + soundFilePath + ","
					+ ownEnter + "," + ownLeave + "," + activatedDays
					+ "," + activatedFrom + "," + activatedTo + ","
					+ activatedUntil + "," + displayType + "," + displayed;
			AppMain.logMessage("UPDATE Geonotes: " + vals);

			// The six text fields go through bind arguments in the order Name, message,
			// soundFilePath, activatedDays, activatedFrom, activatedTo, matching the ? marks.
			// Numbers and flags are concatenated, and a null activatedUntil becomes the SQL
			// literal null.
			rc = execute("UPDATE Geonotes SET Name=?"
					+ ", lat=" + lat + ", lng=" + lng + ", radius=" + radius
					+ ", Enter=" + (enter ? 1 : 0) + ", Leave="
					+ (leave ? 1 : 0) + ", soundAlert=" + (soundAlert ? 1 : 0)
					+ ", message=?"
					+ ", soundFilePath=?, ownEnter="
					+ (ownEnter ? 1 : 0) + ", ownLeave=" + (ownLeave ? 1 : 0)
					+ ", activatedDays=?"
					+ ", activatedFrom=?, activatedTo=?"
					+ ", activatedUntil=" + activatedUntil
					+ ", displayType=" + displayType + ", displayed=" + (displayed ? 1 : 0) + " WHERE ID="
					+ id,
					new Object[] { (name != null) ? name.trim() : name, message,
							soundFilePath, activatedDays, activatedFrom, activatedTo });
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Geonotes modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Updates existing Geonote location
	public boolean updateGeonoteLocation(int id, Double lat, Double lng) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + ", " + lat + "," + lng;
			AppMain.logMessage("UPDATE Geonote: " + vals);

			// Unlike most writers here, this method does not check storage availability; execute
			// returns false if the statement fails.
			rc = execute("UPDATE Geonotes SET lat=" + lat + ", lng=" + lng
					+ " WHERE ID=" + id);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Geonotes modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Updates existing GeoNote state (displayed)
	public boolean updateGeonoteDisplayed(int geonoteId, Boolean displayed) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = geonoteId + ", '" + displayed;
			AppMain.logMessage("UPDATE Geonotes state: " + vals);
			// Writes 1 or 0. refreshGeonoteState calls this only with true.
			rc = execute("UPDATE Geonotes SET displayed=" + (displayed ? 1 : 0) + " WHERE ID=" + geonoteId);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Geonotes state modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies Geonote address
	public boolean updateGeonoteAddress(int id, String address) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + "," + "'" + address + "'";
			AppMain.logMessage("UPDATE Geonotes address: " + vals);
			if (AppMain.isStorageAvailable()) {
				// A null address throws in replace and the method returns false.
				rc = execute("UPDATE Geonotes SET address='"
						+ address.replace("'", "''") + "' WHERE ID="
						+ id);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Geonotes address modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Returns Friend's display name (fullName or myNickName)
	public static String friendDisplayName(Cursor friend) {
		// fullName is preferred, then myNickName, and "" when both are empty. The empty-string
		// checks rely on insertFriend storing "" instead of null.
		if (!friend.getString(friend.getColumnIndex("fullName")).equals(""))
			return friend.getString(friend.getColumnIndex("fullName"));
		else if (!friend.getString(friend.getColumnIndex("myNickName")).equals(""))
			return friend.getString(friend
					.getColumnIndex("myNickName"));
		return "";
	}

	// Inserts the default Geonote into SQLite database file
	private void insertDefaultGeonote() {
		try {
			// Adds one geonote only when the table is empty, or when countRows failed and reported
			// 0. The values are 0,0 coordinates, radius 250, activatedDays "1111111", 00:00 to
			// 23:59, activatedUntil -1, displayType 1 and myGeonotes true.
			if (countRows("Geonotes") == 0) {
				insertGeonote("", "", "", 0d, 0d, 250d, false, false, false, true,
						new Date().getTime(), false, false, "1111111",
						"00:00", "23:59", (long) -1, 1, false, 0, 0);
			}
		} catch (Exception e) {
		}
	}

	// Returns PoI name (identified by its ID)
	public synchronized String getPoiName(int poiID) {
		// Returns "" when no PoI has this ID. A NULL Name is returned as whatever the cursor gives
		// for NULL.
		String rc = "";
		Cursor c = query("SELECT Name FROM Poi WHERE ID=" + poiID);
		if (!((c == null) || (c.getCount() == 0))) {
			c.moveToFirst();
			rc = c.getString(c.getColumnIndex("Name"));
		}
		c.close();
		return rc;
	}

	// Returns Picture name (identified by its ID)
	public synchronized String getPictureMatchcode(int picID) {
		// Same lookup as getPoiName, reading Matchcode from Pictures.
		String rc = "";
		Cursor c = query("SELECT Matchcode FROM Pictures WHERE ID=" + picID);
		if (!((c == null) || (c.getCount() == 0))) {
			c.moveToFirst();
			rc = c.getString(c.getColumnIndex("Matchcode"));
		}
		c.close();
		return rc;
	}
	
	// Inserts a Friend <-> Geonote relationship into SQLite database
		public synchronized Long insertFriendToGeonote(int idFriend, long idGeonote, boolean entering, boolean executed) {
			Long rc = (long) -1;
			try {
				ContentValues contentVals = null;
				// Values to insert
				String vals = idFriend + "," + idGeonote + "," + entering;
				AppMain.logMessage("RECORD saveFriendToGeonote: " + vals);
				contentVals = new ContentValues();
				// Both flags are stored as 1 or 0. Duplicates are not checked here; callers can
				// use isFriendToGeonoteExists first.
				contentVals.put("geonoteId", idGeonote);
				contentVals.put("friendId", idFriend);
				contentVals.put("enter", entering ? 1 : 0);
				contentVals.put("executed", executed ? 1 : 0);
				if (AppMain.isStorageAvailable()) {
					rc = database.insert("FriendsToGeonote", null, contentVals);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error FriendtoGeonote modification", e);
				AppMain.logException(e);
			}
			return rc;
		}
		
		// Checks existence of Friend <-> Geonote relationship in SQLite database
		public synchronized Boolean isFriendToGeonoteExists(int idFriend, long idGeonote, boolean entering) {
			// Returns false both when no matching row exists and when storage is unavailable.
			Boolean rc = false;
			try {
				if (AppMain.isStorageAvailable()) {
					Cursor c = query("SELECT * FROM FriendsToGeonote WHERE geonoteId=" + idGeonote + " AND friendId=" + idFriend + " AND enter=" + (entering ? 1 : 0));
					if (c!=null) {
						if (c.getCount()>0) 
							rc = true; // FriendsToGeonote with specific settings exists
						c.close();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error isFriendToGeonoteExists", e);
				AppMain.logException(e);
			}
			return rc;
		}
		
		// Modifies Friend <-> Geonote relationship
		public boolean updateFriendToGeonoteState(int idFriend, int idRelation, Boolean executed) {
			boolean rc = false;
			try {
				String vals = idFriend + "," + idRelation + "," + executed;
				AppMain.logMessage("UPDATE FriendsToGeonote state: " + vals);
				// Matches the row by its own ID (idRelation). The finally block then calls
				// refreshGeonoteState with the first argument, whether or not the update
				// succeeded.
				rc = execute("UPDATE FriendsToGeonote SET executed=" + (executed ? 1 : 0) + " WHERE ID=" + idRelation);
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error Geonotes state modification", e);
				AppMain.logException(e);
			} finally {
				refreshGeonoteState(idFriend);
			}
			return rc;
		}
		
		/**
		 * Marks a geonote as displayed once every event it watches has run. It looks up the
		 * geonote with this ID and displayType 0. Enabled own enter and leave events must have
		 * their executed flags set to 1. If Enter or Leave is enabled, there must be no
		 * FriendsToGeonote rows of that kind with executed=0. It only ever sets displayed to 1,
		 * never back to 0.
		 */
		public void refreshGeonoteState(int geonoteId) {
			try {
				String vals = geonoteId + "";
				AppMain.logMessage("CHECK Geonotes state: " + vals);
				
				Cursor c = query("SELECT * FROM Geonotes WHERE ID=" + geonoteId + " AND displayType=0"); // for active geonotes only
				// Starts as true, so when no geonote with this ID and displayType 0 exists,
				// displayed=1 is still written for this ID.
				boolean toDisplay = true;
				if (c!=null) {
					if (c.getCount()>0) {
						c.moveToFirst();
						
						// is own Geonote activated at all ?
						toDisplay = c.getInt(c.getColumnIndex("ownEnter"))==1 ? c.getInt(c.getColumnIndex("executedOwnEnter"))==1 : true;
						toDisplay = c.getInt(c.getColumnIndex("ownLeave"))==1 ? (c.getInt(c.getColumnIndex("executedOwnLeave"))==1 && toDisplay) : toDisplay;
						
						if (toDisplay) {
							// For example, Enter=1 with one friend enter row still at executed=0
							// gives false, so displayed is left unchanged.
							if (c.getInt(c.getColumnIndex("Enter"))==1) {
								// has this enter-Geonote-related event been executed at all ?
								Cursor fgEnter = query("SELECT * FROM FriendsToGeonote WHERE enter=1 AND executed=0 AND geonoteId=" + geonoteId);
								boolean enterResult = true;
								if (fgEnter!=null) {
									enterResult = fgEnter.getCount()==0;
									fgEnter.close();
								}
								// update global result
								toDisplay = enterResult;
							} 
							
							if (c.getInt(c.getColumnIndex("Leave"))==1) {
								// has this leave-Geonote-related event been executed at all ?
								Cursor fgLeave = query("SELECT * FROM FriendsToGeonote WHERE enter=0 AND executed=0 AND geonoteId=" + geonoteId);
								boolean leaveResult = true;
								if (fgLeave!=null) {
									leaveResult = fgLeave.getCount()==0;
									fgLeave.close();
								}
								// update global result
								toDisplay = toDisplay && leaveResult;
							} 
						} 
					}
					c.close();
				}
				if (toDisplay) updateGeonoteDisplayed(geonoteId, toDisplay);  // go on only for globally executed statuses (regardless of current statuses)
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error Geonotes state modification", e);
				AppMain.logException(e);
			} 
		}
	
	// Modifies own Geonote relationship state
	public boolean updateOwnGeonoteState(int idGeonote, Boolean entering, Boolean executed) {
		boolean rc = false;
		try {
			String vals = idGeonote + "," + entering + "," + executed;
			AppMain.logMessage("UPDATE OwnGeonoteState state: " + vals);
			// entering picks the executedOwnEnter column, otherwise executedOwnLeave. Both columns
			// come from upgradeTables. refreshGeonoteState then runs whether or not the update
			// worked.
			if (entering)
				rc = execute("UPDATE Geonotes SET executedOwnEnter=" + (executed ? 1 : 0) + " WHERE ID=" + idGeonote);
			else
				rc = execute("UPDATE Geonotes SET executedOwnLeave=" + (executed ? 1 : 0) + " WHERE ID=" + idGeonote);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error Geonotes state modification", e);
			AppMain.logException(e);
		} finally {
			refreshGeonoteState(idGeonote);
		}
		return rc;
	}
	// Counts number of points associated with a route
	public synchronized int countRoutePoints(Long routeId) {
		SQLiteDatabase db = database;
		int count = 0;
		try {
			// Counts by fetching every point of the route and reading the cursor's row count.
			// Returns 0 on failure.
			count = db.rawQuery("SELECT * FROM RouteData WHERE routeId=" + routeId, null).getCount();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error getting a number of points", e);
			AppMain.logException(e);
		}
		return count;
	}

	// Inserts a JOB into SQLite database file
	public synchronized Long insertJob(String type, String jobNumber, String tno, String description, String messageText, double lat, double lng, int timeout, int state, String address, String serverState, boolean custom, int parentId) {
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = "'" + type + "','" + jobNumber
					+ "','" + tno + "','" + description + "','" + messageText + "'," + lat
					+ "," + lng + "," + timeout + "," + state + ",'" + address
					+ "'" + ",'" + serverState + "'";
			AppMain.logMessage("RECORD JOB: " + vals);

			contentVals = new ContentValues();
			// Both time columns get the same current time in milliseconds. lastActionTime is NOT
			// NULL, so it has to be set here.
			contentVals.put("timestamp", new Date().getTime());
			contentVals.put("lastActionTime", new Date().getTime());
			contentVals.put("type", type);
			contentVals.put("jobNumber", jobNumber);
			contentVals.put("tno", tno);
			// Html.fromHtml drops markup and decodes entities, so for example "<b>Hi</b>" is
			// stored as "Hi".
			contentVals.put("description", Html.fromHtml(description).toString());
			contentVals.put("messageText", Html.fromHtml(messageText).toString());
			contentVals.put("lat", lat);
			contentVals.put("lng", lng);
			contentVals.put("timeout", timeout);
			contentVals.put("state", state);
			contentVals.put("address", address);
			// serverState, custom and parentId are written only when given (non-null, true,
			// non-zero). Otherwise the column stays NULL.
			if (serverState!=null)
				contentVals.put("serverState", serverState);
			if (custom)
				contentVals.put("custom", 1);
			if (parentId!=0)
				contentVals.put("parentId", parentId);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("Jobs", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error JOB creation", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies JOB by its number
	public synchronized boolean updateJobLocation(String tno, double lat, double lng) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = lat + "," + lng;
			AppMain.logMessage("MODIFY JOB LOCATION: " + vals);

			ContentValues contentVals = null;
			contentVals = new ContentValues();
			contentVals.put("lat", lat);
			contentVals.put("lng", lng);
			
			long r;
			if (AppMain.isStorageAvailable()) {
				// Every job with this tno gets the new coordinates. The result is true whenever
				// the update ran, even if no job matched.
				r = database.update("Jobs", contentVals, "tno=?", new String[]{tno});
			} else
				r = -1;
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error JOB modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies JOB address
	public synchronized boolean updateJobAddress(int id, String address) {
		boolean rc = false;
		try {
			// Values to insert
			AppMain.logMessage("MODIFY JOB ADDRESS: " + address);

			ContentValues contentVals = null;
			contentVals = new ContentValues();
			contentVals.put("address", address);
			
			long r;
			if (AppMain.isStorageAvailable()) {
				// Matches by row ID. As elsewhere, this reports success even when no row was
				// changed.
				r = database.update("Jobs", contentVals, "ID=?", new String[]{Integer.toString(id)});
			} else
				r = -1;
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error JOB modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies JOB state by its number
	public synchronized boolean updateJobState(String tno, String serverState) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = "'" + serverState + "'";
			AppMain.logMessage("MODIFY JOB STATE: " + vals);

			ContentValues contentVals = null;
			contentVals = new ContentValues();
			contentVals.put("lastActionTime", new Date().getTime());
			contentVals.put("serverState", serverState);
			
			long r;
			if (AppMain.isStorageAvailable()) {
				// Matches by tno and also sets lastActionTime to now, so every job with that tno
				// looks recently touched.
				r = database.update("Jobs", contentVals, "tno=?", new String[]{tno});
			} else
				r = -1;
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error JOB modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies JOB state by its ID
	public synchronized boolean updateJobStateById(int id, int state) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + "," + state;
			AppMain.logMessage("MODIFY JOB STATE: " + vals);

			ContentValues contentVals = null;
			contentVals = new ContentValues();
			contentVals.put("lastActionTime", new Date().getTime());
			contentVals.put("state", state);
			// Only states 2 to 6 have a matching serverState. For example, state 4 writes "DONE",
			// while state 1 or 7 changes only state and lastActionTime.
			if (state == 2) contentVals.put("serverState", "CONFIRMED");
			else if (state == 3) contentVals.put("serverState", "REJECTED");
			else if (state == 4) contentVals.put("serverState", "DONE");
			else if (state == 5) contentVals.put("serverState", "SENT");
			else if (state == 6) contentVals.put("serverState", "DELETED");
			
			long r;
			if (AppMain.isStorageAvailable()) {
				r = database.update("Jobs", contentVals, "ID=?", new String[]{Integer.toString(id)});
			} else
				r = -1;
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error JOB modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Inserts a LeisureMode into SQLite database file
	public Long insertLeisureMode(String name, Long timestamp, String activatedDays, Long dateFrom, Long dateUntil, String timeFrom, String timeUntil, Boolean active) {
		// Returns the new row ID, or -1. A null active throws while being unboxed, which also
		// gives -1.
		Long rc = (long) -1;
		try {
			ContentValues contentVals = null;
			// Values to insert
			String vals = "'" + name + "'," + timestamp + ",'" + activatedDays + "'," + dateFrom + "," + dateUntil + ",'" + timeFrom + "','" + timeUntil + "'," + active;
			AppMain.logMessage("RECORD TEMPLATE: " + vals);

			contentVals = new ContentValues();
			contentVals.put("Name", name != null ? name.trim() : name);
			contentVals.put("timestamp", timestamp);
			contentVals.put("activatedDays", activatedDays);
			contentVals.put("dateFrom", dateFrom);
			contentVals.put("dateUntil", dateUntil);
			contentVals.put("timeFrom", timeFrom);
			contentVals.put("timeUntil", timeUntil);
			contentVals.put("active", active ? 1 : 0);
			if (AppMain.isStorageAvailable()) {
				rc = database.insert("LeisureMode", null, contentVals);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error LeisureMode modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// Modifies LeisureMode
	public Boolean updateLeisureMode(int id, String name, String activatedDays, Long dateFrom, Long dateUntil, String timeFrom, String timeUntil, Boolean active) {
		boolean rc = false;
		try {
			// Values to insert
			String vals = id + ",'" + name + "','" + activatedDays + "'," + dateFrom + "," + dateUntil + ",'" + timeFrom + "','" + timeUntil + "'," + active;
			AppMain.logMessage("MODIFY TEMPLATE: " + vals);
			ContentValues contentVals = null;
			contentVals = new ContentValues();
			// Every field except timestamp is overwritten. Null dates or times clear their
			// columns.
			contentVals.put("Name", name != null ? name.trim() : name);
			contentVals.put("activatedDays", activatedDays);
			contentVals.put("dateFrom", dateFrom);
			contentVals.put("dateUntil", dateUntil);
			contentVals.put("timeFrom", timeFrom);
			contentVals.put("timeUntil", timeUntil);
			contentVals.put("active", active ? 1 : 0);

			int r;
			if (AppMain.isStorageAvailable()) {
				r = database.update("LeisureMode", contentVals, "ID=?",
						new String[] { Integer.toString(id) });
			} else
				r = -1;
			rc = (r != -1 ? true : false);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error LeisureMode modification", e);
			AppMain.logException(e);
		}
		return rc;
	}

	// checks for LeisureMode existence in DB 
	public int findLeisureModeId(String name, Long timestamp, String activatedDays, Long dateFrom, Long dateUntil, String timeFrom, String timeUntil) {
		Cursor c = null;
		int rc = -1;
		try {
			// The text fields are compared with LIKE, so the match ignores ASCII case and treats %
			// and _ in the values as wildcards. The numbers are concatenated, and a null date
			// gives "=null", which matches no row. The ID of the first match is returned, or -1.
			c = query("SELECT * FROM LeisureMode WHERE Name LIKE ?"
					+ " AND timestamp=" + timestamp
					+ " AND activatedDays LIKE ?"
					+ " AND dateFrom=" + dateFrom
					+ " AND dateUntil=" + dateUntil
					+ " AND timeFrom LIKE ?"
					+ " AND timeUntil LIKE ?",
					new String[] { String.valueOf(name), String.valueOf(activatedDays),
							String.valueOf(timeFrom), String.valueOf(timeUntil) }
					);
			if (c != null && c.getCount() > 0) {
				// success !
				c.moveToFirst();
				rc = c.getInt(c.getColumnIndex("ID"));
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error LeisureMode modification", e);
			AppMain.logException(e);
		} finally {
			if (c != null) c.close();
		}
		return rc;
	}
	
	// Updates state of teh leisure mode
	public boolean updateLeisureModeActive(int id, Boolean active) {
		boolean rc = false;
		try {
			String vals = id + "," + active;
			AppMain.logMessage("UPDATE LeisureMode state: " + vals);
			// Writes 1 or 0 without checking storage availability. A null active throws and the
			// method returns false.
			rc = execute("UPDATE LeisureMode SET active=" + (active ? 1 : 0)
					+ " WHERE ID=" + id);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error LeisureMode state modification", e);
			AppMain.logException(e);
		}
		return rc;
	}
	
	public void deleteEmptyRoutes() {
		try {
			AppMain.logMessage("DELETE empty routes");
			// The LEFT JOIN keeps only routes with no RouteData rows, and those routes are
			// deleted. The route whose ID equals AppMain.lastPollMillis is left out of the
			// deletion.
			execute("DELETE FROM Route WHERE ID IN " +
					"(SELECT Route.ID FROM Route LEFT JOIN RouteData ON Route.ID=RouteData.routeId WHERE RouteData.routeId IS NULL AND Route.ID<>" + AppMain.lastPollMillis + ")"
					);
		} catch (Exception e) {
			AppMain.logException(e);
		}
	}


    /**
     * Copies the content of the given Uri over the app's database file
     * @param targetUri - source Uri of the data to copy
     */
	public static void exportDatabase(Uri targetUri) {
        // A null Uri returns at once. Otherwise the content read from targetUri is written over
        // the database file through the content resolver. Errors are only printed, and the open
        // connection is neither closed nor reopened here.
        if (targetUri==null) return;
        try {
            File dbFile = AppMain.appContext.getDatabasePath("EGT.db3");
            copyStream(targetUri, Uri.fromFile(dbFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies 1 KiB at a time until read returns 0 or less. Returns false if either stream cannot
     * be opened, and the try-with-resources blocks close both streams.
     */
    private static boolean copyStream(Uri input, Uri output) throws IOException {
        try (InputStream in = AppMain.appContext.getContentResolver().openInputStream(input)) {
            if (in==null) return false;
            try (OutputStream out = AppMain.appContext.getContentResolver().openOutputStream(output)) {
                if (out==null) return false;
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
        return true;
    }

	/**
	 * Reopens the database on the Looper of the thread that created the instance. A failed reopen
	 * calls scheduleReopen again, so attempts repeat every 5 seconds until one succeeds.
	 */
	class RetryHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Runs the full open and schema pass. Any message delivered to this handler triggers
			// it.
			openDatabase();
		}

		public void scheduleReopen(long delayMillis) { // delay in milliseconds
			// Removing the pending message first keeps at most one reopen queued, even when both
			// try blocks in openDatabase fail in the same pass.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

	}
}
