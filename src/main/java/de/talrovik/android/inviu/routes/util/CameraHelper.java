/*
 * Takes a photo with the system camera into a fixed temporary file in the app's external pictures
 * directory, then turns that file into two byte arrays on AppMain: a 64 by 64 PNG thumbnail in
 * pendingData and the unchanged original in pendingPicture. Both methods use the same path.
 * startImageCapture must run first, and the camera must have written the file before loadThumbnail
 * reads it, because loadThumbnail deletes the file when it is done.
 */
package de.talrovik.android.inviu.routes.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import de.talrovik.android.inviu.routes.AppMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CameraHelper 
{
	/**
	 * The intent argument is never read; the image always comes from the temporary file.
	 */
	public static void loadThumbnail(Intent data) throws IOException
	{					
		// load file
		File imgFile = new File(AppMain.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TMPFILE");		
		Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		
		// scale down		
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);		
		
		// convert to byte array
		ByteArrayOutputStream stream = new ByteArrayOutputStream();		
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		AppMain.pendingData = stream.toByteArray();							
		
		// clear
		bitmap.recycle();			
		
		// save original to memory
		AppMain.pendingPicture = AppMain.readFileBytes(imgFile);			
			
		// remove temp file
		imgFile.delete();
	}
	
	
	public static void startImageCapture(Activity context)
	{
		// create intent
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// check if intent can be resolved
		if (cameraIntent.resolveActivity(context.getPackageManager()) != null) 
		{
			// define temporary file to save on external storage
			File imgFile = new File(AppMain.appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TMPFILE");		
			
			try 		
			{				
				// delete if exists
				imgFile.delete();
				
				// create
				imgFile.createNewFile();				
				
				// share the file through the FileProvider
				Uri uri = FileProvider.getUriForFile(context, "com.example.android.fileprovider", imgFile);
				
				// set desired path
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);   		
				
				// start intent
				context.startActivityForResult(cameraIntent, 200);
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}			
		}			
	}
}
