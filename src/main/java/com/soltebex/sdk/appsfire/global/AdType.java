package com.soltebex.sdk.appsfire.global;

/**
 * Layout style of a sashimi ad view: a single-row banner or a square with media over a banner.
 */
public enum AdType {
    BANNER,
    SQUARE
}
