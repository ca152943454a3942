/*
 * Holds a module-internal serializable image string, which decodes to null when the key is
 * missing.
 */
package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshNavItem(
    val image: String? = null
)
