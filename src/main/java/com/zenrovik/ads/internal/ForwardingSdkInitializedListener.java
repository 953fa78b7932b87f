/*
 * Wraps another init listener and passes onInitialized on to it. A subclass can override
 * onInitialized to add steps and still reach the wrapped listener through super or
 * getOriginListener.
 */
package com.zenrovik.ads.internal;

import com.zenrovik.ads.SdkInitializedListener;

/**
 * A listener built on another one, which it tells by default.
 */
public class ForwardingSdkInitializedListener implements SdkInitializedListener {

    private final SdkInitializedListener mOriginListener;

    public ForwardingSdkInitializedListener(SdkInitializedListener originListener) {
        mOriginListener = originListener;
    }

    public SdkInitializedListener getOriginListener() {
        return mOriginListener;
    }

    @Override
    public void onInitialized() {
        // A null wrapped listener is allowed; the call then does nothing.
        if (mOriginListener != null) {
            mOriginListener.onInitialized();
        }
    }
}
