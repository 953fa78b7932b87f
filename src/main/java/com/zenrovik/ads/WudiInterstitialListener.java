/*
 * Callbacks an interstitial sends to the host, from load success through start, completion, click
 * and close.
 */
package com.zenrovik.ads;

public interface WudiInterstitialListener {
    void onInterstitialLoadSuccess();

    void onInterstitialStarted();

    void onInterstitialCompleted();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
