/*
 * View helpers that rely on the application context stored by WudiAd.init.
 */
package com.zenrovik.ads.internal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenrovik.ads.WudiAd;

public final class Views {

    private Views() {
    }

    public static void toast(String text) {
        // Needs WudiAd.init to have stored the context first.
        Toast.makeText(WudiAd.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void removeFromParent(View view) {
        // Does nothing for a null view or for one whose parent is not a ViewGroup.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
