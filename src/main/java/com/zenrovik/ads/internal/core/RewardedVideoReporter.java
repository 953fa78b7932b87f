package com.zenrovik.ads.internal.core;

/**
 * The reports of rewarded videos.
 */
public class RewardedVideoReporter extends Reporter implements AdReportApi {
    public RewardedVideoReporter() {
        super("rewarded_video");
    }
}
