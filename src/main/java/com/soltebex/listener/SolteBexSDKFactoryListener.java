package com.soltebex.listener;

import com.soltebex.models.BlueStackInitializationStatus;

/**
 * Initialization callbacks of SolteBexFactory, called on the main thread.
 */
public interface SolteBexSDKFactoryListener {

    void onSolteBexSDKFactoryDidFinishInitializing();

    void onSolteBexSDKFactoryDidFailInitialization(Exception exception);

    void onSolteBexSDKFactoryAdapterInitializationStatus(BlueStackInitializationStatus status);
}
