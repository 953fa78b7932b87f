/*
 * Provides the ids sent with requests. One is a random UUID made on first use, kept in preferences
 * and held in memory once create has run; the other is the device's ANDROID_ID.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.cache.WudiPre;

import java.util.UUID;

/**
 * Stand-in for Google's advertising id, which can't be had here: the id is this SDK's own, a
 * random UUID made once and kept in the SDK's preferences. The IMEI needs a permission that apps
 * no longer get, so the device's ANDROID_ID is sent in its place.
 */
public final class AdvertisingId {

    private AdvertisingId() {
    }

    public static final class Holder {

        /**
         * Volatile so the thread that ran create makes the id visible to readers on other threads.
         */
        private static volatile String sAdvertisingId;

        private Holder() {
        }

        /**
         * Reads or makes the id; runs off the main thread.
         */
        public static void create() {
            String id = WudiPre.getAdvertisingId();
            // An absent or empty stored id makes a new UUID; once written, the same id is reused
            // on later runs.
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                WudiPre.setAdvertisingId(id);
            }
            sAdvertisingId = id;
        }

        /**
         * Empty until {@link #create()} has run in this process.
         */
        public static String getAdvertisingTrackingId() {
            return sAdvertisingId;
        }

        public static String getIMEI() {
            Context context = WudiAd.getContext();
            // Null before WudiAd.init has stored a context.
            return context == null ? null
                    : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
