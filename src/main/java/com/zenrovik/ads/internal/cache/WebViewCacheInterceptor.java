/*
 * Serves web requests from files in the app's cache folder, each file named by the MD5 of its full
 * address. A missing file is first downloaded through DownloadManager.save, then opened as the
 * response body. Instances are made through Builder, which fixes the folder from a Context.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.core.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * A disk cache for web pages and their files: a request is served from the cache folder, and
 * fetched into it first when it isn't there.
 */
public class WebViewCacheInterceptor {

    private final File mCacheDir;

    WebViewCacheInterceptor(Builder builder) {
        mCacheDir = builder.mCacheDir;
    }

    /**
     * @return the cached answer, or null to let the WebView load the address itself
     */
    public WebResourceResponse interceptRequest(String url) {
        // Non-network addresses, such as data: or file:, are left to the WebView.
        if (!URLUtil.isNetworkUrl(url)) {
            return null;
        }
        // The whole address is hashed, query included, so addresses that differ only in their
        // query are stored apart.
        File file = new File(mCacheDir, Utils.md5(url));
        try {
            if (!file.exists()) {
                DownloadManager.save(url, file);
            }
            // The type is guessed from the address's file name: ".../logo.png" gives image/png,
            // while ".../page" gives null and falls back to text/html.
            String mimeType = URLConnection.guessContentTypeFromName(url);
            return new WebResourceResponse(mimeType == null ? "text/html" : mimeType, "UTF-8",
                    new FileInputStream(file));
        } catch (IOException e) {
            // On an I/O failure null is returned, so the WebView loads the address itself.
            Log.printStackTrace(e);
            return null;
        }
    }

    public static class Builder {
        private final File mCacheDir;

        public Builder(Context context) {
            mCacheDir = new File(context.getCacheDir(), "wudi_ad/web");
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
