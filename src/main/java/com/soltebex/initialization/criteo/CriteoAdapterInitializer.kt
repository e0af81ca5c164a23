/*
 * Reports whether the Criteo class can be found, as an adapter status. The flow builder is cold:
 * the check runs only when the flow is collected, and again on each collection. Each collection
 * emits exactly one status named "criteo", READY with an empty message or NOT_READY with a message
 * naming the missing class.
 */
package com.soltebex.initialization.criteo

import android.content.Context
import com.soltebex.config.AdapterInitConfig
import com.soltebex.enumeration.BlueStackAdapterInitializationState
import com.soltebex.initialization.AdapterInitializer
import com.soltebex.models.BlueStackAdapterStatus
import com.soltebex.util.MNGUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reports "criteo" READY only when the Criteo SDK is in the app.
 */
class CriteoAdapterInitializer : AdapterInitializer {

    override fun initialize(
        context: Context,
        adapterInitConfig: AdapterInitConfig
    ): Flow<BlueStackAdapterStatus> = flow {
        // MNGUtils.isClass is given the fully qualified class name from the companion object.
        if (MNGUtils.isClass(CRITEO_CLASS)) {
            emit(BlueStackAdapterStatus(BlueStackAdapterInitializationState.READY, PROVIDER, ""))
        } else {
            // The message names the class that was checked, so a log shows why the adapter is not
            // ready.
            emit(
                BlueStackAdapterStatus(
                    BlueStackAdapterInitializationState.NOT_READY,
                    PROVIDER,
                    "$CRITEO_CLASS not found"
                )
            )
        }
    }

    /**
     * Private, so the provider name and the class name stay internal to this initializer.
     */
    private companion object {
        const val PROVIDER = "criteo"
        const val CRITEO_CLASS = "com.criteo.publisher.Criteo"
    }
}
