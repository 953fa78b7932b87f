/*
 * Thin wrappers over android.util.Log that take the tag from the caller, except stack traces,
 * which always use the tag WudiAd.
 */
package com.zenrovik.ads.internal;

/**
 * The SDK's logging, on android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String... messages) {
        // Pieces are joined with no separator: d(tag, "a", "b") logs "ab".
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            builder.append(message);
        }
        android.util.Log.d(tag, builder.toString());
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void printStackTrace(Throwable tr) {
        android.util.Log.e("WudiAd", "", tr);
    }
}
