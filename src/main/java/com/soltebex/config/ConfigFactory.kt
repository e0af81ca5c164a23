/*
 * Decodes JSON text into a BlueStackConfig and keeps the latest successful result in one shared
 * cache, which every call returns.
 */
package com.soltebex.config

import com.soltebex.util.MNGDebugLog
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object ConfigFactory {
    private val json = Json { ignoreUnknownKeys = true }
    private var cachedConfig: BlueStackConfig? = null

    // On a parse failure the previously parsed config is returned.
    fun parse(configJsonString: String): BlueStackConfig? {
        try {
            // A literal JSON null decodes without error and clears the cache. Unknown keys are
            // ignored, so they never cause a failure.
            cachedConfig = json.decodeFromString<BlueStackConfig?>(configJsonString)
        } catch (e: Exception) {
            MNGDebugLog.e("BlueStackConfigParser", e.message, e)
        }

        return cachedConfig
    }

}
