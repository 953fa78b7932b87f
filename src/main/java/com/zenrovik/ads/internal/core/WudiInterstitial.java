package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiInterstitialListener;

import org.json.JSONObject;

public interface WudiInterstitial {
    void load();

    boolean hasInterstitial();

    boolean hasInterstitial(double bidFor1000Impression);

    boolean hasInterstitial(String ad_source, String ad_format);

    boolean hasInterstitial(JSONObject abILRDData);

    boolean hasInterstitial(String abILRDData);

    void showInterstitial();

    void addInterstitialListener(WudiInterstitialListener listener);

    void removeInterstitialListener(WudiInterstitialListener listener);
}
