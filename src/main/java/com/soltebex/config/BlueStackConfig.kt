/*
 * Serializable configuration that holds the supply chain and the list of adapter init entries read
 * from the "init" key. Missing keys default to null and an empty list. equals and hashCode compare
 * by value, and the name helpers read the entry list in its order.
 */
package com.soltebex.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is what the serializer reports, for example as a polymorphic type
 * discriminator. toString below prints the same name.
 */
@Serializable
@SerialName("com.soltebex.config.BlueStackConfig")
class BlueStackConfig(
    @SerialName("schain")
    val schain: String? = null,
    @SerialName("init")
    val adapterInitConfigs: List<AdapterInitConfig> = listOf()
) {
    /**
     * Yields one "adMob" string per matching entry, so duplicates in the config stay visible as
     * repeated names.
     */
    fun getAdMobNames(): List<String> = adapterInitConfigs.filter { it.name == "adMob" }.map { it.name }

    /**
     * Keeps the list order and any duplicate names.
     */
    fun getAdapterNames(): List<String> = adapterInitConfigs.map { it.name }

    override fun toString(): String {
        return "BlueStackConfig(schain=$schain, adapterInitConfigs=$adapterInitConfigs)"
    }

    /**
     * Hashes the same two fields that equals compares, so equal configs hash alike.
     */
    override fun hashCode(): Int {
        // A null schain hashes as 0; the list hash combines its elements in order.
        var result = schain?.hashCode() ?: 0
        result = 31 * result + adapterInitConfigs.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlueStackConfig) return false

        if (schain != other.schain) return false
        // List equality compares element by element and in order, so the same entries in another
        // order are not equal.
        if (adapterInitConfigs != other.adapterInitConfigs) return false

        return true
    }
}
