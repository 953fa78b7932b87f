package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.content.Intent;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Campaign;

/**
 * Opens the player screen on a campaign; the player screen has no use for the group.
 */
public class PlayRun implements Runnable {

    private final Campaign mCampaign;

    public PlayRun(Campaign campaign, int group) {
        mCampaign = campaign;
    }

    @Override
    public void run() {
        Context context = WudiAd.getContext();
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_CAMPAIGN, mCampaign);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
