/*
 * Holds the two viewability types: the raw settings from the ad server and a timer built from
 * them. The timer runs a check every 100 ms on the main looper. It tracks how long the view has
 * been on screen without a break against the settings' percent and period, and it also applies an
 * optional time limit. It reports to its ImpressionListener once, then stops for good.
 */
package com.soltebex.sdk.perf.viewability;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.soltebex.sdk.perf.base.BaseAdView;

/**
 * Viewability of an ad view: the settings the ad server sends, and the timer that tells when the
 * view has been seen.
 */
public class MAdvertiseViewability {

    /**
     * The class is never instantiated; it only holds the nested types.
     */
    private MAdvertiseViewability() {
    }

    /**
     * The "viewabilitySettings" of an ad response, kept as the server sends them: size, percent
     * of the view that must be on screen, period in ms it must stay there, and alpha.
     */
    public static class MAdvertiseViewabilitySettings {

        private String mSize;
        private String mPercent;
        private String mPeriod;
        private String mAlpha;

        public MAdvertiseViewabilitySettings() {
        }

        public void setSize(String size) {
            this.mSize = size;
        }

        public String getPercent() {
            return mPercent;
        }

        public void setPercent(String percent) {
            this.mPercent = percent;
        }

        public String getPeriod() {
            return mPeriod;
        }

        public void setPeriod(String period) {
            this.mPeriod = period;
        }

        public void setAlpha(String alpha) {
            this.mAlpha = alpha;
        }
    }

    /**
     * Checks a view every 100 ms on the main thread once started. When at least the settings'
     * percent of it (default 50) has been on screen for the settings' period (default 0 ms), or
     * when maxViewabilityTime seconds have passed since start (if set above 0), it reports once to
     * its listener and stops.
     */
    public static class ViewabilityTimer {

        private static final long CHECK_INTERVAL_MS = 100;
        private static final int DEFAULT_PERCENT = 50;

        private final View mView;
        private final BaseAdView.ImpressionListener mListener;
        private final int mPercent;
        private final long mPeriodMs;
        /**
         * Bound to the main looper, so check runs on the UI thread, where reading the view's
         * visibility and size is allowed.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final Rect mVisibleRect = new Rect();

        private int mMaxViewabilityTime = 0;
        private long mStartTime;
        /**
         * −1 means the view is not currently on screen. Otherwise it holds the uptime at which the
         * current unbroken on-screen stretch began.
         */
        private long mShownSince = -1;
        private boolean mRunning = false;
        private boolean mReported = false;

        private final Runnable mCheck = new Runnable() {
            @Override
            public void run() {
                check();
            }
        };

        /**
         * @param settings may be null, which keeps the defaults
         */
        public ViewabilityTimer(View view, MAdvertiseViewabilitySettings settings,
                                BaseAdView.ImpressionListener listener) {
            this.mView = view;
            this.mListener = listener;
            // The percent setting is parsed through a float and clamped to [0, 100]. For example,
            // "62.8" becomes 62 and "150" becomes 100; a null or bad value gives 50. A negative
            // period is raised to 0.
            this.mPercent = Math.max(0, Math.min(100,
                    parseInt(settings != null ? settings.getPercent() : null, DEFAULT_PERCENT)));
            this.mPeriodMs = Math.max(0, parseInt(settings != null ? settings.getPeriod() : null, 0));
        }

        /**
         * Seconds after start at which the timer reports even if the view was not seen; 0 or
         * less means no limit. It has no effect once the timer has reported.
         */
        public void setMaxViewabilityTime(int maxViewabilityTime) {
            this.mMaxViewabilityTime = maxViewabilityTime;
        }

        /**
         * Starts measuring; does nothing when running or already reported.
         */
        public void start() {
            // Once the timer has reported, mReported stays true, so a timer object can report only
            // one impression.
            if (mRunning || mReported) {
                return;
            }
            mRunning = true;
            // SystemClock.uptimeMillis does not advance while the device is in deep sleep, so both
            // the period and the time limit count only awake time.
            mStartTime = SystemClock.uptimeMillis();
            mShownSince = -1;
            // The first check is posted with no delay. With a period of 0, a view already on
            // screen is reported on that first check.
            mHandler.post(mCheck);
        }

        public void stop() {
            mRunning = false;
            mHandler.removeCallbacks(mCheck);
        }

        private void check() {
            // Returns at once if stop ran after this check was queued.
            if (!mRunning) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (isViewable()) {
                if (mShownSince < 0) {
                    mShownSince = now;
                }
            } else {
                // Going off screen resets the stretch, so the period must be met in one unbroken
                // run. With a 1000 ms period this takes about 10 checks in a row that pass.
                mShownSince = -1;
            }
            boolean seen = mShownSince >= 0 && now - mShownSince >= mPeriodMs;
            // The limit is in seconds and is multiplied by 1000L so the product is a long; for
            // example, 5 gives 5000 ms after start.
            boolean timedOut = mMaxViewabilityTime > 0 && now - mStartTime >= mMaxViewabilityTime * 1000L;
            if (seen || timedOut) {
                // Stopping before the callback means a listener that calls start again is ignored,
                // because mReported is already true and the loop is already cleared.
                stop();
                mReported = true;
                if (mListener != null) {
                    mListener.onImpression(this);
                }
            } else {
                mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
            }
        }

        /**
         * Shown, with at least mPercent of its area on screen.
         */
        private boolean isViewable() {
            if (mView == null || !mView.isShown()) {
                return false;
            }
            // The areas are computed as longs so that width × height and the ×100 comparison below
            // cannot overflow int.
            long area = (long) mView.getWidth() * mView.getHeight();
            if (area <= 0 || !mView.getGlobalVisibleRect(mVisibleRect)) {
                return false;
            }
            long visibleArea = (long) mVisibleRect.width() * mVisibleRect.height();
            // Cross-multiplying avoids division. For example, a 200×100 view needs 200×100×50/100
            // = 10000 visible pixels at the default 50 percent, so a visible 200×50 just passes.
            return visibleArea * 100 >= area * mPercent;
        }

        private static int parseInt(String value, int fallback) {
            if (value == null) {
                return fallback;
            }
            try {
                // The value is parsed as a float and truncated, so "50.9" gives 50. The text "NaN"
                // parses and then casts to 0.
                return (int) Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
