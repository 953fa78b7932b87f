/*
 * The host's callbacks for a rewarded video's load success, start, completion, click and close.
 */
package com.zenrovik.ads;

public interface WudiRewardedVideoListener {
    void onRewardedVideoLoadSuccess();

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();

    void onRewardedVideoClicked();

    void onRewardedVideoClosed();
}
