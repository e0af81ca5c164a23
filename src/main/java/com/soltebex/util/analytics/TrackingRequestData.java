/*
 * Immutable value for one ad server attempt; toJson turns it into an object of the stored upload
 * array.
 */
package com.soltebex.util.analytics;

import com.soltebex.util.MNGUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One ad server tried for a placement and its result: 1 loaded, 2 failed, 3 timeout.
 */
public class TrackingRequestData {

    /**
     * Milliseconds, then a literal "000" giving six fraction digits, then the zone offset such as
     * +0100; formatted in the device's default zone.
     */
    private static final String TIME_STAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z";

    private final String mPlacementId;
    private final String mServerName;
    private final int mPriority;
    private final int mResult;
    private final Date mStart;
    private final Date mEnd;

    public TrackingRequestData(String placementId, String serverName, int priority, int result, Date start, Date end) {
        this.mPlacementId = placementId;
        this.mServerName = serverName;
        this.mPriority = priority;
        this.mResult = result;
        this.mStart = start;
        this.mEnd = end;
    }

    /**
     * {"placementId", "adserver", "priority", "result", "start", "end", "duration" (ms)}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("placementId", mPlacementId);
        json.put("adserver", mServerName);
        json.put("priority", mPriority);
        json.put("result", mResult);
        json.put("start", MNGUtils.getStringTimeStamp(TIME_STAMP_PATTERN, mStart));
        json.put("end", MNGUtils.getStringTimeStamp(TIME_STAMP_PATTERN, mEnd));
        // start and end must be non-null: the timestamps above would just be null, but this line
        // throws NullPointerException.
        json.put("duration", mEnd.getTime() - mStart.getTime());
        return json;
    }
}
