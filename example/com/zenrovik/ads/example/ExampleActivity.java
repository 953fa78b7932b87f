/*
 * Runs the SDK from a host screen. onCreate calls WudiAd.init, and only inside its completion
 * callback does it register this activity as the listener of both ad singletons and start their
 * loads. Each load-success callback shows its ad at most once, guarded by a flag. Every other
 * callback is only printed.
 */
package com.zenrovik.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
import com.zenrovik.ads.WudiRewardedVideoListener;
import com.zenrovik.ads.internal.core.Interstitial;
import com.zenrovik.ads.internal.core.RewardedVideo;

/**
 * The host app's part: starts the SDK, loads an interstitial and a rewarded video, shows each
 * once its first load-success callback comes, and prints every callback.
 */
public class ExampleActivity extends Activity implements WudiInterstitialListener, WudiRewardedVideoListener {

    /**
     * Set just before the first interstitial is shown, so later load-success callbacks only print.
     */
    boolean interstitialShown;
    boolean rewardedVideoShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        setContentView(text);
        // The ad singletons are touched only after init has reported, so nothing loads before the
        // SDK is ready.
        WudiAd.init(this, new SdkInitializedListener() {
            @Override
            public void onInitialized() {
                print("init: SDK initialized");
                // Listeners are added before load() so that the success reported by that load
                // reaches this activity.
                Interstitial.getInstance().addInterstitialListener(ExampleActivity.this);
                RewardedVideo.getInstance().addRewardedVideoListener(ExampleActivity.this);
                Interstitial.getInstance().load();
                RewardedVideo.getInstance().load();
            }
        });
    }

    /**
     * Writes to standard output rather than logcat, so the lines show up in a console run such as
     * ExampleRun's.
     */
    private static void print(String message) {
        System.out.println("[example] " + message);
    }

    @Override
    public void onInterstitialLoadSuccess() {
        print("interstitial: load success");
        // The flag is set before showInterstitial, so a second success cannot start another show.
        // If hasInterstitial is false, nothing is shown and the flag stays false, so a later
        // success can try again.
        if (!interstitialShown && Interstitial.getInstance().hasInterstitial()) {
            interstitialShown = true;
            Interstitial.getInstance().showInterstitial();
        }
    }

    @Override
    public void onInterstitialStarted() {
        print("interstitial: started");
    }

    @Override
    public void onInterstitialCompleted() {
        print("interstitial: completed");
    }

    @Override
    public void onInterstitialClicked() {
        print("interstitial: clicked");
    }

    @Override
    public void onInterstitialClosed() {
        print("interstitial: closed");
    }

    @Override
    public void onRewardedVideoLoadSuccess() {
        print("rewarded video: load success");
        // Same once-only rule as the interstitial: the flag is set before showing, and a false
        // hasRewardedVideo leaves it unset for a later success.
        if (!rewardedVideoShown && RewardedVideo.getInstance().hasRewardedVideo()) {
            rewardedVideoShown = true;
            RewardedVideo.getInstance().showRewardedVideo();
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        print("rewarded video: started");
    }

    @Override
    public void onRewardedVideoCompleted() {
        print("rewarded video: completed");
    }

    @Override
    public void onRewardedVideoClicked() {
        print("rewarded video: clicked");
    }

    @Override
    public void onRewardedVideoClosed() {
        print("rewarded video: closed");
    }
}
