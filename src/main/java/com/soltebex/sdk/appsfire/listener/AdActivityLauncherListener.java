package com.soltebex.sdk.appsfire.listener;

import com.soltebex.sdk.appsfire.AdActivityLauncher;

/**
 * Told when the full-screen ad of an AdActivityLauncher is displayed, clicked or closed.
 */
public interface AdActivityLauncherListener {

    void onAdDisplayed(AdActivityLauncher launcher);

    void onAdClicked(AdActivityLauncher launcher);

    void onAdClosed(AdActivityLauncher launcher);
}
