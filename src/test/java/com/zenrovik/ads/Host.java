package com.zenrovik.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrovik.ads.stubs.AdServerStub;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the tests do as the host app: start the SDK against the stand-in and run the main looper.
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
     * Waits for a line of the stand-in that holds every part given.
     */
    public static String awaitLine(AdServerStub server, String... parts) throws InterruptedException {
        final String[] found = new String[1];
        runUntil(() -> {
            for (String line : server.lines()) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
