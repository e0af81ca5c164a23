/*
 * Parses the stored array text, appends the request's JSON object and returns the new text for the
 * caller to store.
 */
package com.soltebex.util.analytics;

import com.soltebex.util.MNGDebugLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Appends one request to the stored JSON array of requests.
 */
public class TrackingRequestBuilder {

    private static final String TAG = "TrackingRequestBuilder";

    /**
     * @param storedJson the stored array, "" when none; text that doesn't parse is replaced
     * @return the array with the request appended, as text
     */
    public static String build(String storedJson, TrackingRequestData data) {
        JSONArray requests;
        try {
            requests = storedJson == null || storedJson.isEmpty() ? new JSONArray() : new JSONArray(storedJson);
        } catch (JSONException e) {
            MNGDebugLog.e(TAG, "Stored requests unreadable, starting again: " + e);
            // Stored text that cannot be read is dropped together with its records, so new records
            // can still be kept.
            requests = new JSONArray();
        }
        try {
            requests.put(data.toJson());
        } catch (JSONException e) {
            MNGDebugLog.e(TAG, "Request not stored: " + e);
        }
        // When toJson fails, the stored records come back unchanged apart from being serialized
        // again.
        return requests.toString();
    }
}
