/*
 * Serializable holder for an optional tag, TRError and TROffer.
 */
package com.minolin.tapresearchkotlinsdk.models

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to null through the defaults.
 */
@Serializable
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null
)
