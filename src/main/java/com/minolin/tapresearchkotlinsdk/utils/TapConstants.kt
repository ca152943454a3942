/*
 * Holds shared constant strings: the orchestrator base URL, a log tag, configuration and payout
 * keys, and JavaScript calls written out with their parentheses.
 */
package com.minolin.tapresearchkotlinsdk.utils

internal object TapConstants {
    const val BASE_URL = "https://orchestrator.example"
    const val LOG_TAG = "MinoLin"
    const val CONFIGURATION_KEY = "configuration"
    const val PROFILE_REWARD = "profileReward"
    const val PARTIAL_PAYOUT = "partialPayout"
    const val FULL_PAYOUT = "fullPayout"
    const val CLOSE_DIALOG = "closeDialog()"
    const val CLOSE_SURVEY_WALL = "closeSurveyWall()"
    const val ABANDON_SURVEY = "abandonSurvey()"
}
