package de.talrovik.android.inviu.routes;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application {
    public static Main mainActivity;
    public static Context appContext;

	public static boolean loggingEnabled = true;
	public static int retryCount;
	public static SharedPreferences preferences = null;
	private static LocalizedStrings localeResources = null;

	private static File logFile = null;
	private static FileWriter logWriter = null;

	public static SharedPreferences.Editor prefsEditor;
    private static boolean isBusy = false;
    private static int logIndex = 0;

    public static String appDirectory;

    public static HashMap<Integer, Integer> friendImageResIds;
    public static HashSet<Integer> visibleFriendIds = null;
    private static Boolean blackBoxLoading;
    public static String blackBoxError;
    public static boolean locationUpdates;
    private static String dataDirPath;

    /**
     * Fetches the attributes of this device
     * @param login     account login
     * @param password  account password
     * @return  parsed attributes, or null on error
     */
    public static JSONObject fetchDeviceAttributes(String login, String password) {
		try {
	        long rxBytes = 0, txBytes = 0;
            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
            } catch (java.lang.NoClassDefFoundError e) {
                logException(e);
            }

			String urlStr = DeviceStatusFetcher.baseUrl + "/api/device/" + SerialManager.getSerial() + "/attributes";

			Request request = new Request.Builder()
					.url(urlStr)
					.addHeader("Authorization", AppMain.fetchAuthToken(login,  password, false))
					.build();

			InputStream inViuResponse = AppMain.getHttpClient().newCall(request).execute().body().byteStream();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();

	        int read = 0;
	        byte[] buffer = new byte[4096];
	            while ((read = inViuResponse.read(buffer)) != -1) {
	                baos.write(buffer, 0, read);
	        }

            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
            } catch (java.lang.NoClassDefFoundError e) {
                logException(e);
            }
	        TrafficMonitor.logTraffic("retrieveDeviceParameters()", rxBytes, txBytes);

	        JSONObject result = new JSONObject(baos.toString());

			return result;
		}
		catch (Exception e) {
			Log.e("AppMain", "Error during serial getting", e);
			logException(e);
		}

		return null;
	}

	/** Check if a Wi-Fi connection exists or is being established
	 *
	 * @param context   Application context
	 * @return  true if connected or connecting
	 */
	public static boolean isNetworkConnected2(Context context) {
		boolean result = false;

		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            result = (info.getState() == NetworkInfo.State.CONNECTED)||(info.getState() == NetworkInfo.State.CONNECTING);
		}
		catch (Exception ex) {
		}

		return  result;
	}

	/** Show database size warning dialog
	 * @param context   Activity that shows the dialog
	 */
	public static void showDatabaseSizeWarning(final Activity context) {
		final Dialog dlgAlert = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dlgAlert.setContentView(R.layout.dialogex_dialog);

		LinearLayout llBorder = (LinearLayout) dlgAlert.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		((TextView) dlgAlert.findViewById(R.id.txtTitle)).setText(localeResources.getString("warning"));
		String messageStr = AppMain.getLocaleManager().getString("exceeddatabasesizemessage");
		TextView txtMessage = (TextView) dlgAlert.findViewById(R.id.txtMessage);
		if (messageStr.contains("br/")) {
			txtMessage.setText(Html.fromHtml(messageStr));
		}
		else {
			txtMessage.setText(messageStr);
		}

		Button button = (Button) dlgAlert.findViewById(R.id.button);
		button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		button.setText(localeResources.getString("warning_name_dialog_close"));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context.getClass() == Options.class)
					Options.showMaxDatabaseSizeDialog(context, localeResources.getString("maxdatabasesize"));
				else {
					Intent i = new Intent(context, Options.class);
					i.putExtra("showdatabasesize", true);
					context.startActivity(i);
				}
				try {
					dlgAlert.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		dlgAlert.show();
	}

	public static boolean isInviuNotInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo("de.talrovik.android.inviu", 0 );
			return false;
		} catch(PackageManager.NameNotFoundException notFound ) {
			return true;
		}
	}

    public static class MapItem {
        public GeoPoint point;
        public boolean isMyself;
        public Integer poiId;
        public Integer trackableId;
        public Integer pictureId;
        public Integer geonoteId;
        public Integer messageId;
        public ItemType type;

        public MapItem(ItemType type, int id) {
            this.type = type;
            switch (type) {
                case MYSELF:
                    this.isMyself = true;
                    break;
                case POI:
                    this.poiId = id;
                    break;
                case TRACKABLE:
                    this.trackableId = id;
                    break;
                case PICTURE:
                    this.pictureId = id;
                    break;
                case MESSAGE:
                    this.messageId = id;
                    break;
                case GEONOTE:
                    this.geonoteId = id;
                    break;
                default:
                    break;
            }
        }

        public MapItem(GeoPoint point) {
            this.type = ItemType.NONE;
            this.point = point;
        }
    }

    public enum ItemType {
        MYSELF,
        POI,
        TRACKABLE,
        PICTURE,
        NONE,
        MESSAGE,
        GEONOTE
    }

    public enum MapFilter {
        POI, // 0
        ROUTE,
        PICTURE,
        NONE,
        ALL,
        FRIENDS, // 5
        GEONOTES,
        MESSAGE,
        PARKEDCAR,
        VISIBLEELEMENTS
    }

    private static void rotateLogFile(boolean force) {
		try {
			File f = new File(appContext.getFilesDir(), appDirectory + logIndex + ".log");
			if (f.exists()) {
                long fileSize = f.length();
                AppMain.exceedsLogSizeLimit(AppMain.preferences.getString("edit_maxlogsize", "200"));
				// limit is given in MB and shared by the two log files
				if (fileSize >= Long.parseLong(AppMain.preferences.getString("edit_maxlogsize", "200")) * 1E06 / 2.0) {
					if (logIndex == 1) {
                        if (!force) {
                            File temp = new File(appContext.getFilesDir(), appDirectory + (logIndex + 1) + ".log");
                            temp.delete();
                            logIndex = 2;
                            logFile = null;
                            if (logWriter != null) {
								logWriter.close();
                                logWriter = null;
                            }
						} else {
							logIndex = 2;
							logFile = null;
							if (logWriter != null) {
								logWriter.close();
								logWriter = null;
							}
							rotateLogFile(force);
						}
                    } else if (logIndex == 2) {
                        File temp = new File(appContext.getFilesDir(), appDirectory + (logIndex - 1) + ".log");
                        temp.delete();
						logIndex = 1;
						logFile = null;
						if (logWriter != null) {
							logWriter.close();
                            logWriter = null;
						}
                    }
                }
            } else {
				logFile = null;
                if (logWriter != null) {
                    logWriter.close();
                    logWriter = null;
                }
            }
            isBusy = false;
        } catch(Exception ex) {
			logException(ex);
        }
	}

    public static void saveSelectedFriends() {
        if (AppMain.prefsEditor == null)
            AppMain.prefsEditor = AppMain.preferences.edit();

        String friendList = "";
        if (friendImageResIds != null)
            if (friendImageResIds.size() > 0) {
            Iterator<Integer> it = friendImageResIds.keySet().iterator();
            while (it.hasNext()) {
                int frId = it.next();
                if (!friendList.equals("")) {
                    friendList += ", ";
                }
                friendList += frId;
            }
        }
        AppMain.prefsEditor.putString("listOfSelectedFriends", friendList);
        AppMain.prefsEditor.commit();
    }

    // maxVisibilityTime is in seconds
    public static int getFriendVisibilityState(Context context, int friendId, long lastTime, Integer ignition, Integer maState, Integer maxVisibilityTime) {

        if (maxVisibilityTime == 0) // [sec]
            maxVisibilityTime = 10 * 60; // 10 minutes

        maxVisibilityTime *= 1000; // [msec]

        if (ignition != null && ignition != 0) {
            if (maState != null && maState == 1)
                return AppMain.visibleFriendIds.contains((Integer) friendId) ? 3 : 2;
            else
                return AppMain.visibleFriendIds.contains((Integer) friendId) ? 1 : 0;
        }

        if (lastTime + maxVisibilityTime >= (new Date()).getTime())
            return AppMain.visibleFriendIds.contains((Integer) friendId) ? 3 : 2;
        else
            return AppMain.visibleFriendIds.contains((Integer)friendId) ? 1 : 0;
    }

    public static Boolean loadBlackBoxes(Context context, String login, String password, Boolean force, Boolean isOldDataImport) {
        try {
            if (!AppMain.preferences.getBoolean("toggle_inviuPro", true))
                return true;

            AppMain.logMessage("AppMain.getBlackBoxes(): TRY");

            // skip if a load is already running and not forced
            if (blackBoxLoading == true && !force) {
                blackBoxError = "";
                blackBoxLoading = false;
                return false;
            }

            long rxBytes = 0, txBytes = 0;
            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
            } catch (NoClassDefFoundError e) {
                AppMain.logException(e);
            }

            AppMain.logMessage("AppMain.getBlackBoxes(): START");

            blackBoxLoading = true; // force put it to true
            locationUpdates = false;

            String urlStr = "https://www.tracking-service.example/mm/query-last-positions";

            if (!Main.initDone) {
                urlStr = "https://test.tracking-service.example/mm/query-last-positions";
            }

            FormBody formBody = new FormBody.Builder()
            .add("login", login)
            .add("password", password)
            .add("refreshLimit", "0")
            .add("clientName", "gps_suite")
            .add("clientVer", "1.46")
            .add("version", "abbr2")
            .add("addAttr", "nlr")
            .build();

            Request request = new Request.Builder()
                    .url(urlStr)
                    .post(formBody)
                    .build();

            Response response = AppMain.getHttpClient().newCall(request).execute();

            String contentType = response.header("Content-Type");
            ResponseBody responseBody = response.body();
            InputStream inViuResponse = responseBody.byteStream();
            if (contentType.equals("application/x-gzip")) {
                inViuResponse = new GZIPInputStream(inViuResponse);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int read = 0;
            byte[] buffer = new byte[4096];
            while ((read = inViuResponse.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            response.close();

            try {
                rxBytes = TrafficStats.getUidRxBytes(Main.selectedIndex) - rxBytes;
                txBytes = TrafficStats.getUidTxBytes(Main.selectedIndex) - txBytes;
            } catch (NoClassDefFoundError e) {
                AppMain.logException(e);
            }
            TrafficMonitor.logTraffic("getBlackboxes()", rxBytes, txBytes);

            if (response.code() == 200) {

                AppMain.logMessage("AppMain.getBlackBoxes():\n" + baos.toString());

                if (baos.size() > 0  &&  !baos.toString().contains("</html>")  &&  !(baos.toString().contains("Status Code:"))) {
                    importFriendRecords(context, baos.toByteArray(), isOldDataImport);
                } else {
                    AppMain.logMessage("AppMain.getBlackBoxes(): INVALID CONTENT!");
                }

                blackBoxError = "";
                blackBoxLoading = false; // we've made blackbox call, release it
                AppMain.prefsEditor.putBoolean("show_inViuPro_preference", true);
                AppMain.prefsEditor.commit();

                return true;
            } else {
                AppMain.prefsEditor.putBoolean("show_inViuPro_preference", false);
                AppMain.prefsEditor.commit();

                if (response.code() == 401) {
                    locationUpdates = true;
                    blackBoxError = localeResources.getString("ticketerror_26");
                }
                else
                    blackBoxError = Integer.toString(response.code());
            }
        }
        catch(UnknownHostException ex) {
            blackBoxError = localeResources.getString("check_credentials_noconnection");
            logException(ex);
        } catch(SocketTimeoutException ex) {
            blackBoxError = localeResources.getString("check_credentials_noconnection");
            logException(ex);
        } catch (Exception ex) {
            blackBoxError = ex.getMessage();
            logException(ex);
        }
        blackBoxLoading = false; // something was wrong, release anyway
        return false;
    }

    private static void importFriendRecords(final Context context, byte[] response, Boolean isOldDataImport) {

        ArrayList<String> serials = new ArrayList<String>();
        int pos = 0;
        String serial = "";
        byte[] ser = new byte[7];
        Long ts = null;
        Double ew = null, ns = null;
        Integer acc = 0, canSpeed = 0;
        byte[] byteArr = null;

        if (RoutesService.database == null)
            RoutesService.database = new RouteDatabase();

        while (pos < response.length) { // read record
            String route = null;

            ser[0] = response[pos++];
            ser[1] = response[pos++];
            ser[2] = response[pos++];
            ser[3] = response[pos++];
            ser[4] = response[pos++];
            ser[5] = response[pos++];
            ser[6] = response[pos++];
            serial = Long.toString(new BigInteger(ser).longValue());

            Log.e("", "serial = " + serial);
            serials.add(serial);

            byteArr = new byte[4];
            byteArr[0] = response[pos++];
            byteArr[1] = response[pos++];
            byteArr[2] = response[pos++];
            byteArr[3] = response[pos++];
            if (new BigInteger(byteArr).longValue() == 0) {
                ts = null;
                ns = null;
                ew = null;
                acc = null;
            } else {
                ts = new BigInteger(byteArr).longValue() * 1000;

                byteArr = new byte[4];
                byteArr[0] = response[pos++];
                byteArr[1] = response[pos++];
                byteArr[2] = response[pos++];
                byteArr[3] = response[pos++];
                ns = (Double)(new BigInteger(byteArr).doubleValue());

                byteArr = new byte[4];
                byteArr[0] = response[pos++];
                byteArr[1] = response[pos++];
                byteArr[2] = response[pos++];
                byteArr[3] = response[pos++];
                ew = (Double)(new BigInteger(byteArr).doubleValue());

                acc = (Integer)(response[pos++] & 0xFF);

                // canSpeed
                canSpeed = (Integer)(int)response[pos++];
            }

            ArrayList<Byte> byArr = new ArrayList<Byte>();
            while (pos < response.length && (char)response[pos] != 0x0A) {
                byArr.add(response[pos]);
                pos++;
            }
            Byte[] byteArr2 = new Byte[byArr.size()];
            byArr.toArray(byteArr2);
            byteArr = new byte[byArr.size()];
            for (int i = 0; i < byteArr2.length; i++) {
                byteArr[i] = byteArr2[i];
            }

            String name, subject, callNumber, smsNumber, nick;
            try {
                String infoStr = null;
                try {
                     infoStr = new String(byteArr, "UTF8");
                } catch (UnsupportedEncodingException ex) {
                    infoStr = new String(byteArr);
                }
                Log.e("", infoStr);

                // split on commas that are not escaped by a backslash
                String[] tokens = infoStr.split("(?<!\\\\)[,]{1}");
                name = tokens[1].replace("\\", "").trim();
                // get route as well
                route = tokens[2].replace("\\", "").trim();
                subject = tokens[3].replace("\\", "").trim();
                callNumber = tokens[4].replace("\\", "").trim();
                nick = tokens[5].replace("\\", "").trim();
                smsNumber = tokens[6].replace("\\", "").trim();

                if (nick.length() > 0)
                    name += " (" + nick + ")";

                if (callNumber.length() > 0)
                    smsNumber = callNumber + ", " + smsNumber;
            }
            catch (Exception ex) {
                name = "" + serial;
                subject = "";
                smsNumber = "";
                nick = "";
            }

            Long rowid;
            if ((rowid = RoutesService.database.findFriendIdBySerial(serial)) == -1) { // insert new friend
                Log.e("", "serial2 = " + serial);
                rowid = RoutesService.database.insertFriend(name, subject, smsNumber, null, null, "", 1, serial, 1, null, 1, nick);
            }
            else {
                if (isOldDataImport) {
                    String n = !name.equals("") ? name : null;
                    String sbj = !subject.equals("") ? subject : null;
                    String sms = !smsNumber.equals("") ? smsNumber : null;
                    RoutesService.database.updateFriend(rowid.intValue(), n, sbj, sms, null, null, "", 1, serial, 1, nick);
                }
            }

            if (ts != null) {
                try {
                    String sql;
                    sql = "SELECT lat, lng FROM Friends WHERE ID = " + rowid.intValue();
                    Cursor c = RoutesService.database.query(sql);
                    double oldLat = 0, oldLng = 0;
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        oldLat = c.getDouble(c.getColumnIndex("lat"));
                        oldLng = c.getDouble(c.getColumnIndex("lng"));
                    }
                    c.close();
                    double[] oldCoords = {oldLat, oldLng};
                    double[] nwCoords = {(double)ew / 100000, (double)ns / 100000};
                    checkGeonotesEntryExit(context, rowid.intValue(), oldCoords, nwCoords);
                } catch (Exception ex) {
                    Log.e("ERROR", ex.getMessage(), ex);
                }

                RoutesService.database.updateFriendLocation(rowid.intValue(), ts, (double)ew / 100000, (double)ns / 100000, acc, canSpeed, 0);
                if (route != null) {
                    if (route.length() > 0) {
                        route = route.substring(1, route.length());

                        // parse slash-separated address parts, first part is the country code
                        String[] sep = route.split("/");
                        try {
                            if (route.length() > 0) {
                                String address = "";
                                boolean preSpace= false;
                                boolean postSpace = false;
                                if (sep.length > 3) {
                                    address += sep[3];
                                    preSpace = true;
                                }
                                if (sep.length > 4) {
                                    if (preSpace) {
                                        address += " ";
                                        preSpace = false;
                                    }
                                    address += sep[4];
                                    postSpace = true;
                                }
                                if (sep.length > 1) {
                                    if (preSpace || postSpace) {
                                        address += ", ";
                                        postSpace = false;
                                        preSpace = false;
                                    }
                                    address += sep[1];
                                    postSpace = true;
                                }
                                if (sep.length > 2) {
                                    if (preSpace || postSpace) {
                                        address += " ";
                                        postSpace = false;
                                        preSpace = false;
                                    }
                                    address += sep[2];
                                    postSpace = true;
                                }
                                if (sep.length > 0) {
                                    if (preSpace || postSpace) {
                                        address += ", ";
                                        postSpace = false;
                                        preSpace = false;
                                    }
                                    address += (new Locale("", sep[0])).getDisplayCountry(new Locale(preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage())));
                                }
                                route = address;
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    RoutesService.database.updateFriendAddress(rowid.intValue(), route);
                }
            }

            try {
                final String fromSerial = serial;
                new Thread(new Runnable() {
                    public void run() {
                        Main.loadFriendBySerial(context, fromSerial);
                    }
                }).start();
            }
            catch (Exception ex) {
            }
        }
    }

    public static LoginClient.SignupResponse signUp(Context context, String login, String password, String name, String groupName, String deviceName, String simNumber) throws Exception {
        if (name.equals(""))
            if (AppMain.preferences.getString("edit_myownname", "").equals(""))
                name = " ";
            else
                name = AppMain.preferences.getString("edit_myownname", "");

        return LoginClient.signup(login, password, name, groupName.equals("") ? login : groupName, deviceName, simNumber,
                AppMain.preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage()), AppMain.dataDirPath + "signup.json");
    }

    public static String getSignupErrorMessage(Context context, Integer errorCode) {
        String result = localeResources.getString("signupuser_error_unexpected_error");

        if (errorCode != null)
            switch (errorCode.intValue()) {
                case 8:
                    result = localeResources.getString("signupuser_error_8");
                    break;
                case 9:
                    result = localeResources.getString("signupuser_error_9");
                    break;
                case 10:
                    result = localeResources.getString("signupuser_error_10");
                    break;
                case 11:
                    result = localeResources.getString("signupuser_error_11");
                    break;
                case 12:
                    result = localeResources.getString("signupuser_error_12");
                    break;
                case 13:
                    result = localeResources.getString("signupuser_error_13");
                    break;
                case 14:
                    result = localeResources.getString("signupuser_error_14");
                    break;
                case 18:
                    result = localeResources.getString("signupuser_error_18");
                    break;
                case 21:
                    result = localeResources.getString("signupuser_error_21");
                    break;
                case 27:
                    result = localeResources.getString("signupuser_error_27");
                    break;
                default:
                    result += "\n" + localeResources.getString("error_code") + errorCode;
            }
        return result;
    }

}
