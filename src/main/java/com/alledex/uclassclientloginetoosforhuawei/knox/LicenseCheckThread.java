/*
 * Runs a license lookup on a background thread. It decrypts a request URL prefix from the supplied
 * key material, using one of two constant keys chosen by Knox API level. It then appends a time
 * value and a hash fragment, fetches the response, decrypts it, and signals the handler with
 * message 2. The decrypted text stays in result for getResult, and keyMaterial is cleared once
 * used.
 */
package com.alledex.uclassclientloginetoosforhuawei.knox;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.alledex.logging.HexAesCipher;
import com.alledex.logging.Md5Util;
import com.alledex.logging.WebFetcher;
import com.alledex.uclassclientloginetoosforhuawei.MainActivity;

import java.util.Calendar;

public class LicenseCheckThread extends Thread {
    public static final String KEY_API24_PLUS =
        "70A63A0C8D874E81EA6857AB8C7E8AA9C03835323F82DCECBD59CEF4E354DA445FFCC287F61720E2D230C4808914AD97";
    public static final String KEY_BELOW_API24 =
        "70A63A0C8D874E81EA6857AB8C7E8AA9C03835323F82DCECBD59CEF4E354DA44304D8FF3A2B58104F866D50844FC0841";

    private static final String TAG = "b";

    private MainActivity.MainHandler handler = null;
    private Context context = null;
    private String keyMaterial = null;
    private String result = null;

    public LicenseCheckThread(MainActivity.MainHandler handler, Context context, String keyMaterial) {
        this.handler = handler;
        this.context = context;
        this.keyMaterial = keyMaterial;
    }

    private void postResult(String result) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", result);
        message.what = 1;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void postStatus(String status) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", status);
        message.what = 74;
        message.setData(bundle);
        if (handler != null)
            handler.sendMessage(message);
    }

    public void release() {
        handler = null;
        context = null;
    }

    public String getResult() {
        return result;
    }

    @Override
    public void run() {
        String key = "";

        String timeVal = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // Example: the time 1700000001234 hashes its last four digits, "1234". Characters 0 to 2
        // of that hex digest become val2, and characters 16 to 31 later serve as the IV seed for
        // the response.
        String hash = Md5Util.md5(timeVal.substring(timeVal.length() - 4)).toLowerCase();

        // Appends characters 4 to 7 of itself, so "ABCDEFGHIJ" becomes "ABCDEFGHIJEFGH". Key
        // material shorter than 8 characters throws here.
        keyMaterial = keyMaterial + keyMaterial.substring(4, 8);

        if (KnoxHelper.isKnoxApiAvailable())
            key = HexAesCipher.decryptAes(keyMaterial, KEY_API24_PLUS);
        else
            key = HexAesCipher.decryptAes(keyMaterial, KEY_BELOW_API24);

        keyMaterial = "";
        String url = key + "val1=" + timeVal + "&val2=" + hash.substring(0, 3);

        WebFetcher webFetcher = new WebFetcher();
        webFetcher.setUrl(url);
        result = webFetcher.fetch();
        result.trim();

        // Only responses of 101 to 499 characters are decrypted. Otherwise run returns with result
        // holding the raw fetched text, and no message is sent.
        if (100 >= result.length() || 500 <= result.length())
            return; // invalid result string

        // decrypt
        String iv = hash.substring(16, 32);
        int commaIndex = result.indexOf(",");
        String prefix = result.substring(0, commaIndex);
        // The response key is the first 16 hex characters of the md5 of the IV seed plus the last
        // four characters before the first comma. The text after that comma is the ciphertext.
        String ivKey = Md5Util.md5(iv + prefix.substring(prefix.length() - 4)).toLowerCase().substring(0, 16);
        result = HexAesCipher.decryptAes(ivKey, result.substring(commaIndex + 1));

        // post the result
        handler.sendEmptyMessage(2);
    }
}
