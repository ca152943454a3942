/*
 * Decodes a placement's offer into one TRConfiguration per orientation.
 */
package com.minolin.tapresearchkotlinsdk.models

import com.minolin.tapresearchkotlinsdk.models.configuration.TRConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds the content's configuration for each orientation; a missing one stays null.
 */
@Serializable
data class TROfferEvent(
    @SerialName("offer_event_configuration")
    val offerEventConfiguration: TROfferEventConfiguration? = null
)

/**
 * Either side may be absent and decode as null; the SDK then reports a missing attribute and uses
 * the other side, as RulesTest checks.
 */
@Serializable
data class TROfferEventConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null
)
