package com.zenrovik.ads.internal.model;

import android.os.Parcelable;

/**
 * What the player screen reads of a campaign.
 */
public interface UICampaign extends Parcelable {
    /**
     * 2 for an interstitial, 1 for a rewarded video.
     */
    int getUIType();

    int getUIEndType();

    long getUIPlayTime();

    String getUIEndCard();

    String getUIIcon();

    String getUITitle();

    String getUIDescription();

    String getUIButtonText();

    String getUIPlayUrl();

    boolean isHtmlEndCard();

    boolean isPlayable();
}
