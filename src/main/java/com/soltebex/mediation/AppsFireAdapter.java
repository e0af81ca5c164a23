/*
 * Mediates banner, interstitial and native ads through the Sashimi and native SDK classes, keyed
 * by the MNGAppsFireKey parameter held in siteId. Each create call checks the id, builds the SDK
 * object, applies targeting from MNGPreference, calls scheduleTimer with mTimeOut and then calls
 * loadAd. SDK callbacks are translated into the base-class notifications. Banners of 250 dp or
 * taller and all interstitials share one MNGSashimiAdDisplayable, and onAdLoaded(MNGNativeAd)
 * switches on mAdsType to finish a rectangle banner, report an interstitial ready, or build an
 * MNGNativeObject. Native views are bound later through registerViewForInteraction, which reads
 * the nativeAd and nativeObject fields set during the load.
 */
package com.soltebex.mediation;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.SolteBexAdapter;
import com.soltebex.MNGNativeObject;
import com.soltebex.R;
import com.soltebex.listener.MNGNativeObjectListener;
import com.soltebex.sdk.appsfire.AdActivityLauncher;
import com.soltebex.sdk.appsfire.MNGSashimiAdDisplayable;
import com.soltebex.sdk.appsfire.SashimiBannerView;
import com.soltebex.sdk.appsfire.SashimiViewController;
import com.soltebex.sdk.appsfire.listener.SashimiBannerListener;
import com.soltebex.sdk.appsfire.listener.AdActivityLauncherListener;
import com.soltebex.sdk.appsfire.listener.SashimiViewControllerListener;
import com.soltebex.sdk.listener.MNGNativeAdListener;
import com.soltebex.sdk.nativead.MNGAdChoiceView;
import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.Gender;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGDisplayType;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGPriceType;
import com.soltebex.util.MNGUtilsCmp;
import com.soltebex.views.MAdvertiseNativeContainer;

import java.util.HashMap;

public class AppsFireAdapter extends SolteBexAdapter implements MNGNativeAdListener, SashimiBannerListener, AdActivityLauncherListener, SashimiViewControllerListener, MNGNativeObjectListener {

    private static final String TAG = AppsFireAdapter.class.getSimpleName();

    /**
     * The server param "s" this adapter loads with.
     */
    private String siteId;

    /**
     * Set only for banners shorter than 250 dp; its own listener callbacks report the banner.
     */
    private SashimiBannerView smallBanner;
    /**
     * Created from sashimiAd once a 250-dp-or-taller banner loads; its view is what bannerDidLoad
     * receives.
     */
    private SashimiViewController rectangleBanner;
    /**
     * Backs both large banners and interstitials; isInterstitialReady requires it to be non-null
     * and loaded.
     */
    private MNGSashimiAdDisplayable sashimiAd;
    /**
     * The native SDK ad, read later by the icon, media, click-view and ad-choice helpers.
     */
    private MNGNativeAd nativeAd;
    /**
     * Built from nativeAd on load and handed to the base class; displayIcon does nothing while it
     * is null.
     */
    private MNGNativeObject nativeObject;
    /**
     * Requested banner frame: its height picks the banner path and its width sizes the small
     * banner.
     */
    private MNGFrame frame;
    /**
     * Launcher created on each successful displayInterstitial call; releaseMemory unregisters it.
     */
    private AdActivityLauncher interstitialAd;

    /**
     * siteId is null when the key is absent from params; each create method rejects that through
     * isValidId rather than here.
     */
    public AppsFireAdapter(HashMap<String, String> params, Context context, Handler handler, int timeOutDuration) {
        super(params, context, handler, timeOutDuration);
        siteId = params.get(MNGParameter.MNGAppsFireKey);
    }

