/*
 * Base type for dispatcher-configured trackers that TrackingsManager keeps and forwards consent
 * changes to.
 */
package com.soltebex.trackings;

abstract public class TrackingHandler {
    abstract void setConsent(boolean hasConsent);
}
