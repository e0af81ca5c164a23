/*
 * A single-method interface, so initialize can take a Kotlin lambda as its listener.
 */
package com.zalnelia.bluestack.initialization

fun interface InitializationListener {
  /**
   * Called once per initialize call. A refused app id gives a status with no adapter.
   */
  fun onInitialized(status: InitializationStatus)
}
