/*
 * Fetches remote files to local paths on a shared cached thread pool and reports back through the
 * caller's Handler. download marks the path busy, skips the fetch when a file is already there,
 * and on failure schedules a retry message that carries an incremented count. isDownloading reads
 * the busy set, and save does the actual transfer through a temporary file. Nothing here re-runs a
 * failed item; the handler receiving the retry message must do so.
 */
package com.zenrovik.ads.internal.core;

import android.os.Handler;
import android.os.Message;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.RetryDownloadItemWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads items off the main thread into their storage path. A finished download sends 594177
 * with the original item to the handler; a failed one comes back after {@link #RETRY_DELAY} as
 * 594180 with a {@link RetryDownloadItemWrapper}, {@link #MAX_RETRY} times at most.
 */
public final class DownloadManager {

    /**
     * With three, an item is tried at most four times: the first attempt plus three retries.
     */
    static final int MAX_RETRY = 3;
    static final long RETRY_DELAY = 5000L;

    /**
     * Public and shared, so other code can run work on the same pool. Threads are created as
     * needed and reused.
     */
    public static final ExecutorService executors = Executors.newCachedThreadPool();

    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Storage paths whose download is running right now. The set is synchronized because pool
     * threads add and remove paths concurrently.
     */
    private static final Set<String> sDownloading = Collections.synchronizedSet(new HashSet<String>());

    private DownloadManager() {
    }

    public static void download(final DownloadItem item, final Handler handler) {
        executors.submit(new Runnable() {
            @Override
            public void run() {
                // Replies always carry the original item, never the wrapper, so the handler gets
                // back the object it passed in.
                DownloadItem origin = item instanceof RetryDownloadItemWrapper
                        ? ((RetryDownloadItemWrapper) item).getOrigin() : item;
                String path = item.getStoragePath();
                sDownloading.add(path);
                try {
                    File file = new File(path);
                    // A file that is already there is not fetched again.
                    if (!file.exists()) {
                        save(item.getSource(), file);
                    }
                    handler.sendMessage(Message.obtain(handler, 594177, origin));
                } catch (Throwable tr) {
                    Log.printStackTrace(tr);
                    // Trace: a plain item that fails has tries 0 and is resent with count 1 after
                    // 5000 ms. A wrapper with count 3 that fails sends nothing more.
                    int tries = item instanceof RetryDownloadItemWrapper
                            ? ((RetryDownloadItemWrapper) item).getRetryCount() : 0;
                    if (tries < MAX_RETRY) {
                        handler.sendMessageDelayed(Message.obtain(handler, 594180,
                                new RetryDownloadItemWrapper(origin, tries + 1)), RETRY_DELAY);
                    }
                } finally {
                    // Removed on success and failure alike, so a failed path stops counting as
                    // downloading while its retry waits.
                    sDownloading.remove(path);
                }
            }
        });
    }

    public static boolean isDownloading(DownloadItem item) {
        // True only while a pool thread is working on that path, not while a retry is waiting.
        return sDownloading.contains(item.getStoragePath());
    }

    /**
     * Deletes the downloaded file of the item.
     */
    public static void clear(DownloadItem item) {
        if (item != null) {
            // The result of delete is ignored, so a file that is already gone is not an error.
            new File(item.getStoragePath()).delete();
        }
    }

    /**
     * Fetches the address into the file; the file appears only once it is whole.
     */
    public static void save(String url, File file) throws IOException {
        Response response = sClient.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                // Non-2xx answers are failures, so no file is written for an error page.
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            File dir = file.getParentFile();
            // Another download may make the folder at the same time; createTempFile fails without it.
            dir.mkdirs();
            // The temporary file sits in the target folder, so the rename stays within one file
            // system.
            File tmp = File.createTempFile(file.getName(), ".tmp", dir);
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // A failed rename deletes the temporary copy and fails the call, leaving no partial
            // file at the target path.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Can not store " + file);
            }
        } finally {
            // Closing the response also closes its body stream.
            response.close();
        }
    }
}
