/*
 * Holds an app's string pairs for one placement.
 */
package com.minolin.tapresearchkotlinsdk.models

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Key/value pairs that an app passes on with a placement.
 */
class PlacementCustomParameters(private val parameters: Map<String, String>) {
    /**
     * Each value becomes a JSON string, so "30" stays quoted.
     */
    fun toJson() = JsonObject(parameters.mapValues { JsonPrimitive(it.value) })
}
