/*
 * Keeps one process-wide record of an interstitial that some factory loaded. register stores the
 * factory with its original listeners, and setPlacementId names the placement it serves. Another
 * factory calls isLoaded for its placement and isOwnedBy to learn that it must call show, which
 * displays through the loading factory. clear gives the original listeners back to that factory
 * before dropping it, and reset forgets only the placement and context. unregister forgets all of
 * it without giving the listeners back.
 */
package com.soltebex.util;

import android.content.Context;

import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGInterstitialListener;

/**
 * Holds the factory that loaded an interstitial for manual display, with its placement, so any
 * factory asking for that placement can show it. Only one interstitial is held at a time: a new
 * registration replaces the previous one.
 */
public class InterstitialManager {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static InterstitialManager instance;

    private SolteBexFactory mFactory;
    /**
     * Held only so clear can set it back on mFactory.
     */
    private MNGClickListener mClickListener;
    private MNGInterstitialListener mInterstitialListener;
    /**
     * Compared by isLoaded with equals, so a null here never matches.
     */
    private String mPlacementId;
    private Context mContext;

    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    private InterstitialManager() {
    }

    /**
     * Keeps factory with the listeners it had when it loaded; clear gives them back to it.
     */
    public void register(SolteBexFactory factory, MNGClickListener clickListener, MNGInterstitialListener interstitialListener) {
        mFactory = factory;
        mClickListener = clickListener;
        mInterstitialListener = interstitialListener;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public SolteBexFactory getFactory() {
        return mFactory;
    }

    /**
     * True when a factory is held for placementId and its interstitial is ready to show. The
     * context is not consulted.
     */
    public boolean isLoaded(String placementId, Context context) {
        // Example: held for "A" and asked for "A", this is false while the factory is not ready;
        // asked for null, it is false before the factory is consulted.
        return mFactory != null && placementId != null && placementId.equals(mPlacementId)
                && mFactory.isInterstitialReady();
    }

    /**
     * True when the held interstitial belongs to a factory other than factory, which must then show
     * it through show(); false when factory is the one that loaded it (it shows its own ad) or
     * nothing is held. The context is not consulted.
     */
    public boolean isOwnedBy(SolteBexFactory factory, Context context) {
        // Compares by identity, not equals, so a factory asking about the ad it loaded itself gets
        // false.
        return mFactory != null && mFactory != factory;
    }

    /**
     * Shows the held interstitial through the factory that loaded it.
     */
    public void show() {
        if (mFactory != null) {
            mFactory.displayInterstitial();
        }
    }

    /**
     * Forgets the placement and context.
     */
    public void reset() {
        mPlacementId = null;
        mContext = null;
    }

    /**
     * Gives the held factory back the listeners it registered with, then forgets it.
     */
    public void clear() {
        if (mFactory != null) {
            // The listeners are restored before the fields are nulled, because afterwards nothing
            // refers to them.
            mFactory.setInterstitialListener(mInterstitialListener);
            mFactory.setClickListener(mClickListener);
        }
        mFactory = null;
        mClickListener = null;
        mInterstitialListener = null;
    }

    /**
     * Forgets everything when factory is the one held, e.g. when it is released.
     */
    public void unregister(SolteBexFactory factory) {
        // Identity check: a factory that a later register replaced cannot drop the current one.
        if (mFactory == factory) {
            mFactory = null;
            mClickListener = null;
            mInterstitialListener = null;
            // Also drops the placement and context, which clear leaves in place.
            reset();
        }
    }
}
