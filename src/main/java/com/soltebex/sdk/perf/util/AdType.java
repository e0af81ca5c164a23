/*
 * Each constant pairs with its lower-case server string from getValue; for example, NATIVE gives
 * "native".
 */
package com.soltebex.sdk.perf.util;

/**
 * Type of a served ad, as the ad server names it in "type".
 */
public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    NATIVE("native");

    private final String mValue;

    AdType(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
