/*
 * Bridges page script to Kotlin through methods that a WebView calls with string arguments.
 * WebView runs these on its own background thread, so every callback below runs off the main
 * thread. Each method logs its input and then either decodes JSON with kotlinx.serialization,
 * updates PlacementStorage with the raw string, or maps the call to a fixed state. Decoding
 * ignores unknown keys, but malformed or incomplete JSON throws inside the call, and the callback
 * is then not invoked. The content and web view callbacks are optional: when they are null, those
 * events are dropped after parsing.
 */
package com.minolin.tapresearchkotlinsdk.callbacks

import android.util.Log
import android.webkit.JavascriptInterface

import com.minolin.tapresearchkotlinsdk.models.TRInitPayload
import com.minolin.tapresearchkotlinsdk.models.TRPlacement
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.state.TRContentState
import com.minolin.tapresearchkotlinsdk.state.TRWebViewState
import com.minolin.tapresearchkotlinsdk.storage.PlacementStorage

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class TRJSInterface(
    val rewardCallback: (List<TRReward>) -> Unit,
    val presentationCallback: (config: String) -> Unit,
    private val contentCallback: ((TRPlacement, TRContentState) -> Unit)?,
    private val webViewCallback: ((TRWebViewState) -> Unit)?,
    private val onInitializedCallback: (TRInitPayload) -> Unit
) {

    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        Log.d("JavaScriptInterface", "onAppInitialized: $sdkInitPayload")
        val json = Json { ignoreUnknownKeys = true }
        // Decoding as nullable means a JSON literal null produces no callback instead of an error.
        val initPayload = json.decodeFromString<TRInitPayload?>(sdkInitPayload)
        initPayload?.let {
            onInitializedCallback.invoke(it)
        }
    }

    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementReady: $placementString")
        // Notify the placement storage immediately
        PlacementStorage.addPlacement(placementString)
    }

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementUnavailable: $placementString")
        // Drop the placement from the placement storage
        PlacementStorage.removePlacement(placementString)
    }

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinDidReceiveRewards: $rewardsJson")
        val rewards = mutableListOf<TRReward>()
        // Decode each entry of the "rewards" array into a TRReward
        val jsonObject = Json.parseToJsonElement(rewardsJson).jsonObject
        // Each array element is turned back into text and decoded on its own, keeping array order;
        // for example, two entries yield a list of two TRReward objects.
        for (reward in jsonObject["rewards"] as JsonArray) {
            val json = Json { ignoreUnknownKeys = true }
            val rewardPayload = json.decodeFromString<TRReward>(reward.toString())
            rewards.add(rewardPayload)
        }

        // Invoke callback with the decoded rewards
        rewardCallback.invoke(rewards)
    }

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        Log.d("JavaScriptInterface", "presentContentWithConfiguration: $configurationJson")
        // The configuration is passed on as undecoded JSON text.
        presentationCallback.invoke(configurationJson)
    }

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentShownForPlacement: ${placementJson}")
        // Deserialize JSON string into a TRPlacement object
        val json = Json { ignoreUnknownKeys = true }
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        // The placement is parsed even when contentCallback is null, so bad JSON still throws.
        contentCallback?.invoke(placement, TRContentState.ContentShown)
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentDismissedForPlacement: ${placementJson}")
        // Deserialize JSON string into a TRPlacement object
        val json = Json { ignoreUnknownKeys = true }
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        contentCallback?.invoke(placement, TRContentState.ContentDismissed)
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        Log.d("JavaScriptInterface", "showAbandonButton: ${message}")
        webViewCallback?.invoke(TRWebViewState.ShowAbandonButton)
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        Log.d("JavaScriptInterface", "showCloseButton: ${message}")
        webViewCallback?.invoke(TRWebViewState.ShowCloseButton)
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        Log.d("JavaScriptInterface", "closeWebView: ${message}")
        webViewCallback?.invoke(TRWebViewState.CloseWebView)
    }
}
