/*
 * Holds a serializable corner radius read from JSON key corner_radius, which is null when absent.
 */
package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Layer(
    @SerialName("corner_radius") val cornerRadius: Float? = null
)
