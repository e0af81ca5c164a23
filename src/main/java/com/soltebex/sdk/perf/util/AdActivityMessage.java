/*
 * Two values, click and close; as an enum it serialises by name.
 */
package com.soltebex.sdk.perf.util;

import java.io.Serializable;

/**
 * Message the ad activity broadcasts to its launcher under the "message" extra.
 */
public enum AdActivityMessage implements Serializable {
    CLICK,
    CLOSE
}
