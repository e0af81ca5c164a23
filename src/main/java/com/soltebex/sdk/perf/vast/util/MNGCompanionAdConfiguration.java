package com.soltebex.sdk.perf.vast.util;

/**
 * Configuration of the companion ad of a VAST ad.
 */
public class MNGCompanionAdConfiguration {
}
