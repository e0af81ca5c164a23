/*
 * Everything runs through one main-looper Handler: load builds one Item per requested ad, posts a
 * timeout and starts each MNGNativeAd. Each Item answers at most once, and onItemAnswered counts
 * the answers. Whichever comes first, the last answer or the timeout, calls finishWithList or
 * finishWithError, which set mFinished so that the other path and any late answer are ignored.
 * releaseMemory also sets mFinished and destroys the ads.
 */
package com.soltebex;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.listener.MNGClickListener;
import com.soltebex.listener.MNGNativeCollectionListener;
import com.soltebex.listener.MNGNativeObjectListener;
import com.soltebex.mediation.MNGMngPerfAdapter;
import com.soltebex.sdk.listener.MNGNativeAdListener;
import com.soltebex.sdk.nativead.MNGAdChoiceView;
import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.util.AdConfig;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGDisplayType;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGPriceType;
import com.soltebex.util.MNGServer;
import com.soltebex.views.MAdvertiseNativeContainer;
import com.zalnelia.bluestack.error.NoAdError;
import com.zalnelia.bluestack.error.WrongPlacementIdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

/**
 * Loads up to count native ads for a placement from the project's own ad server. The ads are
 * asked of the placement's "mngperf" and "appsFire" servers (their "s" param is the site id) in
 * turn, by priority: with one such server every ad comes from its site, with two the first, third,
 * ... ad from the first and the others from the second. A site with no fill gives fewer ads than
 * asked. The listener hears once: the loaded ads when every ad has answered (or the timeout passed
 * with some loaded), otherwise a NoAdError, a WrongPlacementIdError or a TimeoutException.
 */
public class NativeCollectionAdapter {

    private static final String TAG = NativeCollectionAdapter.class.getSimpleName();

    private final Context mContext;
    private final int mCount;
    private final String mPlacementId;
    private final int mTimeoutSeconds;
    private final MNGPreference mPreference;
    private final boolean mWithOutCover;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    private MNGNativeCollectionListener mNativeCollectionListener;
    private MNGClickListener mClickListener;
    /**
     * One per requested ad, in request order; the delivered list keeps this order and leaves out
     * the ads that failed.
     */
    private final ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Items that have answered, loaded or failed; each Item adds one at most.
     */
    private int mAnswered;
    /**
     * True once the listener has heard, or after releaseMemory; it blocks every later answer.
     */
    private boolean mFinished;

    /**
     * @param timeoutSeconds time the whole collection is given to answer, in whole seconds
     * @param withOutCover   true leaves the cover image URL of each ad unset
     */
    public NativeCollectionAdapter(Context context, int count, String placementId, int timeoutSeconds, MNGPreference preference, boolean withOutCover) {
        mContext = context;
        mCount = count;
        mPlacementId = placementId;
        mTimeoutSeconds = timeoutSeconds;
        mPreference = preference;
        mWithOutCover = withOutCover;
    }

    public void setNativeCollectionListener(MNGNativeCollectionListener listener) {
        mNativeCollectionListener = listener;
    }

