/*
 * The two states an adapter initializer reports.
 */
package com.soltebex.enumeration;

public enum BlueStackAdapterInitializationState {
    READY,
    NOT_READY
}
