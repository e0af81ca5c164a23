/*
 * Tracks a banner's load progress: idle, request in flight, or ad shown.
 */
package com.zalnelia.bluestack

enum class AdState {
  NONE, LOADING, LOADED
}
