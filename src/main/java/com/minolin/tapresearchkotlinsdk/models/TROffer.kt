/*
 * Serializable model holding an optional offer event read from "offer_event".
 */
package com.minolin.tapresearchkotlinsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key decodes to null through the default.
 */
@Serializable
data class TROffer(
    @SerialName("offer_event") val offerEvent: TROfferEvent? = null,
)
