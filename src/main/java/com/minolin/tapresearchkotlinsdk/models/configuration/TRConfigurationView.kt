package com.minolin.tapresearchkotlinsdk.models.configuration

import kotlinx.serialization.Serializable

/**
 * Decoded from any JSON object; nothing reads its fields.
 */
@Serializable
class TRConfigurationView
