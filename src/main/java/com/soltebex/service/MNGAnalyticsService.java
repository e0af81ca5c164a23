/*
 * Runs two independent upload loops on a handler bound to the main looper: one for debug events
 * and one for request analytics. Each loop re-reads its interval before every post, so a changed
 * interval applies from the next round. At each tick the loop checks hasWork across both stores
 * and stops the whole service when nothing is pending in a store that has a positive interval. The
 * mEventsScheduled and mRequestsScheduled flags record which loops have a post pending, so a
 * repeated start never queues a second copy of a loop.
 */
package com.soltebex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.soltebex.util.EventTracker;
import com.soltebex.util.HandlerProvider;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.analytics.AnalyticsTracker;

/**
 * Uploads the stored debug events every event interval and the stored request analytics every
 * request interval (both in seconds, as the servers last answered). A store whose interval is
 * not positive is left to the tasks, which send at once. The service stops when no store with a
 * positive interval holds anything.
 */
public class MNGAnalyticsService extends Service {

    private static final String TAG = "MNGAnalyticsService";
    /**
     * Static and volatile so other threads can read isRunning without a reference to the service
     * instance.
     */
    private static volatile boolean sRunning = false;

    private Handler mHandler;
    private boolean mEventsScheduled = false;
    private boolean mRequestsScheduled = false;

    private final Runnable mEventsTick = new Runnable() {
        @Override
        public void run() {
            // Cleared first, because this post has now been consumed; scheduleEvents sets it again
            // if it re-arms.
            mEventsScheduled = false;
            if (!hasWork()) {
                stop();
                return;
            }
            if (hasEvents()) {
                // Events are sent only when some are stored. The loop re-arms even when nothing
                // was sent, as long as the other store still has work.
                EventTracker.getInstance().sendAsync(getApplicationContext());
            }
            scheduleEvents();
        }
    };

    private final Runnable mRequestsTick = new Runnable() {
        @Override
        public void run() {
            mRequestsScheduled = false;
            if (!hasWork()) {
                stop();
                return;
            }
            if (hasRequests()) {
                // The request sync runs on a new thread each tick so it stays off the main looper.
                // The next tick does not wait for this thread to finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTracker.getInstance().syncRequests(getApplicationContext());
                    }
                }).start();
            }
            scheduleRequests();
        }
    };

    /**
     * True from onStartCommand until the service stops.
     */
    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * Marks the service as not running, e.g. after a refused start.
     */
    public static void resetState() {
        sRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sRunning = true;
        if (mHandler == null) {
            // The handler is created once and kept for later starts of the same instance.
            mHandler = HandlerProvider.getHandler(Looper.getMainLooper());
        }
        // A start while running (an interval changed from -1) only arms the loops not armed yet.
        if (!mEventsScheduled) {
            scheduleEvents();
        }
        if (!mRequestsScheduled) {
            scheduleRequests();
        }
        // If neither interval is positive, nothing was armed, so the service stops straight away.
        if (!mEventsScheduled && !mRequestsScheduled) {
            stop();
        }
        // START_NOT_STICKY stops the system from recreating the service after its process is
        // killed; the next explicit start brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Passing null removes every pending tick of both loops.
            mHandler.removeCallbacksAndMessages(null);
        }
        mEventsScheduled = false;
        mRequestsScheduled = false;
        resetState();
        super.onDestroy();
    }

    private long eventsInterval() {
        return EventTracker.getInstance().getTrackingEventsInterval(getApplicationContext());
    }

    private long requestsInterval() {
        return new MNGSharedPreferences(getApplicationContext()).getTrackingRequestsInterval();
    }

    private boolean hasEvents() {
        return EventTracker.getInstance().countTrackingEvents(getApplicationContext()) > 0;
    }

    private boolean hasRequests() {
        return AnalyticsTracker.getInstance().countRequests(getApplicationContext()) > 0;
    }

    /**
     * Something is stored in a store this service sends.
     */
    private boolean hasWork() {
        // A store with an interval of 0 or less does not count, even if it holds items, because
        // this service never sends it.
        return (eventsInterval() > 0 && hasEvents()) || (requestsInterval() > 0 && hasRequests());
    }

    private void scheduleEvents() {
        long interval = eventsInterval();
        if (interval > 0) {
            mEventsScheduled = true;
            // The interval is in seconds; for example, 30 posts the tick 30000 ms later.
            mHandler.postDelayed(mEventsTick, interval * 1000L);
        }
    }

    private void scheduleRequests() {
        long interval = requestsInterval();
        if (interval > 0) {
            mRequestsScheduled = true;
            mHandler.postDelayed(mRequestsTick, interval * 1000L);
        }
    }

    private void stop() {
        MNGDebugLog.d(TAG, "Nothing left to send, stopping");
        // Clears both loops, so a tick from the other loop cannot run after this stop.
        mHandler.removeCallbacksAndMessages(null);
        mEventsScheduled = false;
        mRequestsScheduled = false;
        resetState();
        stopSelf();
    }
}
