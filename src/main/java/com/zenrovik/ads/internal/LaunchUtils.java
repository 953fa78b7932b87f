/*
 * Starts outside apps for an ad: checks whether a package is installed, opens its Play store page,
 * or hands a downloaded APK to the system installer. Both launches go through start, which makes
 * the intent start a new task and logs any failure instead of throwing.
 */
package com.zenrovik.ads.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Apk;

import java.io.File;

public final class LaunchUtils {

    private LaunchUtils() {
    }

    public static boolean isInstall(String packageName) {
        Context context = WudiAd.getContext();
        // False before WudiAd.init has stored a context, and for a null or empty package name.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchGooglePlayAppDetail(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        start(context, intent);
    }

    /**
     * Opens the system installer on the downloaded APK file.
     */
    public static void launchAppInstaller(Apk apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apk.getStoragePath())),
                "application/vnd.android.package-archive");
        start(WudiAd.getContext(), intent);
    }

    private static void start(Context context, Intent intent) {
        // Needed because the context may be the application context, and starting an activity from
        // outside an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable tr) {
            Log.printStackTrace(tr);
        }
    }
}