    /**
     * Returns false without loading when siteId is invalid. mPreferredHeightDP starts as the frame
     * height and is overwritten later: a 300-dp frame goes to loadLargeSashimiAd and becomes 250
     * on load, while a 60-dp frame goes to loadSmallBanner and becomes 90.
     */
    @Override
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {
        if (!isValidId()) {
            return false;
        }
        this.frame = frame;
        mPreferredHeightDP = frame.getHeight();
        if (this.frame.getHeight() >= 250) {
            loadLargeSashimiAd(preference);
        }
        else {
            loadSmallBanner(preference);
        }
        return true;
    }

    /**
     * autoDisplay is not used by this adapter.
     */
    @Override
    public boolean createInterstitial(MNGPreference preference, boolean autoDisplay) {
        if (!isValidId()) {
            return false;
        }
        // Interstitials reuse the large Sashimi load, and readiness is then read from sashimiAd.
        loadLargeSashimiAd(preference);
        return true;
    }

    /**
     * On each call made while the ad is ready, creates a fresh AdActivityLauncher from the loaded
     * sashimiAd and registers this adapter for its close, display and click callbacks. When the ad
     * is not ready, it returns false and changes nothing.
     */
    @Override
    public boolean displayInterstitial() {
        boolean result = false;
        if (isInterstitialReady()) {
            interstitialAd = sashimiAd.createAdActivityLauncher();
            interstitialAd.setListener(this);
            interstitialAd.show();
            result = true;
        }
        return result;
    }

    @Override
    public boolean isInterstitialReady() {
        return sashimiAd != null && sashimiAd.isAdLoaded();
    }

    /**
     * withOutCover is not read. The listener and targeting are set before scheduleTimer and
     * loadAd, so the request carries the targeting and its result reaches this adapter.
     */
    @Override
    public boolean createNative(MNGPreference preference, boolean withOutCover) {
        if (!isValidId()) {
            return false;
        }
        nativeAd = new MNGNativeAd(mContext, siteId);
        nativeAd.setNativeAdListener(this);
        applyNativeTargeting(preference);
        scheduleTimer(mTimeOut);
        nativeAd.loadAd();
        return true;
    }

    /**
     * Reached from smallBanner, whose listener is set in loadSmallBanner.
     */
    @Override
    public void onAdFailed(SashimiBannerView sashimiBannerView, Exception e) {
        MNGDebugLog.d(TAG, "Banner Did Fail From AppsFire: " + e.getMessage());
        bannerDidFail(e);
    }

    /**
     * Reports smallBanner with the 50-dp or 90-dp height chosen in loadSmallBanner.
     */
    @Override
    public void onAdLoaded(SashimiBannerView sashimiBannerView) {
        MNGDebugLog.d(TAG, "Banner Did Load From AppsFire.");
        bannerDidLoad(smallBanner, mPreferredHeightDP);
    }

    /**
     * Clicks from the banner view, native ad, launcher and view controller all collapse into the
     * base onAdClicked().
     */
    @Override
    public void onAdClicked(SashimiBannerView bannerView) {
        onAdClicked();
    }

    @Override
    public void onAdClicked(MNGNativeAd ad) {
        onAdClicked();
    }

    @Override
    public void onAdClicked(AdActivityLauncher adActivityLauncher) {
        onAdClicked();
    }

    /**
     * Launcher close and display map to the interstitial disappear and shown notifications.
     */
    @Override
    public void onAdClosed(AdActivityLauncher adActivityLauncher) {
        interstitialDisappear();
    }

    @Override
    public void onAdDisplayed(AdActivityLauncher adActivityLauncher) {
        interstitialDidShown();
    }

    /**
     * Left empty: the rectangle banner is reported from onAdLoaded(MNGNativeAd) right after it is
     * created.
     */
    @Override
    public void onAdLoaded(SashimiViewController sashimiViewController) {
    }

    @Override
    public void onAdClicked(SashimiViewController sashimiViewController) {
        onAdClicked();
    }


