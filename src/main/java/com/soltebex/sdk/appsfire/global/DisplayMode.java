package com.soltebex.sdk.appsfire.global;

/**
 * Sizing of a banner layout: MINIMALE for a standard 50 dp banner, EXTENDED scales everything up
 * for taller banners.
 */
public enum DisplayMode {
    MINIMALE,
    EXTENDED
}
