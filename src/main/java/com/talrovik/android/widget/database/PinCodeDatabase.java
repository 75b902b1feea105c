/*
 * Keeps a local SQLite store of staff PIN/NFC assignments and of PIN event reports, all reached
 * through one static database handle. The first constructor call runs initialize, which creates
 * the storage folder, opens or creates stafftracker.db3 there and creates both tables if they are
 * absent. Every later method uses that shared handle. The assignment queries encrypt their inputs
 * with CryptoHelper before comparing, and findPinAssignment decrypts columns into a StaffRecord.
 * Failures are logged and reported as null, false or -1 instead of being thrown.
 */
package com.talrovik.android.widget.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.talrovik.android.widget.StaffRecord;

import de.talrovik.android.inviu.routes.util.CryptoHelper;

import java.io.File;
import java.util.Date;

/**
 * Wraps one SQLite file under external storage. The text columns of PinCodeAssignments, and
 * driverId and pinType of PinCodeReport, are stored CryptoHelper-encrypted, so lookups compare
 * ciphertexts.
 */
public class PinCodeDatabase {

    /**
     * Shared object handed out by getInstance; it is created on the first call and never
     * reassigned afterwards.
     */
    private static PinCodeDatabase instance;
    /**
     * Shared by every PinCodeDatabase object; if opening fails it stays null, and the
     * constructor's null check then lets a later construction retry the open.
     */
    private static SQLiteDatabase stDatabase;
    /**
     * Becomes true after the first initialize call even when the open failed, so the null check on
     * stDatabase is what triggers a retry.
     */
    private static Boolean initialized = false;

    /**
     * Runs initialize only while no handle is open, so further objects reuse the already open
     * database instead of reopening the file.
     */
    public PinCodeDatabase() {
        try {
            if (!initialized || stDatabase == null) {
                initialize();
                initialized = true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(),"Error checking the database", e);
        }
    }

    private void initialize() {
        // Cleared first so the open below runs; if the open throws, the handle stays null and the
        // table setup then fails inside its own catch blocks.
        stDatabase = null;
        try {
            // The path is null only if building it threw; the exception then jumps to the outer
            // catch and skips the table setup.
            if (getStorageDirectory() == null)
                throw new Exception("Storage card is missing!");

            (new File(getStorageDirectory())).mkdirs();

            try {
                if (stDatabase == null) {
                    // The directory ends in a slash, so the file name is appended directly, giving
                    // <external storage>/stafftracker/stafftracker.db3; CREATE_IF_NECESSARY
                    // creates an empty file on first run.
                    stDatabase = SQLiteDatabase.openDatabase(getStorageDirectory()
                            + "stafftracker.db3", null,
                            SQLiteDatabase.CREATE_IF_NECESSARY);
                    // Turns off the database object's internal locking, so serializing access
                    // rests on this class's synchronized methods.
                    stDatabase.setLockingEnabled(false);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getName(),"Error creating the database", e);
            }
            // Must follow the open because both calls use the handle; it still runs when the open
            // failed.
            createTables();
            upgradeSchema();
        } catch (Exception e) {
            Log.e(this.getClass().getName(),"Error", e);
        }
    }



    /**
     * Returns the folder path with a trailing slash, which callers rely on when appending file
     * names; null only when the environment call throws.
     */
    public static String getStorageDirectory() {
        try {
            String dir = Environment.getExternalStorageDirectory() + "/stafftracker/";
            return (dir);
        } catch (Exception e) {

        }
        return null;
    }