    /**
     * Snaps to one of two sizes at the frame's width. Heights up to 50, including 0 or negative
     * values, give a 50-dp banner, and heights from 51 to 249 give a 90-dp one. smallBanner must
     * be assigned before applyBannerTargeting, which writes to it, and automatic refresh is
     * switched off.
     */
    private void loadSmallBanner(MNGPreference preference) {
        if(this.frame.getHeight() <= 50) {
            mPreferredHeightDP = 50;
            smallBanner = new SashimiBannerView(mContext, MNGAdSize.getSolteBexHeight50Banner(this.frame.getWidth()));
        }else {
            mPreferredHeightDP = 90;
            smallBanner = new SashimiBannerView(mContext, MNGAdSize.getSolteBexHeight90Banner(this.frame.getWidth()));
        }
        smallBanner.setRefreshAutomatically(false);
        smallBanner.setHimonoListener(this);
        applyBannerTargeting(preference);
        scheduleTimer(mTimeOut);
        smallBanner.loadAd(siteId);
    }



    /**
     * A null preference sets nothing. The keyword is skipped when null or empty, and the location
     * when null. Age and gender are sent only when MNGUtilsCmp.getDecodeConsentStringTCFOnly
     * returns false; an age of -1 is skipped, and any gender other than male or female sets
     * nothing.
     */
    private void applyBannerTargeting(MNGPreference preference){
        if (preference != null) {
            if (preference.getKeyword() != null && !preference.getKeyword().isEmpty()) {
                smallBanner.setKeyWord(preference.getKeyword());
            }
            if (!MNGUtilsCmp.getDecodeConsentStringTCFOnly(mContext)) {
                if (preference.getAge() != -1) {
                    smallBanner.setAge("" + preference.getAge());
                }
                switch (preference.getGender()) {
                    case MNGGenderMale:
                        smallBanner.setGender(Gender.MALE);
                        break;
                    case MNGGenderFemale:
                        smallBanner.setGender(Gender.FEMALE);
                        break;
                }
            }
            if (preference.getLocation() != null) {
                smallBanner.setLocation(preference.getLocation());
            }
        }
    }

    /**
     * Creates a new sashimiAd on every call, replacing any earlier one; it must exist before
     * applySashimiTargeting runs.
     */
    private void loadLargeSashimiAd(MNGPreference preference) {
        sashimiAd = new MNGSashimiAdDisplayable(mContext, siteId);
        sashimiAd.setNativeAdListener(this);

        applySashimiTargeting(preference);
        scheduleTimer(mTimeOut);
        sashimiAd.loadAd();
    }

    /**
     * Same rules as applyBannerTargeting, applied to sashimiAd.
     */
    private void applySashimiTargeting(MNGPreference preference) {
        if (preference != null) {
            if (preference.getKeyword() != null && !preference.getKeyword().isEmpty()) {
                sashimiAd.setKeyWord(preference.getKeyword());
            }
            if (!MNGUtilsCmp.getDecodeConsentStringTCFOnly(mContext)) {
                if (preference.getAge() != -1) {
                    sashimiAd.setAge("" + preference.getAge());
                }
                switch (preference.getGender()) {
                    case MNGGenderMale:
                        sashimiAd.setGender(Gender.MALE);
                        break;
                    case MNGGenderFemale:
                        sashimiAd.setGender(Gender.FEMALE);
                        break;
                }
            }
            if (preference.getLocation() != null) {
                sashimiAd.setLocation(preference.getLocation());
            }
        }
    }

