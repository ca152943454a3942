/*
 * Three fixed requests, each an object, so they compare by identity and a when over them can be
 * exhaustive.
 */
package com.minolin.tapresearchkotlinsdk.state

/**
 * What the page asks of the view that shows content.
 */
sealed class TRWebViewState {
    object CloseWebView : TRWebViewState()
    object ShowAbandonButton : TRWebViewState()
    object ShowCloseButton : TRWebViewState()
}