    public void setClickListener(MNGClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Starts the request. Always true: the result, including a failure to start (unknown
     * placement, no site id, count below 1), arrives through the listener.
     */
    public boolean load() {
        ArrayList<String> siteIds = findSiteIds();
        // Failure before any request: an unknown placement gives WrongPlacementIdError, while a
        // known placement with no usable site id, or a count below 1, gives NoAdError.
        if (siteIds.isEmpty() || mCount < 1) {
            final Exception error = siteIds.isEmpty() && !SolteBexFactory.getPlacementsAdServers().containsKey(mPlacementId)
                    ? new WrongPlacementIdError() : new NoAdError();
            mFinished = true;
            // Posted rather than called directly, so the listener hears only after load has
            // returned true.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mNativeCollectionListener != null) {
                        mNativeCollectionListener.nativeAdCollectionDidFail(error);
                    }
                }
            });
            return true;
        }
        for (int i = 0; i < mCount; i++) {
            // Round robin over the sites: count 5 with sites A and B asks A, B, A, B, A.
            mItems.add(new Item(new MNGNativeAd(mContext, siteIds.get(i % siteIds.size()))));
        }
        // Posted before any loadAd, so an answer that arrives during loadAd already finds the
        // timeout to cancel. A timeout of 10 seconds gives a 10000 ms delay.
        mHandler.postDelayed(mTimeoutRunnable, mTimeoutSeconds * 1000L);
        for (Item item : mItems) {
            // Targeting from the preference is applied to each ad before its request.
            MNGMngPerfAdapter.applyTargeting(item.nativeAd, mPreference, mContext);
            item.nativeAd.loadAd();
        }
        return true;
    }

    /**
     * Cancels the timeout and destroys the ads and the native objects built from them.
     */
    public void releaseMemory() {
        mFinished = true;
        // Removes the timeout and any failure still posted by load, so neither reaches the
        // listener after release.
        mHandler.removeCallbacksAndMessages(null);
        for (Item item : mItems) {
            item.destroy();
        }
        mItems.clear();
        mNativeCollectionListener = null;
        mClickListener = null;
    }

    /**
     * The "s" params of the placement's servers that the project's own adapters serve, by
     * priority; empty when there is none.
     */
    private ArrayList<String> findSiteIds() {
        ArrayList<String> siteIds = new ArrayList<>();
        AdConfig adConfig = SolteBexFactory.getPlacementsAdServers().get(mPlacementId);
        // No config or no servers gives an empty list, which load reports as a failure.
        if (adConfig == null || adConfig.getServers() == null) {
            return siteIds;
        }
        // Server keys are priorities; the TreeMap sorts them ascending, so key 1 comes before key
        // 2, and keys that are not integers are dropped.
        TreeMap<Integer, MNGServer> byPriority = new TreeMap<>();
        for (Map.Entry<String, MNGServer> entry : adConfig.getServers().entrySet()) {
            try {
                byPriority.put(Integer.parseInt(entry.getKey()), entry.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        for (MNGServer server : byPriority.values()) {
            String adapter = server.getAdapterName();
            // Servers of any other adapter, and those with a missing or empty site id, add
            // nothing.
            if (MNGParameter.MNGMngperf.equals(adapter) || MNGParameter.MNGAppsFire.equals(adapter)) {
                HashMap<String, String> params = server.getParameter();
                String siteId = params != null ? params.get(MNGParameter.MNGMngperfId) : null;
                if (siteId != null && !siteId.isEmpty()) {
                    siteIds.add(siteId);
                }
            }
        }
        return siteIds;
    }

    private void onItemAnswered() {
        mAnswered++;
        // Delivers when the count reaches the number of items; after mFinished the count still
        // grows, but nothing is delivered.
        if (!mFinished && mAnswered >= mItems.size()) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            ArrayList<MNGNativeObject> loaded = loadedObjects();
            // With 3 asked and all failed this gives NoAdError; with 2 of 3 loaded it gives a list
            // of 2.
            if (loaded.isEmpty()) {
                finishWithError(new NoAdError());
            } else {
                finishWithList(loaded);
            }
        }
    }

    private void onTimeout() {
        if (mFinished) {
            return;
        }
        ArrayList<MNGNativeObject> loaded = loadedObjects();
        MNGDebugLog.d(TAG, "Native collection time out, " + loaded.size() + " of " + mCount + " loaded");
        // Unlike the all-answered path, no loaded ad here gives a TimeoutException, not a
        // NoAdError.
        if (loaded.isEmpty()) {
            finishWithError(new TimeoutException("Native collection time out"));
        } else {
            finishWithList(loaded);
        }
    }

    private ArrayList<MNGNativeObject> loadedObjects() {
        ArrayList<MNGNativeObject> loaded = new ArrayList<>();
        for (Item item : mItems) {
            if (item.nativeObject != null) {
                loaded.add(item.nativeObject);
            }
        }
        return loaded;
    }

    private void finishWithList(ArrayList<MNGNativeObject> loaded) {
        // Set before the listener runs, so an answer that arrives from inside the listener is
        // ignored.
        mFinished = true;
        if (mNativeCollectionListener != null) {
            mNativeCollectionListener.nativeAdCollectionDidLoad(loaded);
        }
    }

    private void finishWithError(Exception error) {
        mFinished = true;
        if (mNativeCollectionListener != null) {
            mNativeCollectionListener.nativeAdCollectionDidFail(error);
        }
    }

    /**
     * One ad of the collection, with the native object built from it once loaded.
     */
    private class Item implements MNGNativeAdListener, MNGNativeObjectListener {

        final MNGNativeAd nativeAd;
        MNGNativeObject nativeObject;
        /**
         * Keeps a second answer from the same ad from counting twice.
         */
        boolean answered;

        Item(MNGNativeAd nativeAd) {
            this.nativeAd = nativeAd;
            nativeAd.setNativeAdListener(this);
        }

        @Override
        public void onAdLoaded(MNGNativeAd ad) {
            // Ignored after the collection has finished, so a late load builds no native object.
            if (answered || mFinished) {
                return;
            }
            answered = true;
            nativeObject = buildNativeObject(ad);
            onItemAnswered();
        }

        @Override
        public void onError(MNGNativeAd ad, Exception e) {
            if (answered || mFinished) {
                return;
            }
            answered = true;
            MNGDebugLog.d(TAG, "Native collection ad failed: " + e.getMessage());
            onItemAnswered();
        }

        @Override
        public void onAdClicked(MNGNativeAd ad) {
            if (mClickListener != null) {
                mClickListener.onAdClicked();
            }
        }

        /**
         * Shows the icon, puts the media in mediaContainer, tracks taps on viewForInteraction and
         * adds the ad choice view at the preference's position.
         */
        @Override
        public void registerViewForInteraction(MAdvertiseNativeContainer container, ViewGroup mediaContainer, ImageView icon, View viewForInteraction) {
            // The icon needs the built object, so before the ad loads no icon is shown.
            if (icon != null && nativeObject != null) {
                if (nativeAd.getIconURL() != null) {
                    nativeObject.displayIcon(icon, nativeAd.getIconURL());
                } else {
                    nativeObject.displayIconEmpty(icon);
                }
            }
            if (mediaContainer != null) {
                nativeAd.setMediaContainer(mediaContainer);
            }
            if (viewForInteraction != null) {
                nativeAd.registerViewForInteraction(viewForInteraction);
            }
            if (container != null) {
                // Emptied first, so registering again does not stack a second ad choice view.
                container.resetContainer();
                MNGAdChoiceView adChoiceView = nativeAd.getAdChoiceView(mContext);
                if (adChoiceView != null) {
                    // Without a preference the position is 0.
                    container.addAdChoice(adChoiceView, mPreference != null ? mPreference.getAdChoicePosition() : 0);
                }
            }
        }

        MNGNativeObject buildNativeObject(MNGNativeAd ad) {
            MNGNativeObject object = new MNGNativeObject(mContext, this);
            object.setTitle(ad.getTitle());
            object.setSocialContext(ad.getCategory());
            object.setBody(ad.getDescription());
            object.setCallToAction(ad.getCallToActionButtonText());
            object.setStarRating(ad.getAverageUserRating());
            object.setAdIconUrl(ad.getIconURL());
            object.setPriceText(ad.getPrice());
            // Always free or payable, never the Unknown default.
            object.setPriceType(ad.isFree() ? MNGPriceType.MNGPriceTypeFree : MNGPriceType.MNGPriceTypePayable);
            // Only the first screenshot is used as the cover, and only when covers are wanted.
            if (!mWithOutCover && ad.getScreenshotURLs() != null && ad.getScreenshotURLs().length > 0) {
                object.setAdCoverImageUrl(ad.getScreenshotURLs()[0]);
            }
            object.setBadge(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.adbadgedark));
            // The dark badge is set and the default turned off, so getBadge never swaps in
            // R.drawable.adbadge.
            object.setUseDefaultBadge(false);
            // Every ad of the collection is typed as app install.
            object.setDisplayType(MNGDisplayType.MNGDisplayTypeAppInstall);
            return object;
        }

        void destroy() {
            nativeAd.destroy();
            // The native object exists only if the ad loaded.
            if (nativeObject != null) {
                nativeObject.destroy();
            }
        }
    }
}
