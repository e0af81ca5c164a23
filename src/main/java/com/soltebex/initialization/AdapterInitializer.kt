/*
 * Contract for starting one adapter from its config entry. The status is returned as a Flow that
 * the caller collects.
 */
package com.soltebex.initialization

import android.content.Context
import com.soltebex.config.AdapterInitConfig
import com.soltebex.models.BlueStackAdapterStatus
import kotlinx.coroutines.flow.Flow

/**
 * Initializes one adapter from its configuration and reports its status.
 */
interface AdapterInitializer {
    fun initialize(context: Context, adapterInitConfig: AdapterInitConfig): Flow<BlueStackAdapterStatus>
}
