/*
 * Records one ad request for reporting. The constructor captures the start time, network class,
 * carrier name and capping counts. Callers then attach AdStackEntry items, a banner frame or an
 * interstitial auto-display flag, and a final status, and toJson turns the whole record into a
 * JSONObject. Capping counts and the flag are kept as strings and written in that form. Only
 * setStatus stamps the end time, so it should run before toJson.
 */
package com.soltebex.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestReport {

    private static final String TAG = "AdRequestReport";

    private Date startDate;
    private Date endDate;
    private String placementId;
    private String method;
    private String connection;
    private String autoDisplay;
    private String carrierName;
    private String currentCapping;
    private String maxCapping;
    private String status;

    private MNGPreference preferences;
    private ArrayList<AdStackEntry> stack;
    private MNGFrame frame;

    public AdRequestReport(Context context, String placementId, String method, int currentCapping, int maxCapping, MNGPreference preferences) {
        this.startDate = new Date();
        this.placementId = placementId;
        this.method = method;
        this.connection = MNGUtils.getNetworkClass(context);

        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);


        // Without a telephony service, carrierName stays null and only a warning is logged.
        if (telephonyManager != null) {
            this.carrierName = telephonyManager.getNetworkOperatorName();
        } else {
            MNGDebugLog.w(TAG, "Carrier name reading failed: System did not provide telephony service");
        }

        // The int addition runs before the string concatenation, so a maxCapping of 3 is stored as
        // "4", not "31".
        this.maxCapping = maxCapping + 1 + "";

        // Negative counts are clamped, so a currentCapping of -1 is reported as "0".
        if (currentCapping < 0) {
            this.currentCapping = "0";
        } else {
            this.currentCapping = currentCapping + "";
        }

        this.preferences = preferences;
        this.stack = new ArrayList<>();
        // Starts at a fixed default code, which setStatus replaces when the request ends.
        this.status = "8";
    }

    public void addStack(AdStackEntry entry) {
        this.stack.add(entry);
    }

    public void setStatus(String status) {
        this.endDate = new Date();
        this.status = status;
    }

    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            // The pattern quotes 000 as literal text after the milliseconds, giving six fractional
            // digits. End is only set by setStatus.
            json.put("start", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z", this.startDate));
            json.put("end", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z", this.endDate));

            json.put("placementId", this.placementId);
            json.put("method", this.method);

            json.put("connexion", this.connection);
            json.put("carrier_name", this.carrierName);
            json.put("currentCapping", this.currentCapping);
            json.put("maxCapping", this.maxCapping);

            json.put("status", this.status);

            // A frame is written only for banner requests after setFrame has run. Auto-display is
            // written only for interstitials after setAutoDisplay has run, and it is turned back
            // from its string form into a boolean.
            if ("createBanner".equals(this.method) && this.frame != null) {
                JSONObject frame = new JSONObject();
                frame.put("w", this.frame.getWidth());
                frame.put("h", this.frame.getHeight());
                json.put("frame", frame);
            } else if ("createInterstitial".equals(this.method)) {
                if (this.autoDisplay != null) {
                    json.put("autoDisplay", Boolean.valueOf(this.autoDisplay));
                }
            }

            if (this.preferences != null) {
                json.put("preferences", this.preferences.getJson(context));
            } else {
                json.put("preferences", new JSONObject());
            }

            JSONArray stackJson = new JSONArray();
            for (AdStackEntry entry : this.stack) {
                stackJson.put(entry.toJson());
            }
            json.put("stack", stackJson);

            return json;
        } catch (JSONException e) {
            // On a JSON error, the partly filled object built so far is still returned.
            MNGDebugLog.e(TAG, e.toString());
            return json;
        }
    }

    public void setFrame(int w, int h) {
        this.frame = new MNGFrame(w, h);
    }

    public void setAutoDisplay(boolean autoDisplay) {
        this.autoDisplay = String.valueOf(autoDisplay);
    }
}
