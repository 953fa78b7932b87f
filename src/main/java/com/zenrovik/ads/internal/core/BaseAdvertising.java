package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.model.AdvancedBiddingData;
import com.zenrovik.ads.internal.model.Apk;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.Media;
import com.zenrovik.ads.internal.model.RetryDownloadItemWrapper;
import com.zenrovik.ads.internal.model.ServerModel;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base for one ad type: it fetches a campaign list through Retrofit, schedules retries on a
 * main-looper Handler, and routes media download results back through that same Handler.
 */
public abstract class BaseAdvertising<T> implements Advertising, Handler.Callback, Callback<T> {

    static final long MAX_RESPONSE_CODE = 10000L;
    static final long NO_DATA_REQUEST_INTERVAL = 120000L;
    static final long REQUEST_INTERVAL = 60000L;

    private static final String TAG = "BaseAdvertising";

    private AdvancedBiddingData mABData;

    protected final AdReportApi mAdReportApi;

    /**
     * Bound to the main looper, so retry and download messages are always handled on the main
     * thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), this);
    private boolean loading;

    private boolean abDataLoading;

    protected final Callback<ServerModel<AdvancedBiddingData>> mABDataCallback
            = new Callback<ServerModel<AdvancedBiddingData>>() {
        @Override
        public void onResponse(Call<ServerModel<AdvancedBiddingData>> call, Response<ServerModel<AdvancedBiddingData>> response) {
            AdvancedBiddingData data = null;
            if (response.isSuccessful()) {
                ServerModel<AdvancedBiddingData> model = response.body();
                // Only code 0 yields data. Any other code, an HTTP error or a failure leaves
                // mABData null, so a later caller can start loadABData again.
                if (model != null && model.getCode() == 0) {
                    data = model.getData();
                }
            }
            setABData(data);
        }

        @Override
        public void onFailure(Call<ServerModel<AdvancedBiddingData>> call, Throwable t) {
            setABData(null);
        }
    };

    public BaseAdvertising(AdReportApi adReportApi) {
        mAdReportApi = adReportApi;
        loadABData();
    }

    protected final void loadABData() {
        // Prevents overlapping AB requests. setABData clears the flag however the request ends.
        if (!abDataLoading) {
            abDataLoading = true;
            onLoadABData();
        }
    }

    protected final void setABData(AdvancedBiddingData data) {
        mABData = data;
        abDataLoading = false;
    }

    protected final AdvancedBiddingData getABData() {
        return mABData;
    }

    protected boolean isBiddingCampaign(Campaign campaign) {
        return campaign != null && campaign.getIs_bidding() == 1;
    }

    /**
     * use the method in sub-class to load ab testing data.
     */
    protected abstract void onLoadABData();

    @Override
    public void load() {
        // loading stays true after the call finishes and only loadInternal resets it, so a
        // subclass can use isLoading to reject repeated public load calls.
        loading = true;
        Call<T> call = newCall();
        // A Call can be enqueued only once. A null call from newCall just leaves loading true.
        if (call != null && !call.isExecuted() && !call.isCanceled()) {
            call.enqueue(this);
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Internal reload path for retries and invalid campaigns. It clears loading first so the
     * subclass guard in load does not reject it.
     */
    public void loadInternal() {
        loading = false;
        load();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // This is the message posted by delayRetry.
            case 594183:
                loadInternal();
                return true;

            case 594177:
                if (msg.obj instanceof DownloadItem) {
                    dealDownloadSuccess((DownloadItem) msg.obj);
                    return true;
                }
                break;

            case 594180:
                if (msg.obj instanceof DownloadItem) {
                    download((DownloadItem) msg.obj);
                }
                break;
        }
        return false;
    }

    protected abstract Call<T> newCall();

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        T model = response.body();
        if (response.isSuccessful() && model != null) {
            // A returned delay of 0 or less means no follow-up request is scheduled.
            long retry = onResponse(model);
            if (retry > 0) {
                delayRetry(retry);
            }
        } else {
            ResponseBody error = response.errorBody();
            if (error != null) {
                try {
                    Log.d(TAG, String.format("ErrorBody is:%s", error.string()));
                } catch (Throwable tr) {
                    Log.printStackTrace(tr);
                }
            }
            // HTTP errors and empty bodies always retry after REQUEST_INTERVAL, 60000 ms, which is
            // one minute.
            delayRetry(REQUEST_INTERVAL);
        }
    }

    /**
     * Handles the model result.
     *
     * @return retry after millis.
     */
    protected abstract long onResponse(T model);

    private void delayRetry(long delay) {
        mHandler.sendMessageDelayed(Message.obtain(mHandler, 594183), delay);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.printStackTrace(t);
        delayRetry(REQUEST_INTERVAL);
    }

    /**
     * Retry wrappers are unwrapped recursively until a Media is reached. Other item types are
     * ignored.
     */
    private void dealDownloadSuccess(DownloadItem downloadItem) {
        if (downloadItem instanceof Media) {
            onDownloadSuccess(downloadItem);
        } else if (downloadItem instanceof RetryDownloadItemWrapper) {
            dealDownloadSuccess(((RetryDownloadItemWrapper)
                    downloadItem).getOrigin());
        }
    }

    protected abstract void onDownloadSuccess(DownloadItem downloadItem);

    protected void download(DownloadItem downloadItem) {
        // DownloadManager reports back through mHandler, so the result arrives in handleMessage.
        DownloadManager.download(downloadItem, mHandler);
    }

    public void onClickMedia(Campaign campaign, Activity context) {
        // track_type "1" or "2" opens the landing page directly. Otherwise is_redirect "1" goes
        // through the web view, and anything else opens the store listing.
        if (TextUtils.equals("1", campaign.getTrack_type()) || TextUtils.equals("2",
                campaign.getTrack_type())) {
            onClickMediaV3(campaign, context);
        } else {
            if ("1".equalsIgnoreCase(campaign.getIs_redirect())) {
                onClickMediaV1(campaign, context);
            } else {
                onClickMediaV2(campaign, context);
            }
        }
    }

    private void onClickMediaV3(Campaign campaign, Activity context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse(campaign.getLand_page()));
            context.startActivity(intent);
        } catch (Throwable tr) {
            Log.printStackTrace(tr);
        }
        // The click is reported even when no activity could open the landing page.
        mAdReportApi.reportClick(campaign);
    }

    private void onClickMediaV1(Campaign campaign, Activity context) {

        // This path reports no click. A null clickedUri means nothing is opened.
        Uri clickedUri = ApiManager.getInstance().getClickedUri(
                String.valueOf(campaign.getSub_task_id()), ResourceManager.getInstance().getCountry());
        if (clickedUri != null) {
            Intent intent = new Intent(context, WebViewActivity.class);
            try {
                intent.setData(clickedUri);
                context.startActivity(intent);
            } catch (Throwable tr) {
                Log.printStackTrace(tr);
            }
        }
    }

    private void onClickMediaChinaV1(Campaign campaign, Activity context) {
        Apk apk = new Apk(campaign.getDownload_url());

        if (DownloadManager.isDownloading(apk)) {
            Views.toast("应用已经在下载了");
        } else {
            ResourceManager.getInstance().download(apk);
            mAdReportApi.reportClick(campaign);
        }
    }

    private void onClickMediaV2(Campaign campaign, Activity context) {
        LaunchUtils.launchGooglePlayAppDetail(context, campaign.getBundle_id());
        mAdReportApi.reportClick(campaign);
    }
}
