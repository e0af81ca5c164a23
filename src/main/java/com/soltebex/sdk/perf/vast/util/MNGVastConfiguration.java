package com.soltebex.sdk.perf.vast.util;

/**
 * Configuration of a VAST ad played by a video view.
 */
public class MNGVastConfiguration {
}
