/*
 * Two constants, each paired with the lower-case server string from getValue; for example, INAPP
 * gives "inapp".
 */
package com.soltebex.sdk.perf.util;

/**
 * Where a click opens, as the ad server names it in "clicktype".
 */
public enum ClickType {
    EXTERNAL("external"),
    INAPP("inapp");

    private final String mValue;

    ClickType(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
