/*
 * Decodes the back-button guard: a title, plus the modal's message and two button titles.
 */
package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode without failing.
 */
@Serializable
data class AbandonNavItem(
    val title: String? = null,
    @SerialName("abandon_modal") val abandonModal: AbandonModal? = null
)

/**
 * actionTitle labels the button that leaves, and dismissTitle labels the one that stays.
 */
@Serializable
data class AbandonModal(
    val message: String? = null,
    @SerialName("action_title") val actionTitle: String? = null,
    @SerialName("dismiss_title") val dismissTitle: String? = null
)
