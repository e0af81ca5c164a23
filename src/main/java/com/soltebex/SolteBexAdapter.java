/*
 * One ad request at a time passes through a subclass and these forwarders. The factory sets
 * listeners and the type, then calls a create method. A subclass may start scheduleTimer and later
 * calls a load or fail forwarder. Those forwarders go through acceptAnswer, which stops the timer
 * and drops answers that arrive after a timeout. The timeout itself is delivered through
 * failOnTimeout, which picks the failure forwarder from mAdsType. Display callbacks such as
 * resize, shown, closed, reward and click skip the gate and reach the listener whenever one is
 * set. After releaseMemory every forwarder does nothing, because all listeners are null.
 */
package com.soltebex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.soltebex.listener.BluestackThumbnailListener;
import com.soltebex.listener.MAdvertiseRewardedVideoListener;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGInfeedListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.util.MAdvertiseInfeedFrame;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.SolteBexType;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Base of every ad network adapter. The factory sets the listeners and the request type, then
 * calls a create method; the adapter answers through the protected forwarders below. A plain
 * SolteBexAdapter serves nothing: every create method returns false, so the factory moves on to
 * the next priority.
 */
public class SolteBexAdapter {

    protected Context mContext;
    /**
     * Time the adapter is given to answer a request, in ms.
     */
    protected int mTimeOut;
    /**
     * Type of the current request, set by setRequestType.
     */
    protected SolteBexType mAdsType;
    /**
     * Height in dp reported with a loaded banner.
     */
    protected int mPreferredHeightDP;
    /**
     * Server params from the dispatcher ("s" is the site id of the project's own adapters).
     */
    protected HashMap<String, String> mParams;
    protected boolean mDebugMode;
    /**
     * Supply chain from the configuration, null when none.
     */
    protected String mSchain;

    /**
     * Every timer of this adapter is posted here.
     */
    private final Handler mHandler;
    /**
     * The one pending timer. The runnable compares itself to this field, so a run that has been
     * cancelled or replaced does nothing.
     */
    private Runnable mTimerRunnable;
    /**
     * Set when the timer failed the current request; a later load or failure of that request is
     * then dropped. scheduleTimer clears it.
     */
    private boolean mTimedOut;
    /**
     * Cleared by an accepted interstitial load and set by interstitialConsumed.
     */
    private boolean mInterstitialConsumed;
    private int mAdChoicePosition;

    private MNGBannerListener mBannerListener;
    private MNGInterstitialListener mInterstitialListener;
    private MNGNativeListener mNativeListener;
    private MAdvertiseRewardedVideoListener mRewardedVideoListener;
    private MNGInfeedListener mInfeedListener;
    private BluestackThumbnailListener mThumbnailListener;
    private MNGClickListener mClickListener;

    /**
     * An adapter with no params; its timer runs on the main looper.
     */
    public SolteBexAdapter(Context context) {
        // Passes a null handler, so the timer runs on the main looper, and a timeout of 0 ms.
        this(new HashMap<>(), context, null, 0);
    }

    /**
     * @param params          server params from the dispatcher
     * @param handler         handler the timeout runs on; the main looper when null
     * @param timeOutDuration time the adapter is given to answer, in ms
     */
    public SolteBexAdapter(HashMap<String, String> params, Context context, Handler handler, int timeOutDuration) {
        mParams = params;
        mContext = context;
        // Each adapter created without a handler gets its own main-looper Handler.
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        mTimeOut = timeOutDuration;
    }

    public void setRequestType(SolteBexType type) {
        mAdsType = type;
    }

    public void setBannerListener(MNGBannerListener listener) {
        mBannerListener = listener;
    }

