/*
 * Loads one native ad on a shared daemon thread pool, posts the result back to the main thread,
 * and exposes its fields. It then wires the ad into the host's views. loadAd builds a request from
 * the targeting setters and runs it on LOADER; onResponse or onFailure is posted to mHandler, so
 * mAdResponse is only stored on the main thread. registerViewForInteraction hooks click and attach
 * callbacks to one view at a time, and setMediaContainer fills a container with a video or a
 * screenshot. destroy sets mDestroyed, which the posted callbacks check, and drops the listener,
 * view hooks, media and response.
 */
package com.soltebex.sdk.nativead;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.sdk.appsfire.util.ViewUtils;
import com.soltebex.sdk.listener.MNGNativeAdListener;
import com.soltebex.sdk.perf.request.AdResponseRequest;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.request.MNGRequestBuilder;
import com.soltebex.sdk.perf.util.Gender;
import com.soltebex.sdk.perf.video.util.BlurVideoView;
import com.soltebex.sdk.perf.view.AdImageView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A native ad for one site id. loadAd requests the ad from the ad server off the main thread and
 * reports to the listener on the main thread. Once loaded, the ad's texts and URLs are read
 * through the getters, and registerViewForInteraction, setMediaContainer and getAdChoiceView put
 * it on screen: the impression is called once the registered view is attached, and a tap on it
 * calls the click.
 */
public class MNGNativeAd {

