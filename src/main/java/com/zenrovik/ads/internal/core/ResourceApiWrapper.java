package com.zenrovik.ads.internal.core;

/**
 * The ResourceApi that WudiAd.init registers: it hands installs to ResourceManager.
 */
public class ResourceApiWrapper implements ResourceApi {

    private final ResourceManager mResourceManager;

    public ResourceApiWrapper(ResourceManager resourceManager) {
        mResourceManager = resourceManager;
    }

    @Override
    public void launchAppInstaller(Object object) {
        mResourceManager.launchAppInstaller(object);
    }
}
