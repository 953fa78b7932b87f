/*
 * Small static helpers shared by the SDK: the device description sent with list requests, guarded
 * running, time, lenient number parsing and MD5 naming of cache files.
 */
package com.zenrovik.ads.internal;

import android.os.Build;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    /**
     * The device as the list request describes it when no country is known yet.
     */
    public static String getDeviceInfo() {
        Locale locale = Locale.getDefault();
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("language", locale.getLanguage());
            info.put("country", locale.getCountry());
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return info.toString();
    }

    /**
     * Runs the task and logs any Throwable, errors included, so nothing escapes to the caller.
     */
    public static void safeRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable tr) {
            Log.printStackTrace(tr);
        }
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the default on any parse failure, null included. toSafeDouble("1.5", 0) is 1.5,
     * while toSafeDouble("abc", 0) and toSafeDouble(null, 0) are both 0.
     */
    public static double toSafeDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Hex MD5 of the text, used to name cached files after their source address.
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x gives two lower-case hex digits per byte, negative bytes included (byte -1
                // becomes "ff"), so the name is always 32 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If the digest cannot be made, the name falls back to the decimal hashCode, which may
            // begin with a minus sign.
            return String.valueOf(text.hashCode());
        }
    }
}
