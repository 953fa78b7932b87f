/*
 * Interstitial reporting with everything inherited from Reporter, which is given the name
 * "interstitial".
 */
package com.zenrovik.ads.internal.core;

/**
 * The reports of interstitials.
 */
public class InterstitialReporter extends Reporter implements AdReportApi {
    public InterstitialReporter() {
        super("interstitial");
    }
}
