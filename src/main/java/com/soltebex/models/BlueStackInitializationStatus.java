package com.soltebex.models;

import java.util.List;

/**
 * The statuses of every adapter reported so far.
 */
public class BlueStackInitializationStatus {

    private final List<BlueStackAdapterStatus> mAdapterStatus;

    public BlueStackInitializationStatus(List<BlueStackAdapterStatus> adapterStatus) {
        this.mAdapterStatus = adapterStatus;
    }

    public List<BlueStackAdapterStatus> getAdapterStatus() {
        return mAdapterStatus;
    }
}
