/*
 * Models a configuration decoded by kotlinx.serialization, with navigation bar, webview, view and
 * error parts.
 */
package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so missing keys decode as null; navigationBar reads the key
 * navigation_bar.
 */
@Serializable
data class TRConfiguration(
    @SerialName("navigation_bar")
    val navigationBar: TRConfigurationNavBar? = null,
    val webview: TRConfigurationWebView? = null,
    val view: TRConfigurationView? = null,
    val error: String? = null
)
