/*
 * Drives the interstitial and rewarded video objects through the host app's calls against the
 * local ad server. Results are checked three ways: server request lines counted from a mark()
 * index, listener events gathered in Host.Events, and private fields read by reflection. Each test
 * first loads with loaded(), which waits until the wanted number of campaigns is playable, and
 * then asks, bids, shows or clicks. Player tests rebuild the started PlayerActivity from a
 * parceled intent. Setup waits for AB data on both ad types, and teardown drains main-looper work
 * before removing the listeners.
 */
package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.zenrovik.ads.Host;
import com.zenrovik.ads.internal.ClassUtils;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.Deserialize;
import com.zenrovik.ads.internal.model.ServerModel;
import com.zenrovik.ads.stubs.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Load, ask, bid, show, player events, clicks and listeners, as the host app calls them against
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One recorder serves both ad types: its list holds event names such as "interstitial clicked"
     * in arrival order, and count() tallies one name.
     */
    private final Host.Events events = new Host.Events();
    private AdServerStub server;

    @Before
    public void start() throws Exception {
        // startSdk returns the server whose lines every check reads. The listeners go on before
        // any load, so no loaded event is missed.
        server = Host.startSdk();
        Interstitial.getInstance().addInterstitialListener(events);
        RewardedVideo.getInstance().addRewardedVideoListener(events);
        // The bids against the AB network need getABData on both objects, so setup blocks until
        // both answers have arrived.
        Host.runUntil(() -> Interstitial.getInstance().getABData() != null
                && RewardedVideo.getInstance().getABData() != null);
    }

    /**
     * Lets the answers of requests still on their way land in this test.
     */
    @After
    public void stop() throws InterruptedException {
        // Thirty rounds of idling plus a 20 ms sleep give background answers about 600 ms to post
        // to the main looper and be run there, while the listeners are still attached.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Removing the same Events object undoes the add from start(), so these objects stop
        // calling into this test's recorder.
        Interstitial.getInstance().removeInterstitialListener(events);
        RewardedVideo.getInstance().removeRewardedVideoListener(events);
    }

    /**
     * Starts a load through loadInternal, which, unlike the public load(), is not refused when a
     * load already happened. It then polls the live mCachingCampaign list until exactly the given
     * number of entries is playable: two for the interstitial list, or one when an installed app's
     * campaign is dropped.
     */
    private static <T extends BaseAdvertising<?>> T loaded(T ad, int campaigns) throws Exception {
        ad.loadInternal();
        final List<Campaign> cached = Host.field(ad, "mCachingCampaign");
        Host.runUntil(() -> {
            int playable = 0;
            // Iterates over an array copy because downloads running elsewhere may change the list
            // while it is being counted.
            for (Campaign campaign : cached.toArray(new Campaign[0])) {
                playable += campaign.isPlayable() ? 1 : 0;
            }
            return playable == campaigns;
        });
        return ad;
    }

    /**
     * Returns the cached instance itself, not a copy, so field changes made through ClassUtils on
     * it reach the ad. An absent sub_task_id fails the test.
     */
    private static Campaign cached(BaseAdvertising<?> ad, String subTaskId) throws Exception {
        for (Campaign campaign : Host.<List<Campaign>>field(ad, "mCachingCampaign")) {
            if (subTaskId.equals(campaign.getSub_task_id())) {
                return campaign;
            }
        }
        throw new AssertionError(subTaskId + " is not cached");
    }

    /**
     * Idles the main looper so the start posted by show has happened, then takes the next started
     * activity and fails unless it is PlayerActivity.
     */
    private static Intent startedPlayer() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The system hands the intent over in a Parcel.
        Parcel parcel = Parcel.obtain();
        // Writing and reading back makes the Campaign extra a parceled copy, so any field that
        // Campaign leaves out of its Parcel shows up as a failed assertion in the player tests.
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /**
     * Returns the count of server lines so far. Passed as from, it makes Host's line checks look
     * only at requests sent after this point.
     */
    private int mark() {
        return server.lines().size();
    }

    @Test
    public void loadsInterstitialsDroppingCampaignsWithoutMediaAndInstalledApps() throws Exception {
        // The list answer is expected to hold a campaign for this package, so that campaign gets
        // dropped and reported to /report/dislike.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.racer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // Clearing the country makes the first request go without one. Its answer supplies US,
        // which the second request then carries.
        ResourceManager.getInstance().setCountry(null);
        int from = mark();
        Interstitial ad = loaded(Interstitial.getInstance(), 1);

        // The first list request carries flag=0 and a device_info JSON object.
        Host.awaitLine(server, from, "GET /interstitial/list", "flag=0", "device_info={");
        Host.awaitLine(server, from, "/report/dislike", "bundle_ids=com.example.racer", "ad_type=interstitial");
        Host.runUntil(() -> events.count("interstitial loaded") == 1);
        // Media of a cached campaign is kept in the app cache under wudi_ad.
        File media = cached(ad, "i1").getMedia().getStorageFile();
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "wudi_ad"), media.getParentFile());
        assertEquals(1, Host.<List<Campaign>>field(ad, "mCachingCampaign").size());

        // The public load() is refused after a load, so the server still saw only one list
        // request. loadInternal goes past that and sends flag=1 together with the country from the
        // first answer.
        ad.load();
        assertEquals("a second public load is refused", 1, Host.lines(server, from, "/interstitial/list").size());
        ad.loadInternal();
        Host.awaitLine(server, from, "GET /interstitial/list", "flag=1", "country=US");
    }

    @Test
    public void loadsRewardedVideos() throws Exception {
        int from = mark();
        // Both rewarded campaigns become playable, and each raises its own loaded event, hence two
        // events.
        RewardedVideo ad = loaded(RewardedVideo.getInstance(), 2);
        Host.runUntil(() -> events.count("rewarded loaded") == 2);
        Host.awaitLine(server, from, "GET /rewarded_video/list");
        assertTrue(ad.hasRewardedVideo());
    }

    @Test
    public void keepsThePickedCampaignUntilShownAndReloadsAnExpiredOne() throws Exception {
        Interstitial ad = loaded(Interstitial.getInstance(), 2);
        assertTrue(ad.hasInterstitial());
        Campaign picked = Host.field(ad, "mCampaign");
        // Repeated asks keep the same picked object rather than choosing again.
        for (int i = 0; i < 5; i++) {
            assertTrue(ad.hasInterstitial());
            assertSame(picked, Host.field(ad, "mCampaign"));
        }
        // Moves fetch_time back 30 minutes (30 * 60 * 1000 = 1,800,000 ms). The ad treats that
        // campaign as expired, so the next ask answers false and starts a fresh list request.
        ClassUtils.getField(Campaign.class, "fetch_time").setLong(picked, System.currentTimeMillis() - 30 * 60 * 1000);
        int from = mark();
        assertFalse(ad.hasInterstitial());
        Host.awaitLine(server, from, "GET /interstitial/list");
    }

    @Test
    public void bidsTakeOnlyCampaignsThatMeetThemAndReportLostAndWonBids() throws Exception {
        Interstitial ad = loaded(Interstitial.getInstance(), 2);
        // The bids below are all checked against the cached i1, whose is_bidding is set to 0
        // first.
        ClassUtils.getField(Campaign.class, "is_bidding").setInt(cached(ad, "i1"), 0);
        int from = mark();

        // A bid of 100 is above what i1 offers, so the ask fails and a lost bid (bidding=100.0,
        // win=0) is reported right away.
        assertFalse(ad.hasInterstitial(100));
        Host.awaitLine(server, from, "/report/bidding", "sub_task_id=i1", "bidding=100.0", "win=0");
        // At 2.0, i1 meets the bid and is picked. Its won report (win=1) is only sent when the ad
        // is shown.
        assertTrue(ad.hasInterstitial(2.0));
        assertEquals("i1", Host.<Campaign>field(ad, "mCampaign").getSub_task_id());
        ad.showInterstitial();
        Host.awaitLine(server, from, "/report/bidding", "sub_task_id=i1", "bidding=2.0", "win=1");
        // After the show, a bid of 0 neither finds a campaign nor reports anything. The second
        // show therefore sends nothing, and the total stays at two reports.
        assertFalse("a bid of 0 skips the search", ad.hasInterstitial(0));
        ad.showInterstitial();
        // The sleep gives any stray report time to reach the server before the count.
        Thread.sleep(300);
        assertEquals(2, Host.lines(server, from, "/report/bidding").size());

        // Reloading, bidding and reloading again before showing: the second reload forgets the
        // pending bid, so the show adds no won report.
        loaded(ad, 2);
        ClassUtils.getField(Campaign.class, "is_bidding").setInt(cached(ad, "i1"), 0);
        assertTrue(ad.hasInterstitial(2.0));
        loaded(ad, 2);
        ad.showInterstitial();
        Thread.sleep(300);
        assertEquals("a reload drops the bid", 2, Host.lines(server, from, "/report/bidding").size());
    }

    @Test
    public void advancedBiddingTakesTheServersWorthOrTheImpressionsRevenue() throws Exception {
        Interstitial ad = loaded(Interstitial.getInstance(), 2);
        ClassUtils.getField(Campaign.class, "is_bidding").setInt(cached(ad, "i1"), 0);
        // The network and format overload looks up the AB data, so that data must be present
        // before the ask.
        Host.runUntil(() -> ad.getABData() != null);
        int from = mark();

        assertTrue("worth 2.0 of the AB data", ad.hasInterstitial("ab_network", "interstitial"));
        assertEquals("i1", Host.<Campaign>field(ad, "mCampaign").getSub_task_id());
        // The same network, given as an advanced bidding JSON object, is matched the same way as
        // the name and format pair.
        JSONObject ab = new JSONObject().put("adgroup_type", "advanced_bidding_network")
                .put("network_placement_id", "undisclosed").put("network_name", "ab_network")
                .put("adunit_format", "interstitial");
        assertTrue(ad.hasInterstitial(ab));
        // publisher_revenue is multiplied by 1000 into the bid. 0.005 gives 5.0, which i1 loses
        // with a win=0 report, and 0.0012 gives 1.2, which i1 meets.
        assertFalse("revenue 0.005 bids 5.0", ad.hasInterstitial("{\"publisher_revenue\": 0.005}"));
        Host.awaitLine(server, from, "/report/bidding", "sub_task_id=i1", "bidding=5.0", "win=0");
        assertTrue("revenue 0.0012 bids 1.2", ad.hasInterstitial(new JSONObject().put("publisher_revenue", 0.0012)));
        assertFalse("text that is not JSON keeps the plain answer", ad.hasInterstitial("not json"));
    }

    @Test
    public void showOpensThePlayerWithTheCampaign() throws Exception {
        Interstitial ad = loaded(Interstitial.getInstance(), 2);
        assertTrue(ad.hasInterstitial());
        Campaign picked = Host.field(ad, "mCampaign");
        ad.showInterstitial();

        // The Campaign arrives parceled, so its class loader has to be set before the extra can be
        // read from the bundle.
        Intent intent = startedPlayer();
        intent.setExtrasClassLoader(Campaign.class.getClassLoader());
        Campaign shown = intent.getParcelableExtra(PlayerActivity.EXTRA_CAMPAIGN);
        assertEquals(picked.getSub_task_id(), shown.getSub_task_id());
        assertEquals(picked.getUIPlayUrl(), shown.getUIPlayUrl());
        // Showing takes the picked campaign out of the cache and clears mCampaign, so the same
        // campaign cannot be shown twice.
        assertFalse(Host.<List<Campaign>>field(ad, "mCachingCampaign").contains(picked));
        assertNull(Host.field(ad, "mCampaign"));
    }

    @Test
    public void playerReportsStartedCompletedClickedAndClosedToItsAdType() throws Exception {
        Interstitial ad = loaded(Interstitial.getInstance(), 2);
        ad.showInterstitial();
        // setup() runs PlayerActivity up to resume with the parceled intent.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, startedPlayer()).setup();
        View root = player.get().getWindow().getDecorView();
        VideoView video = Host.find(root, VideoView.class, null);
        ShadowVideoView shadowVideo = shadowOf(video);
        // Events from loading are cleared so that the first four recorded events are the player's.
        events.list.clear();
        int from = mark();

        // The VideoView shadow keeps the listeners the player set, so calling them acts as the
        // media events. Preparing sends the impression report with a Mozilla user agent.
        shadowVideo.getOnPreparedListener().onPrepared(null);
        Host.awaitLine(server, from, "/report/impression", "ad_type=interstitial", "ua=Mozilla");
        // Completion makes the Close button visible.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, Host.find(root, Button.class, "Close").getVisibility());
        Campaign campaign = player.get().getIntent().getParcelableExtra(PlayerActivity.EXTRA_CAMPAIGN);
        // The call-to-action button is found by the campaign's own button text.
        Host.find(root, Button.class, campaign.getUIButtonText()).performClick();
        Host.find(root, Button.class, "Close").performClick();
        player.pause().stop().destroy();

        // Closing the player makes the ad load again.
        Host.awaitLine(server, from, "GET /interstitial/list");
        assertEquals(Arrays.asList("interstitial started", "interstitial completed", "interstitial clicked",
                "interstitial closed"), events.list.subList(0, 4));
        // Destroying the player releases the CacheWebView that ResourceManager shares.
        assertNull(Host.field(ResourceManager.getInstance(), "mCacheWebView"));
    }

    @Test
    public void playerErrorIsLoggedAndClearsTheMedia() throws Exception {
        RewardedVideo ad = loaded(RewardedVideo.getInstance(), 2);
        ad.showRewardedVideo();
        Intent intent = startedPlayer();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Campaign campaign = intent.getParcelableExtra(PlayerActivity.EXTRA_CAMPAIGN);
        // The media file exists before the error, so its absence afterwards shows the error
        // deleted it.
        assertTrue(campaign.isPlayable());
        int from = mark();

        // A player error with what 1 and extra -1004 is sent to /report/log under the rewarded ad
        // type, and the cached media file is deleted.
        shadowOf(Host.find(player.getWindow().getDecorView(), VideoView.class, null)).getOnErrorListener()
                .onError(null, 1, -1004);
        Host.awaitLine(server, from, "/report/log", "ad_type=rewarded_video", "tag=PlayerError", "what=1");
        assertFalse(campaign.getMedia().getStorageFile().exists());
    }

    @Test
    public void clicksOpenTheLandingPageTheClickAddressOrTheStoreListing() throws Exception {
        Interstitial interstitial = loaded(Interstitial.getInstance(), 2);
        RewardedVideo rewardedVideo = loaded(RewardedVideo.getInstance(), 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceManager resourceManager = ResourceManager.getInstance();
        int from = mark();

        // i2 opens WebViewActivity on the click URI that ApiManager builds for i2 and US, and the
        // activity's WebView loads that URI. No click report is sent for i2.
        resourceManager.dispatchPlayerClicked(activity, cached(interstitial, "i2"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ApiManager.getInstance().getClickedUri("i2", "US"), web.getData());
        WebViewActivity webViewActivity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView webView = Host.find(webViewActivity.getWindow().getDecorView(), WebView.class, null);
        assertEquals(web.getDataString(), shadowOf(webView).getLastLoadedUrl());

        // i1 opens its land_page directly, and r1 opens a market details link for its bundle. Both
        // of these send a click report.
        resourceManager.dispatchPlayerClicked(activity, cached(interstitial, "i1"));
        assertEquals(cached(interstitial, "i1").getLand_page(), shadowOf(activity).getNextStartedActivity().getDataString());
        resourceManager.dispatchPlayerClicked(activity, cached(rewardedVideo, "r1"));
        assertEquals("market://details?id=com.example.farm", shadowOf(activity).getNextStartedActivity().getDataString());

        Host.awaitLine(server, from, "/report/click", "sub_task_id=i1");
        Host.awaitLine(server, from, "/report/click", "sub_task_id=r1");
        Host.assertNoLine(server, from, "/report/click", "sub_task_id=i2");
        // Listener events count every click, i2 included: two interstitial clicks and one rewarded
        // click.
        assertEquals(2, events.count("interstitial clicked"));
        assertEquals(1, events.count("rewarded clicked"));
    }

    @Test
    public void listenersAreAddedOnceAndRemoved() {
        Host.Events other = new Host.Events();
        // Each listener is added twice. Getting a single completed event per ad type shows the
        // second add is ignored, and getting none after removal shows the listener is gone.
        Interstitial.getInstance().addInterstitialListener(other);
        Interstitial.getInstance().addInterstitialListener(other);
        RewardedVideo.getInstance().addRewardedVideoListener(other);
        RewardedVideo.getInstance().addRewardedVideoListener(other);
        // Two null arguments are enough to raise the completed event.
        Interstitial.getInstance().dispatchPlayerCompleted(null, null);
        RewardedVideo.getInstance().dispatchPlayerCompleted(null, null);
        Interstitial.getInstance().removeInterstitialListener(other);
        RewardedVideo.getInstance().removeRewardedVideoListener(other);
        Interstitial.getInstance().dispatchPlayerCompleted(null, null);
        RewardedVideo.getInstance().dispatchPlayerCompleted(null, null);
        assertEquals(Arrays.asList("interstitial completed", "rewarded completed"), other.list);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void retryDelaysFollowTheAnswer() throws Exception {
        Interstitial ad = Interstitial.getInstance();
        // Starts from an empty cache so that campaigns left over from setup cannot affect the
        // answers below.
        Host.<List<Campaign>>field(ad, "mCachingCampaign").clear();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The list answer type is Interstitial's generic argument, read by reflection so that
        // Deserialize builds the same model the network answers produce.
        java.lang.reflect.Type type = ((ParameterizedType) Interstitial.class.getGenericSuperclass()).getActualTypeArguments()[0];
        String installedCampaign = "{\"bundle_id\": \"com.example.installed\", \"media\": {\"url\": \"" + server.url("media/video.mp4") + "\"}}";
        // Answers and their expected delays, in order: an empty list waits
        // NO_DATA_REQUEST_INTERVAL; a list whose only campaign is for an installed app waits
        // REQUEST_INTERVAL; code 10000 waits REQUEST_INTERVAL; code 10001 gives 0.
        String[] answers = {"{\"code\": 0, \"data\": {\"videos\": []}}",
                "{\"code\": 0, \"data\": {\"videos\": [" + installedCampaign + "]}}", "{\"code\": 10000}", "{\"code\": 10001}"};
        long[] delays = {BaseAdvertising.NO_DATA_REQUEST_INTERVAL, BaseAdvertising.REQUEST_INTERVAL,
                BaseAdvertising.REQUEST_INTERVAL, 0};
        for (int i = 0; i < answers.length; i++) {
            assertEquals(answers[i], delays[i], ad.onResponse(
                    (ServerModel<ServerModel.Data<List<Campaign>>>) Deserialize.deserialize(type, answers[i])));
        }

        int from = mark();
        // An HTTP 500 answer schedules the next list request on the main looper one minute later:
        // there is no request at 59 seconds and one at 60.
        ad.onResponse(null, Response.error(500, ResponseBody.create(null, "down")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Host.assertNoLine(server, from, "/interstitial/list");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.awaitLine(server, from, "/interstitial/list");

        from = mark();
        // A network failure brings the next list request within the same 60 seconds.
        ad.onFailure(null, new IOException("no network"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.awaitLine(server, from, "/interstitial/list");
    }
}
