/*
 * Stores one int per ad id in a private SharedPreferences file, under a key made of a prefix and
 * the id. For example, ad 42 is saved as "color_42".
 */
package com.soltebex.sdk.perf.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per ad id, the call-to-action colour taken from the ad's icon, across launches.
 */
public class ColorCache {

    private static final String PREFERENCES_NAME = "com.soltebex.sdk.perf.colorcache";
    private static final String KEY_PREFIX = "color_";

    private final SharedPreferences mPreferences;

    public ColorCache(Context context) {
        // The application context is used, so the preferences are tied to the application rather
        // than to the passed activity or view context.
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved colour, or -1 when none is saved for this ad id.
     */
    public int getColor(int adId) {
        return mPreferences.getInt(KEY_PREFIX + adId, -1);
    }

    public void saveColor(int color, int adId) {
        // apply writes in the background, so saveColor returns before the value reaches disk. A
        // later getColor in the same process already sees the new value.
        mPreferences.edit().putInt(KEY_PREFIX + adId, color).apply();
    }
}
