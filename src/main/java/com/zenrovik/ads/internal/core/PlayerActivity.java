package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.UICampaign;

/**
 * The player screen: plays the campaign's downloaded video, then shows its end card (an HTML end
 * card in ResourceManager's CacheWebView, else its image) with the campaign's button and a close
 * button, and tells ResourceManager what happens.
 */
public class PlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    static final String EXTRA_CAMPAIGN = "campaign";

    private final ResourceManager mResourceManager = ResourceManager.getInstance();
    private UICampaign mCampaign;
    private VideoView mVideoView;
    private LinearLayout mEndCard;
    private Button mActionButton;
    private boolean mStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().setExtrasClassLoader(Campaign.class.getClassLoader());
        mCampaign = getIntent().getParcelableExtra(EXTRA_CAMPAIGN);
        if (mCampaign == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mEndCard = new LinearLayout(this);
        mEndCard.setOrientation(LinearLayout.VERTICAL);
        mEndCard.setBackgroundColor(Color.WHITE);
        mEndCard.setVisibility(View.GONE);
        if (mCampaign.isHtmlEndCard()) {
            // Loads while the video plays.
            mResourceManager.preload(this, mCampaign.getUIEndCard());
        } else {
            ImageView endCardImage = new ImageView(this);
            mResourceManager.loadImage(endCardImage, mCampaign.getUIEndCard());
            mEndCard.addView(endCardImage, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        ImageView icon = new ImageView(this);
        mResourceManager.loadImage(icon, mCampaign.getUIIcon());
        mEndCard.addView(icon);
        mEndCard.addView(text(mCampaign.getUITitle()));
        mEndCard.addView(text(mCampaign.getUIDescription()));
        mActionButton = new Button(this);
        mActionButton.setText(mCampaign.getUIButtonText());
        mActionButton.setOnClickListener(this);
        mEndCard.addView(mActionButton);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(this);
        mEndCard.addView(close);
        root.addView(mEndCard, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        mVideoView.setVideoPath(mCampaign.getUIPlayUrl());
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setTextColor(Color.BLACK);
        view.setText(text);
        return view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoView.start();
        if (!mStarted) {
            mStarted = true;
            mResourceManager.dispatchPlayerStarted(this, mCampaign, WebSettings.getDefaultUserAgent(this));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mResourceManager.dispatchPlayerCompleted(this, mCampaign);
        showEndCard();
    }

    /**
     * A local file that can't be played is a broken download, so its file is cleared.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mResourceManager.dispatchPlayerError(this, mCampaign, "what=" + what + ", extra=" + extra, true);
        showEndCard();
        return true;
    }

    private void showEndCard() {
        if (mCampaign.isHtmlEndCard()) {
            CacheWebView webView = mResourceManager.getCacheWebView(this);
            Views.removeFromParent(webView);
            mEndCard.addView(webView, 0, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        mVideoView.setVisibility(View.GONE);
        mEndCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mActionButton) {
            mResourceManager.dispatchPlayerClicked(this, mCampaign);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && mCampaign != null) {
            mResourceManager.dispatchPlayerClosed(mCampaign);
        }
    }
}
