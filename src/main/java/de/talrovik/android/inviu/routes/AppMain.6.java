package de.talrovik.android.inviu.routes;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1Camera;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1CreatePOI;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1ParkedCar;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1ToggleRecording;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider1x1TrackablePosition;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider4x1Icons;
import de.talrovik.android.inviu.routes.homewidgets.RoutePlannerWidgetProvider4x2;
import de.talrovik.android.library.routes.resources.locale.LocaleResources;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.common.RationalNumberUtilities;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.osmdroid.util.GeoPoint;

public class AppMain extends Application
{
    public enum ItemType
    {
        MYSELF,
        POI,
        TRACKABLE,
        PICTURE,
        NONE,
        MESSAGE,
        GEONOTE
    }
    
    public static class MapItem {

    	public Integer poiId;
    	public Integer trackableId;
    	public Integer pictureId;
    	public Integer messageId;
    	public Integer geonoteId;
    	public GeoPoint point;
    	public boolean isMyself;
    	public ItemType type;
    	
		/**
		 * Only the id field that matches type is set; the others stay null. MYSELF and NONE ignore
		 * id.
		 */
		public MapItem(ItemType type, int id) {
			this.type = type;
			switch(this.type) {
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
			case NONE:
				break;
			}
		}
		
		public MapItem(GeoPoint geopoint) {
			this.type = ItemType.NONE;
			this.point = geopoint;
		}
	}
	
	public static Context appContext;
	private static LocaleResources localeResources;

	public static SharedPreferences preferences;
	public static ArrayList<Bitmap> bitmaps;	
	public static ArrayList<String> poiNames;
	public static Date startDate;
	public static Date endDate;
	
	public static boolean firstLaunch = true;
	public static boolean primaryFlag = true;
	public static boolean secondaryFlag = true;
	public static int retryCount;
	public static byte markerByte;

	public static ArrayList<Float> distances;
	public static ArrayList<GeoPoint> geoPoints;
	private static boolean isBusy;
	
	/**
	 * Replaces the software tag and the GPS version, latitude and longitude fields of jpegFile in
	 * place. Read and write errors are only logged, so callers get no failure signal.
	 */
	public static void writeGpsExif(final Context context, final File jpegFile, double lat, byte latRef, double lon, byte lonRef)
	{
		try {
			TiffOutputSet outputSet = new TiffOutputSet();
			IImageMetadata m = Sanselan.getMetadata(jpegFile);
	        JpegImageMetadata jpegMetadata = (m!=null)?(JpegImageMetadata) m : null;
	        TiffImageMetadata exif = (jpegMetadata!=null) ? jpegMetadata.getExif() : null;
	        if (null != exif ) 
	        {
	            outputSet = exif.getOutputSet();
	        	if ( null != outputSet)
	        	{
	            TiffOutputDirectory tempd = outputSet.getOrCreateRootDirectory();
	            // localeResources must have been set before this call, or this line throws a
	            // NullPointerException that none of the catch clauses below handle.
	            String appName = localeResources.getString("app_name");
	            TiffOutputField software = new TiffOutputField(TiffConstants.EXIF_TAG_SOFTWARE, TiffFieldTypeConstants.FIELD_TYPE_ASCII, appName.length(), appName.getBytes());
	            tempd.removeField(TiffConstants.EXIF_TAG_SOFTWARE);
	            tempd.add(software);
	            
	            // split decimal degrees into whole degrees, whole minutes and seconds
	            double longideg = (int) lon;
	            // For a negative coordinate the cast truncates toward zero, so degrees, minutes
	            // and seconds all come out negative. The hemisphere is carried only by lonRef and
	            // latRef.
	            double longimin = (lon-longideg)*60;
	            double longisec = (int)longimin;
	            longisec = (longimin-longisec)*60;
	                        
	            double latdef = (int) lat;
	            double latmin = (lat-latdef)*60;
	            double latsec = (int)latmin;
	            latsec = (latmin-latsec)*60;


	    		TiffOutputDirectory gpsDirectory = outputSet.getOrCreateGPSDirectory();
	    		{
	    			byte[] value = new byte[] { 2, 2, 0, 0 };
	    			TagInfo versionTag = new TagInfo("GPSVersionID", 0, TiffFieldTypeConstants.FIELD_TYPE_BYTE);
	    			TiffOutputField gpsVersionField = new TiffOutputField(versionTag, TiffFieldTypeConstants.FIELD_TYPE_BYTE, 4, value);
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_VERSION_ID);
	    			gpsDirectory.add(gpsVersionField);
	    		}
	    		{
	    			// The tag number passed here is used for the written field, so it must match
	    			// GPS_TAG_GPS_LONGITUDE (4) that is removed just below, or the old value would
	    			// stay next to the new one.
	    			TagInfo longitudeTag = new TagInfo("GPSLongitude", 4, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
	    			int numberOfComponents = 3;
	    			// Seconds are rounded to whole numbers before encoding. For example, lon =
	    			// 13.4050 gives 13 degrees, 24 minutes and 18 seconds, because 0.4050 * 60 =
	    			// 24.3 and 0.3 * 60 = 18.
	    			TiffOutputField longitudeField = new TiffOutputField(longitudeTag, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,  numberOfComponents, encodeGpsRationals(longideg, (int)longimin, (int)Math.round(longisec)));
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE);
	    			gpsDirectory.add(longitudeField);

	    			TagInfo longitudeRefTag = new TagInfo("GPSLongitudeRef", 3, TiffFieldTypeConstants.FIELD_TYPE_ASCII);
	    			// The ASCII reference field holds one character plus a terminating zero, which
	    			// is why the count is 2.
	    			byte[] value = new byte[] { lonRef, 0, };
	    			TiffOutputField gpsLongitudeRefField = new TiffOutputField(longitudeRefTag, TiffFieldTypeConstants.FIELD_TYPE_ASCII,
	    					2, value);
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF);
	    			gpsDirectory.add(gpsLongitudeRefField);
	    		}
	    		
	    		{
	    			TagInfo latitudeTag = new TagInfo("GPSLatitude", 2, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
	    			int numberOfComponents = 3;
	    			TiffOutputField latitudeField = new TiffOutputField(latitudeTag, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL,  numberOfComponents, encodeGpsRationals(latdef, (int)latmin, (int)Math.round(latsec)));
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE);
	    			gpsDirectory.add(latitudeField);

	    			TagInfo latitudeRefTag = new TagInfo("GPSLatitudeRef", 1, TiffFieldTypeConstants.FIELD_TYPE_ASCII);
	    			byte[] value = new byte[] { latRef, 0, };
	    			TiffOutputField gpsLatitudeRefField = new TiffOutputField(latitudeRefTag, TiffFieldTypeConstants.FIELD_TYPE_ASCII,
	    					2, value);
	    			gpsDirectory.removeField(TiffConstants.GPS_TAG_GPS_LATITUDE_REF);
	    			gpsDirectory.add(gpsLatitudeRefField);
	    		}
	        	}
	        }

