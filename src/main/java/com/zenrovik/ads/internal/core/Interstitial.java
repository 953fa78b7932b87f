package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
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
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * Single interstitial source. It caches campaigns from the server list, picks one at random on
 * request, and relays player events to registered listeners.
 */
public class Interstitial extends BaseAdvertising<ServerModel<ServerModel.Data<List<Campaign>>>>
        implements WudiInterstitial, AdEventApi {

    private static final String TAG = "Interstitial";

    private int group;
    /**
     * Holds campaigns whose media download was started. onResponse fills it, load clears it, and a
     * campaign is removed once shown.
     */
    private final List<Campaign> mCachingCampaign = Collections.synchronizedList(new ArrayList<>());

    private Campaign mCampaign;
    private static volatile Interstitial sInstance;

    private List<WudiInterstitialListener> mListener;

    private double biddingEcpm;

    /**
     * Lazily creates the single instance, which reports through an InterstitialReporter.
     */
    public static Interstitial getInstance() {
        if (sInstance == null) {
            synchronized (Interstitial.class) {
                if (sInstance == null) {
                    sInstance = new Interstitial(new InterstitialReporter());
                }
            }
        }

        return sInstance;
    }

    public Interstitial(AdReportApi adReportApi) {
        super(adReportApi);
    }

    @Override
    protected void onLoadABData() {
        ApiManager.getInstance().getService().getInterstitialABData().enqueue(mABDataCallback);
    }

    @Override
    public boolean hasInterstitial() {
        // Once chosen, mCampaign is kept until it is shown or cleared by load, so repeated calls
        // return the same campaign.
        boolean ret = false;
        if (mCampaign != null) {
            if (mCampaign.isValid()) {
                ret = true;
            } else {
                // An invalid chosen campaign triggers a fresh request instead of falling back to
                // another cached one.
                loadInternal();
            }
        } else {
            try {
                List<Campaign> playableCampaigns = new ArrayList<>();
                for (Campaign campaign : new ArrayList<>(mCachingCampaign)) {
                    if (campaign != null && campaign.isPlayable()) {
                        playableCampaigns.add(campaign);
                    }
                }
                int count = playableCampaigns.size();
                ret = count > 0;
                // Random pick among playable campaigns. With three playable, the index is 0 to 2.
                mCampaign = ret ? playableCampaigns.get(new Random().nextInt(count)) : null;
                if (mCampaign != null && !mCampaign.isValid()) {
                    ret = false;
                    loadInternal();
                }
            } catch (Throwable tr) {
                Log.printStackTrace(tr);
            }
        }
        return ret;
    }

    @Override
    public boolean hasInterstitial(double bidFor1000Impression) {
        Log.d(TAG, "WudiAds Interstitial bidding: " + bidFor1000Impression);
        // An already chosen campaign counts only if it is a bidding campaign. Otherwise the cache
        // is searched against the bid.
        boolean ret = hasInterstitial() && isBiddingCampaign(mCampaign);

        // Bids of zero or less skip the search and keep the result above.
        if (!(bidFor1000Impression <= 0) && !ret) {
            try {
                List<Campaign> playable = new ArrayList<>();
                Campaign reportLoss = null;
                for (Campaign campaign : new ArrayList<>(mCachingCampaign)) {
                    if (campaign != null && campaign.isPlayable()) {

                        if (campaign.bidding(bidFor1000Impression)) {
                            playable.add(campaign);
                        }

                        // Keeps the campaign that wins campaign.bidding against the previous
                        // candidate, starting from null. It is reported as a loss only when no
                        // campaign meets the bid.
                        if (campaign.bidding(reportLoss)) {
                            reportLoss = campaign;
                        }
                    }
                }

                int count = playable.size();
                ret = count > 0;
                mCampaign = ret ? playable.get(new Random().nextInt(count)) : null;
                if (mCampaign != null) {
                    if (mCampaign.isValid()) {
                        // Stored so showInterstitial can report the win at this bid and then reset
                        // it to 0.
                        this.biddingEcpm = bidFor1000Impression;
                    } else {
                        ret = false;
                        loadInternal();
                    }
                } else {
                    if (reportLoss != null) {
                        mAdReportApi.reportBidding(reportLoss,
                                String.valueOf(bidFor1000Impression), false);
                    }
                }
            } catch (Throwable tr) {
                Log.printStackTrace(tr);
            }
        }

        return ret;
    }

    @Override
    public boolean hasInterstitial(String ad_source, String ad_format) {
        Log.d(TAG, "WudiAds Interstitial bidding: ad_source = ", ad_source, ",ad_format = ", ad_format);

        AdvancedBiddingData abData = getABData();
        boolean ret = hasInterstitial() && isBiddingCampaign(mCampaign);
        // With no AB data yet, a fetch is started and the plain result is returned.
        if (abData == null) {
            loadABData();
        } else {
            if (!ret) {
                boolean chance = abData.hasChance();
                if (chance) {
                    // A format with no data gives false even when there is a chance.
                    AdvancedBiddingData.ABListData data = abData.getFormatData(ad_format);
                    ret = data != null;
                    if (ret) {
                        ret = hasInterstitial(data.getWorth());
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public boolean hasInterstitial(JSONObject abILRDData) {
        boolean ret = hasInterstitial() && isBiddingCampaign(mCampaign);
        if (abILRDData != null) {
            String adgroup_type = abILRDData.optString("adgroup_type");
            double worth = abILRDData.optDouble("publisher_revenue", -1);
            String placement_id = abILRDData.optString("network_placement_id");
            // Advanced-bidding impressions are recognised by group type, a missing
            // publisher_revenue (default -1) and an "undisclosed" placement.
            boolean isAB = TextUtils.equals("advanced_bidding_network", adgroup_type) &&
                    (worth == -1) && TextUtils.equals("undisclosed", placement_id);
            if (isAB) {
                ret = hasInterstitial(abILRDData.optString("network_name"), abILRDData.optString("adunit_format"));
            } else {
                // Revenue is scaled to a per-thousand bid, so 0.002 becomes 2.0. A missing revenue
                // of -1 becomes -1000, which skips the bid search.
                ret = hasInterstitial(worth * 1000);
            }
        }
        return ret;
    }

    @Override
    public boolean hasInterstitial(String abILRDData) {

        boolean ret = hasInterstitial() && isBiddingCampaign(mCampaign);
        if (abILRDData != null) {
            try {
                JSONObject data = new JSONObject(abILRDData);
                // Text that is not JSON keeps the result computed before parsing.
                ret = hasInterstitial(data);
            } catch (Throwable tr) {
                Log.d(TAG, "ImpressionData is not json string.");
            }
        }
        return ret;
    }

    @Override
    public void showInterstitial() {
        // Locks on the class object, the same lock getInstance uses.
        synchronized (Interstitial.class) {
            if (mCampaign == null) {
                hasInterstitial();
            }

            if (mCampaign != null) {
                if (mCampaign.isValid()) {
                    if (biddingEcpm > 0) {
                        mAdReportApi.reportBidding(mCampaign,
                                String.valueOf(biddingEcpm), true);
                        biddingEcpm = 0;
                    }
                    // Playback is posted to the main thread, and the campaign leaves the cache so
                    // it cannot be picked again.
                    mHandler.post(new PlayRun(mCampaign, group));
                    mCachingCampaign.remove(mCampaign);
                    mCampaign = null;
                } else {
                    // For an invalid campaign nothing is shown, and a new list request starts.
                    loadInternal();
                }
            }
        }
    }

    @Override
    public void addInterstitialListener(WudiInterstitialListener listener) {
        if (mListener == null) {
            mListener = Collections.synchronizedList(new ArrayList<>());
        }

        // A listener that is already registered is not added twice.
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    @Override
    public void removeInterstitialListener(WudiInterstitialListener listener) {
        if (mListener != null) {
            mListener.remove(listener);
        }
    }

    @Override
    public void load() {
        if (WudiAd.isSdkInitialized()) {
            if (!isLoading()) {

                // Clears the chosen campaign and its bid, any pending retry and the cache before the
                // new request, so old campaigns never mix with the new list.
                mCampaign = null;
                biddingEcpm = 0;
                mHandler.removeMessages(594183);
                mCachingCampaign.clear();
                super.load();
            } else {
                Log.e(TAG, "[WudiInterstitial.loadInterstitial()] can only be called once.");
            }
        } else {
            Log.e(TAG, "Sdk not Initialized, Can not loadInterstitial!");
        }
    }

    @Override
    protected Call<ServerModel<ServerModel.Data<List<Campaign>>>> newCall() {
        String country = ResourceManager.getInstance().getCountry();
        // With a known country, flag 1 is sent without device info. Otherwise flag 0 is sent with
        // device info.
        return ApiManager.getInstance().getService().getInterstitialList(
                country == null ? 0 : 1, country, country == null ? Utils.getDeviceInfo() : null,
                AdvertisingId.Holder.getIMEI());
    }

    @Override
    protected long onResponse(ServerModel<ServerModel.Data<List<Campaign>>> responseModel) {

        long retry = 0;

        if (responseModel.getCode() == 0) {
            ResourceManager resourceManager = ResourceManager.getInstance();
            // Server time and country are stored from every code-0 response, even one with no
            // videos.
            resourceManager.onServerTimeFetched(responseModel.getTime());
            resourceManager.setCountry(responseModel.getCountry());
            List<Campaign> videos = null;
            ServerModel.Data<List<Campaign>> data = responseModel.getData();
            if (data != null) {
                videos = data.getVideos();
            }

            int size = videos == null ? 0 : videos.size();
            if (size > 0) {
                // data is non-null here, because size > 0 requires videos taken from it.
                group = data.getGroup();
                List<Campaign> installedCampaigns = new ArrayList<>();
                Iterator<Campaign> iterator = videos.iterator();
                while (iterator.hasNext()) {
                    Campaign campaign = iterator.next();
                    // Campaigns without media are dropped without a report.
                    if (campaign.getMedia() != null) {
                        if (LaunchUtils.isInstall(campaign.getBundle_id())) {
                            // 过滤已安装的广告，并上报
                            installedCampaigns.add(campaign);
                        } else {
                            mCachingCampaign.add(campaign);
                            download(campaign.getMedia());
                        }
                    }
                }

                if (installedCampaigns.size() > 0) {
                    mAdReportApi.reportDislike(installedCampaigns);
                }

                // If every campaign was installed or had no media, the request is retried after
                // one minute.
                if (mCachingCampaign.size() == 0) {
                    Log.d(TAG, "Interstitial not fill.");
                    retry = REQUEST_INTERVAL;
                }
            } else {
                Log.d(TAG, "Interstitial not fill.");
                // An empty list waits longer: 120000 ms, two minutes.
                retry = NO_DATA_REQUEST_INTERVAL;
            }
        } else if (responseModel.getCode() <= MAX_RESPONSE_CODE) {
            // Codes above MAX_RESPONSE_CODE return 0, so no retry is scheduled for them.
            retry = REQUEST_INTERVAL;
        }

        Log.d(TAG, "Interstitial load completed. code is " + responseModel.getCode());
        return retry;
    }

    @Override
    protected void onDownloadSuccess(DownloadItem downloadItem) {
        Log.d(TAG, "Interstitial fetch success.");
        if (mListener != null) {
            // Iterates backwards so a listener that removes itself during its callback does not
            // cause another to be skipped.
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialLoadSuccess();
            }
        }
    }

    @Override
    public void dispatchPlayerStarted(Activity context, UICampaign uiCampaign, String ua) {
        if (uiCampaign instanceof Campaign) {
            // The impression is reported before the listeners are told.
            mAdReportApi.reportImpression((Campaign) uiCampaign, ua);
        }

        Log.d(TAG, "Interstitial started.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialStarted();
            }
        }
    }

    @Override
    public void dispatchPlayerCompleted(Activity context, UICampaign uiCampaign) {
        Log.d(TAG, "Interstitial completed.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialCompleted();
            }
        }
    }

    @Override
    public void dispatchPlayerClicked(Activity context, UICampaign uiCampaign) {
        if (uiCampaign instanceof Campaign) {
            onClickMedia((Campaign) uiCampaign, context);
        }

        Log.d(TAG, "Interstitial clicked.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialClicked();
            }
        }
    }

    @Override
    public void dispatchPlayerClosed(UICampaign uiCampaign) {
        // Closing requests a fresh list right away, which also clears the cache.
        loadInternal();

        Log.d(TAG, "Interstitial closed.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialClosed();
            }
        }
    }

    @Override
    public void dispatchPlayerError(Activity activity, UICampaign campaign, String msg, boolean downloadError) {
        mAdReportApi.log("PlayerError", msg);
        if (downloadError) {
            if (campaign instanceof Campaign) {
                // Only download errors clear the cached media. Other errors are only logged.
                DownloadManager.clear(((Campaign) campaign).getMedia());
            }
        }
    }

}
