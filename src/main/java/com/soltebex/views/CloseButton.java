/*
 * Builds a 32 dp square close control in code: a text cross on a circle, with an image view
 * stacked above it that stays hidden. When an image URL is given, a worker thread fetches a bitmap
 * sized to the control and posts to the main thread to show the image and hide the cross. Until
 * then, or when the fetch returns null, the cross stays. Clicks go to the listener the caller sets
 * on the whole FrameLayout.
 */
package com.soltebex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltebex.sdk.appsfire.util.ViewUtils;

/**
 * A round close control: a white "✕" on a dark circle, or the image at the given URL once it
 * has loaded. Callers set its click listener and place it.
 */
public class CloseButton extends FrameLayout {

    private static final int SIZE_DP = 32;

    private final TextView mCrossView;
    private final ImageView mImageView;
    /**
     * Bound to the main looper because views may only be changed on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public CloseButton(Context context) {
        this(context, null);
    }

    /**
     * @param imageUrl image drawn instead of the cross once loaded; null or empty keeps the cross
     */
    public CloseButton(Context context, String imageUrl) {
        super(context);
        // Example: 32 dp at density 3.0 is 96 px; the int cast truncates any fraction.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_DP,
                context.getResources().getDisplayMetrics());

        mCrossView = new TextView(context);
        mCrossView.setText("\u2715");
        mCrossView.setTextColor(Color.WHITE);
        mCrossView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mCrossView.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // ARGB with alpha 0xCC, so the dark circle is mostly opaque.
        background.setColor(0xCC333333);
        mCrossView.setBackground(background);
        addView(mCrossView, new LayoutParams(size, size));

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Hidden until a bitmap arrives, so an empty image view never covers the cross.
        mImageView.setVisibility(GONE);
        addView(mImageView, new LayoutParams(size, size));

        setContentDescription("Close");
        setClickable(true);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            loadImage(imageUrl);
        }
    }

    /**
     * Downloads the image on a background thread and swaps it in on the main thread. On failure
     * the cross stays.
     */
    private void loadImage(final String imageUrl) {
        // Read before the thread starts; it is the pixel size given to both LayoutParams.
        final int size = mImageView.getLayoutParams().width;
        new Thread(() -> {
            final Bitmap bitmap = ViewUtils.loadBitmap(getContext(), imageUrl, size, size);
            if (bitmap != null) {
                // Both views are changed here because they may only be touched on the main thread.
                mMainHandler.post(() -> {
                    mImageView.setImageBitmap(bitmap);
                    mImageView.setVisibility(VISIBLE);
                    mCrossView.setVisibility(GONE);
                });
            }
        }, "MNGCloseButtonImage").start();
    }
}
