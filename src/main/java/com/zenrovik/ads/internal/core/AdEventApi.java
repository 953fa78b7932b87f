/*
 * Lets the player screen report each step of a campaign's playback, from start through completion,
 * click and close, plus errors, with a flag telling whether cached files should be cleared.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;

import com.zenrovik.ads.internal.model.UICampaign;

/**
 * What the player screen tells about the campaign it plays.
 */
public interface AdEventApi {
    void dispatchPlayerStarted(Activity activity, UICampaign uiCampaign, String ua);

    void dispatchPlayerCompleted(Activity activity, UICampaign uiCampaign);

    void dispatchPlayerClicked(Activity activity, UICampaign uiCampaign);

    void dispatchPlayerClosed(UICampaign uiCampaign);

    void dispatchPlayerError(Activity activity, UICampaign uiCampaign, String message, boolean shouldClearCache);
}
