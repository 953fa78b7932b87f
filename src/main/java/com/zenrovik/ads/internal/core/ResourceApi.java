package com.zenrovik.ads.internal.core;

public interface ResourceApi {
    void launchAppInstaller(Object object);
}
