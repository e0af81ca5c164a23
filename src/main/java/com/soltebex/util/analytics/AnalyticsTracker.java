/*
 * Measures how long each ad server takes for a placement and queues the outcome for upload.
 * trackStart stamps a start time; trackRequest removes it, builds a TrackingRequestData and hands
 * it to TrackingRequestsTask to store. syncRequests later posts the whole stored JSON array,
 * empties the store on success and applies the resend interval the server asks for, which may
 * start MNGAnalyticsService. Counting, storing and uploading run under the same monitor, so an
 * upload and a store cannot interleave and lose records.
 */
package com.soltebex.util.analytics;

import android.content.Context;
import android.content.Intent;

import com.soltebex.global.MNGConstants;
import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.tasks.TrackingRequestsTask;
import com.soltebex.util.HttpClient;
import com.soltebex.util.HttpResponse;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;
import com.soltebex.util.MNGUtilsCmp;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records each ad server tried for a placement and uploads the records to the analytics URL.
 * The stored records are read and written only while holding this tracker's monitor
 * (TrackingRequestsTask takes it too).
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final String INTERVAL_HEADER = "Event-Rsync-Interval";
    /**
     * Guarded by the class lock that the synchronized getInstance takes.
     */
    private static AnalyticsTracker sInstance;

    /** Start times by placement, server and priority; kept apart from the monitor. */
    private final Map<String, Date> mStarts = new ConcurrentHashMap<>();

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsTracker();
        }
        return sInstance;
    }

    /**
     * Notes when a server starts loading, so trackRequest can give the duration.
     */
    public void trackStart(String placementId, String serverName, int priority) {
        // A second start for the same key, before its result arrives, overwrites the first time.
        mStarts.put(key(placementId, serverName, priority), new Date());
    }

    /**
     * Stores the server's result (1 loaded, 2 failed, 3 timeout) in the background.
     */
    public void trackRequest(Context context, String placementId, String serverName, int priority, int result) {
        Date end = new Date();
        // remove makes each start usable only once. Without a start, start equals end and the
        // duration is 0.
        Date start = mStarts.remove(key(placementId, serverName, priority));
        TrackingRequestData data = new TrackingRequestData(placementId, serverName, priority, result,
                start != null ? start : end, end);
        // The application context is passed so the task holds no Activity.
        new TrackingRequestsTask(this, data, context.getApplicationContext()).start();
    }

    /**
     * Number of stored records.
     */
    public synchronized int countRequests(Context context) {
        String stored = new MNGSharedPreferences(context).getTrackingRequests();
        // An empty store means no records; text that does not parse also counts as 0.
        if (stored.isEmpty()) {
            return 0;
        }
        try {
            return new JSONArray(stored).length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Posts the stored records (HTTPS). On 200 the store is cleared and the Event-Rsync-Interval
     * header is stored as the request interval (0 stored as -1, send at once); a positive
     * interval hands sending to MNGAnalyticsService. Blocks; call it off the main thread.
     */
    public synchronized void syncRequests(Context context) {
        try {
            MNGSharedPreferences preferences = new MNGSharedPreferences(context);
            String requests = preferences.getTrackingRequests();
            String appId = preferences.getAppId();
            // Nothing is sent without an app id for the URL or without records.
            if (appId == null || appId.isEmpty() || requests == null || requests.isEmpty()) {
                return;
            }

            HashMap<String, String> headers = new HashMap<>();
            // The device id header is left out when purpose 1 lacks consent.
            if (!MNGUtilsCmp.getDecodeConsentStringTCFTrack(context)) {
                headers.put("android-id", MNGUtils.getAdvertisingId(context));
            }

            HttpResponse response = HttpClient.post(MNGConstants.WebService.analyticsUrl(appId), headers, requests, INTERVAL_HEADER);
            // A non-200 response keeps the records for the next sync.
            if (response.getResponseCode() != 200) {
                MNGDebugLog.e(TAG, "Request analytics upload failed: " + response.getResponseCode());
                return;
            }
            // The store is cleared before the header is read, so a bad header cannot cause records
            // the server already accepted to be sent again.
            preferences.setTrackingRequests("");

            if (response.getHeaderValue() == null) {
                MNGDebugLog.e(TAG, "No " + INTERVAL_HEADER + " in the response; interval kept");
                return;
            }
            // A value that is not a number throws NumberFormatException, which is caught below;
            // the records stay cleared and the stored interval is unchanged.
            long responseInterval = Long.parseLong(response.getHeaderValue().trim());
            long oldInterval = preferences.getTrackingRequestsInterval();
            // Example: header "30" stores 30; "0" stores -1.
            preferences.setTrackingRequestsInterval(responseInterval == 0 ? -1 : responseInterval);

            // Example: with an old interval of -1 and a new one of 60, the service is started even
            // if it is already running; with an old interval of 30, it is started only when it is
            // not running.
            if (responseInterval > 0 && (!MNGUtils.isMyServiceRunning() || oldInterval == -1)) {
                try {
                    context.startService(new Intent(context, MNGAnalyticsService.class));
                } catch (IllegalStateException e) {
                    // startService throws this when the app may not start a service at that point;
                    // resetState is called so the service's recorded state shows that it did not
                    // start.
                    MNGAnalyticsService.resetState();
                    MNGDebugLog.e(TAG, "Unable to start analytics: " + e);
                }
            }
        } catch (Exception e) {
            // Any other failure is logged and not passed on to the caller.
            MNGDebugLog.e(TAG, "Request analytics upload failed: " + e);
        }
    }

    private static String key(String placementId, String serverName, int priority) {
        // Example: ("p1", "srv", 2) gives "p1|srv|2".
        return placementId + "|" + serverName + "|" + priority;
    }
}
