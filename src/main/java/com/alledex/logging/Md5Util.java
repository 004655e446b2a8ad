/*
 * Hashes a string's default-charset bytes with MD5 and returns 32 lowercase hex digits, or null if
 * MD5 is unavailable.
 */
package com.alledex.logging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

  public static String md5 (String value) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance ("MD5");
      byte[] array = md.digest (value.getBytes ());
      StringBuffer sb = new StringBuffer ();
      for (int i = 0; i < array.length; ++i) {
        // High and low nibbles are printed separately so a byte such as 0x0A keeps its leading
        // zero as "0a".
        sb.append (Integer.toString ((array[i] & 0xf0) >> 4, 16));
        sb.append (Integer.toString (array[i] & 0x0f, 16));
      }
      return sb.toString ();
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }
}
