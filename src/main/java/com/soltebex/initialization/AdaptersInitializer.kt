/*
 * Starts each configured adapter initializer at once and turns their separate status updates into
 * a running combined status of all adapters. The factory supplies each adapter's flow, and those
 * flows are merged. Each status is recorded in the shared statuses map by provider and re-emitted
 * as a snapshot of the whole map. initializeAdapters seeds a ready "mngPerf" entry first, collects
 * on a main-thread scope and passes each snapshot to the optional listener.
 */
package com.soltebex.initialization

import android.content.Context
import android.util.Log
import com.soltebex.config.AdapterInitConfig
import com.soltebex.enumeration.BlueStackAdapterInitializationState
import com.soltebex.listener.SolteBexSDKFactoryListener
import com.soltebex.models.BlueStackAdapterStatus
import com.soltebex.models.BlueStackInitializationStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.launch

internal class AdaptersInitializer {
    /**
     * Keyed by provider, so a later status for the same provider replaces the earlier one and
     * keeps its place in insertion order.
     */
    private val statuses: MutableMap<String, BlueStackAdapterStatus> = mutableMapOf()

    fun initializeAdapters(
        context: Context,
        adapterInitConfigs: List<AdapterInitConfig>,
        listener: SolteBexSDKFactoryListener?
    ) {
        statuses["mngPerf"] = BlueStackAdapterStatus(
            BlueStackAdapterInitializationState.READY, "mngPerf", ""
        )
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope.launch {
            try {
                observeInitialization(context, adapterInitConfigs)
                    .collect(ListenerStatusCollector(listener))
            } finally {
                // Cancelled once collection ends or throws, so the scope made for this call does
                // not outlive it.
                coroutineScope.cancel()
            }
        }
    }

    fun observeInitialization(
        context: Context,
        adapterInitConfigs: List<AdapterInitConfig>
    ) : Flow<BlueStackInitializationStatus> {
        // With no configs, one snapshot of what is already recorded (such as the seeded "mngPerf"
        // entry) is still emitted, so the listener gets one callback.
        if (adapterInitConfigs.isEmpty()) {
            return emptyFlow<BlueStackInitializationStatus>()
                .onEmpty {
                    emit(BlueStackInitializationStatus(statuses.values.toList()))
                }
        }
        val flows: List<Flow<BlueStackAdapterStatus>> = adapterInitConfigs.map {
            AdapterInitializerFactory.getInitializer(it.name).initialize(context, it)
        }
        // merge runs all adapter flows concurrently. If providers A then B report, the collector
        // sees [mngPerf, A] and then [mngPerf, A, B].
        return StatusMappingFlow(merge(*flows.toTypedArray()))
    }

    private class ListenerStatusCollector(
        private val listener: SolteBexSDKFactoryListener?
    ) : FlowCollector<BlueStackInitializationStatus> {
        override suspend fun emit(value: BlueStackInitializationStatus) = notifyListener(value)

        private fun notifyListener(status: BlueStackInitializationStatus) {
            // A null listener drops snapshots, but the flow is still collected, so initializers
            // still run.
            listener?.onSolteBexSDKFactoryAdapterInitializationStatus(status)
        }
    }

    private inner class StatusRecordingCollector(
        private val collector: FlowCollector<BlueStackInitializationStatus>
    ) : FlowCollector<BlueStackAdapterStatus> {

        override suspend fun emit(value: BlueStackAdapterStatus) {
            statuses[value.provider] = value
            Log.d(TAG, value.provider)
            // toList copies the values, so a snapshot already handed on does not change with later
            // updates.
            collector.emit(BlueStackInitializationStatus(statuses.values.toList()))
        }
    }

    // Records each adapter status and emits the combined status of all adapters.
    private inner class StatusMappingFlow(
        private val source: Flow<BlueStackAdapterStatus>
    ) : Flow<BlueStackInitializationStatus> {
         override suspend fun collect(collector: FlowCollector<BlueStackInitializationStatus>) {
             source.collect(StatusRecordingCollector(collector))
         }
    }

    companion object {
        private const val TAG = "AdaptersInitializer"

        @JvmStatic
        fun getInstance() = AdaptersInitializer()
    }
}
