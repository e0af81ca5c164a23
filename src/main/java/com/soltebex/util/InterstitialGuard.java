/*
 * Keeps one process-wide flag that says an interstitial is showing. setRunning sets the flag and
 * stamps the time, and checkLock throws AlreadyShownInterstitialError while the flag is set.
 * isLocked turns that error into a boolean, and reset clears the flag.
 */
package com.soltebex.util;

import com.zalnelia.bluestack.error.AdError;
import com.zalnelia.bluestack.error.AlreadyShownInterstitialError;

public class InterstitialGuard {

    private boolean running;
    private final int minIntervalMs;
    private final int lockTimeoutMs;
    private Long lastCheck;
    private Long lockedSince;
    
    private static final String TAG = "InterstitialGuard";
    private static InterstitialGuard instance;

    public static InterstitialGuard getInstance() {
        if (instance == null) {
            instance = new InterstitialGuard();
        }

        return instance;
    }

    private InterstitialGuard() {
        minIntervalMs = 5000;
        //after this time the state is reset to false
        lockTimeoutMs = 10 * 60 * 1000;
        lastCheck = System.currentTimeMillis() - minIntervalMs;
    }
    
    public boolean checkLock() throws AlreadyShownInterstitialError {
        // A flag set 600000 ms (ten minutes) ago or longer is cleared first. This way, a show that
        // never called setRunning(false) does not block later shows forever.
        if (lockedSince != null && System.currentTimeMillis() - lockedSince >= lockTimeoutMs) {
            MNGDebugLog.d(TAG, "Other Interstitial is running always true after 10 min, set it to false");
            running = false;
            lockedSince = null;
        }
        
        if (running) {
            MNGDebugLog.d(TAG, "Other Interstitial is running");
            throw new AlreadyShownInterstitialError();
        }
        
        // Returns false whenever it does not throw, so isLocked returns true only through the
        // caught error.
        return false;
    }

    public boolean isLocked() {
        try {
            return checkLock();
        } catch(AdError error) {
            return true;
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
        // Passing false leaves lockedSince unchanged; checkLock clears that stale stamp once the
        // timeout has passed.
        if (running) {
            lockedSince = System.currentTimeMillis();
        }
    }

    public void reset() {
        lastCheck = System.currentTimeMillis();
        running = false;
    }
}
