package com.minolin.tapresearchkotlinsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An error reported to the app, or carried by a placement that can't be shown.
 */
@Serializable
data class TRError(
    @SerialName("custom_code") val customCode: Int? = null,
    val message: String? = null
)
