/*
 * Report calls that one ad type sends to the server: clicks, impressions, bidding results,
 * dislikes of several campaigns and free log lines.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.Campaign;

import java.util.List;

/**
 * What one ad type reports to the server.
 */
public interface AdReportApi {
    void reportClick(Campaign campaign);

    void reportImpression(Campaign campaign, String ua);

    void reportBidding(Campaign campaign, String bidding, boolean win);

    void reportDislike(List<Campaign> campaigns);

    void log(String tag, String message);
}
