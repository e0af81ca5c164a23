/*
 * Reads its ad from the static InterstitialState fields rather than from the intent, so those
 * fields must be set before the activity starts; without an ad it finishes at once. onCreate picks
 * the video layout or the static layout, counts the impression right after setContentView, and
 * starts image downloads into the placeholder views. The flags mShown, mClosed, mDestroyed,
 * mVideoCompleted and mVideoFailed make the close and completion broadcasts one-shot and drop late
 * downloads. The close is sent either from close() or, when the activity finishes some other way,
 * from onDestroy, so a shown ad reports one CLOSE when the activity finishes.
 */
package com.soltebex.sdk.nativead;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltebex.R;
import com.soltebex.sdk.appsfire.util.ViewUtils;
import com.soltebex.sdk.perf.interstitial.InterstitialState;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.util.AdActivityMessage;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.video.util.BlurVideoView;
import com.soltebex.sdk.perf.video.util.MNGVideoSettings;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.views.CloseButton;

import java.io.IOException;

/**
 * Full-screen ad started by AdActivityLauncher. It shows the ad of InterstitialState.adResponse:
 * screenshot, icon, title, description and a call-to-action button, with a close button; its
 * impression URLs are called once it is on screen. The icon
 * and screenshot URLs come from the intent's "bundle_ad_extra" Bundle and are downloaded off the
 * main thread. A tap on the call to action and the close are reported by local broadcast on
 * InterstitialState.eventAction, with the AdActivityMessage under "message". A video ad instead
 * plays its first video full screen; a tap on the video is a click, and its end is broadcast once
 * on videoCompletedAction(eventAction).
 */
public class MNGNativeAdActivity extends Activity {

    /**
     * Intent extra holding a Bundle with the "icon" and "screenshot" URL strings.
     */
    static final String EXTRA_BUNDLE = "bundle_ad_extra";
    /**
     * Key under which the AdActivityMessage is put in each broadcast on eventAction.
     */
    static final String EXTRA_MESSAGE = "message";

    private static final int DEFAULT_CTA_COLOR = 0xFFFF0097;
    private static final String TAG = "MNGNativeAdActivity";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Copied from InterstitialState in onCreate; when it is null, every broadcast becomes a no-op.
     */
    private String mEventAction;
    private ImageView mScreenshotView;
    private ImageView mIconView;
    /**
     * True once the layout is set and the impression called; onDestroy reports a close only for a
     * shown ad.
     */
    private boolean mShown;
    /**
     * Keeps CLOSE from being broadcast twice, once by close() and again by onDestroy.
     */
    private boolean mClosed;
    /**
     * Set in onDestroy; pending image downloads check it before touching any view.
     */
    private boolean mDestroyed;
    private BlurVideoView mVideoView;
    /**
     * Makes the completion broadcast one-shot.
     */
    private boolean mVideoCompleted;
    /** Set on a player error, after which MediaPlayer also reports the completion: no reward then. */
    private boolean mVideoFailed;

    /**
     * The action on which the end of the video is broadcast, for the launcher's eventAction.
     */
    public static String videoCompletedAction(String eventAction) {
        // For example, an eventAction of "a.b" gives "a.b.video_completed"; receivers must
        // register for this derived action, not for eventAction itself.
        return eventAction + ".video_completed";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen: no title bar, no status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both values are read once at creation; the ad is held only in a local, and the action is
        // stored for later broadcasts.
        mEventAction = InterstitialState.eventAction;
        MNGRequestAdResponse adResponse = InterstitialState.adResponse;
        if (adResponse == null) {
            // With nothing to show, the activity finishes before mShown is set, so onDestroy sends
            // no close.
            finish();
            return;
        }
        if (adResponse.isVideoAd()) {
            setContentView(createVideoLayout(adResponse));
            // The video path returns before the extras are read, so no icon or screenshot is
            // loaded for it.
            mShown = true;
            // The impression is counted as soon as the layout is set, before the video has
            // prepared or played.
            adResponse.callAdImpressionUrl();
            return;
        }
        setContentView(createLayout(adResponse));
        mShown = true;
        adResponse.callAdImpressionUrl();

        Bundle extras = getIntent().getBundleExtra(EXTRA_BUNDLE);
        if (extras != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // 64 dp, the same size as the icon view in createLayout, bounds the decoded icon.
            int iconSize = ViewUtils.dpToPx(64, this);
            loadImage(mIconView, extras.getString("icon"), iconSize, iconSize);
            // A missing key yields a null URL, which loadImage skips, leaving the placeholder in
            // place.
            loadImage(mScreenshotView, extras.getString("screenshot"), metrics.widthPixels, metrics.heightPixels);
        }
    }

