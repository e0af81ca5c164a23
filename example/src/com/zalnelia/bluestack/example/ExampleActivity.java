/*
 * Runs every ad format once, one after another, each started from the previous one's success
 * callback. Initialization shows the banner, the banner's load starts the interstitial, the
 * interstitial's dismissal starts the rewarded ad, the rewarded ad's dismissal loads a native ad,
 * and the native load opens the debug screen. Every failure callback only logs, so the chain stops
 * at the first format that fails. All output goes through log, which ExampleLauncher also uses, so
 * both write under one prefix.
 */
package com.zalnelia.bluestack.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.soltebex.MNGNativeObject;
import com.soltebex.SolteBexFactory;
import com.soltebex.gyrodebug.BlueStackDebugActivity;
import com.soltebex.listener.MNGNativeListener;
import com.zalnelia.bluestack.BlueStack;
import com.zalnelia.bluestack.banner.AdSize;
import com.zalnelia.bluestack.banner.BannerView;
import com.zalnelia.bluestack.banner.BannerViewListener;
import com.zalnelia.bluestack.interstitial.InterstitialAd;
import com.zalnelia.bluestack.interstitial.InterstitialAdListener;
import com.zalnelia.bluestack.rewarded.Reward;
import com.zalnelia.bluestack.rewarded.RewardedAd;
import com.zalnelia.bluestack.rewarded.RewardedAdListener;
import com.zalnelia.bluestack.util.Size;

/**
 * The host app's part: initializes the SDK and uses each ad type in turn (banner, interstitial,
 * rewarded, native), printing every callback, then opens the SDK's debug screen.
 */
public class ExampleActivity extends Activity {

    /**
     * Application id handed to BlueStack.INSTANCE.initialize in onCreate.
     */
    static final String APP_ID = "demo-app";

    /**
     * Vertical root of the content view; the banner is added to it so it has a parent on screen
     * before it loads.
     */
    private LinearLayout mRoot;

    /**
     * Writes to standard output rather than the Android log, so the lines show in the console of
     * the run that launches this activity.
     */
    static void log(String message) {
        System.out.println("[example] " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = new LinearLayout(this);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        setContentView(mRoot);

        // The next step starts only in this callback, so no ad is requested before initialization
        // has reported its adapter statuses.
        BlueStack.INSTANCE.initialize(this, APP_ID, status -> {
            log("onInitialized " + status.getAdapterStatusMap());
            showBanner();
        });
    }

    private void showBanner() {
        BannerView banner = new BannerView(this);
        banner.setPlacementId("/demo-app/banner");
        banner.setAdSize(AdSize.BANNER);
        banner.setBannerViewListener(new BannerViewListener() {
            @Override
            public void onAdLoad(int heightDp) {
                log("banner onAdLoad " + heightDp);
                // The interstitial is requested only after the banner has loaded, never on a
                // banner failure.
                showInterstitial();
            }

            @Override
            public void onAdFailToLoad(Exception exception) {
                log("banner onAdFailToLoad " + exception);
            }

            @Override
            public void onResize(Size size) {
                log("banner onResize " + size);
            }

            @Override
            public void onAdRefresh() {
                log("banner onAdRefresh");
            }

            @Override
            public void onAdFailToRefresh(Exception exception) {
                log("banner onAdFailToRefresh " + exception);
            }

            @Override
            public void onAdClick() {
                log("banner onAdClick");
            }
        });
        // Added to the layout before load is called, so the banner is attached when its ad
        // arrives.
        mRoot.addView(banner);
        banner.load(null);
    }

    private void showInterstitial() {
        InterstitialAd interstitial = new InterstitialAd(this, "/demo-app/interstitial");
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                log("interstitial onAdLoaded");
                // Shown as soon as it loads; show is called only from here, after onAdLoaded.
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(Exception exception) {
                log("interstitial onAdFailedToLoad " + exception);
            }

            @Override
            public void onAdDisplayed() {
                log("interstitial onAdDisplayed");
            }

            @Override
            public void onAdFailedToDisplay(Exception exception) {
                log("interstitial onAdFailedToDisplay " + exception);
            }

            @Override
            public void onAdClicked() {
                log("interstitial onAdClicked");
            }

            @Override
            public void onAdDismissed() {
                // isReady is read after dismissal and before destroy, to log the ad's state once
                // it has been shown.
                log("interstitial onAdDismissed, isReady " + interstitial.isReady());
                // Destroyed before the rewarded ad is created, so only one full-screen ad object
                // is alive at a time.
                interstitial.destroy();
                showRewarded();
            }
        });
        interstitial.load(null);
    }

    private void showRewarded() {
        RewardedAd rewarded = new RewardedAd(this, "/demo-app/rewarded");
        rewarded.setRewardedAdListener(new RewardedAdListener() {
            @Override
            public void onAdLoaded() {
                log("rewarded onAdLoaded");
                rewarded.show();
            }

            @Override
            public void onAdFailedToLoad(Exception exception) {
                log("rewarded onAdFailedToLoad " + exception);
            }

            @Override
            public void onAdDisplayed() {
                log("rewarded onAdDisplayed");
            }

            @Override
            public void onAdFailedToDisplay(Exception exception) {
                log("rewarded onAdFailedToDisplay " + exception);
            }

            @Override
            public void onAdClicked() {
                log("rewarded onAdClicked");
            }

            @Override
            public void onAdDismissed() {
                log("rewarded onAdDismissed");
                // Same order as the interstitial: destroy first, then the native step.
                rewarded.destroy();
                showNative();
            }

            @Override
            public void onEarnedReward(Reward reward) {
                // The reward only logs; it does not move the chain forward, which waits for
                // dismissal.
                log("rewarded onEarnedReward " + reward);
            }
        });
        rewarded.load(null);
    }

    private void showNative() {
        // Native ads go through SolteBexFactory directly; its listener hears nativeObjectDidLoad
        // or nativeObjectDidFail, and only the title of the loaded object is printed.
        SolteBexFactory factory = new SolteBexFactory(this);
        factory.setPlacementId("/demo-app/native");
        factory.setNativeListener(new MNGNativeListener() {
            @Override
            public void nativeObjectDidLoad(MNGNativeObject nativeObject) {
                log("native nativeObjectDidLoad " + nativeObject.getTitle());
                openDebugScreen();
            }

            @Override
            public void nativeObjectDidFail(Exception error) {
                log("native nativeObjectDidFail " + error);
            }
        });
        factory.loadNative();
    }

    private void openDebugScreen() {
        // Last step: the launcher running this activity sees this intent and opens the debug
        // screen itself.
        startActivity(new Intent(this, BlueStackDebugActivity.class));
        log("debug activity started");
    }
}
