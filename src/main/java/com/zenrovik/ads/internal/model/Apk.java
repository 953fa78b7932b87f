package com.zenrovik.ads.internal.model;

public class Apk extends DownloadItem {
    private final String url;

    public Apk(String url) {
        this.url = url;
    }

    @Override
    public String getSource() {
        return url;
    }
}
