package com.zenrovik.ads.internal.model;

import android.webkit.MimeTypeMap;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Utils;

import java.io.File;

/**
 * Something DownloadManager fetches: a source address, stored under {@code <cache dir>/wudi_ad/}
 * in a file named after that address.
 */
public abstract class DownloadItem {

    public abstract String getSource();

    public String getStoragePath() {
        String source = String.valueOf(getSource());
        String extension = MimeTypeMap.getFileExtensionFromUrl(source);
        File dir = new File(WudiAd.getContext().getCacheDir(), "wudi_ad");
        return new File(dir, Utils.md5(source) + (extension.isEmpty() ? "" : "." + extension)).getPath();
    }
}
