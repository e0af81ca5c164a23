package com.soltebex.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Configuration used to initialize an adapter.
 * @param name specifies the name of the adapter that shall be initialized.
 * @param params is a dynamic key-value structure which shall contain all the necessary information to initialize the adapter.
 */
@Serializable
data class AdapterInitConfig(
    @SerialName("adapter") val name: String,
    val params: JsonObject
)
