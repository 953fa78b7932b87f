/*
 * A one-method callback interface, so it can be passed as an anonymous class or wrapped by a
 * forwarding listener.
 */
package com.zenrovik.ads;

/**
 * Told on the main thread once {@link WudiAd#init} has finished.
 */
public interface SdkInitializedListener {
    void onInitialized();
}