    /**
     * Rejects a null or empty site id and logs an error.
     */
    private boolean isValidId(){
        boolean isValid = false;
        if (siteId != null && !siteId.equals("")) {
           isValid = true;
        }
        else{
            MNGDebugLog.e(TAG,"verify your ids");
        }
        return isValid;
    }
    /**
     * Same rules as the banner targeting, applied to nativeAd, plus storing the preference's
     * ad-choice position for attachAdChoice; with a null preference that position is left
     * unchanged.
     */
    private void applyNativeTargeting(MNGPreference preference) {
        if (preference != null) {
            if (preference.getKeyword() != null && !preference.getKeyword().isEmpty()) {
                nativeAd.setKeyWord(preference.getKeyword());
            }
            if (!MNGUtilsCmp.getDecodeConsentStringTCFOnly(mContext)) {
                if (preference.getAge() != -1) {
                    nativeAd.setAge("" + preference.getAge());
                }
                switch (preference.getGender()) {
                    case MNGGenderMale:
                        nativeAd.setGender(Gender.MALE);
                        break;
                    case MNGGenderFemale:
                        nativeAd.setGender(Gender.FEMALE);
                        break;
                }
            }
            if (preference.getLocation() != null) {
                nativeAd.setLocation(preference.getLocation());
            }

            setAdChoicePosition(preference.getAdChoicePosition());
        }
    }


    /**
     * Called only from onAdLoaded(MNGNativeAd) for banners, after sashimiAd has loaded; it fixes
     * the reported height at 250 dp whatever the frame height was.
     */
    private void loadRectangleBanner() {
        mPreferredHeightDP = 250;
        rectangleBanner = sashimiAd.createViewController(MNGAdSize.getSolteBexSizeHeight250Rectangle());
        rectangleBanner.setListener(this);
    }


    /**
     * The container is reset even when the SDK then returns no ad-choice view; the view is placed
     * at the position stored by applyNativeTargeting.
     */
    private void attachAdChoice(MAdvertiseNativeContainer container) {
        if (nativeAd != null && container != null) {
            container.resetContainer();
            MNGAdChoiceView adChoiceView = nativeAd.getAdChoiceView(mContext);
            if (adChoiceView != null) {
                container.addAdChoice(adChoiceView, getAdChoicePosition());
            }
        }
    }

    private void registerView(View view) {
        if (nativeAd != null && view != null) {
            nativeAd.registerViewForInteraction(view);
        }
    }

    private void displayMedia(ViewGroup container) {
        if (nativeAd != null && container != null) {
            nativeAd.setMediaContainer(container);
        }
    }

    /**
     * Falls back to displayIconEmpty when there is no native ad or icon URL, and does nothing
     * without an ImageView or a built nativeObject.
     */
    private void displayIcon(ImageView icon) {
        if (icon != null && nativeObject != null) {
            if (nativeAd != null && nativeAd.getIconURL() != null) {
                nativeObject.displayIcon(icon, nativeAd.getIconURL());
            } else {
                nativeObject.displayIconEmpty(icon);
            }
        }
    }



    /**
     * Copies SDK fields onto an MNGNativeObject bound to this adapter. The category becomes the
     * social context, the description becomes the body, the first screenshot becomes the cover
     * image (none if the array is null or empty), and isFree selects free or payable pricing. The
     * badge is the bundled dark drawable with the default badge turned off, and the display type
     * is app install.
     */
    MNGNativeObject buildNativeObject(MNGNativeAd nativeAd, Context context) {
        MNGNativeObject object = new MNGNativeObject(context, this);
        object.setTitle(nativeAd.getTitle());
        object.setSocialContext(nativeAd.getCategory());
        object.setBody(nativeAd.getDescription());
        object.setCallToAction(nativeAd.getCallToActionButtonText());
        object.setStarRating(nativeAd.getAverageUserRating());
        object.setAdIconUrl(nativeAd.getIconURL());
        object.setPriceText(nativeAd.getPrice());
        if (nativeAd.isFree()) {
            object.setPriceType(MNGPriceType.MNGPriceTypeFree);
        } else {
            object.setPriceType(MNGPriceType.MNGPriceTypePayable);
        }
        if (nativeAd.getScreenshotURLs() != null && nativeAd.getScreenshotURLs().length > 0) {
            object.setAdCoverImageUrl(nativeAd.getScreenshotURLs()[0]);
        }
        object.setBadge(BitmapFactory.decodeResource(context.getResources(), R.drawable.adbadgedark));
        object.setUseDefaultBadge(false);
        object.setDisplayType(MNGDisplayType.MNGDisplayTypeAppInstall);
        return object;
    }


