/*
 * Builds the one Retrofit service for the ad server lazily, on the first getInstance, from the
 * base address in a system property. Its converter turns response bodies into model objects
 * through Deserialize. Its callback executor posts every Callback onto the main looper, so
 * callbacks may touch UI state. getClickedUri builds click addresses from the same base.
 */
package com.zenrovik.ads.internal.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenrovik.ads.internal.model.Deserialize;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The ad server's service. Its address is the system property {@value #SERVER_PROPERTY}; none is
 * built in. Answers are read through {@link Deserialize} and handed back on the main thread.
 */
public final class ApiManager {

    public static final String SERVER_PROPERTY = "wudi.ad.server";

    private static ApiManager sInstance;

    private final String mBaseUrl;
    private final ApiService mService;

    private ApiManager(String baseUrl) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mService = new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .addConverterFactory(new ModelConverterFactory())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(ApiService.class);
    }

    public static synchronized ApiManager getInstance() {
        if (sInstance == null) {
            // Read only on the first call; once the instance exists, later changes to the property
            // have no effect.
            String baseUrl = System.getProperty(SERVER_PROPERTY);
            if (TextUtils.isEmpty(baseUrl)) {
                throw new IllegalStateException("Set the ad server's address in the system property "
                        + SERVER_PROPERTY);
            }
            sInstance = new ApiManager(baseUrl);
        }
        return sInstance;
    }

    public ApiService getService() {
        return mService;
    }

    /**
     * The server's click address of a campaign, which redirects to its landing page.
     */
    public Uri getClickedUri(String subTaskId, String country) {
        Uri.Builder builder = Uri.parse(mBaseUrl).buildUpon().appendEncodedPath("click")
                .appendQueryParameter("sub_task_id", subTaskId);
        if (country != null) {
            builder.appendQueryParameter("country", country);
        }
        return builder.build();
    }

    private static final class ModelConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations,
                Retrofit retrofit) {
            // Returning null makes Retrofit look to its other converters for types that
            // Deserialize does not take.
            if (!Deserialize.canDeserialize(type)) {
                return null;
            }
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    try {
                        // The whole body is read into a string before parsing.
                        return Deserialize.deserialize(type, value.string());
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        // Other exceptions are wrapped, so Retrofit reports them to the caller's
                        // callback as an IOException failure.
                        throw new IOException(e);
                    } finally {
                        // The body is closed on every path, success or failure.
                        value.close();
                    }
                }
            };
        }
    }
}
