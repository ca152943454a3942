package com.minolin.tapresearchkotlinsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the page reports once it has started.
 */
@Serializable
data class TRInitPayload(
    @SerialName("user_identifier") val userIdentifier: String? = null
)
