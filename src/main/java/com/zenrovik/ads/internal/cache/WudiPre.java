/*
 * Reads and writes the SDK's values in the private preferences file wudi_ad: the last SDK version
 * seen, the age-collected flag and the advertising id. Every call needs WudiAd.init to have stored
 * the context, since preferences() reads it.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrovik.ads.WudiAd;

/**
 * The SDK's preferences.
 */
public final class WudiPre {

    static final String SDK_VERSION = "1.0.0";

    private WudiPre() {
    }

    private static SharedPreferences preferences() {
        return WudiAd.getContext().getSharedPreferences("wudi_ad", Context.MODE_PRIVATE);
    }

    /**
     * The SDK version that ran here before; the running version is recorded when it differs.
     */
    public static String getVersion() {
        // Example: a stored "0.9" is replaced by "1.0.0" and "0.9" is returned. A stored "1.0.0"
        // is returned with no write. On the first run, null is returned.
        String version = preferences().getString("version", null);
        if (!SDK_VERSION.equals(version)) {
            preferences().edit().putString("version", SDK_VERSION).apply();
        }
        return version;
    }

    /**
     * What the last age report that the server took said.
     */
    public static boolean isAgeCollected() {
        // False until a value has been stored.
        return preferences().getBoolean("age_collected", false);
    }

    public static void setAgeCollected(boolean ageCollected) {
        preferences().edit().putBoolean("age_collected", ageCollected).apply();
    }

    public static String getAdvertisingId() {
        return preferences().getString("advertising_id", null);
    }

    public static void setAdvertisingId(String advertisingId) {
        preferences().edit().putString("advertising_id", advertisingId).apply();
    }
}