	        File tempFile = null;
	        OutputStream os = null;
	        try 
	        {
	        	// The temp file name is built from the full absolute path of the JPEG. The JPEG is
	        	// replaced only after the lossless rewrite has completed.
	        	tempFile = new File(appContext.getFilesDir(), jpegFile.getAbsolutePath() + "-temp");
	        	
	        	os = new FileOutputStream(tempFile);
	        	os = new BufferedOutputStream(os);
	        	
	        	// When the file has no EXIF data, outputSet is still the empty set created at the
	        	// top, so no software tag or GPS fields are written.
	        	new ExifRewriter().updateExifMetadataLossless(jpegFile, os, outputSet);   
	        	jpegFile.delete();
	        	// The JPEG is deleted before the rename, so a failed rename leaves only the temp
	        	// copy.
	        	tempFile.renameTo(jpegFile);
	        } 
	        catch (Exception e) 
	        {
	        	logException(e);
	        } finally 
	        {
	        	if (os != null)
	        	{
	        		try { os.close(); } catch(IOException ex) {}
	        	}	  
	        }
	       
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ImageWriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes three rationals back to back in big-endian order, 8 bytes each, 24 in all. This
	 * matches the component count of 3 passed by the callers.
	 */
	private static byte[] encodeGpsRationals(double longideg, double longimin, double longisec) throws ImageWriteException {
		TagInfo longitude = new TagInfo("GPSLongitude", 4, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL);
		RationalNumber rgpsLongdeg = RationalNumberUtilities.getRationalNumber(longideg);
		RationalNumber rgpsLongMin = RationalNumberUtilities.getRationalNumber(longimin);
		RationalNumber rgpsLongSec = RationalNumberUtilities.getRationalNumber(longisec);
		List<Byte> byteList = new ArrayList<Byte>();
		// 77 ('M') is the Motorola (big-endian) byte order
		byte[] buffer = longitude.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rgpsLongdeg, 77);
		for(byte b : buffer) byteList.add(b);
		buffer = longitude.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rgpsLongMin, 77);
		for(byte b : buffer) byteList.add(b);
		buffer = longitude.encodeValue(TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, rgpsLongSec, 77);
		for(byte b : buffer) byteList.add(b);
		buffer = new byte[byteList.size()];
		for(int i=0;i<byteList.size();i++) buffer[i] = byteList.get(i);
		return buffer;
	}

	/**
	 * Returns a copy of jpegData with a rewritten orientation tag, or null when there is no EXIF
	 * data or the rewrite fails.
	 */
	public static byte[] normalizeOrientation(byte[] jpegData) {
		 
		try {
			TiffOutputSet outputSet = new TiffOutputSet();
			IImageMetadata m = Sanselan.getMetadata(jpegData);
	        JpegImageMetadata jpegMetadata = (m!=null)?(JpegImageMetadata) m : null;
	        TiffImageMetadata exif = (jpegMetadata!=null) ? jpegMetadata.getExif() : null;
	        if ( null != exif ) {
	            outputSet = exif.getOutputSet();
	        	if ( null != outputSet) {
	        	
	        	TiffField orientationField = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
	        	// A missing orientation tag makes orientationField null; the exception thrown here
	        	// is caught below and the method returns null.
	        	int orientation = orientationField.getIntValue();
	        	int correctOrientation = 0;
	        	// Values 0 and 3 and 6 are remapped. Every other value, including 1, falls through
	        	// and is written as 0.
	        	switch (orientation) {
				case 0:
					correctOrientation = 6;
					break;
				case 3:
					correctOrientation = 8;
					break;
				case 6:
					correctOrientation = 3;		
					break;
				default:
					break;
				}
	        	
	            TiffOutputField orientationTemp = TiffOutputField.create(
	            		TiffConstants.EXIF_TAG_ORIENTATION, outputSet.byteOrder, Integer.valueOf(correctOrientation));

	            TiffOutputDirectory outdir = outputSet.getOrCreateRootDirectory();
	            outdir.removeField(TiffConstants.EXIF_TAG_ORIENTATION);
	            outdir.add(orientationTemp);	        	
	            
	            try 
	            {
	            	ByteArrayOutputStream output = new ByteArrayOutputStream();

	            	new ExifRewriter().updateExifMetadataLossless(jpegData, output, outputSet);
	            	return output.toByteArray();
	            } 
	            catch (Exception e) 
	            {
	            	logException(e);
	            	return null;
	            }
	        	}
	        }		
		} catch (Exception e) 
        {
        	e.printStackTrace();
        }
		return null;
	}
	
	
	/**
	 * Returns the first embedded JPEG thumbnail found in any EXIF directory, or null when there is
	 * none.
	 */
	public static byte[] extractThumbnail(byte[] jpegData) {
		try {
			IImageMetadata metadata = Sanselan.getMetadata(jpegData);
			if (metadata instanceof JpegImageMetadata) {
				JpegImageMetadata meta = (JpegImageMetadata) metadata;
				// getExif() may be null for a JPEG without EXIF; that case is not caught here,
				// because only read and IO exceptions are handled.
				List directories = meta.getExif().getDirectories();
				for (int i = 0; i < directories.size(); i++) {
					TiffImageMetadata.Directory directory = (TiffImageMetadata.Directory) directories
							.get(i);
					if (directory.getJpegImageData() != null) {
						byte[] thumnail = directory.getJpegImageData().data;
						if (thumnail != null)
							return thumnail;
					}
				}
			}
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns 0 when there is no EXIF data, or when reading fails, including when the orientation
	 * tag is absent.
	 */
	public static int readOrientation(byte[] jpegData) {
		int exifOrientation = 0;
		try {
	        new TiffOutputSet();
			IImageMetadata m = Sanselan.getMetadata(jpegData);
	        JpegImageMetadata jpegMetadata = (m!=null)?(JpegImageMetadata) m : null;
	        TiffImageMetadata exif = (jpegMetadata!=null) ? jpegMetadata.getExif() : null;
	        if ( null != exif ) {
            	TiffField orientationField = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
            	
            	exifOrientation = orientationField.getIntValue();
	        }		
		} catch (Exception e) 
        {
        	e.printStackTrace();
        }
		
		return exifOrientation;
	}	

	/**
	 * A null or -1 oriRef means the orientation is read from data. Any other value is used
	 * directly. Only the values for 90, 180 and 270 degrees produce a rotation; all others give 0.
	 */
	private static int exifRotation(byte[] data, Integer oriRef)
	{
		int rotate = 0;
		try
		{
			int orientation;
			if (oriRef == null || oriRef == -1)
			{
		        IImageMetadata m = Sanselan.getMetadata(data);
		        
		        if (m instanceof JpegImageMetadata)
		        {
		        JpegImageMetadata jpegMetadata = (JpegImageMetadata) m;
		        if (jpegMetadata != null && jpegMetadata.getExif() != null)
		        {
		        	TiffField tf = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
					if (tf.getIntValue() == ExifInterface.ORIENTATION_ROTATE_180)
					{
						rotate = 180;
					}
					else if (tf.getIntValue() == ExifInterface.ORIENTATION_ROTATE_90)
					{
						rotate = 90;
					}
					else if (tf.getIntValue() == ExifInterface.ORIENTATION_ROTATE_270)
					{
						rotate = 270;
					}
		        }
		        }
			}
			else
			{
				orientation = oriRef;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					rotate = 180;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					rotate = 90;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					rotate = 270;
				}
			}
		}
        catch (Exception e)
        {
        	logException(e);
        }
		return rotate;
	}	
	
	/**
	 * Passing a step number stores it and resets the counter to 10, 5 or 10 for steps 0, 1 and 2.
	 * Any other step stores -1. Passing -1 decrements the counter at most once per process, and
	 * only while it is above 0.
	 */
	public static void updateExecutionCounter(int step)
	{
		if(step!=-1)
		{
			SharedPreferences.Editor editor = AppMain.preferences.edit();
			
			editor.putInt("appExecutionCounterStep", step);
			
			int newValue = -1;
			switch (step) {
			case 0:
				newValue = 10;
				break;
			case 1:
				newValue = 5;
				break;
			case 2:
				newValue = 10;
				break;
			}

			editor.putInt("appExecutionCounter", newValue);
			editor.commit();
		}
		else
		{
			if(!counterDecremented&&AppMain.preferences.getInt("appExecutionCounter", 10)>0)
			{
				SharedPreferences.Editor editor = AppMain.preferences.edit();
				
				editor.putInt("appExecutionCounter", AppMain.preferences.getInt("appExecutionCounter", 10)-1);
				editor.commit();
			}
			// The flag is set even when no decrement happened, so later calls with -1 do nothing
			// until the process restarts.
			counterDecremented = true;
		}
	}
	
	/**
	 * Static, so the flag is reset only when the process starts again.
	 */
	private static boolean counterDecremented = false;
	
	public static int getExecutionCounter()
	{
		// 10 is the same default that updateExecutionCounter assumes when the key has not been
		// written yet.
		return AppMain.preferences.getInt("appExecutionCounter", 10);
	}
	
	/**
	 * Every widget update sends ACTION_APPWIDGET_UPDATE straight to one provider class, carrying
	 * the ids of all its instances that are currently placed.
	 */
	public static void updateRoutePlannerWidget(Context context)
	{
        Intent intent = new Intent(context, RoutePlannerWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider.class);
        int [] appGridViewIds = mgr.getAppWidgetIds(cn);        
        
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
        
        context.sendBroadcast(intent);  	
	}
	
	private static void updateCameraWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1Camera.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1Camera.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	private static void updateCreatePoiWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1CreatePOI.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1CreatePOI.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}
	
	public static void updateToggleRecordingWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1ToggleRecording.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1ToggleRecording.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	private static void updateParkedCarWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1ParkedCar.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1ParkedCar.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}	
	
	public static void update4x1IconsWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider4x1Icons.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider4x1Icons.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}

	public static void update4x2Widget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider4x2.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider4x2.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}	
	
	public static void updateTrackablePositionWidget(Context context)
	{
		Intent intent = new Intent(context, RoutePlannerWidgetProvider1x1TrackablePosition.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, RoutePlannerWidgetProvider1x1TrackablePosition.class);
		int[] appGridViewIds = mgr.getAppWidgetIds(cn);
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appGridViewIds);
		context.sendBroadcast(intent);
	}	
	
	/**
	 * Runs the eight broadcasts on a new thread each time it is called. Calls made close together
	 * are not merged.
	 */
	public static void updateAllWidgets(final Context context)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateRoutePlannerWidget(context);
				updateCameraWidget(context);
				updateCreatePoiWidget(context);
				updateToggleRecordingWidget(context);
				updateParkedCarWidget(context);
				update4x1IconsWidget(context);
				update4x2Widget(context);
				updateTrackablePositionWidget(context);
			}
		}).start();
	}	
}
