/*
 * Keeps the SDK's process-wide state: the application context, whether init has completed, and a
 * country override. init wires a ResourceApiWrapper into the ResourceManager singleton and then
 * starts it. The initialized flag is flipped before the host listener is told.
 */
package com.zenrovik.ads;

import android.content.Context;

import com.zenrovik.ads.internal.core.ResourceApiWrapper;
import com.zenrovik.ads.internal.core.ResourceManager;

/**
 * The SDK's entry point: the host app calls {@link #init} once, then loads and shows ads through
 * Interstitial and RewardedVideo.
 */
public final class WudiAd {

    private static Context sContext;
    private static volatile boolean sSdkInitialized;
    private static String sForceCountry;

    private WudiAd() {
    }

    public static void init(Context context, final SdkInitializedListener listener) {
        // The application context is kept instead of the given one, so a passed Activity is not
        // held for the life of the process.
        sContext = context.getApplicationContext();
        ResourceManager resourceManager = ResourceManager.getInstance();
        resourceManager.setResourceApi(new ResourceApiWrapper(resourceManager));
        resourceManager.init(sContext, new SdkInitializedListener() {
            @Override
            public void onInitialized() {
                // Set before the host listener runs, so isSdkInitialized is already true inside
                // its onInitialized. A null listener is allowed.
                sSdkInitialized = true;
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sSdkInitialized;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getForceCountry() {
        return sForceCountry;
    }

    /**
     * A country set here is sent with every list request instead of the one the server found.
     */
    public static void setForceCountry(String country) {
        sForceCountry = country;
    }
}
