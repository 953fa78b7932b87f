/*
 * Declares the Retrofit calls on the server's relative paths. There are per-ad-type ab and list
 * fetches, whose answers are parsed into ServerModel wrappers, and one form POST used for every
 * report, whose event name fills the path, as in report/click.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.AdvancedBiddingData;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.ServerModel;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The ad server's calls.
 */
public interface ApiService {

    /**
     * Both ab calls take no parameters and return AdvancedBiddingData inside a ServerModel.
     */
    @GET("interstitial/ab")
    Call<ServerModel<AdvancedBiddingData>> getInterstitialABData();

    @GET("rewarded_video/ab")
    Call<ServerModel<AdvancedBiddingData>> getRewardedVideoABData();

    /**
     * @param flag 1 when the country is known, else 0 and the device info is sent
     */
    @GET("interstitial/list")
    Call<ServerModel<ServerModel.Data<List<Campaign>>>> getInterstitialList(@Query("flag") int flag,
            @Query("country") String country, @Query("device_info") String deviceInfo, @Query("imei") String imei);

    /**
     * Same query as the interstitial list: flag, country, device_info and imei. Retrofit leaves a
     * null query value out of the address.
     */
    @GET("rewarded_video/list")
    Call<ServerModel<ServerModel.Data<List<Campaign>>>> getRewardedVideoList(@Query("flag") int flag,
            @Query("country") String country, @Query("device_info") String deviceInfo, @Query("imei") String imei);

    /**
     * Every report: register, device_app, age, click, impression, bidding, dislike and log.
     */
    @FormUrlEncoded
    @POST("report/{event}")
    Call<ResponseBody> report(@Path("event") String event, @FieldMap Map<String, String> fields);
}