    public void setInterstitialListener(MNGInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    public void setNativeListener(MNGNativeListener listener) {
        mNativeListener = listener;
    }

    public void setRewardedVideoListener(MAdvertiseRewardedVideoListener listener) {
        mRewardedVideoListener = listener;
    }

    public void setInfeedListener(MNGInfeedListener listener) {
        mInfeedListener = listener;
    }

    public void setThumbnailListener(BluestackThumbnailListener listener) {
        mThumbnailListener = listener;
    }

    public void setClickListener(MNGClickListener listener) {
        mClickListener = listener;
    }

    protected void setDebugMode(boolean isDebugModeEnabled) {
        mDebugMode = isDebugModeEnabled;
    }

    public void setSchain(String schain) {
        mSchain = schain;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    /**
     * Every create, show and ready method in this base returns false. A subclass overrides the
     * ones its network supports.
     */
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {
        return false;
    }

    public boolean createInterstitial(MNGPreference preference, boolean autoDisplay) {
        return false;
    }

    public boolean createRewardedVideo(MNGPreference preference) {
        return false;
    }

    public boolean createNative(MNGPreference preference, boolean withOutCover) {
        return false;
    }

    public boolean createInfeed(MAdvertiseInfeedFrame frame, MNGPreference preference) {
        return false;
    }

    public boolean createThumbnail(MNGPreference preference, int maxWidth, int maxHeight, int gravity, int leftRight, int topBottom) {
        return false;
    }

    public boolean displayInterstitial() {
        return false;
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public boolean showRewardedVideo() {
        return false;
    }

    public boolean isRewardedVideoReady() {
        return false;
    }

    public boolean showThumbnail(Activity activity) {
        return false;
    }

    public boolean isThumbnailReady() {
        return false;
    }

    /**
     * True once the loaded interstitial has been shown; a new load clears it.
     */
    public boolean isInterstitialConsumed() {
        return mInterstitialConsumed;
    }

    /**
     * Only an accepted interstitialDidLoad clears this flag again.
     */
    public void interstitialConsumed() {
        mInterstitialConsumed = true;
    }

    protected void setAdChoicePosition(int position) {
        mAdChoicePosition = position;
    }

    protected int getAdChoicePosition() {
        return mAdChoicePosition;
    }

    /**
     * Cancels the timer and drops every listener.
     */
    public void releaseMemory() {
        // The timer is cancelled first, so a pending timeout can't call a failure forwarder.
        // mTimedOut is left as it is.
        cancelTimer();
        mBannerListener = null;
        mInterstitialListener = null;
        mNativeListener = null;
        mRewardedVideoListener = null;
        mInfeedListener = null;
        mThumbnailListener = null;
        mClickListener = null;
    }

    /**
     * Starts the timeout of the current request: unless the adapter answers (load or fail) within
     * timeOut ms, the request fails with a TimeoutException on its type's failure callback.
     */
    protected void scheduleTimer(int timeOut) {
        // Replaces any earlier timer, so at most one is ever pending. Clearing mTimedOut lets the
        // new request's answers through.
        cancelTimer();
        mTimedOut = false;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mTimerRunnable != this) {
                    return;
                }
                // Cleared before failing, so the failure forwarder's acceptAnswer finds no timer
                // and mTimedOut still false, and the timeout error reaches the listener.
                mTimerRunnable = null;
                // Example: scheduleTimer(3000) with no answer fails with "Adapter time out after
                // 3000 ms".
                failOnTimeout(new TimeoutException("Adapter time out after " + timeOut + " ms"));
                // Set only after the failure has been sent. Setting it earlier would make
                // acceptAnswer drop the timeout failure itself. From here on, a late load or
                // failure is dropped.
                mTimedOut = true;
            }
        };
        mTimerRunnable = runnable;
        mHandler.postDelayed(runnable, timeOut);
    }

