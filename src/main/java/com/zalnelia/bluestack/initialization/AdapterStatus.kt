/*
 * Immutable per-adapter initialization result: name, ready flag, and optional description text.
 */
package com.zalnelia.bluestack.initialization

data class AdapterStatus internal constructor(
    val name: String,
    val state: AdapterState,
    val description: String = "",
) {
    enum class AdapterState {
        READY,
        NOT_READY,
    }
}
