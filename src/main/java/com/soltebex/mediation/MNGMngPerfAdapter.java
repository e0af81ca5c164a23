package com.soltebex.mediation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltebex.MNGNativeObject;
import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.sdk.appsfire.AdActivityLauncher;
import com.soltebex.sdk.appsfire.MNGSashimiAdDisplayable;
import com.soltebex.sdk.appsfire.SashimiViewController;
import com.soltebex.sdk.appsfire.listener.AdActivityLauncherListener;
import com.soltebex.sdk.listener.MNGNativeAdListener;
import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.sdk.nativead.MNGNativeAdActivity;
import com.soltebex.sdk.perf.interstitial.InterstitialState;
import com.soltebex.sdk.perf.parallax.ParallaxHelper;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.rewardedvideo.MAdvertiseReward;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.Gender;
import com.soltebex.sdk.perf.video.util.MNGVideoSettings;
import com.soltebex.util.MAdvertiseInfeedFrame;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGUtilsCmp;
import com.soltebex.views.CloseButton;

import java.util.HashMap;

/**
 * Adapter of the "mngperf" server: the project's own ad server, reached with the site id of the
 * server param "s". Banners, interstitials and natives take AppsFireAdapter's paths, which request
 * the ad for that site id; infeed, thumbnail and rewarded video ads are served here; the other ad
 * types are refused (the base create methods answer false).
 */
public class MNGMngPerfAdapter extends AppsFireAdapter {

    /** Size of an ad that gives none, in dp. */
    private static final int DEFAULT_AD_WIDTH = 300;
    private static final int DEFAULT_AD_HEIGHT = 250;

    private boolean mWithOutCover;

    /** The infeed ad of the last request. */
    private MNGSashimiAdDisplayable mInfeedAd;
    /** The infeed ad handed over last, with the controller showing it. */
    private MNGSashimiAdDisplayable mInfeedShownAd;
    private SashimiViewController mInfeedController;
    private int mInfeedWidthDp;

    private MNGSashimiAdDisplayable mThumbnailAd;
    private SashimiViewController mThumbnailController;
    private FrameLayout mThumbnailFrame;
    private int mThumbnailMaxWidth;
    private int mThumbnailMaxHeight;
    private int mThumbnailGravity;
    private int mThumbnailLeftRight;
    private int mThumbnailTopBottom;

    /** The rewarded video ad of the last request. */
    private MNGSashimiAdDisplayable mRewardedAd;
    /** Shows the rewarded video full screen, from showRewardedVideo until it closes. */
    private AdActivityLauncher mRewardedLauncher;
    /** Hears the shown video's end, to grant the reward. */
    private BroadcastReceiver mRewardReceiver;

    public MNGMngPerfAdapter(HashMap<String, String> params, Context context, Handler handler, int timeOutDuration) {
        super(params, context, handler, timeOutDuration);
    }

    /**
     * As AppsFireAdapter, but withOutCover leaves the native object's cover image URL unset.
     */
    @Override
    public boolean createNative(MNGPreference preference, boolean withOutCover) {
        mWithOutCover = withOutCover;
        return super.createNative(preference, withOutCover);
    }

    @Override
    MNGNativeObject buildNativeObject(MNGNativeAd nativeAd, Context context) {
        MNGNativeObject object = super.buildNativeObject(nativeAd, context);
        if (mWithOutCover) {
            object.setAdCoverImageUrl(null);
        }
        return object;
    }

    /**
     * Requests an in-feed ad (the request says infeed) for the frame's width; once loaded, the ad
     * view reaches infeedDidLoad with its height: the ad's own size scaled to that width, no taller
     * than the activity's visible height below the parallax top margin. Called again by the
     * container to refresh; the previous view is released once the new one is handed over.
     */
    @Override
    public boolean createInfeed(MAdvertiseInfeedFrame frame, MNGPreference preference) {
        final String siteId = getSiteId();
        if (siteId == null) {
            return false;
        }
        mInfeedWidthDp = frame != null && frame.getWidth() > 0 ? frame.getWidth() : screenWidthDp();
        final MNGSashimiAdDisplayable ad = new MNGSashimiAdDisplayable(mContext, siteId);
        ad.setInfeedEnabled(true);
        ad.setNativeAdListener(new MNGNativeAdListener() {
            @Override
            public void onAdLoaded(MNGNativeAd nativeAd) {
                onInfeedLoaded(ad);
            }

            @Override
            public void onError(MNGNativeAd nativeAd, Exception e) {
                infeedDidFail(e);
            }

            @Override
            public void onAdClicked(MNGNativeAd nativeAd) {
                MNGMngPerfAdapter.this.onAdClicked();
            }
        });
        if (mInfeedAd != null && mInfeedAd != mInfeedShownAd) {
            // Still loading: its answer is dropped.
            mInfeedAd.destroy();
        }
        mInfeedAd = ad;
        startLoad(ad, preference);
        return true;
    }