    public synchronized Boolean tableExists(String tableName){
        // The name is pasted into the SQL text, and any sqlite_master entry with that name counts,
        // whether table, index or view.
        Cursor c = this.rawQuery("SELECT name FROM sqlite_master WHERE name='"+tableName+"'");
        try {
            // A null cursor from a failed query reads as absent, which makes createTables attempt
            // the CREATE statement.
            if (c == null || c.getCount() == 0)
                return false;
            else {
                return true;
            }
        } catch (Exception e) {

        } finally {
            // Closes the cursor on every path, including the returns inside the try.
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    private synchronized void createTables() {
        // The existence check plus IF NOT EXISTS means a repeated initialize leaves existing
        // tables and their rows untouched.
        if (!tableExists("PinCodeAssignments")) {
            try {
                // The five text columns receive CryptoHelper ciphertext, so the declared sizes
                // refer to encrypted text, and SQLite does not enforce them; timestamp holds epoch
                // milliseconds.
                String  query="CREATE TABLE IF NOT EXISTS PinCodeAssignments (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "firstName VARCHAR(100), " +
                        "lastName VARCHAR(100), " +
                        "matchCode VARCHAR(100), " +
                        "pin VARCHAR(100), " +
                        "nfc VARCHAR(100), " +
                        "timestamp REAL);";
                this.stDatabase.execSQL(query);
            } catch (Exception e) {
                Log.e(this.getClass().getName(),"Error PinCodeAssignments table creation", e);
            }
        }
        if (!tableExists("PinCodeReport")){
            try {
                // driverId and pinType hold ciphertext and the rest plain values; fix receives
                // FixType.getValue() and noSat the noop argument of insertPinReport.
                String query = "CREATE TABLE IF NOT EXISTS PinCodeReport (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "driverId VARCHAR(100), " +
                        "pinType VARCHAR(5), " +
                        "eventCode INT, " +
                        "eventTime INT, " +
                        "gpsTime INT, " +
                        "latitude REAL, " +
                        "longitude REAL, " +
                        "fix INT, " +
                        "speed INT, " +
                        "course INT, " +
                        "noSat INT, " +
                        "hdop INT, " +
                        "height INT, " +
                        "mileage INT, " +
                        "status INT, " +
                        "ignition INT, " +
                        "serial VARCHAR(50));";
                this.stDatabase.execSQL(query);
            } catch (Exception e){
                Log.e(this.getClass().getName(), "Error PinCodeReport table creation", e);
            }
        }
    }

    private synchronized void upgradeSchema() {

    }

    /**
     * Returns null instead of throwing when the query fails or the handle is null; callers must
     * check for null and close the cursor they receive.
     */
    public synchronized Cursor rawQuery(String query) {
        try {
            return this.stDatabase.rawQuery(query, null);
        } catch (Exception e) {
            Log.e(this.getClass().getName(),
                    "Error retrieving the cursor from the database", e);
        }
        return null;
    }

    /**
     * False only when execSQL throws; a DELETE that matches no row still returns true.
     */
    public synchronized Boolean execute(String query) {
        try {
            this.stDatabase.execSQL(query);
        } catch (Exception e) {
            Log.e(this.getClass().getName(),
                    "Error executing a query", e);
            return false;
        }
        return true;
    }

    public synchronized Long insertPinAssignment(String firstName, String lastName, String matchCode,
                                                 String pin, String nfc){
        // Stays -1 if encryption or the insert throws; SQLiteDatabase.insert also returns -1 on
        // failure and otherwise the new row ID.
        Long result = -1L;
        try {
            ContentValues values = new ContentValues();
            // Epoch milliseconds stored unencrypted, unlike the five text columns.
            values.put("timestamp", (new Date()).getTime());
            values.put("firstName", CryptoHelper.encrypt(firstName));
            values.put("lastName", CryptoHelper.encrypt(lastName));
            values.put("matchCode", CryptoHelper.encrypt(matchCode));
            values.put("pin", CryptoHelper.encrypt(pin));
            values.put("nfc", CryptoHelper.encrypt(nfc));
            result = this.stDatabase.insert("PinCodeAssignments", null, values);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error PINCODE creation", e);
        }
        return result;
    }

    /**
     * department, role and email are matched against the matchCode, pin and nfc columns after
     * encryption, with email uppercased first. The match holds only if CryptoHelper.encrypt gives the
     * same ciphertext for the same input.
     */
    public synchronized boolean pinAssignmentExists(String firstname, String lastname, String department,
                                                    String role, String email) {
        boolean exists = false;
        try {
            // Builds one SELECT with the five ciphertexts as LIKE patterns joined by AND; only the
            // row count is read.
            Cursor c = stDatabase.rawQuery("SELECT * FROM PinCodeAssignments WHERE firstName LIKE '" + CryptoHelper.encrypt(firstname)
                    + "' AND lastName LIKE '" + CryptoHelper.encrypt(lastname)
                    + "' AND matchCode LIKE '" + CryptoHelper.encrypt(department) + "' AND pin LIKE '" + CryptoHelper.encrypt(role)
                    + "' AND nfc LIKE '" + CryptoHelper.encrypt(email.toUpperCase()) + "'", null);
            // Any number of matching rows counts, so duplicate rows still give true.
            if (c.getCount() > 0) {
                exists = true;
            }
            c.close();
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "Error isPinCodeAssignmentExists", ex);
        }
        return exists;
    }

    /**
     * Encrypts only driverId and pinType; serial and all numeric values are stored as given, and
     * fix as its integer code.
     */
    public long insertPinReport(String driverId, String pinType, int eventCode, int eventTime, int gpsTime, double latitude,
                                double longitude, WidgetResources.FixType fix, int speed, int course, int noop, int hdop,
                                int height, int mileage, int status, int ignition, String serial){
        // Stays -1 when anything throws, including a null fix whose getValue call fails.
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("driverId", CryptoHelper.encrypt(driverId));
            values.put("pinType", CryptoHelper.encrypt(pinType));
            values.put("eventCode", eventCode);
            values.put("eventTime", eventTime);
            values.put("gpsTime", gpsTime);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("fix", fix.getValue());
            values.put("speed", speed);
            values.put("course", course);
            values.put("noSat", noop);
            values.put("hdop", hdop);
            values.put("height", height);
            values.put("mileage", mileage);
            values.put("status", status);
            values.put("ignition", ignition);
            values.put("serial", serial);
            id = stDatabase.insert("PinCodeReport", null, values);
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "Error PinCodeReport creation", ex);
        }
        return id;
    }

    /**
     * Returns the first assignment whose nfc or pin ciphertext matches the identifier as a
     * decrypted StaffRecord, or null when nothing matches or an error occurs.
     */
    public StaffRecord findPinAssignment(String identifier, String type) {
        StaffRecord p = null;

        try {
            String query ="";
            // Case-sensitive test: type NFC with identifier a1b2 encrypts 00A1B2 and searches nfc,
            // while PIN or lowercase nfc with 1234 encrypts 1234 and searches pin.
            if (type.equals("NFC")) {
                query =" nfc LIKE '" + CryptoHelper.encrypt("00"+identifier.toUpperCase()) + "'";
            } else {
                query = " pin LIKE '" + CryptoHelper.encrypt(identifier.toUpperCase()) + "'";
            }
            Cursor c = stDatabase.rawQuery("SELECT * FROM PinCodeAssignments" +
                    " WHERE" + query, null);
            // When several rows match, only the first is read.
            if (c.getCount() > 0) {
                c.moveToFirst();
                p = new StaffRecord();
                p.setStaffId(c.getInt(c.getColumnIndex("ID")));
                p.setFirstName(CryptoHelper.decrypt(c.getString(c
                        .getColumnIndex("firstName"))));
                p.setLastName(CryptoHelper.decrypt(c.getString(c
                        .getColumnIndex("lastName"))));
                // Columns map onto StaffRecord by position: matchCode becomes department, pin
                // becomes role and nfc becomes email.
                p.setDepartment(CryptoHelper.decrypt(c.getString(c
                        .getColumnIndex("matchCode"))));
                p.setRole(CryptoHelper.decrypt(c.getString(c
                        .getColumnIndex("pin"))));
                p.setEmail(CryptoHelper.decrypt(c.getString(c
                        .getColumnIndex("nfc"))));
                // The timestamp is stored unencrypted, so it is read without decryption.
                p.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
            }
            c.close();
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "Error isPinCodeAssignmentExists", ex);
        }
        return p;
    }

    /**
     * The first call constructs the object, and with it opens the database and creates the tables.
     */
    public static PinCodeDatabase getInstance() {
        if (instance == null) {
            instance = new PinCodeDatabase();
        }
        return instance;
    }

    /**
     * Rows in the cursor are still encrypted; it is null on failure and the caller must close it.
     */
    public Cursor getPinAssignments(){
        return this.rawQuery("SELECT * FROM PinCodeAssignments");
    }

    public boolean deletePinAssignment(long id){
        // Returns execute's result, which is true even when no row has that ID.
        return this.execute("DELETE FROM PinCodeAssignments WHERE ID="+id);
    }

    public Cursor getPinReports() {
        // Oldest events first by eventTime; driverId and pinType stay encrypted in the cursor.
        return this.rawQuery("SELECT * FROM PinCodeReport ORDER BY eventTime ASC");
    }

    public boolean deletePinReport(long id){
        // True even when no row has that ID; false only when the statement throws.
        return this.execute("DELETE FROM PinCodeReport WHERE ID="+id);
    }

}
