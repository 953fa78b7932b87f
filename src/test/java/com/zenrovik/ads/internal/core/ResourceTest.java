/*
 * Exercises ResourceManager and DownloadManager directly against the local server. Results are
 * read from files under the app cache, from views and started intents, and from messages on a
 * main-looper Handler. Downloads finish off the main thread, so tests poll with Host.runUntil, and
 * behaviour that depends on time is moved forward with Robolectric's idleFor.
 */
package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zenrovik.ads.Host;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.image.Transformation;
import com.zenrovik.ads.internal.model.Apk;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.Deserialize;
import com.zenrovik.ads.internal.model.Image;
import com.zenrovik.ads.internal.model.RetryDownloadItemWrapper;
import com.zenrovik.ads.stubs.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Images, web preload and its cache, APK installs, age, country and server time; and
 * DownloadManager's retries.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    /**
     * This is the shared ResourceManager, so state such as the country or the CacheWebView carries
     * between calls within a test.
     */
    private final ResourceManager resourceManager = ResourceManager.getInstance();
    private AdServerStub server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = Host.startSdk();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loadImageShowsTheDownloadedImageAndPreloadImageFetchesEndCardAndIcon() throws Exception {
        ImageView plain = new ImageView(app);
        ImageView transformed = new ImageView(app);
        ImageView local = new ImageView(app);
        final Bitmap small = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // A Transformation set as the view's tag is applied to the downloaded bitmap. This one
        // returns a fixed 3×3 bitmap, which the view must then show as it is.
        transformed.setTag((Transformation) source -> small);
        resourceManager.loadImage(plain, server.url("media/endcard.png"));
        resourceManager.loadImage(transformed, server.url("media/icon.png"));
        // A file URL ends with no drawable on the view.
        resourceManager.loadImage(local, "file:///sdcard/icon.png");
        Host.runUntil(() -> plain.getDrawable() != null && transformed.getDrawable() != null);
        assertSame(small, ((BitmapDrawable) transformed.getDrawable()).getBitmap());
        assertNull(local.getDrawable());

        // The c=p query gives URLs that were not loaded above, so the files checked below come
        // from preloadImage.
        String endCard = server.url("media/endcard.png?c=p");
        String icon = server.url("media/icon.png?c=p");
        resourceManager.preloadImage((Campaign) Deserialize.deserialize(Campaign.class,
                "{\"media\": {\"end_card\": \"" + endCard + "\", \"icon\": \"" + icon + "\"}}"));
        // Preloading reads end_card and icon from the campaign's media and saves each one at the
        // storage path that Image gives for its URL.
        Host.runUntil(() -> new File(new Image(endCard).getStoragePath()).exists()
                && new File(new Image(icon).getStoragePath()).exists());
    }

    @Test
    public void preloadUsesOneCacheWebViewWhoseRequestsGoThroughTheDiskCache() throws Exception {
        String url = server.url("endcard/page.html");
        resourceManager.preload(app, url);
        // getCacheWebView returns the same view that preload created and loaded the URL in.
        CacheWebView view = resourceManager.getCacheWebView(app);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        int from = server.lines().size();

        // The client answers the request itself: it fetches the page, returns it as text/html, and
        // saves the body under wudi_ad/web in a file named by the MD5 of the URL.
        WebResourceResponse fetched = client.shouldInterceptRequest(view, get(url));
        assertEquals("text/html", fetched.getMimeType());
        assertTrue(new Scanner(fetched.getData()).useDelimiter("\\A").next().contains("<h1>/endcard/page.html</h1>"));
        assertTrue(new File(app.getCacheDir(), "wudi_ad/web/" + Utils.md5(url)).exists());
        // A second identical request is answered from that file, so the server saw the page only
        // once.
        assertNotNull(client.shouldInterceptRequest(view, get(url)));
        assertEquals("the second answer comes from the disk", 1, Host.lines(server, from, "/endcard/page.html").size());

        // After release, the next call builds a new view.
        resourceManager.releaseCacheWebView();
        assertNotSame(view, resourceManager.getCacheWebView(app));
    }

    private static WebResourceRequest get(final String url) {
        // A main-frame GET with no headers and no gesture, which is all shouldInterceptRequest
        // reads here.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void forcedCountryWinsAndServerTimeFollowsTheServer() {
        // A country forced through WudiAd overrides the one set here, and clearing the force
        // brings the set value back. An empty set value reads as null.
        resourceManager.setCountry("FR");
        assertEquals("FR", resourceManager.getCountry());
        WudiAd.setForceCountry("DE");
        assertEquals("DE", resourceManager.getCountry());
        WudiAd.setForceCountry(null);
        resourceManager.setCountry("");
        assertNull(resourceManager.getCountry());

        // Server time is in seconds. getServerDate gives that moment as a year-month-day integer,
        // and after the main looper idles 60 seconds the time reads 60 more.
        resourceManager.onServerTimeFetched(1000000000L);
        assertEquals(1000000000L, resourceManager.getServerTime());
        assertEquals(20010909, resourceManager.getServerDate());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1000000060L, resourceManager.getServerTime());
    }

    @Test
    public void downloadedApkOpensTheInstaller() throws Exception {
        // Once the file is saved, an ACTION_VIEW intent with the package archive type opens it by
        // its file Uri.
        Apk apk = new Apk(server.url("media/video.mp4?c=apk"));
        resourceManager.download(apk);
        Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(new File(apk.getStoragePath())), installer.getData());
        assertTrue(new File(apk.getStoragePath()).exists());
    }

    @Test
    public void reportedAgeIsKept() throws Exception {
        int from = server.lines().size();
        // The report goes to /report/age with age_collected=1. isAgeCollected follows each call
        // and turns false again after reportAge(false).
        resourceManager.reportAge(true);
        Host.runUntil(resourceManager::isAgeCollected);
        Host.awaitLine(server, from, "/report/age", "age_collected=1");
        resourceManager.reportAge(false);
        Host.runUntil(() -> !resourceManager.isAgeCollected());
    }

    @Test
    public void failedDownloadsComeBackAsRetriesAFewTimesAtMost() throws Exception {
        final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
        // The Handler keeps a copy of each message because the looper recycles a Message once it
        // has been handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        Image missing = new Image(server.url("media/missing.png"));
        // Moves the main looper on 5 seconds so that a retry posted with a delay can be delivered.
        // The polling loop calls it every round.
        Runnable retryDelayPasses = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A missing file is answered with 404 and comes back as one message, what 594180, wrapping
        // the original item with a retry count of 1.
        DownloadManager.download(missing, handler);
        Host.runUntil(() -> {
            retryDelayPasses.run();
            return !messages.isEmpty();
        });
        assertEquals(594180, messages.get(0).what);
        RetryDownloadItemWrapper retry = (RetryDownloadItemWrapper) messages.get(0).obj;
        assertSame(missing, retry.getOrigin());
        assertEquals(1, retry.getRetryCount());

        int from = server.lines().size();
        // A wrapper already at MAX_RETRY still tries the server once but sends no further message.
        DownloadManager.download(new RetryDownloadItemWrapper(missing, DownloadManager.MAX_RETRY), handler);
        Host.awaitLine(server, from, "/media/missing.png");
        Thread.sleep(200);
        retryDelayPasses.run();
        assertEquals("the last try is not retried", 1, messages.size());

        Image icon = new Image(server.url("media/icon.png"));
        // A retry that succeeds reports what 594177 with the original Image rather than the
        // wrapper, and the item no longer counts as downloading.
        DownloadManager.download(new RetryDownloadItemWrapper(icon, 1), handler);
        Host.runUntil(() -> messages.size() == 2);
        assertEquals(594177, messages.get(1).what);
        assertSame("success carries the original item", icon, messages.get(1).obj);
        assertFalse(DownloadManager.isDownloading(icon));
    }
}
