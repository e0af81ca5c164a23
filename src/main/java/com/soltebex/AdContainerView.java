/*
 * Keeps one ad view on screen and swaps it on a timer driven by a main-looper Handler.
 * scheduleRefresh posts refresh, refresh asks the adapter for a new ad, and the adapter's answer
 * reaches onRefreshSucceed or onRefreshFailed through the inner AdapterListener, each of which
 * schedules the next tick. Only one refresh is in flight at a time; mRefreshing marks it and stops
 * setRefreshStatus from queueing a second timer. release sets mReleased, after which late answers
 * from the adapter are ignored.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGInfeedListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.util.MAdvertiseInfeedFrame;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGUtils;
import com.zalnelia.bluestack.error.NoAdError;
import com.zalnelia.bluestack.error.TimeOutError;

import java.util.concurrent.TimeoutException;

/**
 * Holds a loaded banner or infeed view. While refresh is on and the placement has a refresh rate,
 * it loads a new ad through the same adapter every refreshRate seconds, puts the new view in place
 * of the old one and reports the result to its MNGRefreshListener. Clicks on the ad reach its
 * MNGClickListener.
 */
public class AdContainerView extends RelativeLayout {

    private static final String TAG = AdContainerView.class.getSimpleName();

    private final MNGFrame mFrame;
    private final MNGPreference mPreference;
    private final String mPlacementId;
    /**
     * In seconds; scheduleRefresh posts nothing when it is 0 or below.
     */
    private final int mRefreshRate;
    private SolteBexAdapter mAdapter;
    /**
     * The factory that loaded a banner; null for infeed.
     */
    private SolteBexFactory mFactory;
    private MNGClickListener mClickListener;
    private MNGRefreshListener mRefreshListener;
    /**
     * Main looper, so refresh and the view swaps run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    /**
     * One object serves as the adapter's banner, infeed and click listener, so all of the
     * adapter's answers come back here.
     */
    private final AdapterListener mAdapterListener = new AdapterListener();
    private boolean mRefreshEnabled;
    /**
     * True while a refresh waits for the adapter's answer.
     */
    private boolean mRefreshing;
    private boolean mReleased;

    /**
     * For a banner: resize events go to factory.
     *
     * @param refreshRate seconds between two refreshes; 0 or less never refreshes
     */
    public AdContainerView(Context context, MNGFrame frame, MNGPreference preference, String placementId, int refreshRate,
                           SolteBexAdapter adapter, View adView, SolteBexFactory factory) {
        super(context);
        mFrame = frame;
        mPreference = preference;
        mPlacementId = placementId;
        mRefreshRate = refreshRate;
        mAdapter = adapter;
        mFactory = factory;
        // Clicks are wired at once; the load listeners are set only in refresh, just before each
        // request.
        if (mAdapter != null) {
            mAdapter.setClickListener(mAdapterListener);
        }
        showAdView(adView);
    }

    /**
     * For an infeed ad.
     */
    public AdContainerView(Context context, MNGFrame frame, MNGPreference preference, String placementId, int refreshRate,
                           SolteBexAdapter adapter, View adView) {
        this(context, frame, preference, placementId, refreshRate, adapter, adView, null);
    }

    /**
     * Turns the periodic refresh on or off.
     */
    public void setRefreshStatus(boolean status) {
        mRefreshEnabled = status;
        // Removed first, so repeated calls never leave two timers pending.
        mHandler.removeCallbacks(mRefreshRunnable);
        // While a refresh is in flight its answer schedules the next tick, so none is posted here.
        if (status && !mRefreshing) {
            scheduleRefresh();
        }
    }

    public void setClickListener(MNGClickListener listener) {
        mClickListener = listener;
    }

    public void setRefreshListener(MNGRefreshListener listener) {
        mRefreshListener = listener;
    }

    /**
     * Stops the refresh, removes the ad view and drops the listeners. The adapter is released by
     * its factory.
     */
    public void release() {
        mReleased = true;
        mRefreshEnabled = false;
        mHandler.removeCallbacks(mRefreshRunnable);
        removeAllViews();
        mAdapter = null;
        mFactory = null;
        mClickListener = null;
        mRefreshListener = null;
    }

