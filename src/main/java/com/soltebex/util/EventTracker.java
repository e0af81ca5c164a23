/*
 * Sends stored tracking events to the event web service, two at a time. Events are kept as a JSON
 * array string in MNGSharedPreferences. syncEvents posts the first two events with app and device
 * details and removes them on HTTP 200. It then stores the interval the server returns in a header
 * and may start MNGAnalyticsService. sendAsync runs syncEvents on a new thread while holding the
 * singleton's monitor. The interval and count readers take the same monitor, so none of these
 * overlap.
 */
package com.soltebex.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.soltebex.global.MNGConstants;
import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.tasks.TrackingEventsTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    private static EventTracker instance;


    /**
     * Lazily creates the shared instance. The synchronized blocks lock on this object, so it must
     * exist before sendAsync or the readers run.
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    private EventTracker() {
    }

    private void reportSendFailure() {
        MNGDebugLog.e(TAG, "Send data did fail");
    }

    private void reportSendSuccess() {
        MNGDebugLog.d(TAG, "Successfully delivered device data to server");
    }

    private String buildPayload(String jsonEvents, MNGSharedPreferences preferences, String applicationName, Context context) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("appid", preferences.getAppId());
        data.put("version", "5.0.1");
        data.put("appName", applicationName);
        data.put("bundleId", context.getPackageName());
        data.put("os", "Android");

        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("ua", MNGUtils.buildUserAgent());
        // The advertising ID is added only when the consent check returns false. The same check
        // controls the android-id header in syncEvents.
        if(!MNGUtilsCmp.getDecodeConsentStringTCFTrack(context)){
            data.put("deviceId", MNGUtils.getAdvertisingId(context));
        }
        data.put("locale", context.getResources().getConfiguration().locale);

        MNGDebugLog.d(TAG, "Sending data to server " + data);

        JSONArray jsonArray = new JSONArray(jsonEvents);
        // Only the first two stored events are sent per call, and syncEvents drops exactly that
        // many when the send succeeds.
        data.put("event", takeFirst(jsonArray, 2));
        return data.toString();
    }

    public void startSending(AdRequestReport report, Context context) {
        try {
            new TrackingEventsTask(instance,report,context).start();
        }catch (OutOfMemoryError e){

        }catch(Exception e){

        }
    }

    public void sendAsync(Context context) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                synchronized (instance) {
                    try {
                        syncEvents(context);
                    } catch (OutOfMemoryError e) {
                        reportSendFailure();
                    } catch (Exception e) {
                        reportSendFailure();
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    public void syncEvents(Context context) {
        try {
            MNGSharedPreferences preferences = new MNGSharedPreferences(context);
            String jsonEvents = preferences.getTrackingEvents();
            String appId = preferences.getAppId();

            // A missing app ID or an empty event store ends the sync early as a failure, and no
            // request is made.
            if (appId == null || appId.isEmpty() || jsonEvents == null || jsonEvents.isEmpty()) {
                reportSendFailure();
                return;
            }

            HashMap<String, String> headers = new HashMap<>();
            if(!MNGUtilsCmp.getDecodeConsentStringTCFTrack(context)) {
                headers.put("android-id", MNGUtils.getAdvertisingId(context));
            }

            String jsonPayload = buildPayload(jsonEvents, preferences, MNGUtils.getApplicationName(context), context);

            HttpResponse response = HttpClient.post(MNGConstants.WebService.eventUrl(appId), headers, jsonPayload, "Event-Rsync-Interval");
            if (response.getResponseCode() == 200) {
                // The stored string is parsed again and its first two items are dropped, so [a, b,
                // c] with [a, b] sent becomes [c]. The store is rewritten before the header is
                // parsed. A missing or non-numeric interval header therefore still leaves these
                // events removed and ends in the outer catch.
                JSONArray jsonArray = new JSONArray(jsonEvents);
                preferences.setTrackingEvents(dropFirst(jsonArray, 2).toString());

                long responseInterval = Long.parseLong(response.getHeaderValue());
                long oldInterval = preferences.getTrackingEventsInterval();
                // A server interval of 0 is stored as -1. Any other value is stored unchanged, so
                // 30 stays 30.
                preferences.setTrackingEventsInterval(responseInterval == 0 ? -1 : responseInterval);

                // The service is started only for a positive interval, and only when it is not
                // already running or the previously stored interval was -1.
                if (responseInterval > 0 && (!MNGUtils.isMyServiceRunning() || oldInterval == -1)) {
                    try {
                        context.startService(new Intent(context, MNGAnalyticsService.class));
                        reportSendSuccess();
                    } catch (IllegalStateException e) {
                        try {
                            MNGAnalyticsService.resetState();
                            MNGDebugLog.e(TAG, "Unable to start analytics: " + e);
                            reportSendFailure();
                        } catch (Exception error) {
                            reportSendFailure();
                        }
                    } catch (Exception error) {
                        reportSendFailure();
                    }
                }
            } else {
                reportSendFailure();
            }
        } catch (Exception error) {
            reportSendFailure();
        }
    }

    public long getTrackingEventsInterval(Context context) {
        synchronized (instance) {
            MNGSharedPreferences preferences = new MNGSharedPreferences(context);
            return preferences.getTrackingEventsInterval();
        }
    }

    public int countTrackingEvents(Context context) {
        synchronized (instance) {
            MNGSharedPreferences preferences = new MNGSharedPreferences(context);
            String jsonArrayString = preferences.getTrackingEvents();
            // An empty store counts as zero events, and so does a string that does not parse as a
            // JSON array.
            if (jsonArrayString.isEmpty()) {
                return 0;
            }
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                return jsonArray.length();
            } catch (JSONException e) {
                return 0;
            }
        }
    }

    /**
     * Copies at most n leading items. Once the index reaches n, it is set to the length to end the
     * loop. Five items with n = 2 give items 0 and 1, and a single item gives just that item.
     */
    public JSONArray takeFirst(JSONArray jsonArray, int n) {
        JSONArray first = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i < n) {
                    MNGDebugLog.d(TAG, jsonArray.toString());
                    first.put(jsonArray.get(i));
                } else {
                    i = jsonArray.length();
                }
            }
        } catch (Exception ignore) {
        }

        return first;
    }

    /**
     * Copies every item from index n onward, so five items with n = 2 give items 2 to 4. An n of
     * zero or less copies all items.
     */
    public JSONArray dropFirst(JSONArray jsonArray, int n) {
        JSONArray rest = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i > (n - 1)) {
                    rest.put(jsonArray.get(i));
                }
            }
        } catch (Exception ignore) {
        }

        return rest;
    }

    public static final String TAG = "EventTracker";
}
