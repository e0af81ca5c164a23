/*
 * Times and describes one ad server attempt within a request. The constructor stamps start and end
 * with the current time, setTimeout restarts that window, and setStatus closes it and stores the
 * elapsed milliseconds as the duration. toJson serialises the entry and may attach a
 * header-bidding stack read by reflection.
 */
package com.soltebex.util;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdStackEntry {

    private String adServerName;
    private String priority;
    private String timeout;
    private Date startDate;
    private Date endDate;
    private String duration;
    private String status;

    private static final String TAG = "AdStackEntry";

    public AdStackEntry(String adServerName, String priority) {
        this.duration = "0";
        this.adServerName = adServerName;
        this.priority = priority;
        this.status = "9";
        this.startDate = new Date();
        this.endDate = new Date();
        
    }

    /**
     * Reads a public static JSONArray field from an adapter class, but only when that class is
     * present at runtime. Returns null if the class is absent or the read fails.
     */
    private JSONArray getHeaderBiddingStack() {
        JSONArray contents = null;

        /* Using the bluestack bidding adapter if present at runtime */
        if (MNGUtils.isClass("com.zalnelia.bluestack.mediation.BluestackBiddingAdapter")) {
            try {
                Class<?> bluestackBiddingClass = Class.forName("com.zalnelia.bluestack.mediation.BluestackBiddingAdapter");
                Field field = bluestackBiddingClass.getField("mJsonStackHB");
                contents = (JSONArray) field.get(null);
            } catch (Exception err) {
                MNGDebugLog.e("MNGStack", err.getMessage());
            }
        }
        
        return contents;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
        // Both dates are reset so that the duration later computed by setStatus counts from when
        // the timeout was set, not from construction.
        this.startDate = new Date();
        this.endDate = new Date();
    }

    public void setStatus(String status) {
        this.status = status;
        this.endDate = new Date();

        // Duration is end minus start in milliseconds, so a status set 250 ms after setTimeout
        // gives "250".
        this.duration = "" + MNGUtils.getDateDifference(this.startDate, this.endDate, TimeUnit.MILLISECONDS);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("adserver", this.adServerName);
            json.put("priority", this.priority);
            json.put("timeout", this.timeout);
            json.put("start", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z", this.startDate));
            json.put("end", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z", this.endDate));
            json.put("duration", this.duration);
            json.put("status", this.status);
            JSONArray headerBiddingStack = getHeaderBiddingStack();
            // The bidding stack is attached under "hb" only when it exists, is non-empty, and this
            // entry's server name matches the single name checked below.
            if (headerBiddingStack != null) {
                if (headerBiddingStack.length() > 0) {
                    if (this.adServerName.equals("madvertise-ssp")) {
                        json.put("hb", headerBiddingStack);
                    }
                }
            }
        } catch (JSONException e) {
            MNGDebugLog.e(TAG, e.toString());
        }

        return json;
    }
}
