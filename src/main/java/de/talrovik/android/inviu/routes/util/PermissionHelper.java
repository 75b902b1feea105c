package de.talrovik.android.inviu.routes.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.talrovik.android.inviu.routes.AppMain;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper 
{
	/**
	 * Requests all missing permissions.
	 * Returns true if nothing had to be requested, false if a request was started.
	 */
	public static boolean requestPermissions(Context context, int requestCode, String[] permissions) 
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			return true;
		}
		
		// get all not granted permissions
		List<String> notGranted = new ArrayList<String>();
		
		// check all permission		
		for (String permission : permissions)
		{
			if (isPermissionMissing(context, permission))
			{
				notGranted.add(permission);
			}
		}	
	
		// request them
		if (notGranted.size() > 0)
		{								
			// request missing permissions
			ActivityCompat.requestPermissions((Activity)context, notGranted.toArray(new String[]{}), requestCode);	
			
			return false;
		}			
		
		return true;
	}
	
	
	public static boolean isPermissionMissing(Context context, String permission)
	{
		// check permission
		int result = ContextCompat.checkSelfPermission(context, permission);					
		
		return (result != PackageManager.PERMISSION_GRANTED); 
	}

	
	/**
	 * Utility method to check if all permission are granted
	 */
	public static boolean arePermissionsGranted(Context context, String[] permissions)
	{
		// for lower android version return OK
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			return true;
		}
	
		// check all permission		
		for (String permission : permissions)
		{
			// check permission
			int result = ContextCompat.checkSelfPermission(context, permission);					
			
			// check result
			if (result != PackageManager.PERMISSION_GRANTED) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns the dialog shown, or null when none is shown.
	 */
	public static Dialog showManualPermissionDialog(final Activity context, String permission)
	{
		// only when no rationale is to be shown
		if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission) == false) 
		{			
			// get appropriate texts			
			String messageTitle = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnablePermission");
			String messageDescription = "";
			String messageClose = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnablePermissionCloseButton");
			
			switch (permission)
			{
				case Manifest.permission.ACCESS_FINE_LOCATION: 
					messageDescription = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableLocation");
					break;
					
				case Manifest.permission.ACCESS_BACKGROUND_LOCATION: 
					messageDescription = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableBackgroundLocation");
					break;
					
				case Manifest.permission.RECORD_AUDIO: 
					messageDescription = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableAudioState");
					break;
					
				case Manifest.permission.WRITE_EXTERNAL_STORAGE: 
					messageDescription = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableWriteExternalStorage");
					break;
					
				case Manifest.permission.READ_PHONE_STATE: 
					messageDescription = AppMain.getLocaleManager().getString("msgBoxPermissionManuallyEnableReadPhoneState");
					break;
					
				default:
					// unknown permission: no dialog
					return null;
			}
			
			// notify user for permission
			return DialogHelper.showMessageDialog(context, messageTitle, messageDescription, messageClose, null);
		}
		return null;
	}
}
