/*
 * Shared state of every ad factory: one listener slot per ad format plus click and refresh
 * listeners, filled by the setters and read by subclasses, and two timeouts that a subclass sets.
 * The abstract create, show and ready methods are the requests each subclass implements.
 * releaseMemory clears only the listener slots.
 */
package com.soltebex;

import android.app.Activity;
import android.content.Context;

import com.soltebex.listener.BluestackThumbnailListener;
import com.soltebex.listener.MAdvertiseRewardedVideoListener;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGInfeedListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeCollectionListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.util.MAdvertiseInfeedFrame;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

/**
 * Base of the ad factory: holds the listeners an app sets and the timeouts, and declares the
 * requests a factory answers.
 */
public abstract class AdFactoryBase {

    /**
     * Time one adapter is given to answer, in ms.
     */
    protected int mTimeOut;
    /**
     * Time the whole request is given to answer, in ms.
     */
    protected int mTimeOutGlobal;

    protected MNGBannerListener mBannerListener;
    protected MNGInterstitialListener mInterstitialListener;
    protected MNGNativeListener mNativeListener;
    protected MNGNativeCollectionListener mNativeCollectionListener;
    protected MNGInfeedListener mInfeedListener;
    protected BluestackThumbnailListener mThumbnailListener;
    protected MAdvertiseRewardedVideoListener mRewardedVideoListener;
    protected MNGClickListener mClickListener;
    protected MNGRefreshListener mRefreshListener;

    /**
     * The context is kept by the subclass.
     */
    public AdFactoryBase(Context context) {
    }

    /**
     * Each setter only replaces its slot: a later call overrides the earlier listener, and null
     * clears it.
     */
    public void setBannerListener(MNGBannerListener listener) {
        mBannerListener = listener;
    }

    public void setRefreshListener(MNGRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setClickListener(MNGClickListener listener) {
        mClickListener = listener;
    }

    public void setInterstitialListener(MNGInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    public void setRewardedVideoListener(MAdvertiseRewardedVideoListener listener) {
        mRewardedVideoListener = listener;
    }

    public void setNativeListener(MNGNativeListener listener) {
        mNativeListener = listener;
    }

    public void setNativeCollectionListener(MNGNativeCollectionListener listener) {
        mNativeCollectionListener = listener;
    }

    public void setInfeedListener(MNGInfeedListener listener) {
        mInfeedListener = listener;
    }

    public void setThumbnailListener(BluestackThumbnailListener listener) {
        mThumbnailListener = listener;
    }

    /**
     * Thumbnail requests: create with a maximum size, a gravity and two offsets, then check
     * isThumbnailReady and show with an Activity.
     */
    public abstract boolean createThumbnail(MNGPreference preference, int maxWidth, int maxHeight, int gravity, int leftRight, int topBottom);

    public abstract boolean createBanner(MNGFrame frame, MNGPreference preference);

    /**
     * The interstitial is requested here, displayed by displayInterstitial and checked by
     * isInterstitialReady; autoDisplay is handed to the subclass.
     */
    public abstract boolean createInterstitial(MNGPreference preference, boolean autoDisplay);

    public abstract boolean displayInterstitial();

    public abstract boolean showThumbnail(Activity activity);

    public abstract boolean isThumbnailReady();

    public abstract boolean isInterstitialReady();

    /**
     * Rewarded video has only show and ready methods here; no create method is declared for it.
     */
    public abstract boolean showRewardedVideo();

    public abstract boolean isRewardedVideoReady();

    public abstract boolean createNative(MNGPreference preference, boolean withOutCover);

    /**
     * Like createNative, but with the number of ads to request in count.
     */
    public abstract boolean createNativeCollection(int count, MNGPreference preference, boolean withOutCover);

    /**
     * Infeed takes its own frame type, MAdvertiseInfeedFrame, rather than MNGFrame.
     */
    public abstract boolean createInfeed(MAdvertiseInfeedFrame frame, MNGPreference preference);

    /**
     * Drops every listener, so no callback reaches the app after this.
     */
    public void releaseMemory() {
        // Only listener references are cleared; the timeouts and anything a subclass holds are not
        // touched here.
        mBannerListener = null;
        mInterstitialListener = null;
        mNativeListener = null;
        mNativeCollectionListener = null;
        mInfeedListener = null;
        mThumbnailListener = null;
        mRewardedVideoListener = null;
        mClickListener = null;
        mRefreshListener = null;
    }
}
