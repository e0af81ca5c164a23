/*
 * Keeps one process-wide instance with an initialized flag and a Cordova flag. Every accessor is
 * synchronized.
 */
package com.soltebex.sdk.perf.viewability;

import android.content.Context;

/**
 * Records that viewability measurement has been set up for the app.
 */
public class ViewabilityManager {

    private static ViewabilityManager sInstance;

    private boolean mInitialized = false;
    private boolean mCordova = false;

    private ViewabilityManager() {
    }

    public static synchronized ViewabilityManager getInstance() {
        if (sInstance == null) {
            sInstance = new ViewabilityManager();
        }
        return sInstance;
    }

    /**
     * Later calls only update the Cordova flag.
     */
    public synchronized void initialize(Context context, boolean isCordova) {
        mCordova = isCordova;
        mInitialized = true;
    }

    public synchronized boolean isInitialized() {
        return mInitialized;
    }

    public synchronized boolean isCordova() {
        return mCordova;
    }
}