    /** Runs the ad requests and image downloads. Daemon threads, so an idle pool keeps no process alive. */
    private static final Executor LOADER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MNGNativeAd-loader");
        thread.setDaemon(true);
        return thread;
    });

    protected Context mContext;
    protected String mSiteId;
    protected MNGNativeAdListener mListener;
    protected MNGRequestAdResponse mAdResponse;

    /**
     * A main-looper handler that every background result is posted to; getHandler returns this
     * same instance.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mKeyWord;
    private String mAge;
    private Gender mGender;
    private Location mLocation;
    private boolean mVideoEnabled;
    private boolean mInfeedEnabled;

    /**
     * Set only by destroy and never cleared; posted load results and image downloads check it and
     * are dropped.
     */
    private boolean mDestroyed;
    /**
     * Guards callImpression so the impression URL is called at most once per loaded response; it
     * is reset on each successful load.
     */
    private boolean mImpressionSent;
    /**
     * The single view holding this ad's click and attach listeners, or null when none is
     * registered.
     */
    private View mRegisteredView;
    /**
     * The view last put into a media container, kept so that a video player can be released before
     * it is replaced or on destroy.
     */
    private View mMediaView;

    /**
     * One shared instance, so that unregisterView removes exactly the listener that was added.
     */
    private final View.OnAttachStateChangeListener mAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // A view registered while detached counts its impression here; callImpression's flag
            // keeps later re-attaches from repeating it.
            callImpression();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    public MNGNativeAd(Context context, String siteId) {
        mContext = context;
        mSiteId = siteId;
    }

    public void setNativeAdListener(MNGNativeAdListener listener) {
        mListener = listener;
    }

    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
    }

    public void setAge(String age) {
        mAge = age;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    /** Asks the ad server for a video ad on the next loadAd. */
    public void setVideoEnabled(boolean videoEnabled) {
        mVideoEnabled = videoEnabled;
    }

    /** Asks the ad server for an in-feed ad on the next loadAd. */
    public void setInfeedEnabled(boolean infeedEnabled) {
        mInfeedEnabled = infeedEnabled;
    }

    /**
     * Requests an ad. The answer reaches the listener on the main thread: onAdLoaded once the
     * response is stored, or onError with the request's exception. Nothing is reported after
     * destroy.
     */
    public void loadAd() {
        // Built and filled on the calling thread, so the request uses the targeting set before
        // this call; setter calls made later affect only the next load.
        final MNGRequestBuilder builder = new MNGRequestBuilder(mContext, mSiteId, "");
        configureRequest(builder);
        LOADER.execute(() -> {
            try {
                // The blocking request runs on a LOADER thread; any exception, runtime ones
                // included, is routed to onFailure.
                final MNGRequestAdResponse response = new AdResponseRequest().execute(builder);
                // Posting to the main handler puts the write of mAdResponse and the listener call
                // on the main thread.
                mHandler.post(() -> onResponse(response));
            } catch (final Exception e) {
                mHandler.post(() -> onFailure(e));
            }
        });
    }

    /**
     * Puts the targeting and the requested ad kinds into the request. Subclasses may add to it.
     */
    protected void configureRequest(MNGRequestBuilder builder) {
        if (mKeyWord != null) {
            builder.setTarget(mKeyWord);
        }
        if (mAge != null) {
            builder.setAge(mAge);
        }
        if (mGender != null) {
            builder.setGender(mGender);
        }
        if (mLocation != null) {
            // Latitude and longitude are always set together, from the same Location.
            builder.setLatitude(mLocation.getLatitude());
            builder.setLongitude(mLocation.getLongitude());
        }
        if (mVideoEnabled) {
            builder.enableVideo();
        }
        if (mInfeedEnabled) {
            builder.enableInfeed();
        }
    }

    private void onResponse(MNGRequestAdResponse response) {
        // A result that arrives after destroy is dropped, so the listener is never called for a
        // destroyed ad.
        if (mDestroyed) {
            return;
        }
        mAdResponse = response;
        // Replaces any earlier response; clearing the flag lets the next callImpression count the
        // new ad.
        mImpressionSent = false;
        if (mListener != null) {
            mListener.onAdLoaded(this);
        }
    }

    private void onFailure(Exception e) {
        if (mDestroyed) {
            return;
        }
        if (mListener != null) {
            mListener.onError(this, e);
        }
    }

    /** The loaded ad, or null before a load has succeeded. */
    public MNGRequestAdResponse getAdResponse() {
        return mAdResponse;
    }

    /** A handler on the main thread. */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * This getter and the ones below return null (0 for the rating) until a load succeeds, and
     * again after destroy.
     */
    public String getTitle() {
        return mAdResponse != null ? mAdResponse.getTitle() : null;
    }

    public String getCategory() {
        return mAdResponse != null ? mAdResponse.getCategory() : null;
    }

    public String getDescription() {
        return mAdResponse != null ? mAdResponse.getDescription() : null;
    }

    public String getCallToActionButtonText() {
        return mAdResponse != null ? mAdResponse.getCTAText() : null;
    }

    public double getAverageUserRating() {
        return mAdResponse != null ? mAdResponse.getAverageUserRating() : 0;
    }

    public String getIconURL() {
        return mAdResponse != null ? mAdResponse.getIconURL() : null;
    }

    public String getPrice() {
        return mAdResponse != null ? mAdResponse.getPrice() : null;
    }

    /**
     * True when the ad has no price, a price of zero (digits read whatever the currency sign) or
     * the price "free".
     */
    public boolean isFree() {
        String price = getPrice();
        if (price == null || price.trim().isEmpty()) {
            return true;
        }
        try {
            // Everything except digits, dots and commas is stripped, and a comma becomes a dot:
            // "$0.00" gives "0.00", which is 0, so the ad is free; "€1,99" gives "1.99", which is
            // not free. "1,234.50" becomes "1.234.50", fails to parse and is not free. A price
            // with no digits, such as "Free", leaves nothing to parse, so the catch compares the
            // trimmed price with "free".
            return Double.parseDouble(price.replaceAll("[^0-9.,]", "").replace(',', '.')) == 0;
        } catch (NumberFormatException e) {
            return price.trim().equalsIgnoreCase("free");
        }
    }

    public String[] getScreenshotURLs() {
        return mAdResponse != null ? mAdResponse.getScreenshotURLs() : null;
    }

    /**
     * A view showing the ad's ad-choice image that opens its ad-choice URL, or null when the ad
     * has no ad-choice image.
     */
    public MNGAdChoiceView getAdChoiceView(Context context) {
        if (mAdResponse == null) {
            return null;
        }
        String imageUrl = mAdResponse.getAdChoiceImageUrl();
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        // The ad-choice URL may be null or empty; the view then still shows the image, but a tap
        // does nothing.
        return new MNGAdChoiceView(context, imageUrl, mAdResponse.getAdChoiceUrl());
    }

    /**
     * A tap on view calls the ad's click and tells the listener. The impression is called once,
     * as soon as view is attached to a window.
     */
    public void registerViewForInteraction(View view) {
        // Clears the hooks of any previously registered view first, so only one view reports
        // clicks and impressions for this ad.
        unregisterView();
        mRegisteredView = view;
        // callClick(false) both tracks the click and opens the click URL; the listener is told
        // afterwards.
        view.setOnClickListener(v -> {
            callClick(false);
            if (mListener != null) {
                mListener.onAdClicked(MNGNativeAd.this);
            }
        });
        // A view already on screen counts its impression now; otherwise the count waits for the
        // attach callback.
        if (view.isAttachedToWindow()) {
            callImpression();
        } else {
            view.addOnAttachStateChangeListener(mAttachListener);
        }
    }

    private void unregisterView() {
        if (mRegisteredView != null) {
            // Removing both hooks means a view reused for another ad no longer reports to this
            // one.
            mRegisteredView.setOnClickListener(null);
            mRegisteredView.removeOnAttachStateChangeListener(mAttachListener);
            mRegisteredView = null;
        }
    }

    private void callImpression() {
        // Needs a loaded ad; the flag is set before the call, so the URL fires at most once per
        // response.
        if (!mImpressionSent && mAdResponse != null) {
            mImpressionSent = true;
            mAdResponse.callAdImpressionUrl();
        }
    }

    /**
     * Calls the click URL and the click trackers of the ad, then, unless trackOnly, opens the
     * click URL in a browser. Does nothing without a loaded ad.
     */
    protected void callClick(boolean trackOnly) {
        if (mAdResponse == null) {
            return;
        }
        // Trackers are called first, even when trackOnly is set, so every tap is counted whether
        // or not a browser opens.
        mAdResponse.callClickTrackers();
        String clickUrl = mAdResponse.getUrlClick();
        if (trackOnly || clickUrl == null || clickUrl.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
        // NEW_TASK lets mContext be an application context; starting an activity from a
        // non-activity context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser: the click is tracked but nothing opens.
        }
    }

    /**
     * Fills container with the ad's media: the video view of a video ad, otherwise the first
     * screenshot, downloaded off the main thread.
     */
    public void setMediaContainer(ViewGroup container) {
        if (mAdResponse == null || container == null) {
            return;
        }
        // Any earlier video is released and the container emptied before the new view goes in, so
        // a second call leaves exactly one media view.
        releaseMedia();
        container.removeAllViews();
        String[] videos = mAdResponse.getVideoURLs();
        // The video branch needs both the video flag and at least one URL, and only the first URL
        // is used; a video ad without URLs falls back to the screenshot.
        if (mAdResponse.isVideoAd() && videos != null && videos.length > 0) {
            mMediaView = ViewUtils.createVideoView(mContext, videos[0], mAdResponse.getAutoplay(), null);
        } else {
            // When there is no screenshot, the image view is still added, just left empty.
            AdImageView imageView = new AdImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String[] screenshots = getScreenshotURLs();
            if (screenshots != null && screenshots.length > 0) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                // Screen width and height are passed as the bounds for the decoded bitmap.
                loadImage(imageView, screenshots[0], metrics.widthPixels, metrics.heightPixels);
            }
            mMediaView = imageView;
        }
        container.addView(mMediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Downloads the image at url off the main thread and shows it in imageView, unless the ad is
     * destroyed meanwhile.
     */
    void loadImage(final ImageView imageView, final String url, final int width, final int height) {
        final Context context = mContext;
        runInBackground(() -> {
            final Bitmap bitmap = ViewUtils.loadBitmap(context, url, width, height);
            if (bitmap != null) {
                mHandler.post(() -> {
                    // Checked on the main thread when the bitmap arrives, because destroy may have
                    // run during the download.
                    if (!mDestroyed) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Package-level access to the shared LOADER pool, used by MNGAdChoiceView and
     * MNGNativeAdActivity for their downloads.
     */
    static void runInBackground(Runnable task) {
        LOADER.execute(task);
    }

    private void releaseMedia() {
        // Only a BlurVideoView holds a player to release; an image view is simply dropped.
        if (mMediaView instanceof BlurVideoView) {
            ((BlurVideoView) mMediaView).release();
        }
        mMediaView = null;
    }

    /**
     * Releases the ad: no callback is made afterwards, the registered view no longer reacts and a
     * video in the media container stops.
     */
    public void destroy() {
        // Set first, so that any result already posted to the handler is ignored when it runs.
        mDestroyed = true;
        mListener = null;
        unregisterView();
        releaseMedia();
        // With the response gone, the getters return null and callImpression and callClick do
        // nothing from now on.
        mAdResponse = null;
    }
}
