package com.zalnelia.bluestack

internal object ConfigHolder {
    /**
     * One process-wide slot; it stays null until something assigns it.
     */
    var config: com.soltebex.config.BlueStackConfig? = null
}
