package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.model.Campaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the device's reports (register, installed apps, age) to the server, and, for the ad type
 * that a subclass names, the reports of {@link AdReportApi}.
 */
public class Reporter {

    private static final String TAG = "Reporter";

    private static final Callback<ResponseBody> LOG_CALLBACK = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            Log.d(TAG, call.request().url().encodedPath(), " answered ", String.valueOf(response.code()));
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.printStackTrace(t);
        }
    };

    private final String mAdType;

    public Reporter() {
        this(null);
    }

    protected Reporter(String adType) {
        mAdType = adType;
    }

    public void register() {
        Map<String, String> fields = fields();
        put(fields, "device_info", Utils.getDeviceInfo());
        send("register", fields);
    }

    /**
     * Reports the packages installed on the device.
     */
    public void deviceAppCheck() {
        Context context = WudiAd.getContext();
        StringBuilder apps = new StringBuilder();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            apps.append(apps.length() > 0 ? "," : "").append(info.packageName);
        }
        Map<String, String> fields = fields();
        put(fields, "apps", apps.toString());
        send("device_app", fields);
    }

    /**
     * Reports the age answer, which is kept once the server has taken it.
     */
    public void reportAge(final boolean ageCollected) {
        Map<String, String> fields = fields();
        put(fields, "age_collected", ageCollected ? "1" : "0");
        ApiManager.getInstance().getService().report("age", fields).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    WudiPre.setAgeCollected(ageCollected);
                }
                LOG_CALLBACK.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LOG_CALLBACK.onFailure(call, t);
            }
        });
    }

    public void reportClick(Campaign campaign) {
        send("click", fields(campaign));
    }

    public void reportImpression(Campaign campaign, String ua) {
        Map<String, String> fields = fields(campaign);
        put(fields, "ua", ua);
        send("impression", fields);
    }

    public void reportBidding(Campaign campaign, String bidding, boolean win) {
        Map<String, String> fields = fields(campaign);
        put(fields, "bidding", bidding);
        put(fields, "win", win ? "1" : "0");
        send("bidding", fields);
    }

    /**
     * Reports campaigns whose app is installed already.
     */
    public void reportDislike(List<Campaign> campaigns) {
        StringBuilder subTaskIds = new StringBuilder();
        StringBuilder bundleIds = new StringBuilder();
        for (Campaign campaign : campaigns) {
            String separator = subTaskIds.length() > 0 ? "," : "";
            subTaskIds.append(separator).append(campaign.getSub_task_id());
            bundleIds.append(separator).append(campaign.getBundle_id());
        }
        Map<String, String> fields = fields();
        put(fields, "sub_task_ids", subTaskIds.toString());
        put(fields, "bundle_ids", bundleIds.toString());
        send("dislike", fields);
    }

    public void log(String tag, String message) {
        Map<String, String> fields = fields();
        put(fields, "tag", tag);
        put(fields, "message", message);
        send("log", fields);
    }

    private Map<String, String> fields() {
        Map<String, String> fields = new HashMap<>();
        put(fields, "ad_type", mAdType);
        put(fields, "gaid", AdvertisingId.Holder.getAdvertisingTrackingId());
        put(fields, "imei", AdvertisingId.Holder.getIMEI());
        put(fields, "country", ResourceManager.getInstance().getCountry());
        return fields;
    }

    private Map<String, String> fields(Campaign campaign) {
        Map<String, String> fields = fields();
        put(fields, "sub_task_id", campaign.getSub_task_id());
        put(fields, "ad_id", campaign.getAd_id());
        put(fields, "bundle_id", campaign.getBundle_id());
        put(fields, "ecpm", campaign.getEcpm());
        put(fields, "unique_track_id", campaign.getUnique_track_id());
        return fields;
    }

    // A form field may not be null.
    private static void put(Map<String, String> fields, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            fields.put(key, value);
        }
    }

    private static void send(String event, Map<String, String> fields) {
        ApiManager.getInstance().getService().report(event, fields).enqueue(LOG_CALLBACK);
    }
}
