package com.soltebex.sdk.perf.vast;

/**
 * Receives the events of a VAST ad shown by a video view.
 */
public interface VastListener {
}
