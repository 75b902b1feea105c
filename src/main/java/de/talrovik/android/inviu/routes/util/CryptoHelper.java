/*
 * Turns a string into hex-encoded AES ciphertext and back. Both directions build the same 24-byte
 * key by passing a fixed hex key through trimKey. Null or empty input gives an empty string. Any
 * failure, such as malformed hex or ciphertext that does not decrypt, is printed and returns null,
 * so callers must handle three kinds of result.
 */
package de.talrovik.android.inviu.routes.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper 
{
	public static String encrypt(String input)
    {
		if (input == null || input.length() == 0) return "";
		
    	String strResult = null;
    	
    	try 
    	{
    		String hexKey = "b7e9075ba699ca2aa4bf0ac6a4643ed2185418b6ac6699ac3418330fc3d2f4a2";
    		
    		byte[] aes = trimKey(com.talrovik.android.widget.hex.Hex.decodeString(hexKey));
    		
            // Only the algorithm is named, so the provider chooses mode and padding. encrypt and
            // decrypt must keep the same transformation string to stay compatible.
            Cipher aesCipher = Cipher.getInstance("AES");
    		SecretKeySpec aesKey = new SecretKeySpec(aes, "AES");
    		aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);                        
                        	  
    		byte[] input2 = input.getBytes("UTF-8");                        
    		byte[] ciphertext = aesCipher.doFinal(input2);                                            
    		// Hex encoding stores the binary ciphertext as text; decrypt undoes it by decoding the
    		// UTF-8 bytes of the hex string.
    		byte[] encoded = com.talrovik.android.widget.hex.Hex.encode(ciphertext);                        
    		strResult = new String(encoded, "UTF-8");
    	}
    	catch (Exception ex)
    	{    		
    		ex.printStackTrace();
    		
    	}
    	return strResult;
    }
	
	
	public static String decrypt(String input)
    {
		if (input == null || input.length() == 0) return "";
		
    	String strResult = null;
    	
    	try 
    	{
    		String hexKey = "b7e9075ba699ca2aa4bf0ac6a4643ed2185418b6ac6699ac3418330fc3d2f4a2";
    		
    	    byte[] aes = trimKey(com.talrovik.android.widget.hex.Hex.decodeString(hexKey));
    		
            Cipher aesCipher = Cipher.getInstance("AES");
    		SecretKeySpec aesKey = new SecretKeySpec(aes, "AES");
    		aesCipher.init(Cipher.DECRYPT_MODE, aesKey);                        
                        	  
    		byte[] input2 = input.getBytes("UTF-8");         
    		// Undoes the hex step of encrypt before decrypting.
    		byte[] decoded = com.talrovik.android.widget.hex.Hex.decode(input2);                        
    		byte[] ciphertext = aesCipher.doFinal(decoded);                                            
    		               
    		strResult = new String(ciphertext, "UTF-8");
    	}
    	catch (Exception ex)
    	{    		
    		ex.printStackTrace();
    		
    	}
    	
    	return strResult;
    }
	
	
	/**
	 * Builds a 24 byte key by skipping bytes 0, 1, 19-22, 30 and 31
	 */
	public static byte[] trimKey(byte[] key)
    {
    	// Eight indices are skipped, so a 32-byte key fills all 24 slots exactly, a valid AES key
    	// length. A shorter key leaves unfilled trailing slots, and a longer one runs past the end
    	// of the array.
    	byte[] output = new byte[24];
    	
    	int target = 0;
    	
    	for (int i = 0; i < key.length; i++)
    	{
    		if (i == 0 || i == 1) continue;
    		if (i == 30 || i == 31) continue;
    		
    		switch (i)
    		{
    			case 19: continue;
    			case 20: continue;
    			case 21: continue;
    			case 22: continue;
    		}
    		
    		output[target] = key[i];
    		target++;
    	}
    	
    	return output;
    }
}
