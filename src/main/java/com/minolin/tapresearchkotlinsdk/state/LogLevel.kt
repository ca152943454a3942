/*
 * ERROR is the only constant, so the page always receives 0.
 */
package com.minolin.tapresearchkotlinsdk.state

/**
 * Sent to the page by ordinal.
 */
enum class LogLevel {
    ERROR
}
