/*
 * Behaves as a plain ImageView; only a Context constructor is declared.
 */
package com.soltebex.sdk.perf.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view for the icon, screenshot and badge of an ad.
 */
public class AdImageView extends ImageView {

    public AdImageView(Context context) {
        super(context);
    }
}
