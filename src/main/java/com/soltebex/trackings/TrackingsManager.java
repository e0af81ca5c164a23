/*
 * Keeps one tracking handler per dispatcher key and pushes the current consent value to all of
 * them. loadFromPreferences reads the stored dispatcher JSON, whose data array holds objects keyed
 * by handler name, and only the madvertise-location key creates a handler. Keys already in the map
 * are skipped, so repeated loads don't reconfigure a handler until clearHandlers empties the map.
 */
package com.soltebex.trackings;

import android.content.Context;

import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGSharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingsManager {

    private Map<String, TrackingHandler> handlers = new HashMap<>();

    private static TrackingsManager instance;

    /**
     * Last consent value set; it is reapplied to every handler after each data entry so that
     * handlers created later receive it too.
     */
    private boolean consent;

    public static TrackingsManager getInstance() {
        if (instance == null) {
            instance = new TrackingsManager();
        }
        return instance;
    }

    private void parseDispatcher(String dispatcherContent, Context context) throws JSONException {

        if (dispatcherContent != null) {

            JSONObject jsonObject = new JSONObject(dispatcherContent);
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jpHandler = jsonArray.getJSONObject(i);
                Iterator<String> keys = jpHandler.keys();

                while (keys.hasNext()) {

                    String key = keys.next();

                    if (handlers.get(key) != null) {
                        continue;
                    }

                    switch (key) {
                        case "madvertise-location":
                            initHandler(context, jpHandler, key);
                            break;
                    }
                }
                setConsent(consent);
            }
        } else {
            // loadFromPreferences catches only JSONException, so this exception reaches its caller
            // when no dispatcher is stored.
            throw new IllegalArgumentException("Dispatcher is missing.");
        }
    }

    private void initHandler(Context context, JSONObject jpHandler, String key) {
        try {
            LocationTrackingHandler handler = new LocationTrackingHandler(context.getApplicationContext());
            // configureFromParams returns the handler even when the library wasn't started, so the
            // key is registered anyway and won't be retried on the next load. Example:
            // {"data":[{"madvertise-location":{"params":{"app_id":"abc","consentFlag":"1"}}}]}
            // registers one handler configured with app id abc and flag 1.
            handlers.put("madvertise-location", handler.configureFromParams(jpHandler.getJSONObject(key)));
        } catch (Exception e) {
            MNGDebugLog.e("MAdvertiseTrackingsHandler", e.getMessage());
        }
    }

    public void clearHandlers() {
        handlers.clear();
    }

    public void loadFromPreferences(Context context) {
        try {

            MNGSharedPreferences sharedPreferences = new MNGSharedPreferences(context);
            String dispatcher = sharedPreferences.getDispatcher();
            parseDispatcher(dispatcher, context);

        } catch (JSONException e) {
            //ignore
        }
    }

    public void setConsent(boolean flag) {
        this.consent = flag;
        for (Map.Entry<String, TrackingHandler> entry : handlers.entrySet()) {
            entry.getValue().setConsent(flag);
        }
    }
 }
