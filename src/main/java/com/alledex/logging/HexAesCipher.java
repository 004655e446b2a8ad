/*
 * Converts between text, bytes and uppercase hex, and encrypts or decrypts strings with AES in ECB
 * mode, carrying the ciphertext as hex. encryptAes and decryptAes wrap the hex variants and return
 * an empty string on any exception. Strings go to bytes with the platform default charset, so both
 * ends must share it.
 */
package com.alledex.logging;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HexAesCipher {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String toHex (String txt) {
        return toHex (txt.getBytes ());
    }

    public static String hexToString (String hex) {
        // Convert hex string to byte[]
        byte[] bytes = hexToBytes (hex);

        // Convert byte[] to string
        return new String (bytes);
    }

    public static String toHex (byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer (2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex (result, buf[i]);
        }
        return result.toString ();
    }

    private static void appendHex (StringBuffer sb, byte b) {
        // Masking with 0x0f after the shift drops sign extension, so byte -1 (0xFF) gives "FF"
        // rather than an out-of-range index.
        sb.append (HEX_DIGITS.charAt ((b >> 4) & 0x0f)).append (HEX_DIGITS.charAt (b & 0x0f));
    }

    public static byte[] hexToBytes (String text) {
        // Reads two characters per byte, and an odd trailing character is ignored, so "ABC" yields
        // one byte, 0xAB.
        byte[] bytes = new byte[text.length () / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Integer.valueOf followed by byteValue maps "FF" (255) to byte -1, which keeps the
            // round trip with toHex.
            bytes[i] = Integer.valueOf (text.substring (2 * i, 2 * i + 2), 16).byteValue ();
        }
        return bytes;
    }

    public static String encryptAes (String seed, String cleartext) {
        try {
            String encryptedText = encryptAesToHex (seed, cleartext);
            return encryptedText;
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return "";
    }

    public static String decryptAes (String seed, String encrypted) {
        try {
            String decryptedText = decryptAesFromHex (seed, encrypted);
            return decryptedText;
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return "";

    }

    public static String decryptAesFromHex (String seed, String txt) {
        String decryptedText = "";
        byte[] encrypted = null;

        try {
            // The seed's bytes are used directly as the key, so they must be 16, 24 or 32 bytes
            // long for AES.
            SecretKeySpec skeySpec = new SecretKeySpec (seed.getBytes (), "AES");
            Cipher cipher = Cipher.getInstance ("AES/ECB/PKCS5Padding");
            cipher.init (Cipher.DECRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal (hexToBytes (txt));
        } catch (Exception e) {
            e.printStackTrace ();
        }
        decryptedText = new String (encrypted);
        return decryptedText;
    }

    public static String encryptAesToHex (String seed, String cleartext) {
        SecretKeySpec skeySpec = null;
        byte[] encrypted = null;
        try {
            skeySpec = new SecretKeySpec (seed.getBytes (), "AES");
            Cipher cipher = Cipher.getInstance ("AES/ECB/PKCS5Padding");
            cipher.init (Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal (cleartext.getBytes ());
        } catch (Exception e) {
            e.printStackTrace ();
        }

        // If encryption failed, encrypted is still null and toHex returns an empty string.
        return toHex (encrypted);
    }

}
