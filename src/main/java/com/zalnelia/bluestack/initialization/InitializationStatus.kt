/*
 * A read-only per-adapter status map, empty by default, with a toString that prints it.
 */
package com.zalnelia.bluestack.initialization

/**
 * The state of each adapter, keyed by adapter name.
 */
class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus> = emptyMap()) {
  override fun toString(): String = "InitializationStatus($adapterStatusMap)"
}
