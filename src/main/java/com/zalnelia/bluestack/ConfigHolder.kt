/*
 * Holds one shared, mutable BlueStackConfig for the package; it stays null until something assigns
 * it.
 */
package com.zalnelia.bluestack

import com.soltebex.config.BlueStackConfig

internal object ConfigHolder {
    var config: BlueStackConfig? = null
}
