/*
 * These states reach the app's content callback when content opens and closes.
 */
package com.minolin.tapresearchkotlinsdk.state

enum class TRContentState {
    ContentShown,
    ContentDismissed
}
