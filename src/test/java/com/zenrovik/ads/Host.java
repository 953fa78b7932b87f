package com.zenrovik.ads;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrovik.ads.internal.ClassUtils;
import com.zenrovik.ads.stubs.AdServerStub;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as the host app: start the SDK against the stand-in, run the main looper,
 * and record the callbacks they get.
 */
public final class Host {

    private Host() {
    }

    public static AdServerStub startSdk() throws Exception {
        AdServerStub server = AdServerStub.shared();
        WudiAd.init(RuntimeEnvironment.getApplication(), null);
        runUntil(WudiAd::isSdkInitialized);
        return server;
    }

    /**
     * Runs the main looper until the condition holds, ten seconds at most.
     */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /**
     * The stand-in's lines, from the one numbered from on, that hold every part given.
     */
    public static List<String> lines(AdServerStub server, int from, String... parts) {
        List<String> found = new ArrayList<>();
        List<String> lines = server.lines();
        for (String line : lines.subList(from, lines.size())) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                found.add(line);
            }
        }
        return found;
    }

    public static void awaitLine(AdServerStub server, int from, String... parts) throws InterruptedException {
        runUntil(() -> !lines(server, from, parts).isEmpty());
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        return (T) ClassUtils.getField(object.getClass(), name).get(object);
    }

    /**
     * The first view of that class below the root, whose text is the one given, if any.
     */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void assertNoLine(AdServerStub server, int from, String... parts) {
        assertTrue(lines(server, from, parts).toString(), lines(server, from, parts).isEmpty());
    }

    /**
     * Records the callbacks of both ad types.
     */
    public static final class Events implements WudiInterstitialListener, WudiRewardedVideoListener {
        public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        public int count(String event) {
            return Collections.frequency(list, event);
        }

        public void onInterstitialLoadSuccess() {
            list.add("interstitial loaded");
        }

        public void onInterstitialStarted() {
            list.add("interstitial started");
        }

        public void onInterstitialCompleted() {
            list.add("interstitial completed");
        }

        public void onInterstitialClicked() {
            list.add("interstitial clicked");
        }

        public void onInterstitialClosed() {
            list.add("interstitial closed");
        }

        public void onRewardedVideoLoadSuccess() {
            list.add("rewarded loaded");
        }

        public void onRewardedVideoStarted() {
            list.add("rewarded started");
        }

        public void onRewardedVideoCompleted() {
            list.add("rewarded completed");
        }

        public void onRewardedVideoClicked() {
            list.add("rewarded clicked");
        }

        public void onRewardedVideoClosed() {
            list.add("rewarded closed");
        }
    }
}
