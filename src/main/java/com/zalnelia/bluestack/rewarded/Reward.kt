package com.zalnelia.bluestack.rewarded

/**
 * Represents a reward earned from a rewarded ad.
 *
 * @property amount The numeric reward value
 * @property type The type of reward (e.g., "coins", "gems", etc.)
 */
data class Reward(val amount: Double, val type: String)
