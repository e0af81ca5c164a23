/*
 * Stores one ad event on a background thread by appending its JSON to an array string in
 * MNGSharedPreferences, then uses the stored interval to choose how the batch is delivered. An
 * interval of 0 returns before saving, a positive value starts MNGAnalyticsService if it isn't
 * running, and -1 syncs through the EventTracker when online. The EventTracker doubles as the
 * monitor, so the read, append and write don't interleave with other holders of that lock, and any
 * exception inside is swallowed.
 */
package com.soltebex.tasks;

import android.content.Context;
import android.content.Intent;

import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.util.AdRequestReport;
import com.soltebex.util.EventTracker;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackingEventsTask extends Thread {

    private EventTracker lock;
    private AdRequestReport eventProvider;
    private Context context;

    public TrackingEventsTask(EventTracker lock, AdRequestReport eventProvider, Context context) {
        super();
        this.lock = lock;
        this.eventProvider = eventProvider;
        this.context = context;
    }

    private void saveFirstEvent(MNGSharedPreferences sharedPreferences) {
        sharedPreferences.setTrackingEvents(new JSONArray()
                .put(eventProvider.toJson(context))
                .toString());
    }

    /**
     * A stored string that isn't a JSON array throws JSONException here, and run swallows it, so
     * this event is dropped and the stored value is left as it was.
     */
    private void appendEvent(String savedEvents, MNGSharedPreferences sharedPreferences) throws JSONException {
        JSONArray jsonArray = new JSONArray(savedEvents);
        jsonArray.put(eventProvider.toJson(context));
        sharedPreferences.setTrackingEvents(jsonArray.toString());
    }

    @Override
    public void run() {
        super.run();
        synchronized(lock) {
            try {

                MNGSharedPreferences sharedPreferences = new MNGSharedPreferences(context);
                long interval = sharedPreferences.getTrackingEventsInterval();

                if (interval == 0L) {
                    return;
                }

                String savedEvents = sharedPreferences.getTrackingEvents();

                if (!savedEvents.isEmpty()) {
                    appendEvent(savedEvents, sharedPreferences);
                } else {
                    saveFirstEvent(sharedPreferences);
                }

                if (!MNGUtils.isMyServiceRunning() && interval > 0L) {
                    try {
                        // startService throws IllegalStateException when the app isn't allowed to
                        // start a service, such as from the background on newer Android versions;
                        // resetState runs instead and the events stay stored for a later attempt.
                        context.startService(new Intent(context, MNGAnalyticsService.class));
                    } catch (IllegalStateException e) {
                        MNGAnalyticsService.resetState();
                    }
                } else if (interval == -1L && MNGUtils.isOnline(context)) {
                    lock.syncEvents(context);
                }
            } catch (Exception ignore) { }
        }
    }
}
