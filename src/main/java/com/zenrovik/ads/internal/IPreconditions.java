/*
 * Holds static checks on model objects, here whether an image's source should go to the
 * downloader.
 */
package com.zenrovik.ads.internal;

import android.webkit.URLUtil;

import com.zenrovik.ads.internal.model.Image;

public interface IPreconditions {

    /**
     * Only http and https sources are downloaded.
     */
    static boolean isDownloadServiceSource(Image image) {
        // A null image gives false before its source is read.
        return image != null && URLUtil.isNetworkUrl(image.getSource());
    }
}
