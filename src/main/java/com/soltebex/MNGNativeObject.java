/*
 * Holds the fields of one loaded native ad and two jobs built on them: fetching the icon bitmap on
 * a worker thread and posting it to the main thread, and forwarding the app's views to the
 * MNGNativeObjectListener. destroy sets mDestroyed, which both jobs check, and clears the handler
 * queue, so no icon is set and no view is forwarded once the ad is gone.
 */
package com.soltebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.listener.MNGNativeObjectListener;
import com.soltebex.sdk.appsfire.util.ViewUtils;
import com.soltebex.util.MNGDisplayType;
import com.soltebex.util.MNGPriceType;
import com.soltebex.views.MAdvertiseNativeContainer;

/**
 * A loaded native ad as the app sees it: its texts, image URLs, rating, price and badge. The app
 * builds its own layout from these and registers its views with registerViewForInteraction, which
 * hands them to the adapter that loaded the ad.
 */
public class MNGNativeObject {

    private Context mContext;
    private MNGNativeObjectListener mListener;
    /**
     * Bound to the main looper, so decoded icons are set on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by destroy and never cleared.
     */
    private boolean mDestroyed;

    private String mTitle;
    private String mSocialContext;
    private String mBody;
    private String mCallToAction;
    private double mStarRating;
    private String mAdIconUrl;
    private String mAdCoverImageUrl;
    private String mPriceText;
    /**
     * Unknown until an adapter sets a type.
     */
    private MNGPriceType mPriceType = MNGPriceType.MNGPriceTypeUnknown;
    private Bitmap mBadge;
    /**
     * True until an adapter turns it off; after that getBadge returns null when no badge was set.
     */
    private boolean mUseDefaultBadge = true;
    private MNGDisplayType mDisplayType;

    /**
     * @param listener receives the views the app registers, usually the adapter that loaded the ad
     */
    public MNGNativeObject(Context context, MNGNativeObjectListener listener) {
        mContext = context;
        mListener = listener;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSocialContext() {
        return mSocialContext;
    }

    public void setSocialContext(String socialContext) {
        mSocialContext = socialContext;
    }

    /**
     * The ad's description.
     */
    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public void setCallToAction(String callToAction) {
        mCallToAction = callToAction;
    }

    public double getStarRating() {
        return mStarRating;
    }

    public void setStarRating(double starRating) {
        mStarRating = starRating;
    }

    public String getAdIconUrl() {
        return mAdIconUrl;
    }

    public void setAdIconUrl(String adIconUrl) {
        mAdIconUrl = adIconUrl;
    }

    /**
     * Null when the ad has no cover image or was loaded without cover.
     */
    public String getAdCoverImageUrl() {
        return mAdCoverImageUrl;
    }

    public void setAdCoverImageUrl(String adCoverImageUrl) {
        mAdCoverImageUrl = adCoverImageUrl;
    }

    public String getPriceText() {
        return mPriceText;
    }

    public void setPriceText(String priceText) {
        mPriceText = priceText;
    }

    public MNGPriceType getPriceType() {
        return mPriceType;
    }

    public void setPriceType(MNGPriceType priceType) {
        mPriceType = priceType;
    }

    /**
     * The badge set by the adapter, or the bundled ad badge when none is set and the default badge
     * is in use.
     */
    public Bitmap getBadge() {
        // Decoded on the first call and cached in mBadge, so the resource is read once; a null
        // context leaves the badge null.
        if (mBadge == null && mUseDefaultBadge && mContext != null) {
            mBadge = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.adbadge);
        }
        return mBadge;
    }

    public void setBadge(Bitmap badge) {
        mBadge = badge;
    }

    public void setUseDefaultBadge(boolean useDefaultBadge) {
        mUseDefaultBadge = useDefaultBadge;
    }

    public MNGDisplayType getDisplayType() {
        return mDisplayType;
    }

    public void setDisplayType(MNGDisplayType displayType) {
        mDisplayType = displayType;
    }

    /**
     * Loads the image at url off the main thread and sets it on icon on the main thread. Nothing is
     * set when loading fails or the object was destroyed meanwhile.
     */
    public void displayIcon(final ImageView icon, final String url) {
        if (icon == null || url == null || mDestroyed) {
            return;
        }
        final Context context = icon.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the view's size once it is laid out; before layout its width is 0, so the screen
        // size is used instead, e.g. 1080 px on a display 1080 px wide.
        final int width = icon.getWidth() > 0 ? icon.getWidth() : metrics.widthPixels;
        final int height = icon.getHeight() > 0 ? icon.getHeight() : metrics.heightPixels;
        // A new thread per call, since the blocking load must stay off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ViewUtils.loadBitmap(context, url, width, height);
                // A failed load sets nothing and leaves any earlier image in place.
                if (bitmap == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here because destroy may have run while the bitmap was
                        // loading.
                        if (!mDestroyed) {
                            icon.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the image of icon, for an ad without icon.
     */
    public void displayIconEmpty(ImageView icon) {
        if (icon != null) {
            // Leaves the view empty rather than showing an earlier image.
            icon.setImageDrawable(null);
        }
    }

    /**
     * Hands the app's views to the listener (the adapter that loaded the ad): the icon is shown,
     * the media container gets the ad's media, taps on viewForInteraction count as clicks and the
     * ad choice view goes into container.
     */
    public void registerViewForInteraction(MAdvertiseNativeContainer container, ViewGroup mediaContainer, ImageView icon, View viewForInteraction) {
        // After destroy, or with no listener, the call is dropped without notice.
        if (mListener != null && !mDestroyed) {
            mListener.registerViewForInteraction(container, mediaContainer, icon, viewForInteraction);
        }
    }

    /**
     * Drops the listener; icons still loading are not set afterwards.
     */
    public void destroy() {
        mDestroyed = true;
        mListener = null;
        // Removes icon posts not yet run; a load still in progress is not stopped, but its later
        // post finds mDestroyed set.
        mMainHandler.removeCallbacksAndMessages(null);
    }
}
