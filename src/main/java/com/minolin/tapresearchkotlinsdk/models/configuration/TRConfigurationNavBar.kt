/*
 * Holds navigation bar settings decoded from JSON, mapping the snake_case keys to Kotlin
 * properties.
 */
package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a missing key decodes as null instead of failing.
 */
@Serializable
data class TRConfigurationNavBar(
    val title: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("abandon_nav_item") val abandonNavItem: AbandonNavItem? = null
)
