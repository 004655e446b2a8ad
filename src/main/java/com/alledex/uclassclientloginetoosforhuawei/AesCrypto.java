/*
 * Encrypts and decrypts strings with AES, using a key taken from the first 16 characters of
 * KEY_SOURCE, and carries the ciphertext as Base64 text. The key lives in the static aesKey, which
 * only the private constructor fills, so getInstance must be called before the static encrypt or
 * decrypt.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto
{
	final static String KEY_SOURCE="YOUR_AES_KEY_SOURCE";
	
	private static volatile AesCrypto instance;
	/**
	 * Shared by both static methods; it holds the real key only after the first getInstance call.
	 */
	static String aesKey = "";
	private AesCrypto()
	{
		// AES-128 key: first 16 characters of the key source
		aesKey = KEY_SOURCE.substring(0, 16);
	}

	public static AesCrypto getInstance() {
		if (instance == null) {
			// The volatile field plus the second null check inside the lock mean only one thread
			// ever runs the constructor.
			synchronized (AesCrypto.class) {
				if (instance == null) {
					instance = new AesCrypto();
				}
			}
		}
		return instance;
	}

	public static String encrypt(String str) throws UnsupportedEncodingException,
	        InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
	        IllegalBlockSizeException, NoSuchPaddingException
	{
	    byte[] keyData = aesKey.getBytes();
	    SecretKey secureKey = new SecretKeySpec(keyData, "AES");
	    Cipher c = Cipher.getInstance("AES");
	    c.init(Cipher.ENCRYPT_MODE, secureKey);
	    // The plaintext is encoded as UTF-8, and the ciphertext is Base64-encoded with DEFAULT
	    // flags, which insert line breaks; decrypt undoes both steps.
	    byte[] encrypted = c.doFinal(str.getBytes("UTF-8"));
	    return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}

	public static String decrypt(String str) throws UnsupportedEncodingException,
	        InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
	        IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] keyData = aesKey.getBytes();
	
	    SecretKey secureKey = new SecretKeySpec(keyData, "AES");
	    Cipher c = Cipher.getInstance("AES");
	    c.init(Cipher.DECRYPT_MODE, secureKey);
	
	    byte[] byteStr = Base64.decode(str.getBytes(), Base64.DEFAULT);
	
	    // Runs in the reverse order of encrypt: Base64 decode, then the cipher, then UTF-8. Input
	    // that encrypt did not produce under the same key fails in decode or doFinal.
	    return new String(c.doFinal(byteStr),"UTF-8");
	}
}