    private void cancelTimer() {
        if (mTimerRunnable != null) {
            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    /**
     * Called for each load or failure: stops the timer, and answers false when the timer already
     * failed the request.
     */
    private boolean acceptAnswer() {
        // Example: with a 3000 ms timer, a load at 1000 ms removes the timer and returns true. A
        // load after the timeout returns false. Answers before a timeout all pass, including a
        // second one.
        cancelTimer();
        return !mTimedOut;
    }

    /**
     * Fails the current request through its type's failure forwarder.
     */
    private void failOnTimeout(Exception e) {
        // With no request type set, no failure is sent. The caller still sets mTimedOut, so later
        // answers are dropped.
        if (mAdsType == null) {
            return;
        }
        switch (mAdsType) {
            case SolteBexTypeBanner:
                bannerDidFail(e);
                break;
            case SolteBexTypeInterstitial:
                interstitialDidFail(e);
                break;
            case SolteBexTypeNative:
                nativeObjectDidFail(e);
                break;
            case SolteBexTypeVideo:
                onRewardedVideoError(e);
                break;
            case SolteBexTypeInfeed:
                infeedDidFail(e);
                break;
            case SolteBexTypeThumbnail:
                thumbnailDidFail(e);
                break;
            default:
                break;
        }
    }

    protected void bannerDidLoad(View view, int preferredHeightDP) {
        if (acceptAnswer() && mBannerListener != null) {
            mBannerListener.bannerDidLoad(view, preferredHeightDP);
        }
    }

    protected void bannerDidFail(Exception e) {
        if (acceptAnswer() && mBannerListener != null) {
            mBannerListener.bannerDidFail(e);
        }
    }

    /**
     * Resize is not gated by the timer, because it happens after the banner has loaded.
     */
    protected void bannerResize(MNGFrame frame) {
        if (mBannerListener != null) {
            mBannerListener.bannerResize(frame);
        }
    }

    protected void interstitialDidLoad() {
        if (acceptAnswer()) {
            // The flag is cleared even when no listener is set, so isInterstitialConsumed reflects
            // the fresh ad.
            mInterstitialConsumed = false;
            if (mInterstitialListener != null) {
                mInterstitialListener.interstitialDidLoad();
            }
        }
    }

    protected void interstitialDidFail(Exception e) {
        if (acceptAnswer() && mInterstitialListener != null) {
            mInterstitialListener.interstitialDidFail(e);
        }
    }

    protected void interstitialDisappear() {
        if (mInterstitialListener != null) {
            mInterstitialListener.interstitialDisappear();
        }
    }

    protected void interstitialDidShown() {
        if (mInterstitialListener != null) {
            mInterstitialListener.interstitialDidShown();
        }
    }

    protected void nativeObjectDidLoad(MNGNativeObject nativeObject) {
        if (acceptAnswer() && mNativeListener != null) {
            mNativeListener.nativeObjectDidLoad(nativeObject);
        }
    }

    protected void nativeObjectDidFail(Exception e) {
        if (acceptAnswer() && mNativeListener != null) {
            mNativeListener.nativeObjectDidFail(e);
        }
    }

    protected void onRewardedVideoLoaded() {
        if (acceptAnswer() && mRewardedVideoListener != null) {
            mRewardedVideoListener.onRewardedVideoLoaded();
        }
    }

    protected void onRewardedVideoError(Exception e) {
        if (acceptAnswer() && mRewardedVideoListener != null) {
            mRewardedVideoListener.onRewardedVideoError(e);
        }
    }

    /**
     * Appearance, close, click and reward are sent during display and never touch the timer.
     */
    protected void onRewardedVideoAppeared() {
        if (mRewardedVideoListener != null) {
            mRewardedVideoListener.onRewardedVideoAppeared();
        }
    }

    protected void onRewardedVideoClosed() {
        if (mRewardedVideoListener != null) {
            mRewardedVideoListener.onRewardedVideoClosed();
        }
    }

    protected void onRewardedVideoClicked() {
        if (mRewardedVideoListener != null) {
            mRewardedVideoListener.onRewardedVideoClicked();
        }
    }

    protected void onUserRewardEarned(MAdvertiseVideoReward reward) {
        if (mRewardedVideoListener != null) {
            mRewardedVideoListener.onUserRewardEarned(reward);
        }
    }

    protected void infeedDidLoad(View view, int preferredHeightDP) {
        if (acceptAnswer() && mInfeedListener != null) {
            mInfeedListener.infeedDidLoad(view, preferredHeightDP);
        }
    }

    protected void infeedDidFail(Exception e) {
        if (acceptAnswer() && mInfeedListener != null) {
            mInfeedListener.infeedDidFail(e);
        }
    }

    protected void thumbnailDidLoad() {
        if (acceptAnswer() && mThumbnailListener != null) {
            mThumbnailListener.thumbnailDidLoad();
        }
    }

    protected void thumbnailDidFail(Exception e) {
        if (acceptAnswer() && mThumbnailListener != null) {
            mThumbnailListener.thumbnailDidFail(e);
        }
    }

    protected void thumbnailDidClosed() {
        if (mThumbnailListener != null) {
            mThumbnailListener.thumbnailDidClosed();
        }
    }

    /**
     * Clicks go to the separate click listener, whatever the request type.
     */
    protected void onAdClicked() {
        if (mClickListener != null) {
            mClickListener.onAdClicked();
        }
    }
}
