/*
 * Stand-in for the orchestrator page at TapConstants.BASE_URL, which can't be had here: Robolectric's WebView
 * runs no script and loads nothing. A WebView shadow (listed in robolectric.properties) hands the stand-in what
 * the SDK loads and evaluates; it answers through the "Android" bridge with the placements that it was given,
 * posting each call to the main looper, as the page's script runs on its own. For the tests and the example only.
 */
package stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebView
import com.minolin.tapresearchkotlinsdk.callbacks.TRJSInterface
import com.minolin.tapresearchkotlinsdk.utils.TapConstants
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class OrchestratorPageShadow : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        OrchestratorPage.loaded(realView as WebView, url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        // ShadowWebView runs no script, so resultCallback is never called here, unlike a real
        // WebView, which hands the script's result to it.
        super.evaluateJavascript(script, resultCallback)
        OrchestratorPage.evaluated(realView as WebView, script)
    }
}

object OrchestratorPage {
    private val argument = Regex("""'((?:\\.|[^'\\])*)'|("(?:\\.|[^"\\])*")|([\w.-]+)""")

    /** Each placement served: {"placement": TRPlacement JSON, "configuration": {...}, "reward": TRReward JSON}. */
    private var served = listOf<JsonObject>()
    private var shown: JsonObject? = null

    /** Every script that the SDK evaluated on the orchestrator page, in order. */
    val received = mutableListOf<String>()

    /** The survey window that the page opened, once the SDK has handed it over. */
    var surveyWindow: WebView? = null

    fun serve(vararg placements: String) {
        served = placements.map { Json.parseToJsonElement(it).jsonObject }
        shown = null
        surveyWindow = null
        received.clear()
    }

    fun surveyUrl(tag: String, parameters: String?): String {
        val query = parameters?.let { Json.parseToJsonElement(it).jsonObject }
            ?.entries?.joinToString("&", "?") { (key, value) -> "$key=${Uri.encode(value.jsonPrimitive.content)}" }
        return "${TapConstants.BASE_URL}/survey/$tag${query ?: ""}"
    }

    fun completionUrl(tag: String) = "${TapConstants.BASE_URL}/survey/$tag/complete"

    internal fun loaded(webView: WebView, url: String) {
        val bridge = bridgeOf(webView) ?: return
        val user = Uri.parse(url).getQueryParameter("user_identifier")
        post {
            bridge.onAppInitialized(initPayload(user))
            served.forEach { bridge.onPlacementReady(it["placement"].toString()) }
        }
    }

    internal fun evaluated(webView: WebView, script: String) {
        val bridge = bridgeOf(webView) ?: return
        received += script
        val args = argument.findAll(script.substringAfter('(').substringBeforeLast(')')).map { match ->
            val (single, double, bare) = match.destructured
            when {
                double.isNotEmpty() -> Json.parseToJsonElement(double).jsonPrimitive.content
                bare.isNotEmpty() -> bare
                else -> single.replace(Regex("""\\(.)""")) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }
            }
        }.toList()
        when (script.substringBefore('(').trim()) {
            "updateCurrentUser" -> post { bridge.onAppInitialized(initPayload(args[0])) }
            "showContentForPlacement" -> {
                val placement = served.firstOrNull { tagOf(it) == args[0] } ?: return
                shown = placement
                openSurveyWindow(webView, surveyUrl(args[0], args.getOrNull(1)))
                post {
                    bridge.presentContentWithConfiguration(placement["configuration"].toString())
                    bridge.onMinoLinContentShownForPlacement(placement["placement"].toString())
                }
            }
            "handleSurveyWallRedirect" -> {
                val placement = shown ?: return
                post {
                    if (args[0] == completionUrl(tagOf(placement))) {
                        bridge.onMinoLinDidReceiveRewards(
                            buildJsonObject { put("rewards", buildJsonArray { add(placement["reward"]!!) }) }.toString()
                        )
                        bridge.showCloseButton("")
                    } else {
                        bridge.showAbandonButton("")
                    }
                }
            }
            "closeDialog", "closeSurveyWall", "abandonSurvey" -> {
                val placement = shown ?: return
                shown = null
                post {
                    bridge.closeWebView("")
                    bridge.onMinoLinContentDismissedForPlacement(placement["placement"].toString())
                }
            }
        }
    }

    /** A window.open(): the SDK puts its WebView in the transport and sends the message; the survey then loads. */
    private fun openSurveyWindow(orchestrator: WebView, url: String) {
        val transport = orchestrator.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())) {
            surveyWindow = transport.webView
            transport.webView!!.loadUrl(url)
        }
        message.obj = transport
        // A real WebView calls onCreateWindow only when its settings allow multiple windows and a
        // script opens one; this calls it for every placement shown, whatever the settings, with
        // isUserGesture false.
        post { shadowOf(orchestrator).webChromeClient.onCreateWindow(orchestrator, false, false, message) }
    }

    private fun bridgeOf(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("Android") as TRJSInterface?

    private fun tagOf(placement: JsonObject) = placement["placement"]!!.jsonObject["tag"]!!.jsonPrimitive.content

    private fun initPayload(user: String?) = buildJsonObject { put("user_identifier", user) }.toString()

    /**
     * A real WebView calls JavascriptInterface methods on a background thread of its own; here
     * every bridge call runs on the main looper instead, and only once the test lets that looper
     * run.
     */
    private fun post(call: () -> Unit) {
        Handler(Looper.getMainLooper()).post { call() }
    }
}
