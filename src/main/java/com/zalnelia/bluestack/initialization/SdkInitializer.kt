/*
 * Tracks ad SDK startup: construction registers for SDK callbacks, initialize starts the SDK, and
 * each adapter report replaces the stored status. When every configured adapter name is present,
 * the listener is notified once and cleared, and initialized stays true.
 */
package com.zalnelia.bluestack.initialization

import android.content.Context
import com.zalnelia.bluestack.ConfigHolder
import com.soltebex.SolteBexFactory
import com.soltebex.listener.SolteBexSDKFactoryListener
import com.soltebex.models.BlueStackInitializationStatus
import com.soltebex.util.MNGDebugLog

internal class SdkInitializer : SolteBexSDKFactoryListener {
    private var listener: InitializationListener? = null
    private var status: InitializationStatus = InitializationStatus()
    private var initialized = false

    init {
        SolteBexFactory.setSolteBexSDKFactoryListener(this)
    }

    // True once every configured adapter has reported a status
    private fun areAllAdaptersReady(): Boolean {
        // Once initialized this returns false, so later reports only update status. With no config
        // or no names, all() on an empty list is true, so the first report completes
        // initialization.
        if (initialized) return false
        return ConfigHolder.config?.getAdapterNames().orEmpty().all { networkName ->
            status.adapterStatusMap.containsKey(networkName)
        }
    }

    fun initialize(
        context: Context,
        appId: String,
    ) {
        if (initialized) {
            // Already done: the cached status is delivered at once instead of restarting the SDK.
            listener?.onInitialized(status)
            return
        }

        SolteBexFactory.initialize(context, appId)
    }

    fun setInitializationListener(initializationListener: InitializationListener) {
        listener = initializationListener
    }

    override fun onSolteBexSDKFactoryDidFinishInitializing() {
        // not used
    }

    override fun onSolteBexSDKFactoryDidFailInitialization(e: Exception) {
        MNGDebugLog.e("Initializer", "SDK failed to initialize: ${e.message}")
        // Failure reports the current, possibly empty status but leaves initialized false and
        // keeps the listener.
        listener?.onInitialized(status)
    }

    override fun onSolteBexSDKFactoryAdapterInitializationStatus(status: BlueStackInitializationStatus) {
        this.status = mapInitializationStatus(status)
        if (areAllAdaptersReady()) {
            initialized = true
            listener?.onInitialized(this.status)
            listener = null
        }
    }

    fun getInitializationStatus(): InitializationStatus = status

    fun isInitialized(): Boolean = initialized
}
