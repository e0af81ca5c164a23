/*
 * Adds no behavior to AdLayoutView: it keeps its own copy of the context, and its loadAd simply
 * delegates to the parent's one-shot loading.
 */
package com.soltebex.sdk.appsfire.view;

import android.content.Context;

import com.soltebex.sdk.perf.base.BaseAdView;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;

public class SimpleAdLayoutView extends AdLayoutView {
    Context context;
    public SimpleAdLayoutView(Context context, BaseAdView.ImpressionListener impressionListener, MNGRequestAdResponse response) {
        super(context, impressionListener, response);
        this.context = context;
    }

    @Override
    public void loadAd(String iconURL, String screenshotURL, int screenWidth, int screenHeight) {
        super.loadAd(iconURL, screenshotURL, screenWidth, screenHeight);
    }
}
