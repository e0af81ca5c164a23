/*
 * Maps an adapter name to the initializer that sets it up. When the name is unknown or its class
 * is not found, it falls back to a placeholder that reports the adapter as not ready.
 */
package com.soltebex.initialization

import com.soltebex.initialization.criteo.CriteoAdapterInitializer
import com.soltebex.util.MNGDebugLog
import com.soltebex.util.MNGUtils

internal object AdapterInitializerFactory {

    private fun createInitializer(className: String): AdapterInitializer {
        if (!MNGUtils.isClass(className)) {
            MNGDebugLog.e(TAG, "$className not found")
            // The placeholder always reports provider "adMob", since only the AdMob class name
            // reaches this method.
            return PlaceholderAdapterInitializer("adMob", "$className not found")
        }
        // Reflection needs a public no-argument constructor, and the loaded class must implement
        // AdapterInitializer or the cast throws.
        return Class.forName(className).getConstructor().newInstance() as AdapterInitializer
    }

    fun getInitializer(adapterName: String): AdapterInitializer {
        return when (adapterName) {
            "adMob" -> createInitializer("com.zalnelia.bluestack.mediation.AdMobAdapterInitializer")
            "criteo" -> CriteoAdapterInitializer()
            else -> PlaceholderAdapterInitializer(adapterName, "$adapterName isn't found")
        }
    }

    private const val TAG = "AdapterInitializerFactory"
}
