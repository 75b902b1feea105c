/*
 * Lets the user pick a document tree, such as a folder on an SD card, through the system picker,
 * and later copies content into new files there. The picker's result is handled by the calling
 * activity. Copying needs both a stored externalDirectory preference and at least one persisted
 * uri permission. Copy failures are only printed, so callers get no signal that a copy did not
 * happen.
 */
package de.talrovik.android.inviu.routes.util;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import de.talrovik.android.inviu.routes.AppMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class StorageHelper 
{	
	/**
	* Opens the system picker for a document tree (e.g. SD card).
	* The result is delivered to the calling activity's onActivityResult.
	*/
	public static void openDocumentTree(Activity context)
	{
		// open document tree of external storage (SD card)
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// Asks for a grant that can be persisted, which copyToExternalDirectory later reads from
		// the persisted permissions.
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// The activity's result handler must match request code 123322.
		context.startActivityForResult(intent, 123322);		
	}
	
	
	/**
	 * Copies the data at the given uri into a new file in the first persisted external directory.
	 * Does nothing if no external directory is set.
	 */
	public static void copyToExternalDirectory(Uri source, String filename)
	{
		// Only checked for null; the directory actually used comes from the persisted permissions
		// below.
		String documentUri = AppMain.preferences.getString("externalDirectory", null);
		
		// check if is document tree is defined
		if (documentUri != null)
		{
			try 
    		{    			
    			// copy file to external directory
    			List<UriPermission> permissions = AppMain.appContext.getContentResolver().getPersistedUriPermissions();
    			// Takes the first persisted grant, so with several grants the target depends on
    			// their order. An empty list throws, and the exception is caught below.
    			Uri newDirectory = permissions.get(0).getUri();
    					
    			// get the directory opened
    			DocumentFile opened = DocumentFile.fromTreeUri(AppMain.appContext, newDirectory);
    			
    			// create the file and get the uri
    			Uri file = opened.createFile(null, filename).getUri();
    			
    			// copy
    			copyStream(source, file);
    			
    		} 
    		catch (Exception ex) 
    		{
    			ex.printStackTrace();
    		}
		}
	}
	
	
	/**
	 * Copies the data between two uris.
	 * Returns false if either stream cannot be opened.
	 */
    private static boolean copyStream(Uri fromFile, Uri toFile) throws IOException 
    {
    	// open input stream
    	try (InputStream is = AppMain.appContext.getContentResolver().openInputStream(fromFile))
    	{
    		// nullcheck
    		if (is == null) return false; 
    		
    		// open output stream
        	try (OutputStream os = AppMain.appContext.getContentResolver().openOutputStream(toFile))
        	{
        		// nullcheck
        		if (os == null) return false; 
        		
        		// create buffer
                byte[] buffer = new byte[1024];                
                
                // declare variable
                int length;                
                
                // copy data to file
                while ((length = is.read(buffer)) > 0) 
                {
                    // Writes only the bytes read in each pass, so 2500 bytes are copied as 1024,
                    // 1024 and 452.
                    os.write(buffer, 0, length);
                }                                    
        	}    		    		
    			
    		// Try-with-resources closes both streams on every path, including the early false
    		// returns; copyToExternalDirectory ignores the returned value.
    		return true;
    	}    	
    }              
}