    private FrameLayout createLayout(MNGRequestAdResponse adResponse) {
        int padding = ViewUtils.dpToPx(16, this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding * 3, padding, padding);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mScreenshotView = new ImageView(this);
        mScreenshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mScreenshotView.setImageResource(R.drawable.default_screenshot);
        // Height 0 with weight 1 lets the screenshot take whatever vertical space the rows below
        // leave over.
        content.addView(mScreenshotView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, padding, 0, padding / 2);
        content.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int iconSize = ViewUtils.dpToPx(64, this);
        mIconView = new ImageView(this);
        mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIconView.setImageResource(R.drawable.default_icon);
        titleRow.addView(mIconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setPadding(padding, 0, 0, 0);
        titleView.setMaxLines(2);
        if (adResponse.getTitle() != null) {
            titleView.setText(adResponse.getTitle());
        }
        // Width 0 with weight 1 makes the title fill whatever the 64 dp icon leaves of the row.
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView descriptionView = new TextView(this);
        descriptionView.setTextColor(Color.DKGRAY);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descriptionView.setMaxLines(4);
        if (adResponse.getDescription() != null) {
            descriptionView.setText(adResponse.getDescription());
        }
        content.addView(descriptionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int ctaHeight = ViewUtils.dpToPx(48, this);
        Button ctaButton = new Button(this);
        ctaButton.setAllCaps(false);
        ctaButton.setTextColor(Color.WHITE);
        ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ctaButton.setText(ViewUtils.getInstance().formatCtaText(adResponse.getCTAText()));
        // A corner radius of half the 48 dp button height gives fully rounded ends.
        ctaButton.setBackground(ViewUtils.createRoundedBackground(DEFAULT_CTA_COLOR, ctaHeight / 2));
        // Nothing is opened or tracked here; the tap is only broadcast on eventAction as CLICK.
        ctaButton.setOnClickListener(v -> sendMessage(AdActivityMessage.CLICK));
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctaHeight);
        ctaParams.topMargin = padding;
        content.addView(ctaButton, ctaParams);

        CloseButton closeButton = new CloseButton(this);
        closeButton.setOnClickListener(v -> close());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, padding / 2, padding / 2, 0);
        // Added to root after the content, so it is drawn on top of it.
        root.addView(closeButton, closeParams);
        return root;
    }

    /**
     * The ad's first video in a BlurVideoView filling the screen, with a close button at the ad's
     * close position. The video starts once prepared when its settings say autoplay, else from
     * its play control. A video that cannot be played leaves only the close button.
     */
    private RelativeLayout createVideoLayout(MNGRequestAdResponse adResponse) {
        // A response without video settings gets a default MNGVideoSettings, which decides
        // autoplay.
        final MNGVideoSettings settings = adResponse.getVideoSettings() != null
                ? adResponse.getVideoSettings() : new MNGVideoSettings();
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(adResponse.getBackground());

        mVideoView = new BlurVideoView(this, settings, adResponse.getBackground());
        mVideoView.setVideoListener(new BlurVideoView.VideoListener() {
            @Override
            public void videoError() {
                MNGDebugLog.d(TAG, "video error");
                // videoCompleted checks this flag, so a video that failed never broadcasts its
                // completion.
                mVideoFailed = true;
            }

            @Override
            public void videoPlay(boolean played) {
            }

            @Override
            public void videoPaused() {
            }

            @Override
            public void videoResumed() {
            }

            @Override
            public void videoCompleted() {
                // Sent at most once, only when no error came first, and only when there is an
                // eventAction to derive the action from.
                if (!mVideoCompleted && !mVideoFailed && mEventAction != null) {
                    mVideoCompleted = true;
                    LocalBroadcastManager.getInstance(MNGNativeAdActivity.this)
                            .sendBroadcast(new Intent(videoCompletedAction(mEventAction)));
                }
            }

            @Override
            public void videoClicked() {
                // A tap on the video is broadcast as the same CLICK the call-to-action button
                // sends.
                sendMessage(AdActivityMessage.CLICK);
            }

            @Override
            public void videoPrepared() {
                if (settings.isAutoplay()) {
                    mVideoView.play();
                }
            }

            @Override
            public void videoProgress(int progress) {
            }
        });
        root.addView(mVideoView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        CloseButton closeButton = new CloseButton(this, adResponse.getCloseImageUrl());
        closeButton.setOnClickListener(v -> close());
        // The position comes from the ad and is mapped by DeviceInfo; the 8 dp margin is set on
        // every side because the side that applies depends on that position.
        RelativeLayout.LayoutParams closeParams = DeviceInfo.getCloseButtonLayoutParams(adResponse.getClosePosition());
        int margin = ViewUtils.dpToPx(8, this);
        closeParams.setMargins(margin, margin, margin, margin);
        root.addView(closeButton, closeParams);

        try {
            // Only the first URL is used; an empty or null array throws a RuntimeException, which
            // is caught like an IOException so the screen still shows its close button.
            mVideoView.setMediaData(adResponse.getVideoURLs()[0]);
        } catch (IOException | RuntimeException e) {
            MNGDebugLog.d(TAG, "video not played: " + e.getMessage());
        }
        return root;
    }

    /**
     * Downloads the image at url off the main thread into imageView; the placeholder stays when
     * there is none.
     */
    private void loadImage(final ImageView imageView, final String url, final int width, final int height) {
        if (url == null || url.isEmpty()) {
            return;
        }
        MNGNativeAd.runInBackground(() -> {
            final Bitmap bitmap = ViewUtils.loadBitmap(getApplicationContext(), url, width, height);
            if (bitmap != null) {
                mHandler.post(() -> {
                    // Checked on the main thread, because onDestroy may have run while the image
                    // was downloading.
                    if (!mDestroyed) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private void sendMessage(AdActivityMessage message) {
        // Without an event action there is no action to broadcast on, so clicks and closes are
        // dropped.
        if (mEventAction == null) {
            return;
        }
        Intent intent = new Intent(mEventAction);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Reports the close, once, and finishes. */
    private void close() {
        if (!mClosed) {
            mClosed = true;
            sendMessage(AdActivityMessage.CLOSE);
        }
        // finish() runs on every call, even when the close was already reported.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back acts like the close button: super is not called, and close() broadcasts CLOSE and
        // finishes.
        close();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        // The player is released whether or not a close is sent below.
        if (mVideoView != null) {
            mVideoView.release();
            mVideoView = null;
        }
        // Finished some other way than the close button or the back key: still report the close.
        if (isFinishing() && mShown && !mClosed) {
            // isFinishing skips a destroy that is not a finish, such as a configuration change;
            // mShown skips the early finish when no ad was set.
            mClosed = true;
            sendMessage(AdActivityMessage.CLOSE);
        }
        super.onDestroy();
    }
}
