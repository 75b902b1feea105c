package de.talrovik.android.inviu.routes;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.inviu.routes.services.SerialManager;
import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application
{
    public static Context appContext;    
    public static SharedPreferences preferences;
    public static Integer pendingRequestId, lastErrorCode;
    public static String lastErrorMessage, registerErrorMessage; 
    
    private static LocalizedStrings localeResources;
    
    public static int counter;
    public static ArrayList<Float> floatValues;
    
    /**
     * Класс хранящий элемент карты. 
     */
    public static class MapItem {
    	
    	/**
    	 * Only the id field that matches the type is set; the others stay null. MYSELF sets just
    	 * the flag, and NONE sets nothing.
    	 */
    	public MapItem(ItemType aType, int itemId) {
    		type = aType;
    		switch (type) {
    		case PICTURE:
    			pictureId = itemId;
    			break;
    		case POI:
    			poiId = itemId;
    			break;
    		case TRACKABLE:
    			trackableId = itemId;
    			break;
    		case MESSAGE:
    			messageId = itemId;
    			break;
    		case GEONOTE:
    			geonoteId = itemId;
    			break;
    		case MYSELF:
    			isMyself = true;
    			break;
    		}
    	}
    	/**
    	 * This item has no id and is identified only by its position.
    	 */
    	public MapItem(GeoPoint point) {
    		type = ItemType.NONE;
    		this.point = point;
    	}
    	    	
    	public ItemType type;
    	public Integer poiId;
    	public Integer trackableId;
    	public Integer pictureId;
    	public Integer messageId;
    	public Integer geonoteId;
		public GeoPoint point;
		public boolean isMyself;
    }
    
    public static enum ItemType {
    	MYSELF, POI, TRACKABLE, PICTURE, NONE, MESSAGE, GEONOTE
    }
    
    /**
     * Фильтр объектов на карте
     */
    public enum MapFilter {
    	POI, ROUTE, PICTURE, NONE, ALL, FRIENDS, GEONOTES, MESSAGE, PARKEDCAR, VISIBLEELEMENTS
    }
            	        
    
	static HashMap<String,String> stringCache;    						// Кеш для хранения Ticket
	
    static AuthClient.LoginResponse loginResult;						// Результат авторизации

    public static boolean loggingEnabled = true;
    public static boolean certificateFlag = true;
            
    private static String dataDirPath;									// Путь к рабочей папке

    static Boolean deviceRequestSucceeded;
    
    static ByteArrayOutputStream deviceResponseBuffer;

    private static File logFile;
    
    public static void showInfoDialog(Context context, String str){       
        try{
        	applyLocaleSettings(context, (Intent)null);
        	final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
	    	dialog.setContentView(R.layout.dialogex_dialog);
	    	LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.llBorder);
    		
    		// The drawables come from the locale manager so that they match the current language.
    		ll.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
	    	
	    	TextView txt = (TextView)dialog.findViewById(R.id.txtTitle);
	    	txt.setText(localeResources.getString("info_dialog_header"));
	    	
	    	TextView tx = (TextView)dialog.findViewById(R.id.txtMessage);
	    	// Text containing a tag such as "<br/>" is rendered as HTML. Any other text is shown
	    	// verbatim.
	    	if(str.toUpperCase().contains("BR/")){
	    		tx.setText(Html.fromHtml(str));    		
	    	}else{
	    		tx.setText(str);    			
	    	}
	    	
	    	Button btn = (Button)dialog.findViewById(R.id.button);
	    	btn.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));

		    btn.setText(localeResources.getString("warning_name_dialog_close"));
		    btn.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v){
		            try{
		                dialog.dismiss();
		            }catch(Exception e){
		                e.printStackTrace();
		            }
		        }
		    });
		    dialog.show();
        }catch(Exception e){
        	logException(e);
        }
    }
    
    public static Boolean isStorageAvailable(){
		// The first check compares against the user's limit from preferences; when none is stored,
		// the default of Integer.MAX_VALUE means no limit applies. The second check keeps a 10%
		// reserve of free space. For example, with 1000 MB free the database may grow to at most
		// 900 MB.
		if(getDatabaseSizeMb() > Double.parseDouble(preferences.getString("edit_maxdatabasesize",Integer.toString(Integer.MAX_VALUE)))) return false;
		if(getDatabaseSizeMb() > (getFreeStorageMb() - ((getFreeStorageMb() * 10) / 100))) return false;
		return true;
	}
    
    public static  Bitmap rotateAndScaleBitmap(Bitmap bitmap, float scaleValue, float angel){
        Bitmap result = bitmap;
        try
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(angel);
            if(scaleValue != 0)
            {
                // Both axes are scaled by scaleValue divided by the width, so the result is about
                // scaleValue pixels wide and keeps its aspect. For example, a bitmap 200 wide with
                // scaleValue 100 gives a factor of 0.5. A scaleValue of 0 means rotate only.
                matrix.postScale(scaleValue/ bitmap.getWidth(), scaleValue / bitmap.getWidth());
            }
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (Exception e) { }
        return result;
    }
    
    public static Bitmap rotateBitmap(Bitmap bitmap, float angel){
        Bitmap result = bitmap;
        try {
            // An angle of 0 returns the same instance without copying it.
            if(angel != 0){
                Matrix matrix = new Matrix();
                matrix.setRotate(angel);

                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }        
        }
        catch (Exception e) { }
        return result;
    }
    
    public static void sendPicturesByEmail(Context context, String emailAddress, String ccEmailAddress, String subject, String emailText, List<String> pictures)
    {
       final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 
       emailIntent.setType("image/*");
       emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});

       emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ccEmailAddress});
       emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
       emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
       
       ArrayList<Uri> uris = new ArrayList<Uri>();
       for (String path : pictures) {
           // The picture paths are taken as relative to the app's files directory.
           File file = new File(AppMain.appContext.getFilesDir(), path);

           Uri u = Uri.fromFile(file);
           uris.add(u);
       }
       emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
       
       context.startActivity(Intent.createChooser(emailIntent, localeResources.getString("sendemail")));
    }
    
    /**
     * The file extension is chosen from the image content. The file is written into Temp under the
     * files directory, and the method returns null on any failure.
     */
    public static File writeTempFile(Context context, byte[] data, String pName){    	
    	try{
    		String ext = detectImageFormat(data);
    		    		    	
    		File dir = new File(AppMain.appContext.getFilesDir(), "Temp");
    		dir.mkdirs();
    		
    		File file = new File(dir.getAbsolutePath(), pName + "." + ext);
    		OutputStream os = new FileOutputStream(file);
            os.write(data);
            os.close();
            
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return null;   	    	
    }
    
    public static Bitmap loadPictureBitmap(int pictureId, float scale, Boolean thumbnail)
    {    	
    	Bitmap res = null;
    	
    	String columnName = thumbnail ? "thumbnail" : "picture";
    	
    	byte[] byteArray = null;
        ByteBuffer buffer = null;
        int offset = 0;
        int orientation = 0;
        
        // The blob is read in chunks of 500000 bytes until an empty chunk comes back
        while (true)
        {
        	// The blob is fetched in slices of 500000 bytes so that no single cursor row has to
        	// carry the whole picture. The target array is sized once, from LENGTH() on the first
        	// row, and each later slice is appended behind the previous one through the
        	// ByteBuffer.
        	Cursor dbCursor = RoutesService.database
                    .query("SELECT LENGTH(" + columnName + ") AS pictureLength, SUBSTR(" + columnName + "," + String.valueOf(offset)
                                    + ",500000) AS partial, orientation FROM Pictures WHERE id = " + String.valueOf(pictureId));

            // If there is no row for this id the loop ends at once, byteArray stays null, and the
            // method returns null without decoding anything.
            if (dbCursor != null && dbCursor.moveToFirst())
            {
                byte[] data = dbCursor.getBlob(dbCursor
                                .getColumnIndexOrThrow("partial"));

                // An empty slice means the offset has moved past the end of the blob. This is the
                // normal way the loop ends.
                if (data.length == 0)
                {
                    break;
                }

                // Only the first row sizes the array and reads the orientation. Later rows append
                // their data only.
                if (byteArray == null)
                {
                    byteArray = new byte[dbCursor.getInt(dbCursor
                                    .getColumnIndex("pictureLength"))];
                    buffer = ByteBuffer.wrap(byteArray);
                    orientation = dbCursor.getInt(dbCursor
                            .getColumnIndex("orientation"));
                }

                buffer.put(data);

                dbCursor.close();
                offset += 500000;
            }
            else
            {
                break;
            }
        }
    	
    	// On a decode or scale failure the error is logged together with the picture id, and null
    	// is returned.
    	if (byteArray != null) {
    		try {
    			res = scaleBitmap(decodePicture(byteArray, 1, orientation), scale);
    		} catch (Exception e) {
	    		logException(e);
	    		logMessage("ERROR: pictureId=" + pictureId);
	    	} 			
    	}
    	
    	return res;
    }
    public static byte[] loadPictureBytes(int pictureId)
    {    	    	
    	byte[] byteArray = null;
        ByteBuffer buffer = null;
        int offset = 0;
        
        // The blob is read in chunks of 500000 bytes until an empty chunk comes back
        while (true)
        {
        	// This uses the same chunked read as loadPictureBitmap, but only on the full picture
        	// column and without orientation. It returns null when the row is missing.
        	Cursor dbCursor = RoutesService.database
                    .query("SELECT LENGTH(picture) AS pictureLength, SUBSTR(picture," + String.valueOf(offset)
                                    + ",500000) AS partial FROM Pictures WHERE id = " + String.valueOf(pictureId));

            if (dbCursor != null && dbCursor.moveToFirst())
            {
                byte[] data = dbCursor.getBlob(dbCursor
                                .getColumnIndexOrThrow("partial"));

                if (data.length == 0)
                {
                    break;
                }

                if (byteArray == null)
                {
                    byteArray = new byte[dbCursor.getInt(dbCursor
                                    .getColumnIndex("pictureLength"))];
                    buffer = ByteBuffer.wrap(byteArray);                    
                }

                buffer.put(data);

                dbCursor.close();
                offset += 500000;
            }
            else
            {
                break;
            }
        }
    		    	    	    	    	
    	return byteArray;
    }
    
	public static void applyLocaleSettings(Context context, Intent data)
	{		
		if(data != null)
		{
			Bundle bundle = data.getExtras();
			if (bundle != null)
		    {
		    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		                	    	
		    	SharedPreferences.Editor edit = prefs.edit();
		    	
		        // A font scale that is absent from the bundle is stored as -1.
		        float scale = bundle.getFloat("settingkey_general_fontscale", -1);
		        edit.putFloat("settingkey_general_fontscale", scale);       
	
		        if (bundle.containsKey("settingkey_general_language"))
		        {
		        	if(bundle.getString("settingkey_general_language") != null)
		        		edit.putString("list_language", bundle.getString("settingkey_general_language"));
		        }
		        if(bundle.getString("edit_maxdatabasesize") != null)
		        	edit.putString("edit_maxdatabasesize", bundle.getString("edit_maxdatabasesize")); 
		        
		        edit.commit();	    
		    }
		}        
    
        Locale loc;
        Configuration config = new Configuration();
        
        try
        {  
        	// When no language is stored, the current locale's language is the default. That
        	// matches, so the method returns without changing the configuration.
        	String value = preferences.getString("list_language", context.getResources().getConfiguration().locale.getLanguage());            	
        	if(value != null){
        		if(context.getResources().getConfiguration().locale.getLanguage().equals(value.toString())) return;
                loc = new Locale(value.toString());
        	}else{
        		return;
        	}            
            config.locale = loc;
            // Both this context and the application context are updated, so resources loaded
            // through either one use the new locale.
            context.getResources().updateConfiguration(config, null);            
            context.getApplicationContext().getResources().updateConfiguration(config, null);            
        }
        catch (Exception e)
        {
            Log.e(AppMain.class.getName(), "Error setting a locale", e);
        }
    }
	
	public static String logFileName;
	private static int logIndex = 0;
	private static boolean isBusy = false;
	
	/**
	 * Чисто внутреннего хранения, папки только самого приложения.
	 */
	private static Boolean logFileExists(){
		try{			
			if(logFile == null){
				logFile = new File(AppMain.appContext.getFilesDir(), logFileName + logIndex+".log");
			}
			return logFile.exists();
		}catch(Exception ex){
			Log.e(AppMain.class.getName(), "Error chcking the Log file", ex);
			return false;
		}				
	}
		
	public static boolean isNetworkConnected(Context context) {
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connMgr.getAllNetworkInfo(); 
		boolean wifi = false;
		boolean mobile = false;
		
		// Only WIFI and MOBILE network types are counted. Any other connected type gives false.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		        if (ni.isConnected()) wifi = true;
		    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		        if (ni.isConnected()) mobile = true;
		}
		return wifi || mobile;
	}
	
	/**
	 * Tickets are cached per login and password pair. A successful login is reused without
	 * touching the network again, but a failed one is never cached, so every later call retries
	 * it.
	 */
	public static String fetchAuthToken(final String login, final String password, boolean allow401) {
		String result = null;
		String cacheKey = login + "|" + password;
		
		if (stringCache.get(cacheKey) == null)
		{
			final String file = dataDirPath + "login.json";			
			
			try {
				final String finalLogin = login;
				final String finalPassword = password;
				
				// The result must be reset before the thread starts, because the polling loop
				// below treats any non-null value as "finished". The worker always stores a
				// non-null value, even on an exception, so the loop ends.
				loginResult = null;
				
				Thread t = new Thread(new Runnable() {						
					public void run() {
						try {
							loginResult = AuthClient.login(finalLogin, finalPassword, file);
						} catch(Exception e) {
							loginResult = new AuthClient.LoginResponse();
						}
					}
				});
				t.start();
				
				// Waits until the login thread has stored its result
				while (loginResult == null) {
					Thread.sleep(100);					
				}

				// An unconfirmed account is mapped to the private code -10000, which
				// ticketErrorMessage turns into its own message. Any other failure stores the
				// server's numeric code, and a non-numeric code throws and ends up as -1.
				if (loginResult.error.equals("fail")) {
					if (loginResult.accStatus.equals("UNCONFIRMED")) {						
						lastErrorCode = -10000;
					} else {						
						lastErrorCode = Integer.parseInt(loginResult.code);
					}

					return null;
				}

				stringCache.put(login + "|" + password, loginResult.ticket);
				
				result = stringCache.get(cacheKey);

			} catch(Exception e) {
				lastErrorCode = -1;
				lastErrorMessage = e.getMessage();
				return null;
			}
		} else {
			result = stringCache.get(cacheKey);
		}

		return result;
	}
   
    /**
     * This registers the serial with the server and logs the bytes used. On server code 0 it also
     * pushes the stored device name. Any other code is left in pendingRequestId, and an exception
     * sets it to -1 with the message in registerErrorMessage.
     */
    public static boolean registerDevice(String login, String password) {
    	try {
        	
    		long oldBytes_rx = 0;
    		long oldBytes_tx = 0;

    	    try {
    	    	
    			// Traffic is measured as the difference of the UID byte counters taken before and
    			// after the request. Where TrafficStats is not available the start values stay 0.
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
    			
    	    } catch(NoClassDefFoundError e) {
    	    	logException(e);
    	    }
    	    
    	    
    		String serial = SerialManager.getSerial();    	
    		String url = DeviceStatusFetcher.baseUrl + "/api/device/" + serial + "/register";
    		RequestBody requestBody = RequestBody.create(null, new byte[0]);
    		Request request = new Request.Builder()
    			.url(url)
    			.method("POST", requestBody)
    			.addHeader("Authorization", fetchAuthToken(login, password, false))
    			.build();
    		Response response = getHttpClient().newCall(request).execute();
    		InputStream inputStream;
    			
    		inputStream = response.body().byteStream();    	        
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		{
    			byte[] buf = new byte[4096];
    			
    			while (true) {
    					
    				int count = inputStream.read(buf);				
    				if (count == -1) {						
    					break;
    				}				
    				baos.write(buf, 0, count);
    			}
    		}
    			
    		JSONObject result = new JSONObject(baos.toString());
    		response.close();
    		
    		try {
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
        	} catch(NoClassDefFoundError e) {
        	    logException(e);
        	}

        	TrafficMonitor.logTraffic("registerWithInViu()", oldBytes_rx, oldBytes_tx);
    		
    		// optInt returns 0 when "code" is absent, so a body without a code counts as success.
    		if (result.optInt("code") == 0) {
    			String name = preferences.getString("edit_myownname", "");
        		setDeviceName(name, login, password);
    			return true;
    		}
    		
    		pendingRequestId = result.optInt("code");
    		return false;
    		
    	} catch(Exception e) { 		
    		pendingRequestId = -1;
    		registerErrorMessage = e.getMessage();
    		logException(e);
    		return false;
    	}
    }
    
    /**
     * Both shared fields are cleared first, so the polling loop waits for this request rather than
     * seeing the result of an earlier call.
     */
    public static boolean isDeviceRegistered(final String finalLogin, final String finalPassword) {
    	try {
        	deviceRequestSucceeded = null;
        	deviceResponseBuffer = null;
        	
        	long oldBytes_rx = 0;
    		long oldBytes_tx = 0;
    	    try {    	    	
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);    			
    	    } catch(NoClassDefFoundError e) {
    	    	logException(e);
    	    }
    	    
    	    
        	String serial = SerialManager.getSerial();
        	    	        	
    		String url = DeviceStatusFetcher.baseUrl + "/api/device/" + serial;
    		    		
    		final Request request = new Request.Builder()
    			.url(url)
    			.addHeader("Authorization", fetchAuthToken(finalLogin, finalPassword, false))
    			.build();
    		    		
    		Thread t = new Thread(new Runnable() {
    			public void run()
                {
                    try
                    {
                    	Response response = getHttpClient().newCall(request).execute();
                		
                		InputStream inputStream;
                			
                		inputStream = response.body().byteStream();
                		                			
                		deviceResponseBuffer = new ByteArrayOutputStream();
                		{
                			byte[] buf = new byte[4096];
                			
                			while (true) {                			
                				int count = inputStream.read(buf);
                			
                				if (count == -1) {
                					break;
                				}
                			
                				deviceResponseBuffer.write(buf, 0, count);
                			}
                		}
                		
                		response.close();
                		
                		deviceRequestSucceeded = true;
                    }
                    catch (Exception e)
                    {
                    	// On failure deviceResponseBuffer may still be null. The parse below then
                    	// throws, and the outer handler reports it as pendingRequestId -1.
                    	deviceRequestSucceeded = false;                    	
                    }
                }
            });
    		t.start();
    		
    		// This blocks the calling thread in 100 ms steps until the worker sets the flag either
    		// way.
    		while (deviceRequestSucceeded == null) {
    		    Thread.sleep(100);
    		}
    		
    		JSONObject result = new JSONObject(deviceResponseBuffer.toString());
    		
    		try {
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
        	} catch(NoClassDefFoundError e) {
        	    logException(e);
        	}

        	TrafficMonitor.logTraffic("isRegisteredWithInviu()", oldBytes_rx, oldBytes_tx);
    		
    		if (result.optInt("code") == 0) {
    			return true;
    		}
    		
    		pendingRequestId = result.optInt("code");
    		return false;
    		
    	} catch(Exception e) { 		
    		pendingRequestId = -1;
    		registerErrorMessage = e.getMessage();
    		logException(e);
    		return false;
    	}
    }
    
    /**
     * An HTTP 200 counts as success without reading the body. Any other status is parsed as JSON
     * and judged by its "code" field.
     */
    public static boolean unregisterDevice(String login, String password){
    	try {
        	
    		long oldBytes_rx = 0;
    		long oldBytes_tx = 0;

    	    try {
    	    	
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
    			
    	    } catch(NoClassDefFoundError e){
    	    	logException(e);
    	    }
    	    
    	    
    		String serial = SerialManager.getSerial();
    		        	
    		String url = DeviceStatusFetcher.baseUrl + "/api/device/" + serial + "/unregister";
    		Request request = new Request.Builder()
    			.url(url)
    			.addHeader("Authorization", fetchAuthToken(login, password, false))
    			.build();
    		
    		Response response = getHttpClient().newCall(request).execute();
    		
    		if (response.code() == 200) {
    			
    			try {
        			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
        			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
            	} catch(NoClassDefFoundError e) {
            	    logException(e);
            	}

            	TrafficMonitor.logTraffic("unRegisterWithInViu()", oldBytes_rx, oldBytes_tx);
    			
    			response.close();
    			return true;
    		}
    		
    		InputStream inputStream = response.body().byteStream();    	        	
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		{
    			byte[] buf = new byte[4096];
    			
    			while (true) {					
    				int count = inputStream.read(buf);				
    				if (count == -1) {					
    					break;
    				}				
    				baos.write(buf, 0, count);
    			}
    		}
    		
    		JSONObject result = new JSONObject(baos.toString());
    		
    		response.close();
    		
    		try {
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
        	} catch(NoClassDefFoundError e) {
        	    logException(e);
        	}

        	TrafficMonitor.logTraffic("unRegisterWithInViu()", oldBytes_rx, oldBytes_tx);
    		
    		if (result.optInt("code") == 0) {
    			return true;
    		}
    		
    		pendingRequestId = result.optInt("code");
    		return false;
    		
    	} catch(Exception e) { 		
    		pendingRequestId = -1;
    		registerErrorMessage = e.getMessage();
    		logException(e);
    		return false;
    	}
    }
    
    /**
     * This sends the full attribute object back with only "name" replaced, so the other attributes
     * keep their current values.
     */
    public static boolean setDeviceName(String name, String login, String password) {
    	try {
        	
    		long oldBytes_rx = 0;
    		long oldBytes_tx = 0;

    	    try {
    	    	
    			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex);
    			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex);
    			
    	    } catch(NoClassDefFoundError e) {
    	    	logException(e);
    	    }
    	    
    	    
    		// Without credentials the pending-rename flag is dropped and nothing is sent.
    		if (login.equals("")||password.equals("")) {
    			SharedPreferences.Editor edit = preferences.edit();
    	    	edit.remove("edit_myownname_changed");
    	    	edit.commit();
    			return false;
    		}
    				
    		JSONObject attrs = fetchDeviceAttributes(login, password);
    		((JSONObject)attrs.get("attributes")).put("name", name);
    		        	
    		String url = DeviceStatusFetcher.baseUrl + "/api/device/" + SerialManager.getSerial() + "/attributes";
    		MediaType json = MediaType.parse("application/json; charset=utf-8");    
    		RequestBody requestBody = RequestBody.create(json, attrs.toString());
    		Request request;
    		
    		request = new Request.Builder()
    			.url(url)
    			.addHeader("Authorization", fetchAuthToken(login, password, false))
    			.addHeader("Accept", "application/json")
				.addHeader("Content-type", "application/json;charset=utf8")
    			.post(requestBody)
    			.build();
    		
    		Response response = getHttpClient().newCall(request).execute();
    		// The pending-rename flag is cleared only after an HTTP 200, so a failed rename stays
    		// marked for a later attempt.
    		if (response.code() == 200) {
    			SharedPreferences.Editor edit = preferences.edit();
    	    	edit.remove("edit_myownname_changed");
    	    	edit.commit();
    	    	
    	    	try {
        			oldBytes_rx = TrafficStats.getUidRxBytes(Main.selectedIndex) - oldBytes_rx;
        			oldBytes_tx = TrafficStats.getUidTxBytes(Main.selectedIndex) - oldBytes_tx;
            	} catch(NoClassDefFoundError e){
            	    logException(e);
            	}

            	TrafficMonitor.logTraffic("setNameOnInViu()", oldBytes_rx, oldBytes_tx);
    	    	
    	    	return true;
    		}        		
    		response.close();
    		
    	} catch(Exception e)
    	{
    		   Log.e("AppMain", "Error during serial getting", e);
    		   logException(e);

    	}
    	return false;
    }
        
    /**
     * Reading the code clears lastErrorCode, so registrationErrorMessage falls back to its own
     * codes afterwards. Code -1 prefers the exception text stored by fetchAuthToken.
     */
    public static String ticketErrorMessage(Context context, Integer code, String name) {	    
	    String result = null;

	    lastErrorCode = null;

	    if (code != null) {
		    switch(code) {
		    case -1:
			    if (lastErrorMessage != null) {
				    result = lastErrorMessage;
			    } else {
				    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
				    errorMsg += "\n" + localeResources.getString("error_code") + code;
				    result = errorMsg;
			    }
			    break;
		    case 1:
			    result = localeResources.getString("ticketerror_1");
			    break;
		    case 2:
			    result = localeResources.getString("ticketerror_2");
			    break;
			    
	    	case 4:
	    		result = localeResources.getString("ticketerror_4");
			    break;
	    		
	    	case -10000:
	    		result = Html.fromHtml(localeResources.getFormattedString("ticketerror_4_unconfirmed", null, name)).toString();
	    		break;
		    
		    case 26:
			    result = localeResources.getString("ticketerror_26");
			    break;
	    	case 3:
			    result = localeResources.getString("ticketerror_3");
			    break;
	
	    	case 30:
			    result = localeResources.getString("ticketerror_30");
			    break;
	
		    case 5:
			    result = localeResources.getString("ticketerror_5");
			    break;
		    default:
			    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
			    errorMsg += "\n" + localeResources.getString("error_code") + code;
			    result = errorMsg;
			    break;
		    }
		} else {
			String errorMsg = localeResources.getString("ticketerror_unexpected_error");
		    result = errorMsg;
		}

	    return result;
	}	
		
	public static String registrationErrorMessage(Context context, Integer code, String name) {
	    String result = null;
	    // An authentication failure recorded by fetchAuthToken takes precedence over the
	    // registration code passed in.
	    if (lastErrorCode != null) {
		    return ticketErrorMessage(context, lastErrorCode, name);
	    } else if (code != null) {
		    // The pending request id is consumed once it is turned into a message.
		    pendingRequestId = null;
		    switch(code) {
		    case -1:
			    if (registerErrorMessage != null) {
				    result = registerErrorMessage;
			    } else {
				    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
				    errorMsg += "\n" + localeResources.getString("error_code") + code;
				    result = errorMsg;
			    }
			    break;
		    case 1001:
			    result = localeResources.getString("registerdeviceinviu_error_1001");
			    break;
		    case 5000:
		    	result = localeResources.getString("registerdeviceinviu_error_5000");
			    break;
		    case 5002:
			    result = localeResources.getString("registerdeviceinviu_error_5002");
			    break;
		    case 5003:
			    result = localeResources.getString("registerdeviceinviu_error_5003");
			    break;
		    case 5004:
			    result = localeResources.getString("registerdeviceinviu_error_5004");
			    break;
		    case 5007:
			    result = localeResources.getString("registerdeviceinviu_error_5007");
			    break;
		    case 5008:
			    result = localeResources.getString("registerdeviceinviu_error_5008");
			    break;		    	    
		    default:
			    String errorMsg = localeResources.getString("ticketerror_unexpected_error");
			    errorMsg += "\n" + localeResources.getString("error_code") + code;
			    result = errorMsg;	        
			    break;
		    }
	    } else {
	    	result = localeResources.getString("ticketerror_unexpected_error");
	    	    
	    }
	    return result;
	}
		
	/**
	 * The file length is cast to int, so the file must be under 2 GB. read may return fewer bytes
	 * than asked for, so the loop continues until the array is full or the end of the file is
	 * reached. A short read throws.
	 */
	public static byte[] readFileBytes(File file) throws IOException
	{
	    // Open file
	    InputStream input = new FileInputStream(file);

	    // Get file length
	    int length = (int) file.length();

	    // Create there array
	    byte[] bytes = new byte[length];

	    // Load all bytes
	    int offset = 0;
	    int count = 0;

	    while ((offset < length) && (count = input.read(bytes, offset, length - offset)) >= 0)
	    {
	        offset += count;
	    }

	    // Check if was the error?
	    if (offset < length)
	        throw new IOException("Could not completely read file " + file.getName());

	    // Close
	    input.close();

	    // Return array
	    return bytes;
	}}
