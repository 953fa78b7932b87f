package com.zenrovik.ads.internal.model;

/**
 * Another try at a download that failed; it stores where its origin does.
 */
public class RetryDownloadItemWrapper extends DownloadItem {
    private final DownloadItem origin;
    private final int retryCount;

    public RetryDownloadItemWrapper(DownloadItem origin, int retryCount) {
        this.origin = origin;
        this.retryCount = retryCount;
    }

    public DownloadItem getOrigin() {
        return origin;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String getSource() {
        return origin.getSource();
    }

    @Override
    public String getStoragePath() {
        return origin.getStoragePath();
    }
}
