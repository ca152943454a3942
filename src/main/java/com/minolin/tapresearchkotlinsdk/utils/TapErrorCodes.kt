/*
 * Lists SDK errors as number and description pairs, grouped by thousands: 1000s API, 2000s
 * placement, 3000s user, 4000s reward and 6000s SDK.
 */
package com.minolin.tapresearchkotlinsdk.utils

enum class TapErrorCodes(val code: Int, val description: String) {
    // API Error Codes
    INVALID_API_TOKEN(1000, "Invalid API token"),
    MISSING_USER_IDENTIFIER(1001, "Missing user identifier"),
    SERVICE_UNAVAILABLE(1002, "Service unavailable"),
    MISSING_HEADER(1003, "Missing header"),
    NETWORK_TIMEOUT(1004, "Network timeout"),

    // Placement Error Codes
    INVALID_TAG(2000, "Missing required tag"),
    NO_CONTENT(2001, "There is no content available for this placement"),

    // User Error Codes
    MISSING_ATTRIBUTE(3000, "Missing attribute"),

    // Reward Error Codes
    INVALID_REWARD_IDENTIFIERS(4000, "Invalid reward identifiers"),

    // SDK Error Codes
    NOT_INITIALIZED(6000, "Not initialized"),
    MISSING_API_TOKEN(6001, "Missing API token"),
    UNABLE_TO_PRESENT_UI(6002, "Unable to present UI"),
    UNABLE_TO_CREATE_UI(6003, "Unable to create UI"),
    /**
     * TROrchestrator also reports JavaScript console errors under this code.
     */
    UNABLE_TO_DECODE(6004, "Unable to decode TRError JSON"),
    REWARD_DELEGATE_ERROR(6005, "Reward delegate was de-allocated or not set"),
    BAD_CUSTOM_PARAMS(6006, "Bad or missing custom parameters"),
    MISSING_APPLICATION_CONTEXT(6007, "Missing application context"),
    MISSING_PLACEMENT_TAG(6008, "Missing placement tag"),
    MISSING_CONTENT_CALLBACK(6009, "Missing content callback"),
    SDK_NOT_READY(6010, "SDK not ready");

    /**
     * Example: NO_CONTENT gives "[Error code 2001] There is no content available for this
     * placement".
     */
    fun errorMessage(): String {
        return "[Error code $code] $description"
    }
}
