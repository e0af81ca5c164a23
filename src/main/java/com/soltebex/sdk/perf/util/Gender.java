/*
 * Two constants, each carrying the one-letter code from getValue; for example, FEMALE sends "F".
 * Any new value belongs at the end so the existing ordinals stay the same.
 */
package com.soltebex.sdk.perf.util;

/**
 * Targeted gender sent as "gender" in the ad request. The order is parcelled by ordinal
 * (MNGRequestBuilder), so it must not change.
 */
public enum Gender {
    MALE("M"),
    FEMALE("F");

    private final String mValue;

    Gender(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
