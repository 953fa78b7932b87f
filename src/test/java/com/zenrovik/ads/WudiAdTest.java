package com.zenrovik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.zenrovik.ads.internal.core.AdvertisingId;
import com.zenrovik.ads.internal.core.Interstitial;
import com.zenrovik.ads.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WudiAdTest {

    @Test
    public void initMakesTheIdRegistersSweepsOldFilesAndCallsBackOnTheMainThread() throws Exception {
        AdServerStub server = AdServerStub.shared();
        Context app = RuntimeEnvironment.getApplication();
        File root = new File(app.getCacheDir(), "wudi_ad");
        File old = new File(root, "sub/old.bin");
        File young = new File(root, "young.bin");
        File emptyDir = new File(root, "empty");
        assertTrue(old.getParentFile().mkdirs() && emptyDir.mkdirs());
        assertTrue(old.createNewFile() && young.createNewFile());
        long now = System.currentTimeMillis();
        assertTrue(old.setLastModified(now - 4 * 24 * 3600 * 1000L));
        assertTrue(young.setLastModified(now - 2 * 24 * 3600 * 1000L));

        Interstitial.getInstance().load();
        assertFalse("load before init is refused", Interstitial.getInstance().isLoading());

        final Thread[] calledOn = new Thread[1];
        WudiAd.init(app, () -> calledOn[0] = Thread.currentThread());
        Host.runUntil(() -> calledOn[0] != null);

        assertSame(Looper.getMainLooper().getThread(), calledOn[0]);
        assertTrue(WudiAd.isSdkInitialized());
        assertNotNull(AdvertisingId.Holder.getAdvertisingTrackingId());
        assertEquals("1.0.0", app.getSharedPreferences("wudi_ad", 0).getString("version", null));
        assertFalse(old.exists());
        assertTrue(young.exists() && old.getParentFile().exists() && emptyDir.exists());
        Host.awaitLine(server, 0, "/report/register", "gaid=" + AdvertisingId.Holder.getAdvertisingTrackingId());
        Host.awaitLine(server, 0, "/report/device_app", "apps=");

        int before = server.lines().size();
        final boolean[] again = new boolean[1];
        WudiAd.init(app, () -> again[0] = true);
        Host.runUntil(() -> again[0]);
        Host.awaitLine(server, before, "/report/register", "gaid=" + AdvertisingId.Holder.getAdvertisingTrackingId());
    }
}