    private void onInfeedLoaded(MNGSashimiAdDisplayable ad) {
        int height = infeedHeightDp(mInfeedWidthDp, ad.getAdResponse());
        SashimiViewController previousController = mInfeedController;
        MNGSashimiAdDisplayable previousAd = mInfeedShownAd;
        mInfeedController = ad.createViewController(new MNGAdSize(mInfeedWidthDp, height));
        mInfeedController.setListener(this);
        mInfeedShownAd = ad;
        infeedDidLoad(mInfeedController.getAdView(), height);
        if (previousController != null) {
            previousController.destroy();
        }
        if (previousAd != null) {
            previousAd.destroy();
        }
    }

    /**
     * The ad's height at widthDp (the ad's size, or 300x250 when it gives none), capped to the
     * height the activity shows below MNGConstants.MARGIN_TOP_PARALEX (set by
     * SolteBexFactory.setInfeedMarginTopParalex) once the activity is laid out.
     */
    private int infeedHeightDp(int widthDp, MNGRequestAdResponse response) {
        int adWidth = DEFAULT_AD_WIDTH;
        int adHeight = DEFAULT_AD_HEIGHT;
        if (response != null && response.getPreferredWidth() > 0 && response.getPreferredHeight() > 0) {
            adWidth = response.getPreferredWidth();
            adHeight = response.getPreferredHeight();
        }
        int height = widthDp * adHeight / adWidth;
        if (mContext instanceof Activity) {
            int visiblePx = ParallaxHelper.getAdjustedHeight(mContext, ParallaxHelper.getDecorView(mContext));
            int visibleDp = (int) DeviceInfo.pxToDp(visiblePx, mContext);
            if (visibleDp > 0 && height > visibleDp) {
                height = visibleDp;
            }
        }
        return height;
    }

    /**
     * Loads the thumbnail ad and keeps its layout for showThumbnail.
     *
     * @param maxWidth  largest width in dp, 0 for none
     * @param maxHeight largest height in dp, 0 for none
     * @param gravity   corner of the activity, an MNGPreference position (TOP_LEFT, BOTTOM_RIGHT,
     *                  BOTTOM_LEFT, TOP_RIGHT); any other value means bottom right
     * @param leftRight margin from the left or right edge, in dp
     * @param topBottom margin from the top or bottom edge, in dp
     */
    @Override
    public boolean createThumbnail(MNGPreference preference, int maxWidth, int maxHeight, int gravity, int leftRight, int topBottom) {
        final String siteId = getSiteId();
        if (siteId == null) {
            return false;
        }
        mThumbnailMaxWidth = maxWidth;
        mThumbnailMaxHeight = maxHeight;
        mThumbnailGravity = gravity;
        mThumbnailLeftRight = leftRight;
        mThumbnailTopBottom = topBottom;
        releaseThumbnail();
        final MNGSashimiAdDisplayable ad = new MNGSashimiAdDisplayable(mContext, siteId);
        ad.setNativeAdListener(new MNGNativeAdListener() {
            @Override
            public void onAdLoaded(MNGNativeAd nativeAd) {
                thumbnailDidLoad();
            }

            @Override
            public void onError(MNGNativeAd nativeAd, Exception e) {
                thumbnailDidFail(e);
            }

            @Override
            public void onAdClicked(MNGNativeAd nativeAd) {
                MNGMngPerfAdapter.this.onAdClicked();
            }
        });
        mThumbnailAd = ad;
        startLoad(ad, preference);
        return true;
    }

    /**
     * True once the thumbnail ad has loaded and until it is shown.
     */
    @Override
    public boolean isThumbnailReady() {
        return mThumbnailAd != null && mThumbnailAd.isAdLoaded() && !mThumbnailAd.isDisplayed();
    }

