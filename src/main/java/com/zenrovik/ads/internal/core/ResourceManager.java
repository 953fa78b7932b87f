/*
 * Process-wide singleton that starts the SDK, keeps shared state and routes ad events. init starts
 * the advertising-id lookup, setup steps, the webview cache and the sweep of old cached files. Ad
 * loaders feed it the server time and country from their responses. Downloads are started with
 * mHandler, a main-looper handler whose handleMessage acts on finished downloads: it fills
 * registered ImageViews or starts an APK install. Player events are forwarded to Interstitial when
 * the campaign's UI type is 2 and to RewardedVideo otherwise. A close event also tears down the
 * shared preload webview.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.ForwardingSdkInitializedListener;
import com.zenrovik.ads.internal.IPreconditions;
import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptor;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptorInst;
import com.zenrovik.ads.internal.cache.WudiPre;
import com.zenrovik.ads.internal.image.Transformation;
import com.zenrovik.ads.internal.model.Apk;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.Image;
import com.zenrovik.ads.internal.model.UICampaign;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class ResourceManager implements SdkInitializer, AdEventApi, Handler.Callback {

    private static final String TAG = "ResourceManager";

    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int before being widened to
     * long.
     */
    private static final long SDK_DATA_CACHE_TIME = 3 * 24 * 60 * 60 * 1000;  // 缓存3天 ; 单位是 毫秒

    private ResourceApiWrapper mResourceApi;
    private CacheWebView mCacheWebView;

    /**
     * Bound to the main looper so download results and the caller's init listener run on the UI
     * thread, where ImageViews may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Pending image loads: each Image maps to the view that asked for it. The reference is weak so
     * a destroyed view can still be collected while its download runs.
     */
    private final Map<Image, WeakReference<ImageView>> images = new ArrayMap<Image, WeakReference<ImageView>>();

    private String country;

    /**
     * Server seconds minus device uptime seconds at fetch time; 0 until the first response, which
     * makes getServerTime use the wall clock.
     */
    private long serverTimeOffset;

    public static ResourceManager getInstance() {
        return Holder.sInstance;
    }

    private ResourceManager() {
    }

    /**
     * The advertising-id lookup runs on DownloadManager.executors, off the main thread, unless the
     * id is already known. When it finishes, or at once on a worker when the id is known, SDK-side
     * setup runs on that worker and the caller's listener is reposted to the
     * main looper. The webview cache and the expired-file sweep are started without waiting for
     * the lookup.
     */
    public void init(final Context context, final SdkInitializedListener listener) {
        // Wraps the caller's listener so SDK-side setup runs on the worker thread first, and only
        // then is the original listener handed to the main looper.
        final SdkInitializedListener initializedListener = new ForwardingSdkInitializedListener(listener) {
            @Override
            public void onInitialized() {
                ResourceManager.this.onInitialized();
                // 594176: sdk 初始化完成，在主线程回调原始 listener
                mHandler.sendMessage(Message.obtain(mHandler, 594176, getOriginListener()));
            }
        };
        if (TextUtils.isEmpty(AdvertisingId.Holder.getAdvertisingTrackingId())) {
            asyncInitAdvertisingId(initializedListener);
        } else {
            DownloadManager.executors.submit(new Runnable() {
                @Override
                public void run() {
                    initializedListener.onInitialized();
                }
            });
        }
        // 初始化 webView cache
        WebViewCacheInterceptorInst.getInstance().init(new WebViewCacheInterceptor.Builder(context));
        // 处理 过期sdk缓存数据 清理任务
        dealClearSdkDataTask();
    }

    // 处理 过期sdk缓存数据 清理任务
    private void dealClearSdkDataTask() {
        Utils.safeRun(new Runnable() {
            @Override
            public void run() {
                // Only the "wudi_ad" subtree of the app cache dir is swept.
                File rootCacheDir = new File(WudiAd.getContext().getCacheDir(), "wudi_ad");
                if (rootCacheDir.exists() && rootCacheDir.isDirectory()) {
                    // 缓存存在，进行数据清理，只是清除文件，不要文件夹
                    clearDir(rootCacheDir);
                }

            }
        });
    }

    /**
     * Recurses into subdirectories but deletes only regular files older than SDK_DATA_CACHE_TIME.
     * Directories, even emptied ones, are kept. A null or non-directory argument, or an unreadable
     * listing, does nothing.
     */
    private void clearDir(File fileDir) {
        if (fileDir == null || !fileDir.exists() || !fileDir.isDirectory()) {
            return;
        }
        File[] files = fileDir.listFiles();
        if (files == null) {
            return;
        }
        // 做删除操作
        for (File item : files) {
            if (item == null || !item.exists()) {
                continue;
            }
            if (item.isFile()) {
                long lastModified = item.lastModified();
                long nowTime = System.currentTimeMillis();
                // 小于3天，则不删除
                if (nowTime - lastModified > SDK_DATA_CACHE_TIME) {
                    item.delete();
                }
            } else if (item.isDirectory()) {
                clearDir(item);
            }
        }
    }


    private void asyncInitAdvertisingId(final SdkInitializedListener listener) {
        DownloadManager.executors.submit(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker until the id is resolved, so onInitialized below sees the id
                // set.
                AdvertisingId.Holder.create();
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        });
    }

    private void onCheckVersionChanged() {
        WudiPre.getVersion();
    }

    public void setResourceApi(ResourceApiWrapper resourceApi) {
        mResourceApi = resourceApi;
    }

    //     获取 ResourceApiWrapper
    public ResourceApi getResourceApi() {
        return mResourceApi;
    }

    public void setCountry(String ipCountry) {
        if (!TextUtils.equals(ipCountry, country)) {
            Log.d(TAG, "County code is " + ipCountry);
        }
        country = ipCountry;
    }

    /**
     * A forced country from WudiAd wins. Otherwise the country from the last server response is
     * used, with an empty string reported as null. newCall in RewardedVideo relies on null to
     * decide whether to send device info instead of a country.
     */
    public String getCountry() {
        String forceCountry = WudiAd.getForceCountry();
        if (TextUtils.isEmpty(forceCountry)) {
            forceCountry = TextUtils.isEmpty(country) ? null : country;
        }
        return forceCountry;
    }

    private void onInitialized() {
        Log.d(TAG, "WudiAds Initialized");
        onCheckVersionChanged();
        // Runs on the executor thread that finished init, not on the main thread.
        Reporter reporter = new Reporter();
        reporter.register();
        reporter.deviceAppCheck();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message is reported as handled by returning true, whatever its what value or
        // payload.
        switch (msg.what) {
            // sdk 初始化完成
            case 594176: {
                if (msg.obj instanceof SdkInitializedListener) {
                    ((SdkInitializedListener) msg.obj).onInitialized();
                }
            }
            // 下载成功
            case 594177: {
                if (msg.obj instanceof DownloadItem) {
                    dealDownloadSuccess((DownloadItem) msg.obj);
                }
            }
            break;
            // 下载
            case 594180: {
                if (msg.obj instanceof DownloadItem) {
                    download((DownloadItem) msg.obj);
                }
            }
            break;
            default:
                break;
        }
        return true;
    }

    private void dealDownloadSuccess(DownloadItem downloadItem) {
        // Every pending entry whose Image has the same source gets the downloaded file. The entry
        // is removed even when its view has already been collected, so the map does not keep dead
        // entries.
        if (downloadItem instanceof Image) {
            String source = ((Image) downloadItem).getSource();
            Iterator<Map.Entry<Image, WeakReference<ImageView>>> it = images.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Image, WeakReference<ImageView>> item = it.next();
                if (item != null) {
                    Image image = item.getKey();
                    if (image != null && TextUtils.equals(image.getSource(), source)) {
                        WeakReference<ImageView> weakReference = item.getValue();
                        if (weakReference != null && weakReference.get() != null) {
                            setImageViewSource(weakReference.get(), downloadItem.getStoragePath());
                        }
                        it.remove();
                    }
                }
            }

        } else if (downloadItem instanceof Apk) {
            Context context = WudiAd.getContext();
            if (context != null) {
                ResourceApi resourceApi = getResourceApi();
                if (resourceApi != null) {
                    // getResourceApi returns this same field, so the null check above guards this
                    // call.
                    mResourceApi.launchAppInstaller(downloadItem);
                }
            }
        }
    }

    //    返回参数，设置服务器时间
    public void onServerTimeFetched(long serverTime) {
        // Example: if the server reports 1,000,000 s while the device has been up for 500 s, the
        // offset is 999,500. Sixty seconds later getServerTime returns 1,000,060. Uptime is used
        // so changes to the device clock do not shift it.
        serverTimeOffset = serverTime - SystemClock.elapsedRealtime() / 1000;
    }

    //    获取服务器时间
    public long getServerTime() {
        // An offset that is 0 or negative falls back to the device wall clock in seconds.
        return serverTimeOffset > 0 ? SystemClock.elapsedRealtime() / 1000 + serverTimeOffset : (System.currentTimeMillis() / 1000);
    }

    //   获取服务器的日期 年月日
    public long getServerDate() {
        long serverTime = getServerTime();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(serverTime * 1000);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        return year * 10000 + month * 100 + day;
    }

    /**
     * Passing mHandler makes finished items come back through handleMessage, where 594177 routes
     * them to dealDownloadSuccess.
     */
    public void download(DownloadItem downloadItem) {
        DownloadManager.download(downloadItem, mHandler);
    }

    /**
     * Fetches the end card and icon ahead of display. Nothing is registered in images, so no view
     * is filled when they finish.
     */
    public void preloadImage(Campaign campaign) {
        final Context context = WudiAd.getContext();
        if (context == null || campaign == null || campaign.getMedia() == null) {
            return ;
        }
        DownloadManager.download(new Image(campaign.getMedia().getEnd_card()), mHandler);
        DownloadManager.download(new Image(campaign.getMedia().getIcon()), mHandler);
    }

    public void loadImage(ImageView imageView, String src) {
        Image image = new Image(src);
        // Only sources that IPreconditions accepts for the download service are queued. Others
        // leave the view untouched.
        if (IPreconditions.isDownloadServiceSource(image)) {
            images.put(image, new WeakReference<ImageView>(imageView));
            DownloadManager.download(image, mHandler);
        }
    }

    //    代表数据已经采集
    public boolean isAgeCollected() {
        return WudiPre.isAgeCollected();
    }

    /**
     * Decodes the file, then applies a Transformation if one is stored as the view's tag. On
     * OutOfMemoryError the partly built bitmap is recycled; any other failure is only logged.
     */
    private static void setImageViewSource(ImageView target, String path) {
        if (target != null) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(path, opts);
                Object tag = target.getTag();
                if (bitmap != null && tag instanceof Transformation) {
                    bitmap = ((Transformation) tag).transform(bitmap);
                }

                if (bitmap != null) {
                    target.setImageBitmap(bitmap);
                }
            } catch (OutOfMemoryError oom) {
                Log.printStackTrace(oom);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Throwable e) {
                Log.printStackTrace(e);
            }
        }
    }

    public void preload(Context context, String url) {
        if (context != null && URLUtil.isValidUrl(url)) {
            // Uses the application context so the long-lived cached webview does not hold an
            // Activity.
            mCacheWebView = getCacheWebView(context.getApplicationContext());
            if (mCacheWebView != null) {
                mCacheWebView.loadUrl(url);
            }
        }
    }

    public CacheWebView getCacheWebView(Context context) {
        // Created once and reused. Later calls ignore their context until releaseCacheWebView
        // clears the field.
        if (mCacheWebView == null) {
            mCacheWebView = new CacheWebView(context);
        }
        return mCacheWebView;
    }

    /**
     * Blanks the page, clears history and detaches the webview before destroy. The finally block
     * always drops the reference, even if teardown throws, so the next getCacheWebView builds a
     * new one.
     */
    public void releaseCacheWebView() {
        if (mCacheWebView != null) {
            try {
                mCacheWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                mCacheWebView.clearHistory();
                Views.removeFromParent(mCacheWebView);
                mCacheWebView.destroy();
            } catch (Throwable e) {
                Log.printStackTrace(e);
            } finally {
                mCacheWebView = null;
            }
        }
    }

    public void launchAppInstaller(Object object) {
        if (object instanceof Apk) {
            LaunchUtils.launchAppInstaller((Apk) object);
        }
    }

    public void reportAge(boolean ageCollected) {
        Reporter reporter = new Reporter();
        reporter.reportAge(ageCollected);
    }

    @Override
    public void dispatchPlayerStarted(Activity activity, UICampaign uiCampaign, String ua) {
        if (uiCampaign != null) {
            // UI type 2 goes to Interstitial; any other type, including unknown ones, goes to
            // RewardedVideo. The other dispatch methods below use the same rule.
            if (uiCampaign.getUIType() == 2) {
                Interstitial.getInstance().dispatchPlayerStarted(activity, uiCampaign, ua);
            } else {
                RewardedVideo.getInstance().dispatchPlayerStarted(activity, uiCampaign, ua);
            }
        }
    }

    @Override
    public void dispatchPlayerCompleted(Activity activity, UICampaign uiCampaign) {
        if (uiCampaign != null) {
            if (uiCampaign.getUIType() == 2) {
                Interstitial.getInstance().dispatchPlayerCompleted(activity, uiCampaign);
            } else {
                RewardedVideo.getInstance().dispatchPlayerCompleted(activity, uiCampaign);
            }
        }
    }

    @Override
    public void dispatchPlayerClicked(Activity activity, UICampaign uiCampaign) {
        if (uiCampaign != null) {
            if (uiCampaign.getUIType() == 2) {
                Interstitial.getInstance().dispatchPlayerClicked(activity, uiCampaign);
            } else {
                RewardedVideo.getInstance().dispatchPlayerClicked(activity, uiCampaign);
            }
        }
    }

    @Override
    public void dispatchPlayerClosed(UICampaign uiCampaign) {
        if (uiCampaign != null) {
            if (uiCampaign.getUIType() == 2) {
                Interstitial.getInstance().dispatchPlayerClosed(uiCampaign);
            } else {
                RewardedVideo.getInstance().dispatchPlayerClosed(uiCampaign);
            }
            // Closing any ad also destroys the shared preload webview, so the next preload starts
            // from a new instance.
            releaseCacheWebView();
        }
    }

    @Override
    public void dispatchPlayerError(Activity activity, UICampaign uiCampaign, String message, boolean shouldClearCache) {
        if (uiCampaign != null) {
            if (uiCampaign.getUIType() == 2) {
                Interstitial.getInstance().dispatchPlayerError(activity, uiCampaign, message, shouldClearCache);
            } else {
                RewardedVideo.getInstance().dispatchPlayerError(activity, uiCampaign, message, shouldClearCache);
            }
        }
    }

    private static final class Holder {
        /**
         * Created the first time Holder is touched, i.e. on the first getInstance call, under the
         * JVM's class-initialization locking.
         */
        private static final ResourceManager sInstance = new ResourceManager();
    }
}
