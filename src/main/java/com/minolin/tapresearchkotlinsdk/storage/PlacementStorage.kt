/*
 * Keeps an in-memory set of placements decoded from JSON strings and finds them by tag. Adding and
 * removing both decode the JSON first, so removal relies on how TRPlacement defines equality. A
 * lookup with no matching tag returns a placement tagged error-placement that carries an
 * INVALID_TAG error, never null.
 */
package com.minolin.tapresearchkotlinsdk.storage

import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.models.TRPlacement
import com.minolin.tapresearchkotlinsdk.utils.TapErrorCodes
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal object PlacementStorage {
    private val placements = mutableSetOf<TRPlacement>()
    private val json = Json {
        // Keys in the JSON that TRPlacement does not declare are skipped instead of failing the
        // decode.
        ignoreUnknownKeys = true
    }

    private fun errorPlacement(tag: String): TRPlacement {
        val error = TRError(
            customCode = TapErrorCodes.INVALID_TAG.code,
            message = "Invalid placement tag: $tag"
        )

        // Return a placement object carrying only the tag and the error
        return TRPlacement(
            tag = "error-placement",
            error = error
        )
    }

    fun addPlacement(placementJson: String) {
        // Malformed JSON makes the decode throw out of this method, and nothing is added.
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        placements.add(placement)
    }

    fun removePlacement(placementJson: String) {
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        placements.remove(placement)
    }

    fun getPlacementByTag(tag: String): TRPlacement {
        // If several placements share a tag, the earliest inserted wins, since mutableSetOf keeps
        // insertion order.
        return placements.firstOrNull {
            it.tag == tag
        } ?: errorPlacement(tag)
    }
}
