/*
 * Rewarded-video ad loader and selector on top of BaseAdvertising. load resets state and asks the
 * base class to fetch a campaign list. onResponse caches the campaigns whose apps are not
 * installed and starts downloading their media. The hasRewardedVideo overloads pick a random
 * playable campaign into mCampaign, optionally filtered by a bid price. That price comes from a
 * number, from impression data as JSON or text, or from advanced-bidding data. showRewardedVideo
 * plays that pick and reports a won bid. Player events from ResourceManager turn into impression,
 * click and reload actions and into calls to the registered listeners.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.AdvancedBiddingData;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.ServerModel;
import com.zenrovik.ads.internal.model.UICampaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import retrofit2.Call;

public class RewardedVideo extends BaseAdvertising<ServerModel<ServerModel.Data<List<Campaign>>>> implements WudiRewardedVideo, AdEventApi {

    private static final String TAG = "RewardedVideo";

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile RewardedVideo sInstance;

    /**
     * Campaigns from the latest load that are not installed on the device. Readers iterate over a
     * copy so concurrent adds or removes do not break the loop.
     */
    private final List<Campaign> mCachingCampaign = Collections.synchronizedList(new ArrayList<Campaign>());
    /**
     * Group value from the last non-empty response, passed along with each campaign that is
     * played.
     */
    private int group;

    /**
     * Campaign chosen to play next; cleared by showRewardedVideo and by load.
     */
    private Campaign mCampaign;

    private List<WudiRewardedVideoListener> mListener;

    /**
     * Bid price that won the current pick; 0 when the pick was not made through bidding. It is
     * reported once as a win at show time.
     */
    private double biddingEcpm;

    public static RewardedVideo getInstance() {
        if (sInstance == null) {
            synchronized (RewardedVideo.class) {
                if (sInstance == null) {
                    sInstance = new RewardedVideo(new RewardedVideoReporter());
                }
            }
        }
        return sInstance;
    }

    public RewardedVideo(AdReportApi adReportApi) {
        super(adReportApi);
    }

    @Override
    protected void onLoadABData() {
        ApiManager.getInstance().getService().getRewardedVideoABData().enqueue(mABDataCallback);
    }

    @Override
    public boolean hasRewardedVideo() {
        boolean rewarded = false;

        // An existing pick is reused as long as it is valid. An invalid one triggers a reload, but
        // it stays in place.
        if (mCampaign != null) {
            if (mCampaign.isValid()) {
                rewarded = true;
            } else {
                loadInternal();
            }
        } else {
            try {

                List<Campaign> playableCampaigns = new ArrayList<>();
                for (Campaign item : new ArrayList<>(mCachingCampaign)) {
                    if (item != null && item.isPlayable()) {
                        playableCampaigns.add(item);
                    }
                }

                int size = playableCampaigns.size();

                rewarded = size > 0;

                // Random choice among playable campaigns; nextInt is only reached when size > 0.
                mCampaign = rewarded ? playableCampaigns.get(new Random().nextInt(size)) : null;

                if (mCampaign != null) {
                    if (!mCampaign.isValid()) {
                        loadInternal();
                        rewarded = false;
                    }
                }
            } catch (Throwable e) {
                Log.printStackTrace(e);
            }
        }
        return rewarded;
    }

    // 实现 bidding
    @Override
    public boolean hasRewardedVideo(double bidding) {
        Log.d(TAG, "WudiAds RewardedVideo bidding: " + bidding);
        boolean rewarded = false;
        // 是否已经有一个符合要求的播放内容
        if (hasRewardedVideo() && isBiddingCampaign(mCampaign)) {
            rewarded = true;
        }
        // 根据 bidding 获取符合条件的
        if (bidding > 0 && !rewarded) {
            try {
                List<Campaign> playableCampaigns = new ArrayList<>();
                Campaign ecpmCampaign = null;
                for (Campaign item : new ArrayList<>(mCachingCampaign)) {
                    // 保证是一个可播放的 item
                    if (item != null && item.isPlayable()) {
                        // 进行 bidding 的设置
                        if (item.bidding(bidding)) {
                            // ecpm 比 bidding 高，才有资格参与其中
                            playableCampaigns.add(item);
                        }
                        // Tracked for all playable items, not just those that beat the bid. It is
                        // used only when none qualify, to report a lost bid.
                        if (item.bidding(ecpmCampaign)) {
                            // 找出 ECPM 最高的，用于回传ecpm计算使用
                            ecpmCampaign = item;
                        }
                    }
                }
                int size = playableCampaigns.size();

                rewarded = size > 0;

                // This replaces any earlier pick, and sets it to null when no campaign beats the
                // bid.
                mCampaign = rewarded ? playableCampaigns.get(new Random().nextInt(size)) : null;

                if (mCampaign != null) {
                    if (!mCampaign.isValid()) {
                        loadInternal();
                        rewarded = false;
                    } else {
                        // Stored so showRewardedVideo can report this bid as won.
                        biddingEcpm = bidding;
                    }
                } else {
                    // 如果没有找到符合条件的，用 ecpm 最高的这一条上报 bidding 失败
                    if (ecpmCampaign != null) {
                        mAdReportApi.reportBidding(ecpmCampaign, String.valueOf(bidding), false);
                    }
                }
            } catch (Throwable e) {
                Log.printStackTrace(e);
            }
        }

        return rewarded;
    }

    @Override
    public boolean hasRewardedVideo(String ad_source, String ad_format) {
        Log.d(TAG, "WudiAds RewardedVideo bidding: ad_source = " + ad_source + ",ad_format = " + ad_format);
        boolean rewarded = false;
        AdvancedBiddingData abData = getABData();
        if (hasRewardedVideo() && isBiddingCampaign(mCampaign)) {
            rewarded = true;
        }
        // Without advanced-bidding data this call only requests it, and returns whatever the
        // current pick gave. A later call can then use the data.
        if (abData == null) {
            loadABData();
        } else if (!rewarded) {
            // 1、概率判断
            boolean canDo = abData.hasChance();
            if (canDo) {
                // 2、ad_format 参与统计
                AdvancedBiddingData.ABListData abListData = abData.getFormatData(ad_format);
                canDo = abListData != null;
                if (canDo) {
                    // 3、按该 ad_format 的 worth 进行 bidding
                    rewarded = hasRewardedVideo(abListData.getWorth());
                }
            }
        }
        return rewarded;
    }

    @Override
    public boolean hasRewardedVideo(JSONObject impressionData) {
        boolean rewarded = false;
        // 是否已经有一个符合要求的播放内容
        if (hasRewardedVideo() && isBiddingCampaign(mCampaign)) {
            rewarded = true;
        }
        if (impressionData != null) {
            // 处理 impressionData，拿到需要的 publisher_revenue
            String adgroup_type = impressionData.optString("adgroup_type");
            double publisher_revenue = impressionData.optDouble("publisher_revenue", -1.0);
            String network_placement_id = impressionData.optString("network_placement_id");
            // Advanced bidding is recognized only when all three markers match: that group type, a
            // missing revenue (default -1.0) and a placement id of "undisclosed".
            boolean isAB = TextUtils.equals("advanced_bidding_network", adgroup_type) && publisher_revenue == -1.0 && TextUtils.equals("undisclosed", network_placement_id);
            if (isAB) {
                String ad_source = impressionData.optString("network_name");
                String ad_format = impressionData.optString("adunit_format");
                // adgroup_type : advanced_bidding_network
                // publisher_revenue : -1
                // network_placement_id : "undisclosed"
                // bidding 流程
                rewarded = hasRewardedVideo(ad_source, ad_format);
            } else {
                // 换算成 一千次展示的收益
                rewarded = hasRewardedVideo(1000 * publisher_revenue);
            }
        }
        return rewarded;
    }


    @Override
    public boolean hasRewardedVideo(String impressionData) {
        boolean rewarded = false;
        // 是否已经有一个符合要求的播放内容
        if (hasRewardedVideo() && isBiddingCampaign(mCampaign)) {
            rewarded = true;
        }
        if (impressionData != null) {
            // 处理 impressionData，拿到需要的 publisher_revenue
            try {
                JSONObject data = new JSONObject(impressionData);
                rewarded = hasRewardedVideo(data);
            } catch (Throwable e) {
                // A string that is not JSON keeps the result of the plain check above.
                Log.d(TAG, "ImpressionData is not json string.");
            }
        }
        return rewarded;
    }


    @Override
    public void showRewardedVideo() {
        // Uses the same class lock as getInstance, so two shows cannot both play and remove the
        // same pick.
        synchronized (RewardedVideo.class) {
            if (mCampaign == null) {
                hasRewardedVideo();
            }
            if (mCampaign != null) {
                // 如果是 bidding 得到的 campaign，展示时再上报一次 bidding 结果
                if (mCampaign.isValid()) {
                    if (biddingEcpm > 0) {
                        // Reset to 0 right after reporting, so a bid is reported as won at most
                        // once.
                        mAdReportApi.reportBidding(mCampaign, String.valueOf(biddingEcpm), true);
                        biddingEcpm = 0;
                    }
                    // The campaign is removed from the cache and the pick cleared after posting,
                    // so the next check chooses another campaign.
                    mHandler.post(new PlayRun(mCampaign, group));
                    mCachingCampaign.remove(mCampaign);
                    mCampaign = null;
                } else {
                    loadInternal();
                }
            }
        }
    }

    @Override
    public void addRewardedVideoListener(WudiRewardedVideoListener listener) {
        // Created lazily and without a lock; duplicates of the same listener are ignored.
        if (mListener == null) {
            mListener = Collections.synchronizedList(new ArrayList<WudiRewardedVideoListener>());
        }
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    @Override
    public void removeRewardedVideoListener(WudiRewardedVideoListener listener) {
        if (mListener != null) {
            mListener.remove(listener);
        }
    }

    @Override
    public void load() {
        if (WudiAd.isSdkInitialized()) {
            if (!isLoading()) {
                // A fresh load drops the current pick and its bid, the cached list and any pending
                // 594183 messages, so results from the earlier round cannot arrive after the reset.
                mCampaign = null;
                biddingEcpm = 0;
                // 终止之前的回调
                mHandler.removeMessages(594183);
                mCachingCampaign.clear();
                super.load();
            } else {
                Log.e(TAG, "[WudiRewardedVideos.loadRewardedVideo()] can only be called once.");
            }
        } else {
            Log.e(TAG, "Sdk not Initialized, Can not loadRewardedVideo!");
        }
    }

    @Override
    protected Call<ServerModel<ServerModel.Data<List<Campaign>>>> newCall() {
        // With no known country the request sends flag 0 plus device info. With a country it sends
        // flag 1 and the country, without device info.
        String country = ResourceManager.getInstance().getCountry();
        return ApiManager.getInstance().getService().getRewardedVideoList(country == null ? 0 : 1, country,
                country == null ? Utils.getDeviceInfo() : null,
                AdvertisingId.Holder.getIMEI());
    }

    @Override
    protected long onResponse(ServerModel<ServerModel.Data<List<Campaign>>> response) {
        // Stays 0 when campaigns were cached, or when the code is above MAX_RESPONSE_CODE. The
        // value is returned to BaseAdvertising.
        long nextTime = 0;
        if (response.getCode() == 0) {
            ResourceManager rm = ResourceManager.getInstance();
            // Every successful response updates ResourceManager's server clock and country, which
            // later requests and getServerDate read.
            rm.onServerTimeFetched(response.getTime());
            rm.setCountry(response.getCountry());
            List<Campaign> videos = null;
            ServerModel.Data<List<Campaign>> data = response.getData();
            if (data != null) {
                videos = data.getVideos();
            }
            if (videos != null && videos.size() > 0) {
                group = data.getGroup();
                // 已安装的 APP 不缓存，上报 dislike
                List<Campaign> installedCampaigns = new ArrayList<>();
                for (Campaign item : videos) {
                    // Entries without media are dropped without a dislike report.
                    if (item.getMedia() != null) {
                        if (LaunchUtils.isInstall(item.getBundle_id())) {
                            installedCampaigns.add(item);
                        } else {
                            mCachingCampaign.add(item);
                            download(item.getMedia());
                        }
                    }
                }
                if (installedCampaigns.size() > 0) {
                    mAdReportApi.reportDislike(installedCampaigns);
                }
                // Checks the whole cache, which load has just cleared. It is empty here only when
                // every returned campaign was installed or had no media.
                if (mCachingCampaign.size() == 0) {
                    Log.d(TAG, "Rewarded video not fill.");
                    nextTime = REQUEST_INTERVAL;
                }
            } else {
                Log.d(TAG, "Rewarded video not fill.");
                nextTime = NO_DATA_REQUEST_INTERVAL;
            }

        } else if (response.getCode() <= MAX_RESPONSE_CODE) {
            nextTime = REQUEST_INTERVAL;
        }
        Log.d(TAG, "Rewarded video load completed. code is " + response.getCode());
        return nextTime;
    }

    @Override
    protected void onDownloadSuccess(DownloadItem downloadItem) {
        Log.d(TAG, "Rewarded video fetch success.");
        if (mListener != null) {
            // Iterating from the end lets a listener remove itself during its callback without
            // shifting the listeners still to be called.
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoLoadSuccess();
            }
        }
    }

    @Override
    public void dispatchPlayerStarted(Activity activity, UICampaign uiCampaign, String ua) {
        if (uiCampaign instanceof Campaign) {
            mAdReportApi.reportImpression((Campaign) uiCampaign, ua);
        }
        Log.d(TAG, "Rewarded video started.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoStarted();
            }
        }
    }

    @Override
    public void dispatchPlayerCompleted(Activity activity, UICampaign uiCampaign) {
        Log.d(TAG, "Rewarded video completed.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoCompleted();
            }
        }
    }

    @Override
    public void dispatchPlayerClicked(Activity activity, UICampaign uiCampaign) {
        if (uiCampaign instanceof Campaign) {
            onClickMedia((Campaign) uiCampaign, activity);
        }
        Log.d(TAG, "Rewarded video clicked.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoClicked();
            }
        }
    }

    @Override
    public void dispatchPlayerClosed(UICampaign uiCampaign) {
        // A reload starts before the listeners hear about the close, so new campaigns are already
        // being fetched.
        loadInternal();
        Log.d(TAG, "Rewarded video closed.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onRewardedVideoClosed();
            }
        }
    }

    @Override
    public void dispatchPlayerError(Activity activity, UICampaign uiCampaign, String message, boolean shouldClearCache) {
        mAdReportApi.log("PlayerError", message);
        // With shouldClearCache, the campaign's downloaded media is also cleared through
        // DownloadManager, so it is not used again.
        if (shouldClearCache) {
            if (uiCampaign instanceof Campaign) {
                DownloadManager.clear(((Campaign) uiCampaign).getMedia());
            }
        }
    }
}
