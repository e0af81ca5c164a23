package com.soltebex.sdk.nativead;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltebex.R;
import com.soltebex.sdk.appsfire.util.ViewUtils;
import com.soltebex.sdk.perf.interstitial.InterstitialState;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.util.AdActivityMessage;
import com.soltebex.views.CloseButton;

/**
 * Full-screen ad started by AdActivityLauncher. It shows the ad of InterstitialState.adResponse:
 * screenshot, icon, title, description and a call-to-action button, with a close button. The icon
 * and screenshot URLs come from the intent's "bundle_ad_extra" Bundle and are downloaded off the
 * main thread. A tap on the call to action and the close are reported by local broadcast on
 * InterstitialState.eventAction, with the AdActivityMessage under "message".
 */
public class MNGNativeAdActivity extends Activity {

    static final String EXTRA_BUNDLE = "bundle_ad_extra";
    static final String EXTRA_MESSAGE = "message";

    private static final int DEFAULT_CTA_COLOR = 0xFFFF0097;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mEventAction;
    private ImageView mScreenshotView;
    private ImageView mIconView;
    private boolean mShown;
    private boolean mClosed;
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventAction = InterstitialState.eventAction;
        MNGRequestAdResponse adResponse = InterstitialState.adResponse;
        if (adResponse == null) {
            finish();
            return;
        }
        setContentView(createLayout(adResponse));
        mShown = true;

        Bundle extras = getIntent().getBundleExtra(EXTRA_BUNDLE);
        if (extras != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int iconSize = ViewUtils.dpToPx(64, this);
            loadImage(mIconView, extras.getString("icon"), iconSize, iconSize);
            loadImage(mScreenshotView, extras.getString("screenshot"), metrics.widthPixels, metrics.heightPixels);
        }
    }

    private FrameLayout createLayout(MNGRequestAdResponse adResponse) {
        int padding = ViewUtils.dpToPx(16, this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding * 3, padding, padding);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mScreenshotView = new ImageView(this);
        mScreenshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mScreenshotView.setImageResource(R.drawable.default_screenshot);
        content.addView(mScreenshotView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, padding, 0, padding / 2);
        content.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int iconSize = ViewUtils.dpToPx(64, this);
        mIconView = new ImageView(this);
        mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIconView.setImageResource(R.drawable.default_icon);
        titleRow.addView(mIconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView titleView = new TextView(this);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setPadding(padding, 0, 0, 0);
        titleView.setMaxLines(2);
        if (adResponse.getTitle() != null) {
            titleView.setText(adResponse.getTitle());
        }
        titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView descriptionView = new TextView(this);
        descriptionView.setTextColor(Color.DKGRAY);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descriptionView.setMaxLines(4);
        if (adResponse.getDescription() != null) {
            descriptionView.setText(adResponse.getDescription());
        }
        content.addView(descriptionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int ctaHeight = ViewUtils.dpToPx(48, this);
        Button ctaButton = new Button(this);
        ctaButton.setAllCaps(false);
        ctaButton.setTextColor(Color.WHITE);
        ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ctaButton.setText(ViewUtils.getInstance().formatCtaText(adResponse.getCTAText()));
        ctaButton.setBackground(ViewUtils.createRoundedBackground(DEFAULT_CTA_COLOR, ctaHeight / 2));
        ctaButton.setOnClickListener(v -> sendMessage(AdActivityMessage.CLICK));
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctaHeight);
        ctaParams.topMargin = padding;
        content.addView(ctaButton, ctaParams);

        CloseButton closeButton = new CloseButton(this);
        closeButton.setOnClickListener(v -> close());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, padding / 2, padding / 2, 0);
        root.addView(closeButton, closeParams);
        return root;
    }

    /**
     * Downloads the image at url off the main thread into imageView; the placeholder stays when
     * there is none.
     */
    private void loadImage(final ImageView imageView, final String url, final int width, final int height) {
        if (url == null || url.isEmpty()) {
            return;
        }
        MNGNativeAd.runInBackground(() -> {
            final Bitmap bitmap = ViewUtils.loadBitmap(getApplicationContext(), url, width, height);
            if (bitmap != null) {
                mHandler.post(() -> {
                    if (!mDestroyed) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private void sendMessage(AdActivityMessage message) {
        if (mEventAction == null) {
            return;
        }
        Intent intent = new Intent(mEventAction);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Reports the close, once, and finishes. */
    private void close() {
        if (!mClosed) {
            mClosed = true;
            sendMessage(AdActivityMessage.CLOSE);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        // Finished some other way than the close button or the back key: still report the close.
        if (isFinishing() && mShown && !mClosed) {
            mClosed = true;
            sendMessage(AdActivityMessage.CLOSE);
        }
        super.onDestroy();
    }
}
