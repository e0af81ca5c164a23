/*
 * Implements per-placement request capping with a counter kept in CappingStorage. Each call first
 * reads the stored count and period start, and starts a fresh period when the stored one has run
 * out. isCapped then refuses the request or counts it. getCappingInfo reads the same state without
 * counting anything.
 */
package com.soltebex.util;

/**
 * Decides whether a placement's request is capped and counts the requests it lets through.
 * <p>
 * The dispatcher values come from AdConfig:
 * <ul>
 * <li>capping = {@link AdConfig#getCapping()}: requests allowed per period; 0 means no
 * cap.</li>
 * <li>capping-shift = {@link AdConfig#getCappingShift()}: requests let through at the start of each
 * period before counting starts (the count starts at minus this value).</li>
 * <li>capping-period = {@link AdConfig#getCappingPeriod()}: length of a period in seconds, from the
 * first request of the period; 0 means the count never resets.</li>
 * <li>capping-period-delay = {@link AdConfig#getCappingPeriodDelay()}: seconds added to a period
 * that ended capped, before the count resets; negative counts as 0.</li>
 * </ul>
 * The count and the period start (ms since the epoch) are kept in the CappingStorage under the
 * placement id, so they survive a restart.
 */
public class CappingManager {

    private static final String TAG = "CappingManager";
    /**
     * A single shared instance; getInstance creates it on the first call.
     */
    private static CappingManager sInstance;

    private CappingStorage mStorage;

    private CappingManager(CappingStorage storage) {
        this.mStorage = storage;
    }

    /**
     * The one manager, bound to the latest storage given (every MNGSharedPreferences reads the
     * same file).
     */
    public static synchronized CappingManager getInstance(CappingStorage storage) {
        if (sInstance == null) {
            sInstance = new CappingManager(storage);
        } else {
            // Each later call replaces the storage, so the manager always uses the most recently
            // passed one.
            sInstance.mStorage = storage;
        }
        return sInstance;
    }

    /**
     * True when the placement has used all its requests for the current period. Otherwise the
     * request is counted and false is returned. A null config is never capped.
     */
    public synchronized boolean isCapped(String placementId, AdConfig adConfig) {
        if (placementId == null || adConfig == null || adConfig.getCapping() <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        long[] state = readState(placementId, adConfig, now);
        // A capped request is not counted and writes nothing.
        if (state[0] >= adConfig.getCapping()) {
            MNGDebugLog.d(TAG, "Placement " + placementId + " capped at " + state[0]);
            return true;
        }
        // Example with capping 3 and shift 1: the count goes −1→0→1→2→3, so four requests get
        // through in the period and the fifth is capped.
        long count = state[0] + 1;
        // The period starts at the first request counted after a reset, not at the time of the
        // reset.
        long start = state[1] == 0 ? now : state[1];
        mStorage.setCurrentCapping(placementId, String.valueOf(count));
        mStorage.setCurrentCappingLast(placementId, String.valueOf(start));
        return false;
    }

    /**
     * The placement's current count and a message; never null.
     */
    public synchronized CappingInfo getCappingInfo(String placementId, AdConfig adConfig) {
        if (placementId == null || adConfig == null) {
            return new CappingInfo(0, null);
        }
        int capping = adConfig.getCapping();
        if (capping <= 0) {
            return new CappingInfo(0, "No capping for placement " + placementId);
        }
        long now = System.currentTimeMillis();
        long[] state = readState(placementId, adConfig, now);
        // The long count is cast to int for the snapshot.
        int current = (int) state[0];
        String message;
        if (current >= capping) {
            message = "Placement " + placementId + " capped: " + current + " of " + capping + " requests used";
            if (adConfig.getCappingPeriod() > 0) {
                long freeAt = state[1] + periodMillis(adConfig, true);
                // Adding 999 before dividing rounds the remaining time up to whole seconds, so
                // 1500 ms left shows as 2 s. Math.max stops a negative value from being shown.
                message += ", free again in " + Math.max(0, (freeAt - now + 999) / 1000) + " s";
            }
        } else {
            message = "Placement " + placementId + ": " + current + " of " + capping + " requests used";
        }
        return new CappingInfo(current, message);
    }

    /**
     * Reads {count, period start} and starts a new period ({-shift, 0}) when the stored one is
     * over.
     */
    private long[] readState(String placementId, AdConfig adConfig, long now) {
        // This is the starting count when nothing is stored or the stored value cannot be parsed.
        long fresh = -adConfig.getCappingShift();
        long count = parse(mStorage.getCurrentCapping(placementId), fresh);
        long start = parse(mStorage.getCurrentCappingLast(placementId), 0);
        // A start of 0 means no request has been counted in the current period. With a period of 0
        // the count never resets.
        if (start > 0 && adConfig.getCappingPeriod() > 0) {
            boolean capped = count >= adConfig.getCapping();
            // A period that ended capped lasts longer. For example, with a period of 60 and a
            // delay of 30, a capped period resets 90 s after its start instead of 60 s.
            if (now >= start + periodMillis(adConfig, capped)) {
                count = fresh;
                // The reset is only returned here; it is written to storage only when isCapped
                // counts the next request.
                start = 0;
            }
        }
        return new long[]{count, start};
    }

    /**
     * The delay is added only when capped is true, and a negative delay is treated as 0.
     */
    private long periodMillis(AdConfig adConfig, boolean capped) {
        long seconds = adConfig.getCappingPeriod();
        if (capped) {
            seconds += Math.max(0, adConfig.getCappingPeriodDelay());
        }
        return seconds * 1000L;
    }

    private long parse(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
