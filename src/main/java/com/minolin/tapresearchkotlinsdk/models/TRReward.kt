package com.minolin.tapresearchkotlinsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One reward for the app to credit. Every field defaults to null, so decoding tolerates any missing key.
 */
@Serializable
data class TRReward(
    @SerialName("transaction_identifier") val transactionIdentifier: String? = null,
    @SerialName("currency_name") val currencyName: String? = null,
    @SerialName("reward_amount") val rewardAmount: Int? = null,
    @SerialName("payout_event") val payoutEvent: String? = null
)
