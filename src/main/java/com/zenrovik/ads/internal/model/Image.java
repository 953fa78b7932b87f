package com.zenrovik.ads.internal.model;

public class Image extends DownloadItem {
    private final String source;

    public Image(String source) {
        this.source = source;
    }

    @Override
    public String getSource() {
        return source;
    }
}
