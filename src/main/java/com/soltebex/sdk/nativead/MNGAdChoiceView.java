/*
 * An image view that fetches the ad-choice picture on the shared background pool and, when tapped,
 * hands the ad-choice URL to whichever activity handles a view intent.
 */
package com.soltebex.sdk.nativead;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.soltebex.sdk.appsfire.util.ViewUtils;

/**
 * Shows an ad's ad-choice image, downloaded off the main thread. A tap opens the ad-choice URL.
 */
public class MNGAdChoiceView extends ImageView {

    /** Side of the ad-choice image, in dp. */
    private static final int SIZE_DP = 20;

    private final String mClickUrl;

    public MNGAdChoiceView(Context context, final String imageUrl, String clickUrl) {
        super(context);
        mClickUrl = clickUrl;
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        final int size = ViewUtils.dpToPx(SIZE_DP, context);
        // The download uses the application context rather than the view's own context.
        final Context appContext = context.getApplicationContext();
        MNGNativeAd.runInBackground(() -> {
            final Bitmap bitmap = ViewUtils.loadBitmap(appContext, imageUrl, size, size);
            if (bitmap != null) {
                // The bitmap is set through a main-looper handler because views may only be
                // changed on the main thread; a null bitmap from a failed download leaves the view
                // empty.
                new Handler(Looper.getMainLooper()).post(() -> setImageBitmap(bitmap));
            }
        });
        setOnClickListener(v -> openClickUrl());
    }

    private void openClickUrl() {
        if (mClickUrl == null || mClickUrl.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mClickUrl));
        // NEW_TASK is needed because getContext() need not be an activity, and starting an
        // activity from a non-activity context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser: nothing opens.
        }
    }
}
