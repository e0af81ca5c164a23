/*
 * Process-wide singleton that pairs one rewarded-video factory with its placement id and also
 * holds a showing flag. register replaces the held pair, isLoaded matches by placement, and clear
 * drops the pair. The flag is separate: after setShowing(true), isAvailable stays false until
 * setShowing(false), even across clear.
 */
package com.soltebex.util;

import android.content.Context;

import com.soltebex.SolteBexFactory;

/**
 * Holds the factory that loaded a rewarded video, with its placement, so any factory asking for
 * that placement can show it; and whether a rewarded video is on screen, during which no new one
 * may load.
 */
public class RewardedVideoManager {

    private static RewardedVideoManager instance;

    private SolteBexFactory mFactory;
    private String mPlacementId;
    /**
     * Starts false, so isAvailable is true before any video has shown.
     */
    private boolean mShowing;

    public static RewardedVideoManager getInstance() {
        if (instance == null) {
            instance = new RewardedVideoManager();
        }
        return instance;
    }

    private RewardedVideoManager() {
    }

    /**
     * Replaces any video held before. The context is not kept.
     */
    public void register(Context context, SolteBexFactory factory, String placementId) {
        mFactory = factory;
        mPlacementId = placementId;
    }

    /**
     * True when a factory is held for placementId. Readiness is asked of the factory's adapter by
     * the caller. The context is not consulted.
     */
    public boolean isLoaded(Context context, String placementId) {
        // equals is called on the argument, so a null held placement never matches either.
        return mFactory != null && placementId != null && placementId.equals(mPlacementId);
    }

    public SolteBexFactory getFactory() {
        return mFactory;
    }

    /**
     * Forgets the held video; the showing state is kept.
     */
    public void clear() {
        mFactory = null;
        mPlacementId = null;
    }

    /**
     * False while a rewarded video is on screen.
     */
    public boolean isAvailable() {
        return !mShowing;
    }

    /**
     * @param showing true when a rewarded video appears, false when it closes
     */
    public void setShowing(boolean showing) {
        mShowing = showing;
    }
}
