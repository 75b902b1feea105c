package de.talrovik.android.inviu.routes;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.documentfile.provider.DocumentFile;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import de.talrovik.android.inviu.routes.activities.Friends;
import de.talrovik.android.inviu.routes.activities.Geonotes;
import de.talrovik.android.inviu.routes.activities.Help;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.Messages;
import de.talrovik.android.inviu.routes.activities.MyPin;
import de.talrovik.android.inviu.routes.activities.POI;
import de.talrovik.android.inviu.routes.activities.Pictures;
import de.talrovik.android.inviu.routes.activities.RoutePlannerActivity;
import de.talrovik.android.inviu.routes.activities.Routes;
import de.talrovik.android.inviu.routes.offlinemaps.RegionActivity;
import de.talrovik.android.inviu.routes.util.CryptoHelper;
import de.talrovik.android.inviu.routes.util.StorageHelper;
import de.talrovik.android.inviu.routes.preferenceactivities.AccountOptions;
import de.talrovik.android.inviu.routes.preferenceactivities.LeisureMode;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.widget.ToolbarButton;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {
    public static Double cachedDouble;
    public static Context appContext;
    public static SharedPreferences preferences;
    private static OkHttpClient httpClient;
    public static Date endDate;
    public static boolean exportPicturesToGaleria = true;
    public static boolean continueFirst = true;
    public static boolean enablePlacePictureButton = true;
    public static int myRouteId;
    public static ArrayList<Integer> idList;
    public static ArrayList<Float> distances;
    public static ArrayList<String> routeNames;
    public static HashMap<Integer, ArrayList<Object>> itemsByType;
    public static ArrayList<Integer> integerIds;
    public static ArrayList<GeoPoint> friendPoints;
    private static boolean isBusy;

    static class RefreshHandler extends Handler {
        public RefreshHandler() {
            // The first tick is scheduled only while the main screen is not initialized or a
            // refresh is pending; otherwise nothing runs until scheduleNext is called.
            if (!Main.initDone || Main.refreshRequested)
                this.scheduleNext(1000);

        }



        @Override
        public void handleMessage(Message msg) {
            // Log rotation runs off the handler thread so file work does not block the looper; the
            // reschedule is posted from that worker thread back to this handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    rotateLogFile(AppMain.isBusy);
                    scheduleNext(1000);
                }
            }).start();
        }

        public void scheduleNext(long nextTime) {
            // Removing pending messages first keeps at most one tick queued, so repeated calls do
            // not stack timers.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), nextTime);
        }
    }

    public static void checkSimSerial(Context context) {
        try {
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber;

            mPhoneNumber = tMgr.getSimSerialNumber();
            logMessage("SIM serial: " + mPhoneNumber);
            // A null serial (no SIM or no permission) never overwrites the stored value and never
            // clears credentials.
            if (mPhoneNumber != null && !mPhoneNumber.equals(preferences.getString("sim_serial", ""))) {
                logMessage("SIM number changed!!!   OLD: " + preferences.getString("sim_serial", "") + "   NEW: " + mPhoneNumber);
                SharedPreferences.Editor editor = preferences.edit();
                // Credentials are dropped only when a serial was stored before; on the first run
                // with an empty stored value the serial is just recorded.
                if (!preferences.getString("sim_serial", "").equals("")) {
                    editor.remove("edit_username");
                    editor.remove("edit_password");
                    editor.remove("edit_username_blackbox");
                    editor.remove("edit_password_blackbox");
                    editor.remove("isMessengerRoleActivated");
                    logMessage("SIM has been changed! CREDENTIALS REMOVED!");
                }
                editor.putString("sim_serial", mPhoneNumber);
                editor.commit();
            }
        }
        catch (Exception ex) {
            logException(ex);
        }
    }

    // Moves values stored under the old preference keys to the "_new" keys as integers
    private void convertPreferenceValues() {
        try {
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            String listTime = preferences.getString("list_time", "");
            logMessage("convertPreferenceValues(): list_time=" + listTime);
            if (!listTime.equals("")) {
                // A non-numeric old value throws here; the catch skips the commit, so none of the
                // migrations in this call are saved.
                editor.putInt("list_time_new", Integer.parseInt(listTime));
                editor.remove("list_time");
            }
            String listBearing = preferences.getString("list_bearing", "");
            logMessage("convertPreferenceValues(): list_bearing=" + listBearing);
            if (!listBearing.equals("")) {
                editor.putInt("list_bearing_new", Integer.parseInt(listBearing));
                editor.remove("list_bearing");
            }
            String listRoutePathTime = preferences.getString("list_routepathtime", "");
            logMessage("convertPreferenceValues(): list_routepathtime=" + listRoutePathTime);
            if (!listRoutePathTime.equals("")) {
                editor.putInt("list_routepathtime_new", Integer.parseInt(listRoutePathTime));
                editor.remove("list_routepathtime");
            }
            // -1000 is the sentinel for a missing integer key; a stored value of exactly -1000
            // would not be migrated.
            int addressUpdate = preferences.getInt("rng_addressUpdate", -1000);
            logMessage("convertPreferenceValues(): rng_addressUpdate=" + addressUpdate);
            if (addressUpdate != -1000) {
                editor.putInt("rng_addressUpdate_new", addressUpdate);
                editor.remove("rng_addressUpdate");
            }
            int gpsPowerSaving = preferences.getInt("seekGPSPowerSaving", -1000);
            logMessage("convertPreferenceValues(): seekGPSPowerSaving=" + gpsPowerSaving);
            if (gpsPowerSaving != -1000) {
                editor.putInt("seekGPSPowerSaving_new", gpsPowerSaving);
                editor.remove("seekGPSPowerSaving");
            }
            // All migrations are written in one commit, so the new key and the removal of the old
            // key land together.
            editor.commit();
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Errors are only printed; the success toast is shown only when writing succeeded.
     */
    private static void writeTextFile(Context ctx, File destinationFile, String text) {
        try {
            FileWriter out = new FileWriter(destinationFile);
            out.write(text);
            out.flush();
            out.close();
            showToast(ctx, getLocaleManager().getString("settings_export_success", null, destinationFile.getName()));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static class MapItem {
        public ItemType type;
        public GeoPoint point;
        public boolean isMyself;
        public Integer trackableId, poiId, pictureId, messageId, geonoteId;

        /**
         * Only the id field matching the item type is set; the others stay null, and NONE sets
         * nothing.
         */
        public MapItem(ItemType itemType, int itemId) {
            this.type = itemType;
            switch (this.type) {
                case MYSELF:
                    isMyself = true;
                    break;
                case POI:
                    poiId = itemId;
                    break;
                case TRACKABLE:
                    trackableId = itemId;
                    break;
                case PICTURE:
                    pictureId = itemId;
                    break;
                case MESSAGE:
                    messageId = itemId;
                    break;
                case GEONOTE:
                    geonoteId = itemId;
                    break;
            }
        }

        public MapItem(GeoPoint mapPoint) {
            type = ItemType.NONE;
            this.point = mapPoint;
        }
    }

    /**
     * Every screen except the main one is finished after navigation, so the main screen stays at
     * the bottom of the back stack.
     */
    public static void handleMenuClick(View v, final Activity activity) {
        int id;
        try {
            id = v.getId();
        } catch (Exception ex) {
            logException(ex);
            return;
        }
        // Failures while opening the main screens are ignored
        try {
            if (id == R.id.item_mymap) {
                Intent myIntent = new Intent(activity, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_myroutes) {
                Intent myIntent = new Intent(activity, Routes.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_mypoi) {
                Intent myIntent = new Intent(activity, POI.class);
                myIntent.putExtra("routeId", 0);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_mymessages) {
                Intent myIntent = new Intent(activity, Messages.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_mygeonotes) {
                Intent myIntent = new Intent(activity, Geonotes.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_myblackboxes) {
                Intent myIntent = new Intent(activity, Friends.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_mypictures) {
                Intent myIntent = new Intent(activity, Pictures.class);
                myIntent.putExtra("type", "");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();

            } else if (id == R.id.item_routeplanner) {
                try {
                    Intent nextScreen = new Intent(activity, RoutePlannerActivity.class);
                    activity.startActivity(nextScreen);
                    if (!(activity instanceof Main))
                        activity.finish();
                } catch (Exception ex) {
                    logException(ex);
                }
            } else if (id == R.id.item_myleisuremode) {
                Intent myIntent = new Intent(activity, LeisureMode.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // A non-empty security code opens leisure mode read-only.
                if (!preferences.getString("securitycode", "").equals("")) {
                    myIntent.putExtra("readonly", true);
                }

                activity.startActivity(myIntent);
                if (!(activity instanceof Main))
                    activity.finish();
            } else if (id == R.id.item_findlocation) {
                // On the main screen this button toggles the search bar; from other screens it
                // opens the main screen with "findlocation" set.
                if (activity instanceof Main) {
                    if (!Main.searchActive) {
                        ((Main) activity).showSearchBar();
                    } else {
                        final RelativeLayout rlSearch = ((Main)activity).findViewById(R.id.rlSearch);
                        rlSearch.setVisibility(View.GONE);
                        try {
                            InputMethodManager imm = (InputMethodManager) ((Main) activity).getSystemService(Activity.INPUT_METHOD_SERVICE);
                            ((Main) activity).getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            imm.hideSoftInputFromWindow(rlSearch.getWindowToken(), 0);
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        Main.searchActive = false;
                    }
                } else {
                    Intent myIntent1 = new Intent(activity, Main.class);
                    myIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent1.putExtra("findlocation", true);
                    activity.startActivity(myIntent1);
                }
                // The icon shows the opposite state of the search bar: inactive while it is shown,
                // active while it is hidden.
                ToolbarButton mb = (ToolbarButton) v;
                if (activity instanceof Main) {
                    if (Main.searchActive)
                        //use this resource for search_button background after search bar is shown
                        mb.setBackgroundResource(R.drawable.icon_mb_search_inactive);
                    else
                        //use this resource for search_button background after search bar is hidden
                        mb.setBackgroundResource(R.drawable.icon_mb_search_active);
                } else {
                    mb.setBackgroundResource(R.drawable.icon_mb_search_active);
                }
                if (!(activity instanceof Main))
                    activity.finish();

            } else {
                try {
                    if (id == R.id.item_help) {
                        Intent myIntent = new Intent(activity, Help.class);
                        activity.startActivity(myIntent);
                    } else if (id == R.id.item_preferences) {
                        Intent myIntent = new Intent(activity, Options.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code 333 lets the caller recognize the result from the options
                        // screen.
                        activity.startActivityForResult(myIntent, 333);
                        if (!(activity instanceof Main))
                            activity.finish();
                    } else if (id == R.id.item_myaccount) {
                        Intent myIntent = new Intent(activity, AccountOptions.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(myIntent);
                        if (!(activity instanceof Main))
                            activity.finish();
                    } else if (id == R.id.item_exitapp) {
                        try {
                            Intent myIntent = new Intent(activity, Main.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Exiting goes through the main screen, which gets "finishActivity"
                            // and closes itself.
                            myIntent.putExtra("finishActivity", true);
                            activity.startActivity(myIntent);
                            if (!(activity instanceof Main))
                                activity.finish();
                        } catch (Exception ex) {

                        }
                    } else if (id == R.id.item_mypin) {
                        Intent myIntent = new Intent(activity, MyPin.class);
                        activity.startActivity(myIntent);
                    } else if (id == R.id.item_myofflinemaps) {
                        Intent myIntent = new Intent(activity, RegionActivity.class);
                        activity.startActivity(myIntent);
                    }
                } catch (Exception ex) {
                    logException(ex);
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Any error while checking is treated as the file being absent.
     */
    public static boolean contactsFileExists() {
        boolean bExists = false;
        File contactsFile;
        try {
            contactsFile = new File(appContext.getFilesDir(), "contactsdata.cts");
            if (contactsFile.exists())
                bExists = true;
        } catch (Exception ex) {
        }
        return bExists;
    }

    /**
     * The current color is read from iv1's tag, so that tag must hold an Integer before the call;
     * the chosen color is written to both views' tags and backgrounds.
     */
    public static void showColorPicker(final Activity activity, final ImageView iv1, final ImageView iv2) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final PopupWindow popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.dialog_color_picker2, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        Resources.Theme theme = activity.getResources().newTheme();
        // The translucent theme's window background gives the popup a background drawable, which
        // the popup needs to react to outside touches.
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
        TypedArray ta = theme.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        Drawable backgroundDrawable = ta.getDrawable(0);
        popupWindow.setBackgroundDrawable(backgroundDrawable);
        ((LinearLayout)popupWindow.getContentView().findViewById(R.id.llBorder)).setBackgroundDrawable(getLocaleManager().getDrawable("editroute_border"));

        final ColorPicker picker = popupWindow.getContentView().findViewById(R.id.picker);

        SVBar svBar = popupWindow.getContentView().findViewById(R.id.svbar);
        picker.addSVBar(svBar);
        picker.a((int) iv1.getTag());

        try {
            if (activity instanceof Main) {
                // The main screen anchors on its root view; other activities must contain a view
                // with id scrollView.
                popupWindow.showAtLocation(Main.rootView, Gravity.CENTER, 0, 0);
            } else {
                popupWindow.showAtLocation(activity.findViewById(R.id.scrollView), Gravity.CENTER, 0, 0);
            }
         } catch (Exception ex) {
            logException(ex);
        }

        // The popup closes after the first color change is reported.
        picker.a(new ColorPicker.a_2() {
            @Override
            public void a(int i) {
                iv1.setTag(i);
                iv1.setBackgroundColor(i);
                if (iv2 != null) {
                    iv2.setTag(i);
                    iv2.setBackgroundColor(i);
                }
                try {
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    public static GeoPoint parseGeoUri(String geoUriString) {
        Double lat = 0.0, lon = 0.0;
        GeoPoint point = null;

        try {

            // Only URIs that start with "geo:" and have text after it are parsed; anything else
            // returns null.
            if (geoUriString != null && geoUriString.startsWith("geo:") && geoUriString.substring(4).length() > 0) {

                // Splitting geo URI to usable lat/long strings
                int whereIsTheGeo = geoUriString.indexOf("geo:");
                int whereIsTheQ = geoUriString.indexOf("?");
                int whereIsBracket = geoUriString.indexOf("(");

                if (whereIsTheGeo != -1)
                {
                    String mystr;
                    if (whereIsTheQ != -1)
                        mystr = geoUriString.substring(whereIsTheGeo + 4, whereIsTheQ);
                    else
                        mystr = geoUriString.substring(whereIsTheGeo + 4);
                    String[] parts = mystr.split(",");


                    // A URI with no comma throws here; the outer catch logs it and the method
                    // returns null.
                    lat = Double.parseDouble(parts[0]);
                    lon = Double.parseDouble(parts[1]);

                    // A URI like "geo:0,0?q=52.5,13.4" carries its coordinates in the query; the
                    // offset of 3 skips "?q=", so a query key of a different length is sliced
                    // wrongly.
                    if (lat == 0 && lon == 0 && whereIsTheQ != -1) { // no coordinates before '?', try the query part
                        if (whereIsBracket != -1) {
                            mystr = geoUriString.substring(whereIsTheQ + 3, whereIsBracket);
                        } else {
                            mystr = geoUriString.substring(whereIsTheQ + 3);
                        }
                        parts = mystr.split(",");
                        try {
                            lat = Double.parseDouble(parts[0]);
                            lon = Double.parseDouble(parts[1]);
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        // Reached when the query did not parse as two numbers, or parsed as 0,0;
                        // the text after "?q=" is then sent to the geocoder.
                        if (lat == 0 && lon == 0 && whereIsTheQ != -1) {
                            // the query is no coordinate pair, resolve it as an address
                            try {
                                Double[] coordinates = RoutesService.geocodeToCoordinates(geoUriString.substring(whereIsTheQ + 3), "", "");
                                // Any geocoding failure returns null here, without being logged by
                                // the outer catch.
                                return new GeoPoint(coordinates[0], coordinates[1]);
                            } catch (Exception ex) {
                                return null;
                            }
                        }
                    }
                    // The point 0,0 is treated as no location, so a real position at exactly 0,0
                    // yields null.
                    if (lat != 0 || lon != 0)
                        point = new GeoPoint(lat, lon);
                }
            }
        }catch (Exception ex) {
            logException(ex);
        }
        return point;
    } //end parseGeoUri()

    public static void openMapLocation(Context context, float dlat, float dlon) {
        // The coordinates go into both the path and the query so that map apps using either part
        // show the same place.
        String uriString = "geo:"+dlat+","+dlon+"?q="+dlat+","+dlon;
        Uri gmmIntentUri = Uri.parse(uriString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        mapIntent.setData(gmmIntentUri);
        // Without an app that handles geo URIs nothing is started and no error is raised.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        }
    }

    public static void exportSettings(Context context) {
        try {
            JSONObject prefJsonObject = new JSONObject();

            JSONArray prefArray = new JSONArray();

            Map<String, ?> prefsMap = preferences.getAll();
            for (String key : prefsMap.keySet()) {
                JSONObject prefObject = new JSONObject();
                Object object = prefsMap.get(key);
                try {
                    // These keys are left out of the export, so a restore on another device keeps
                    // its own values for them.
                    if (key.equals("serial_number_new") || key.equals("edit_myownname") || key.equals("externalDirectory")) {
                        Log.i("exportSettings", key + " skipped!");
                        continue;
                    }

                    prefObject.put("name", key);
                    // Values are stored as strings together with their simple class name, such as
                    // "Integer" or "Boolean", so the type can be rebuilt on import.
                    prefObject.put("value", object.toString());
                    prefObject.put("type", object.getClass().getSimpleName());
                    prefArray.put(prefObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            prefJsonObject.put("routes_settings", prefArray);

            // The timestamp in the name keeps each export in its own file.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");

            File file = new File(appContext.getFilesDir(), "settings_" + dateFormat.format(new Date()) + ".txt");
            // The settings file holds the encrypted JSON, not plain text.
            writeTextFile(context, file, CryptoHelper.encrypt(prefJsonObject.toString()));

            // The copy runs even if the write failed and was only printed.
            StorageHelper.copyToExternalDirectory(Uri.fromFile(file), file.getName());

        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void createNotificationChannel2(Context context) {
        // The NotificationChannel class exists only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "inViuRoutesChannel";
            String description = "inViuRoutesChannelDescription";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("inViuRoutesChannel", name, importance);
            channel.setDescription(description);
            // A null sound makes notifications on this channel silent.
            channel.setSound(null, null);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void initRoutesService() {
        // A serial is requested only while none is stored.
        if (SerialManager.getSerial().equals(""))
            new SerialManager().requestSerialFromServer();
    }

    private static void backupLogFiles(Context context) {
        File logFile1 = new File(appContext.getFilesDir(), "routes1.log");
        if (logFile1.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(logFile1).getUri(), "routes1.log");
        }
        File logFile2 = new File(appContext.getFilesDir(), "routes2.log");
        if (logFile2.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(logFile2).getUri(), "routes2.log");
        }
    }

    private static void backupDatabase(Context context) {
        // The SQLite journal is copied alongside the database so an unfinished transaction is kept
        // with it.
        File databaseLogFile = new File(appContext.getDatabasePath("EGT.db3").toString());
        if (databaseLogFile.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(databaseLogFile).getUri(), "EGT.db3");
        }
        File journalFile = new File(appContext.getDatabasePath("EGT.db3-journal").toString());
        if (journalFile.exists()) {
            StorageHelper.copyToExternalDirectory(DocumentFile.fromFile(journalFile).getUri(), "EGT.db3-journal");
        }
    }

    public enum MapFilter {POI, ROUTE, PICTURE, NONE, ALL, FRIENDS, GEONOTES, MESSAGE, PARKEDCAR, VISIBLEELEMENTS}

    public enum ItemType {
        MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE;
    }

    public static OkHttpClient getHttpClient() {
        // One shared client with 10-second connect and read timeouts is created on first use; the
        // check is not synchronized.
        if (httpClient == null) {
            httpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build();
        }

        return httpClient;
    }
}
