/*
 * Process-wide entry point for the SDK. initialize hands the listener to a shared SdkInitializer
 * and then starts it. The status properties read back from that same instance. Debug mode is
 * forwarded to SolteBexFactory's static setting, and the version is a fixed string.
 */
package com.zalnelia.bluestack

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.zalnelia.bluestack.initialization.InitializationListener
import com.zalnelia.bluestack.initialization.InitializationStatus
import com.zalnelia.bluestack.initialization.SdkInitializer
import com.soltebex.SolteBexFactory

object BlueStack {

    private var initializer = SdkInitializer()

    fun initialize(context: Context, appId: String, initializationListener: InitializationListener) {
        // The listener is set first so that any callback fired from within initialize already has
        // a listener to reach.
        initializer.setInitializationListener(initializationListener)
        initializer.initialize(context, appId)
    }

    val initializationStatus: InitializationStatus
        get() = initializer.getInitializationStatus()

    val isInitialized: Boolean
        get() = initializer.isInitialized()

    fun setDebugModeEnabled(enabled: Boolean) {
        SolteBexFactory.setDebugModeEnabled(enabled)
    }

    fun getVersion(): String {
        return "5.0.1"
    }

    /**
     * Replacing the initializer changes what initialize and both status properties use from then
     * on.
     */
    @VisibleForTesting
    internal fun setInitializer(initializer: SdkInitializer) {
        this.initializer = initializer
    }
}
