package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiRewardedVideoListener;

import org.json.JSONObject;

public interface WudiRewardedVideo {
    void load();

    boolean hasRewardedVideo();

    boolean hasRewardedVideo(double bidding);

    boolean hasRewardedVideo(String ad_source, String ad_format);

    boolean hasRewardedVideo(JSONObject impressionData);

    boolean hasRewardedVideo(String impressionData);

    void showRewardedVideo();

    void addRewardedVideoListener(WudiRewardedVideoListener listener);

    void removeRewardedVideoListener(WudiRewardedVideoListener listener);
}
