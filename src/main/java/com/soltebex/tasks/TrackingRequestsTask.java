/*
 * Persists one tracking request on a background thread by merging it into the string kept in
 * MNGSharedPreferences through TrackingRequestBuilder, then triggers delivery the same way as the
 * events task. An interval of 0 returns before saving, a positive interval starts
 * MNGAnalyticsService if it isn't running, and -1 syncs through the AnalyticsTracker when online.
 * The AnalyticsTracker is the monitor that guards the read, merge and write.
 */
package com.soltebex.tasks;

import android.content.Context;
import android.content.Intent;

import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;
import com.soltebex.util.analytics.AnalyticsTracker;
import com.soltebex.util.analytics.TrackingRequestBuilder;
import com.soltebex.util.analytics.TrackingRequestData;

public final class TrackingRequestsTask extends Thread {

    private AnalyticsTracker analyticsManager;
    private Context context;
    private String tag = "MNGRequestTask";
    private final TrackingRequestData requestData;

    public TrackingRequestsTask(AnalyticsTracker analyticsManager, TrackingRequestData requestData, Context context) {
        super();
        this.analyticsManager = analyticsManager;
        this.requestData = requestData;
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        // Only the IllegalStateException from startService is caught, so any other exception
        // thrown in this block ends the thread once the monitor is released.
        synchronized(analyticsManager) {
            MNGSharedPreferences sharedPreferences = new MNGSharedPreferences(context);
            long interval = sharedPreferences.getTrackingRequestsInterval();

            if (interval == 0L) {
                return;
            }

            String trackingRequestData = sharedPreferences.getTrackingRequests();

            trackingRequestData = TrackingRequestBuilder.build(trackingRequestData, requestData);
            MNGDebugLog.d(tag, "saving tracking requests data into mngSharedPreferences: " + trackingRequestData);
            sharedPreferences.setTrackingRequests(trackingRequestData);

            // When the service is already running and the interval is positive, the data only
            // stays stored, while the -1 branch runs whether or not the service is up.
            if (!MNGUtils.isMyServiceRunning() && interval > 0) {
                try {
                    context.startService(new Intent(context, MNGAnalyticsService.class));
                } catch (IllegalStateException e) {
                    MNGAnalyticsService.resetState();
                    MNGDebugLog.e(tag, "Failed to start MNGAnalyticsService: " + e.getMessage());
                }
            } else if (interval == -1L && MNGUtils.isOnline(context)) {
                analyticsManager.syncRequests(context);
            }
        }
    }
}
