/*
 * Ties the viewability check to the window lifecycle: attaching builds the timer once from the
 * response's settings and starts it, detaching stops it, and release stops it and drops it.
 * mReleased is a one-way switch, so a released view that is attached again never builds a new
 * timer.
 */
package com.soltebex.sdk.perf.base;

import android.content.Context;
import android.widget.RelativeLayout;

import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.viewability.MAdvertiseViewability;

/**
 * Base of the ad views. While the view is attached to a window, a viewability timer watches it
 * with the ad's viewability settings; once the view has been seen, the timer reports the
 * impression, once, to the view's ImpressionListener.
 */
public class BaseAdView extends RelativeLayout {

    /**
     * Told once, when the ad view has been seen, with the viewability timer that saw it.
     */
    public interface ImpressionListener {
        void onImpression(MAdvertiseViewability.ViewabilityTimer timer);
    }

    /**
     * Protected so subclasses can read the ad; it may be null, in which case the timer is built
     * with null settings.
     */
    protected MNGRequestAdResponse mAdResponse;

    private ImpressionListener mImpressionListener;

    private MAdvertiseViewability.ViewabilityTimer mViewabilityTimer;

    /**
     * Once true it stays true, and onAttachedToWindow returns before touching the timer.
     */
    private boolean mReleased;

    public BaseAdView(Context context, MNGRequestAdResponse adResponse, ImpressionListener impressionListener) {
        super(context);
        mAdResponse = adResponse;
        mImpressionListener = impressionListener;
    }

    /**
     * Starts the viewability timer, or resumes it after a detach; a timer that has reported stays
     * silent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mReleased) {
            return;
        }
        // The same timer object is reused across detach and attach, so its state survives a detach
        // instead of restarting from a fresh timer.
        if (mViewabilityTimer == null) {
            mViewabilityTimer = new MAdvertiseViewability.ViewabilityTimer(this,
                    mAdResponse != null ? mAdResponse.getViewabilitySettings() : null, mImpressionListener);
        }
        mViewabilityTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mViewabilityTimer != null) {
            mViewabilityTimer.stop();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Stops the viewability timer for good; no impression is reported afterwards.
     */
    protected void release() {
        mReleased = true;
        if (mViewabilityTimer != null) {
            mViewabilityTimer.stop();
            mViewabilityTimer = null;
        }
        // Clearing the listener as well means the view keeps no reference to it after release.
        mImpressionListener = null;
    }
}
