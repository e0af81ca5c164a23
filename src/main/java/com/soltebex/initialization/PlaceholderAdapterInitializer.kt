/*
 * Stands in for an adapter that cannot be set up, reporting it as not ready with a fixed reason
 * instead of running any initialization.
 */
package com.soltebex.initialization

import android.content.Context
import com.soltebex.config.AdapterInitConfig
import com.soltebex.enumeration.BlueStackAdapterInitializationState
import com.soltebex.models.BlueStackAdapterStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PlaceholderAdapterInitializer(
    val provider: String,
    val description: String
) : AdapterInitializer {

    override fun initialize(
        context: Context,
        adapterInitConfig: AdapterInitConfig
    ): Flow<BlueStackAdapterStatus> = flow {
        emit(
            BlueStackAdapterStatus(
                BlueStackAdapterInitializationState.NOT_READY,
                provider,
                description
            )
        )
    }

}
