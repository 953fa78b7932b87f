/*
 * Answers every request on a loopback MockWebServer and sorts by path. List and ab bodies come
 * from stubs/ads.json, with the {server}/ placeholder replaced by the base URL. Every report gets
 * code 0, and /click redirects to a landing page. Landing and endcard paths echo their path in
 * HTML, and media comes from stubs/media. Each request is also recorded as a line that tests read
 * through lines().
 */
package com.zenrovik.ads.stubs;

import com.zenrovik.ads.internal.core.ApiManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Stand-in for the ad server (an ad service is not rebuilt here), on OkHttp's MockWebServer,
 * listening on this machine only. It serves the campaign lists and AB data of stubs/ads.json,
 * the files of stubs/media, HTML end cards and landing pages, the click redirect, and answers
 * every report with code 0. It prints one line a request: method, path and parameters.
 */
public final class AdServerStub extends Dispatcher {

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static AdServerStub sShared;

    private final MockWebServer mServer = new MockWebServer();
    private final List<String> mLines = Collections.synchronizedList(new ArrayList<String>());
    private String mBase;

    /**
     * The one stand-in of this process, started on first use; the SDK's server setting points at it.
     */
    public static synchronized AdServerStub shared() throws IOException {
        if (sShared == null) {
            SERVER_LOG.setLevel(Level.WARNING);
            sShared = new AdServerStub();
            sShared.mServer.setDispatcher(sShared);
            sShared.mServer.start(InetAddress.getLoopbackAddress(), 0);
            sShared.mBase = sShared.mServer.url("/").toString();
            System.setProperty(ApiManager.SERVER_PROPERTY, sShared.mBase);
        }
        return sShared;
    }

    public String url(String path) {
        return mBase + path;
    }

    /**
     * The lines printed so far.
     */
    public List<String> lines() {
        synchronized (mLines) {
            return new ArrayList<>(mLines);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String params = "POST".equals(request.getMethod()) ? request.getBody().readUtf8() : url.encodedQuery();
        String line = "[ad-server] " + request.getMethod() + " " + path + " " + decode(params);
        mLines.add(line);
        System.out.println(line);
        try {
            String[] parts = path.substring(1).split("/");
            if (path.endsWith("/list")) {
                return json(list(parts[0], url.queryParameter("country"), url.queryParameter("device_info")));
            } else if (path.endsWith("/ab")) {
                return json(new JSONObject().put("code", 0).put("data", data().getJSONObject(parts[0]).get("ab")));
            } else if (path.startsWith("/report/")) {
                return json(new JSONObject().put("code", 0));
            } else if (path.equals("/click")) {
                return new MockResponse().setResponseCode(302)
                        .setHeader("Location", url("landing/" + url.queryParameter("sub_task_id")));
            } else if (path.startsWith("/landing/") || path.startsWith("/endcard/")) {
                return new MockResponse().setHeader("Content-Type", "text/html")
                        .setBody("<html><body><h1>" + path + "</h1></body></html>");
            } else if (path.startsWith("/media/")) {
                File file = new File("stubs/media", parts[1]);
                if (file.isFile()) {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * The list answer: the server time is this machine's clock, and the country is the request's
     * own, else the one its device info gives.
     */
    private JSONObject list(String adType, String country, String deviceInfo) throws Exception {
        if (country == null || country.isEmpty()) {
            country = deviceInfo == null ? "" : new JSONObject(deviceInfo).optString("country");
        }
        JSONObject ads = data().getJSONObject(adType);
        return new JSONObject().put("code", 0).put("time", System.currentTimeMillis() / 1000)
                .put("country", country)
                .put("data", new JSONObject().put("group", ads.getInt("group")).put("videos", ads.get("videos")));
    }

    private JSONObject data() throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/ads.json").toPath()), "UTF-8");
        return new JSONObject(text.replace("{server}/", mBase));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String decode(String text) {
        try {
            return text == null ? "" : URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
