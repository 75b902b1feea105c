package de.talrovik.android.inviu.routes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import de.talrovik.android.inviu.routes.activities.Geonotes;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {
    public static boolean firstLaunch = true;
    public static boolean loggingEnabled = true;
    public static Double cachedDouble;
    public static Context appContext;

    public static SharedPreferences preferences;
    public static boolean flagI = true;
    private static MediaPlayer player;
    private static MediaRecorder recorder;
    public static Boolean checkingOwnGeonotes;
    public static Boolean checkingOtherGeonotes;
    public static boolean isNavigating;
    public static String pendingMessage;
    public static long locationUpdateInterval;
    public static long locationUpdateMinTime;
    public static long elapsedMillis;
    public static long idleMillis;

    private static LocalizedStrings localeResources;

    public static class MapItem {
        public GeoPoint point;
        public ItemType type;
        public boolean isMyself;
        public Integer poiId;
        public Integer trackableId;
        public Integer pictureId;
        public Integer messageId;
        public Integer geonoteId;

        public MapItem(ItemType type, int mapId) {
            this.type = type;

            switch (this.type) {
                case MYSELF:
                    isMyself = true;
                    break;
                case POI:
                    poiId = mapId;
                    break;
                case TRACKABLE:
                    trackableId = mapId;
                    break;
                case PICTURE:
                    pictureId = mapId;
                    break;
                case MESSAGE:
                    messageId = mapId;
                    break;
                case GEONOTE:
                    geonoteId = mapId;
                    break;
            }
        }

        public MapItem(GeoPoint point) {
            this.type = ItemType.NONE;
            this.point = point;
        }
    }

    public enum ItemType {MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE}

    /**
     * Runs on a new thread each time and reports friends crossing one of the user's own geonotes.
     * The check is between the previous and the current fix, each given as {lat, lng}. It sets
     * checkingOwnGeonotes while running and always clears it in the finally block.
     */
    public static void checkOwnGeonotes(final Context context, final double[] lastLocation, final double[] location){
        new Thread(new Runnable() {
            public void run() {
                applyLocaleSettings(context, null);
                AppMain.checkingOwnGeonotes = true;
                if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
                Cursor listGeoObject = null;
                try{
                    float[] distanceLast = {0};
                    float[] distance = {0};
                    SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm");
                    Date date = new Date();
                    listGeoObject = RoutesService.database.query("select * from Geonotes WHERE myGeonotes=1 AND radius>0 AND displayed<>1 AND (activatedUntil=-1 OR activatedUntil>="+date.getTime()+")");
                    if (listGeoObject != null && listGeoObject.getCount() != 0) {
                        listGeoObject.moveToFirst();
                        do{
                            if (Geonotes.isActiveOn(listGeoObject.getString(listGeoObject.getColumnIndex("activatedDays")), date) && Geonotes.isWithinTimeRange(listGeoObject.getString(listGeoObject.getColumnIndex("activatedFrom")), listGeoObject.getString(listGeoObject.getColumnIndex("activatedTo")), date)){
                                String name = listGeoObject.getString(listGeoObject.getColumnIndex("Name"));
                                // The stored radius is doubled before every distance comparison; a
                                // stored 50 means a 100 m trigger ring.
                                double radius = listGeoObject.getDouble(listGeoObject.getColumnIndex("radius")) * 2;
                                Cursor listFriends = RoutesService.database.query("select * from Friends WHERE lat<>0 AND lng<>0 AND serial<>" + SerialManager.getSerial());
                                if (listFriends != null && listFriends.getCount() != 0) {
                                    listFriends.moveToFirst();
                                    do{
                                        // Only friend/geonote links not yet executed are checked.
                                        // The link's enter flag decides whether this pair watches
                                        // for entering (1) or leaving (0).
                                        Cursor listPersistent = RoutesService.database.query("select * from FriendsToGeonote WHERE friendId=" + listFriends.getInt(listFriends.getColumnIndex("ID")) + " AND geonoteId=" + listGeoObject.getInt(listGeoObject.getColumnIndex("ID")) + " AND executed=0");
                                        if (listPersistent != null){
                                            if (listPersistent.getCount() > 0) {
                                                listPersistent.moveToFirst();
                                                distanceLast[0] = 0;
                                                distance[0] = 0;
                                                Location.distanceBetween(listFriends.getDouble(listFriends.getColumnIndex("lat")), listFriends.getDouble(listFriends.getColumnIndex("lng")), lastLocation[0], lastLocation[1], distanceLast);
                                                Location.distanceBetween(listFriends.getDouble(listFriends.getColumnIndex("lat")), listFriends.getDouble(listFriends.getColumnIndex("lng")), location[0], location[1], distance);
                                                // Entering means the friend was outside the ring
                                                // measured from the last fix and inside it measured
                                                // from the current fix. Exactly equal distances
                                                // trigger neither branch.
                                                if (radius < distanceLast[0] && radius > distance[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("Enter")) == 1 && listPersistent.getInt(listPersistent.getColumnIndex("enter")) == 1) {
                                                    // With displayType 0 the link is marked executed, so
                                                    // it fires only once; other display types fire on
                                                    // every crossing.
                                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                                        RoutesService.database.markFriendGeonoteExecuted(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listPersistent.getInt(listPersistent.getColumnIndex("ID")), true);
                                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_entered"), RouteDatabase.friendDisplayName(listFriends)), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                                } else if (radius > distanceLast[0] && radius < distance[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("Leave")) == 1 && listPersistent.getInt(listPersistent.getColumnIndex("enter")) == 0) {
                                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                                        RoutesService.database.markFriendGeonoteExecuted(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listPersistent.getInt(listPersistent.getColumnIndex("ID")), true);
                                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_left"), RouteDatabase.friendDisplayName(listFriends)), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                                }
                                            }
                                            listPersistent.close();
                                        }
                                    } while (listFriends.moveToNext());
                                }
                                // This close runs only when the query returns a non-null cursor.
                                // It sits outside the try/finally, so an exception thrown mid-loop
                                // skips it.
                                listFriends.close();
                            }
                        }while (listGeoObject.moveToNext());
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    if (listGeoObject != null) try {
                        listGeoObject.close();
                    } catch (Exception e) {
                        //nothing
                    }
                    AppMain.checkingOwnGeonotes = false;
                }
            }
        }).start();
    }

    /**
     * The file name is the current time in milliseconds plus ".3gpp", kept in pendingMessage and
     * returned to the caller. On failure the recorder is torn down and null is returned.
     */
    public static String startRecording(Context context){
            pendingMessage = new Date().getTime() + ".3gpp";
            try {
                // Recordings live under files/Sound/, the same folder playSound reads from when it
                // is given a path.
                File dir = new File(appContext.getFilesDir(), "Sound/");
                dir.mkdirs();
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(dir.getAbsolutePath()+"/"+pendingMessage);
                recorder.prepare();
                recorder.start();
                // isNavigating doubles as the recording-in-progress flag here; stopRecording
                // clears it again.
                isNavigating = true;
                return pendingMessage;
            }
            catch (Exception e) {
                isNavigating = false;
                stopRecording(context);
            }
            return null;
    }

    /**
     * Returns false both when nothing is recording and when stopping throws. In the throwing case
     * the recorder reference is kept.
     */
    public static boolean stopRecording(Context context){
        try {
            if (recorder != null){
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
                isNavigating = false;
                return true;
            } else return false;
        }
        catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static void playSound(final Context context, String path, Uri sound) {
        final AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The speaker is switched on before playback and switched off only by the completion
        // listener. If an exception is thrown before start, it stays on.
        manager.setSpeakerphoneOn(true);
        try {
            String filePath;
            int volume;
            float playerVolume = 0;
            // When this preference is on, playback is at full volume regardless of the stream
            // setting.
            if (preferences.getBoolean("toggle_geonotesoundalert", false)){
                playerVolume = 1;
            } else {
                volume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                // Maps the notification stream level onto the player's 0-1 scale on a log curve.
                // With a maximum of 7 and a level of 3, the result is 1 - log 4 / log 7, about
                // 0.29. A level equal to the maximum makes the log argument 0, giving negative
                // infinity and so a volume of positive infinity. A maximum of 1 divides by log 1,
                // which is 0.
                playerVolume = (float) (1 - (Math.log(maxVolume - volume) / Math.log(maxVolume)));
            }
            player.setVolume(playerVolume,playerVolume);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    manager.setSpeakerphoneOn(false);
                }
            });
            // Reset returns the shared player to its idle state before a new data source is set.
            // The retry on IllegalStateException resets and tries once more.
            player.reset();
            if (path != null){
                filePath = "Sound/" + path;
                File externalFile = new File(AppMain.appContext.getFilesDir(), filePath);
                FileInputStream stream = new FileInputStream(externalFile);
                try {
                    player.setDataSource(stream.getFD());
                } catch (IllegalStateException e) {
                    player.reset();
                    player.setDataSource(stream.getFD());
                }
                // The descriptor only needs to stay open while setDataSource runs. If
                // setDataSource throws, this close is skipped.
                stream.close();
            } else {
                try {
                    player.setDataSource(context, sound);
                } catch (IllegalStateException e) {
                    player.reset();
                    player.setDataSource(context, sound);
                }
            }
            player.prepare();
            player.start();
        } catch (Exception e) {
            showInfoDialog(context, e.getMessage());
        }
    }

    /**
     * Runs on a new thread and checks whether the user has entered or left geonotes owned by
     * others. It sets checkingOtherGeonotes while running and always clears it at the end.
     */
    public static void checkOtherGeonotes(final Context context, final double[] lastLocation, final double[] location){
        new Thread(new Runnable() {
            public void run() {
                applyLocaleSettings(context, null);
                AppMain.checkingOtherGeonotes = true;
                if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
                Cursor listGeoObject = null;
                try{
                    Date date = new Date();
                    listGeoObject = RoutesService.database.query("select * from Geonotes WHERE myGeonotes!=1 AND radius>0 AND displayed<>1 AND (activatedUntil=-1 OR activatedUntil>="+date.getTime()+")");
                    if (listGeoObject != null && listGeoObject.getCount() != 0) {
                        listGeoObject.moveToFirst();
                        do{
                            if (Geonotes.isActiveOn(listGeoObject.getString(listGeoObject.getColumnIndex("activatedDays")), date) && Geonotes.isWithinTimeRange(listGeoObject.getString(listGeoObject.getColumnIndex("activatedFrom")), listGeoObject.getString(listGeoObject.getColumnIndex("activatedTo")), date)){
                                String name = listGeoObject.getString(listGeoObject.getColumnIndex("Name"));
                                double lat = 0;
                                double lng = 0;
                                Cursor geoObject = null;
                                // A linked POI takes precedence over a linked picture, which takes
                                // precedence over the geonote's own coordinates. A missing linked
                                // row leaves the coordinates at 0,0.
                                if (listGeoObject.getColumnIndex("poiID") != -1 &&  listGeoObject.getInt(listGeoObject.getColumnIndex("poiID")) != 0){
                                    geoObject = RoutesService.database.query("SELECT lat, lng FROM Poi WHERE ID=" + listGeoObject.getInt(listGeoObject.getColumnIndex("poiID")));
                                    if (geoObject != null){
                                        if (geoObject.getCount()>0){
                                            geoObject.moveToFirst();
                                            lat = geoObject.getDouble(geoObject.getColumnIndex("lat"));
                                            lng = geoObject.getDouble(geoObject.getColumnIndex("lng"));
                                        }
                                        geoObject.close();
                                    }
                                } else if (listGeoObject.getColumnIndex("pictureID") != -1 &&  listGeoObject.getInt(listGeoObject.getColumnIndex("pictureID")) != 0){
                                    geoObject = RoutesService.database.query("SELECT lat, lng FROM Pictures WHERE ID=" + listGeoObject.getInt(listGeoObject.getColumnIndex("pictureID")));
                                    if (geoObject != null){
                                        if (geoObject.getCount()>0){
                                            geoObject.moveToFirst();
                                            lat = geoObject.getDouble(geoObject.getColumnIndex("lat"));
                                            lng = geoObject.getDouble(geoObject.getColumnIndex("lng"));
                                        }
                                        geoObject.close();
                                    }
                                } else {
                                    lat = listGeoObject.getDouble(listGeoObject.getColumnIndex("lat"));
                                    lng = listGeoObject.getDouble(listGeoObject.getColumnIndex("lng"));
                                }
                                // The radius is doubled here, as in checkOwnGeonotes.
                                double radius = listGeoObject.getDouble(listGeoObject.getColumnIndex("radius")) * 2;
                                float[] distanceL = {0};
                                float[] distanceC = {0};
                                Location.distanceBetween(lat, lng, lastLocation[0], lastLocation[1], distanceL);
                                Location.distanceBetween(lat, lng, location[0], location[1], distanceC);
                                // The one-shot rule applies only to displayType 0: the
                                // executedOwnEnter flag suppresses a repeat only then. Other
                                // display types fire on every crossing.
                                if (radius < distanceL[0] && radius > distanceC[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("ownEnter")) == 1 && (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) != 0 || listGeoObject.getInt(listGeoObject.getColumnIndex("executedOwnEnter")) != 1)) {
                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                        RoutesService.database.markOwnGeonoteExecuted(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), true, true);
                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message, geonotesName", null, localeResources.getString("geonotes_statusbar_message_you_enter"), localeResources.getString("geonotes_statusbar_message_you")), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                } else if (radius > distanceL[0] && radius < distanceC[0] && listGeoObject.getInt(listGeoObject.getColumnIndex("ownLeave")) == 1 && (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) != 0 || listGeoObject.getInt(listGeoObject.getColumnIndex("executedOwnLeave")) != 1)) {
                                    if (listGeoObject.getInt(listGeoObject.getColumnIndex("displayType")) == 0)
                                        RoutesService.database.markOwnGeonoteExecuted(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), false, true);
                                    showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_statusbar_message", null, name, localeResources.getString("geonotes_statusbar_message_you_leave"), localeResources.getString("geonotes_statusbar_message_you")), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                                }
                            }
                        }while (listGeoObject.moveToNext());
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    if (listGeoObject != null) try {
                        listGeoObject.close();
                    } catch (Exception e) {
                        //nothing
                    }
                    AppMain.checkingOtherGeonotes = false;
                }
            }
        }).start();
    }

    /**
     * Only the first expired, not-yet-displayed geonote is handled per call. It is marked
     * displayed before the notification is shown, so the next call moves on to the next one.
     */
    public static void checkExpiredGeonotes(final Context context){
        new Thread(new Runnable() {
            public void run() {
                applyLocaleSettings(context, null);
                if (RoutesService.database == null) RoutesService.database = new RouteDatabase();
                Cursor listGeoObject = null;
                try{
                    Date date = new Date();
                    // activatedUntil of -1 means no expiry; any other value is compared against
                    // the current time in milliseconds.
                    listGeoObject = RoutesService.database.query("select * from Geonotes WHERE displayed<>1 AND (activatedUntil<>-1 AND activatedUntil<" + date.getTime() + ")");
                    if (listGeoObject != null && listGeoObject.getCount() != 0) {
                        listGeoObject.moveToFirst();
                        RoutesService.database.markGeonoteDisplayed(listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), true);
                        String name = listGeoObject.getString(listGeoObject.getColumnIndex("Name"));
                        showStatusNotification(context, localeResources.getString("geonotes_statusbar_alarm"), localeResources.getFormattedString("geonotes_geonote_expired", null, name), listGeoObject.getInt(listGeoObject.getColumnIndex("soundAlert")), listGeoObject.getInt(listGeoObject.getColumnIndex("ID")), listGeoObject.getString(listGeoObject.getColumnIndex("message")), listGeoObject.getString(listGeoObject.getColumnIndex("soundFilePath")), -1);
                    }
                } catch (Exception e) {
                    logException(e);
                } finally {
                    if (listGeoObject != null) try {
                        listGeoObject.close();
                    } catch (Exception e) {
                        //nothing
                    }
                }
            }
        }).start();
    }

    // Derives the location update timings from a 0-100 setting; 0 sets them to their off values.
    public static void setLocationAccuracy(int locationServiceOptions){
        // Maps the 0-100 setting onto 60 down to 20 in steps of 0.4; the int cast truncates, so 0
        // gives 60, 50 gives 40 and 100 gives 20. Values outside 0-100 are not clamped and give
        // results beyond that range.
        locationUpdateInterval = 60 - (int)(40 * ((double)locationServiceOptions/(double)100));
        // Only a setting of 0 yields exactly 60, so this branch is the off case; a setting of 1
        // gives 60 - 0 = 60 as well, because 0.4 truncates to 0.
        if (locationUpdateInterval == 60){
            // Integer.MAX_VALUE is used as the off value for both timings, and the elapsed and
            // idle durations drop to 0.
            locationUpdateInterval = 2147483647;
            locationUpdateMinTime = 2147483647;
            elapsedMillis = 0;
            idleMillis = 0;
        } else {
            // Falls linearly from 180 to 20 as the setting rises; 50 gives 180 - 80 = 100.
            locationUpdateMinTime = 180 - (int)(160 * ((double)locationServiceOptions/(double)100));
            // Grows exponentially rather than linearly: 0 would give 1, 50 gives about 17 (the
            // square root of 300), and 100 gives 300.
            elapsedMillis = (int)(Math.pow(300, ((double)locationServiceOptions/(double)100)));
            // Same curve with base 900: 50 gives 30 and 100 gives 900.
            idleMillis = (int)(Math.pow(900, ((double)locationServiceOptions/(double)100)));
        }
    }

}
