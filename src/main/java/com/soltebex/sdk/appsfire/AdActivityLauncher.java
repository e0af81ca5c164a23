/*
 * Shows a loaded MNGSashimiAdDisplayable in MNGNativeAdActivity and relays that ad's click and
 * close events to a listener. The constructor registers a local broadcast receiver under an action
 * name unique to this instance. show() publishes that action and the ad response through static
 * InterstitialState fields, then starts the activity with the ad's icon and screenshot. The
 * receiver stays registered until unregister() is called.
 */
package com.soltebex.sdk.appsfire;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltebex.sdk.appsfire.listener.AdActivityLauncherListener;
import com.soltebex.sdk.nativead.MNGNativeAdActivity;
import com.soltebex.sdk.perf.interstitial.InterstitialState;
import com.soltebex.sdk.perf.util.AdActivityMessage;
import com.soltebex.sdk.perf.util.DeviceInfo;

import java.sql.Timestamp;

public class AdActivityLauncher {

    private Context context;
    private AdActivityLauncherListener listener;
    private MNGSashimiAdDisplayable nativeAd;
    private String eventAction;
    /**
     * Expects each broadcast to carry an AdActivityMessage under "message". Only CLICK and CLOSE
     * are acted on; any other message is ignored.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            AdActivityMessage msg = (AdActivityMessage) extras
                    .getSerializable("message");
            switch (msg) {
                case CLICK:
                    handleClick();
                    break;
                case CLOSE:
                    // Clearing the displayed flag lets a later show() pass its isDisplayed guard
                    // again.
                    nativeAd.consumeAd();
                    nativeAd.setDisplayed(false);
                    notifyClosed();
                    break;
                default:
                    break;
            }
        }
    };

    public AdActivityLauncher(Context context, MNGSashimiAdDisplayable nativeAd) {
        this.context = context;
        this.nativeAd = nativeAd;
        nativeAd.setNativeAdType(1);
        StringBuilder actionName = new StringBuilder(
                "com.soltebex.sdk.appsfire.AFInterstitialAd-event-listner ");
        // Appending the current timestamp gives each launcher its own action name. Two launchers
        // built in the same millisecond would share one action and receive each other's events.
        actionName.append(new Timestamp(System.currentTimeMillis()));
        eventAction = actionName.toString();
        // Registration happens at construction, so events are received from this point until
        // unregister() is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                eventReceiver, new IntentFilter(eventAction));
    }

    private void notifyDisplayed() {
        // Posted to the ad's handler, so onAdDisplayed reaches the listener on that handler's
        // thread after startActivity has returned.
        nativeAd.getHandler().post(new Runnable() {
            @SuppressWarnings("synthetic-access")
            public void run() {

                if (listener != null) {
                    listener.onAdDisplayed(AdActivityLauncher.this);
                }

            }
        });
    }

    @SuppressWarnings("synthetic-access")
    private void handleClick() {
        // track the click
        if (nativeAd != null) {
            nativeAd.doClickAction(false);
        }
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    private void notifyClosed() {
        if (listener != null) {
            listener.onAdClosed(this);
        }
    }

    @SuppressWarnings("synthetic-access")
    private void startAdActivity(Intent intent) {

        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // finishLaunch runs only if startActivity succeeds. An ActivityNotFoundException leaves
        // the ad not displayed and sends the listener no callback.
        try {
            context.startActivity(intent);
            finishLaunch();
        } catch (ActivityNotFoundException e) {

        }
    }

    @SuppressWarnings("synthetic-access")
    private void finishLaunch() {
        nativeAd.setDisplayed(true);
        notifyDisplayed();
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                eventReceiver);
    }

    /**
     * Shows the ad in a MNGNativeAdActivity. The listener is told when the
     * ad is displayed, clicked or closed.
     */
    public void show() {

        // check all condition to display this Interstitial
        if (!nativeAd.isAdLoaded()||nativeAd.isDisplayed()) {
            // Returns with no callback if the ad isn't loaded or is already showing, so calling
            // show() twice does nothing the second time.
            return;
        }

        // A failed device check also returns silently.
        if (!DeviceInfo.canDisplayAd(context)) {
            return;
        }

        // Any exception in preparing or launching is swallowed, so the listener hears nothing.
        try {
            if (eventAction != null) {
                // These static fields are shared by every launcher, so the most recent show()
                // overwrites them.
                InterstitialState.eventAction = eventAction;
            }

            if (nativeAd.getAdResponse() != null) {
                InterstitialState.adResponse = nativeAd.getAdResponse();
            }


            // create an Intent to launch the activity
            Intent intent = new Intent(context, MNGNativeAdActivity.class);

            // Only the icon and screenshot strings travel in the intent, under the key
            // "bundle_ad_extra".
            Bundle bundle = createBundleForActivity(nativeAd);
            intent.putExtra("bundle_ad_extra", bundle);

            startAdActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Create Bundle
     *
     * @param ad
     *            the current ad
     * @return bundle created with the information of the current ad
     */
    private Bundle createBundleForActivity(MNGSashimiAdDisplayable ad) {
        Bundle bundle = new Bundle();

        bundle.putString("icon", nativeAd.getIcon());
        bundle.putString("screenshot", nativeAd.getScreenshot());
        return bundle;

    }

    /**
     * Attach a listener to the launcher, to be alerted when new interstitial
     * events happen.
     *
     * @param launcherListener the launcher listener
     */
    public void setListener(AdActivityLauncherListener launcherListener) {
        // May be null; every notification checks for null before calling the listener.
        this.listener = launcherListener;
    }

}
