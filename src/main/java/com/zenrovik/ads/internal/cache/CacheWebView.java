/*
 * A WebView with JavaScript on, whose WebViewClient sends each GET address to the shared cache
 * interceptor and lets requests with other methods load normally.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView whose GET requests go through the SDK's disk cache.
 */
public class CacheWebView extends WebView {

    public CacheWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null makes the WebView fetch the request itself, so non-GET requests
                // are never cached.
                if (!"GET".equalsIgnoreCase(request.getMethod())) {
                    return null;
                }
                // This callback runs off the UI thread, so a download made by the interceptor
                // blocks only the WebView's loader thread.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request.getUrl().toString());
            }
        });
    }
}
