/*
 * A lazily created singleton caches Typeface objects in a map keyed by family name. Both the
 * instance getter and the lookup are synchronized, so concurrent callers share one instance and
 * get one typeface per name.
 */
package com.soltebex.sdk.perf.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out typefaces by family name, creating each once. No font file is shipped, so the name
 * resolves to a system family (or the default one).
 */
public class FontManager {

    private static FontManager sInstance;

    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    private FontManager() {
    }

    public static synchronized FontManager getInstance() {
        if (sInstance == null) {
            sInstance = new FontManager();
        }
        return sInstance;
    }

    public synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = mTypefaces.get(name);
        if (typeface == null) {
            // Created on the first request for a name and stored, so later calls return the same
            // object.
            typeface = Typeface.create(name, Typeface.NORMAL);
            mTypefaces.put(name, typeface);
        }
        return typeface;
    }
}
