/*
 * Holds the process's one interceptor: the holder is created eagerly and empty, and init fills it.
 */
package com.zenrovik.ads.internal.cache;

import android.webkit.WebResourceResponse;

/**
 * The one WebViewCacheInterceptor, set up by the SDK's init.
 */
public final class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst sInstance = new WebViewCacheInterceptorInst();

    /**
     * Volatile because init and the WebView's request thread run on different threads.
     */
    private volatile WebViewCacheInterceptor mInterceptor;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return sInstance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        mInterceptor = builder.build();
    }

    public WebResourceResponse interceptRequest(String url) {
        // Before init, every request gets null, so the WebView loads it itself.
        return mInterceptor == null ? null : mInterceptor.interceptRequest(url);
    }
}
