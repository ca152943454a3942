/*
 * Decodes the content window's frame, scrolling and layer settings.
 */
package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode without failing.
 */
@Serializable
data class TRConfigurationWebView(
    val frame: Frame? = null,
    val scrolling: Int? = null,
    val layer: Layer? = null
)

/**
 * Values are in dp: a width of 300 becomes 300 times the density in pixels, as the dialog size
 * tests check.
 */
@Serializable
data class Frame(
    val x: Float? = null,
    val y: Float? = null,
    val width: Float? = null,
    val height: Float? = null
)