    /**
     * Puts the loaded thumbnail over the activity's content, in the corner and at the margins
     * given to createThumbnail, with a close button that removes it (thumbnailDidClosed).
     */
    @Override
    public boolean showThumbnail(Activity activity) {
        if (!isThumbnailReady() || activity == null) {
            return false;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }
        int[] size = thumbnailSizeDp(mThumbnailAd.getAdResponse());
        mThumbnailController = mThumbnailAd.createViewController(new MNGAdSize(size[0], size[1]));
        mThumbnailController.setListener(this);

        mThumbnailFrame = new FrameLayout(activity);
        mThumbnailFrame.addView(mThumbnailController.getAdView());
        CloseButton closeButton = new CloseButton(activity, mThumbnailAd.getAdResponse().getCloseImageUrl());
        closeButton.setOnClickListener(v -> closeThumbnail());
        mThumbnailFrame.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) DeviceInfo.convertDpToPixel(size[0], activity),
                (int) DeviceInfo.convertDpToPixel(size[1], activity), thumbnailGravity());
        int leftRight = (int) DeviceInfo.convertDpToPixel(mThumbnailLeftRight, activity);
        int topBottom = (int) DeviceInfo.convertDpToPixel(mThumbnailTopBottom, activity);
        params.setMargins(leftRight, topBottom, leftRight, topBottom);
        content.addView(mThumbnailFrame, params);
        mThumbnailAd.setDisplayed(true);
        return true;
    }

    /**
     * The ad's size in dp (300x250 when it gives none), scaled down with its aspect ratio to fit
     * the maximum width and height that are set.
     */
    private int[] thumbnailSizeDp(MNGRequestAdResponse response) {
        int width = DEFAULT_AD_WIDTH;
        int height = DEFAULT_AD_HEIGHT;
        if (response != null && response.getPreferredWidth() > 0 && response.getPreferredHeight() > 0) {
            width = response.getPreferredWidth();
            height = response.getPreferredHeight();
        }
        if (mThumbnailMaxWidth > 0 && width > mThumbnailMaxWidth) {
            height = height * mThumbnailMaxWidth / width;
            width = mThumbnailMaxWidth;
        }
        if (mThumbnailMaxHeight > 0 && height > mThumbnailMaxHeight) {
            width = width * mThumbnailMaxHeight / height;
            height = mThumbnailMaxHeight;
        }
        return new int[]{width, height};
    }

    private int thumbnailGravity() {
        switch (mThumbnailGravity) {
            case MNGPreference.TOP_LEFT:
                return Gravity.TOP | Gravity.LEFT;
            case MNGPreference.BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case MNGPreference.TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            default:
                return Gravity.BOTTOM | Gravity.RIGHT;
        }
    }

    /**
     * Removes the shown thumbnail and consumes its ad.
     */
    private void closeThumbnail() {
        if (mThumbnailFrame == null) {
            return;
        }
        removeThumbnail();
        mThumbnailAd.consumeAd();
        thumbnailDidClosed();
    }

    private void removeThumbnail() {
        if (mThumbnailFrame != null) {
            if (mThumbnailFrame.getParent() instanceof ViewGroup) {
                ((ViewGroup) mThumbnailFrame.getParent()).removeView(mThumbnailFrame);
            }
            mThumbnailFrame = null;
        }
        if (mThumbnailController != null) {
            mThumbnailController.destroy();
            mThumbnailController = null;
        }
    }

    private void releaseThumbnail() {
        removeThumbnail();
        if (mThumbnailAd != null) {
            mThumbnailAd.destroy();
            mThumbnailAd = null;
        }
    }

    /**
     * Requests a video ad (the request asks for video); it loads only when the response holds a
     * video URL.
     */
    @Override
    public boolean createRewardedVideo(MNGPreference preference) {
        final String siteId = getSiteId();
        if (siteId == null) {
            return false;
        }
        releaseRewardedVideo();
        final MNGSashimiAdDisplayable ad = new MNGSashimiAdDisplayable(mContext, siteId);
        ad.setVideoEnabled(true);
        ad.setNativeAdListener(new MNGNativeAdListener() {
            @Override
            public void onAdLoaded(MNGNativeAd nativeAd) {
                if (ad.getAdResponse().isVideoAd()) {
                    onRewardedVideoLoaded();
                } else {
                    onRewardedVideoError(new Exception("The ad has no video"));
                }
            }

            @Override
            public void onError(MNGNativeAd nativeAd, Exception e) {
                onRewardedVideoError(e);
            }

            @Override
            public void onAdClicked(MNGNativeAd nativeAd) {
                onRewardedVideoClicked();
            }
        });
        mRewardedAd = ad;
        startLoad(ad, preference);
        return true;
    }

    /**
     * True once the video ad has loaded and until it is shown.
     */
    @Override
    public boolean isRewardedVideoReady() {
        return mRewardedAd != null && mRewardedAd.isAdLoaded() && !mRewardedAd.isDisplayed();
    }

    /**
     * Plays the loaded video full screen in MNGNativeAdActivity: onRewardedVideoAppeared once it
     * is shown, onRewardedVideoClicked on a tap (the click URL is called), onUserRewardEarned with
     * the response's reward once the video has played to its end, onRewardedVideoClosed on close.
     */
    @Override
    public boolean showRewardedVideo() {
        if (!isRewardedVideoReady()) {
            return false;
        }
        releaseRewardedLauncher();
        mRewardedLauncher = mRewardedAd.createAdActivityLauncher();
        mRewardedLauncher.setListener(new AdActivityLauncherListener() {
            @Override
            public void onAdDisplayed(AdActivityLauncher launcher) {
                onRewardedVideoAppeared();
            }

            @Override
            public void onAdClicked(AdActivityLauncher launcher) {
                onRewardedVideoClicked();
            }

            @Override
            public void onAdClosed(AdActivityLauncher launcher) {
                releaseRewardedLauncher();
                onRewardedVideoClosed();
            }
        });
        mRewardedLauncher.show();
        if (!mRewardedAd.isDisplayed()) {
            releaseRewardedLauncher();
            return false;
        }
        mRewardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onUserRewardEarned(getVideoReward());
            }
        };
        // show() handed the launcher's broadcast action to the activity through InterstitialState.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mRewardReceiver,
                new IntentFilter(MNGNativeAdActivity.videoCompletedAction(InterstitialState.eventAction)));
        return true;
    }

    /**
     * The reward of the response's video settings, or null when it gives none; an amount that is
     * not a number counts as 0.
     */
    private MAdvertiseVideoReward getVideoReward() {
        MNGRequestAdResponse response = mRewardedAd != null ? mRewardedAd.getAdResponse() : null;
        MNGVideoSettings settings = response != null ? response.getVideoSettings() : null;
        MAdvertiseReward reward = settings != null ? settings.getReward() : null;
        if (reward == null) {
            return null;
        }
        double amount = 0;
        try {
            amount = reward.getAmount() != null ? Double.parseDouble(reward.getAmount().trim()) : 0;
        } catch (NumberFormatException e) {
            // Counts as 0.
        }
        return new MAdvertiseVideoReward(amount, reward.getCurrency());
    }

    private void releaseRewardedLauncher() {
        if (mRewardReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRewardReceiver);
            mRewardReceiver = null;
        }
        if (mRewardedLauncher != null) {
            mRewardedLauncher.unregister();
            mRewardedLauncher = null;
        }
    }

    private void releaseRewardedVideo() {
        releaseRewardedLauncher();
        if (mRewardedAd != null) {
            mRewardedAd.destroy();
            mRewardedAd = null;
        }
    }

    /**
     * Also removes a shown thumbnail and releases the infeed and rewarded video ads.
     */
    @Override
    public void releaseMemory() {
        releaseThumbnail();
        releaseRewardedVideo();
        if (mInfeedController != null) {
            mInfeedController.destroy();
            mInfeedController = null;
        }
        if (mInfeedShownAd != null) {
            mInfeedShownAd.destroy();
            mInfeedShownAd = null;
        }
        if (mInfeedAd != null) {
            mInfeedAd.destroy();
            mInfeedAd = null;
        }
        super.releaseMemory();
    }

    /**
     * The server param "s", or null when it is missing or empty.
     */
    private String getSiteId() {
        String siteId = mParams != null ? mParams.get(MNGParameter.MNGMngperfId) : null;
        if (siteId == null || siteId.isEmpty()) {
            return null;
        }
        return siteId;
    }

    private int screenWidthDp() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return (int) DeviceInfo.pxToDp(metrics.widthPixels, mContext);
    }

    /**
     * Puts the preference's targeting on ad, as AppsFireAdapter does for its own ads (keywords,
     * age and gender only when getDecodeConsentStringTCFOnly is false, location), starts the
     * timer and requests the ad.
     */
    private void startLoad(MNGNativeAd ad, MNGPreference preference) {
        applyTargeting(ad, preference, mContext);
        scheduleTimer(mTimeOut);
        ad.loadAd();
    }

    /**
     * Puts the preference's targeting on ad; a null preference sends none. The native collection
     * uses it too.
     */
    public static void applyTargeting(MNGNativeAd ad, MNGPreference preference, Context context) {
        if (preference == null) {
            return;
        }
        if (preference.getKeyword() != null && !preference.getKeyword().isEmpty()) {
            ad.setKeyWord(preference.getKeyword());
        }
        if (!MNGUtilsCmp.getDecodeConsentStringTCFOnly(context)) {
            if (preference.getAge() != -1) {
                ad.setAge("" + preference.getAge());
            }
            switch (preference.getGender()) {
                case MNGGenderMale:
                    ad.setGender(Gender.MALE);
                    break;
                case MNGGenderFemale:
                    ad.setGender(Gender.FEMALE);
                    break;
                default:
                    break;
            }
        }
        if (preference.getLocation() != null) {
            ad.setLocation(preference.getLocation());
        }
    }
}
