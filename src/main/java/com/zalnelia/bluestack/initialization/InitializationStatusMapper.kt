/*
 * Converts the ad SDK's initialization report into this package's types: each adapter status is
 * mapped and then keyed by its resulting name inside an InitializationStatus. Only the SDK READY
 * state maps to READY.
 */
package com.zalnelia.bluestack.initialization

import com.soltebex.enumeration.BlueStackAdapterInitializationState
import com.soltebex.models.BlueStackAdapterStatus
import com.soltebex.models.BlueStackInitializationStatus

internal fun mapInitializationStatus(blueStackInitializationStatus: BlueStackInitializationStatus): InitializationStatus {
    val statusMap =
        blueStackInitializationStatus.adapterStatus
            .map { mapAdapterStatus(it) }
            .associateBy { it.name }

    return InitializationStatus(statusMap)
}

internal fun mapAdapterStatus(blueStackAdapterStatus: BlueStackAdapterStatus): AdapterStatus {
    val name: String =
        if (blueStackAdapterStatus.provider == "com.google.android.gms.ads.MobileAds") {
            "adMob"
        } else {
            blueStackAdapterStatus.provider
        }
    return AdapterStatus(
        name = name,
        state = mapAdapterState(blueStackAdapterStatus.state),
        description = blueStackAdapterStatus.descriptionStatus,
    )
}

internal fun mapAdapterState(state: BlueStackAdapterInitializationState): AdapterStatus.AdapterState =
    when (state) {
        BlueStackAdapterInitializationState.READY -> AdapterStatus.AdapterState.READY
        else -> AdapterStatus.AdapterState.NOT_READY
    }
