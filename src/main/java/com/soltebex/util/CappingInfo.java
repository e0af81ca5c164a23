/*
 * Holds an immutable snapshot, built by CappingManager, of a placement's count and a readable
 * status message.
 */
package com.soltebex.util;

/**
 * A placement's capping state: the count of the current period and a text for the user.
 */
public class CappingInfo {

    private final int mCurrent;
    private final String mMessage;

    /**
     * Package-private, so these snapshots are created only within com.soltebex.util.
     */
    CappingInfo(int current, String message) {
        this.mCurrent = current;
        this.mMessage = message;
    }

    /**
     * Requests counted in the current period; negative while the capping shift lets requests
     * through uncounted.
     */
    public int getCurrent() {
        return mCurrent;
    }

    public String getMessage() {
        return mMessage;
    }
}
