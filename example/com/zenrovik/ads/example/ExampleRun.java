/*
 * Plays the example end to end on the JVM. run polls: each pass drains the main looper, where the
 * SDK's main-thread callbacks land, then takes the next activity start that Robolectric recorded.
 * A start aimed at PlayerActivity is rebuilt from that same intent and played by play. Polling
 * stops after two played screens or 60 seconds, and fewer than two fails the run.
 */
package com.zenrovik.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.zenrovik.ads.internal.core.PlayerActivity;
import com.zenrovik.ads.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Runs the example under Robolectric, the host: starts the ad server's stand-in, launches
 * ExampleActivity, runs the main looper until both ads have been shown, plays each player
 * screen to its end as a device would, and closes it. Not a test: README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub.shared();
        ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class).setup();
        int played = 0;
        // Wall-clock limit of 60000 ms; the loop ends sooner as soon as two players have run.
        long deadline = System.currentTimeMillis() + 60000;
        while (played < 2 && System.currentTimeMillis() < deadline) {
            // Runs every task queued on the main looper, which is where ApiManager delivers server
            // answers.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each start is seen once,
            // and starts of other activities are dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && PlayerActivity.class.getName().equals(started.getComponent().getClassName())) {
                play(started);
                played++;
            }
            // Gives background threads, such as network calls and downloads, time to progress
            // between looper drains.
            Thread.sleep(20);
        }
        example.pause().stop().destroy();
        System.out.println("[example] " + played + " ads shown");
        if (played < 2) {
            throw new AssertionError("only " + played + " ads were shown");
        }
    }

    /**
     * Drives one player screen through its lifecycle by firing the listeners the player set on its
     * VideoView, as a finished playback would.
     */
    private static void play(Intent intent) throws Exception {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ShadowVideoView video = shadowOf(findVideo(player.get().getWindow().getDecorView()));
        // The listeners get null because no MediaPlayer exists here.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        player.get().finish();
        player.pause().stop().destroy();
        // Lets the reports of this screen reach the stand-in.
        for (int i = 0; i < 25; i++) {
            // 25 passes of 20 ms, about half a second in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search from the decor view. Returns the first VideoView in child order, or null
     * when the tree has none.
     */
    private static VideoView findVideo(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
