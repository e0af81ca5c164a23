package com.zalnelia.bluestack.banner

import com.soltebex.util.MNGAdSize
import com.soltebex.util.MNGFrame

enum class AdSize {
  BANNER,
  LARGE_BANNER,
  MEDIUM_RECTANGLE,
  FULL_BANNER,
  LEADERBOARD,
  DYNAMIC_BANNER,
  DYNAMIC_LEADERBOARD;

  companion object {
    /**
     * Matching is exact and case-sensitive. Any other name, or none, falls back to BANNER, so a
     * misspelt or absent size still loads a standard banner.
     */
    fun fromName(adSizeName: String?): AdSize {
      return when (adSizeName) {
        LARGE_BANNER.name -> LARGE_BANNER
        MEDIUM_RECTANGLE.name -> MEDIUM_RECTANGLE
        FULL_BANNER.name -> FULL_BANNER
        LEADERBOARD.name -> LEADERBOARD
        DYNAMIC_BANNER.name -> DYNAMIC_BANNER
        DYNAMIC_LEADERBOARD.name -> DYNAMIC_LEADERBOARD
        else -> BANNER
      }
    }
  }

  /**
   * BANNER has no case of its own and reaches the else branch.
   */
  internal fun toMNGFrame(): MNGFrame {
    return when (this) {
      LARGE_BANNER -> MNGAdSize.MNG_LARGE_BANNER
      MEDIUM_RECTANGLE -> MNGAdSize.MNG_MEDIUM_RECTANGLE
      FULL_BANNER -> MNGAdSize.MNG_FULL_BANNER
      LEADERBOARD -> MNGAdSize.MNG_LEADERBOARD
      DYNAMIC_BANNER -> MNGAdSize.MNG_DYNAMIC_BANNER
      DYNAMIC_LEADERBOARD -> MNGAdSize.MNG_DYNAMIC_LEADERBOARD
      else -> MNGAdSize.MNG_BANNER
    }
  }
}
