package com.soltebex.sdk.appsfire;

import android.content.Context;

import com.soltebex.sdk.appsfire.view.AdLayoutView;
import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.util.MNGAdSize;

/**
 * A native ad shown by the sashimi formats: in a SashimiViewController (banner or square) or full
 * screen through an AdActivityLauncher. A loaded ad can be displayed once; closing it consumes it.
 */
public class MNGSashimiAdDisplayable extends MNGNativeAd {

    /** Square layouts start at this height, in dp. */
    private static final int SQUARE_MIN_HEIGHT = 250;

    private int mNativeAdType;
    private boolean mDisplayed;
    private boolean mConsumed;

    public MNGSashimiAdDisplayable(Context context, String siteId) {
        super(context, siteId);
    }

    /**
     * Records how the ad is shown: 1 full screen, 2 in a SashimiBannerView, 5 in a view
     * controller.
     */
    public void setNativeAdType(int nativeAdType) {
        mNativeAdType = nativeAdType;
    }

    /**
     * A controller showing this loaded ad at size (in dp, width -1 filling the parent): the square
     * layout from 250 dp high, the banner layout below.
     */
    public SashimiViewController createViewController(MNGAdSize size) {
        AdLayoutView.ViewStyle style = size.getHeight() >= SQUARE_MIN_HEIGHT
                ? AdLayoutView.ViewStyle.Extended : AdLayoutView.ViewStyle.Minimal;
        return new SashimiViewController(mContext, this, size, style);
    }

    /** A launcher that shows this ad full screen. */
    public AdActivityLauncher createAdActivityLauncher() {
        return new AdActivityLauncher(mContext, this);
    }

    /** True once a response is stored and until the ad is consumed or destroyed. */
    public boolean isAdLoaded() {
        return mAdResponse != null && !mConsumed;
    }

    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    /** Marks the ad as used: isAdLoaded stays false until the next load. */
    public void consumeAd() {
        mConsumed = true;
    }

    @Override
    public void loadAd() {
        mConsumed = false;
        super.loadAd();
    }

    /**
     * Calls the ad's click URL and click trackers and, unless trackOnly, opens the click URL. The
     * caller reports the click to its own listener.
     */
    public void doClickAction(boolean trackOnly) {
        callClick(trackOnly);
    }

    /** The ad's icon URL. */
    public String getIcon() {
        return getIconURL();
    }

    /** The ad's first screenshot URL, or null. */
    public String getScreenshot() {
        String[] screenshots = getScreenshotURLs();
        return screenshots != null && screenshots.length > 0 ? screenshots[0] : null;
    }
}