    /**
     * Routes by mAdsType. A banner creates the rectangle controller and reports its view at 250
     * dp, an interstitial reports ready, and a native ad builds and stores nativeObject before
     * reporting it. Any other ad type is ignored.
     */
    @Override
    public void onAdLoaded(MNGNativeAd nativeAd) {
        switch (mAdsType) {
            case SolteBexTypeBanner:
                loadRectangleBanner();
                MNGDebugLog.d(TAG, "Banner Did Load From AppsFire.");
                bannerDidLoad(rectangleBanner.getAdView(), mPreferredHeightDP);
                break;
            case SolteBexTypeInterstitial:
                MNGDebugLog.d(TAG, "Interstitial Did Load From AppsFire.");
                interstitialDidLoad();
                break;
            case SolteBexTypeNative:
                nativeObject = buildNativeObject(nativeAd, mContext);
                MNGDebugLog.d(TAG, "NativeAd Did Load From AppsFire." );
                nativeObjectDidLoad(nativeObject);
                break;
        }
    }

    /**
     * Sends the failure to the base notification for the current mAdsType; any other type produces
     * no notification.
     */
    @Override
    public void onError(MNGNativeAd nativeAd, Exception e) {
        switch (mAdsType) {
            case SolteBexTypeBanner:
                MNGDebugLog.d(TAG, "Banner Did Fail From AppsFire: " + e.getMessage());
                bannerDidFail(e);
                break;
            case SolteBexTypeInterstitial:
                MNGDebugLog.d(TAG, "Interstitial Did Fail From AppsFire: " + e.getMessage());
                interstitialDidFail(e);
                break;
            case SolteBexTypeNative:
                MNGDebugLog.d(TAG, "NativeAd Did Fail From AppsFire: " + e.getMessage());
                nativeObjectDidFail(e);
                break;
        }
    }

    /**
     * The launcher is unregistered first. Then at most one ad family is destroyed, checked in
     * order: sashimiAd with its rectangle controller, else smallBanner, else nativeAd with its
     * nativeObject. The destroyed fields are nulled so that isInterstitialReady returns false
     * afterwards, and the base release runs last.
     */
    @Override
    public void releaseMemory() {
        if (interstitialAd != null) {
            interstitialAd.unregister();
        }
        if(sashimiAd != null){
            sashimiAd.destroy();
            sashimiAd = null;
            if(rectangleBanner != null){
                rectangleBanner.destroy();
                rectangleBanner = null;
            }
        }else if(smallBanner != null){
            smallBanner.destroy();
            smallBanner = null;
        }else if(nativeAd != null){
            nativeAd.destroy();
            nativeAd = null;
            if(nativeObject != null){
                nativeObject.destroy();
                nativeObject = null;
            }
        }
        super.releaseMemory();
    }


    /**
     * Binds a loaded native ad: icon, media container and click view first, then the ad-choice
     * view. Each helper skips its step when its argument or the native ad is null.
     */
    @Override
    public void registerViewForInteraction(MAdvertiseNativeContainer container, ViewGroup mediaContainer, ImageView icon, View viewForInteraction) {
        displayIcon(icon);
        displayMedia(mediaContainer);
        registerView(viewForInteraction);
        attachAdChoice(container);
    }

    /**
     * Passes the debug flag to DeviceInfo as well as to the base adapter.
     */
    @Override
    protected void setDebugMode(boolean isDebugModeEnabled) {
        super.setDebugMode(isDebugModeEnabled);
        DeviceInfo.setDebugMode(isDebugModeEnabled);
    }
}
