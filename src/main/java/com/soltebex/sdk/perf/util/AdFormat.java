/*
 * Each constant carries its lower-case server name, returned by getFormat; for example, VAST gives
 * "vast".
 */
package com.soltebex.sdk.perf.util;

/**
 * Format of a served ad, as the ad server names it in "format".
 */
public enum AdFormat {
    IMAGE("image"),
    VAST("vast"),
    HTML("html"),
    VIDEO("video");

    private final String mFormat;

    AdFormat(String format) {
        this.mFormat = format;
    }

    public String getFormat() {
        return mFormat;
    }
}