    private void scheduleRefresh() {
        if (!mReleased && mRefreshEnabled && mRefreshRate > 0 && mAdapter != null) {
            // A refreshRate of 30 gives a 30000 ms delay; the long factor keeps the product from
            // overflowing int.
            mHandler.postDelayed(mRefreshRunnable, mRefreshRate * 1000L);
        }
    }

    /**
     * Asks the adapter for a new ad of the same kind. A tick that finds the factory busy with
     * another request is skipped.
     */
    private void refresh() {
        if (mReleased || !mRefreshEnabled || mAdapter == null) {
            return;
        }
        // A busy factory skips this tick and waits a full interval again rather than retrying
        // sooner.
        if (mFactory != null && mFactory.isBusy()) {
            scheduleRefresh();
            return;
        }
        MNGDebugLog.d(TAG, "Refresh " + mPlacementId);
        mRefreshing = true;
        boolean started;
        // Chosen by the frame's class: an MAdvertiseInfeedFrame is reloaded as infeed, any other
        // frame as a banner.
        if (mFrame instanceof MAdvertiseInfeedFrame) {
            mAdapter.setInfeedListener(mAdapterListener);
            started = mAdapter.createInfeed((MAdvertiseInfeedFrame) mFrame, mPreference);
        } else {
            mAdapter.setBannerListener(mAdapterListener);
            started = mAdapter.createBanner(mFrame, mPreference);
        }
        // A request that did not start is reported as a failure at once, which also schedules the
        // next tick.
        if (!started) {
            onRefreshFailed(new NoAdError());
        }
    }

    private void showAdView(View adView) {
        if (adView == null) {
            return;
        }
        // Already showing, so the current view is not removed and added again.
        if (adView.getParent() == this) {
            return;
        }
        // A view can have only one parent, so it is taken out of its old one before addView.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        removeAllViews();
        RelativeLayout.LayoutParams params;
        // The view's own size is kept by copying its params; a view without params fills the
        // container.
        if (adView.getLayoutParams() != null) {
            params = new RelativeLayout.LayoutParams(adView.getLayoutParams());
        } else {
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(adView, params);
    }

    private void onRefreshSucceed(View adView, int height) {
        // Cleared before the release check, so a released container is never left marked as
        // refreshing.
        mRefreshing = false;
        if (mReleased) {
            return;
        }
        showAdView(adView);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a fixed positive height is updated; MATCH_PARENT and WRAP_CONTENT are negative and
        // left alone. The new height arrives in dp and is converted to pixels.
        if (params != null && params.height > 0) {
            params.height = (int) MNGUtils.convertDpToPixel(height, getContext());
            setLayoutParams(params);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onRefreshSucceed();
        }
        scheduleRefresh();
    }

    private void onRefreshFailed(Exception e) {
        mRefreshing = false;
        if (mReleased) {
            return;
        }
        if (mRefreshListener != null) {
            // A TimeoutException becomes a TimeOutError; every other failure, including the
            // NoAdError raised in refresh, becomes a NoAdError carrying the original message.
            if (e instanceof TimeoutException) {
                mRefreshListener.onRefreshFailed(new TimeOutError(e.getMessage()));
            } else {
                mRefreshListener.onRefreshFailed(new NoAdError(e.getMessage()));
            }
        }
        scheduleRefresh();
    }

    /**
     * Receives the adapter's answers to a refresh, and its clicks.
     */
    private class AdapterListener implements MNGBannerListener, MNGInfeedListener, MNGClickListener {

        @Override
        public void bannerDidLoad(View banner, int realHeight) {
            onRefreshSucceed(banner, realHeight);
        }

        @Override
        public void bannerDidFail(Exception error) {
            onRefreshFailed(error);
        }

        @Override
        public void bannerResize(MNGFrame frame) {
            // Resize goes only to the banner's factory; for infeed mFactory is null and the event
            // is dropped.
            if (mFactory != null) {
                mFactory.bannerResize(frame);
            }
        }

        @Override
        public void infeedDidLoad(View banner, int realHeight) {
            onRefreshSucceed(banner, realHeight);
        }

        @Override
        public void infeedDidFail(Exception error) {
            onRefreshFailed(error);
        }

        @Override
        public void onAdClicked() {
            if (mClickListener != null) {
                mClickListener.onAdClicked();
            }
        }
    }
}
