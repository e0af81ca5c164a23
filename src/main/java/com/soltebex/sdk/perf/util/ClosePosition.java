/*
 * Each corner pairs with its hyphenated server string, and fromString maps a string back to a
 * corner by scanning values() in order.
 */
package com.soltebex.sdk.perf.util;

/**
 * Corner of the ad where the close button (or the ad choice icon) sits.
 */
public enum ClosePosition {
    TOP_LEFT("top-left"),
    TOP_RIGHT("top-right"),
    BOTTOM_LEFT("bottom-left"),
    BOTTOM_RIGHT("bottom-right");

    private final String mValue;

    ClosePosition(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Case-insensitive; a null, empty or unknown value gives TOP_RIGHT.
     */
    public static ClosePosition fromString(String value) {
        if (value != null) {
            for (ClosePosition position : values()) {
                // The input is trimmed and compared without regard to case, so " Bottom-Left "
                // matches BOTTOM_LEFT.
                if (position.mValue.equalsIgnoreCase(value.trim())) {
                    return position;
                }
            }
        }
        return TOP_RIGHT;
    }
}
