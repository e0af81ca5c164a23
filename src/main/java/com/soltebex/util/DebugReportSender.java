/*
 * Feeds each debug request, with its placement id, details and frame, into the in-process queue
 * held by PlacementQueueHolder.
 */
package com.soltebex.util;

import android.content.Context;

import com.soltebex.gyrodebug.PlacementQueueHolder;

/**
 * Hands each request completed in debug mode to the Debug Placements screen.
 */
public class DebugReportSender {

    /**
     * The single instance is created the first time getInstance is called.
     */
    private static DebugReportSender sInstance;

    private DebugReportSender() {
    }

    /**
     * The context is not needed: the report stays in this process.
     */
    public static synchronized DebugReportSender getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DebugReportSender();
        }
        return sInstance;
    }

    /**
     * Adds the request to PlacementQueueHolder.placements. Called on the main thread, which is
     * also where the debug screen reads the queue.
     */
    public void send(String placementId, MNGPreference preference, String requestDetails, MNGFrame frame) {
        // Every call appends a new entry. Nothing here removes entries or checks for duplicates,
        // and the preference argument is not stored.
        PlacementQueueHolder.INSTANCE.getPlacements().add(new PlacementInfo(placementId, requestDetails, frame));
    }
}
