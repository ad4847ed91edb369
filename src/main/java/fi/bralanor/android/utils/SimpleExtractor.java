/*
 * Encrypts strings with AES in ECB mode without padding through the "BC" provider, and returns or
 * accepts Base64 text. The key is built once when the class loads. Both methods are synchronized
 * because they replace the shared cipher field.
 */
package fi.bralanor.android.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SimpleExtractor {
	
	private static Cipher cipher;
    private static byte[] emptyBytes = new byte[0];
    
	private static String keyString = "PLACEHOLDER_KEY!";
	private static SecretKey secretKey;
	static {
		try {
			secretKey = new SecretKeySpec(keyString.getBytes(), "AES");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static synchronized String entract(String input) throws Exception {
		byte[] encryptedBytes;
		// With no padding, the input's byte length must be a multiple of 16, or doFinal throws.
		cipher = Cipher.getInstance("AES/ECB/NOPADDING", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		
		encryptedBytes = cipher.doFinal(input.getBytes());
		return new String(Base64.encode(encryptedBytes, 0));
	}
	
	public static synchronized String detract(String input) throws Exception {
		byte[] decryptedBytes;

		cipher = Cipher.getInstance("AES/ECB/NOPADDING","BC");

		// The Base64 text is decoded before decryption. Flag 0 selects the default Base64 variant,
		// matching the encoding used by entract.
		byte[] arrayBytes = Base64.decode(input.getBytes(), 0);

		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		decryptedBytes = cipher.doFinal(arrayBytes);
		return new String(decryptedBytes);
	}

}
